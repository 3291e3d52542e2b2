/*
 * Checks the minute:second format directly. With a proxy standing in for the view, it also checks
 * that the presenter reports a play broadcast only when its position names a row of the loaded
 * list.
 */
package com.eric.mlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.eric.mlife.Businiess.MusicUtils;
import com.eric.mlife.component.MusicBroadcastAction;
import com.eric.mlife.host.MediaStoreStub;
import com.eric.mlife.presenter.MainPresenter;
import com.eric.mlife.presenter.MainPresenterInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The time format and the presenter's check of a start broadcast's position. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void timeParseGivesMinutesAndSeconds() {
        assertEquals("00:00", MusicUtils.timeParse(0));
        // 59999 ms truncates to 59 s, not 01:00.
        assertEquals("00:59", MusicUtils.timeParse(59999));
        assertEquals("01:05", MusicUtils.timeParse(65000));
        assertEquals("60:00", MusicUtils.timeParse(3600000));
    }

    @Test
    public void presenterSkipsAStartWhosePositionIsOutsideTheList() {
        final List<String> started = new ArrayList<>();
        // The proxy records only onStartPlay calls, as name and formatted time (arguments 0 and
        // 3), and returns null for every view call.
        MainPresenterInterface view = (MainPresenterInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MainPresenterInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onStartPlay")) started.add(args[0] + " " + args[3]);
                    return null;
                });
        Context context = RuntimeEnvironment.getApplication();
        MainPresenter presenter = new MainPresenter(context, view);
        // The same intent is reused; each putExtra below replaces position, while totalTimeInt
        // stays 65000.
        Intent start = new Intent(MusicBroadcastAction.ACTION_PLAY).putExtra("totalTimeInt", 65000);

        // no list loaded yet
        context.sendBroadcast(start.putExtra("position", 0));
        shadowOf(Looper.getMainLooper()).idle();
        // With no list loaded, position 0 is out of range, so no start is reported, yet the
        // presenter still counts as playing.
        assertTrue(started.isEmpty());
        assertTrue(presenter.isPlaying());

        MediaStoreStub.install(new File("stubs/music"));
        presenter.setPermissionOk(true);
        presenter.findAllMusic();
        // Positions -1 and 3 fall outside the loaded list, so only 0 is reported.
        for (int position : new int[]{-1, 3, 0}) {
            context.sendBroadcast(start.putExtra("position", position));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, started.size());
        // The time is the broadcast's 65000 ms formatted as 01:05, not the file's own length.
        assertEquals("Night Rain 01:05", started.get(0));
    }
}
