/*
 * Stateless helpers for the billing and EULA code. They derive the billing keys, turn Play billing
 * response bundles into integer codes and readable messages, show a blocking spinner dialog, and
 * store EULA acceptance in default shared preferences. GearProviderService uses getFullKey as the
 * public key for purchase signatures and getKeyB as the expected developer payload.
 */
package com.zallezo.roku_remote_gear;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AppHelper {

    private static String keyA = "";
    /**
     * Lazily caches the derived key. The derivation runs again on each call for as long as the
     * cached value still equals the empty string.
     */
    public static String getKeyA() {
        if (keyA.equals("")) {
            keyA = xorWith("", 3);
        }
        return keyA;
    }

    private static String keyB = "";
    public static String getKeyB() {
        if (keyB.equals("")) {
            keyB = xorWith("", 7);
        }
        return keyB;
    }

    /**
     * XORs every char with val, so applying it twice with the same val gives back the input. For
     * example, 'A' (65) ^ 3 = 66, which is 'B'.
     */
    private static String xorWith(String key, int val) {
        char[] cData = key.toCharArray();
        int len = cData.length;
        for (int i = 0; i < len; i++){
            cData[i] ^= val;
        }
        return String.valueOf(cData);
    }

    public int getResponseCode(Intent intent) {
        Object response = intent.getExtras().get("RESPONSE_CODE");
        return getResponseCode(response);
    }

    public int getResponseCode(Bundle bundle) {
        Object response = bundle.get("RESPONSE_CODE");
        return getResponseCode(response);
    }

    /**
     * A missing code counts as 0 (OK), matching the billing API's convention. A Long is narrowed
     * to int, and any other type maps to -7.
     */
    private int getResponseCode(Object response) {
        if (response == null) {
            return 0;
        }
        else {
            if (response instanceof Integer) return ((Integer)response).intValue();
            else if (response instanceof Long) return (int)((Long)response).longValue();
            else return -7;
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so the caller must keep the returned dialog and
     * dismiss it.
     */
    public ProgressDialog showProgressDialog(Context context, String title, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIcon(0);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Codes at or below -1000 index the helper table by -1000 - response. For example, -1003 gives
     * index 3, "-1003:Purchase signature verification failed". Other codes index the billing table
     * directly, so 9 falls outside it and yields "9:Unknown".
     */
    public String getResponseMessage(int response) {
        String[] rawMessages = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
        String[] rawIabMessages = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt".split("/");
        String message;
        if (response <= -1000) {
            int index = -1000 - response;
            message = (index >= 0 && index < rawIabMessages.length) ? rawIabMessages[index] : String.valueOf(response) + ":Unknown IAB Helper Error";
        }
        else {
            message = (response >= 0 && response < rawMessages.length) ? rawMessages[response] : String.valueOf(response) + ":Unknown";
        }
        return message;
    }

    public void dismissDialog(AlertDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void saveEula(Context context, boolean accepted) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("EULA", accepted);
        // commit writes synchronously, so the flag is persisted before this returns.
        edit.commit();
    }
    
    public boolean isEulaAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EULA", false);
    }

    /**
     * Joins the reversed prefix with keyA. Its result is the key that Security.verifyPurchase
     * checks purchase signatures against.
     */
    public String getFullKey() {
        return App.getPrefix() + getKeyA() + "";
    }
}
