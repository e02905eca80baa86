package com.TaldeDex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AndroidWhistler_Supervisor_Service extends Service {

    public void onCreate(){
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent startIntent = new Intent(AndroidWhistler_Supervisor_Service.this, AndroidWhistler_ScreenOff_Service.class);

        // The receiving service reads this under the key "screen_state".
        startIntent.putExtra("screen_state", 197620155);
        startService(startIntent);


        return START_STICKY; // restart service if it gets killed
    }

    public IBinder onBind(Intent intent){
        // Returning null means clients cannot bind; the service runs only through startService.
        return null;
    }

    public void onDestroy() {
    }

}
