/*
 * Background service that owns one MediaPlayer and plays songs from a list it loads itself.
 * Callers use the static helpers, which start the service with an Intent carrying an integer
 * command, and onStartCommand dispatches on that command. The list, the current index and the loop
 * mode stay in the service between commands. Results go out as broadcasts named in
 * MusicBroadcastAction: playback start with index and duration, pause, resume, and the position
 * once a second while playing. Calls, outgoing calls and audio becoming noisy pause playback, and
 * the completion listener moves on according to the loop mode.
 */
package com.eric.mlife.component;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.eric.mlife.Businiess.MusicUtils;
import com.eric.mlife.model.Music;

import java.io.IOException;
import java.util.List;

/**
 * 音乐播放服务
 * 播放|暂停|继续播放|上一首|下一首|拖动/快进|列表更新
 */
public class MusicService extends Service {

    /**
     * The command travels under EXTRA_CMD; EXTRA_PLAY and EXTRA_CURRENT_TIME carry the arguments
     * of the play and seek commands.
     */
    private static final String EXTRA_CMD = "cmd";
    private static final String EXTRA_PLAY = "onStartPlay";
    private static final String EXTRA_RESUME_PLAY = "resume";
    private static final String EXTRA_PAUSE = "onPlayPause";
    private static final String EXTRA_PRE = "pre";
    private static final String EXTRA_NEXT = "next";
    private static final String EXTRA_CURRENT_TIME = "current";

    /**
     * Command codes read from EXTRA_CMD. They must stay distinct from the two loop codes below,
     * which are handled in the same switch in onStartCommand.
     */
    private static final int CMD_PLAY = 0;
    private static final int CMD_RESUME_PLAY = 1;
    private static final int CMD_PAUSE = 2;
    private static final int CMD_PRE = 3;
    private static final int CMD_NEXT = 4;
    private static final int CMD_REFRESH_MUSIC_LIST = 5;
    private static final int CMD_PLAY_CURRENT_TIME = 6;

    /**
     * Loop modes double as command codes: setLoopModel sends them as the command itself, so a
     * command of 7 or 8 sets the mode.
     */
    public static final int CMD_LOOP_SINGLE = 7;//循环模式，单曲循环
    public static final int CMD_LOOP_LIST = 8;//循环模式，列表循环,默认为列表循环

    private MediaPlayer mediaPlayer;
    /**
     * Null until a refresh command loads it through MusicUtils.findMusicFromDB. Play, previous,
     * next and single-loop completion all index into it.
     */
    private List<Music> musicList;
    /**
     * Index of the current song in musicList. The play command sets it, and previous and next move
     * it with wraparound.
     */
    private int positionNow;
    private int loopModel;
    private OutwardReceiver outwardReceiver;
    private IntentFilter intentFilter;

    private Notification notification;
    private NotificationManager notificationManager;
    private TelephonyManager telephonyManager;

    /**
     * 发送当前播放时间(ms) 以更新进度条
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message 1 broadcasts the position, then posts itself again one second later, so one
            // chain runs while playing. Once the player is paused or released, the check fails and
            // the chain ends; musicPlay and musicResumePlay start it again.
            if(msg.what == 1 && mediaPlayer != null && mediaPlayer.isPlaying()){//播放中执行
                Intent intent = new Intent();
                intent.setAction(MusicBroadcastAction.ACTION_DURATION_NOW);
                // The position is in milliseconds, as MediaPlayer reports it.
                intent.putExtra("nowTimeInt",mediaPlayer.getCurrentPosition());
                sendBroadcast(intent);
                handler.sendEmptyMessageDelayed(1,1000);//1s更新1次
            }
        }
    };

    //监听电话状态
    PhoneStateListener listener = new PhoneStateListener(){

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Both ringing and off-hook pause playback. Nothing here resumes it when the call goes
            // idle, so playback stays paused after the call.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING://电话响铃
                    musicPause();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK://接电话或拨打电话
                    musicPause();
                    break;
            }
        }
    };



    /**
     * 启动MusicService
     * @param context
     */
    public static void init(Context context){
        // Without EXTRA_CMD the service reads -1 and does nothing else. This call only creates the
        // service if it is not running, which runs onCreate and registers its listeners.
        Intent intent = new Intent(context,MusicService.class);
        context.startService(intent);
    }

    /**
     * 点击播放
     * @param context
     * @param position
     */
    public static void play(Context context,int position){
        // The position must index the list loaded by an earlier refresh command.
        Intent intent = new Intent(context,MusicService.class);
        intent.putExtra(EXTRA_CMD,CMD_PLAY);
        intent.putExtra(EXTRA_PLAY,position);
        context.startService(intent);
    }

