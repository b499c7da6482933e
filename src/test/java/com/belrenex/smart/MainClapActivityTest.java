/*
 * Drives MainClapActivity under Robolectric: each test opens it fresh, clicks its controls, feeds
 * DetectionService fake microphone reads and checks views, notifications, vibration, the ringtone
 * player, music volume and permission requests. openMainScreen resets MainClapActivity's static
 * flags and the LocalBroadcastManager singleton, grants only the microphone and registers a
 * default ringtone whose player is caught in ringtone. listenTo is the path into detection: it
 * swaps in an audio source, clicks start, builds the service from the intent the activity started
 * and waits for the listening thread before running the main looper. stopService destroys that
 * service after each test so its thread leaves its loop.
 */
package com.belrenex.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainClapActivityTest {

    /**
     * Two peak levels either side of DetectionService.CLAP_AMPLITUDE (25000): 8000 stays under it
     * and gives no broadcast, 30000 reaches it and gives one.
     */
    static final short SPEECH = 8000;
    static final short CLAP = 30000;
    /**
     * The order matters: assertArrayEquals compares the requested array position by position, and
     * the grant results passed in the permission tests line up with these three positions.
     */
    static final String[] PERMISSIONS = {android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    Application app;
    ActivityController<MainClapActivity> controller;
    MainClapActivity activity;
    AudioManager audioManager;
    NotificationManager notifications;
    ShadowVibrator vibrator;
    /** The player the alarm creates for the default ringtone. */
    MediaPlayer ringtone;
    /**
     * Set only by listenTo; it stays null in tests that never listen, which is why stopService
     * checks it.
     */
    ServiceController<DetectionService> service;

    /** Opens the main screen, as the launcher does, on fresh static state and a default ringtone. */
    @Before
    public void openMainScreen() throws Exception {
        // Static fields outlive each test's activity, so they are reset here to alarm off and all
        // three settings on; otherwise a test that unchecks one would leak into the next.
        MainClapActivity.alarmActivated = false;
        MainClapActivity.audio = MainClapActivity.vibration = MainClapActivity.showInNotificationBar = true;
        // The support library keeps one LocalBroadcastManager a process; each test is a new app.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the field null, the next getInstance creates a fresh manager, so no receiver
        // registered by an earlier test's activity can get this test's Clap broadcasts.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        Uri uri = Uri.parse("content://media/ringtone/1");
        // The ringtone setting points at this URI and the shadow player is told it exists with a
        // 1000 ms duration and no preparation delay, so the alarm can prepare and play it instead
        // of failing on an unknown source.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, uri.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every player created from here on is kept in ringtone, so the field holds the last one
        // made; EMULATE makes calls in a wrong player state behave as a real player's would rather
        // than pass silently.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ringtone = player;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        // Only the microphone is granted, leaving both storage permissions missing; the permission
        // tests rely on that gap to see a request made.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainClapActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopService() {
        if (service != null) {
            // Destroying the service clears its running flag, so the listening thread leaves its
            // loop and releases the recorder before the next test.
            service.destroy();
        }
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Clicks start listening and runs the service it starts on one peak of the given level. */
    void listenTo(short peak) throws InterruptedException {
        CountDownLatch reads = new CountDownLatch(2);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Only slot 0 of the first read carries the peak; every later read writes 0 there.
                // Returning size reports a full buffer, so the service scans all of it. With CLAP
                // (30000) exactly one broadcast follows; with SPEECH (8000) none.
                data[offset] = reads.getCount() == 2 ? peak : 0;
                reads.countDown();
                return size;
            }
        });
        view(R.id.startListeningButton).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // The intent the click started carries the "start" extra, so startCommand (flags 0, start
        // id 1) launches the listening thread.
        service = Robolectric.buildService(DetectionService.class, started).create().startCommand(0, 1);
        // The second read begins once the first one's samples have been judged.
        reads.await(5, TimeUnit.SECONDS);
        // LocalBroadcastManager delivers through the main looper, so idling it runs the activity's
        // receiver for any queued Clap before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen that the last click started, checking its class. */
    <T extends Activity> T open(Class<T> screen) {
        // getNextStartedActivity hands back started intents oldest first, so each call here
        // consumes the intent of one click.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    SettingsActivity openSettings() {
        // The activity's own onCreateOptionsMenu fills a fresh MenuBuilder, then the settings item
        // is fired by its id; open then checks that the click started SettingsActivity.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.settings, 0);
        return open(SettingsActivity.class);
    }

    // Main screen and its listening controls

    @Test
    public void opensWithActionBarTitleAndViews() {
        assertEquals("Clap Phone Finder!", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, view(R.id.startListeningButton).getVisibility());
        assertEquals(View.GONE, view(R.id.stopListeningButton).getVisibility());
    }

    @Test
    public void startListeningStartsDetectionAndNotifies() {
        view(R.id.startListeningButton).performClick();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DetectionService.class.getName(), started.getComponent().getClassName());
        assertEquals("start", started.getStringExtra("action"));
        assertEquals(activity.getString(R.string.listening),
                shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
        assertEquals(View.GONE, view(R.id.startListeningButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.stopListeningButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.listenImageView).getVisibility());
    }

    @Test
    public void stopListeningStopsDetectionAndRestoresVolume() {
        // Volume 4 before start and 9 while listening: finding 4 after stop shows the level saved
        // at start is put back, not merely left as found.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        view(R.id.startListeningButton).performClick();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);

        view(R.id.stopListeningButton).performClick();

        assertEquals(DetectionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, view(R.id.startListeningButton).getVisibility());
    }

    // Clap detection and the alarm

    @Test
    public void speechLevelSoundGivesNoAlarm() throws InterruptedException {
        listenTo(SPEECH);

        // The status text stays GONE: with the peak at 8000 no sample reaches 25000, so no Clap
        // broadcast is sent.
        assertEquals(View.GONE, view(R.id.statusTextView).getVisibility());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void clapRingsVibratesAndNotifies() throws InterruptedException {
        listenTo(CLAP);

        assertEquals(activity.getString(R.string.clapDetected), text(R.id.statusTextView));
        assertEquals(activity.getString(R.string.stopAlarm), text(R.id.stopListeningButton));
        // The vibration pattern is in milliseconds: start at once, vibrate 500, pause 1000.
        assertArrayEquals(new long[] {0, 500, 1000}, vibrator.getPattern());
        assertTrue(ringtone.isPlaying() && ringtone.isLooping());
        // The expected level is read from MainClapActivity.audioVolume itself, so the check holds
        // whatever value that field has.
        assertEquals(MainClapActivity.audioVolume, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(activity.getString(R.string.stopAlarm),
                shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
    }

    @Test
    public void stopAfterAlarmShowsFoundAndLetsNextClapFire() throws InterruptedException {
        listenTo(CLAP);

        view(R.id.stopListeningButton).performClick();

        assertEquals(activity.getString(R.string.found), text(R.id.statusTextView));
        assertTrue(vibrator.isCancelled());
        // END is the state a player reaches on release, so stop freed the player rather than only
        // pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
        MainClapActivity.audio = false;
        // A second clap after the stop must fire the alarm again, showing the first stop left the
        // activity ready for another alarm.
        listenTo(CLAP);
        assertEquals(activity.getString(R.string.clapDetected), text(R.id.statusTextView));
        view(R.id.stopListeningButton).performClick();
    }

    @Test
    public void returningWhileAlarmRingsStopsIt() throws InterruptedException {
        listenTo(CLAP);

        // Pausing and resuming, as on coming back to the screen, is enough to stop a ringing alarm
        // and show the found status.
        controller.pause().resume();

        assertEquals(activity.getString(R.string.found), text(R.id.statusTextView));
        assertTrue(vibrator.isCancelled());
    }

    // Settings and the other screens

    @Test
    public void vibrationOffRingsWithoutVibrating() throws InterruptedException {
        // Each checkbox opens checked because openMainScreen set every flag to true, so one click
        // turns its setting off.
        openSettings().findViewById(R.id.vibration).performClick();

        listenTo(CLAP);

        assertTrue(ringtone.isPlaying());
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void notificationBarOffPostsNoListeningNotification() {
        openSettings().findViewById(R.id.showInNotificationBar).performClick();

        view(R.id.startListeningButton).performClick();

        // With the flag off, starting to listen posts no notification at all.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void audioOffLeavesMusicVolumeAlone() throws InterruptedException {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        openSettings().findViewById(R.id.audio).performClick();

        listenTo(CLAP);

        assertEquals(activity.getString(R.string.clapDetected), text(R.id.statusTextView));
        // With audio off, the level set before the clap, 3, is still in place after the alarm
        // fired.
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void worksAndClapToPhoneButtonsOpenTheirScreens() {
        view(R.id.works).performClick();
        assertEquals(activity.getString(R.string.worksText), shownText(open(WorksActivity.class)));
        view(R.id.claptophone).performClick();
        assertEquals(activity.getString(R.string.claptophoneText), shownText(open(SecondActivity.class)));
    }

    String shownText(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Reads the first child of the content frame, so this check needs each screen's layout to
        // have a TextView as its root.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    // Permissions

    ShadowActivity.PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void startListeningAsksForMicrophoneAndStorage() {
        // With the microphone denied too, none of the three permissions is held; the click asks
        // for them and starts no service.
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        view(R.id.startListeningButton).performClick();

        assertEquals(123, lastRequest().requestCode);
        assertArrayEquals(PERMISSIONS, lastRequest().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void onlyAFullGrantRunsPermissionAlertAgain() {
        view(R.id.startListeningButton).performClick();
        ShadowActivity.PermissionsRequest asked = lastRequest();

        // permissionAlert, run again, asks again: the app still lacks storage.
        activity.onRequestPermissionsResult(123, PERMISSIONS, new int[] {GRANTED, PackageManager.PERMISSION_DENIED, GRANTED});
        // Same request object: one denied result keeps the marked method from running, so nothing
        // new was asked.
        assertSame(asked, lastRequest());
        activity.onRequestPermissionsResult(123, PERMISSIONS, new int[] {GRANTED, GRANTED, GRANTED});
        // A new request object shows the full grant ran the marked method.
        assertNotSame(asked, lastRequest());
    }

    @Test
    public void withEveryPermissionGrantedNothingIsAsked() {
        shadowOf(app).grantPermissions(PERMISSIONS);

        view(R.id.startListeningButton).performClick();

        // Nothing was asked while all three permissions are held.
        assertNull(lastRequest());
    }
}
