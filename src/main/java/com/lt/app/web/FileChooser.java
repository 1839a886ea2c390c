/*
 * Lets a WebView page pick files: show builds an instance whose mode bit mask decides which
 * action-sheet entries appear (take photo, record video, record audio, choose file). A tapped
 * entry requests permissions, then launches the camera, the audio recorder plugin, the image
 * picker plugin or the system chooser. Before launching, this object becomes the host's
 * activity-result listener. onActivityResult clears that listener, turns the result into URIs and
 * passes them to the callback, or passes null on cancel. Denial and launch failure also send null
 * to the callback. captureUri and audioUri carry the capture target from launch to result.
 */
package com.lt.app.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import com.icrishk.app.R;
import com.lt.app.FileUtils;
import com.lt.plugin.AudioRecorder;
import com.lt.plugin.BaseActivity;
import com.lt.plugin.ImagePicker;
import com.lt.plugin.PluginManager;
import com.lt.plugin.PluginUtils;
import com.widget.actionsheet.ActionSheet;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * WebView下的文件选择器
 *
 */

public class FileChooser implements ActionSheet.ActionSheetListener, BaseActivity.ActivityResultListener {
    /**
     * Bits combine with OR; for example mode 3 (CHOOSE plus CAPTURE_PHOTO) shows the photo entry
     * first, then choose file.
     */
    private static final int FILE_MODE_CHOOSE = 1;
    private static final int FILE_MODE_CAPTURE_PHOTO = 2;
    private static final int FILE_MODE_CAPTURE_AUDIO = 4;
    private static final int FILE_MODE_CAPTURE_VIDEO = 8;

    /**
     * Each launch path uses its own code so onActivityResult can tell which kind of result
     * arrived.
     */
    private static final int REQ_CODE_CHOOSE = 5173;
    private static final int REQ_CODE_CAPTURE_PHOTO = 5174;
    private static final int REQ_CODE_PICK_IMAGE = 5175;
    private static final int REQ_CODE_CAPTURE_VIDEO = 5176;
    private static final int REQ_CODE_CAPTURE_AUDIO = 5177;

    private static final String PERM_READ = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String PERM_WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String PERM_CAMERA = "android.permission.CAMERA";
    private static final String PERM_RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    /**
     * Supplies permission checks, the fragment manager for the sheet, the content resolver and the
     * activity-result listener slot.
     */
    private final BaseActivity host;
    /**
     * Together with acceptTypes, merged by FileUtils.createChooserIntent only when file choosing
     * starts.
     */
    private final Intent intent;
    private final String[] acceptTypes;
    private final Callback callback;
    private final int mode;
    private final ArrayList<Integer> types = new ArrayList<>(2); // 保存选择器可显示的类型
    /**
     * MediaStore entry created before the camera starts; the camera writes into it, and it is
     * resized on success or deleted on cancel.
     */
    private Uri captureUri = null;
    /**
     * File URI of the WAV target, fixed before recording so the result needs no data from the
     * returned intent.
     */
    private Uri audioUri = null;

    private FileChooser(BaseActivity host, int mode, Intent intent, String[] acceptTypes, Callback callback) {
        this.host = host;
        this.mode = mode;
        this.intent = intent;
        this.acceptTypes = acceptTypes;
        this.callback = callback;
    }

    private void showChooser() {
        String[] choices;
        ArrayList<Integer> ids = new ArrayList<>(2);

        this.types.clear();


        // 顺序要一致

        if ((mode & FILE_MODE_CAPTURE_PHOTO) == FILE_MODE_CAPTURE_PHOTO) {
            ids.add(R.string.file_choose_capture);
            types.add(FILE_MODE_CAPTURE_PHOTO);
        }
        if ((mode & FILE_MODE_CAPTURE_VIDEO) == FILE_MODE_CAPTURE_VIDEO) {
            ids.add(R.string.file_choose_capture_video);
            types.add(FILE_MODE_CAPTURE_VIDEO);
        }
        if ((mode & FILE_MODE_CAPTURE_AUDIO) == FILE_MODE_CAPTURE_AUDIO) {
            ids.add(R.string.file_choose_capture_audio);
            types.add(FILE_MODE_CAPTURE_AUDIO);
        }
        // Choose file is also added when no capture bit matched, so mode 0 or an unknown bit such
        // as 16 still shows one entry.
        if ((mode & FILE_MODE_CHOOSE) == FILE_MODE_CHOOSE || ids.size() == 0) {
            ids.add(R.string.file_choose_choose);
            types.add(FILE_MODE_CHOOSE);
        }

        choices = new String[ids.size()];

        for (int i = 0; i < choices.length; i++) {
            choices[i] = host.getString(ids.get(i));
        }

        // The sheet reports entry taps to onOtherButtonClick and closing to onDismiss.
        ActionSheet.createBuilder(host, host.fragmentManager()).setCancelButtonTitle(R.string.cancel).setOtherButtonTitles(choices).setCancelableOnTouchOutside(true).setListener(this).show();
    }

