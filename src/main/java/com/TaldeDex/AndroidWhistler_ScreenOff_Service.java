/*
 * Starts and stops AndroidWhistlerService according to screen and call state. onCreate registers
 * AndroidWhistler_ScreenOff_BroadcastReceiver for screen on/off and sets a repeating alarm that
 * starts AndroidWhistler_Supervisor_Service. onStartCommand reads a "screen_state" code and
 * updates the static flags GlobalScreenOff and GlobalCallInProgress on AndroidWhistlerAppActivity.
 * It starts the detector only when the screen is off, no call is active, detection is enabled and
 * the detector isn't already running. onDestroy undoes the alarm and receiver and stops both the
 * detector and AndroidWhistlerServiceMusic.
 */
package com.TaldeDex;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class AndroidWhistler_ScreenOff_Service extends Service 
{

    AlarmManager alarmManager;
    PendingIntent pendingIntent;

    BroadcastReceiver mReceiver  = null;
        
	@Override
	  public void onCreate()
	{
	    super.onCreate();


	    // Screen on/off broadcasts reach only receivers registered at runtime, so this service
	    // must stay alive to get them.
	    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new AndroidWhistler_ScreenOff_BroadcastReceiver();
	    registerReceiver ( mReceiver, filter);
	
	    Intent myIntent = new Intent(this,AndroidWhistler_Supervisor_Service.class);
	    pendingIntent = PendingIntent.getService(this, 0, myIntent, 0); 
	    alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE); 
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(System.currentTimeMillis());
	    calendar.add(Calendar.SECOND, 1);
	    // First fires one second from now, then every 120000 ms (two minutes). RTC_WAKEUP wakes
	    // the device for each firing.
	    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 120000, pendingIntent); 
	    
	 }

	
	

	  
	   @Override
	   public int onStartCommand(Intent intent, int flags, int startId) {

	    // The default also covers a null intent, as on a sticky restart: getIntExtra then throws
	    // and the catch leaves this value in place.
	    long screenState = 197620150;
	   
	    try
	    {
	    	screenState = intent.getIntExtra("screen_state", 197620150);
	    } 
	    catch(Exception th) { }
	       
	    if (screenState == 197620152) 
	    {
	       // Screen on always stops the detector, whatever the call state.
	       AndroidWhistlerAppActivity.GlobalScreenOff = false;
           Intent serviceLauncher = new Intent(this, AndroidWhistlerService.class);
           stopService(serviceLauncher);
	    }

	    else if (screenState == 197620151) 
	    {
	       // The flag is set before the checks, so the inner GlobalScreenOff test passes here.
	       AndroidWhistlerAppActivity.GlobalScreenOff = true;
	       if (isMyServiceRunning() == false)
	    	{
	       	if ( ! AndroidWhistlerAppActivity.GlobalCallInProgress)
	       	{
	 	       	 if(AndroidWhistlerAppActivity.GlobalScreenOff)
                 {
                     if (ReadDetectorState(this))
                     {
                         Intent serviceLauncher = new Intent(this, AndroidWhistlerService.class);
                         startService(serviceLauncher);
                     }
                 }
	       	}
	    	}
	    }
	    else if (screenState == 197620153) 
	    {
		       // A call stops both the detector and the time announcement.
		       AndroidWhistlerAppActivity.GlobalCallInProgress = true;
               Intent serviceLauncher = new Intent(this, AndroidWhistlerService.class);
               Intent serviceLauncherMusic = new Intent(this, AndroidWhistlerServiceMusic.class);
               stopService(serviceLauncher);
               stopService(serviceLauncherMusic);
	    }
	    else if (screenState == 197620154) 
	    {
		       AndroidWhistlerAppActivity.GlobalCallInProgress = false;
		       // After a call ends, the detector restarts only if the screen is still off.
		       if (isMyServiceRunning() == false)
		    	{
		       	if ( ! AndroidWhistlerAppActivity.GlobalCallInProgress)
		       	{
		 	       	 if(AndroidWhistlerAppActivity.GlobalScreenOff)
                     {
                         if (ReadDetectorState(this))
                         {
                             Intent serviceLauncher = new Intent(this, AndroidWhistlerService.class);
                             startService(serviceLauncher);
                         }
                     }
		       	}
		    	}
	    }
	    else if (screenState == 197620155) 
	    {
	       // Changes no flag; it only re-runs the same start checks.
	       if (isMyServiceRunning() == false)
	    	{
	       	if ( ! AndroidWhistlerAppActivity.GlobalCallInProgress)
	       	{
	 	       	 if(AndroidWhistlerAppActivity.GlobalScreenOff)
                 {
                     if (ReadDetectorState(this))
                     {
                         Intent serviceLauncher = new Intent(this, AndroidWhistlerService.class);
                         startService(serviceLauncher);
                     }
                 }
	       	}
	    	}
	    }
	    //---run sticky: will restart itself if 
	    // killed by Android---
	    return START_STICKY;
	   }


	   @Override
	   public IBinder onBind(Intent intent) {
	   
	    return null;
	   }


	   @Override
	   public void onDestroy() 
	   {
	       // Cancels with the same PendingIntent that onCreate scheduled.
	       alarmManager.cancel(pendingIntent); 
	       
           if(mReceiver != null)
           {
		        unregisterReceiver (mReceiver);
           }
	       
	       
           // Stopping both services keeps either from running without this coordinator.
           Intent serviceLauncher = new Intent(this, AndroidWhistlerService.class);
           Intent serviceLauncherMusic = new Intent(this, AndroidWhistlerServiceMusic.class);
           stopService(serviceLauncher);

           stopService(serviceLauncherMusic);
	   }
	  
	   private boolean isMyServiceRunning() 
	   {
		    // Matches the running services by AndroidWhistlerService's class name.
		    // Integer.MAX_VALUE asks for the whole list.
		    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
		    {
		        if (AndroidWhistlerService.class.getName().equals(service.service.getClassName())) 
		        {
		            return true;
		        }
		    }
		    return false;
	   }


        private boolean ReadDetectorState(Context theContext)
        {
            // Same preference key the receiver checks, with false as the default.
            return PreferenceManager.getDefaultSharedPreferences(theContext).getBoolean("detectionEnable", false);
        }

}
