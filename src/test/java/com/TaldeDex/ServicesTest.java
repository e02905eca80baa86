package com.TaldeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AndroidWhistler_ScreenOff_Service> watch;

	@Before
	public void reset() {
		AndroidWhistlerAppActivity.GlobalScreenOff = false;
		AndroidWhistlerAppActivity.GlobalCallInProgress = false;
	}

	@Test
	public void bootStartsTheScreenWatchOnlyWhenDetectionIsOn() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		assertNull(shadowOf(app).getNextStartedService());

		detection();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertStarted(AndroidWhistler_ScreenOff_Service.class);
	}

	@Test
	public void screenOffStartsTheDetectorScreenOnStopsItAndDestroyEndsTheWatch() {
		watch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(120000, alarms.peekNextScheduledAlarm().getIntervalMs());

		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		deliver();
		assertStarted(AndroidWhistlerService.class);

		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		deliver();
		assertFalse(AndroidWhistlerAppActivity.GlobalScreenOff);
		assertStopped(AndroidWhistlerService.class);

		watch.destroy();
		assertNull(alarms.peekNextScheduledAlarm());
		assertStopped(AndroidWhistlerService.class);
		assertStopped(AndroidWhistlerServiceMusic.class);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aCallStopsDetectorAndMusicAndBlocksRestartsUntilIdle() {
		watch();
		broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
		deliver();
		assertTrue(AndroidWhistlerAppActivity.GlobalCallInProgress);
		assertStopped(AndroidWhistlerService.class);
		assertStopped(AndroidWhistlerServiceMusic.class);

		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		deliver();
		assertNull(shadowOf(app).getNextStartedService());

		broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
		deliver();
		assertFalse(AndroidWhistlerAppActivity.GlobalCallInProgress);
		assertStarted(AndroidWhistlerService.class);

		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
		deliver();
		assertTrue(AndroidWhistlerAppActivity.GlobalCallInProgress);
	}

	@Test
	public void theSupervisorAlarmRestartsTheDetectorWhileTheScreenIsOff() throws Exception {
		watch();
		AndroidWhistlerAppActivity.GlobalScreenOff = true;
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
		Intent supervisor = shadowOf(app).getNextStartedService();
		assertEquals(AndroidWhistler_Supervisor_Service.class.getName(), supervisor.getComponent().getClassName());
		Robolectric.buildService(AndroidWhistler_Supervisor_Service.class, supervisor).create().startCommand(0, 1);
		deliver();
		assertStarted(AndroidWhistlerService.class);
	}

	private void detection() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("detectionEnable", true).commit();
	}

	private void watch() {
		detection();
		watch = Robolectric.buildService(AndroidWhistler_ScreenOff_Service.class).create();
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent phoneState(String state) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
	}

	/** Hands the code that the receiver or supervisor sent to the running screen-off service. */
	private void deliver() {
		Intent code = shadowOf(app).getNextStartedService();
		assertEquals(AndroidWhistler_ScreenOff_Service.class.getName(), code.getComponent().getClassName());
		watch.get().onStartCommand(code, 0, 2);
	}

	private void assertStarted(Class<? extends Service> service) {
		assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private void assertStopped(Class<? extends Service> service) {
		assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
