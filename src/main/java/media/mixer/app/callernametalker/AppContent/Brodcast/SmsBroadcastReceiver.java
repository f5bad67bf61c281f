/*
 * Catches incoming SMS broadcasts and, only while the stored call state is idle, joins the message
 * parts and passes the sender and text to SmsReadingServices. The call state comes from the
 * preference kept by CallBroadcastReceiver, so messages that arrive during a ringing or answered
 * call are dropped.
 */
package media.mixer.app.callernametalker.AppContent.Brodcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import media.mixer.app.callernametalker.AppContent.Services.SmsReadingServices;

public class SmsBroadcastReceiver extends BroadcastReceiver {


    String senderNum;
    String message;

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = context.getSharedPreferences(
                "media.mixer.app.callernametalker", Context.MODE_PRIVATE);


        // A missing key defaults to idle, so messages are read even before any call has been seen.
        if(prefs.getString("TelephonyManager","EXTRA_STATE_IDLE").equals("EXTRA_STATE_IDLE")) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                try {
                    // If the extras hold no "pdus" array, the loop below throws on the null array
                    // and the catch logs it without starting the service.
                    Object[] smsextras = (Object[]) extras.get("pdus");

                    // A long message arrives as several parts; their bodies are joined in order.
                    for (int i = 0; i < smsextras.length; i++) {
                        SmsMessage smsmsg = SmsMessage.createFromPdu((byte[]) smsextras[i]);

                        // Each part carries the sender, so the value left after the loop is the
                        // one from the last part.
                        senderNum = smsmsg.getDisplayOriginatingAddress();

                        // Starting afresh at i == 0 keeps text from an earlier broadcast out of
                        // the new message; for example, parts "Hel" and "lo" give "Hello".
                        message = i == 0 ? smsmsg.getDisplayMessageBody() : message + smsmsg.getDisplayMessageBody();
                    }

                    Intent intentService = new Intent(context, SmsReadingServices.class);
                    intentService.putExtra("Number", senderNum);
                    intentService.putExtra("Message", message);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        context.startForegroundService(intentService);
                    }else{
                        context.startService(intentService);
                    }
                } catch (Exception e) {
                    Log.e("SmsReceiver", "Exception smsReceiver" + e);

                }
            }
        }
    }


}