    /**
     * 继续播放
     * @param context
     */
    public static void resumePlay(Context context){
        Intent intent = new Intent(context,MusicService.class);
        intent.putExtra(EXTRA_CMD,CMD_RESUME_PLAY);
        context.startService(intent);
    }

    /**
     * 暂停
     * @param context
     */
    public static void pause(Context context){
        Intent intent = new Intent(context,MusicService.class);
        intent.putExtra(EXTRA_CMD,CMD_PAUSE);
        context.startService(intent);
    }

    /**
     * 播放上一首
     * @param context
     */
    public static void pre(Context context){
        Intent intent = new Intent(context,MusicService.class);
        intent.putExtra(EXTRA_CMD,CMD_PRE);
        context.startService(intent);
    }

    /**
     * 播放下一首
     * @param context
     */
    public static void next(Context context){
        Intent intent = new Intent(context,MusicService.class);
        intent.putExtra(EXTRA_CMD,CMD_NEXT);
        context.startService(intent);
    }

    /**
     * 播放到指定时间
     * @param context
     * @param currentTime
     */
    public static void playCurrentTime(Context context,int currentTime){
        Intent intent = new Intent(context,MusicService.class);
        // The time is the seek target in milliseconds, as MediaPlayer.seekTo takes it.
        intent.putExtra(EXTRA_CURRENT_TIME,currentTime);
        intent.putExtra(EXTRA_CMD,CMD_PLAY_CURRENT_TIME);
        context.startService(intent);
    }

    /**
     * 刷新音乐列表
     * @param context
     */
    public static void refreshMusicList(Context context){
        Intent intent = new Intent(context,MusicService.class);
        intent.putExtra(EXTRA_CMD,CMD_REFRESH_MUSIC_LIST);
        context.startService(intent);
    }

    /**
     * 设置播放模式：单曲循环/列表循环
     * @param context
     * @param loopModel
     */
    public static void setLoopModel(Context context,int loopModel){
        Intent intent = new Intent(context,MusicService.class);
        // Any value other than CMD_LOOP_SINGLE or CMD_LOOP_LIST is read as some other command; for
        // example, 2 would pause.
        intent.putExtra(EXTRA_CMD,loopModel);//施加以循环模式命令
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        loopModel = CMD_LOOP_LIST;//默认为列表循环

        mediaPlayer = new MediaPlayer();//初始化
        mediaPlayer.setOnCompletionListener(new CustomOnCompletionListener());//监听播放状态

        outwardReceiver = new OutwardReceiver();
        intentFilter = new IntentFilter();
        // This also starts the call-state listener; onDestroy removes both.
        registerOutwardReceiver(outwardReceiver,intentFilter);//注册广播接收者

        // Kept so that onDestroy can stop the call-state listener.
        telephonyManager = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 matches no case, so an Intent without a command, or the null Intent of a sticky
        // restart, only keeps the service started.
        int cmd = intent == null ? -1 : intent.getIntExtra(EXTRA_CMD,-1);//默认为-1
        switch (cmd){
            case CMD_PLAY:
                // Needs musicList from an earlier refresh command and a position inside it.
                positionNow = intent.getIntExtra(EXTRA_PLAY,0);//默认为0
                musicPlay(musicList.get(positionNow).getPath());
                break;
            case CMD_RESUME_PLAY:
                musicResumePlay();
                break;
            case CMD_PAUSE:
                musicPause();
                break;
            case CMD_PRE:
                musicPre();
                break;
            case CMD_NEXT:
                musicNext();
                break;
            case CMD_PLAY_CURRENT_TIME:
                musicPlayCurrentTime(intent.getIntExtra(EXTRA_CURRENT_TIME,0));
                break;
            case CMD_REFRESH_MUSIC_LIST:
                // Replaces the list without touching positionNow, so the index may now point to a
                // different song.
                musicList = MusicUtils.findMusicFromDB(this);//刷新播放列表
                break;
            case CMD_LOOP_SINGLE://设置循环模式为单曲循环
                loopModel = CMD_LOOP_SINGLE;
                break;
            case CMD_LOOP_LIST://设置循环模式为列表循环
                loopModel = CMD_LOOP_LIST;
                break;
            default:break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Commands arrive only through startService; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // The receiver and the call listener are removed before the player is released, so their
        // pause calls cannot reach a released player.
        unregisterReceiver(outwardReceiver);
        telephonyManager.listen(listener,PhoneStateListener.LISTEN_NONE);//注销监听
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();//暂停
        }
        // Release frees the player's native resources. The field is nulled so the progress
        // handler's null check stops any update still pending.
        mediaPlayer.release();//释放
        mediaPlayer = null;//
        System.gc();//回收
        super.onDestroy();
    }

