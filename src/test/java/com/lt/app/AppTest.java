/*
 * Base for the Robolectric tests: before each test, setupActivity runs AppActivity through
 * creation to its resumed state, and the test keeps its AppWebView. Helpers grant and refuse
 * permissions, run queued main-looper work, read the latest toast and take the next started
 * activity.
 */
package com.lt.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.webview.AppWebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Starts AppActivity as Robolectric's host does; the tests act on its web view.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    protected static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    protected AppActivity activity;
    protected AppWebView webView;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(AppActivity.class);
        // setContentView made the web view the only child of the content frame.
        webView = (AppWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected void grant(String... permissions) {
        // Grants on the application's shadow must come before the action that checks the
        // permissions.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Answers the last permission request with a refusal.
     */
    protected void refuse() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, each a refusal.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Calls the handler directly, as the system would, so BaseActivity's callback and toast
        // run.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    protected void idle() {
        // Runs what is queued on the main looper, such as work posted with runOnUiThread, before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Intent started() {
        // Removes the intent from the queue; null when nothing was started.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }
}
