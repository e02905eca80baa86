package com.TaldeDex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TalkingClockTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void clips() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void reset() {
		AndroidWhistlerAppActivity.GlobalIsRecording = false;
		ShadowMediaPlayer.resetStaticState();
		TimeZone.setDefault(zone);
	}

	@Test
	public void theClockWakesTheScreenSpeaksAtFullVolumeAndCleansUp() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("maxVolume", true).commit();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		ServiceController<AndroidWhistlerServiceMusic> music = Robolectric.buildService(AndroidWhistlerServiceMusic.class).create();
		assertEquals("WHISTLE DETECTED!", shadowOf(notifications).getNotification(12345678).extras.getString(Notification.EXTRA_TITLE));
		music.startCommand(0, 1);
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screen.isHeld());
		assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.97), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(R.raw.beep, players.get(0).getSourceResId());
		assertTrue(players.size() >= 3);
		assertTrue(shadowOf(music.get()).isStoppedBySelf());
		assertFalse(screen.isHeld());

		music.destroy();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertNull(shadowOf(notifications).getNotification(12345678));
	}

	@Test
	public void clipsFollowVoiceClockModeAndTime() {
		assertEquals(asList(R.raw.beep, R.raw.f12, R.raw.fam), speak("1", "1", true, 0, 0));
		assertEquals(asList(R.raw.silence, R.raw.m17, R.raw.moh, R.raw.m05), speak("2", "2", false, 17, 5));
		assertEquals(asList(R.raw.beep, R.raw.m05, R.raw.m45, R.raw.mpm), speak("1", "2", true, 17, 45));
		assertEquals(asList(R.raw.silence, R.raw.f09), speak("2", "1", false, 9, 0));
	}

	@Test
	public void tappingTheNotificationStopsTheClock() throws Exception {
		Robolectric.buildService(AndroidWhistlerServiceMusic.class).create();
		Intent[] tap = shadowOf(shadowOf(notifications).getNotification(12345678).contentIntent).getSavedIntents();
		Activity activity = Robolectric.buildActivity(AndroidWhistlerNotificationActivity.class, tap[tap.length - 1]).setup().get();
		assertEquals(AndroidWhistlerServiceMusic.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Runs the clock with the local time zone chosen so that the real clock reads hour:minute, and
	 * returns the clips played; runs once more if the minute turned meanwhile.
	 */
	private List<Integer> speak(String clockMode, String gender, boolean beep, int hour, int minute) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selectClockMode", clockMode)
				.putString("selectGender", gender).putBoolean("useBeep", beep).commit();
		List<Integer> clips = new ArrayList<>();
		for (int run = 0; run < 2; run++) {
			long utcMinute = System.currentTimeMillis() / 60000;
			int offset = (int) Math.floorMod(hour * 60 + minute - utcMinute, 1440L);
			if (offset > 720)
				offset -= 1440;
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
			players.clear();
			ServiceController<AndroidWhistlerServiceMusic> music = Robolectric.buildService(AndroidWhistlerServiceMusic.class).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			music.destroy();
			clips.clear();
			for (ShadowMediaPlayer player : players)
				clips.add(player.getSourceResId());
			if (System.currentTimeMillis() / 60000 == utcMinute)
				break;
		}
		return clips;
	}
}
