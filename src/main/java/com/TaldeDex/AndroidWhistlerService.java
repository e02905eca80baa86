package com.TaldeDex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

/**
 * Background service that records from the microphone and starts the music service when the native
 * engine reports a whistle.
 */
public class AndroidWhistlerService extends Service {

	private PowerManager.WakeLock CPUWakeLock = null;

	private short sensitivity = 3;

	// Load the whistler library (and whistler detect&extract engine):
	static
	{
		System.loadLibrary("native-lib"); // corresponds to "libnative-lib"
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Partial wake lock keeps the CPU running while the screen is off, which is when detection
		// is meant to operate.
		CPUWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainWorker - PARTIAL WAKE LOCK");
	}

	public void onDestroy() {

		// Clearing the flag makes the recording loop exit on its next pass, which then stops and
		// releases AudioRecord.
		AndroidWhistlerAppActivity.GlobalIsRecording = false;		

		if(CPUWakeLock != null)
			if(CPUWakeLock.isHeld()) {
				try {
					CPUWakeLock.release();
				} catch(Throwable th) {
					// ignoring this exception, probably wakeLock was already released
				}
			}
	}

	public int onStartCommand(Intent intent, int flags, int startId) 
	{

		// The isHeld check avoids stacking acquisitions when onStartCommand runs again for a
		// running service.
		if(CPUWakeLock != null)
			if(!CPUWakeLock.isHeld()) 
				CPUWakeLock.acquire();  // keep the CPU busy

		try
		{
			// Start the audio recording and processing thread:

			Thread audioProcessingThread = new Thread()
			{
				public void run() {

					// Clearing the flag first ends any loop left from an earlier start, and the
					// 0.3 s pause gives it time to release the microphone before a new recorder
					// opens.
					AndroidWhistlerAppActivity.GlobalIsRecording = false;		
					
					Intent serviceLauncherMusic = new Intent(AndroidWhistlerService.this , AndroidWhistlerServiceMusic.class); // Stop music when user whistles!
					stopService(serviceLauncherMusic);

					try {
						Thread.sleep(300);  // wait 0.3 sec 
					} catch (InterruptedException e) {e.printStackTrace();}  
					
					// The flag must be true before AudioProcessor runs, since its loop checks it
					// on entry.
					AndroidWhistlerAppActivity.GlobalIsRecording = true;
					
					// If all permissions are granted, execute the "Audio processor":
					
					if(AndroidWhistlerAppActivity.GlobalAllPermissionsGranted==170)
						AudioProcessor();
				}
			};
			audioProcessingThread.start();		
		}
		catch(Throwable th)
		{
			// ignoring this exception
		}


		// The system restarts a sticky service if it gets killed.

		return START_STICKY;
	}

	// C method that run whistler detector engine:

	public native int WhistleProcessAndDetect(short[] audioBuffer, short sensitivity);


	/**
	 * Runs on the worker thread and blocks until GlobalIsRecording becomes false.
	 */
	public void AudioProcessor()
	{
		final int FSampling=8000;
		final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		short buffer[] = new short[3200]; // buffer size
		AudioRecord audioRecord = null;

		try 
		{
			ReadSensitivity();

			// Buffer size is in bytes: 3200 shorts × 2 = 6400 bytes, 0.4 s of 8000 Hz mono 16-bit
			// audio.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,FSampling, channelConfiguration, audioEncoding, buffer.length * 2);

			audioRecord.startRecording();

			while(AndroidWhistlerAppActivity.GlobalIsRecording==true)
			{
				// Each read asks for 1600 samples, 0.2 s of audio at 8000 Hz.
				audioRecord.read(buffer,0, buffer.length/2);

				//Process buffer by the detector engine to see if we've got a whistle:

				int WDEresult = WhistleProcessAndDetect(buffer,sensitivity); // returns 1 if whistle is detected, else returns 0!

				if(WDEresult==1) {
					
					AudioManager am = (AudioManager)AndroidWhistlerService.this.getSystemService(AUDIO_SERVICE); // check is music playing now or not!

					// Music is started only when nothing is already playing, so a whistle during
					// playback leaves recording on.
					if(!am.isMusicActive()) // if no then play music:
					{
						Intent serviceLauncher = new Intent(AndroidWhistlerService.this , AndroidWhistlerServiceMusic.class);
						startService(serviceLauncher);
						// Stopping recording here ends the loop, so the microphone is free while
						// the music service plays.
						AndroidWhistlerAppActivity.GlobalIsRecording = false;	
					}

				}

			}

			audioRecord.stop();
			audioRecord.release();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			if (audioRecord != null) audioRecord.release();
		}
	}  


	// Read the sensitivity variable from Shared preferences. 
	// Note: The value of this variable can be changed inside the app using the preferences menu under "Settings" of the application:

	void ReadSensitivity()
	{
		// Read from shared preferences:

		String SelectedSensitivity = PreferenceManager.getDefaultSharedPreferences(this).getString("selectSensitivity", "3");

		// Convert to integer:

		switch(SelectedSensitivity)
		{
			// Any value other than "1" to "5" falls to the default and gives sensitivity 5.
			case "1" : sensitivity=1; break; // Whistle detector sensitivity can be changed from 1 (low) to 5 (high).
			case "2" : sensitivity=2; break;
			case "3" : sensitivity=3; break;
			case "4" : sensitivity=4; break;
			case "5" : sensitivity=5; break;

			default  : sensitivity=5; break;
		}
	}



}
