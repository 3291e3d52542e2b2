package com.eric.mlife.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app under Robolectric on a folder of WAV files (-Dmusic=FOLDER, default stubs/music),
 * allows the storage permission and prints the rows the music list shows. Not in the default test
 * set: run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        AppHost host = new AppHost(new File(System.getProperty("music", "stubs/music")));
        host.answerPermission(true);
        System.out.println("mlife music list:");
        for (String row : host.rows()) {
            System.out.println("  " + row);
        }
    }
}
