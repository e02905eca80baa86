/*
 * Speaks the current time aloud as a chain of short audio clips, after posting a notification and
 * waking the screen. onCreate posts the notification and prepares a full wake lock. Each
 * onStartCommand reads the preferences, may raise the music volume, splits the clock into hour and
 * minute, and starts a lead-in clip. completeListener then plays one clip per completion: hour, an
 * optional "oh", minute, then AM/PM, before it releases the lock and calls stopSelf. onDestroy
 * restores the saved volume, releases the player and the lock, and removes the notification.
 */
package com.TaldeDex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;

import java.util.Calendar;

public class AndroidWhistlerServiceMusic extends Service
{
    /**
     * Created in onCreate and acquired in onStartCommand. It is released either when the clip
     * chain finishes or in onDestroy, whichever comes first.
     */
    private PowerManager.WakeLock SCREENWakeLock = null;
    private MediaPlayer mPlayer             = null;
    /**
     * Copied from the "maxVolume" preference. When true, onStartCommand raises the music stream
     * and onDestroy writes MediaVolume back.
     */
    private Boolean maxMediaVolumeFlag      = false;
    /**
     * Holds the music volume captured the first time onStartCommand raises it, and onDestroy
     * writes it back. It is captured only while audio is still null, so later starts don't
     * overwrite it with the already raised level.
     */
    private int MediaVolume                 = 30;
    /**
     * Fetched lazily. While it is still null, no original volume has been captured yet.
     */
    private AudioManager audio;
    /**
     * "1" selects 12-hour reading with an AM/PM clip at the end. Any other value reads the 24-hour
     * hour and ends without AM/PM.
     */
    private String ClockMode                = "1";
    private NotificationCompat.Builder mBuilder = null;
    private NotificationManager mNotificationManager = null;
    /**
     * True when the "selectGender" preference is "1". It picks the f-prefixed clips over the
     * m-prefixed ones for every spoken part.
     */
    private Boolean SelectedFemale          = false;
    /**
     * Chooses R.raw.beep rather than R.raw.silence as the lead-in clip that starts the chain.
     */
    private Boolean UseBeep                 = false;
    /**
     * Tells completeListener what to play when the current clip ends: 1 the hour, 2 the "oh" clip,
     * 3 the minute, 4 AM/PM, 5 finish and stop.
     */
    private int state                       = 1;
    /**
     * 1 when the 24-hour hour is below 12. It is taken before the 12-hour conversion, so noon and
     * later count as PM.
     */
    private int isAM                        = 0;
    /**
     * The hour after any 12-hour conversion. The minute field next to it is the raw clock minute.
     */
    private int hour;
    private int minute;
    /**
     * Raw resource ids chosen from the lookup tables for the hour and minute clips.
     */
    private int resourceHour;
    private int resourceMinute;
    

