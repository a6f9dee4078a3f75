/*
 * Boots MainActivity under Robolectric before each test, finds the plugin registered as "DirImg"
 * in the Cordova web view, and catches its replies in a list instead of sending them to the page.
 * Subclasses call exec with an action and a JSON array string, then check `results` and the
 * download requests that downloads() exposes. JUnit makes a new instance for each test, so
 * `results` and the plugin start fresh every time. Within one test, results pile up in the order
 * they are sent.
 */
package com.renrovan.circoficai;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** Starts the app and calls DirImg as the page would, recording what is sent back to the page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected final List<PluginResult> results = new ArrayList<>();
    protected CordovaPlugin plugin;
    private CallbackContext callbackContext;

    @Before
    public void startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        plugin = webView.getPluginManager().getPlugin("DirImg");
        // Overriding sendPluginResult captures every reply in order, including replies sent later
        // from broadcast receivers, so tests can count and index them.
        callbackContext = new CallbackContext("DirImg1", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        };
    }

    /** As PluginManager.exec hands a page's call to the plugin. */
    protected boolean exec(String action, String rawArgs) throws JSONException {
        // rawArgs must be JSON array text, because Cordova parses it into a JSONArray before
        // dispatch, and malformed text throws JSONException. A false return means the plugin did
        // not handle the action.
        return plugin.execute(action, rawArgs, callbackContext);
    }

    /** The device's download service, as Robolectric records it. */
    protected static ShadowDownloadManager downloads() {
        // The tests treat the shadow's request ids as numbered from 0 in queue order, continuing
        // across actions within one test.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
