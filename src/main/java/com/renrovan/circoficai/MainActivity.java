package com.renrovan.circoficai;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's launcher activity: starts Cordova and loads the page named in res/xml/config.xml. */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate reads launchUrl from config.xml, so this call must come after it.
        loadUrl(launchUrl);
    }
}
