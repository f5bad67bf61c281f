/*
 * Runs one scripted session of the app from command-line events. main passes the arguments through
 * a system property to the test method that Robolectric runs, runs only that method, prints
 * failure traces and exits with 0 or 1. run applies each argument to a Phone or to MainActivity's
 * views, echoes it after "> " and prints the log lines it caused. At the end it lets five seconds
 * pass so that delayed work finishes.
 */
package media.mixer.app.callernametalker;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import media.mixer.app.callernametalker.AppContent.Activities.MainActivity;

/**
 * Starts the app under Robolectric as a phone would, with its input on the command line (see the
 * README). It opens MainActivity, grants the permissions it asks for, enters each key=value setting
 * into the view with that id and presses Save. Then it delivers the events in order:
 * contact:NUMBER:NAME, ring:NUMBER, answer, hangup, sms:NUMBER:TEXT and volume. It prints each text
 * the app speaks and each service start and stop. JUnit only hosts it inside Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader, so the input goes by property.
        System.setProperty("phone.args", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(PhoneHost.class, "run"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Phone phone = new Phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Grants exactly what onCreate asked for, as a user accepting the prompt would.
        shadowOf(phone.app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int printed = 0;
        for (String arg : System.getProperty("phone.args").split("\n")) {
            // A limit of 3 keeps any later separators in the last part: "sms:5551234:Hi: there"
            // gives the text "Hi: there", and "RepeatTimes=2" gives a key and a value.
            String[] parts = arg.split("[=:]", 3);
            switch (parts[0]) {
                case "contact": phone.addContact(parts[1], parts[2]); break;
                case "ring": phone.ring(parts[1]); break;
                case "answer": phone.answer(); break;
                case "hangup": phone.hangUp(); break;
                case "sms": phone.sms(parts[1], parts[2]); break;
                // Any value after volume is ignored; the key always reports 1.
                case "volume": phone.volumeKey(1); break;
                default:
                    View view = activity.findViewById(
                            activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName()));
                    // A switch takes "true" as checked and any other text as unchecked; every
                    // other view is cast to EditText.
                    if (view instanceof CompoundButton) {
                        ((CompoundButton) view).setChecked(Boolean.parseBoolean(parts[1]));
                    } else {
                        ((EditText) view).setText(parts[1]);
                    }
                    // Saving after each setting writes it to the file before the next event, since
                    // the services read their settings there.
                    activity.findViewById(R.id.save).performClick();
            }
            System.out.println("> " + arg);
            // print returns the new log size, so each event prints only the lines it added.
            printed = print(phone, printed);
        }
        phone.waitMs(5000);
        print(phone, printed);
    }

    private static int print(Phone phone, int from) {
        phone.log.subList(from, phone.log.size()).forEach(System.out::println);
        return phone.log.size();
    }
}
