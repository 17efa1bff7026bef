/*
 * Listens for incoming SMS and, while no "activate_code" preference is stored, looks for a
 * three-digit code in a message that mentions PingMe. The first code found is saved under
 * "activation_code" and rebroadcast with ACTIVATE_CODE to this app only.
 */
package com.valdedex.pingme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingMeSMSReceiver extends BroadcastReceiver {
    /**
     * Action of the internal broadcast; receivers read the code from the "activation_code" extra.
     */
    public static final String ACTIVATE_CODE = "com.valdedex.pingme.ACTIVATION_CODE";

    @Override
    public void onReceive(Context context, Intent intent) {

        final String code = SharedPreferencesHelper.getInstance(context).getPreferences().getString("activate_code", null);

        if (code == null) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A long SMS arrives as several PDUs. Their bodies are joined in order and the
                // search reruns on the joined text after each part, so "pingme" and a code in
                // different parts match once both have arrived.
                final Object[] pdus = (Object[]) bundle.get("pdus");
                final StringBuilder body = new StringBuilder();
                for (Object pdu : pdus) {
                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
                    if (sms != null) {
                        try {
                            String part = sms.getMessageBody();
                            if (part != null) {
                                body.append(part);
                            }
                            String msg = body.toString();

                            if (msg != null && msg.toLowerCase().contains("pingme")) {
                                // Takes the first run of three consecutive digits: "PingMe code
                                // 4821" yields "482".
                                Pattern p = Pattern.compile("[0-9]{3}");
                                Matcher m = p.matcher(msg);

                                if (m.find()) {
                                    String three_digit_number = m.group();

                                    SharedPreferencesHelper.getInstance(context).putPreference("activation_code", three_digit_number);

                                    Intent activateIntent = new Intent();
                                    activateIntent.setAction(ACTIVATE_CODE);
                                    // setPackage limits delivery of the broadcast to this app.
                                    activateIntent.setPackage(context.getPackageName());
                                    activateIntent.putExtra("activation_code", three_digit_number);
                                    context.sendBroadcast(activateIntent);
                                    // Stops after the first match, so later parts cannot send a
                                    // second code.
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            // An exception in one part is printed, and the next PDU is still
                            // processed.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
