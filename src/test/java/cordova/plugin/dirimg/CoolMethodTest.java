/*
 * Drives the coolMethod action, which takes a url and a one-element parameterArray. It checks the
 * accepted case and each error message against the captured results and the download requests the
 * device records.
 */
package cordova.plugin.dirimg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.renrovan.circoficai.AppHost;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

public class CoolMethodTest extends AppHost {

    /**
     * folderField is spliced in right after imageName, so it must be empty, which leaves
     * folderName out, or start with a comma.
     */
    private boolean coolMethod(String folderField) throws Exception {
        return exec("coolMethod", "[{\"url\":\"http://127.0.0.1:8080/a.jpg\",\"parameterArray\":[{\"tableName\":\"photos\","
                + "\"pk\":\"id\",\"uniqueId\":\"7\",\"imageName\":\"a\"" + folderField
                + ",\"title\":\"Photo A\",\"description\":\"first\"}]}]");
    }

    @Test
    public void queuesOneDownloadInPlaceOfTheOldFile() throws Exception {
        // A file already sits at the destination; the test expects it to be deleted and the new
        // download aimed at the same path.
        File old = new File(Environment.getExternalStorageDirectory(), "Circo/a.jpg");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());

        assertTrue(coolMethod(",\"folderName\":\"Circo\""));

        assertEquals(1, results.size());
        // PluginResult.getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("http://127.0.0.1:8080/a.jpg", request.getUri().toString());
        // With folderName "Circo" and imageName "a", the destination resolves to Circo/a.jpg under
        // external storage.
        assertEquals(old, new File(request.getDestination().getPath()));
        assertEquals("Photo A", request.getTitle().toString());
        assertEquals("first", request.getDescription().toString());
        assertFalse(old.exists());
    }

    @Test
    public void queuesNothingOnAnError() throws Exception {
        // Each call appends one ERROR result, so indexes 0, 1 and 2 follow the order of the three
        // calls.
        coolMethod("");
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals("folderName not defined", results.get(0).getStrMessage());

        // A folder name that climbs out with ".." is rejected before anything is queued.
        coolMethod(",\"folderName\":\"../x\"");
        assertEquals("Invalid folder or image name", results.get(1).getStrMessage());

        exec("coolMethod", "[{\"url\":\"http://127.0.0.1:8080/a.jpg\",\"parameterArray\":[]}]");
        assertEquals("ParameterArray not defined", results.get(2).getStrMessage());
        // None of the three failing calls queued a download.
        assertEquals(0, downloads().getRequestCount());
    }
}
