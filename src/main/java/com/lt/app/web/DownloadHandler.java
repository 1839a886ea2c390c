/*
 * Handles WebView download requests by first guessing a file name from the URL,
 * Content-Disposition and MIME type. The request then goes to a download plugin if one accepts it,
 * or to AppUtils.openUrl when the system download provider or service is unavailable. Otherwise a
 * dialog asks for a save name and enqueues the download with DownloadManager into the app's
 * external Downloads directory. For names ending in .apk, a completion receiver registered right
 * after enqueueing follows that one download id and opens the finished file. The dialog's show
 * listener preselects the name without its extension.
 */
package com.lt.app.web;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.icrishk.app.R;
import com.lt.app.App;
import com.lt.app.AppUtils;
import com.lt.app.FileUtils;
import com.lt.plugin.DownloadPlugin;
import com.lt.plugin.PluginManager;

import java.io.File;

public class DownloadHandler implements DownloadListener {
    /**
     * Used for system services, the dialog, toasts and registering the completion receiver.
     */
    private final Context context;

    public DownloadHandler(Context context) {
        this.context = context;
    }

    /**
     * Reads the enabled state of the system downloads provider package; the three disabled states
     * give false, and any other state, such as default or enabled, gives true. A lookup failure,
     * such as IllegalArgumentException for a package that is not installed, is logged and also
     * gives false.
     */
    private boolean isDownloadManagerEnabled(Context context) {
        try {
            int s = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

            return s != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && s != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && s != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onDownloadStart(final String url, String userAgent,
                                final String contentDisposition, final String mimeType, final long contentLength) {

        // The guessed name is both what the plugin is asked about and the prefilled text of the
        // save dialog.
        final String filename = URLUtil.guessFileName(url, contentDisposition,
                mimeType);

        DownloadPlugin plugin = PluginManager.getDownloadPlugin();
        // The plugin path needs a plugin, App.isEnabled(51, true) and the plugin's acceptance of
        // the guessed name; when taken, no dialog is shown.
        if (plugin != null && App.isEnabled(51, true) && plugin.canHandle(context, filename)) {
            plugin.download(context, url, App.getConfig().get(17));
            return;
        }

        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // When the provider is disabled or the service is missing, no in-app download happens; the
        // URL goes to AppUtils.openUrl instead.
        if (!isDownloadManagerEnabled(context) || downloadManager == null) {
            AppUtils.openUrl(context, url, true);
            return;
        }

        // The false argument disallows empty input in the dialog itself; the callback below still
        // returns early on empty text.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context).title(R.string.down_saveas).inputType(InputType.TYPE_CLASS_TEXT).input("", filename, false,
                new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String saveFileName = input.toString();
                        if (TextUtils.isEmpty(saveFileName)) {
                            return;
                        }

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        // The file is saved under the typed name in
                        // getExternalFilesDir(DIRECTORY_DOWNLOADS), the same path the completion
                        // receiver rebuilds when it opens an APK.
                        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, saveFileName);
                        request.setMimeType(mimeType);

                        // enqueue returns at once with the id the receiver filters on; the
                        // transfer itself runs in the system download service.
                        final long id = downloadManager.enqueue(request);
                        AppUtils.showMessage(context, R.string.downloading);

                        // The suffix test ignores case, so both app.apk and App.APK get a
                        // receiver; other files end with the system completion notification only.
                        if (saveFileName.toLowerCase().endsWith(".apk")) {
                            // ACTION_DOWNLOAD_COMPLETE arrives for every download, so the receiver
                            // checks only its own id. It stays registered while the download is
                            // pending, running or paused. It unregisters on success, on failure or
                            // when the query returns no cursor or no row, as for a removed download.
                            final BroadcastReceiver r = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    query.setFilterById(id);
                                    Cursor c = downloadManager.query(query);
                                    if (c == null) {
                                        context.unregisterReceiver(this);
                                        return;
                                    }
                                    if (c.moveToFirst()) {
                                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        switch (status) {
                                            case DownloadManager.STATUS_PAUSED:
                                            case DownloadManager.STATUS_PENDING:
                                            case DownloadManager.STATUS_RUNNING:
                                                break;
                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                context.unregisterReceiver(this);
                                                FileUtils.openFile(context, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                                                        + File.separatorChar + saveFileName);
                                                break;
                                            case DownloadManager.STATUS_FAILED:
                                                context.unregisterReceiver(this);
                                                break;
                                        }
                                    } else {
                                        context.unregisterReceiver(this);
                                    }
                                    // Reached after every row branch; the null-cursor branch
                                    // returned earlier with nothing to close.
                                    c.close();
                                }
                            };
                            context.registerReceiver(r, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        }
                    }
                }).positiveText(R.string.ok).negativeText(R.string.cancel);

        // Example: 5,242,880 bytes divided by 1024*1024 gives 5.0; 2,000 bytes gives about 0.0019
        // and is shown as 0.01. A length of 0 or -1 adds no size line.
        if (contentLength > 0) {
            float filesize =
                    contentLength / (1024.0f * 1024.0f);
            builder.content(R.string.down_filesize, filesize < 0.01 ? 0.01f : filesize);
        }

        final MaterialDialog dialog = builder.show();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (!TextUtils.isEmpty(filename)) {
                    EditText et = dialog.getInputEditText();
                    if (et != null) {
                        // lastIndexOf finds the last dot, so report.final.pdf selects
                        // report.final, and a name with no dot is selected whole.
                        int i = filename.lastIndexOf(".");
                        if (i < 0) {
                            et.selectAll();
                        } else {
                            et.setSelection(0, i); // 选中文件名（不含后缀名）
                        }
                    }
                }
            }
        });

    }
}
