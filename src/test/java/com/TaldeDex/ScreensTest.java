package com.TaldeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		AndroidWhistlerAppActivity.GlobalAllPermissionsGranted = 0;
	}

	@Test
	public void switchingDetectionStartsAndStopsTheScreenOffService() {
		AndroidWhistlerAppActivity activity = Robolectric.buildActivity(AndroidWhistlerAppActivity.class).setup().get();
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(activity.getListView()).performItemClick(0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("detectionEnable", false));
		assertEquals(AndroidWhistler_ScreenOff_Service.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		shadowOf(activity.getListView()).performItemClick(0);
		assertEquals(AndroidWhistler_ScreenOff_Service.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void detectionOnAtStartStartsTheScreenOffService() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("detectionEnable", true).commit();
		Robolectric.buildActivity(AndroidWhistlerAppActivity.class).setup();
		assertEquals(AndroidWhistler_ScreenOff_Service.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void recordingIsAllowedOnlyWhenAllThreePermissionsAreGranted() {
		ShadowApplication shadowApp = shadowOf(app);
		AndroidWhistlerAppActivity activity = Robolectric.buildActivity(AndroidWhistlerAppActivity.class).setup().get();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(3, asked.length);

		shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		activity.onRequestPermissionsResult(1, asked, new int[] {0, 0, -1});
		assertEquals(0, AndroidWhistlerAppActivity.GlobalAllPermissionsGranted);

		shadowApp.grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS);
		activity.onRequestPermissionsResult(1, asked, new int[] {0, 0, 0});
		assertEquals(170, AndroidWhistlerAppActivity.GlobalAllPermissionsGranted);
	}

	@Test
	public void helpShowsTheManualAndClosesOnExitOrBack() {
		ActivityController<AndroidWhistlerHelpActivity> help = Robolectric.buildActivity(AndroidWhistlerHelpActivity.class).setup();
		assertTrue(text(help.get()).toString().contains("SHORT USER MANUAL"));
		help.get().findViewById(R.id.exitButton).performClick();
		assertTrue(help.get().isFinishing());

		Activity other = Robolectric.buildActivity(AndroidWhistlerHelpActivity.class).setup().get();
		other.onBackPressed();
		assertTrue(other.isFinishing());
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

	private static CharSequence text(Activity activity) {
		return ((EditText) activity.findViewById(R.id.htmlTextElement)).getText();
	}
}