    /**
     * Returns null, so the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();


        // The builder and manager are kept in fields so onDestroy can cancel the same
        // notification.
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);

        mBuilder.setContentTitle("WHISTLE DETECTED!");
        mBuilder.setContentText("CLICK HERE to quit!");

        Intent resultIntent = new Intent(this, AndroidWhistlerNotificationActivity.class);
        // Adding the parent stack means that backing out of AndroidWhistlerNotificationActivity
        // lands on AndroidWhistlerAppActivity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addParentStack(AndroidWhistlerAppActivity.class);

        stackBuilder.addNextIntent(resultIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
        // reused and its extras are updated.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // onDestroy cancels with this same id.
        mNotificationManager.notify(12345678, mBuilder.build());

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquire. Here the lock is
        // only created; onStartCommand acquires it.
        SCREENWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP), "MainWorker - FULL WAKE LOCK");
    }




    @Override
    public void onDestroy()
    {
        // Undoes in turn what onCreate and onStartCommand set up: the notification, the raised
        // volume, the player and the wake lock.
        mNotificationManager.cancel(12345678);

        if (maxMediaVolumeFlag)
        {
            // Fetches the AudioManager again, since onDestroy can run before onStartCommand ever
            // stored one.
            audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, MediaVolume,AudioManager.FLAG_VIBRATE);
        }


        // Errors from release are swallowed so the wake lock below is still released.
        try
        {
            if (mPlayer != null)
                mPlayer.release();
            mPlayer = null;
        }
        catch (Throwable t1) {}

        if(SCREENWakeLock != null)
        {
            // Checks isHeld first, because the last step of the clip chain may already have
            // released the lock.
            if (SCREENWakeLock.isHeld())
            {
                try
                {
                    SCREENWakeLock.release();
                }
                catch(Throwable th) {}
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try
        {
            if(SCREENWakeLock != null)
            {
                // Wake locks are reference-counted by default, so acquiring again on a repeat
                // start would need a second release.
                if ( ! SCREENWakeLock.isHeld())
                {
                    SCREENWakeLock.acquire();
                }
            }

            // Preferences are re-read on each start, so changed settings apply to the next
            // announcement.
            ReadPreferences();

            if (maxMediaVolumeFlag)
            {
                if (audio == null)
                {
                    audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    MediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                // Sets the volume to 97% of the maximum, truncated. For example, a maximum of 15
                // gives (int)14.55 = 14.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, ((int)(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.97)),AudioManager.FLAG_VIBRATE);
            }

            Calendar calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);

            // Uses the 24-hour value: hours 0–11 count as AM and 12–23 as PM.
            if (hour < 12)
                isAM=1;
            else
                isAM=0;

            if (ClockMode.equals("1"))
            {
                // Maps 0 to 12 and 13–23 to 1–11, leaving 1–12 as they are. For example, 15:07
                // becomes hour 3 with isAM 0.
                if (hour == 0) hour = 12;
                else if (hour > 12) hour -= 12;
            }

            if (SelectedFemale)
            {
                // Both hour and minute use the same 0–59 table, so hour values up to 23 always
                // find a clip.
                resourceHour = GetResourceNameFemale(hour);
                resourceMinute = GetResourceNameFemale(minute);
            }
            else
            {
                resourceHour = GetResourceNameMale(hour);
                resourceMinute = GetResourceNameMale(minute);
            }


            // Ends a chain left playing by an earlier start.
            if (mPlayer != null) mPlayer.release();
            if (UseBeep)
                mPlayer = MediaPlayer.create(this, R.raw.beep);
            else
                mPlayer= MediaPlayer.create(this, R.raw.silence);


            // The listener drives every later clip. Setting state to 1 makes the lead-in's
            // completion play the hour.
            mPlayer.setOnCompletionListener(completeListener);
            state = 1;
            mPlayer.start();
        }
        catch(Throwable th) {}

        return START_STICKY;
    }



    /**
     * Each branch releases the finished player, creates the next clip, re-attaches this listener,
     * sets the next state and starts playback. For example, 15:07 in 12-hour mode plays lead-in,
     * "3", "oh", "7", PM, then stops.
     */
    MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            if (state == 1)
            {
                // After the hour, the next state depends on the minute. Minute 0 skips the minute
                // clip and goes to AM/PM (12-hour) or straight to finish. Minutes 1–9 get the "oh"
                // clip first, and 10–59 go directly to the minute.
                if (mp != null) mp.release();
                mPlayer = MediaPlayer.create(AndroidWhistlerServiceMusic.this, resourceHour);
                mPlayer.setOnCompletionListener(completeListener);

                if (minute == 0)
                {
                    if (ClockMode.equals("1"))
                        state = 4;
                    else
                        state = 5;
                }
                else
                if (minute < 10)
                    state = 2;
                else
                    state = 3;

                mPlayer.start();
            }
            else
            if (state == 2)
            {
                if (mp != null) mp.release();

                // The "oh" clip uses the selected voice, then the chain continues with the minute.
                if (SelectedFemale)
                    mPlayer = MediaPlayer.create(AndroidWhistlerServiceMusic.this, R.raw.foh);
                else
                    mPlayer = MediaPlayer.create(AndroidWhistlerServiceMusic.this, R.raw.moh);

                mPlayer.setOnCompletionListener(completeListener);
                state = 3;
                mPlayer.start();
            }
            else
            if (state == 3)
            {
                if (mp != null) mp.release();
                mPlayer = MediaPlayer.create(AndroidWhistlerServiceMusic.this, resourceMinute);
                mPlayer.setOnCompletionListener(completeListener);
                // In 24-hour mode the chain ends after the minute, with no AM/PM clip.
                if (ClockMode.equals("1"))
                    state = 4;
                else
                    state = 5;
                mPlayer.start();
            }
            else
            if (state == 4)
            {
                if (mp != null) mp.release();



                // isAM was fixed in onStartCommand from the 24-hour hour.
                if (isAM==1)
                {
                    if (SelectedFemale)
                        mPlayer = MediaPlayer.create(AndroidWhistlerServiceMusic.this, R.raw.fam);
                    else
                        mPlayer = MediaPlayer.create(AndroidWhistlerServiceMusic.this, R.raw.mam);
                }
                else
                {
                    if (SelectedFemale)
                        mPlayer = MediaPlayer.create(AndroidWhistlerServiceMusic.this, R.raw.fpm);
                    else
                        mPlayer = MediaPlayer.create(AndroidWhistlerServiceMusic.this, R.raw.mpm);
                }

                mPlayer.setOnCompletionListener(completeListener);
                state = 5;
                mPlayer.start();
            }
            else
            if (state == 5)
            {
                if (mp != null) mp.release();

                // The lock is released before stopSelf, so the screen can turn off once the
                // announcement is done.
                if(SCREENWakeLock != null)
                {
                    if (SCREENWakeLock.isHeld())
                    {
                        try
                        {
                            SCREENWakeLock.release();
                        }
                        catch(Throwable th) {}
                    }
                }
                // stopSelf leads to onDestroy, which restores the volume and removes the
                // notification.
                stopSelf();
            }
        }
    };





    void ReadPreferences()
    {

        // Defaults when a key is absent: maxVolume false, clock mode "1" (12-hour), gender "1"
        // (female voice), useBeep true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        maxMediaVolumeFlag = prefs.getBoolean("maxVolume", false);
        ClockMode = prefs.getString("selectClockMode", "1");
        if (prefs.getString("selectGender", "1").equals("1"))
        {
            SelectedFemale = true;
        }
        else
        {
            SelectedFemale = false;
        }

        UseBeep = prefs.getBoolean("useBeep",true);


    }



    /**
     * Maps 0–59 to the matching f00–f59 clip id. Any value outside that range returns 0.
     */
    int GetResourceNameFemale(int value)
    {
        int resourceName = 0;

        switch (value)
        {
            case 0:  resourceName = R.raw.f00; break;
            case 1:  resourceName = R.raw.f01; break;
            case 2:  resourceName = R.raw.f02; break;
            case 3:  resourceName = R.raw.f03; break;
            case 4:  resourceName = R.raw.f04; break;
            case 5:  resourceName = R.raw.f05; break;
            case 6:  resourceName = R.raw.f06; break;
            case 7:  resourceName = R.raw.f07; break;
            case 8:  resourceName = R.raw.f08; break;
            case 9:  resourceName = R.raw.f09; break;
            case 10: resourceName = R.raw.f10; break;
            case 11: resourceName = R.raw.f11; break;
            case 12: resourceName = R.raw.f12; break;
            case 13: resourceName = R.raw.f13; break;
            case 14: resourceName = R.raw.f14; break;
            case 15: resourceName = R.raw.f15; break;
            case 16: resourceName = R.raw.f16; break;
            case 17: resourceName = R.raw.f17; break;
            case 18: resourceName = R.raw.f18; break;
            case 19: resourceName = R.raw.f19; break;
            case 20: resourceName = R.raw.f20; break;
            case 21: resourceName = R.raw.f21; break;
            case 22: resourceName = R.raw.f22; break;
            case 23: resourceName = R.raw.f23; break;
            case 24: resourceName = R.raw.f24; break;
            case 25: resourceName = R.raw.f25; break;
            case 26: resourceName = R.raw.f26; break;
            case 27: resourceName = R.raw.f27; break;
            case 28: resourceName = R.raw.f28; break;
            case 29: resourceName = R.raw.f29; break;
            case 30: resourceName = R.raw.f30; break;
            case 31: resourceName = R.raw.f31; break;
            case 32: resourceName = R.raw.f32; break;
            case 33: resourceName = R.raw.f33; break;
            case 34: resourceName = R.raw.f34; break;
            case 35: resourceName = R.raw.f35; break;
            case 36: resourceName = R.raw.f36; break;
            case 37: resourceName = R.raw.f37; break;
            case 38: resourceName = R.raw.f38; break;
            case 39: resourceName = R.raw.f39; break;
            case 40: resourceName = R.raw.f40; break;
            case 41: resourceName = R.raw.f41; break;
            case 42: resourceName = R.raw.f42; break;
            case 43: resourceName = R.raw.f43; break;
            case 44: resourceName = R.raw.f44; break;
            case 45: resourceName = R.raw.f45; break;
            case 46: resourceName = R.raw.f46; break;
            case 47: resourceName = R.raw.f47; break;
            case 48: resourceName = R.raw.f48; break;
            case 49: resourceName = R.raw.f49; break;
            case 50: resourceName = R.raw.f50; break;
            case 51: resourceName = R.raw.f51; break;
            case 52: resourceName = R.raw.f52; break;
            case 53: resourceName = R.raw.f53; break;
            case 54: resourceName = R.raw.f54; break;
            case 55: resourceName = R.raw.f55; break;
            case 56: resourceName = R.raw.f56; break;
            case 57: resourceName = R.raw.f57; break;
            case 58: resourceName = R.raw.f58; break;
            case 59: resourceName = R.raw.f59; break;
            default: resourceName = 0; break;
        }

        return resourceName;
    }


    /**
     * Maps 0–59 to the matching m00–m59 clip id. Any value outside that range returns 0.
     */
    int GetResourceNameMale(int value)
    {
        int resourceName = 0;

        switch (value)
        {
            case 0:  resourceName = R.raw.m00; break;
            case 1:  resourceName = R.raw.m01; break;
            case 2:  resourceName = R.raw.m02; break;
            case 3:  resourceName = R.raw.m03; break;
            case 4:  resourceName = R.raw.m04; break;
            case 5:  resourceName = R.raw.m05; break;
            case 6:  resourceName = R.raw.m06; break;
            case 7:  resourceName = R.raw.m07; break;
            case 8:  resourceName = R.raw.m08; break;
            case 9:  resourceName = R.raw.m09; break;
            case 10: resourceName = R.raw.m10; break;
            case 11: resourceName = R.raw.m11; break;
            case 12: resourceName = R.raw.m12; break;
            case 13: resourceName = R.raw.m13; break;
            case 14: resourceName = R.raw.m14; break;
            case 15: resourceName = R.raw.m15; break;
            case 16: resourceName = R.raw.m16; break;
            case 17: resourceName = R.raw.m17; break;
            case 18: resourceName = R.raw.m18; break;
            case 19: resourceName = R.raw.m19; break;
            case 20: resourceName = R.raw.m20; break;
            case 21: resourceName = R.raw.m21; break;
            case 22: resourceName = R.raw.m22; break;
            case 23: resourceName = R.raw.m23; break;
            case 24: resourceName = R.raw.m24; break;
            case 25: resourceName = R.raw.m25; break;
            case 26: resourceName = R.raw.m26; break;
            case 27: resourceName = R.raw.m27; break;
            case 28: resourceName = R.raw.m28; break;
            case 29: resourceName = R.raw.m29; break;
            case 30: resourceName = R.raw.m30; break;
            case 31: resourceName = R.raw.m31; break;
            case 32: resourceName = R.raw.m32; break;
            case 33: resourceName = R.raw.m33; break;
            case 34: resourceName = R.raw.m34; break;
            case 35: resourceName = R.raw.m35; break;
            case 36: resourceName = R.raw.m36; break;
            case 37: resourceName = R.raw.m37; break;
            case 38: resourceName = R.raw.m38; break;
            case 39: resourceName = R.raw.m39; break;
            case 40: resourceName = R.raw.m40; break;
            case 41: resourceName = R.raw.m41; break;
            case 42: resourceName = R.raw.m42; break;
            case 43: resourceName = R.raw.m43; break;
            case 44: resourceName = R.raw.m44; break;
            case 45: resourceName = R.raw.m45; break;
            case 46: resourceName = R.raw.m46; break;
            case 47: resourceName = R.raw.m47; break;
            case 48: resourceName = R.raw.m48; break;
            case 49: resourceName = R.raw.m49; break;
            case 50: resourceName = R.raw.m50; break;
            case 51: resourceName = R.raw.m51; break;
            case 52: resourceName = R.raw.m52; break;
            case 53: resourceName = R.raw.m53; break;
            case 54: resourceName = R.raw.m54; break;
            case 55: resourceName = R.raw.m55; break;
            case 56: resourceName = R.raw.m56; break;
            case 57: resourceName = R.raw.m57; break;
            case 58: resourceName = R.raw.m58; break;
            case 59: resourceName = R.raw.m59; break;
            default: resourceName = 0; break;
        }

        return resourceName;
    }

}
