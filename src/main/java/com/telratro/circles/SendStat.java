/*
 * Fetches an optional self-promotion ad from the stats server and later shows it in a dialog.
 * requestData writes adText and adLink on the main thread in onPostExecute, and showAD reads them
 * on the main thread when its delay ends. A showAD whose delay runs out before the reply arrives
 * shows nothing.
 */
package com.telratro.circles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SendStat {

    private final Activity activity;
    /**
     * Both stay null until a complete two-line reply arrives and are set together, so a non-null
     * adText means adLink is set too.
     */
    private String adText, adLink;

    public SendStat(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sends the app's package name to the stats server named by stat_url, off the UI thread, and
     * keeps the own ad that comes back: its text on the first line, its link on the second. Any
     * failure leaves no ad.
     */
    public void requestData() {
        new AsyncTask<String, Void, String[]>() {
            @Override
            protected String[] doInBackground(String... params) {
                try {
                    // params[0] is the stat_url string and params[1] the package name, in the
                    // order given to execute below; for package com.telratro.circles the query is
                    // app=com.telratro.circles.
                    URL url = new URL(params[0] + "?app=" + URLEncoder.encode(params[1], "UTF-8"));
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    // Each phase is capped at five seconds, so an unreachable server ends in the
                    // catch rather than holding the background thread.
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                    try {
                        // readLine returns null where the reply has fewer lines; the check in
                        // onPostExecute then keeps no ad.
                        return new String[]{in.readLine(), in.readLine()};
                    } finally {
                        in.close();
                    }
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String[] ad) {
                if (ad != null && ad[0] != null && ad[1] != null) {
                    adText = ad[0];
                    adLink = ad[1];
                }
            }
        }.execute(activity.getString(R.string.stat_url), activity.getPackageName());
    }

    /** Shows the own ad, if one came back, delay ms later. */
    public void showAD(int delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adText == null) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setMessage(adText)
                        .setPositiveButton(R.string.ad_open, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adLink)));
                            }
                        })
                        .setNegativeButton(R.string.ad_close, null)
                        .show();
            }
        }, delay);
    }
}
