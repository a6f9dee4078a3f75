package com.renrovan.circoficai.device;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the device's download service, not the app's code: on a phone where the app (target
 * SDK 22) has legacy external storage, DownloadManager takes any folder under external storage as a
 * public directory. Robolectric's own Request shadow takes only Android 10's standard folders on SDK
 * 29 and up, so this shadow puts the folder under Environment.getExternalStorageDirectory() instead.
 */
@Implements(DownloadManager.Request.class)
public class ShadowLegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
    @RealObject private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File folder = new File(Environment.getExternalStorageDirectory(), dirType);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + folder.getAbsolutePath());
        }
        setDestinationFromBase(folder, subPath);
        return request;
    }
}