    /**
     * A null array tells the callback that nothing was selected.
     */
    private void deliver(Uri[] uris) {
        if (callback != null) {
            callback.onFilesSelected(uris);
        }
    }

    @Override
    public void onDismiss(ActionSheet dialog, boolean isNegative) {
        // A dismissal with isNegative false delivers nothing here; any chosen path delivers on its
        // own.
        if (isNegative) {
            deliver(null);
        }
    }

    @Override
    public void onOtherButtonClick(ActionSheet dialog, int which) {
        // which is the button index; types was filled in the same order as the labels, so it maps
        // back to the mode.
        switch (types.get(which)) {
            case FILE_MODE_CAPTURE_PHOTO:
                requestCapturePhoto();
                break;
            case FILE_MODE_CAPTURE_VIDEO:
                requestCaptureVideo();
                break;
            case FILE_MODE_CHOOSE:
                requestChooseFile();
                break;
            case FILE_MODE_CAPTURE_AUDIO:
                requestRecordAudio();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] uris = null;
        // After this, results reach this object only if a new launch registers it again.
        host.setActivityResultListener(null);
        // Request codes other than these five are ignored and nothing is delivered.
        switch (requestCode) {
            case REQ_CODE_CAPTURE_PHOTO:
            case REQ_CODE_CAPTURE_VIDEO:
            case REQ_CODE_CHOOSE:
            case REQ_CODE_CAPTURE_AUDIO:
            case REQ_CODE_PICK_IMAGE:
                // Any result other than OK, including a cancelled camera, delivers null. A
                // cancelled camera's empty media entry is deleted.
                if (resultCode != Activity.RESULT_OK) {
                    if (requestCode == REQ_CODE_CAPTURE_PHOTO && captureUri != null) {
                        host.getContentResolver().delete(captureUri, null, null);
                    }
                    deliver(null);
                } else {
                    if (requestCode == REQ_CODE_CAPTURE_PHOTO) { // 调整所拍摄照片的大小
                        OutputStream os = null;
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true; // 只获取大小
                            InputStream in = host.getContentResolver().openInputStream(captureUri);
                            BitmapFactory.decodeStream(in, null, options);
                            if (in != null) in.close();
                            // Example: a 4000x3000 photo gives 4000/1280 = 3, which the decoder
                            // rounds down to the power of two 2, decoding about 2000x1500. A
                            // longer side under 2560 gives 0 or 1, and the photo is left as taken.
                            options.inSampleSize = Math.max(options.outWidth, options.outHeight) / 1280;
                            if (options.inSampleSize > 1) {
                                int degree = 0;
                                // ExifInterface accepts an InputStream only from API 24, so older
                                // versions keep degree at 0; a failure here also just leaves
                                // degree at 0.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    try {
                                        InputStream is = host.getContentResolver().openInputStream(captureUri);
                                        ExifInterface exif = new ExifInterface(is);
                                        if (is != null) is.close();
                                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                        switch (orientation) {
                                            case ExifInterface.ORIENTATION_ROTATE_90:
                                                degree = 90;
                                                break;
                                            case ExifInterface.ORIENTATION_ROTATE_180:
                                                degree = 180;
                                                break;
                                            case ExifInterface.ORIENTATION_ROTATE_270:
                                                degree = 270;
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                options.inJustDecodeBounds = false; // 获取图片
                                in = host.getContentResolver().openInputStream(captureUri);
                                Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                                if (in != null) in.close();
                                // Recompressing drops the EXIF orientation tag, so the rotation is
                                // applied to the pixels to keep the photo upright.
                                if (degree > 0) {
                                    Matrix m = new Matrix();
                                    m.postRotate(degree);
                                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                                }
                                // The downscaled JPEG at quality 80 overwrites the same entry, so
                                // the delivered URI does not change.
                                os = host.getContentResolver().openOutputStream(captureUri);
                                bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
                            }
                        } catch (Exception e) {
                            // A resize failure is logged only; the photo as taken is still
                            // delivered.
                            e.printStackTrace();
                        } finally {
                            if (os != null) {
                                try {
                                    os.flush();
                                    os.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        uris = new Uri[]{captureUri};
                    } else if (requestCode == REQ_CODE_CAPTURE_VIDEO) {
                        // No output target was given to the camera, so the video's location comes
                        // from the result intent.
                        Uri uri = data.getData();
                        if (uri != null) uris = new Uri[]{uri};
                    } else if (requestCode == REQ_CODE_CAPTURE_AUDIO) {
                        if (audioUri != null) uris = new Uri[]{audioUri};
                    } else if (requestCode == REQ_CODE_PICK_IMAGE) {
                        ImagePicker picker = PluginManager.getImagePicker();
                        if (picker != null) {
                            // The image picker plugin parses its own result intent.
                            uris = picker.parseResult(data);
                        }
                    } else {
                        // On Lollipop and later, several selected files arrive as ClipData items;
                        // otherwise FileChooserParams.parseResult reads the single data URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ClipData c = data.getClipData();
                            if (c != null && c.getItemCount() > 0) {
                                uris = new Uri[c.getItemCount()];
                                for (int i = 0; i < c.getItemCount(); i++) {
                                    uris[i] = c.getItemAt(i).getUri();
                                }
                            } else {
                                uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                            }
                        } else {
                            // Before Lollipop only the data URI is used, and a missing result
                            // intent delivers null.
                            if (data != null) uris = new Uri[]{data.getData()};
                        }
                    }
                    deliver(uris);
                }
                break;
        }
    }

    /**
     * Each request method follows the same order: check permissions, send null on denial, or
     * launch on grant. This one needs read and write storage.
     */
    private void requestChooseFile() {
        host.checkPermissions(new BaseActivity.PermissionCallback() {
            @Override
            public void onResult(boolean allGranted) {
                if (!allGranted) {
                    deliver(null);
                    return;
                }
                startChooser();
            }
        }, R.string.file_choose_perm_choose_f, PERM_READ, PERM_WRITE);
    }

    /**
     * The listener is registered before launching so the result is routed here.
     */
    private void startChooser() {
        host.setActivityResultListener(this);
        try {
            Intent modIntent = FileUtils.createChooserIntent(this.intent, this.acceptTypes);
            // When FileUtils.getFileType classes the merged type as 1 and an image picker plugin
            // exists, the picker takes over with pick mode 9 if multiple selection is allowed,
            // else 1.
            if (FileUtils.getFileType(modIntent.getType()) == 1) {
                ImagePicker picker = PluginManager.getImagePicker();
                if (picker != null) {
                    int pickMode;
                    if (modIntent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                        pickMode = 9;
                    } else {
                        pickMode = 1;
                    }
                    picker.pick(host, pickMode, REQ_CODE_PICK_IMAGE);
                    return;
                }
            }
            host.startActivityForResult(modIntent, REQ_CODE_CHOOSE);
        } catch (Exception e) {
            deliver(null);
            Toast.makeText(host, R.string.file_choose_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs the camera and read and write storage.
     */
    private void requestCapturePhoto() {
        host.checkPermissions(new BaseActivity.PermissionCallback() {
            @Override
            public void onResult(boolean allGranted) {
                if (!allGranted) {
                    deliver(null);
                    return;
                }
                capturePhoto();
            }
        }, R.string.file_choose_perm_capture_f, PERM_CAMERA, PERM_READ, PERM_WRITE);
    }

    private void capturePhoto() {
        host.setActivityResultListener(this);
        Intent modIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app, null is sent and no MediaStore entry is created.
        if (modIntent.resolveActivity(host.getPackageManager()) == null) {
            deliver(null);
        } else {
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            // The file name comes from the current time in milliseconds with a .jpg suffix.
            captureUri = host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            modIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            host.startActivityForResult(modIntent, REQ_CODE_CAPTURE_PHOTO);
        }
    }

    /**
     * Needs audio recording and read and write storage.
     */
    private void requestRecordAudio() {
        host.checkPermissions(new BaseActivity.PermissionCallback() {
            @Override
            public void onResult(boolean allGranted) {
                if (!allGranted) {
                    deliver(null);
                    return;
                }
                recordAudio();
            }
        }, R.string.file_choose_perm_capture_a_f, PERM_RECORD_AUDIO, PERM_READ, PERM_WRITE);
    }

    /**
     * Without the recorder plugin, null is sent and a not-available message is shown.
     */
    private void recordAudio() {
        AudioRecorder recorder = PluginManager.getAudioRecorder();
        if (recorder == null) {
            deliver(null);
            PluginUtils.showNotAvailable(host);
        }
        else {
            host.setActivityResultListener(this);

            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), System.currentTimeMillis() + ".wav");
            // Creates the public Music directory when it is absent, so the recorder can write the
            // file.
            f.getParentFile().mkdirs();
            audioUri = Uri.fromFile(f);

            recorder.record(host, f.toString(), REQ_CODE_CAPTURE_AUDIO);
        }
    }

    /**
     * Needs the camera and read and write storage.
     */
    private void requestCaptureVideo() {
        host.checkPermissions(new BaseActivity.PermissionCallback() {
            @Override
            public void onResult(boolean allGranted) {
                if (!allGranted) {
                    deliver(null);
                    return;
                }
                captureVideo();
            }
        }, R.string.file_choose_perm_capture_v_f, PERM_CAMERA, PERM_READ, PERM_WRITE);

    }

    private void captureVideo() {
        host.setActivityResultListener(this);
        Intent modIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        host.startActivityForResult(modIntent, REQ_CODE_CAPTURE_VIDEO);
    }

    /**
     * Each call builds a new chooser with its own state and shows the sheet.
     */
    public static void show(BaseActivity host, int mode, Intent intent, String[] acceptTypes, Callback callback) {
        new FileChooser(host, mode, intent, acceptTypes, callback).showChooser();
    }

    /**
     * Receives the selected URIs, or null when nothing was selected; after an OK result the array
     * can still be null if no URI could be read.
     */
    public interface Callback {
        void onFilesSelected(Uri[] uris);
    }
}
