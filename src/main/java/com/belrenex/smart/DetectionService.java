/*
 * Reads 16-bit mono microphone samples at 44100 Hz on its own thread and sends one local "Clap"
 * broadcast for each buffer in which any sample's magnitude reaches CLAP_AMPLITUDE. onStartCommand
 * starts that thread only for an intent whose "action" extra is "start" and only while no loop
 * runs. onDestroy clears the shared running flag, the loop ends after its current read, and the
 * recorder is stopped and released on the listening thread.
 */
package com.belrenex.smart;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Listens to the microphone while MainClapActivity is listening and sends a local "Clap"
 * broadcast, which its AlarmReceiver handles, whenever the samples hold a clap.
 */
public class DetectionService extends Service {

    private static final int SAMPLE_RATE = 44100;
    /**
     * A clap is a short, sharp peak: any 16-bit sample at least this loud. Room sound and speech
     * stay well below it.
     */
    static final int CLAP_AMPLITUDE = 25000;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the listening thread;
     * volatile makes the cleared value visible there so the loop can end.
     */
    private volatile boolean running = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, any other action, or a second start while running is true is ignored, so
        // repeated starts never add a second recording loop.
        if (intent != null && "start".equals(intent.getStringExtra("action")) && !running) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listen();
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void listen() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // getMinBufferSize gives bytes; at two bytes per 16-bit sample, halving it sizes the short
        // array to the same stretch of audio.
        short[] samples = new short[bufferSize / 2];
        recorder.startRecording();
        while (running) {
            // read can fill fewer slots than asked or return a negative error code; only the first
            // count samples are scanned, and a negative count scans none.
            int count = recorder.read(samples, 0, samples.length);
            for (int i = 0; i < count; i++) {
                if (Math.abs(samples[i]) >= CLAP_AMPLITUDE) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Clap"));
                    // The break caps a buffer at one broadcast however many loud samples it holds;
                    // for example, a buffer with samples -26000 and 31000 sends a single "Clap",
                    // and the next read may send another.
                    break;
                }
            }
        }
        recorder.stop();
        recorder.release();
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
