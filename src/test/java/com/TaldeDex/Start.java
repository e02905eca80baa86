package com.TaldeDex;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: prints what the launcher screen shows. mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		PreferenceScreen screen = Robolectric.buildActivity(AndroidWhistlerAppActivity.class).setup().get().getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			Object shown = preference instanceof CheckBoxPreference ? ((CheckBoxPreference) preference).isChecked() ? "on" : "off"
					: preference instanceof ListPreference ? ((ListPreference) preference).getEntry()
					: "opens " + preference.getIntent().getComponent().getShortClassName();
			System.out.println(preference.getTitle() + ": " + shown);
		}
	}
}
