package com.TaldeDex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the notification; has no layout and finishes at once after stopping the music
 * service.
 */
public class AndroidWhistlerNotificationActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		// Stop the music service, then close this activity.
		
		Intent serviceLauncherMusic = new Intent(AndroidWhistlerNotificationActivity.this , AndroidWhistlerServiceMusic.class); // Stop music when user clicks the notification!
		stopService(serviceLauncherMusic);
		
		this.finish();
	}
}
