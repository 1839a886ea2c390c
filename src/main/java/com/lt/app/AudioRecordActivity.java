/*
 * Records the microphone to a WAV file for the AudioRecorder plug-in. record() runs on the
 * instance that ServiceLoader creates and starts a separate instance of this activity, passing the
 * path as an extra. onCreate empties the file, reserves the header and starts a worker thread
 * running run(), which copies PCM chunks while the volatile recording flag stays set. Stop and
 * onDestroy both call stopRecording, which clears the flag, joins the worker, releases the
 * recorder and writes the header over the reserved bytes.
 */
package com.lt.app;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.icrishk.app.R;
import com.lt.plugin.AudioRecorder;
import com.lt.plugin.BaseActivity;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The app's audio recorder: records the microphone as 16-bit mono PCM into a WAV file until Stop
 * is pressed, which returns RESULT_OK; back returns RESULT_CANCELED.
 */
public class AudioRecordActivity extends Activity implements AudioRecorder, Runnable {
    private static final String EXTRA_PATH = "path";
    private static final int SAMPLE_RATE = 44100;
    /**
     * 12 bytes of RIFF header, 24 of fmt chunk and 8 of data chunk header make 44.
     */
    private static final int HEADER_SIZE = 44;

    private AudioRecord audioRecord;
    private RandomAccessFile out;
    private Thread thread;
    /**
     * Written on the UI thread and read by the worker loop, hence volatile.
     */
    private volatile boolean recording;

    @Override
    public void record(BaseActivity host, String wavPath, int requestCode) {
        host.startActivityForResult(new Intent(host, AudioRecordActivity.class).putExtra(EXTRA_PATH, wavPath), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button stop = new Button(this);
        stop.setText(R.string.stop);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When stopRecording fails, no result is set and the activity's default
                // RESULT_CANCELED reaches the host.
                if (stopRecording()) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
        setContentView(stop);
        try {
            out = new RandomAccessFile(getIntent().getStringExtra(EXTRA_PATH), "rw");
            // Truncates an existing file, because the data size is later taken from the file
            // length.
            out.setLength(0);
            // Zeros keep the audio starting at offset 44 until stopRecording overwrites them with
            // the real header.
            out.write(new byte[HEADER_SIZE]);
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            recording = true;
            thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            // The flag stays false here, so the later stopRecording from onDestroy returns at once
            // and the host sees RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (recording) {
                // A negative count is an AudioRecord error code and ends the loop; otherwise it is
                // the number of bytes read.
                int n = audioRecord.read(buffer, 0, buffer.length);
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the recording and completes the WAV header; true when the file was saved.
     */
    private boolean stopRecording() {
        // Makes a second call a no-op: after Stop has saved the file, onDestroy calls this again.
        if (!recording) {
            return false;
        }
        recording = false;
        try {
            // Joining first lets the worker's last write finish before the recorder is released
            // and the file length is read.
            thread.join();
            audioRecord.stop();
            audioRecord.release();
            // One second of audio is 44100 × 2 = 88200 bytes, giving a file of 88244 bytes and
            // dataSize 88200.
            int dataSize = (int) out.length() - HEADER_SIZE;
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            // In order: RIFF size (file length minus 8), fmt chunk size 16, format 1 (PCM), 1
            // channel, 44100 Hz, byte rate 88200, block align 2, 16 bits, then the data size.
            header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
            out.seek(0);
            out.write(header.array());
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Covers leaving by back: the file is closed and the recorder released, but no RESULT_OK
        // is set.
        stopRecording();
        super.onDestroy();
    }
}
