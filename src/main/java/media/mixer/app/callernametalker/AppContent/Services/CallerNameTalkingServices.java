/*
 * Foreground service that announces an incoming caller by speech, building the phrase from texts
 * in shared preferences and the contact name found for the "Number" extra. onStartCommand looks up
 * the name, assembles the phrase and hands it to a TextToSpeech engine once that engine has
 * initialised. If that setup throws and the flash option is on, a Handler loop toggles the camera
 * flash every 100 ms instead. The flash helpers share isFlashOn and mCamera, using the camera2
 * torch API from Android M and the older Camera API or DroidLED below it, and onDestroy shuts down
 * both speech and the flash loop.
 */
package media.mixer.app.callernametalker.AppContent.Services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import media.mixer.app.callernametalker.AppContent.Utilutes.DroidLED;

public class CallerNameTalkingServices extends Service {


    private String mContactName;
    private TextToSpeech tts;
    private AudioManager audioManager;
    private String txt;
    /**
     * Holds whether the flash was last switched on; the blink loop reads it to pick the next
     * toggle and onDestroy reads it to decide whether to switch off.
     */
    private boolean isFlashOn;
    private boolean hasFlash;
    /**
     * Lower-cased once so the checks in FlashOn and FlashOff match "motorola" in any letter case.
     */
    String manuName = Build.MANUFACTURER.toLowerCase();

    /**
     * Created when the service object is built on the main thread, so posted blink steps run on
     * that thread.
     */
    final Handler h = new Handler();
    /**
     * Used only by the pre-M flash path: FlashOn opens it when it is null, and FlashOff releases
     * it and sets it back to null.
     */
    Camera mCamera;

    /**
     * The current blink step; it reposts itself, so onDestroy has to remove it to end the loop.
     */
    Runnable run ;
    CameraManager camManager;

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {

        super.onCreate();

        // A service started with startForegroundService from Android O must call startForeground
        // soon after, so the channel and an empty notification are set up here, before any
        // onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "Channel human readable title";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle("")
                    .setContentText("").build();
            startForeground(1, notification);
        }

        // Stops the service when the engine is not speaking; tts has to be assigned before this
        // runs.
        r = new Runnable()
        {
            @Override
            public synchronized void run()
            {
                if(!tts.isSpeaking()){
                    stopSelf();
                }
            }
        };

    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onCreate();

        if (intent != null && !intent.equals("")) {
            final SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "media.mixer.app.callernametalker", Context.MODE_PRIVATE);

            // With SpeakCallerName off nothing is announced, and the service keeps running until
            // the call receiver stops it.
            if (prefs.getBoolean("SpeakCallerName", false)) {

                // A refused contacts lookup counts as speech that cannot be set up.
                try {
                    // getContactName returns the number itself when no contact matches.
                    mContactName = getContactName(intent.getStringExtra("Number"), CallerNameTalkingServices.this);
                    if (!prefs.getBoolean("SpeakUnKnownName", false)) {

                        // An all-digit result longer than two characters is taken as an unmatched
                        // number and replaced by the unknown-caller text, unless SpeakUnKnownName
                        // is set; for example, "5551234" becomes "Some Body " by default.
                        if (mContactName != null && mContactName.matches("[0-9]+") && mContactName.length() > 2) {
                            mContactName = prefs.getString("TextUnKnownAnnouncement", "Some Body ");
                        }
                    }

                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Sets the system stream to volume index 2 with flags 0, so no volume panel is
                    // shown.
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, 0);
                    txt = prefs.getString("TextBeforeAnnouncement", "Hello Boss. You have Call From ") + mContactName;

                    String repeatText = "";
                    // The bound is inclusive, so the phrase appears RepeatTimes + 1 times; with
                    // RepeatTimes 2, three copies are joined with no separator, and the closing
                    // text is then added once.
                    for (int i = 0; i <= prefs.getInt("RepeatTimes", 0); i++) {
                        repeatText = repeatText + txt;

                    }
                    txt = repeatText + prefs.getString("TextAfterAnnouncement", "Have a Nice Day ");

                    // Speaking waits for onInit because the engine cannot speak before it has
                    // initialised; QUEUE_FLUSH drops anything still queued.
                    tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {

                            if (status != TextToSpeech.ERROR) {
                                tts.setLanguage(Locale.UK);
                                // The four-argument speak overload exists from Lollipop, and older
                                // releases take the three-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, null);
                                } else {
                                    tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
                                }

                            }
                        }
                    });

                } catch (Exception e) {

                    // Flash blinking is only started when the speech setup fails
                    if (prefs.getBoolean("FlashOnOff", false)) {
                        try{
                        // Shows a toast and leaves the flash alone when the device reports no
                        // camera flash feature.
                        if (!flashPresent()) {
                            Toast.makeText(getApplicationContext(), "Device does not Support Flash", Toast.LENGTH_SHORT).show();
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                // Toggles the torch and posts itself again, giving 100 ms on and
                                // 100 ms off until onDestroy removes it.
                                run = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFlashOn) {
                                            FlashOffApi23(true);
                                        } else {
                                            FlashOnApi23(true);
                                        }
                                        h.postDelayed(run, 100);

                                    }
                                };

                                h.postDelayed(run, 100);

                            } else {

                                // The same 100 ms toggle loop, driven by the older Camera-based
                                // helpers.
                                run = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFlashOn) {
                                            FlashOff(true);
                                        } else {
                                            FlashOn(true);
                                        }
                                        h.postDelayed(run, 100);

                                    }
                                };

                                h.postDelayed(run, 100);

                            }

                         }
                        }catch (Exception e1){
                            return START_STICKY;
                        }
                    }
                }


            }

        }
        // Every path returns START_STICKY, so the system may recreate the service with a null
        // intent, which the check at the top skips.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
        // tts is still null here if speech was never set up; otherwise the engine is stopped and
        // its resources freed.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Switches off through the same API family the blink loop used, chosen by the same version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (isFlashOn) {
                FlashOffApi23(true);
            }
        } else {
            if (isFlashOn) {
                FlashOff(true);
            }
        }
        // Removing the pending step ends the blink loop, which would otherwise keep toggling the
        // flash after the service is gone.
        h.removeCallbacks(run);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    private String getContactName(String phoneNumber, Context context) {
        // The number is URI-encoded and appended to the PhoneLookup filter URI, and DISPLAY_NAME
        // is read from the first matching row only.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.HAS_PHONE_NUMBER};
        String contactName = "";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

            }
            cursor.close();
        }
        // An empty result, from a null cursor or no row, falls back to the phone number, which
        // onStartCommand then tests for digits only.
        return contactName.equals("") ? phoneNumber : contactName;
    }

