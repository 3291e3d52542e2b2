/*
 * Connects a screen to MusicService. User actions become static MusicService calls, and the
 * service's broadcasts come back through the inner receiver, which updates a playing flag and
 * calls the MainPresenterInterface callbacks. The constructor registers that receiver with
 * mContext before initializing the service, so each instance needs one matching
 * unregisterBroadcast call. The music list is loaded only once storage permission is granted, and
 * the receiver reads that same list to turn a broadcast position into a song name and singer.
 */
package com.eric.mlife.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.eric.mlife.Businiess.MusicUtils;
import com.eric.mlife.Businiess.PermissionsUtils;
import com.eric.mlife.component.MusicBroadcastAction;
import com.eric.mlife.component.MusicService;
import com.eric.mlife.model.Music;

import java.util.List;

public class MainPresenter {
    private Context mContext;
    private MainPresenterInterface mMainPresenterInterface;
    private MusicPlayReceiver musicPlayReceiver;
    private List<Music> musicList;
    /**
     * Set by requestStoragePermission's check or by setPermissionOk; while false, findAllMusic
     * only shows a toast and loads nothing.
     */
    private boolean isPermissionOk = false;
    private String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Changed only by broadcasts: true on play or resume, false on pause. The play and pause
     * methods themselves leave it untouched.
     */
    private boolean isPlaying = false;


    public MainPresenter(Context context,MainPresenterInterface mainPresenterInterface){
        this.mContext = context;
        this.mMainPresenterInterface = mainPresenterInterface;
        registerBroadcast();
        MusicService.init(mContext);
    }

    public void play(int position){
        MusicService.play(mContext,position);
    }

    public void pause(){
        MusicService.pause(mContext);
    }

    public void resumePlay(){
        MusicService.resumePlay(mContext);
    }

    public void pre(){
        MusicService.pre(mContext);
    }

    public void next(){
        MusicService.next(mContext);
    }

    public void setLoopModel(int model){
        MusicService.setLoopModel(mContext,model);
        // Any model value is passed on, but only the two loop modes show a toast.
        mMainPresenterInterface.onLoopModelChanged(model);
        if(model == MusicService.CMD_LOOP_SINGLE){
            mMainPresenterInterface.showToast("单曲循环");
        }else if(model == MusicService.CMD_LOOP_LIST){
            mMainPresenterInterface.showToast("列表循环");
        }
    }

    public void playCurrentTime(int progress){
        MusicService.playCurrentTime(mContext,progress);
    }

    public void stopMusicService(){
        Intent intent = new Intent(mContext,MusicService.class);
        mContext.stopService(intent);
    }


    public void findAllMusic(){
        if(isPermissionOk) {
            // The list is kept so that later ACTION_PLAY broadcasts can map a position to a track,
            // and the service is told to refresh its own list as well.
            musicList = MusicUtils.findMusicFromDB(mContext);
            MusicService.refreshMusicList(mContext);
            mMainPresenterInterface.musicSearchResult(musicList);
        }else {
            mMainPresenterInterface.showToast("未获取读写存储权限，请退出重试");
        }
    }


    public boolean isPermissionOk() {
        return isPermissionOk;
    }

    public void setPermissionOk(boolean permissionOk) {
        isPermissionOk = permissionOk;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * If both storage permissions are already granted, music is loaded at once. Otherwise, on API
     * 23 and above, the system is asked and its answer reaches the activity under requestCode.
     * Below API 23 nothing is requested and the flag stays false.
     */
    public void requestStoragePermission(Activity activity, int requestCode) {
        isPermissionOk = PermissionsUtils.checkPermission(activity, storagePermissions);
        if (!isPermissionOk) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(storagePermissions, requestCode);
            }
        } else {
            findAllMusic();
        }
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        musicPlayReceiver = new MusicPlayReceiver();
        intentFilter.addAction(MusicBroadcastAction.ACTION_PLAY);
        intentFilter.addAction(MusicBroadcastAction.ACTION_PAUSE);
        intentFilter.addAction(MusicBroadcastAction.ACTION_DURATION_NOW);
        intentFilter.addAction(MusicBroadcastAction.ACTION_RESUME_PLAY);
        mContext.registerReceiver(musicPlayReceiver, intentFilter);
    }

    public void unregisterBroadcast() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this should run only once per presenter.
        mContext.unregisterReceiver(musicPlayReceiver);
    }


    public class MusicPlayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null){
                switch (action){
                    case MusicBroadcastAction.ACTION_PLAY:
                        isPlaying = true;
                        // The track's total time; a missing extra gives 0.
                        int totalTimeInt = intent.getIntExtra("totalTimeInt",0);
                        int position = intent.getIntExtra("position",0);
                        String totalTimeStr = MusicUtils.timeParse(totalTimeInt);
                        // The position indexes this presenter's list. If the list is not loaded
                        // yet, or the index is out of range, the view gets no start callback,
                        // though isPlaying has already been set to true.
                        if (musicList == null || position < 0 || position >= musicList.size()) {
                            break;
                        }
                        mMainPresenterInterface.
                                onStartPlay(musicList.get(position).getName(),
                                        musicList.get(position).getSinger(),totalTimeInt,totalTimeStr);
                        break;
                    case MusicBroadcastAction.ACTION_PAUSE:
                        isPlaying = false;
                        mMainPresenterInterface.onPlayPause();
                        break;
                    case MusicBroadcastAction.ACTION_DURATION_NOW:
                        // A missing extra gives 0. timeParse formats the value so that the view
                        // receives both the raw int and its text form.
                        int durationNowInt = intent.getIntExtra("nowTimeInt",0);
                        String durationNowStr = MusicUtils.timeParse(durationNowInt);
                        mMainPresenterInterface.onUpdatePlayTime(durationNowInt,durationNowStr);
                        break;
                    case MusicBroadcastAction.ACTION_RESUME_PLAY:
                        isPlaying = true;
                        mMainPresenterInterface.onResumePlay();
                        break;
                    default:
                        break;
                }
            }

        }
    }
}
