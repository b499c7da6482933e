/*
 * Runs a clap-triggered phone finder screen: the user starts listening, a "Clap" broadcast raises
 * an alarm, and Stop ends listening or the alarm. onCreate loads a banner and an interstitial ad,
 * picks the default ringtone and a music volume, builds one listener object per button, and
 * registers AlarmReceiver for the "Clap" action. Start records the music volume, may post
 * notification 0, and starts DetectionService. The receiver then wakes the screen, vibrates, loops
 * the ringtone and replaces notification 0, while Stop undoes all of that. Static flags, the media
 * player, the vibrator and the notification manager carry state between these handlers.
 */
package com.belrenex.smart;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import easypermissions.AfterPermissionGranted;
import easypermissions.EasyPermissions;

public class MainClapActivity extends AppCompatActivity {



    SharedPreferences mAudiopath;
    /**
     * Set true when Start runs and false when the alarm fires.
     */
    static boolean listening = false;
    /**
     * True from the moment AlarmReceiver accepts a "Clap" until Stop finishes; it blocks a second
     * alarm and tells onResume and Stop to treat the screen as being in alarm state.
     */
    static boolean alarmActivated = false;
    /**
     * These three switches default to true and are read by the receiver (sound, vibration) and by
     * Start (the listening notification).
     */
    static boolean audio = true;
    static boolean vibration = true;
    static boolean showInNotificationBar = true;
    /**
     * Music stream volume captured by Start and written back by Stop, since the alarm raises it.
     */
    static int previousAudioVolume = 0;
    /**
     * Default ringtone chosen in onCreate; while null, the receiver creates no new player.
     */
    static Uri audioFilePath = null;
    /**
     * Music stream volume used while the alarm sounds; the initial 3 is replaced in onCreate.
     */
    static int audioVolume = 3;
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static so the player created by the receiver can be stopped by the Stop listener, and so the
     * static clearNotification can reach the notification manager.
     */
    private static MediaPlayer mediaPlayer;
    private static Vibrator vibrator;
    private static NotificationManager notificationManager;
    private LinearLayout adView;
    /**
     * Assigned at construction, so inner classes can pass the activity wherever a Context is
     * needed.
     */
    private Context context = this;
    private SharedPreferences.Editor ed;
    private LinearLayout nativeAdContainer;
    private static final int RC_RECORD_AUDIO_PERM = 123;
    /**
     * Called when the activity is first created.
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clapmain);


        setTitle("Clap Phone Finder!");

        AdView adView = findViewById(R.id.adView1);

        AdRequest adRequest = new AdRequest.Builder()

                .addTestDevice("75651DDCBB98C2A2F79A0300315EFD00")
                .build();
        adView.loadAd(adRequest);
        // The interstitial is shown from onAdLoaded, so it appears whenever loading finishes, with
        // no user action.
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));

        AdRequest adRequestInter = new AdRequest.Builder().build();

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(adRequestInter);
        audioFilePath = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        // Alarm volume is two steps below the stream maximum; a maximum of 15 gives 13.
        audioVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioVolume = audioVolume - 2;
        // Both managers are set before the listeners and receiver that use them are created.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        TextView mainTextView = findViewById(R.id.mainTextView);

        Button works = findViewById(R.id.works);

        works.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainClapActivity.this,WorksActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MainClapActivity.this.startActivity(intent);
            }
        });
        Button claptophone = findViewById(R.id.claptophone);

        claptophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainClapActivity.this,SecondActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MainClapActivity.this.startActivity(intent);
            }
        });
        Button startListeningButton = findViewById(R.id.startListeningButton);
        Button stopListeningButton = findViewById(R.id.stopListeningButton);
        TextView statusTextView = findViewById(R.id.statusTextView);
        ImageView listenImageView = findViewById(R.id.listenImageView);
        // Each listener keeps references to the same view instances, so Start, Stop and the
        // receiver all toggle one shared set of views.
        startListeningButton.setOnClickListener(new StartListeningClickListener(startListeningButton, mainTextView, statusTextView, stopListeningButton, listenImageView));
        stopListeningButton.setOnClickListener(new StopListeningClickListener(stopListeningButton, statusTextView, mainTextView, startListeningButton, listenImageView));
        broadcastReceiver = new AlarmReceiver(stopListeningButton, statusTextView, startListeningButton, listenImageView);
        // The receiver only hears "Clap" intents sent through the in-process
        // LocalBroadcastManager, not system-wide broadcasts.
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("Clap"));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem settings = menu.findItem(R.id.settings);
        if (settings != null) {
            // Because this listener returns true, a tap on Settings is consumed here and never
            // reaches onOptionsItemSelected.
            settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(i);
                    return true;
                }
            });
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Settings is already handled by the item's click listener, so this branch only
            // reports the item as consumed.
            case R.id.settings:

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen while the alarm is running, for example by tapping the
        // notification, simulates a Stop tap, which ends the alarm.
        if (alarmActivated) {
            Button stopListeningButton = findViewById(R.id.stopListeningButton);
            // performClick runs StopListeningClickListener, so the full stop sequence happens
            // exactly as for a real tap.
            stopListeningButton.performClick();
        }
    }
    /**
     * Opens SettingsActivity and consumes the click, doing the same as the anonymous listener in
     * onCreateOptionsMenu.
     */
    class SettingsMenuItemListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent i = new Intent(MainClapActivity.this, SettingsActivity.class);
            startActivity(i);
            return true;
        }
    }
    /**
     * Turns a "Clap" broadcast into the alarm: vibration, looping ringtone, alarm-state views and
     * a notification.
     */
    class AlarmReceiver extends BroadcastReceiver {
        private final Button stopListeningButton;
        private final TextView statusTextView;
        private final Button startListeningButton;
        private final ImageView listenImageView;
        AlarmReceiver(Button stopListeningButton, TextView statusTextView,
                      Button startListeningButton, ImageView listenImageView) {
            this.stopListeningButton = stopListeningButton;
            this.statusTextView = statusTextView;
            this.startListeningButton = startListeningButton;
            this.listenImageView = listenImageView;
        }
        @SuppressLint("WrongConstant")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The alarmActivated check means further claps are ignored until Stop resets the flag.
            if (intent.getAction().equals("Clap") && !alarmActivated) {
                listening = false;
                alarmActivated = true;
                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                // The wake lock turns the screen on; it is acquired and released within this call,
                // after the notification is posted.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wl.acquire();
                if (vibration) {
                    // Pattern reads as a 0 ms delay, 500 ms on, 1000 ms off; repeat index 0 loops
                    // it until Stop cancels the vibrator.
                    long pattern[] = {0, 500, 1000};
                    vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(pattern, 0);
                }
                stopListeningButton.setText(getString(R.string.stopAlarm));
                statusTextView.setText(getString(R.string.clapDetected));
                statusTextView.setTextColor(Color.RED);
                statusTextView.setTextSize(40);
                statusTextView.setVisibility(View.VISIBLE);
                startListeningButton.setVisibility(View.GONE);
                stopListeningButton.setVisibility(View.VISIBLE);
                listenImageView.setVisibility(View.GONE);
                if (audio) {
                    AudioManager audioManager = (AudioManager)getBaseContext().getSystemService(AUDIO_SERVICE);
                    // Forces normal ringer mode and sets the music stream to audioVolume; Stop
                    // later restores only the music volume, not the ringer mode.
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioVolume, 0);
                    if (audioFilePath != null) {
                        // MediaPlayer.create returns null when the player cannot be made, and the
                        // check below then skips playback.
                        mediaPlayer = MediaPlayer.create(context, audioFilePath);
                    }
                    if (mediaPlayer != null) {
                        // Looping keeps the ringtone going until Stop stops and releases the
                        // player.
                        mediaPlayer.setLooping(true);
                        mediaPlayer.start ();
                    }
                }
                Intent thisIntent = new Intent(context, MainClapActivity.class);
                // REORDER_TO_FRONT brings the existing activity forward, and its onResume then
                // stops the alarm.
                thisIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, thisIntent, 0);
                NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
                notification.setContentTitle("Clap! Phone Finder").setContentText(getString(R.string.stopAlarm)).
                        setSmallIcon(R.drawable.ic_launcher).
                        setContentIntent(pendingIntent).
                        setOngoing(true).setAutoCancel(true);
                // Id 0 matches the listening notification, so this replaces it instead of adding a
                // second one.
                notificationManager.notify(0, notification.build());
                wl.release();
            }
        }
    }
    class StartListeningClickListener implements View.OnClickListener {
        private final Button startListeningButton;
        private final TextView mainTextView;
        private final TextView statusTextView;
        private final Button stopListeningButton;
        private final ImageView listenImageView;
        StartListeningClickListener(Button startListeningButton, TextView mainTextView,
                            TextView statusTextView, Button stopListeningButton,
                            ImageView listenImageView) {
            this.startListeningButton = startListeningButton;
            this.mainTextView = mainTextView;
            this.statusTextView = statusTextView;
            this.stopListeningButton = stopListeningButton;
            this.listenImageView = listenImageView;
        }
        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {

            // The permission request does not block; without the microphone this tap only asks.
            permissionAlert();
            if (!EasyPermissions.hasPermissions(context, android.Manifest.permission.RECORD_AUDIO)) {
                return;
            }
            // Disabled first so a double tap cannot start the service twice before the views
            // switch over.
            startListeningButton.setEnabled(false);
            listening = true;
            AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
            // Captured before any alarm changes the stream, so Stop can restore the user's volume.
            previousAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (showInNotificationBar) {
                Intent thisIntent = new Intent(context, MainClapActivity.class);
                thisIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, thisIntent, 0);
                NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
                notification.setContentTitle("Clap! Phone Finder").setContentText(
                        getString(R.string.listening)).setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setAutoCancel(true);
                notificationManager.notify(0, notification.build());
            }
            Intent intent = new Intent(MainClapActivity.this, DetectionService.class);
            Bundle bundle = new Bundle();
            // The service receives the command as the "action" extra with value "start".
            bundle.putString("action", "start");
            intent.putExtras(bundle);
            startService(intent);
            // The views switch to listening state: the intro text, status and Start button are
            // hidden, and Stop and the listening image are shown.
            mainTextView.setVisibility(View.GONE);
            statusTextView.setVisibility(View.GONE);
            startListeningButton.setVisibility(View.GONE);
            stopListeningButton.setEnabled(true);
            stopListeningButton.setVisibility(View.VISIBLE);
            listenImageView.setVisibility(View.VISIBLE);
        }
    }
    class StopListeningClickListener implements View.OnClickListener {

        private final Button stopListeningButton;

        private final TextView statusTextView;
        private final TextView mainTextView;
        private final Button startListeningButton;
        private final ImageView listenImageView;

        StopListeningClickListener(Button stopListeningButton, TextView statusTextView,
                                   TextView mainTextView, Button startListeningButton,
                                   ImageView listenImageView) {
            this.stopListeningButton = stopListeningButton;
            this.statusTextView = statusTextView;
            this.mainTextView = mainTextView;
            this.startListeningButton = startListeningButton;
            this.listenImageView = listenImageView;
        }

        @Override
        public void onClick(View v) {
            // Disabled at once so repeated taps do not rerun the stop sequence.
            stopListeningButton.setEnabled(false);
            notificationManager.cancel(0);
            AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            // Restores the volume captured by Start; the receiver may have raised it to
            // audioVolume.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousAudioVolume, 0);
            clearNotification();
            // Listening stops whether or not the alarm fired.
            stopService(new Intent(MainClapActivity.this, DetectionService.class));

            // Only an alarm that fired shows the found message; a plain stop leaves the status
            // text hidden.
            if (alarmActivated) {
                statusTextView.setText(getString(R.string.found));
                statusTextView.setTextColor(Color.RED);
                statusTextView.setTextSize(40);
            }
            if (vibrator != null && alarmActivated) {
                vibrator.cancel();
            }
            // After release the player is set to null so the next alarm creates a fresh one and
            // the check above is safe to repeat.
            if (mediaPlayer != null && alarmActivated) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mainTextView.setVisibility(View.VISIBLE);
            startListeningButton.setText(getString(R.string.startListening));
            startListeningButton.setVisibility(View.VISIBLE);
            startListeningButton.setEnabled(true);
            stopListeningButton.setVisibility(View.GONE);
            listenImageView.setVisibility(View.GONE);
            // The Stop button label goes back to its listening text, undoing the receiver's alarm
            // label.
            stopListeningButton.setText(getString(R.string.stopListening));
            // Cleared last so the checks above still see the alarm state.
            alarmActivated = false;
        }
    }
    /**
     * Cancels notification 0 through the manager set in onCreate; it is null until onCreate has
     * run.
     */
    public static void clearNotification() {
        notificationManager.cancel(0);
    }
    public static void addNotification() {
        if (!showInNotificationBar) {
        } else {
        }
    }
    /**
     * EasyPermissions calls this method again, under RC_RECORD_AUDIO_PERM, once every listed permission
     * has been granted.
     */
    @AfterPermissionGranted(RC_RECORD_AUDIO_PERM)
    public void permissionAlert(){
        // All three permissions are requested together, while Start goes on to check only
        // RECORD_AUDIO.
        String[] perms = { android.Manifest.permission.RECORD_AUDIO,android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE };
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // When every permission is already held, no request is made and the call returns at
            // once.
            EasyPermissions.requestPermissions(this, "This app needs access to your storage so you can save photos.", RC_RECORD_AUDIO_PERM, perms);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding the results lets EasyPermissions call permissionAlert again once the
        // permissions are granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
