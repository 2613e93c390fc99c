/*
 * Exercises persistence and file helpers. Settings written by StateLoader.saveAsync come back
 * through StateLoader.load. The file helpers write bytes, creating missing parent folders, and
 * read them back. ProgressTask reports percent and speed to the shared Log instance. The update
 * and network helpers are checked with the names they have. Files go to a JUnit temporary folder,
 * and the settings test points user.home there so the saved file lands inside it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {

    @TempDir
    File dir;

    @Test
    void settingsSurviveSaveAndLoad() throws Exception {
        System.setProperty("user.home", dir.getPath());
        Display first = new Display();
        Display second = new Display();
        // The selected history entry is part of the saved state, so two displays are registered
        // and the second one is selected.
        Display.history.clear();
        Display.history.add(first);
        Display.history.add(second);
        Display.select(second);
        Display.version = 535;
        Display.log.setLevel(3);
        Display.fastMode = true;
        Display.mode = 4;
        Display.timeout = 90;
        Display.visible = true;
        Display.alpha = -1;
        Options2.showTips = true;
        Display.large = true;
        StateLoader.saveAsync();
        // The save runs asynchronously, so the test polls the file at Logger.getDirectory until it
        // holds at least 31 bytes or about two seconds pass.
        File saved = new File(Logger.getDirectory());
        for (int i = 0; i < 100 && saved.length() < 31; i++) {
            Thread.sleep(20);
        }

        // Every setting is overwritten with a different value, so load has to restore each one.
        Display.select(first);
        Display.version = 1;
        Display.log.setLevel(0);
        Display.fastMode = false;
        Display.mode = 0;
        Display.timeout = 0;
        Display.visible = false;
        Display.alpha = 7;
        Options2.showTips = false;
        Display.large = false;
        StateLoader.load();
        assertSame(second, Display.current());
        assertEquals(535, Display.version);
        assertEquals(3, Display.log.level);
        assertTrue(Display.fastMode && Display.visible && Options2.showTips && Display.large);
        assertEquals(4, Display.mode);
        assertEquals(90, Display.timeout);
        assertEquals(-1, Display.alpha);

        // After this StateSaver round trip the test expects version 0 while alpha keeps 20.
        Display.version = 100;
        Display.alpha = 20;
        new StateSaver().run();
        StateLoader.load();
        assertEquals(0, Display.version);
        assertEquals(20, Display.alpha);
        // history is static, so it is cleared to keep these displays out of later tests.
        Display.history.clear();
    }

    @Test
    void fileHelpersWriteAndReadBack() {
        // Folders a and b don't exist yet, so writeFile must create them.
        String path = dir.getPath() + "/a/b/file.bin";
        assertFalse(FileUtil.fileExists(path));
        FileUtil.writeFile(path, new byte[] {1, 2, 3});
        assertTrue(FileUtil.fileExists(path));
        assertArrayEquals(new byte[] {1, 2, 3}, FileUtil.readFile(path));
        assertArrayEquals(new byte[] {1, 2, 3}, FileUtil.readFile(new File(path)));
        // A missing file reads as null rather than throwing.
        assertNull(FileUtil.readFile(dir.getPath() + "/missing"));
    }

    @Test
    void progressReportsPercentAndSpeed() {
        // 4096000 bytes over about 2000 ms is 2048 bytes per ms; times 1000 and divided by 1024,
        // that gives about 2000 KB per second, and the text must contain that figure followed by a
        // space.
        ProgressTask task = new ProgressTask(System.currentTimeMillis() - 2000, 4096000, 42);
        task.run();
        int speed = (int) (4096000 / task.elapsed) * 1000 / 1024;
        assertEquals(42, Log.instance.progress);
        assertTrue(Log.instance.progressText.contains("42"));
        assertTrue(Log.instance.progressText.contains(speed + " "));

        // 8192000 bytes in about one second is roughly 7.8 MB per second, so the expected figure
        // is divided by 1024 once more, giving 7.
        ProgressTask fast = new ProgressTask(System.currentTimeMillis() - 1000, 8192000, 50);
        fast.run();
        speed = (int) (8192000 / fast.elapsed) * 1000 / 1024 / 1024;
        assertTrue(Log.instance.progressText.contains(speed + " "));

        // Progress stays at 50 after this task, so its 99 is not applied.
        new ProgressTask(System.currentTimeMillis() - 1000, 1000, 99).run();
        assertEquals(50, Log.instance.progress);

        // elapsed is forced to 0 to show that a zero duration still records the percent of 60.
        ProgressTask instant = new ProgressTask(System.currentTimeMillis(), 1000, 60);
        instant.elapsed = 0;
        instant.run();
        assertEquals(60, Log.instance.progress);
    }

    @Test
    void partsThatNeedHiddenNamesDoWhatABlankNameAllows() throws Exception {
        // A remote size of 0 makes needsUpdate report that an update is needed.
        Updater.remoteSize = 0;
        assertTrue(Updater.needsUpdate());
        // StoragePaths asks for a system property whose hidden name is blank
        assertThrows(LinkageError.class, Updater::fetchRemoteSize);
        // the digest algorithm's hidden name is blank, so there is no digest
        assertThrows(NullPointerException.class, () -> HashUtil.hashHex(new byte[] {1}));
        // The address is empty before loadMacAddress runs.
        assertEquals("", NetworkUtil.getMacAddress());
        // here the local address sits on loopback, which has no hardware address
        NetworkUtil.loadMacAddress();
        assertEquals("", NetworkUtil.getMacAddress());
    }
}
