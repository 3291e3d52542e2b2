/*
 * Drives the whole app through its screen under Robolectric. Each test writes silent WAV files
 * into a temporary folder, starts MainActivity through AppHost, then taps views, menu items and
 * list rows. After every action it calls host.run(), so service intents and queued main-looper
 * work land before the asserts. Track lengths of 65, 125 and 3 s let formatted times, wrap-around
 * and end-of-track behaviour be checked. Player state is read both from the service's MediaPlayer
 * and from the icons of both play buttons.
 */
package com.eric.mlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eric.mlife.component.MusicService;
import com.eric.mlife.host.AppHost;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Each feature of the app, run from MainActivity with MusicService hosted by the stubs/ AppHost. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Gives each test a fresh empty folder, so files written by one test never show up in
     * another's list.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start or by the test itself; every helper below reaches the activity and service
     * through it.
     */
    private AppHost host;

    /** Starts the app on three files (65 s, 125 s, 3 s) and answers the permission request. */
    private void start(boolean allow) throws Exception {
        // File names sort as Ann, Bob, Cid, so rows 0, 1 and 2 are First, Second and Third, and
        // file names also give each track's artist and title.
        wav("Ann - First", 65);
        wav("Bob - Second", 125);
        wav("Cid - Third", 3);
        host = new AppHost(folder.getRoot());
        // The activity asks for storage while it is created, so a request is already waiting to be
        // answered here.
        host.answerPermission(allow);
    }

    /** A silent WAV file of the given length, at 100 frames a second to stay small. */
    private void wav(String name, int seconds) throws Exception {
        // One signed 8-bit mono byte per frame at 100 frames a second, so 65 s gives 6500 bytes of
        // silence.
        byte[] frames = new byte[seconds * 100];
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(frames),
                new AudioFormat(100, 8, 1, true, false), frames.length);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, new File(folder.getRoot(), name + ".wav"));
    }

    private void tap(int id) {
        // The click's effects, such as a started service or posted work, only take hold after
        // host.run().
        host.activity.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int position) {
        RecyclerView list = host.activity.findViewById(R.id.rv_main_music);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this only
        // works for rows on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Compares the resource id Robolectric recorded when the drawable was loaded, since
        // drawables themselves cannot be compared by value.
        return shadowOf(((ImageButton) host.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private MediaPlayer player() {
        // Reads the service's private mediaPlayer field by reflection, so renaming that field
        // breaks these tests.
        return ReflectionHelpers.getField(host.service(), "mediaPlayer");
    }

    private void assertPlaying(boolean playing) {
        // Bar and panel icons are checked together with the player, so a missed update on either
        // button fails the assert.
        int resId = playing ? R.mipmap.music_play : R.mipmap.music_pause;
        assertEquals(playing, player().isPlaying());
        assertEquals(resId, icon(R.id.imgBtn_main_play));
        assertEquals(resId, icon(R.id.imgBtn_play_panel_play));
    }

    /** Opens the settings menu and taps the item with the given id. */
    private void menu(int itemId) {
        tap(R.id.imgBtn_main_settings);
        // The settings menu shows as a popup window whose content is a ListView of MenuItems,
        // reached through the application shadow's latest popup.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // A null view is enough for performItemClick to reach the popup's item listener.
                list.performItemClick(null, i, i);
            }
        }
        host.run();
    }

    /** Steps the panel's animation, which only a draw would drive, until it reaches the state. */
    private void settle(PanelState state) {
        SlidingUpPanelLayout panel = host.activity.findViewById(R.id.main_sliding_layout);
        // At most 200 steps of 16 ms, about 3.2 s of simulated time, before the assert reports
        // whatever state was reached.
        for (int i = 0; i < 200 && panel.getPanelState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll advances the panel's slide by one step, as a drawn frame would.
            panel.computeScroll();
        }
        assertEquals(state, panel.getPanelState());
    }

    @Test
    public void startShowsTheScreenStartsTheServiceAndAsksForStorage() throws Exception {
        wav("Ann - First", 65);
        host = new AppHost(folder.getRoot());
        // Creating the activity alone must request read storage, before any answer is given.
        assertTrue(Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertNotNull(host.service());
        // With no answer yet nothing is listed, even though a file exists.
        assertTrue(host.rows().isEmpty());
        settle(PanelState.HIDDEN);
        // A sticky restart after the process was killed hands the new service a null intent.
        Robolectric.buildService(MusicService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
    }

    @Test
    public void allowedListShowsTheMusicAndRefreshFindsANewFile() throws Exception {
        start(true);
        assertEquals(Arrays.asList("First", "Second", "Third"), host.rows());
        // Written after start, so only a refresh can list it.
        wav("Dan - Fourth", 10);
        menu(R.id.menu_refresh_list);
        assertEquals(Arrays.asList("First", "Second", "Third", "Fourth"), host.rows());
    }

    @Test
    public void refusedListStaysEmptyAndRefreshAsksForThePermission() throws Exception {
        start(false);
        // Without permission, a refresh shows the permission toast instead of listing files.
        menu(R.id.menu_refresh_list);
        assertTrue(host.rows().isEmpty());
        assertEquals("未获取读写存储权限，请退出重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        start(true);
        // Row 1 is Bob - Second, 125 s long.
        tapRow(1);
        assertEquals("Second", text(R.id.tv_main_playing_name));
        assertEquals("Second", text(R.id.tv_play_panel_name));
        assertEquals("Bob", text(R.id.tv_play_panel_singer));
        // 125000 ms gives 125 s: 125 / 60 = 2 minutes and 125 % 60 = 5 seconds, so 02:05.
        assertEquals("02:05", text(R.id.tv_play_panel_progress_max));
        assertPlaying(true);
    }

    @Test
    public void barAndPanelPlayButtonsPauseAndResume() throws Exception {
        start(true);
        tapRow(0);
        // Both buttons act on the one player, so each is checked for a pause and then a resume of
        // the same running track.
        for (int button : new int[]{R.id.imgBtn_main_play, R.id.imgBtn_play_panel_play}) {
            tap(button);
            assertPlaying(false);
            tap(button);
            assertPlaying(true);
        }
    }

    @Test
    public void nextAndPreviousWrapRoundBothEnds() throws Exception {
        start(true);
        // Starting on the last row checks that next wraps to the first row.
        tapRow(2);
        tap(R.id.imgBtn_play_panel_next);
        assertEquals("First", text(R.id.tv_play_panel_name));
        // Previous from First wraps back to Third.
        tap(R.id.imgBtn_play_panel_pre);
        assertEquals("Third", text(R.id.tv_play_panel_name));
        // A second previous gives Second, checked on the bar's name so that both views are seen to
        // follow a track change.
        tap(R.id.imgBtn_play_panel_pre);
        assertEquals("Second", text(R.id.tv_main_playing_name));
        assertPlaying(true);
    }

    @Test
    public void progressMovesEachSecondAndDraggingSeeks() throws Exception {
        start(true);
        tapRow(0);
        // One second of simulated time lets the progress update run at least once.
        host.idleFor(Duration.ofSeconds(1));
        SeekBar seekBar = host.activity.findViewById(R.id.seekBar_play_panel);
        // Progress is in milliseconds, so one elapsed second means at least 1000.
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("00:01", text(R.id.tv_play_panel_progress_now));

        // Robolectric's shadow exposes the listener the app set, so a drag's start and stop can be
        // called as a touch would.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        host.run();
        // Touching the bar pauses playback until the drag ends.
        assertPlaying(false);
        // 30000 ms is 30 s into the 65 s First track.
        seekBar.setProgress(30000);
        drag.onStopTrackingTouch(seekBar);
        host.run();
        assertPlaying(true);
        // The seek must land on the dragged 30000 ms; the upper bound allows up to one second of
        // play after it.
        assertTrue(player().getCurrentPosition() >= 30000 && player().getCurrentPosition() < 31000);
    }

    @Test
    public void loopButtonTogglesAndTheEndOfATrackFollowsTheMode() throws Exception {
        start(true);
        // Row 2 is the 3 s Third track, so its end falls within each 4 s wait below.
        tapRow(2);
        // The first tap switches to single loop, shown by both the toast and the icon.
        tap(R.id.imgBtn_loop_model);
        assertEquals("单曲循环", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.loop_single, icon(R.id.imgBtn_loop_model));
        host.idleFor(Duration.ofSeconds(4));
        // In single loop the 3 s track starts again at its end, so Third is still playing after 4
        // s.
        assertEquals("Third", text(R.id.tv_play_panel_name));
        assertPlaying(true);

        tap(R.id.imgBtn_loop_model);
        assertEquals("列表循环", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.loop_list, icon(R.id.imgBtn_loop_model));
        host.idleFor(Duration.ofSeconds(4));
        // In list loop the end of Third moves on, wrapping round to First.
        assertEquals("First", text(R.id.tv_play_panel_name));
        assertPlaying(true);
    }

    @Test
    public void playBarOpensThePanelAndDownOrBackHidesIt() throws Exception {
        start(true);
        // The play bar opens the panel even before anything has played.
        tap(R.id.rl_main_play_control);
        settle(PanelState.EXPANDED);
        tap(R.id.imgBtn_play_panel_down);
        settle(PanelState.HIDDEN);
        tap(R.id.rl_main_play_control);
        settle(PanelState.EXPANDED);
        // Back first closes an open panel and does not leave the screen.
        host.activity.onBackPressed();
        settle(PanelState.HIDDEN);
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());

        // With the panel hidden, back moves the task behind instead of finishing the activity.
        host.activity.onBackPressed();
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void menuExitStopsTheServiceAndClosesTheScreen() throws Exception {
        start(true);
        // Taken before exit, since host.service() is null afterwards.
        TelephonyManager telephony = host.service().getSystemService(TelephonyManager.class);
        menu(R.id.menu_exit);
        assertNull(host.service());
        assertTrue(host.activity.isFinishing());
        // This ringing state arrives after the service is gone; the test passes only if delivering
        // it raises nothing.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.run();
    }

    @Test
    public void callsAndUnpluggedHeadphonesPause() throws Exception {
        start(true);
        tapRow(0);
        TelephonyManager telephony = host.service().getSystemService(TelephonyManager.class);
        // Ringing and an answered call each pause playback, and tapping play restores it so the
        // next case starts from playing.
        for (int state : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            shadowOf(telephony).setCallState(state);
            host.run();
            assertPlaying(false);
            tap(R.id.imgBtn_main_play);
            assertPlaying(true);
        }
        // An outgoing call and unplugged headphones arrive as application broadcasts and pause
        // playback the same way.
        for (String action : new String[]{Intent.ACTION_NEW_OUTGOING_CALL, AudioManager.ACTION_AUDIO_BECOMING_NOISY}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
            host.run();
            assertPlaying(false);
            tap(R.id.imgBtn_main_play);
            assertPlaying(true);
        }
    }
}
