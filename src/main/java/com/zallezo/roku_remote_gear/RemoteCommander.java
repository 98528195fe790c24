/*
 * Sends one Roku External Control keypress as an HTTP POST to port 8060 of the Roku host stored in
 * default preferences. With fromMainAct true, errors become toasts and a success triggers
 * MainAct's ad wait and dialog. Otherwise errors are returned as a string or delivered to the
 * ResultListener. The request runs in an AsyncTask, so sendKey returns before it completes.
 */
package com.zallezo.roku_remote_gear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zallezo.roku_remote_gear.acts.MainAct;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class RemoteCommander {
    private boolean fromMainAct = false;
    private Context context;
    private ResultListener listener;

    public interface ResultListener {
        public void onResult(String error);
    }

    public RemoteCommander(Context context, ResultListener listener, boolean fromMainAct) {
        this.context = context;
        this.listener = listener;
        this.fromMainAct = fromMainAct;
    }

    /**
     * Returns null once the request has been started. A non-null value comes back only when no
     * Roku is selected and the caller is not MainAct; the HTTP outcome is reported later in
     * onPostExecute.
     */
    public String sendKey(String keyName) {
        String result = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedRoku = prefs.getString("", null);
        if (selectedRoku == null) {
            if (fromMainAct) {
                Toast.makeText(context, context.getResources().getString(R.string.select_roku), Toast.LENGTH_SHORT).show();
            } else {
                result = context.getResources().getString(R.string.select_roku_phone);
            }
        } else {
            new SendKeyTask().execute("http://" + selectedRoku + ":8060/keypress/" + encodeKeySegment(keyName));
        }
        return result;
    }

    /**
     * Percent-encodes each UTF-8 byte except ASCII letters, digits, '-', '_', '~' and '%'. Keeping
     * '%' lets names that are already encoded pass through unchanged. For example, "é" has the
     * bytes C3 A9 and becomes "%C3%A9", and a space becomes "%20".
     */
    private static String encodeKeySegment(String keyName) {
        StringBuilder sb = new StringBuilder();
        for (byte b : keyName.getBytes(Charset.forName("UTF-8"))) {
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '~' || c == '%') {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
    
    private class SendKeyTask extends AsyncTask<String, Integer, Integer>{
        protected Integer doInBackground(String... params) {
        	// 101 is what callers see when the connection cannot be opened or throws, so any
        	// failure reaches the non-200 branch. getResponseCode is what actually sends the POST.
        	// Only the connect step has the 2000 ms timeout.
        	int result = 101;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(2000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true); 
                result = conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                Log.e("REMOTE_GEAR", "sendCommand", e);
            }
            if (result == 200 && fromMainAct) {
                ((MainAct) context).waitForInterstitialAd();
            }
            return result;
        }
        
        /**
         * Runs on the UI thread. Outside MainAct a success gives no callback, because the watch
         * service already replied "SUCCESS"; a failure sends the listener a generic error string.
         */
        protected void onPostExecute(Integer result){
            if (result == 200) {
                if (fromMainAct) {
                    ((MainAct) context).showPostActionDialog();
                }
            } else {
                if (fromMainAct) {
                    Toast.makeText(context, context.getResources().getString(R.string.error_roku_msg, result), Toast.LENGTH_SHORT).show();
                } else {
                    if (listener != null) {
                        listener.onResult(context.getResources().getString(R.string.error_roku));
                    }
                }
            }
        }
    }
}
