/*
 * Turns system broadcasts into start requests for AndroidWhistler_ScreenOff_Service, but only
 * while the "detectionEnable" preference is true. Boot starts the service with no extra. Screen
 * off, screen on, an outgoing or ringing call, and an idle phone each send a "screen_state" code,
 * which the service's onStartCommand branches on. That service registers this receiver for the
 * screen actions.
 */
package com.TaldeDex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class AndroidWhistler_ScreenOff_BroadcastReceiver extends BroadcastReceiver  {
 
	/**
	 * Holds the extras of the latest call-related intent. Here it is only checked for null, and
	 * its state string is read.
	 */
	Bundle bundle;

    @Override
	public void onReceive(Context context, Intent intent) {


		// When detection is disabled, every action is ignored and the service is not started.
		if (ReadDetectorState(context)) {

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            {
                // Without a "screen_state" extra, the service falls back to its default code,
                // which matches none of its branches. Starting it only runs its setup.
                Intent serviceLauncher = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
                context.startService(serviceLauncher);
            }

            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                Intent serviceLauncher = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
                // Screen off sends 197620151 and screen on sends 197620152, matching the service's
                // branches.
                serviceLauncher.putExtra("screen_state", 197620151);
                context.startService(serviceLauncher);

            } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                Intent serviceLauncher = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
                serviceLauncher.putExtra("screen_state", 197620152);
                context.startService(serviceLauncher);

            }

            if(Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()))
            {
                bundle = intent.getExtras();
                if (bundle != null)
                {
                    Intent serviceLauncher = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
                    // Outgoing and ringing calls share 197620153, so the service treats both as a
                    // call in progress.
                    serviceLauncher.putExtra("screen_state", 197620153);
                    context.startService(serviceLauncher);
                }
            }
            else
            {
                if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
                {
                    bundle = intent.getExtras();
                    if (bundle != null)
                    {
                        // The off-hook state matches neither test below, so it sends nothing.
                        String state = bundle.getString(TelephonyManager.EXTRA_STATE);

                        if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
                        {
                            Intent serviceLauncher = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
                            serviceLauncher.putExtra("screen_state", 197620153);
                            context.startService(serviceLauncher);

                        }
                        if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
                        {
                            Intent serviceLauncher = new Intent(context, AndroidWhistler_ScreenOff_Service.class);
                            // Idle sends 197620154, which clears the call flag in the service.
                            serviceLauncher.putExtra("screen_state", 197620154);
                            context.startService(serviceLauncher);

                        }
                    }
                }
            }

        }
	}




    private boolean ReadDetectorState(Context theContext)
    {
        // Reads the same flag that AndroidWhistler_ScreenOff_Service checks before starting the
        // detector.
        return PreferenceManager.getDefaultSharedPreferences(theContext).getBoolean("detectionEnable", false);
    }

}
