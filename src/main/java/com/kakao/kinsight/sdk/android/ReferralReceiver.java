/*
 * Turns an install-referrer broadcast into a JSON object and stores it as the "play_attribution"
 * value of the "info" table. onReceive first probes the intent extras. It then requires the
 * install-referrer action, a non-empty app key and a non-empty "referrer" extra. Only then does it
 * split the referrer into key/value pairs and write the result through the resolver inside a
 * transaction.
 */
package com.kakao.kinsight.sdk.android;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class ReferralReceiver extends BroadcastReceiver {
    public ReferralReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Touch the extras so a malformed bundle fails here rather than later
                extras.containsKey(null);
            }

        } catch (Exception e) {
            return;
        }

        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String appKey = DatapointHelper.getKinsightAppKeyOrNull(context);
            if (appKey == null || appKey.length() == 0) {
                return;
            }

            String referrer = intent.getStringExtra("referrer");
            if (referrer == null || referrer.length() == 0) {
                return;
            }

            // Pairs are split on "&" and then on "=", and a pair with no value maps to JSON null:
            // "utm_source=a&flag" gives {"utm_source":"a","flag":null}. For a repeated key the
            // last pair wins, and in "k=a=b" only "a" is kept.
            String[] params = referrer.split("&");
            final JSONObject jsonReferrer = new JSONObject();
            for (String param : params) {
                String[] keyValueIntentExtras = param.split("=");
                String key = keyValueIntentExtras[0];
                Object value;
                if (keyValueIntentExtras.length == 1) {
                    value = JSONObject.NULL;
                } else {
                    value = keyValueIntentExtras[1];
                }
                try {
                    jsonReferrer.put(key, value);
                } catch (Exception e) {
                    // If any put throws, the whole referrer is dropped and nothing is stored.
                    return;
                }
            }

            final KinsightResolver resolver = KinsightResolver.getInstance(context, appKey);
            KinsightSession.TransactionHelper.transactOperation(resolver, new Runnable() {
                @Override
                public void run() {
                    ContentValues values = new ContentValues();
                    values.put("play_attribution", jsonReferrer.toString());
                    // The update passes no selection or arguments, and the value written is the
                    // serialized JSON text.
                    resolver.update("info", values, null, null);
                }
            });
        }
    }
}
