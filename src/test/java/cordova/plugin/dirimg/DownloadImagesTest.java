/*
 * Drives downloadImages, which queues one download per record and reports nothing until each
 * queued download's completion broadcast has arrived. It then sends a single OK result, with
 * keepCallback set, carrying a "records" array in record order. complete() plays the device's
 * part: it sets a request's final status, broadcasts ACTION_DOWNLOAD_COMPLETE and drains the main
 * looper so the plugin's receiver runs before any assertion. Ids come from the shadow in queue
 * order from 0 and continue across actions within one test.
 */
package cordova.plugin.dirimg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.renrovan.circoficai.AppHost;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DownloadImagesTest extends AppHost {

    private static String record(String uniqueId, String folderName, String imageName) {
        return "{\"uniqueId\":\"" + uniqueId + "\",\"tableName\":\"photos\",\"pk\":\"id\",\"folderName\":\"" + folderName
                + "\",\"imageName\":\"" + imageName + "\",\"serverUrl\":\"http://127.0.0.1:8080/" + imageName
                + ".jpg\",\"title\":\"" + imageName + "\",\"description\":\"photo\"}";
    }

    private boolean downloadImages(String... records) throws Exception {
        return exec("downloadImages", "[{\"records\":[" + String.join(",", records) + "]}]");
    }

    /** The device ends download id with status (when it was queued) and broadcasts that it is complete. */
    private static void complete(long id, int status) {
        // An id that was never queued, such as 5 below, has no request, but its broadcast is still
        // sent so the plugin sees an unknown id.
        DownloadManager.Request request = downloads().getRequest(id);
        if (request != null) {
            shadowOf(request).setStatus(status);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // sendBroadcast only posts delivery to the main looper; idle() runs the receiver now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray reportedRecords() throws Exception {
        assertEquals(1, results.size());
        PluginResult result = results.get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // keepCallback stays true, so the page's callback is not closed by this result.
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage()).getJSONArray("records");
    }

    /**
     * The expected local path is external storage, then the folderName, then imageName plus
     * ".jpg".
     */
    private static void assertRecord(JSONObject record, String uniqueId, String imageName) throws Exception {
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Circo/" + imageName + ".jpg").getPath(),
                record.getString("imageLocalPath"));
        assertEquals("photos", record.getString("tableName"));
        assertEquals(uniqueId, record.getString("uniqueId"));
        assertEquals("id", record.getString("pk"));
    }

    @Test
    public void reportsTheBatchOnceAllHaveCompleted() throws Exception {
        assertTrue(downloadImages(record("7", "Circo", "a"), record("8", "Circo", "b")));
        assertTrue(results.isEmpty());
        complete(0, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(results.isEmpty());
        complete(1, DownloadManager.STATUS_SUCCESSFUL);

        JSONArray records = reportedRecords();
        assertEquals(2, records.length());
        assertRecord(records.getJSONObject(0), "7", "a");
        assertRecord(records.getJSONObject(1), "8", "b");
    }

    @Test
    public void reportsAFailedDownloadWithoutItsPathAndSkipsUnknownIds() throws Exception {
        downloadImages(record("7", "Circo", "a"), record("8", "Circo", "b"));
        // Failed id 1 (record "8") still counts toward the batch but is reported without
        // imageLocalPath. Unknown id 5 counts for nothing, so the batch ends only when id 0
        // completes, and the report keeps record order, not completion order.
        complete(1, DownloadManager.STATUS_FAILED);
        complete(5, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(results.isEmpty());
        complete(0, DownloadManager.STATUS_SUCCESSFUL);

        JSONArray records = reportedRecords();
        assertEquals(2, records.length());
        assertRecord(records.getJSONObject(0), "7", "a");
        assertEquals("8", records.getJSONObject(1).getString("uniqueId"));
        assertFalse(records.getJSONObject(1).has("imageLocalPath"));
    }

    @Test
    public void aSingleImageDoesNotCountTowardTheNextBatch() throws Exception {
        // The single download takes id 0, and the batch that follows gets ids 1 and 2. clear()
        // drops what coolMethod sent, so reportedRecords sees only the batch's one result.
        exec("coolMethod", "[{\"url\":\"http://127.0.0.1:8080/s.jpg\",\"parameterArray\":[{\"tableName\":\"photos\","
                + "\"pk\":\"id\",\"uniqueId\":\"1\",\"imageName\":\"s\",\"folderName\":\"Circo\"}]}]");
        complete(0, DownloadManager.STATUS_SUCCESSFUL);
        results.clear();

        downloadImages(record("7", "Circo", "a"), record("8", "Circo", "b"));
        complete(1, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(results.isEmpty());
        complete(2, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(2, reportedRecords().length());
    }

    @Test
    public void skipsARecordOutsideExternalStorage() throws Exception {
        // The "../x" record is skipped and never queued, so the valid record gets id 0 and its
        // completion alone ends a batch of one.
        downloadImages(record("6", "../x", "z"), record("7", "Circo", "a"));
        complete(0, DownloadManager.STATUS_SUCCESSFUL);

        JSONArray records = reportedRecords();
        assertEquals(1, records.length());
        assertRecord(records.getJSONObject(0), "7", "a");
    }
}