    private void musicPlay(String path){
        // A null path does nothing: no start broadcast is sent and no progress updates begin.
        if(path != null){
            if(mediaPlayer.isPlaying()){//正在播放则暂停
                mediaPlayer.pause();
            }
            // reset returns the player to the idle state, which setDataSource needs after any
            // earlier song.
            mediaPlayer.reset();//重置

            try {
                mediaPlayer.setDataSource(path);
                // prepare blocks the calling thread until the file is ready to play.
                mediaPlayer.prepare();//同步prepare
                mediaPlayer.start();//开始播放

                //发送广播，通知活动更新界面
                Intent onStartPlayIntent = new Intent();
                onStartPlayIntent.setAction(MusicBroadcastAction.ACTION_PLAY);
                // Receivers get the index and the duration in milliseconds, not the song's name.
                onStartPlayIntent.putExtra("position",positionNow);
                onStartPlayIntent.putExtra("totalTimeInt",mediaPlayer.getDuration());
                sendBroadcast(onStartPlayIntent);

                handler.sendEmptyMessage(1);//启动进度条更新
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void musicResumePlay(){
        // Resume expects a prepared song. A seek also ends here, so the UI gets a resume broadcast
        // after every seek.
        mediaPlayer.start();
        handler.sendEmptyMessage(1);//启动进度条更新
        Intent resumePlayIntent = new Intent();
        resumePlayIntent.setAction(MusicBroadcastAction.ACTION_RESUME_PLAY);
        sendBroadcast(resumePlayIntent);
    }

    private void musicPause(){
        mediaPlayer.pause();
        Intent pauseIntent = new Intent();
        pauseIntent.setAction(MusicBroadcastAction.ACTION_PAUSE);
        sendBroadcast(pauseIntent);
    }

    private void musicPre(){
        // Wraps from the first song to the last: with 5 songs, index 0 becomes 4 and index 3
        // becomes 2. The list must not be empty.
        if(positionNow > 0){
            positionNow--;
        } else if (positionNow == 0){
            positionNow = musicList.size() - 1;
        }
        musicPlay(musicList.get(positionNow).getPath());
    }

    private void musicNext(){
        // Wraps from the last song to the first: with 5 songs, index 3 becomes 4 and index 4
        // becomes 0.
        if(positionNow < musicList.size()-1){
            positionNow++;
        }else if(positionNow == musicList.size()-1){
            positionNow = 0;
        }
        musicPlay(musicList.get(positionNow).getPath());
    }

    private void musicPlayCurrentTime(int time){
        // seekTo works while paused, so a drag that paused playback seeks first and only then
        // restarts it.
        mediaPlayer.seekTo(time);
        musicResumePlay();//继续播放并通知界面
    }

    private void registerOutwardReceiver(OutwardReceiver outwardReceiver,IntentFilter intentFilter){
        TelephonyManager tm = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
        // The call-state listener is registered here as well, so onDestroy has to clear it with
        // LISTEN_NONE.
        tm.listen(listener,PhoneStateListener.LISTEN_CALL_STATE);//注册监听

        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);//监听拔出耳机的广播
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);//监听拨出电话的广播
        registerReceiver(outwardReceiver,intentFilter);//注册广播接收者
    }


    /**
     * 外界广播接受器，用于定义广播接收者，接收外部广播
     */
    private class OutwardReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions only pause; nothing here resumes playback.
            switch (intent.getAction()){
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY://拔出耳机广播
                    musicPause();//暂停播放
                    break;
                case Intent.ACTION_NEW_OUTGOING_CALL://拨出电话广播
                    musicPause();//暂停播放
                    break;
            }
        }
    }

    /**
     * 自定义播放完成监听器，监听一首歌播放完成
     */
    class CustomOnCompletionListener implements MediaPlayer.OnCompletionListener{
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The pause broadcast goes out first so the UI shows paused; the start broadcast of
            // the next song then switches it back.
            musicPause();
            // List mode moves to the next index, wrapping to 0 after the last song; single mode
            // replays the song at positionNow.
            if(loopModel == CMD_LOOP_LIST){//列表循环自动播放下一首
                musicNext();
            }else if(loopModel == CMD_LOOP_SINGLE){//单曲循环重复播放刚刚着一首
                musicPlay(musicList.get(positionNow).getPath());
            }

        }
    }

}
