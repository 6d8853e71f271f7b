/*
 * Turns each PDU of the broadcast into an SmsMessage and searches its body for a run of at least
 * four digits. The first match in any part is fired as an OnSMSReceivedEvent through
 * GlobalEventManager, and that ends the scan.
 */
package com.ixrero.vkchat.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.ixrero.mtproto.engine.GlobalEventManager;
import com.ixrero.vkchat.event.OnSMSReceivedEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the sign-in code, the first run of digits, from an incoming SMS and posts it on the bus,
 * where the sign-up screen fills it in.
 */
public class SMSReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(SMSReceiver.class);
    /**
     * Matches four or more digits in a row: in "Code 12, use 34567" the match is 34567, since 12
     * is too short.
     */
    private static final Pattern code = Pattern.compile("[0-9]{4,}");

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // With no extras or no "pdus" entry the broadcast carries no messages, so nothing is done.
        Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
        if (pdus == null) {
            return;
        }
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
            if (message == null || message.getMessageBody() == null) {
                continue;
            }
            Matcher matcher = code.matcher(message.getMessageBody());
            if (matcher.find()) {
                logger.debug("code from sms: {}", matcher.group());
                GlobalEventManager.fire(new OnSMSReceivedEvent(matcher.group()));
                // Only one code is fired per broadcast; later parts are not read.
                return;
            }
        }
    }
}
