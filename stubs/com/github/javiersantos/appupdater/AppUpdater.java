/*
 * Small working replacement for AppUpdater (not served here), with the members the app calls:
 * start() fetches the update XML (<update><latestVersion/><url/></update>) with Volley, and when
 * latestVersion is newer than the app's versionName shows a dialog that opens the url.
 */
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Xml;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class AppUpdater {

    private static final String TAG = "AppUpdater";

    private final Context context;

    private String updateXml;

    private boolean showAppUpdated;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /** XML is the only source there is, so nothing is kept. */
    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        // Unlike the library, where this picks among sources such as Google Play, GitHub, JSON or
        // XML, the argument is dropped and start always fetches updateXml.
        return this;
    }

    public AppUpdater setUpdateXML(String updateXml) {
        this.updateXml = updateXml;
        return this;
    }

    /** DIALOG is the only display there is, so nothing is kept. */
    public AppUpdater setDisplay(Display display) {
        // Unlike the library, which can also show a snackbar or a notification, the argument is
        // dropped and a result is always shown as a dialog.
        return this;
    }

    public AppUpdater showAppUpdated(boolean showAppUpdated) {
        this.showAppUpdated = showAppUpdated;
        return this;
    }

    public void start() {
        StringRequest request = new StringRequest(Request.Method.GET, updateXml,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onUpdateXml(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Update check failed", error);
            }
        });
        request.setShouldCache(false);
        Volley.newRequestQueue(context).add(request);
    }

    private void onUpdateXml(String response) {
        String latestVersion = null;
        String url = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "latestVersion".equals(parser.getName())) {
                    latestVersion = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && "url".equals(parser.getName())) {
                    url = parser.nextText().trim();
                }
            }
            String installedVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            if (latestVersion != null && compareVersions(latestVersion, installedVersion) > 0) {
                showUpdateDialog(latestVersion, url);
            } else if (showAppUpdated) {
                new AlertDialog.Builder(context)
                        .setTitle("No update available")
                        .setMessage("You have the latest version.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        } catch (Exception e) {
            Log.w(TAG, "Unreadable update XML", e);
        }
    }

    private void showUpdateDialog(String latestVersion, final String url) {
        new AlertDialog.Builder(context)
                .setTitle("Update available")
                .setMessage("Version " + latestVersion + " is available.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    /** Compares dotted versions part by part as numbers: "1.10" is newer than "1.9". */
    static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length ? toNumber(as[i]) : 0;
            int y = i < bs.length ? toNumber(bs[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int toNumber(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
