/*
 * Base activity that plug-ins call into. checkPermissions requests only the missing permissions
 * and keeps one pending callback and message until onRequestPermissionsResult answers.
 * setActivityResultListener stores one listener, and onActivityResult forwards every result to it.
 * Each slot holds one value, so a later request or listener replaces the pending one.
 */
package com.lt.plugin;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The activity that plug-ins run on: permission requests and activity results.
 */
public class BaseActivity extends Activity {
    /**
     * Lets onRequestPermissionsResult ignore permission results for requests made elsewhere.
     */
    private static final int REQ_CODE_PERMISSIONS = 5100;

    private ActivityResultListener activityResultListener;
    private PermissionCallback permissionCallback;
    private int deniedMessage;

    public FragmentManager fragmentManager() {
        return getFragmentManager();
    }

    /**
     * Calls back true at once when all are granted; otherwise asks, and a refusal shows
     * deniedMessage.
     */
    public void checkPermissions(PermissionCallback callback, int deniedMessage, String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (checkPermission(p, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            callback.onResult(true);
            return;
        }
        this.permissionCallback = callback;
        this.deniedMessage = deniedMessage;
        // Asks only for the missing ones: with READ granted and WRITE not, only WRITE is
        // requested.
        requestPermissions(missing.toArray(new String[missing.size()]), REQ_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = permissionCallback;
        // A result for another request code, or with no pending callback, is ignored.
        if (requestCode != REQ_CODE_PERMISSIONS || callback == null) {
            return;
        }
        // Cleared before the callback runs, so the callback can start a new request without its
        // callback being wiped.
        permissionCallback = null;
        // An empty result, as for an interrupted request, counts as a refusal; [GRANTED, DENIED]
        // also gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            Toast.makeText(this, deniedMessage, Toast.LENGTH_LONG).show();
        }
        callback.onResult(granted);
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        this.activityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, goes to the one listener, which must filter
        // codes itself.
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public interface PermissionCallback {
        void onResult(boolean allGranted);
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
