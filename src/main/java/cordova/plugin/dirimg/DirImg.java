/*
 * Downloads images into folders under external storage through the system DownloadManager, driven
 * by two Cordova actions. "coolMethod" queues one download described by the first entry of
 * parameterArray and answers as soon as it is queued. "downloadImages" queues one download per
 * record and adds each queued record, with its download id and callback, to a static batch held in
 * jsonArray and listStatus. The static DownLoadReceiver marks each finished download of that batch
 * and, once none is pending, sends all records to the callback in one result. Both paths check
 * that the folder and file stay inside the external storage directory before deleting an old file
 * and queueing the new one.
 */
package cordova.plugin.dirimg;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirImg extends CordovaPlugin implements DownloadStatus {
    private static CallbackContext callbackContext;
    private static String imageName;
    /**
     * Set by both download methods just before queueing; createJsonData copies it, together with
     * uniqueId, tableName and PrimaryKeyName, into the new record, so each record takes whatever
     * the most recent call set.
     */
    private static String imagePath;
    /**
     * Id returned by the latest enqueue; stored as the record's downloadId, which is how the
     * receiver finds the record when the download finishes.
     */
    private long requestId;
    /**
     * description, title, url and folderName are only read on the coolMethod path.
     */
    private static String description;
    private static String title;
    private static String url;
    private static String folderName;
    private static JSONArray parameterArray;
    private static String uniqueId;
    private static String tableName;
    private static String PrimaryKeyName;
    /**
     * Batch state shared with DownLoadReceiver: createJsonData grows both lists in the same step,
     * and execute replaces both when a new call arrives with a non-empty batch.
     */
    private static ArrayList<Boolean> listStatus = new ArrayList<>();
    private static JSONArray jsonArray = new JSONArray();
    /**
     * Result of the last coolMethod call, used only to choose between success and error.
     */
    boolean status;

    Context context;
    /**
     * Holds the same batch under the key records; createJsonData returns it, but its caller
     * ignores the value.
     */
    JSONObject jsonObject = new JSONObject();
    private JSONObject jsonObjectParameterArray;

    @Override
    public void getStatus(Boolean check) {
        Log.d("sag", "interface json array //////:" + jsonArray.length());
    }

    /**
     * Returns false only for an action other than coolMethod and downloadImages, which tells
     * Cordova the action is unknown; every other handled path returns true and reports problems
     * through the callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A new call starts a new batch: results left over from an earlier batch are dropped so
        // the receiver starts from an empty batch again.
        if (jsonArray.length() > 0) {
            // Because the reset comes before the action check, any call, coolMethod included,
            // drops a non-empty batch; downloads still running from it then match no record, so
            // the receiver ignores them.
            jsonArray = new JSONArray();
            listStatus = new ArrayList<>();
            Log.d("sag", "exe called " + jsonArray);
        }
        if (action.equals("coolMethod")) {
            // Stored statically only on this path; downloadImages instead puts its callback into
            // each record, and getList reads it from there.
            DirImg.callbackContext = callbackContext;
            this.context = this.cordova.getActivity().getApplicationContext();
            JSONObject r_json = args.getJSONObject(0);
            if (r_json.has("url")) {
                url = r_json.getString("url");
            } else {
                url = null;
            }
            if (r_json.has("parameterArray")) {
                parameterArray = r_json.getJSONArray("parameterArray");
                if (parameterArray.length() > 0) {
                    // Only the first entry of parameterArray is read. tableName, pk, uniqueId,
                    // imageName and folderName are required, title and description default to
                    // empty strings, and the checks stop at the first missing key, so the error
                    // names only that one.
                    this.jsonObjectParameterArray = parameterArray.getJSONObject(0);
                    if (this.jsonObjectParameterArray.has("tableName")) {
                        tableName = this.jsonObjectParameterArray.getString("tableName");
                        Log.d("tableName: ", tableName);
                    } else {
                        callbackContext.error("tableName not defined");
                        return true;
                    }
                    if (this.jsonObjectParameterArray.has("pk")) {
                        PrimaryKeyName = this.jsonObjectParameterArray.getString("pk");
                        Log.d("PrimaryKeyName: ", PrimaryKeyName);
                    } else {
                        callbackContext.error("PrimaryKeyName not defined");
                        return true;
                    }
                    if (this.jsonObjectParameterArray.has("uniqueId")) {
                        uniqueId = this.jsonObjectParameterArray.getString("uniqueId");
                        Log.d("uniqueId: ", uniqueId);
                    } else {
                        callbackContext.error("uniqueId not defined");
                        return true;
                    }
                    if (this.jsonObjectParameterArray.has("imageName")) {
                        imageName = this.jsonObjectParameterArray.getString("imageName");
                        Log.d("IMAGENAMESAG: ", imageName);
                    } else {
                        callbackContext.error("imageName not defined");
                        return true;
                    }
                    if (this.jsonObjectParameterArray.has("title")) {
                        title = this.jsonObjectParameterArray.getString("title");
                    } else {
                        title = "";
                    }
                    if (this.jsonObjectParameterArray.has("folderName")) {
                        folderName = this.jsonObjectParameterArray.getString("folderName");
                    } else {
                        callbackContext.error("folderName not defined");
                        return true;
                    }
                    if (this.jsonObjectParameterArray.has("description")) {
                        description = this.jsonObjectParameterArray.getString("description");
                    } else {
                        description = "";
                    }
                } else {
                    callbackContext.error("ParameterArray not defined");
                    return true;
                }
            } else {
                callbackContext.error("ParameterArray not defined");
                return true;
            }
            if (url != null) {
                // Success is reported once the download is queued, not when it finishes, and this
                // download is never added to the batch, so the receiver does not count it.
                this.status = coolMethod(url, imageName, folderName, title, description, this.context);
                if (this.status) {
                    callbackContext.success();
                } else {
                    callbackContext.error("Invalid folder or image name");
                }
            } else {
                callbackContext.error("url not defined");
            }
            return true;
        } else if (!action.equals("downloadImages")) {
            return false;
        } else {
            if (args.length() > 0) {
                try {
                    JSONObject recordJsonObj = args.getJSONObject(0);
                    if (recordJsonObj != null) {
                        JSONArray recordArray = recordJsonObj.getJSONArray("records");
                        // An empty records array, like missing arguments, returns true without
                        // sending any result.
                        if (recordArray.length() <= 0) {
                            return true;
                        }
                        // The receiver waits until every record of the batch is added.
                        synchronized (DirImg.class) {
                            for (int i = 0; i < recordArray.length(); i++) {
                                // The return value is ignored: a record that fails validation or
                                // lacks a key is skipped without entering the batch, so the batch
                                // counts only queued records.
                                downloadImagesFromRecords((JSONObject) recordArray.get(i), callbackContext);
                            }
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Returns false only when the folder or file would fall outside its base; otherwise it deletes
     * any old file of the same name, creates the folder and queues a download allowed over mobile
     * data or Wi-Fi but not while roaming, returning true without waiting.
     */
    public boolean coolMethod(String url, String imageName, String folderName, String dTitle, String dDesc, Context context) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + folderName);
        if (!isInsideBase(Environment.getExternalStorageDirectory(), dir)
                || !isInsideBase(dir, new File(dir + "/" + imageName + ".jpg"))) {
            Log.d("sag", "Invalid folder or image name");
            return false;
        }
        imagePath = dir + "/" + imageName + ".jpg";
        Log.d("sag", "status is :" + imagePath);
        deleteImageIfExists(imagePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        DownloadManager downloadManager = (DownloadManager) this.cordova.getActivity().getSystemService("download");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The destination is rebuilt from folderName and imageName, so it matches the path
        // checked above.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI).setAllowedOverRoaming(false).setTitle(dTitle).setDescription(dDesc).setDestinationInExternalPublicDir("/" + folderName, imageName + ".jpg");
        downloadManager.enqueue(request);
        return true;
    }

    /**
     * Every key read with getString is required: uniqueId, tableName, pk, folderName, imageName,
     * serverUrl, title and description. A missing one throws JSONException, caught below as false
     * before anything is queued or added to the batch.
     */
    public boolean downloadImagesFromRecords(JSONObject obj, CallbackContext callbackContext) {
        try {
            // These statics are overwritten before validation, so they hold this record's values
            // even if it is then rejected.
            uniqueId = obj.getString("uniqueId");
            tableName = obj.getString("tableName");
            PrimaryKeyName = obj.getString("pk");
            File dir = new File(Environment.getExternalStorageDirectory() + "/" + obj.getString("folderName"));
            if (!isInsideBase(Environment.getExternalStorageDirectory(), dir)
                    || !isInsideBase(dir, new File(dir + "/" + obj.getString("imageName") + ".jpg"))) {
                Log.d("sag", "Invalid folder or image name");
                return false;
            }
            imagePath = dir + "/" + obj.getString("imageName") + ".jpg";
            Log.d("sag", "status is :" + obj.getString("imageName"));
            // The old file is deleted before serverUrl, title and description are read, so a
            // record missing one of those still loses its existing image.
            deleteImageIfExists(imagePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            DownloadManager downloadManager = (DownloadManager) this.cordova.getActivity().getSystemService("download");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(obj.getString("serverUrl")));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI).setAllowedOverRoaming(false).setTitle(obj.getString("title")).setDescription(obj.getString("description")).setDestinationInExternalPublicDir("/" + obj.getString("folderName"), obj.getString("imageName") + ".jpg");
            Log.d("sag", "image url is :" + obj.getString("serverUrl"));
            // The record is added to the batch only once its download is queued, with its id.
            this.requestId = downloadManager.enqueue(request);
            // createJsonData reads the statics and requestId set above, so it must run after
            // enqueue and before the next record overwrites them.
            createJsonData(callbackContext);
            Log.w("sag", "Request Id is :" + this.requestId);
            Log.d("sag", "interface json array :" + jsonArray.length());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links, and appends the separator
     * so a sibling sharing a prefix fails: with base /a/b, both /a/b and /a/b/c pass but /a/bc
     * does not. A folderName of ".." resolves to the base's parent and fails; an IOException while
     * resolving also gives false.
     */
    private static boolean isInsideBase(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A failed delete is only logged; the caller goes on to queue the download either way.
     */
    private void deleteImageIfExists(String imagePath) {
        Log.d("DELETE IMAGE:", imagePath);
        File file = new File(imagePath);
        if (file.exists()) {
            if (file.delete()) {
                Log.d("sag", "File deleted from sdcard :" + file.getAbsolutePath());
            } else {
                Log.d("sag", "File not deleted from sdcard :" + file.getAbsolutePath());
            }
        }
    }

    /**
     * Sends all records in one OK result, with keepCallback so the same callback can be used
     * again. The callback is taken from the first record, so jsonArray must not be empty.
     */
    public static void getList(JSONArray jsonArray) {
        JSONObject objDetails = new JSONObject();
        try {
            objDetails.put("records", jsonArray);
            Log.d("sag", "PRINT JSON ONE TIME:" + objDetails.toString());
            PluginResult result = new PluginResult(PluginResult.Status.OK, objDetails);
            result.setKeepCallback(true);
            ((CallbackContext) jsonArray.getJSONObject(0).opt("callback")).sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("sag", "Final json ----" + jsonArray);
    }

    /**
     * Registered for DOWNLOAD_COMPLETE. Only a download of the current batch counts, matched to
     * its record by download id.
     */
    public static class DownLoadReceiver extends BroadcastReceiver {

        /**
         * Works in two phases: it first reads the finished download's status from DownloadManager
         * without the lock, then, holding the same DirImg.class lock as execute, records that
         * status against the matching batch record and sends the batch when none is pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("sag", "Broadcast starts");
            String action = intent.getAction();
            boolean downloaded;
            int downloadStatus;
            long downloadId;
            try {
                if (!action.equals("android.intent.action.DOWNLOAD_COMPLETE")) {
                    return;
                }
                DownloadManager.Query query = new DownloadManager.Query();
                // Starts true and becomes false when the query reports any status other than
                // STATUS_SUCCESSFUL.
                downloaded = true;
                downloadId = intent.getLongExtra("extra_download_id", 0L);
                query.setFilterById(downloadId);
                Cursor cursor = ((DownloadManager) context.getSystemService("download")).query(query);
                // If the query finds no row for the id, the broadcast is dropped before the batch
                // is touched.
                if (!cursor.moveToFirst() || cursor.getCount() <= 0) {
                    cursor.close();
                    return;
                }
                downloadStatus = cursor.getInt(cursor.getColumnIndex("status"));
                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    cursor.getString(cursor.getColumnIndex("local_filename"));
                    try {
                        Log.d("sag", "Download Complete :");
                    } catch (Exception e) {
                        e.printStackTrace();
                        downloaded = false;
                    }
                } else {
                    Log.d("sag", "Download Failed :" + cursor.getInt(cursor.getColumnIndex("reason")));
                    downloaded = false;
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            synchronized (DirImg.class) {
                try {
                    // listStatus.get(i) holds the status of record i, null until its download finishes.
                    JSONArray records = jsonArray;
                    // The loop does not stop at a match, so if two records share an id the last
                    // one wins; no match leaves index at -1, meaning the download is not part of
                    // the current batch.
                    int index = -1;
                    for (int i = 0; i < records.length(); i++) {
                        if (records.getJSONObject(i).getLong("downloadId") == downloadId) {
                            index = i;
                        }
                    }
                    // A status already set means this id was handled before, so a repeated
                    // broadcast does not count twice.
                    if (index < 0 || listStatus.get(index) != null) {
                        return;
                    }
                    listStatus.set(index, downloaded);
                    int size = listStatus.size();
                    int length = jsonArray.length();
                    // Report once every queued download has finished
                    if (!listStatus.contains(null)) {
                        Log.d("sag", "status list size :" + size);
                        Log.d("sag", "status list size objcount :" + length);
                        // Example: a batch of three whose statuses end as [true, false, true]
                        // keeps imageLocalPath on records 0 and 2, removes it from record 1 on API
                        // 19 and above, then sends all three records.
                        for (int i = 0; i < records.length(); i++) {
                            if (!listStatus.get(i) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                records.getJSONObject(i).remove("imageLocalPath");
                            }
                        }
                        Log.d("sag", "Json array size :" + jsonArray.length());
                        getList(jsonArray);
                    }
                    Log.d("CALLBACK: ", "status is :" + downloadStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appending the record and a null status in the same step keeps both lists the same length:
     * with two records already queued, the new one lands at index 2 in each.
     */
    private JSONObject createJsonData(CallbackContext callbackContext) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("imageLocalPath", imagePath);
            obj.put("tableName", tableName);
            obj.put("uniqueId", uniqueId);
            obj.put("pk", PrimaryKeyName);
            obj.put("downloadId", this.requestId);
            // putOpt stores the CallbackContext object itself, not a string; getList casts it back
            // to send the batch result.
            obj.putOpt("callback", callbackContext);
            jsonArray.put(obj);
            listStatus.add(null);
            this.jsonObject.put("records", jsonArray);
            Log.d("sag", "PRINT JSON EACH TIME:" + this.jsonObject.toString());
            Log.d("sag", "PATH SHOW WITH ID:" + imagePath + " ID::" + uniqueId);
            Log.d("sag", "Json array size :" + jsonArray.length());
            return this.jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            return this.jsonObject;
        }
    }
}
