package com.TaldeDex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Main screen: the settings that the services read, and entries that open help and about.
 */
public class AndroidWhistlerAppActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	// Shared state of the services; the detector records only when GlobalAllPermissionsGranted is 170.
	public static boolean GlobalIsRecording = false;
	public static boolean GlobalScreenOff = false;
	public static boolean GlobalCallInProgress = false;
	public static int GlobalAllPermissionsGranted = 0;

	/**
	 * Requested together; the flag is set only when all three are granted, so a partial grant
	 * leaves it at 0.
	 */
	private static final String[] permissions = { Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS };

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		findPreference("detectionEnable").setOnPreferenceChangeListener(this);

		if (AllPermissionsGranted())
			GlobalAllPermissionsGranted = 170;
		else
			requestPermissions(permissions, 1);

		// onPreferenceChange fires only on a change, so a setting left on restarts the watch
		// service here.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("detectionEnable", false))
			SetDetection(true);
	}

	/**
	 * grantResults is ignored and each permission is rechecked. The flag is only ever raised here,
	 * never cleared.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		if (AllPermissionsGranted())
			GlobalAllPermissionsGranted = 170;
	}

	// Detection checkbox only; the new value is stored after this returns true.
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		// The detection checkbox delivers a Boolean.
		SetDetection((Boolean) newValue);
		return true;
	}

	private boolean AllPermissionsGranted()
	{
		for (String permission : permissions)
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	private void SetDetection(boolean enabled)
	{
		// The same intent serves to start and to stop, so both act on the one service.
		Intent serviceLauncher = new Intent(this, AndroidWhistler_ScreenOff_Service.class);
		if (enabled)
			startService(serviceLauncher);
		else
			stopService(serviceLauncher);
	}

}
