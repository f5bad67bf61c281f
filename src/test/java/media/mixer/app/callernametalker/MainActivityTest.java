/*
 * Opens MainActivity under Robolectric, checks the default text and the four permissions it
 * requests in order, then edits views, presses Save and reads the preferences file back as the
 * services would.
 */
package media.mixer.app.callernametalker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import media.mixer.app.callernametalker.AppContent.Activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void saveWritesTheSettingsTheServicesRead() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText before = activity.findViewById(R.id.TextBeforeAnnouncement);
        assertEquals("Hello Boss. You have Call From ", before.getText().toString());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        ((Switch) activity.findViewById(R.id.SpeakCallerName)).setChecked(true);
        // Only some views change; the rest keep what onCreate loaded and are written back
        // unchanged.
        before.setText("Call from ");
        ((EditText) activity.findViewById(R.id.RepeatTimes)).setText("2");
        ((EditText) activity.findViewById(R.id.RepeatTimesSms)).setText("");
        // performClick runs the listener set in onCreate synchronously, so the file can be read
        // right after.
        activity.findViewById(R.id.save).performClick();

        SharedPreferences prefs = activity.getSharedPreferences("media.mixer.app.callernametalker", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("SpeakCallerName", false));
        assertEquals("Call from ", prefs.getString("TextBeforeAnnouncement", null));
        assertEquals(2, prefs.getInt("RepeatTimes", -1));
        // An empty number field is saved as 0 rather than left unset, so the -1 fallback here is
        // never returned.
        assertEquals(0, prefs.getInt("RepeatTimesSms", -1));
        // Never edited, yet stored: Save writes every key, so the default loaded in onCreate lands
        // in the file.
        assertEquals("Have a Nice Day ", prefs.getString("TextAfterAnnouncementSms", null));
    }
}
