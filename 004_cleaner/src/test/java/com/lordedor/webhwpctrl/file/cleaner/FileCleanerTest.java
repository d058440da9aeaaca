/*
 * Tests FileCleanerScheduler's two deletion passes on a JUnit temporary folder, then checks that
 * FileCleanerPropsConfig turns a settings file into millisecond ages and paths. The file helper
 * fakes age by moving a file's modified time back, so each test builds a tree, backdates it, runs
 * one method with a two-day limit and checks which entries survive. The settings test writes a
 * real file under the user's home folder and deletes it again in a finally block.
 */
package com.lordedor.webhwpctrl.file.cleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordedor.webhwpctrl.file.cleaner.config.FileCleanerPropsConfig;
import com.lordedor.webhwpctrl.file.cleaner.service.FileCleanerScheduler;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCleanerTest {

    /**
     * One day in milliseconds; the long literal keeps products such as 3 * DAY from overflowing
     * int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    Path dir;

    /**
     * Creates missing parent folders, writes one byte, then sets the modified time ageMs into the
     * past; an age of 0 yields a file that counts as new.
     */
    private static File file(Path path, long ageMs) throws Exception {
        Files.createDirectories(path.getParent());
        File file = Files.write(path, new byte[] { 1 }).toFile();
        file.setLastModified(System.currentTimeMillis() - ageMs);
        return file;
    }

    @Test
    void tempFilesOlderThanTheAgeGoAlsoDeepInsideNewerFolders() throws Exception {
        File oldFile = file(dir.resolve("old.tmp"), 3 * DAY);
        File oldFolder = dir.resolve("oldFolder").toFile();
        file(oldFolder.toPath().resolve("inner.tmp"), 3 * DAY);
        // The folder is backdated only after its child is written, because creating the child
        // resets the folder's modified time.
        oldFolder.setLastModified(System.currentTimeMillis() - 3 * DAY);
        File newFile = file(dir.resolve("new.tmp"), 0);
        File deepOld = file(dir.resolve("newFolder/sub/deep.tmp"), 3 * DAY);
        File deepNew = file(dir.resolve("newFolder/sub/fresh.tmp"), 0);
        File staleInOldFolder = file(dir.resolve("oldFolderEdited/stale.tmp"), 3 * DAY);
        File editedInOldFolder = file(dir.resolve("oldFolderEdited/edited.tmp"), 0);
        // Backdated last for the same reason, so the folder looks old while one file inside it is
        // fresh.
        dir.resolve("oldFolderEdited").toFile().setLastModified(System.currentTimeMillis() - 3 * DAY);

        // Every file here is either 3 days or 0 days old, so the 2-day limit splits them clearly.
        new FileCleanerScheduler(new FileCleanerPropsConfig()).deleteTempFiles(dir.toFile(), 2 * DAY);

        assertFalse(oldFile.exists());
        assertFalse(oldFolder.exists());
        assertFalse(deepOld.exists());
        assertTrue(newFile.exists());
        assertTrue(deepNew.exists());
        // An old folder is not removed whole: its stale file goes, but the fresh one beside it
        // must stay.
        assertFalse(staleInOldFolder.exists());
        assertTrue(editedInOldFolder.exists());
    }

    @Test
    void dumpFilesOnlyOldCoreAndHsErrDirectlyInTheFolder() throws Exception {
        File core = file(dir.resolve("core.1234"), 3 * DAY);
        File hsErr = file(dir.resolve("hs_err_pid1.log"), 3 * DAY);
        File other = file(dir.resolve("app.log"), 3 * DAY);
        File newCore = file(dir.resolve("core.5678"), 0);
        // Same name pattern and age as core.1234, but one level down, so it checks that the dump
        // pass does not recurse.
        File nested = file(dir.resolve("sub/core.1"), 3 * DAY);

        new FileCleanerScheduler(new FileCleanerPropsConfig()).deleteDumpFile(dir.toFile(), 2 * DAY);

        assertFalse(core.exists());
        assertFalse(hsErr.exists());
        assertTrue(other.exists());
        assertTrue(newCore.exists());
        assertTrue(nested.exists());
    }

    @Test
    void settingsTurnAgesAndHostnameIntoValues() throws Exception {
        Path conf = Path.of(System.getProperty("user.home"), ".webhwpctrl_v3", "conf", FileCleanerPropsConfig.CONFIG_PROPERTY);
        Files.createDirectories(conf.getParent());
        Files.write(conf, String.join("\n",
                "defaultRemoveAfterDay=3",
                "tempFilePath[0]=/data/week,d7",
                "tempFilePath[1]=/data/{hostname}/tmp,h20",
                "tempFilePath[2]=/data/bad,dx",
                "coreDumpPath[0]=/data/dump,").getBytes(StandardCharsets.ISO_8859_1));
        try {
            FileCleanerPropsConfig config = new FileCleanerPropsConfig();
            config.initProperties();
            // Called twice on purpose: Collectors.toMap below throws on duplicate paths, and the
            // dump list must still hold one entry, so a second load must not append.
            config.initProperties();

            assertEquals(3 * DAY, config.getDefaultRemoveAfterMs());
            Map<Object, Object> temp = config.getTempFilePathMapList().stream()
                    .collect(Collectors.toMap(m -> m.get("path"), m -> m.get("dayAfter")));
            // Worked values: d7 gives 7 * DAY, h20 gives 20 * 3600 * 1000 = 72,000,000 ms, and the
            // unreadable dx falls back to defaultRemoveAfterDay, which is 3 days.
            assertEquals(Map.of("/data/week", 7 * DAY, "/data/bad", 3 * DAY,
                    "/data/" + InetAddress.getLocalHost().getHostName() + "/tmp", 20 * 3600 * 1000L), temp);
            List<HashMap<String, Object>> dump = config.getCoreDumpPathMapList();
            assertEquals(1, dump.size());
            assertEquals(3 * DAY, dump.get(0).get("dayAfter"));
            // An empty age part comes back as an empty string rather than a number, while an
            // unknown unit such as x9 falls back to the default.
            assertEquals("", config.getRemoveAfterMs("k", new String[] { "/x", "" }));
            assertEquals(3 * DAY, config.getRemoveAfterMs("k", new String[] { "/x", "x9" }));
        } finally {
            Files.delete(conf);
        }
    }
}
