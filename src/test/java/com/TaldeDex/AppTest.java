package com.TaldeDex;

import static com.TaldeDex.AndroidWhistlerAppActivity.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.AudioManager.STREAM_MUSIC;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private static final String DETECTOR = AndroidWhistlerService.class.getName();
	private static final String WATCH = AndroidWhistler_ScreenOff_Service.class.getName();
	private static final String MUSIC = AndroidWhistlerServiceMusic.class.getName();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private final TimeZone zone = TimeZone.getDefault();
	private ServiceController<AndroidWhistler_ScreenOff_Service> watch;
	/**
	 * Pure noise with no tone, so the detector keeps listening until the test changes it.
	 */
	private volatile short[] heard = sound(0, 0, 0, 5000);
	/**
	 * Volatile because the detector's reading thread writes reads and reads heard.
	 */
	private volatile int reads;

	@Before
	public void reset() {
		GlobalScreenOff = false;
		GlobalCallInProgress = false;
		// Each clip lasts 300 ms with no preparation delay, so idling the looper plays a whole
		// sequence.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void stop() {
		// These flags are static and outlive each test. GlobalAllPermissionsGranted is not reset
		// here, so tests that depend on it set it themselves.
		GlobalIsRecording = false;
		ShadowAudioRecord.clearSource();
		ShadowMediaPlayer.resetStaticState();
		TimeZone.setDefault(zone);
	}

	@Test
	public void detectionSwitchedOnOrOnAtStartRunsTheScreenOffServiceAndOffStopsIt() {
		ListView settings = Robolectric.buildActivity(AndroidWhistlerAppActivity.class).setup().get().getListView();
		assertNull(started());
		shadowOf(settings).performItemClick(0);
		assertEquals(WATCH, started());
		Robolectric.buildActivity(AndroidWhistlerAppActivity.class).setup();
		assertEquals(WATCH, started());
		shadowOf(settings).performItemClick(0);
		assertEquals(WATCH, stopped());
	}

	@Test
	public void recordingIsAllowedOnlyWhenAllThreePermissionsAreGranted() {
		// Starts from 0 because an earlier test may have left the static flag at 170.
		GlobalAllPermissionsGranted = 0;
		Activity activity = Robolectric.buildActivity(AndroidWhistlerAppActivity.class).setup().get();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		shadowOf(app).grantPermissions(asked[0], asked[1]);
		// The activity rechecks the shadow's grants, so the third permission, not yet granted,
		// keeps the flag at 0.
		activity.onRequestPermissionsResult(1, asked, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED});
		assertEquals(0, GlobalAllPermissionsGranted);
		shadowOf(app).grantPermissions(asked);
		activity.onRequestPermissionsResult(1, asked, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
		assertEquals(170, GlobalAllPermissionsGranted);
	}

	@Test
	public void helpShowsTheManualAndClosesOnExit() {
		Activity help = Robolectric.buildActivity(AndroidWhistlerHelpActivity.class).setup().get();
		assertTrue(text(help).toString().contains("SHORT USER MANUAL"));
		help.findViewById(R.id.exitButton).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsVersionAndLinksAndClosesOnExit() {
		Activity about = Robolectric.buildActivity(AndroidWhistlerAboutActivity.class).setup().get();
		Spanned shown = (Spanned) text(about);
		assertTrue(shown.toString().contains("Version: 3.5"));
		assertEquals(3, shown.getSpans(0, shown.length(), URLSpan.class).length);
		about.findViewById(R.id.exitButton).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void bootStartsTheScreenWatchOnlyWhenDetectionIsOn() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		assertNull(started());

		settings().putBoolean("detectionEnable", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(WATCH, started());
	}

	@Test
	public void screenOffStartsTheDetectorScreenOnStopsItAndDestroyEndsTheWatch() {
		watch();
		// The supervisor repeats every 120000 ms, which is 2 minutes.
		assertEquals(120000, alarms.peekNextScheduledAlarm().getIntervalMs());
		assertEquals(DETECTOR, deliver(new Intent(Intent.ACTION_SCREEN_OFF)).started());
		assertEquals(DETECTOR, deliver(new Intent(Intent.ACTION_SCREEN_ON)).stopped());
		assertFalse(GlobalScreenOff);

		watch.destroy();
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(DETECTOR, stopped());
		assertEquals(MUSIC, stopped());
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// After destroy the screen-off broadcast reaches no receiver, so nothing starts.
		assertNull(started());
	}

	@Test
	public void aCallStopsDetectorAndMusicAndBlocksRestartsUntilIdle() {
		watch();
		assertEquals(DETECTOR, deliver(phoneState(TelephonyManager.EXTRA_STATE_RINGING)).stopped());
		assertEquals(MUSIC, stopped());
		assertTrue(GlobalCallInProgress);
		// While a call is in progress, screen off does not start the detector.
		assertNull(deliver(new Intent(Intent.ACTION_SCREEN_OFF)).started());
		assertEquals(DETECTOR, deliver(phoneState(TelephonyManager.EXTRA_STATE_IDLE)).started());
		assertFalse(GlobalCallInProgress);
		deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
		assertTrue(GlobalCallInProgress);
	}

	@Test
	public void theSupervisorAlarmRestartsTheDetectorWhileTheScreenIsOff() throws Exception {
		watch();
		GlobalScreenOff = true;
		alarms.peekNextScheduledAlarm().operation.send();
		Intent supervisor = shadowOf(app).getNextStartedService();
		assertEquals(AndroidWhistler_Supervisor_Service.class.getName(), supervisor.getComponent().getClassName());
		Robolectric.buildService(AndroidWhistler_Supervisor_Service.class, supervisor).create().startCommand(0, 1);
		// With no broadcast, this takes the code the supervisor sent to the screen-off service.
		assertEquals(DETECTOR, deliver(null).started());
	}

	@Test
	public void noiseKeepsListeningAndAWhistleStartsTheClockAndStopsRecording() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				System.arraycopy(heard, 0, audioData, offset, size);
				reads++;
				return size;
			}
		});
		GlobalAllPermissionsGranted = 170;
		Robolectric.buildService(AndroidWhistlerService.class).create().startCommand(0, 1);
		// Waits up to 5 s (100 × 50 ms) for five buffers to be read.
		for (int i = 0; i < 100 && reads < 5; i++)
			Thread.sleep(50);
		assertTrue(GlobalIsRecording);

		heard = sound(2000, 10000, 1600, 0);
		for (int i = 0; i < 100 && GlobalIsRecording; i++)
			Thread.sleep(50);
		assertFalse(GlobalIsRecording);
		assertEquals(MUSIC, started());
	}

	@Test
	public void theEngineFindsOnlyAWhistleAsLoudAndCleanAsTheSensitivityAsks() {
		AndroidWhistlerService engine = new AndroidWhistlerService();
		// 200 Hz is too low, and a 400-sample tone is too short. Sensitivity 1 asks for a louder
		// or cleaner tone than 5, so the quiet noisy tone passes only at 5.
		assertEquals(0, engine.WhistleProcessAndDetect(sound(0, 0, 0, 5000), (short) 5));
		assertEquals(0, engine.WhistleProcessAndDetect(sound(200, 10000, 1600, 0), (short) 5));
		assertEquals(0, engine.WhistleProcessAndDetect(sound(2000, 10000, 400, 0), (short) 5));
		assertEquals(1, engine.WhistleProcessAndDetect(sound(3000, 10000, 1600, 0), (short) 1));
		short[] quietAndNoisy = sound(1500, 400, 1600, 150);
		assertEquals(1, engine.WhistleProcessAndDetect(quietAndNoisy, (short) 5));
		assertEquals(0, engine.WhistleProcessAndDetect(quietAndNoisy, (short) 1));
	}

	@Test
	public void theClockWakesTheScreenSpeaksAtFullVolumeAndATapOnItsNotificationStopsIt() {
		settings().putBoolean("maxVolume", true).commit();
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setStreamVolume(STREAM_MUSIC, 5, 0);

		ServiceController<AndroidWhistlerServiceMusic> music = play();
		assertEquals("WHISTLE DETECTED!", notifications.getNotification(12345678).extras.getString(Notification.EXTRA_TITLE));
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screen.isHeld());
		// Full volume is 97% of the maximum, truncated to an int.
		assertEquals((int) (audio.getStreamMaxVolume(STREAM_MUSIC) * 0.97), audio.getStreamVolume(STREAM_MUSIC));
		music.startCommand(0, 2);
		// A second start command ends the player already running.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		// Five seconds is enough for every 300 ms clip to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shadowOf(music.get()).isStoppedBySelf());
		assertFalse(screen.isHeld());

		Intent[] tap = shadowOf(notifications.getNotification(12345678).contentIntent).getSavedIntents();
		// The last saved intent is the one the tap would fire.
		assertTrue(Robolectric.buildActivity(AndroidWhistlerNotificationActivity.class, tap[tap.length - 1]).setup().get().isFinishing());
		assertEquals(MUSIC, stopped());
		music.destroy();
		// Destroy puts back the volume the user had, 5.
		assertEquals(5, audio.getStreamVolume(STREAM_MUSIC));
		assertNull(notifications.getNotification(12345678));
	}

	@Test
	public void clipsFollowVoiceClockModeAndTime() {
		// Expected clip resource ids, in play order.
		assertEquals(asList(R.raw.beep, R.raw.f12, R.raw.fam), speak("1", "1", true, 0, 0));
		assertEquals(asList(R.raw.silence, R.raw.m17, R.raw.moh, R.raw.m05), speak("2", "2", false, 17, 5));
		assertEquals(asList(R.raw.beep, R.raw.m05, R.raw.m45, R.raw.mpm), speak("1", "2", true, 17, 45));
	}

	private SharedPreferences.Editor settings() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	private static CharSequence text(Activity activity) {
		return ((EditText) activity.findViewById(R.id.htmlTextElement)).getText();
	}

	private void watch() {
		settings().putBoolean("detectionEnable", true).commit();
		watch = Robolectric.buildService(AndroidWhistler_ScreenOff_Service.class).create();
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent phoneState(String state) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	/** Broadcasts the intent, if any, and gives the screen-off service the code sent to it. */
	private AppTest deliver(Intent intent) {
		if (intent != null)
			broadcast(intent);
		Intent code = shadowOf(app).getNextStartedService();
		assertEquals(WATCH, code.getComponent().getClassName());
		// Start id 2, since the watch was created with no start command of its own.
		watch.get().onStartCommand(code, 0, 2);
		return this;
	}

	private String started() {
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private String stopped() {
		return shadowOf(app).getNextStoppedService().getComponent().getClassName();
	}

	private ServiceController<AndroidWhistlerServiceMusic> play() {
		players.clear();
		return Robolectric.buildService(AndroidWhistlerServiceMusic.class).create().startCommand(0, 1);
	}

	/** Plays the time in a zone where the clock reads hour:minute, again if the minute turned. */
	private List<Integer> speak(String clockMode, String gender, boolean beep, int hour, int minute) {
		settings().putString("selectClockMode", clockMode).putString("selectGender", gender).putBoolean("useBeep", beep).commit();
		long utcMinute;
		do {
			utcMinute = System.currentTimeMillis() / 60000;
			// The zone offset is (hour*60 + minute - utcMinute) mod 1440 minutes, so the local
			// clock reads hour:minute. For example, 17:05 is 1025 minutes; at UTC minute 600 the
			// offset is 425 minutes, or 25,500,000 ms. floorMod wraps a negative difference into
			// 0..1439.
			TimeZone.setDefault(new SimpleTimeZone((int) Math.floorMod(hour * 60 + minute - utcMinute, 1440L) * 60000, "clock"));
			play();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		} while (System.currentTimeMillis() / 60000 != utcMinute);
		return players.stream().map(ShadowMediaPlayer::getSourceResId).collect(Collectors.toList());
	}

	/** A noisy tone, as one read leaves it in the detector's buffer. */
	private static short[] sound(double hertz, double amplitude, int length, double noise) {
		Random random = new Random(7);
		short[] samples = new short[3200];
		// Only the first 1600 of 3200 samples get sound; the rest stay zero. At 8000 samples a
		// second, 2000 Hz is 4 samples per cycle. The fixed seed gives the same noise on every
		// call.
		for (int i = 0; i < 1600; i++)
			samples[i] = (short) ((i < length ? amplitude * Math.sin(2 * Math.PI * hertz * i / 8000) : 0) + random.nextGaussian() * noise);
		return samples;
	}
}
