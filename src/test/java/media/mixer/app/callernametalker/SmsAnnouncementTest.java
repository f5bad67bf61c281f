/*
 * Robolectric tests of SMS reading: each test sends SMS broadcasts, call-state changes or a volume
 * change through a Phone, and checks what SmsReadingServices says, whether it is running, its
 * speech engine and the torch. setUp turns callerNameONOff and smsOnOff on and stores Bob as a
 * contact, so each test changes only what it is about.
 */
package media.mixer.app.callernametalker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

import media.mixer.app.callernametalker.AppContent.Services.SmsReadingServices;

@RunWith(RobolectricTestRunner.class)
public class SmsAnnouncementTest {

    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        phone.settings.edit().putBoolean("callerNameONOff", true).putBoolean("smsOnOff", true).apply();
        phone.addContact("5551234", "Bob");
    }

    @Test
    public void smsFromContactIsReadAloudAndTheServiceEnds() {
        phone.sms("5551234", "Hi there");

        // With smsOnOff on, the body follows the name after ":  Message is : ", and the closing
        // text ends the same utterance.
        assertEquals(List.of("Hello Boss. You have Message From Bob:  Message is : Hi thereHave a Nice Day "),
                phone.spoken());
        SmsReadingServices service = phone.service(SmsReadingServices.class);
        // SMS announcements use foreground notification id 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Ten milliseconds later the service has stopped itself after speaking.
        phone.waitMs(10);
        assertNull(phone.service(SmsReadingServices.class));
    }

    @Test
    public void longSmsInSeveralPartsIsReadWhole() {
        // The two PDU parts are joined in order before the message is read.
        phone.sms("5551234", "See you ", "at six");

        assertEquals(List.of("Hello Boss. You have Message From Bob:  Message is : See you at sixHave a Nice Day "),
                phone.spoken());
    }

    @Test
    public void unknownSenderIsSaidAsSomeBodyWithoutTheBodyWhenSmsOnOffIsOff() {
        // With smsOnOff off and unknownOnOffSMS never set, an unknown sender is said as "Some Body
        // " and the body is left out.
        phone.settings.edit().putBoolean("smsOnOff", false).apply();

        phone.sms("5550000", "Hi there");

        assertEquals(List.of("Hello Boss. You have Message From Some Body Have a Nice Day "), phone.spoken());
    }

    @Test
    public void volumeKeySilencesTheAnnouncementAndTheNextSmsIsRead() {
        phone.sms("5551234", "Hi there");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // The volume change stops and shuts down the engine and ends the service.
        phone.volumeKey(3);

        assertTrue(shadowOf(engine).isStopped());
        assertTrue(shadowOf(engine).isShutdown());
        assertNull(phone.service(SmsReadingServices.class));
        phone.sms("5551234", "Hi again");
        assertEquals("Hello Boss. You have Message From Bob:  Message is : Hi againHave a Nice Day ",
                phone.spoken().get(phone.spoken().size() - 1));
    }

    @Test
    public void secondSmsIsReadWhileTheFirstIsSpoken() {
        phone.sms("5551234", "Hi there");
        // The second SMS arrives while the first is still being spoken; both are said, in arrival
        // order.
        phone.sms("5551234", "Hi again");

        assertEquals(List.of("Hello Boss. You have Message From Bob:  Message is : Hi thereHave a Nice Day ",
                "Hello Boss. You have Message From Bob:  Message is : Hi againHave a Nice Day "), phone.spoken());
    }

    @Test
    public void repeatCountRepeatsTheMessageThenClosesOnce() {
        phone.settings.edit().putInt("RepeatTimesSms", 2).apply();

        phone.sms("5551234", "Hi");

        String message = "Hello Boss. You have Message From Bob:  Message is : Hi";
        // RepeatTimesSms 2 gives the message three times (the count plus one), then the closing
        // text once.
        assertEquals(List.of(message + message + message + "Have a Nice Day "), phone.spoken());
    }

    @Test
    public void smsThatCannotBeSpokenBlinksTheTorchNineTimes() {
        // Without READ_CONTACTS the contacts lookup is refused and the speech is never set up.
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_CONTACTS);
        phone.settings.edit().putBoolean("FlashSMSOnOff", true).apply();
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = phone.app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        phone.sms("5551234", "Hi there");
        List<Boolean> torch = new ArrayList<>();
        for (int step = 0; step < 10; step++) {
            // Sampled every 200 ms, the torch goes on and off four times and then stays off; the
            // service stays up past that and stops within a further three seconds.
            phone.waitMs(200);
            torch.add(shadowOf(cameras).getTorchMode("0"));
        }

        assertEquals(List.of(true, false, true, false, true, false, true, false, false, false), torch);
        assertTrue(phone.spoken().isEmpty());
        assertNotNull(phone.service(SmsReadingServices.class));
        phone.waitMs(3000);
        assertNull(phone.service(SmsReadingServices.class));
    }

    @Test
    public void smsIsNotReadWhileACallRings() {
        // A ringing call keeps the SMS service from starting at all, and that SMS is not read once
        // the call ends.
        phone.ring("5559999");
        phone.sms("5551234", "Hi there");
        assertNull(phone.service(SmsReadingServices.class));

        phone.hangUp();
        phone.sms("5551234", "Hi again");

        assertEquals(List.of("Hello Boss. You have Message From Bob:  Message is : Hi againHave a Nice Day "),
                phone.spoken());
    }

    @Test
    public void nothingIsSaidWithCallerNameONOffOffAndTheServiceEnds() {
        // With callerNameONOff off nothing is spoken and the service ends at once.
        phone.settings.edit().putBoolean("callerNameONOff", false).apply();

        phone.sms("5551234", "Hi there");

        assertTrue(phone.spoken().isEmpty());
        assertNull(phone.service(SmsReadingServices.class));
    }

    @Test
    public void smsThatCannotBeSpokenEndsTheServiceWhenTheFlashIsOff() {
        // Unlike the flash test above, with FlashSMSOnOff off a refused contacts lookup ends the
        // service instead of leaving it running.
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_CONTACTS);

        phone.sms("5551234", "Hi there");

        assertTrue(phone.spoken().isEmpty());
        assertNull(phone.service(SmsReadingServices.class));
    }
}
