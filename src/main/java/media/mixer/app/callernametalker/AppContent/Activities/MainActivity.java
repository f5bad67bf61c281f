/*
 * Loads every setting from the private preferences file into the view whose resource id has the
 * same name, and writes them all back when Save is pressed. On Android M and later it also asks
 * for the phone, call-log, SMS and contacts permissions when it starts. The key arrays drive both
 * directions, so a key added to one of them needs a view with that id in activity_main.
 */
package media.mixer.app.callernametalker.AppContent.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import media.mixer.app.callernametalker.R;

/**
 * The start screen: shows every setting that the receivers and services read, saves them into the
 * shared preferences file "media.mixer.app.callernametalker", and asks for the permissions the
 * jobs need. Each view's id is named as its preference key.
 */
public class MainActivity extends Activity {

    static final String[] SWITCHES = {"SpeakCallerName", "SpeakUnKnownName", "FlashOnOff",
            "callerNameONOff", "smsOnOff", "unknownOnOffSMS", "FlashSMSOnOff"};
    static final String[] TEXTS = {"TextBeforeAnnouncement", "TextAfterAnnouncement",
            "TextUnKnownAnnouncement", "TextBeforeAnnouncementSms", "TextAfterAnnouncementSms",
            "TextUnKnownAnnouncementSms"};
    // The same defaults the services use, in the order of TEXTS.
    static final String[] TEXT_DEFAULTS = {"Hello Boss. You have Call From ", "Have a Nice Day ",
            "Some Body ", "Hello Boss. You have Message From ", "Have a Nice Day ", "Some Body "};
    /**
     * Integer settings; a missing one loads as 0 and is shown as the text "0".
     */
    static final String[] NUMBERS = {"RepeatTimes", "RepeatTimesSms"};

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("media.mixer.app.callernametalker", Context.MODE_PRIVATE);

        for (String key : SWITCHES) {
            ((Switch) view(key)).setChecked(prefs.getBoolean(key, false));
        }
        // Indexed loop because TEXT_DEFAULTS pairs with TEXTS by position, so both arrays must
        // keep the same length and order.
        for (int i = 0; i < TEXTS.length; i++) {
            ((EditText) view(TEXTS[i])).setText(prefs.getString(TEXTS[i], TEXT_DEFAULTS[i]));
        }
        for (String key : NUMBERS) {
            ((EditText) view(key)).setText(String.valueOf(prefs.getInt(key, 0)));
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Runtime permission prompts exist only from Android M; older versions grant at install,
        // so nothing is asked there. Request code 1 is not read anywhere in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_CONTACTS}, 1);
        }
    }

    private void save() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SWITCHES) {
            editor.putBoolean(key, ((Switch) view(key)).isChecked());
        }
        for (String key : TEXTS) {
            editor.putString(key, ((EditText) view(key)).getText().toString());
        }
        for (String key : NUMBERS) {
            String number = ((EditText) view(key)).getText().toString();
            // An empty field saves 0; any other text goes through Integer.parseInt, so text such
            // as "2a" throws NumberFormatException out of the click.
            editor.putInt(key, number.isEmpty() ? 0 : Integer.parseInt(number));
        }
        // apply updates the in-memory values at once and writes the file later, so readers of the
        // same preferences in this process see the change immediately.
        editor.apply();
    }

    private View view(String key) {
        // Resolves a preference key to the view id of the same name at run time, which lets the
        // arrays above replace per-view code; an unknown name gives id 0.
        return findViewById(getResources().getIdentifier(key, "id", getPackageName()));
    }
}
