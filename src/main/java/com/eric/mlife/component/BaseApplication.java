package com.eric.mlife.component;

import android.app.Application;

/**
 * 基类Application
 */

public class BaseApplication extends Application{
}
