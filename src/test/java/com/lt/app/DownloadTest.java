/*
 * Tests DownloadHandler through the web view's download listener. When the downloads provider
 * package is installed, a Save-as dialog proposes the URL's file name and shows the size. The
 * typed name is then enqueued in the app's external Downloads folder, and a blank name enqueues
 * nothing. An .apk download registers one completion receiver, which waits for a final status and
 * then opens the file as a package archive. Without the provider, the URL goes out as a view
 * intent. A .torrent goes to TorrentPlugin with setting 17 until setting 51 is "false".
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.icrishk.app.R;
import com.lt.plugin.DownloadPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

public class DownloadTest extends AppTest {
    /**
     * The proposed name is the last path segment, report.pdf.
     */
    private static final String URL = "http://localhost/files/report.pdf";

    /**
     * The test's own download plug-in, listed under META-INF/services: it takes .torrent files.
     */
    public static class TorrentPlugin implements DownloadPlugin {
        /**
         * Static because ServiceLoader creates the instance the handler calls; the test reads the
         * values here.
         */
        static String url;
        static String setting;

        @Override
        public boolean canHandle(Context context, String fileName) {
            return fileName.endsWith(".torrent");
        }

        @Override
        public void download(Context context, String url, String setting) {
            TorrentPlugin.url = url;
            TorrentPlugin.setting = setting;
        }
    }

    private void download(String url, String mimeType, long length) {
        // Arguments are URL, user agent, content disposition (none), MIME type and length; idling
        // runs anything the handler posts.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, mimeType, length);
        idle();
    }

    private MaterialDialog saveAs(String url, long length) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        // An installed package of this name makes the handler offer the Save-as dialog; without it
        // the URL is opened elsewhere.
        shadowOf(activity.getPackageManager()).installPackage(provider);
        download(url, "application/pdf", length);
        // The Save-as dialog is a MaterialDialog, found as the latest alert dialog.
        return (MaterialDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(MaterialDialog dialog, String name) {
        // Replaces the proposed name before pressing the positive button.
        dialog.getInputEditText().setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private File saved(String name) {
        // Where enqueued files go: the app-specific external Downloads folder.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private int completeReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            // Counts receivers waiting for download completion, which shows whether the handler is
            // still watching an .apk.
            count += w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ? 1 : 0;
        }
        return count;
    }

    /**
     * Saves an .apk, reports the download finished with status, and gives what was opened.
     */
    private Intent finishApk(int status) {
        // An upper-case .APK extension still takes the .apk path.
        ok(saveAs("http://localhost/app.APK", 100), "app.APK");
        assertEquals(1, completeReceivers());
        DownloadManager.Request request = downloads().getRequest(0);
        // A completion broadcast while the request is still running leaves the receiver registered
        // (count stays 1).
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(1, completeReceivers());
        // With a final status the receiver unregisters itself (count 0) and acts on success or
        // failure.
        shadowOf(request).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(0, completeReceivers());
        // Null when the failed download opened nothing.
        return started();
    }

    @Test
    public void saveAsDialogEnqueuesTheTypedName() {
        // 5242880 bytes is 5 × 1024 × 1024, shown as "Size: 5.00 MB".
        MaterialDialog dialog = saveAs(URL, 5242880);
        EditText input = dialog.getInputEditText();
        assertEquals("report.pdf", input.getText().toString());
        // Selection 0 to 6 covers "report" only, so typing replaces the name and keeps ".pdf".
        assertEquals(0, input.getSelectionStart());
        assertEquals(6, input.getSelectionEnd());
        assertEquals(activity.getString(R.string.down_saveas), shadowOf(dialog).getTitle().toString());
        assertEquals("Size: 5.00 MB", shadowOf(dialog).getMessage().toString());

        // Only the name changes: URL and MIME type in the request stay the original ones.
        ok(dialog, "q3.pdf");
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(Uri.parse(URL), request.getUri());
        assertEquals(Uri.fromFile(saved("q3.pdf")), request.getDestination());
        assertEquals("application/pdf", request.getMimeType());
        assertEquals(activity.getString(R.string.downloading), toast());
        // A non-.apk download registers no completion receiver.
        assertEquals(0, completeReceivers());
    }

    @Test
    public void blankNameEnqueuesNothing() {
        MaterialDialog dialog = saveAs(URL, 0);
        // Length 0 gives an empty size message.
        assertEquals("", shadowOf(dialog).getMessage().toString());
        ok(dialog, "");
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void apkOpensWhenItsDownloadSucceeds() {
        Intent view = finishApk(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved("app.APK")), view.getData());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void failedApkOpensNothing() {
        // A failed download starts no activity.
        assertNull(finishApk(DownloadManager.STATUS_FAILED));
    }

    @Test
    public void withoutDownloadManagerTheUrlOpensElsewhere() {
        // No provider package is installed here, so no dialog appears and a view intent in a new
        // task is started.
        download(URL, "application/pdf", 100);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(URL), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pluginTakesItsFilesWhileSwitch51IsOn() {
        // With setting 51 absent, the plug-in is consulted and gets setting 17 as its setting
        // string.
        App.getConfig().put(17, "setting 17");
        download("http://localhost/a.torrent", null, 100);
        assertEquals("http://localhost/a.torrent", TorrentPlugin.url);
        assertEquals("setting 17", TorrentPlugin.setting);
        // The plug-in claimed the file, so nothing was started.
        assertNull(started());

        TorrentPlugin.url = null;
        // Setting 51 as "false" bypasses the plug-in, and the URL opens through a view intent.
        App.getConfig().put(51, "false");
        download("http://localhost/b.torrent", null, 100);
        assertNull(TorrentPlugin.url);
        assertEquals(Uri.parse("http://localhost/b.torrent"), started().getData());
    }
}
