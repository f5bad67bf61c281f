/*
 * Robolectric tests of the call announcement: each test builds a Phone, sends ringing, off-hook
 * and idle broadcasts through it, and checks what CallerNameTalkingServices says, whether it is
 * running, its speech engine and the torch. setUp grants READ_CONTACTS and turns SpeakCallerName
 * on, so each test changes only the setting it is about.
 */
package media.mixer.app.callernametalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import media.mixer.app.callernametalker.AppContent.Services.CallerNameTalkingServices;

@RunWith(RobolectricTestRunner.class)
public class CallAnnouncementTest {

    /** The audio service of a phone in Do Not Disturb, which refuses the volume change. */
    @Implements(AudioManager.class)
    public static class DoNotDisturbAudioManager extends ShadowAudioManager {
        @Implementation
        protected void setStreamVolume(int streamType, int index, int flags) {
            throw new SecurityException("Not allowed to change Do Not Disturb state");
        }
    }

    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        phone.settings.edit().putBoolean("SpeakCallerName", true).apply();
    }

    @Test
    public void ringingCallFromContactSaysTheName() {
        phone.settings.edit().putInt("RepeatTimes", 1).apply();
        phone.addContact("5551234", "Alice");

        phone.ring("5551234");

        // With RepeatTimes 1 the greeting and name come twice, then the closing text once, all in
        // one utterance; no space separates the name from what follows.
        assertEquals(List.of("Hello Boss. You have Call From AliceHello Boss. You have Call From Alice"
                + "Have a Nice Day "), phone.spoken());
        CallerNameTalkingServices service = phone.service(CallerNameTalkingServices.class);
        // Calls use foreground notification id 1, while the SMS service uses 2.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void unknownNumberIsSaidAsSomeBodyUnlessSpeakUnKnownName() {
        // With SpeakUnKnownName off the first ring says "Some Body "; hanging up ends that service
        // before the second ring, which says the bare number.
        phone.ring("5550000");
        phone.hangUp();
        phone.settings.edit().putBoolean("SpeakUnKnownName", true).apply();
        phone.ring("5550000");

        assertEquals(List.of("Hello Boss. You have Call From Some Body Have a Nice Day ",
                "Hello Boss. You have Call From 5550000Have a Nice Day "), phone.spoken());
    }

    @Test
    public void answeringTheCallStopsTheAnnouncement() {
        phone.ring("5551234");
        // Taken before answering so that the checks below look at the engine this ring created.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();

        phone.answer();

        assertNull(phone.service(CallerNameTalkingServices.class));
        assertTrue(shadowOf(engine).isStopped());
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    @Config(shadows = DoNotDisturbAudioManager.class)
    public void refusedSpeechBlinksTheTorchUntilTheCallEnds() {
        phone.settings.edit().putBoolean("FlashOnOff", true).apply();
        phone.ring("5551234");
        // With no flash feature declared, the refused speech shows this toast in place of
        // blinking.
        assertEquals("Device does not Support Flash", ShadowToast.getTextOfLatestToast());
        phone.hangUp();

        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = phone.app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        phone.ring("5551234");
        // While the call rings the torch flips every 100 ms: on, off, on.
        phone.waitMs(100);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        phone.waitMs(100);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        phone.waitMs(100);
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        phone.hangUp();
        // Half a second after hanging up the torch is off and the service has stopped, and nothing
        // was ever spoken.
        phone.waitMs(500);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertNull(phone.service(CallerNameTalkingServices.class));
        assertTrue(phone.spoken().isEmpty());
    }

    @Test
    public void refusedContactsLookupLeavesTheCallSilentWithoutACrash() {
        // The contacts provider throws SecurityException without READ_CONTACTS; the service stays
        // running and silent instead of crashing.
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_CONTACTS);

        phone.ring("5551234");

        assertTrue(phone.spoken().isEmpty());
        assertNotNull(phone.service(CallerNameTalkingServices.class));
    }

    @Test
    public void nothingIsSaidWithSpeakCallerNameOff() {
        // With the master switch off, even a known contact is not announced.
        phone.settings.edit().putBoolean("SpeakCallerName", false).apply();

        phone.ring("5551234");

        assertTrue(phone.spoken().isEmpty());
    }
}
