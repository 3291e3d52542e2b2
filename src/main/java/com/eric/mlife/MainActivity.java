/*
 * Main screen of a music player: a song list with a small play bar, and a sliding panel that
 * expands into a full player with a seek bar, previous/next buttons and a loop-mode button. User
 * actions go to a MainPresenter, and the presenter reports back through the MainPresenterInterface
 * callbacks. Those callbacks refill the list and update the titles, the play/pause images, the
 * seek bar and the loop icon. The song list is one ArrayList shared with the adapter. The loop
 * mode last reported is cached so the loop button knows which mode to ask for next. Loading songs
 * waits for the storage permission result.
 */
package com.eric.mlife;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eric.mlife.Businiess.MusicUtils;
import com.eric.mlife.adapter.MusicListAdapter;
import com.eric.mlife.component.BaseRecyclerAdapter;
import com.eric.mlife.component.MusicService;
import com.eric.mlife.model.Music;
import com.eric.mlife.presenter.MainPresenter;
import com.eric.mlife.presenter.MainPresenterInterface;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements MainPresenterInterface, View.OnClickListener{

    /**
     * Request code that ties the storage permission request in onCreate to its answer in
     * onRequestPermissionsResult; results with any other code are ignored there.
     */
    private static final int CODE_REQUEST_STORAGE_PERMISSION = 100;

    private MainPresenter mainPresenter;

    private SlidingUpPanelLayout mainSlidingLayout;
    private RelativeLayout rlMainPlayControl;
    private TextView tvMainPlayingName;
    private ImageButton imgBtnMainPlay;
    private RecyclerView rvMainMusic;
    private MusicListAdapter adapter;
    /**
     * This is the same list object the adapter reads. It is only cleared and refilled, never
     * reassigned, so the adapter keeps seeing the current songs.
     */
    private List<Music> musicList = new ArrayList<>();

    private TextView tvPlayPanelName;// 歌曲名称
    private TextView tvPlayPanelSinger;//歌手
    private ImageButton imgBtnPlayPanelPlay;//播放
    private SeekBar seekBarPlayPanel;//播放条
    private TextView tvPlayPanelProgressNow;//播放进度
    private TextView tvPlayPanelProgressMax;//播放进度条最大值
    private ImageButton imgBtnLoopModel;//设置循环模式

    private PopupMenu popupMenu;
    /**
     * Loop mode as last reported through onLoopModelChanged, starting as list loop; the loop
     * button decides its request from this value.
     */
    private int loopModel = MusicService.CMD_LOOP_LIST;//播放模式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views and the adapter are built before the presenter exists, so any callback it delivers
        // already finds them in place.
        initMainView();
        initPlayPanelView();
        initRecyclerView();
        // Starts MusicService without a command, which only gets the service running; playback
        // commands are sent later.
        MusicService.init(this);
        mainPresenter = new MainPresenter(this,this);
        // Songs are looked up only once the permission answer arrives in
        // onRequestPermissionsResult.
        mainPresenter.requestStoragePermission(this,CODE_REQUEST_STORAGE_PERMISSION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter's stopMusicService is not called here; in this activity only the Exit menu
        // item calls it.
        mainPresenter.unregisterBroadcast();
    }

    private void initMainView(){
        mainSlidingLayout = findViewById(R.id.main_sliding_layout);
        ImageButton imgBtnMainSettings = findViewById(R.id.imgBtn_main_settings);
        rlMainPlayControl = findViewById(R.id.rl_main_play_control);
        CircleImageView imgMainPlayingPic = findViewById(R.id.img_main_playing_pic);
        tvMainPlayingName = findViewById(R.id.tv_main_playing_name);
        imgBtnMainPlay = findViewById(R.id.imgBtn_main_play);
        rvMainMusic = findViewById(R.id.rv_main_music);

        //自定义滑动,拖动时不发生滑动效果
        mainSlidingLayout.setTouchEnabled(false);

        imgBtnMainSettings.setOnClickListener(this);
        rlMainPlayControl.setOnClickListener(this);
        imgBtnMainPlay.setOnClickListener(this);
    }

    private void initPlayPanelView(){
        ImageButton imgBtnPlayPanelDown = findViewById(R.id.imgBtn_play_panel_down);
        tvPlayPanelName = findViewById(R.id.tv_play_panel_name);
        tvPlayPanelSinger = findViewById(R.id.tv_play_panel_singer);
        ImageView imgPlayPanelPlayingPic = findViewById(R.id.image_play_panel_playing_pic);
        imgBtnPlayPanelPlay = findViewById(R.id.imgBtn_play_panel_play);
        ImageButton imgBtnPlayPanelPre = findViewById(R.id.imgBtn_play_panel_pre);
        ImageButton imgBtnPlayPanelNext = findViewById(R.id.imgBtn_play_panel_next);
        seekBarPlayPanel = findViewById(R.id.seekBar_play_panel);
        tvPlayPanelProgressNow = findViewById(R.id.tv_play_panel_progress_now);
        tvPlayPanelProgressMax = findViewById(R.id.tv_play_panel_progress_max);
        imgBtnLoopModel = findViewById(R.id.imgBtn_loop_model);

        imgBtnPlayPanelDown.setOnClickListener(this);
        imgBtnPlayPanelPre.setOnClickListener(this);
        imgBtnPlayPanelPlay.setOnClickListener(this);
        imgBtnPlayPanelNext.setOnClickListener(this);
        imgBtnLoopModel.setOnClickListener(this);

        //拖动进度条
        seekBarPlayPanel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs both for user drags and for the setProgress calls in onUpdatePlayTime, so
                // the elapsed-time text follows either one.
                tvPlayPanelProgressNow.setText(MusicUtils.timeParse(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //暂停音乐
                mainPresenter.pause();
            }

            // The seek target is read only when the finger lifts, so each drag sends one seek to
            // the presenter rather than one per progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //调到当前seekBar所在的播放进度
                mainPresenter.playCurrentTime(seekBar.getProgress());
            }
        });
    }

    private void initRecyclerView(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        adapter = new MusicListAdapter(musicList);
        // A row tap passes the adapter position, which indexes musicList as last filled by
        // musicSearchResult.
        adapter.setOnRecyclerViewItemClickListener(new BaseRecyclerAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(int position) {
                mainPresenter.play(position);
            }
        });

        rvMainMusic.setLayoutManager(linearLayoutManager);
        rvMainMusic.setAdapter(adapter);
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void musicSearchResult(List<Music> list) {
        // Clearing and refilling in place keeps the adapter's reference valid.
        // notifyDataSetChanged then rebinds every row, since no finer change is known.
        musicList.clear();
        musicList.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStartPlay(String name, String singer, int totalTimeInt, String totalTimeStr) {
        // While a song plays, both play buttons show the music_play image, and onPlayPause swaps
        // in music_pause. The toggle in onClick asks the presenter for the real state instead of
        // reading the image.
        imgBtnMainPlay.setImageResource(R.mipmap.music_play);
        imgBtnPlayPanelPlay.setImageResource(R.mipmap.music_play);

        tvMainPlayingName.setText(name);
        tvPlayPanelName.setText(name);
        tvPlayPanelSinger.setText(singer);
        // The max is set per song so that later onUpdatePlayTime progress values map onto this
        // song's length; the integer total and its text arrive together.
        seekBarPlayPanel.setMax(totalTimeInt);
        tvPlayPanelProgressMax.setText(totalTimeStr);
    }

    @Override
    public void onResumePlay() {
        imgBtnMainPlay.setImageResource(R.mipmap.music_play);
        imgBtnPlayPanelPlay.setImageResource(R.mipmap.music_play);
    }

    @Override
    public void onPlayPause() {
        imgBtnMainPlay.setImageResource(R.mipmap.music_pause);
        imgBtnPlayPanelPlay.setImageResource(R.mipmap.music_pause);
    }

    @Override
    public void onUpdatePlayTime(int timeNowInt,String timeNowStr) {
        seekBarPlayPanel.setProgress(timeNowInt);
        tvPlayPanelProgressNow.setText(timeNowStr);
    }

    @Override
    public void onLoopModelChanged(int loopModel) {
        // A value other than the two known modes leaves the icon unchanged but is still cached.
        // The loop button then does nothing until a known mode is reported.
        if(loopModel == MusicService.CMD_LOOP_LIST){
            imgBtnLoopModel.setImageResource(R.mipmap.loop_list);
        }
        if(loopModel == MusicService.CMD_LOOP_SINGLE){
            imgBtnLoopModel.setImageResource(R.mipmap.loop_single);
        }
        this.loopModel = loopModel;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. An empty result array, as when the request is
        // cancelled, counts as denied.
        if(requestCode == CODE_REQUEST_STORAGE_PERMISSION){
            //是否获得授权
            mainPresenter.setPermissionOk(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            //授权成功时才执行
            if(mainPresenter.isPermissionOk()){
                mainPresenter.findAllMusic();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first hides an expanded panel. Otherwise moveTaskToBack(true) sends the whole task
        // to the background instead of finishing, so the activity and presenter survive.
        if(mainSlidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
            mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imgBtn_play_panel_down:
                mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                break;
            case R.id.rl_main_play_control:
                mainSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                break;
            // Both play/pause buttons share the same toggle, which asks the presenter whether
            // music is playing, so the two buttons act alike.
            case R.id.imgBtn_play_panel_play:
                if(mainPresenter.isPlaying())mainPresenter.pause();
                else mainPresenter.resumePlay();
                break;
            case R.id.imgBtn_play_panel_pre:
                mainPresenter.pre();
                break;
            case R.id.imgBtn_play_panel_next:
                mainPresenter.next();
                break;
            case R.id.imgBtn_main_play:
                if(mainPresenter.isPlaying())mainPresenter.pause();
                else mainPresenter.resumePlay();
                break;
            case R.id.imgBtn_main_settings:
                // The popup is built once, anchored to the settings button, and reused on later
                // clicks.
                if(popupMenu == null){
                    popupMenu = new PopupMenu(this,v);
                    popupMenu.inflate(R.menu.popup_menu_main);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()){
                                case R.id.menu_refresh_list:
                                    // Refresh runs the same song lookup as the permission result,
                                    // without checking the permission again.
                                    mainPresenter.findAllMusic();
                                    break;
                                case R.id.menu_exit:
                                    // The presenter stops the service before finish closes the
                                    // activity; onDestroy then runs as on any other close.
                                    mainPresenter.stopMusicService();
                                    finish();
                                    break;
                            }
                            return true;
                        }
                    });
                }
                popupMenu.show();
                break;
            // The toggle only sends a request and leaves loopModel alone; the field and the icon
            // change only when onLoopModelChanged reports back.
            case R.id.imgBtn_loop_model:
                //更改播放模式
                if(loopModel == MusicService.CMD_LOOP_LIST)mainPresenter.setLoopModel(MusicService.CMD_LOOP_SINGLE);
                else if(loopModel == MusicService.CMD_LOOP_SINGLE)mainPresenter.setLoopModel(MusicService.CMD_LOOP_LIST);
                break;
            default:break;
        }
    }
}
