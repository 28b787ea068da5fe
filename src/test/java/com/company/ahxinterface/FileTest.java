/*
 * Checks the bridge's file helpers in a started host: the writable path and its data folder,
 * deleting a file, and extracting a zip archive whose progress and result reach the engine through
 * the file delegate. The zip helper writes archives with fixed, seeded contents, so extracted
 * files can be compared byte for byte with what was written. Archive tests set the delegate before
 * unzipping and wait for the completion calls.
 */
package com.company.ahxinterface;

import static com.company.ahxinterface.TestHost.await;
import static com.company.ahxinterface.TestHost.config;
import static com.company.ahxinterface.TestHost.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.ahxhost.Engine;
import com.company.ahxhost.HostActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Writable path, delete and unzip through the host. */
@RunWith(RobolectricTestRunner.class)
public class FileTest {
    /**
     * Byte i is (i * seed) mod 253, so each seed gives its own repeatable pattern; seed 7 gives 0,
     * 7, 14, and wraps at i = 37 to 259 - 253 = 6.
     */
    private static byte[] content(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * seed % 253);
        return bytes;
    }

    /**
     * Names ending in a slash become empty directory entries. File entry i gets 20,000 bytes with
     * seed i + 7, so "one.bin" at index 0 uses seed 7 and "sub/deep/three.bin" at index 3 uses
     * seed 10.
     */
    private static void zip(File archive, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                if (!names[i].endsWith("/")) out.write(content(20_000, i + 7));
            }
        }
    }

    @Test
    public void writablePathAndWorkDir() throws Exception {
        HostActivity host = start(config()).get();
        String path = AHXInterface.getWritablePath();
        assertEquals(host.getFilesDir().getAbsolutePath() + "/", path);
        // The data subfolder of the writable path already exists after start.
        assertTrue(new File(path, "data").isDirectory());

        File existing = new File(path, "old.txt");
        assertTrue(existing.createNewFile());
        // deleteFile reports true when it removes the file and false once the path no longer
        // exists.
        assertTrue(AHXInterface.deleteFile(existing.getAbsolutePath()));
        assertFalse(AHXInterface.deleteFile(existing.getAbsolutePath()));
    }

    @Test
    public void unzipExtractsIntoAFolderNamedAfterTheArchive() throws Exception {
        start(config());
        AHXInterface.setFileDelegate(6);
        File archive = new File(AHXInterface.getWritablePath(), "levels.zip");
        zip(archive, "one.bin", "sub/", "sub/two.bin", "sub/deep/three.bin");

        AHXInterface.unzipFile("levels.zip");
        List<Engine.Call> done = await("onUnzipFileResponse", 1);

        // The completion call carries the archive name, -118, the target folder (the name without
        // ".zip") and delegate 6 as a long.
        assertEquals(List.of("levels.zip", -118, "levels", 6L), done.get(0).args);
        List<Engine.Call> calls = Engine.calls();
        // The first engine call is the -117 call for this archive, and the completion call is the
        // last one recorded.
        assertEquals(List.of("levels.zip", -117), calls.get(0).args.subList(0, 2));
        assertEquals("onUnzipFileResponse", calls.get(calls.size() - 1).name);
        File folder = new File(AHXInterface.getWritablePath(), "levels");
        assertArrayEquals(content(20_000, 7), Files.readAllBytes(new File(folder, "one.bin").toPath()));
        assertArrayEquals(content(20_000, 10), Files.readAllBytes(new File(folder, "sub/deep/three.bin").toPath()));
        // The archive itself is deleted after a successful extraction.
        assertFalse(archive.exists());

        // A name without an extension extracts straight into the writable root and reports an
        // empty folder.
        zip(new File(AHXInterface.getWritablePath(), "patch"), "four.bin");
        AHXInterface.unzipFile("patch");
        assertEquals(List.of("patch", -118, "", 6L), await("onUnzipFileResponse", 2).get(1).args);
        assertTrue(new File(AHXInterface.getWritablePath(), "four.bin").isFile());
    }

    @Test
    public void missingOrEscapingArchivesFail() throws Exception {
        start(config());
        AHXInterface.setFileDelegate(6);
        File archive = new File(AHXInterface.getWritablePath(), "evil.zip");
        // The single entry climbs one level up, so extracting it would write outside the writable
        // path.
        zip(archive, "../x.bin");

        AHXInterface.unzipFile("none.zip");
        AHXInterface.unzipFile("evil.zip");
        List<Engine.Call> failed = await("onUnzipFileResponse", 2);

        // A missing archive and an escaping entry both report -116, with the exception text in the
        // third argument.
        assertEquals(List.of("none.zip", -116), failed.get(0).args.subList(0, 2));
        assertTrue(((String) failed.get(0).arg(2)).contains("FileNotFoundException"));
        assertEquals(List.of("evil.zip", -116), failed.get(1).args.subList(0, 2));
        assertTrue(((String) failed.get(1).arg(2)).contains("outside of the target directory"));
        // Nothing is written outside the target, and the bad archive is removed even though
        // extraction failed.
        assertFalse(new File(AHXInterface.getWritablePath(), "x.bin").exists());
        assertFalse(archive.exists());
    }
}
