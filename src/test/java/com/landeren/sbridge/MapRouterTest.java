/*
 * Robolectric test of MapRouter.onGetAll reading router/mapping.txt under the emulated external
 * storage directory. It expects an empty list before the file exists, then one MapBean per
 * pipe-separated line, with columns in date, index1, index2, kcv order.
 */
package com.landeren.sbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapRouterTest {

    @Test
    public void readsOneMapBeanPerLineOfTheMappingFile() throws Exception {
        // This check must come before the write, since it expects a missing file to give an empty
        // list rather than an exception.
        assertTrue(MapRouter.onGetAll().isEmpty());

        File file = new File(Environment.getExternalStorageDirectory(), "router/mapping.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "20261201|1|2|A1B2C3\n20261215|4|5|D4E5F6\n".getBytes(StandardCharsets.UTF_8));

        List<MapBean> beans = MapRouter.onGetAll();
        assertEquals(2, beans.size());
        assertEquals("20261201", beans.get(0).getDate());
        assertEquals("2", beans.get(0).getIndex2());
        assertEquals("4", beans.get(1).getIndex1());
        assertEquals("D4E5F6", beans.get(1).getKcv());
    }
}