private Runnable r ;


    //Region Torch Work

    private  Boolean flashPresent(){
        // The result is kept in hasFlash as well as returned.
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (hasFlash) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * isFlashOn is set before the torch call, so the blink loop keeps alternating even when the
     * camera call fails; the first id from getCameraIdList is the camera whose torch is switched.
     */
    @SuppressLint("NewApi")
    private void FlashOnApi23( Boolean flashStatus){
        isFlashOn = true;
        camManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        String cameraId = null;
        try {
            cameraId = camManager.getCameraIdList()[0];
            camManager.setTorchMode(cameraId, true);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of FlashOnApi23 that switches the torch of the first listed camera off.
     */
    @SuppressLint("NewApi")
    private void FlashOffApi23( Boolean flashStatus){

        isFlashOn = false;
        camManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        String cameraId = null;
        try {
            cameraId = camManager.getCameraIdList()[0];
            camManager.setTorchMode(cameraId, false);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void FlashOn( Boolean flashStatus) {

        isFlashOn = true;

        // On Motorola devices the LED is driven through DroidLED and mCamera is not used.
        if (manuName.contains("motorola")) {
            try {
                DroidLED led = new DroidLED();
                led.enable(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // A camera that is already held is left as it is, so calling this again without
            // FlashOff changes nothing.
            if (mCamera == null) {

                try {
                    mCamera = Camera.open(); // attempt to get a Camera instance
                    try {
                        // A preview needs a target surface, so a SurfaceTexture with texture name
                        // 0 is attached before startPreview.
                        mCamera.setPreviewTexture(new SurfaceTexture(0));
                    } finally {
                        // The torch is set up whether or not the texture could be set.
                        if (mCamera != null) {
                            final Camera.Parameters p = mCamera.getParameters();
                            final List<String> flashModes = p.getSupportedFlashModes();
                            if (flashModes == null) {
                                // When no flash modes are reported, the camera stays open in
                                // mCamera until FlashOff releases it.
                                return;
                            } else {

                                // isFlashOn was set true at the top of the method, so this step
                                // runs every time: the mode is first set to off and the preview
                                // started.
                                if (isFlashOn) {
                                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                    mCamera.setParameters(p);
                                    mCamera.startPreview();
                                }

                                // Because the mode was just set to off, this test passes; torch
                                // mode is used when supported, otherwise FLASH_MODE_ON together
                                // with an autofocus run.
                                if (!Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) {
                                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {

                                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                        mCamera.setParameters(p);

                                    } else {

                                        p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                        mCamera.setParameters(p);
                                        try {

                                            mCamera.autoFocus(new Camera.AutoFocusCallback() {

                                                public void onAutoFocus(boolean success, Camera camera) {


                                                    // Marks the flash off once autofocus completes, so
                                                    // the blink loop's next step takes the FlashOn
                                                    // branch.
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
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void FlashOff( Boolean flashStatus) {

        isFlashOn = false;

        // The Motorola path switches the LED off through DroidLED and leaves mCamera untouched.
        if (manuName.contains("motorola")) {
            try {
                DroidLED led = new DroidLED();
                led.enable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mCamera != null) {
                isFlashOn = false;
                mCamera.stopPreview();
                mCamera.stopPreview();
                // Releasing the camera and clearing mCamera lets the next FlashOn open it afresh,
                // so each blink cycle opens and releases the camera.
                mCamera.release();
                mCamera = null;

            }
        }
    }
}
