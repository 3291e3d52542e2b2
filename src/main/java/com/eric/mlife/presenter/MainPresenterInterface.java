/*
 * Callbacks through which MainPresenter reports loop-mode changes, playback start, pause, resume,
 * time updates, toasts and music search results to the view.
 */
package com.eric.mlife.presenter;

import com.eric.mlife.model.Music;

import java.util.List;

public interface MainPresenterInterface {
    void onLoopModelChanged(int loopModel);
    void onStartPlay(String musicName, String singer, int totalTime, String timeStr);
    void onPlayPause();
    void onResumePlay();
    void onUpdatePlayTime(int timeNowInt, String timeNowStr);
    void showToast(String message);
    void musicSearchResult(List<Music> musicList);
}
