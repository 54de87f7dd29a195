/*
 * Receives the Play Store install-referrer broadcast, parses its URL-encoded query string into
 * key/value pairs and keeps the five utm_ parameters in a private preferences file.
 * storeReferralParams writes only those of the five keys present in the map, and
 * retrieveReferralParams later reads back whichever of them were stored. Any other referrer keys
 * are dropped.
 */
package sk.dordaro.android.eBookReader.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import unnamed.TextHelper;

/**
 * BroadcastReceiver class that is receiving installation referral data (such as UTM parameters)
 * from Google Play store during install process.
 */
public class ReferralReceiver extends BroadcastReceiver {

    public static final String PREFS_FILE_NAME = "ReferralParamsFile";

    public static final String TAG = TextHelper.appendSimpleName(ReferralReceiver.class, TextHelper.startBuilder("BookApp - "));

    /**
     * Each constant carries the query-string key it is stored and read under, and values() order
     * drives both storing and retrieving.
     */
    public enum ReferralParams {
        source("utm_source"),
        medium("utm_medium"),
        term("utm_term"),
        content("utm_content"),
        campaign("utm_campaign");

        public String key;

        ReferralParams(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Probing the extras up front means any exception from reading the bundle ends the receive
        // quietly here, before the referrer is touched.
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.containsKey(null);
            }
        } catch (Exception e) {
            return;
        }

        Map<String, String> referrerParams = new HashMap<String, String>();

        //receive the install referral from the initial install at the Google Play
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String query = intent.getStringExtra("referrer");
            if ((query != null) && (query.length() != 0)) {
                try {
                    // decoding the URL
                    query = URLDecoder.decode(query, "UTF-8");
                    // For example utm_source=abc&utm_medium=cpc yields utm_source mapped to abc
                    // and utm_medium mapped to cpc. A piece with no = throws
                    // ArrayIndexOutOfBoundsException, which is caught below, so nothing is stored
                    // for that broadcast.
                    String[] param = query.split("&");

                    for (String splittedParam : param) {
                        String[] pair = splittedParam.split("=");
                        // A repeated key keeps its last value, and any text after a second = in a
                        // piece is dropped.
                        referrerParams.put(pair[0], pair[1]);
                    }

                    storeReferralParams(context, referrerParams);
                } catch (UnsupportedEncodingException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                    return;
                }
            }
        }

    }

    public static void storeReferralParams(Context ctx, Map<String, String> referrerParams) {
        SharedPreferences preferences = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Nothing is removed here, so a key absent from the map leaves any earlier stored value in
        // place.
        for (ReferralParams params : ReferralParams.values()) {
            String value = referrerParams.get(params.getKey());
            if (value != null) {
                Log.d(TAG, "Recieved refferal with parameter: key=;value=" + value);
                editor.putString(params.getKey(), value);
            }
        }
        editor.commit();
    }

    /**
     * Returns stored install referral parameters
     *
     * @param ctx used for reading the preferences
     * @return map with referral params
     */
    public static Map<String, String> retrieveReferralParams(Context ctx) {
        // Missing keys are left out rather than mapped to null, so an empty map means nothing was
        // stored.
        Map<String, String> referrerParams = new HashMap<String, String>();
        SharedPreferences preferences = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        for (ReferralParams params : ReferralParams.values()) {
            String value = preferences.getString(params.getKey(), null);
            if (value != null) {
                Log.d(TAG, "Retrieved refferal with parameter: key=;value=" + value);
                referrerParams.put(params.getKey(), value);
            }
        }

        return referrerParams;
    }

}
