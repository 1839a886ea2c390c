/*
 * Saves a capture of an AppWebView as a JPEG in the public DCIM directory and can then offer it
 * for sharing. saveCapture needs the view's context to be an AppActivity and the check
 * App.isEnabled(54, true) to pass. It then asks for storage permissions and, once granted, calls
 * saveToDcim. saveToDcim writes the bitmap, asks the media scanner to index the file, shows a
 * toast and, if requested, opens a share chooser.
 */
package com.lt.app.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.icrishk.app.R;
import com.lt.app.App;
import com.lt.app.AppActivity;
import com.lt.app.AppUtils;
import com.lt.plugin.BaseActivity;
import com.webview.AppWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageSaver {
    public static void saveCapture(final AppWebView source, final boolean includeOverlay, final boolean share) {
        // Nothing happens unless the context is an AppActivity, since the permission request goes
        // through it.
        if (source != null && source.getContext() != null && source.getContext() instanceof AppActivity) {
            if (!App.isEnabled(54, true)) {
                AppUtils.showMessage(source.getContext(), R.string.m_n);
                return;
            }
            String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            ((AppActivity) source.getContext()).checkPermissions(new BaseActivity.PermissionCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            // A denial ends here without a message.
                            if (granted) {
                                saveToDcim(source, includeOverlay, share);
                            }
                        }
                    }, R.string.perm_no_rw, perms
            );
        }
    }

    private static void saveToDcim(AppWebView source, boolean includeOverlay, boolean share) {
        try {
            Context context = source.getContext();
            // The name comes from the current time in milliseconds, which keeps repeated captures
            // apart.
            File f =
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), System.currentTimeMillis() + ".jpg");
            f.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(f);
            try {
                Bitmap bmp = source.capture(includeOverlay);
                // Compressed at JPEG quality 85 straight into the file.
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, os);
                os.flush();

                // The scan broadcast lets gallery apps list the new file.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(f));
                context.sendBroadcast(mediaScanIntent);

                Toast.makeText(context, R.string.capture_saved, Toast.LENGTH_SHORT).show();
                if (share) {
                    shareImage(context, f);
                }
            } finally {
                // The stream is closed even when capture or compression throws; the user is then
                // told that nothing was saved.
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(source.getContext(), R.string.capture_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private static void shareImage(Context context, File f) {
        Uri uri = Uri.fromFile(f);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/jpg");

        try {
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
