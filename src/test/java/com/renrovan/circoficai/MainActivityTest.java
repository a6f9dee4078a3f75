/*
 * Checks that launching the app registers DirImg as its plugin, and that DirImg returns false for
 * an action it does not handle.
 */
package com.renrovan.circoficai;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cordova.plugin.dirimg.DirImg;

import org.junit.Test;

public class MainActivityTest extends AppHost {

    @Test
    public void startServesDirImgFromConfig() throws Exception {
        assertTrue(plugin instanceof DirImg);
        assertFalse(exec("noSuchAction", "[]"));
    }
}
