/*
 * Checks storage and network permissions, then loads the audio engine and the current songset on a
 * background thread before handing over to MainActivity. Each permission outcome, from the request
 * dialog or the app settings screen, re-runs checkPermissions, and loading starts only once
 * nothing is missing. The loading thread posts progress to LaunchHandler, which opens MainActivity
 * and finishes this activity after the last stage.
 */
package com.bravofen.beatstation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.SongsetManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LauncherActivity extends AppCompatActivity {

    public Handler loadHandler;

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Returns true only when all three permissions are granted; otherwise it requests the missing
     * ones and returns false, and callers start loading only on true. With permissionDialog set, a
     * missing permission that has no rationale opens the settings screen under request code 99
     * instead.
     */
    public final boolean checkPermissions(boolean permissionDialog) {
        List<String> needPermissions = new ArrayList();
        // checkSelfPermission returns 0 for a granted permission, so any other value marks it
        // missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != 0) {
            needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != 0) {
            needPermissions.add(Manifest.permission.INTERNET);
        }
        if (needPermissions.size() > 0) {
            String[] permissions = new String[needPermissions.size()];
            for (int i = 0; i < permissions.length; i++) {
                permissions[i] = (String) needPermissions.get(i);
            }
            if (permissionDialog) {
                // A permission without rationale was denied permanently; send the user to the settings.
                boolean ok = true;
                for (String p : needPermissions) {
                    if (!shouldShowRequestPermissionRationale(p)) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    Toast.makeText(this, getString(R.string.permissionneed), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, 99);
                    return false;
                }
            }
            ActivityCompat.requestPermissions(this, permissions, 1);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the settings screen, the state is read again without the settings fallback, so
        // a permission that is still missing goes through the dialog.
        if (requestCode == 99 && checkPermissions(false)) {
            startLoading();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // When the launching intent carries this flag bit, the activity closes at once, without
        // checking permissions or loading.
        if ((getIntent().getFlags() & 4194304) != 0) {
            finish();
        } else {
            loadHandler = new LaunchHandler(this);

            if (checkPermissions(false))
                startLoading();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and grant results are not read; the current permission state is checked
        // again instead.
        if (checkPermissions(true)) {
            startLoading();
        }
    }

    public final void startLoading() {
        // The stages run in order: engine, store, loadDrumset, setSongInfo. Messages 1, 2 and 3
        // follow each stage.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (loadHandler != null) {
                    TAudioInterface.initEngine(LauncherActivity.this);
                    SongsetManager store = SongsetManager.getInstance(LauncherActivity.this);
                    loadHandler.sendEmptyMessage(1);
                    TAudioInterface.loadDrumset(LauncherActivity.this, store.songset.drumset);
                    loadHandler.sendEmptyMessage(2);
                    Songset songsetInfo = store.songset;
                    // Passes the store's genre and the songset's name, tempo and meter as separate
                    // values.
                    TAudioInterface.setSongInfo(LauncherActivity.this, store.genre, songsetInfo.name, songsetInfo.bpm, songsetInfo.beatsPerBar, songsetInfo.beatUnit);
                    loadHandler.sendEmptyMessage(3);
                }
            }
        });
        thread.start();
    }

    /**
     * Built in onCreate with the default Handler constructor, so messages are handled on the main
     * thread's looper. The activity is held weakly, so a message arriving after the activity is
     * collected does nothing.
     */
    public static class LaunchHandler extends Handler {
        public WeakReference<Activity> activityRef;

        public LaunchHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 3, the end of loading, causes an action; messages 1 and 2 are ignored.
            if (msg.what == 3 && activityRef.get() != null) {
                Activity activity = (Activity) activityRef.get();
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        }
    }
}
