/*
 * Action strings the service puts on its broadcasts for playback start, pause, resume and the
 * current position.
 */
package com.eric.mlife.component;

/**
 * 广播定义类
 */

public class MusicBroadcastAction {

    public static final String ACTION_PLAY = "com.mlife.play.onStartPlay";
    public static final String ACTION_PAUSE = "com.mlife.play.onPlayPause";
    public static final String ACTION_RESUME_PLAY = "com.mlife.play.resumePlay";

    public static final String ACTION_DURATION_NOW = "com.mlife.play.duration";

}
