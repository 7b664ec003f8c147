/*
 * Writes real main and patch expansion archives into the OBB folder and reads them through the
 * merged zip file. A patch entry replaces the main entry of the same name, other main entries
 * still show, and unknown paths give null.
 */
package com.belbeza.lucid.mobile.app.expansion;

import static org.junit.Assert.*;

import android.content.Context;

import com.belbeza.lucid.mobile.core.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LZFileSupportTest {

    @Test
    public void patchEntriesWinOverMainAndMissingOnesGiveNull() throws IOException {
        // Registers an external storage directory before the OBB folder is used.
        ShadowEnvironment.addExternalDir("sd");
        Context context = RuntimeEnvironment.getApplication();
        zip(context, "main.3", "a.txt", "b.txt");
        zip(context, "patch.4", "a.txt");

        LiteZipResourceFile both = LZFileSupport.getExpansionZipFile(context, 3, 4);
        assertEquals("patch.4 a.txt", read(both, "a.txt"));
        assertEquals("main.3 b.txt", read(both, "b.txt"));
        assertNull(both.getInputStream("c.txt"));
        // Patch version 0 reads main only, so a.txt comes from main.3. With no main.5 archive the
        // lookup returns null.
        assertEquals("main.3 a.txt", read(LZFileSupport.getExpansionZipFile(context, 3, 0), "a.txt"));
        assertNull(LZFileSupport.getExpansionZipFile(context, 5, -1));
    }

    /**
     * Writes <name>.<package>.obb, where each entry holds "name entry". For example, main.3's
     * b.txt holds "main.3 b.txt", so a read shows which archive served it.
     */
    private static void zip(Context context, String name, String... entries) throws IOException {
        context.getObbDir().mkdirs();
        File file = new File(context.getObbDir(), name + "." + context.getPackageName() + ".obb");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write((name + " " + entry).getBytes("UTF-8"));
            }
        }
    }

    private static String read(LiteZipResourceFile zip, String path) throws IOException {
        return new String(IOUtils.toByteArray(zip.getInputStream(path)), "UTF-8");
    }
}
