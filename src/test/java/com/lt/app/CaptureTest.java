/*
 * Tests the page's app.saveCapture path. With storage granted, a JPEG lands in DCIM, a saved toast
 * and a media-scan broadcast follow, and with share a chooser wraps a send intent for the file.
 * Setting 54 as "false" shows m_n and saves nothing, and a refused storage request shows
 * perm_no_rw and saves nothing.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.icrishk.app.R;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

public class CaptureTest extends AppTest {
    /**
     * What a page's app.saveCapture(includeOverlay, share) runs.
     */
    private void saveCapture(boolean includeOverlay, boolean share) throws Exception {
        // The interface object is an anonymous class, so it is found through the web view's shadow
        // and called by reflection.
        Object app = shadowOf(webView).getJavascriptInterface("app");
        Method method = app.getClass().getMethod("saveCapture", boolean.class, boolean.class);
        // The anonymous class is not public, so even its public method needs setAccessible before
        // invoke.
        method.setAccessible(true);
        method.invoke(app, includeOverlay, share);
        // saveCapture posts its work with runOnUiThread; idling runs it.
        idle();
    }

    private File[] dcim() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
    }

    @Test
    public void captureIsSavedToDcimAndShared() throws Exception {
        grant(READ, WRITE);
        saveCapture(true, true);
        File[] saved = dcim();
        // Exactly one file, since DCIM starts empty in each test.
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // Every JPEG file begins with the bytes FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(activity.getString(R.string.capture_saved), toast());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The scan request is the most recent broadcast.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_to), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void switch54OffShowsMessageAndSavesNothing() throws Exception {
        grant(READ, WRITE);
        // Switches off setting 54 in the shared static map; App.onCreate clears it for the next
        // test's application.
        App.getConfig().put(54, "false");
        saveCapture(false, false);
        assertEquals(activity.getString(R.string.m_n), toast());
        assertEquals(0, dcim().length);
    }

    @Test
    public void refusedStorageSavesNothing() throws Exception {
        // Nothing is granted, so saveCapture asks for storage and refuse answers that request.
        saveCapture(false, false);
        refuse();
        assertEquals(activity.getString(R.string.perm_no_rw), toast());
        assertEquals(0, dcim().length);
    }
}
