/*
 * Reads an incoming text message aloud and, when that fails, can blink the camera flash instead.
 * onStartCommand reads settings from the app's private preferences, resolves the sender through
 * the contacts and builds the spoken text in txt. It then hands txt to a TextToSpeech engine whose
 * utterance listener stops the service when speech finishes. A receiver registered on each start
 * silences speech and stops the service on any volume change. onDestroy undoes all of it: it
 * unregisters the receiver, drops audio focus, shuts the engine, turns the torch off and cancels
 * the pending blink step.
 */
package media.mixer.app.callernametalker.AppContent.Services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import media.mixer.app.callernametalker.AppContent.Utilutes.DroidLED;

public class SmsReadingServices extends Service {
    /**
     * Created when the service is constructed, so the blink steps and the delayed stop are posted
     * to that thread's looper.
     */
    final Handler handler = new Handler();
    /**
     * Blink step counter, reset to 0 before each sequence. The API 23+ runnable stops at 8 (nine
     * toggles), the older one at 4 (five toggles).
     */
    public int i = 0;
    CameraManager camManager;
    Camera mCamera;
    /**
     * Lower-cased manufacturer, checked for "motorola" to choose the DroidLED path in FlashOn and
     * FlashOff.
     */
    String manuName = Build.MANUFACTURER.toLowerCase();
    Runnable run;
    /**
     * Last stream volume seen by the receiver, starting at 0.
     */
    int volumePrev = 0;
    private boolean hasFlash;
    /**
     * Flash state kept by this class, not read back from hardware; the blink runnables toggle on
     * it and onDestroy reads it.
     */
    private boolean isFlashOn;
    private AudioManager audioManager;
    /**
     * Created on the first start and reused on later starts while the service lives.
     */
    private TextToSpeech tts;
    /**
     * Spoken text; the first-start onInit callback reads it when the engine finishes initialising,
     * after onStartCommand has returned.
     */
    private String txt;
    /**
     * Incremented once per start with announcements enabled, and again when the flash path is
     * taken.
     */
    private int checkNullStart = 0;
    private Runnable stopCheck;
    /**
     * Registered in onStartCommand and unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hidden platform action, matched by its literal string; the stream value extra
            // carries the new volume.
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                int streamValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                // Both branches abandon focus and shut the engine, so a volume change in either
                // direction ends the announcement.
                if (volumePrev < streamValue) {
                    if (audioManager != null) {
                        audioManager.abandonAudioFocus(null);
                    }
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                } else {
                    if (audioManager != null) {
                        audioManager.abandonAudioFocus(null);
                    }
                    if (tts != null) {
                        tts.stop();
                        tts.shutdown();
                    }
                }
                volumePrev = streamValue;
                // Stopping leads to onDestroy, which repeats this cleanup and also turns off the
                // torch.
                stopSelf();
            }
        }
    };

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        // From Android O a notification needs a channel. The service posts an empty-text
        // notification on it with id 2 and runs in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_02";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build();

            startForeground(2, notification);
        }

        stopCheck = new Runnable() {
            @Override
            public synchronized void run() {

                if (tts.isSpeaking()) {

                } else {
                    stopSelf();
                }
            }
        };

    }

    @SuppressLint("WrongConstant")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // Every setting below comes from this file; each default applies when its key was never
        // written.
        final SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("media.mixer.app.callernametalker", Context.MODE_PRIVATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

        // Registered before any branch, so onDestroy can always unregister it.
        this.registerReceiver(this.broadcastReceiver, intentFilter);


        Log.i("CALLBACK", ">>>>>>>>>>>>>>>>>>1");
        // Nothing is announced unless "callerNameONOff" is set; the default is false, so a fresh
        // install stays silent and the service stops at once.
        if (sharedPreferences.getBoolean("callerNameONOff", false)) {
            checkNullStart = checkNullStart + 1;


            // A sticky restart can deliver a null intent; then nothing is spoken and the service
            // keeps running.
            if (intent != null) {
                // Any exception in this block lands in the catch below, for example a
                // NullPointerException from a missing Number or Message extra, or a failed
                // contacts query. The catch is the only place the flash blink starts.
                try {
                    Log.i("CALLBACK", ">>>>>>>>>>>>>>>>>>2intentttt");
                    String sender = intent.getStringExtra("Number");
                    String message = intent.getStringExtra("Message");

                    //Look up the sender number in the contacts; use the name if found, otherwise the number itself
                    if (sender != null) {
                        // Returns the contact's display name, or the number unchanged when no
                        // contact matches.
                        sender = getContactName(sender);
                    }

                    // Unless "unknownOnOffSMS" is set, an unmatched all-digit sender is replaced
                    // by the configured phrase. For example, "98765" becomes "Some Body ", while
                    // "+4412345" keeps its plus sign, fails the pattern and is read as is.
                    if (!sharedPreferences.getBoolean("unknownOnOffSMS", false)) {
                        if (sender.matches("[0-9]+") && sender.length() > 2) {
                            sender = sharedPreferences.getString("TextUnKnownAnnouncementSms", "Some Body ");
                        }
                    }


                    //Message reading and number or name reading distiction
                    if (sharedPreferences.getBoolean("smsOnOff", false)) {
                        // Prefix, sender, a fixed separator, then the message body.
                        txt = sharedPreferences.getString("TextBeforeAnnouncementSms", "Hello Boss. You have Message From ") + sender + ":  Message is : " + message.toString();

                        if (sharedPreferences.getInt("RepeatTimesSms", 0) > 0) {
                            String repeatText = "";
                            // The loop runs from 0 through the setting inclusive: RepeatTimesSms =
                            // 2 gives three copies, and 0 skips the loop and leaves one.
                            for (int r = 0; r <= sharedPreferences.getInt("RepeatTimesSms", 0); r++) {
                                repeatText = repeatText + txt;
                            }
                            txt = repeatText;
                        }

                        // The suffix is added once, after the repeats.
                        txt = txt + sharedPreferences.getString("TextAfterAnnouncementSms", "Have a Nice Day ");

                    } else {
                        // Without "smsOnOff" only the sender is announced, never the body.
                        txt = sharedPreferences.getString("TextBeforeAnnouncementSms", "Hello Boss. You have Message From ") + sender;


                        if (sharedPreferences.getInt("RepeatTimesSms", 0) > 0) {
                            String repeatText = "";
                            for (int r = 0; r <= sharedPreferences.getInt("RepeatTimesSms", 0); r++) {
                                repeatText = repeatText + txt;
                            }
                            txt = repeatText;
                        }

                        txt = txt + sharedPreferences.getString("TextAfterAnnouncementSms", "Have a Nice Day ");

                    }


                    // On the first start, speech begins in onInit once the engine is ready, in UK
                    // English with utterance id "2", and no audio focus is requested. Later starts
                    // take the else branch.
                    if (tts == null) {
                        Log.i("CALLBACK", ">>>>>>>>>>>>>>>>>>2tts");
                        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                if (status != TextToSpeech.ERROR) {
                                    //if there is no error then set language
                                    tts.setLanguage(Locale.UK);
                                    tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, "2");
                                }
                            }
                        });



                        // Set right after construction, so onDone for the first utterance stops
                        // the service, and onDestroy releases everything.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onDone(String s) {
                                Log.i("CALLBACK", ">>>>>>>>>>>>>>>>>>>>>>8Done" + s);
                                getApplicationContext().stopService(new Intent(getApplicationContext(),
                                        SmsReadingServices.class));
                                stopSelf();
                            }

                            @Override
                            public void onError(String s) {
                                Log.i("CALLBACK", ">>>>>>>>>>>>>>>>>>5error");
                            }

                            @Override
                            public void onStart(String s) {
                                Log.i("CALLBACK", ">>>>>>>>>>>>>>>>>>4start");
                            }
                        });
                    } else {

                        // Transient focus on the music stream; it is abandoned in the receiver and
                        // in onDestroy.
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, "UniqueID");
                        else
                            tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, "UniqueID");


                        // Replaces the listener installed on the first start; the speech already
                        // queued reports to whichever listener is set when its callbacks fire.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onDone(String s) {
                                Log.i("CALLBACK", ">>>>>>>>>>>>>>>>>>>>>>8Done" + s);
                                getApplicationContext().stopService(new Intent(getApplicationContext(),
                                        SmsReadingServices.class));

                                stopSelf();
                            }

                            @Override
                            public void onError(String s) {
                                Log.i("CALLBACK", ">>>>>>>>>>>>>>>>>>55error");
                            }

                            @Override
                            public void onStart(String s) {
                                Log.i("CALLBACK", ">>>>>>>>>>>>>>>>>>44start");
                            }
                        });

                    }

                } catch (Exception e) {
                    // The flash fallback runs only when "FlashSMSOnOff" is set; otherwise the
                    // service stops.
                    if (sharedPreferences.getBoolean("FlashSMSOnOff", false)) {
                        checkNullStart = checkNullStart + 1;
                        try {
                            if (flashPresent()) {
                                // Resets the step counter shared with the runnable, which may
                                // still hold a count from an earlier sequence.
                                i = 0;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // With the flash initially off, the nine toggles at 200 ms
                                    // intervals go on, off and so on, ending on at about 1.8 s.
                                    // The final branch then turns it off, giving five flashes.
                                    run = new Runnable() {
                                        public void run() {
                                            if (isFlashOn) {
                                                FlashOffApi23(true);
                                            } else {
                                                FlashOnApi23(true);
                                            }
                                            // The runnable re-posts itself by its field name run,
                                            // so onDestroy can cancel the pending step with
                                            // removeCallbacks(run).
                                            if (i != 8) {
                                                i++;
                                                handler.postDelayed(run, 200);
                                            } else {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    if (isFlashOn) {
                                                        FlashOffApi23(true);
                                                    }
                                                } else {
                                                    if (isFlashOn)
                                                        FlashOff(true);
                                                }
                                            }
                                        }
                                    };
                                    handler.postDelayed(run, 200);


                                } else {
                                    // Before API 23 the Camera API is used. Five toggles end on,
                                    // and the final off gives three flashes; each off releases the
                                    // camera, so each on reopens it.
                                    run = new Runnable() {
                                        public void run() {
                                            if (isFlashOn) {
                                                FlashOff(true);
                                            } else {
                                                FlashOn(true);
                                            }
                                            if (i != 4) {
                                                i++;
                                                handler.postDelayed(run, 200);
                                            } else {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    if (isFlashOn) {
                                                        FlashOffApi23(true);
                                                    }
                                                } else {
                                                    if (isFlashOn)
                                                        FlashOff(true);
                                                }
                                            }
                                        }
                                    };
                                    handler.postDelayed(run, 200);
                                }

                                // Ends the service 5 s after the blink starts, whatever the step
                                // count; onDestroy then forces the torch off.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopSelf();
                                    }
                                }, 5000);


                            } else {
                                // Without a flash the toast is shown and the service keeps
                                // running.
                                Toast.makeText(getApplicationContext(), "Device does not Support Flash", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception en) {

                            if (checkNullStart == 0) {
                                stopSelf();
                            }


                            Log.i("CALLBACK", ">>>>>>>>>>>>>>>>>>4Endddddd");
                            // Returns early from the catch; the service is sticky, like the normal
                            // return.
                            return START_STICKY;
                        }
                    } else {
                        stopSelf();
                    }
                }


            }

        } else {
            // Announcements are switched off, so the service stops at once.
            stopSelf();
        }
        // START_STICKY lets the system recreate the service after it is killed, calling this
        // method again with a null intent.
        return START_STICKY;
    }




    @Override
    public void onDestroy() {
        this.unregisterReceiver(broadcastReceiver);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }


        // Turns off a torch left on by a blink still in progress, using the API matching the one
        // that turned it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isFlashOn) {
                FlashOffApi23(true);
            }
        } else {
            if (isFlashOn)
                FlashOff(true);
        }

        handler.removeCallbacks(run);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    /**
     * Looks up a number through ContactsContract.PhoneLookup and returns the first matching
     * display name. If the query gives no cursor or no rows, the input number comes back
     * unchanged.
     */
    private String getContactName(final String phoneNumber) {

        // Uri.encode escapes characters such as '+' so the number stays one path segment of the
        // filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName = null;
        // Querying contacts needs the READ_CONTACTS permission; a SecurityException here
        // propagates to the caller's catch block.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return phoneNumber;
        }

        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return contactName == null ? phoneNumber : contactName;
    }


    /**
     * Stores the feature check in hasFlash and returns the same value boxed.
     */
    private Boolean flashPresent() {
        hasFlash = getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (hasFlash) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressLint("NewApi")
    private void FlashOnApi23(Boolean isThroughPowerButton) {
        // The flag is set before the call, so a CameraAccessException still leaves isFlashOn true.
        isFlashOn = true;

        camManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

        try {
            // setTorchMode (API 23+) is driven on the first camera id the CameraManager lists.
            String cameraId = camManager.getCameraIdList()[0];

            camManager.setTorchMode(cameraId, true);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("NewApi")
    private void FlashOffApi23(Boolean isThroughPowerButton) {
        // Cleared before the call, mirroring FlashOnApi23.
        isFlashOn = false;
        camManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = camManager.getCameraIdList()[0];
            camManager.setTorchMode(cameraId, false);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /*
     * Turning On flash
     */
    private void FlashOn(Boolean isThroughPowerButton) {
        // Set first; the block at the open step below relies on it already being true.
        isFlashOn = true;
        if (manuName.contains("motorola")) {
            try {
                new DroidLED().enable(true);

            } catch (Exception e) {

                e.printStackTrace();
            }
        } else {
            // Opens the camera only when none is held, so a second call before FlashOff does
            // nothing on this path.
            if (mCamera == null) {
                try {
                    mCamera = Camera.open();

                    try {
                        // A throwaway SurfaceTexture gives the preview a target; the finally block
                        // sets up the torch even if this throws.
                        mCamera.setPreviewTexture(new SurfaceTexture(0));
                    } finally {
                        // The torch is set up whether or not the texture could be set.
                        if (mCamera != null) {

                            Camera.Parameters params = mCamera.getParameters();
                            List<String> modes = params.getSupportedFlashModes();
                            // With no flash modes this returns with the camera still held in
                            // mCamera; FlashOff releases it.
                            if (modes == null) {
                                return;
                            }

                            // isFlashOn is already true here, so every open resets the mode to off
                            // and starts the preview before the torch is applied.
                            if (isFlashOn) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                mCamera.setParameters(params);
                                mCamera.startPreview();
                            }

                            String flashMode = params.getFlashMode();
                            if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                                // Turn on the flash
                                if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    mCamera.setParameters(params);
                                } else {
                                    params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                    mCamera.setParameters(params);
                                    try {
                                        mCamera.autoFocus(new Camera.AutoFocusCallback() {

                                            @Override
                                            public void onAutoFocus(boolean success, Camera camera) {
                                                isFlashOn = false;
                                            }
                                        });
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }

                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }

    }

    /*
     * Turning Off flash
     */
    private void FlashOff(Boolean isThroughPowerButton) {
        isFlashOn = false;
        // On Motorola devices only DroidLED is switched, and mCamera is left as it is.
        if (manuName.contains("motorola")) {
            try {
                new DroidLED().enable(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // Releasing and nulling mCamera lets the next FlashOn open the camera again.
            if (mCamera != null) {
                isFlashOn = false;
                mCamera.stopPreview();
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
    }
}
