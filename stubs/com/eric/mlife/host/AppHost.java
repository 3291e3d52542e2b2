package com.eric.mlife.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.eric.mlife.MainActivity;
import com.eric.mlife.R;
import com.eric.mlife.component.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the part of Android that Robolectric leaves out when it runs the app: it starts
 * MainActivity on a folder of WAV files (see MediaStoreStub), answers the permission request as
 * the user would, and hands each intent the app gives startService/stopService on to one
 * MusicService, created on the first start and destroyed on a stop, as Android would.
 */
public class AppHost {

    public final MainActivity activity;
    private ServiceController<MusicService> service;
    private int startId;

    public AppHost(File musicFolder) {
        MediaStoreStub.install(musicFolder);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run();
    }

    /** The user taps Allow (or Deny) on the storage permission dialog. */
    public void answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        run();
    }

    /** Delivers the pending service intents and runs the main looper until nothing is left. */
    public void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (app.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, then delivers what the app started meanwhile. */
    public void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        run();
    }

    /** The running MusicService, or null when none runs. */
    public MusicService service() {
        return service == null ? null : service.get();
    }

    /** The rows the music list shows. */
    public List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.rv_main_music);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }
}
