/*
 * Tests how the chrome client answers page file inputs. input() plays the page's file input and
 * returns FileChooser's option sheet, pick() presses an option, and answer() returns a result to
 * the started activity; each value given to the page lands in answers. Image inputs offer a photo
 * and a picker limited to 9 or 1. Other types go to the system chooser. Cancel and a refused
 * permission answer null. A cancelled photo's slot is deleted and a kept one is stored at half
 * size. An audio input records a WAV through AudioRecordActivity.
 */
package com.lt.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.icrishk.app.R;
import com.lt.plugin.BaseActivity;
import com.lt.plugin.ImagePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Installs the parseResult shadow below for every test in the class.
 */
@Config(shadows = FileChooserTest.ShadowFileChooserParams.class)
public class FileChooserTest extends AppTest {
    private static final String CAMERA = "android.permission.CAMERA";

    /**
     * The web view provider's side of parseResult, which Robolectric lacks: a picked Uri.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A successful result with data gives its one Uri; anything else gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * The test's own image picker, listed under META-INF/services.
     */
    public static class TestPicker implements ImagePicker {
        /**
         * Static because ServiceLoader creates the picker the app calls; the test reads the value
         * here.
         */
        static int maxCount;

        @Override
        public void pick(BaseActivity host, int maxCount, int requestCode) {
            TestPicker.maxCount = maxCount;
            // Starts a dummy action that answer() later replies to.
            host.startActivityForResult(new Intent("test.PICK"), requestCode);
        }

        @Override
        public Uri[] parseResult(Intent data) {
            return new Uri[]{data.getData()};
        }
    }

    /**
     * Values received by the page's callback, in order; a cancel adds null.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    /**
     * The page's file input as the web view hands it to the chrome client; gives the sheet.
     */
    private AlertDialog input(final boolean multiple, final String... accept) {
        // Calls the chrome client that AppActivity installed, as the web view would for a file
        // input.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(value);
            }
        }, new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return accept;
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                // Like the web view's own intent: openable content of any type, with
                // EXTRA_ALLOW_MULTIPLE, which the chooser copy keeps.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                return intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            }
        });
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Picks an option of the sheet and gives the activity that it started.
     */
    private Intent pick(AlertDialog sheet, int option) {
        shadowOf(sheet).clickOnItem(option);
        idle();
        // Peeks rather than takes, so answer() can still take the intent and reply to it.
        return shadowOf(activity).peekNextStartedActivity();
    }

    private void answer(int resultCode, Intent data) {
        // Delivers the result with the request code the intent was started with, reaching
        // BaseActivity's listener.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, data);
    }

    @Test
    public void imageInputOffersPhotoAndGoesToImagePicker() {
        grant(READ, WRITE);
        AlertDialog sheet = input(true, "image/*");
        assertArrayEquals(new CharSequence[]{"Take a photo", "Choose a file"}, shadowOf(sheet).getItems());
        pick(sheet, 1);
        // A multiple input lets the picker return up to 9 images; a single one, as below, gives 1.
        assertEquals(9, TestPicker.maxCount);
        Uri image = Uri.parse("content://media/external/images/media/7");
        answer(Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, answers.get(0));

        // ".png" maps to image/png through its extension, so the same two-option sheet appears.
        pick(input(false, ".png"), 1);
        assertEquals(1, TestPicker.maxCount);
    }

    @Test
    public void systemChooserHandsBackOneOrMorePicks() {
        grant(READ, WRITE);
        Intent chooser = pick(input(true, ".pdf", "text/plain"), 0);
        // ".pdf" becomes application/pdf, and the two types travel as EXTRA_MIME_TYPES.
        assertArrayEquals(new String[]{"application/pdf", "text/plain"}, chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://docs/a");
        Uri b = Uri.parse("content://docs/b");
        // Several picks come back as ClipData items, not as the intent's data.
        ClipData clip = ClipData.newRawUri(null, a);
        clip.addItem(new ClipData.Item(b));
        Intent multiple = new Intent();
        multiple.setClipData(clip);
        answer(Activity.RESULT_OK, multiple);
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));

        // ".PDF" is lower-cased before lookup, and a single type becomes the intent's type.
        assertEquals("application/pdf", pick(input(false, ".PDF"), 0).getType());
        answer(Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, answers.get(1));
    }

    @Test
    public void cancelAnswersNull() {
        // The sheet's negative button cancels, and the page gets null.
        input(false, "*/*").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertArrayEquals(new Object[]{null}, answers.toArray());
    }

    @Test
    public void refusedPermissionAnswersNullWithItsMessage() {
        // Option 0 is the photo; without the camera permission a request goes out, and refusing
        // answers null with its message.
        pick(input(false, "image/*"), 0);
        refuse();
        assertArrayEquals(new Object[]{null}, answers.toArray());
        assertEquals(activity.getString(R.string.file_choose_perm_capture_f), toast());
    }

    @Test
    public void largePhotoIsStoredBackSmallerAndCancelledOneRemoved() {
        grant(CAMERA, READ, WRITE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // A resolvable camera activity is needed before the capture intent is started.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The capture intent carries in EXTRA_OUTPUT the Uri the camera is to write.
        Uri cancelled = pick(input(false, "image/*"), 0).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        answer(Activity.RESULT_CANCELED, null);
        // Cancelling the capture deletes the Uri that was prepared for it.
        assertEquals(Arrays.asList(cancelled), shadowOf(activity.getContentResolver()).getDeletedUris());

        Uri photo = pick(input(false, "image/*"), 0).getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        ByteArrayOutputStream taken = new ByteArrayOutputStream();
        // A 2600 × 1000 photo, which is stored back at 1300 × 500.
        Bitmap.createBitmap(2600, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, taken);
        final byte[] jpeg = taken.toByteArray();
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(jpeg);
            }
        });
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(photo, stored);
        answer(Activity.RESULT_OK, null);

        // First null from the cancelled capture, then the kept photo.
        assertArrayEquals(new Object[]{null, new Uri[]{photo}}, answers.toArray());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the stored image's size, without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size(), bounds);
        assertEquals(1300, bounds.outWidth);
        assertEquals(500, bounds.outHeight);
    }

    @Test
    public void recordingReachesThePageAsWav() throws Exception {
        grant("android.permission.RECORD_AUDIO", READ, WRITE);
        // Each read waits 5 ms and fills the buffer with byte 7, so the WAV data is recognisable.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                return sizeInBytes;
            }
        });
        Intent launched = pick(input(false, "audio/*"), 0);
        // Robolectric does not launch started activities, so the recorder is built from the
        // captured intent.
        AudioRecordActivity recorder = Robolectric.buildActivity(AudioRecordActivity.class, launched).setup().get();
        // Gives the worker thread time to write some chunks before Stop.
        Thread.sleep(50);
        ((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Stop saved the file and set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        assertTrue(recorder.isFinishing());
        // Passes the recorder's result back to AppActivity, which answers the page with the WAV
        // file's Uri.
        answer(Activity.RESULT_OK, null);

        byte[] wav = Files.readAllBytes(new File(answers.get(0)[0].getPath()).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue(wav.length > 44);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size equals the file length minus 8, which is 36 plus the data size.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // Offsets 22, 24, 34 and 40 hold channel count, sample rate, bits per sample and data
        // size.
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(wav.length - 44, header.getInt(40));
        // Offset 44 is the first recorded byte, the 7 from the fake source.
        assertEquals(7, wav[44]);
    }
}
