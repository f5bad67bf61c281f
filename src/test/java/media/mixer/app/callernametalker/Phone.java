/*
 * Each broadcast method builds the intent Android would send and passes it to deliver, which calls
 * each matching receiver and then runServices. runServices creates or reuses a ServiceController
 * per started service, runs its start command, answers onInit for any new speech engine, copies
 * new speech into log through heard, and destroys services that were stopped or stopped
 * themselves. waitMs advances the main looper and then runs the same step, so delayed work in the
 * app can start or stop services too. log, running and engines are shared by all of these steps.
 */
package media.mixer.app.callernametalker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import contacts.ContactsStubProvider;

/**
 * Plays the phone's part around the app under Robolectric: it hands the phone's broadcasts to the
 * receivers registered for them, runs each service that the app starts and stops as Android would,
 * answers as the speech engine and lets time pass. It records what the app says and does.
 */
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    /** The app's settings, which the services read. */
    public final SharedPreferences settings =
            app.getSharedPreferences("media.mixer.app.callernametalker", Context.MODE_PRIVATE);
    /** Services started and stopped, and texts spoken, in order. */
    public final List<String> log = new ArrayList<>();
    /**
     * Running services keyed by class name, so a second start of the same service reuses its
     * instance, as on a phone.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /** Each speech engine the app made, with how many of its texts are recorded. */
    private final Map<TextToSpeech, Integer> engines = new LinkedHashMap<>();
    /**
     * Start ids grow across every start command of every service, beginning at 1.
     */
    private int startId;

    public Phone() {
        // Registers the provider under the contacts authority, so the app's queries on
        // ContactsContract URIs reach it.
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
    }

    public void addContact(String number, String name) {
        ContentValues values = new ContentValues();
        values.put(PhoneLookup.NUMBER, number);
        values.put(PhoneLookup.DISPLAY_NAME, name);
        app.getContentResolver().insert(PhoneLookup.CONTENT_FILTER_URI, values);
    }

    public void ring(String number) {
        callState(TelephonyManager.EXTRA_STATE_RINGING, number);
    }

    public void answer() {
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    }

    public void hangUp() {
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    private void callState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        deliver(intent);
    }

    /** An SMS from the number; a long one comes as several parts. */
    public void sms(String number, String... parts) {
        byte[][] pdus = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(number, parts[i]);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        // The format makes the platform's PDU parser read these bytes as GSM (3GPP).
        intent.putExtra("format", "3gpp");
        deliver(intent);
    }

    public void volumeKey(int volume) {
        Intent intent = new Intent("android.media.VOLUME_CHANGED_ACTION");
        intent.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume);
        deliver(intent);
    }

    /** Lets the time pass: queued speech callbacks and torch steps run. */
    public void waitMs(long ms) {
        // Runs every posted task whose time falls within ms, then handles services those tasks
        // started or stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        runServices();
    }

    /** Every text the app has spoken, in order. */
    public List<String> spoken() {
        List<String> texts = new ArrayList<>();
        for (String line : log) {
            if (line.startsWith("says: ")) {
                texts.add(line.substring("says: ".length()));
            }
        }
        return texts;
    }

    /** The running instance of the service, or null when it is not running. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    private void deliver(Intent intent) {
        // Receivers are called directly on the test thread, so when deliver returns every receiver
        // and every service it started has already run.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            receiver.onReceive(app, intent);
        }
        runServices();
    }

    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                running.put(name, controller);
                log.add("started " + name.substring(name.lastIndexOf('.') + 1));
            }
            // A new engine is found by comparing the last-created instance before and after the
            // start command; a start that reuses an existing engine adds nothing here.
            TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
            controller.withIntent(intent).startCommand(0, ++startId);
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (engine != before) {
                engines.put(engine, 0);
                // Answering onInit with SUCCESS right away lets the service begin speaking within
                // this same call.
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // Speech queued during the start command is logged before the next started service
            // runs, so log keeps the order of events.
            heard();
        }
        // stopService requests are handled first, then services that called stopSelf.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stop(intent.getComponent().getClassName());
        }
        // Iterates over a copy because stop removes entries from running.
        for (String name : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                stop(name);
            }
        }
    }

    private void stop(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        // A name that is not running, such as one stopped twice, is ignored.
        if (controller != null) {
            controller.destroy();
            log.add("stopped " + name.substring(name.lastIndexOf('.') + 1));
        }
    }

    private void heard() {
        for (Map.Entry<TextToSpeech, Integer> engine : engines.entrySet()) {
            // Each engine's recorded count marks where its new texts begin: with 3 spoken and 1
            // recorded, texts 2 and 3 are logged and the count becomes 3.
            List<String> texts = shadowOf(engine.getKey()).getSpokenTextList();
            for (String text : texts.subList(engine.getValue(), texts.size())) {
                log.add("says: " + text);
            }
            engine.setValue(texts.size());
        }
    }

    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GSM SMS-DELIVER PDU from the number, with the text as its UCS-2 body. */
    static byte[] pdu(String number, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no service centre address
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        out.write(number.length());
        out.write(0x81); // unknown type of number, ISDN numbering plan
        // Digits go out as swapped semi-octets, padded with F when the count is odd: 5551234
        // becomes 5551234F and then the bytes 0x55, 0x15, 0x32, 0xF4.
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00); // protocol identifier
        out.write(0x08); // UCS-2 data coding
        byte[] timestamp = {0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00};
        out.write(timestamp, 0, timestamp.length);
        // UCS-2 is written as big-endian UTF-16: "Hi there" gives 16 bytes, and that byte count
        // goes out as the user data length.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
