/*
 * Listens for phone-state broadcasts, stores the latest call state in shared preferences and
 * starts or stops CallerNameTalkingServices to match. A ringing call starts the service with the
 * caller's number, and going off-hook or idle stops it. The stored value under the key
 * "TelephonyManager" is also read by SmsBroadcastReceiver, which reads messages only while it
 * holds EXTRA_STATE_IDLE.
 */
package media.mixer.app.callernametalker.AppContent.Brodcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import media.mixer.app.callernametalker.AppContent.Services.CallerNameTalkingServices;

public class CallBroadcastReceiver extends BroadcastReceiver {

    SharedPreferences prefs;
    String incomingNumber;
    String state;
    TextToSpeech tts;
    Context context;


    Intent startCallerNameTalkingServices;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            prefs = context.getSharedPreferences(
                    "media.mixer.app.callernametalker", Context.MODE_PRIVATE);

            // A broadcast without EXTRA_STATE leaves state null, so the equals calls below throw
            // and the catch at the end logs it.
            state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            incomingNumber = intent
                    .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // Serves like a flag maintainer to check if the number
            // comes from phone/message :)
            // Normally this will always be
            // EXTRA_STATE_RINGING before anything comes


            if ((state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                    && prefs.getString("TelephonyManager",
                    "EXTRA_STATE_IDLE").equals("EXTRA_STATE_IDLE")) {

                //Commit Latest State
                prefs.edit().putString("TelephonyManager", "EXTRA_STATE_RINGING").apply();

                // Reached only when the stored state is idle or unset, since the default is
                // EXTRA_STATE_IDLE, so a repeated ringing broadcast before the call is answered or
                // ended does not start the service a second time.
                startCallerNameTalkingServices = new Intent(context, CallerNameTalkingServices.class);
                startCallerNameTalkingServices.putExtra("Number", incomingNumber);
                // Start Service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a start from the background must use startForegroundService,
                    // and the service then has to call startForeground, which its onCreate does.
                    context.startForegroundService(startCallerNameTalkingServices);
                } else {
                    context.startService(startCallerNameTalkingServices);
                }
            }
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                //Commit Latest State
                prefs.edit().putString("TelephonyManager", "EXTRA_STATE_OFFHOOK").apply();
                // Stop Service
                Intent mIntent = new Intent(context, CallerNameTalkingServices.class);
                // Answering ends the announcement, and the stored OFFHOOK value keeps SMS reading
                // off for the rest of the call.
                context.stopService(mIntent);

            }
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                //Commit Latest State
                prefs.edit().putString("TelephonyManager", "EXTRA_STATE_IDLE").apply();
                // Stop Service
                Intent mIntent = new Intent(context, CallerNameTalkingServices.class);
                // Writing idle back lets the next ring start the service again and lets SMS
                // messages be read.
                context.stopService(mIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
