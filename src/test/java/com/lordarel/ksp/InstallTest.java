/*
 * Runs KspPortData installs under Robolectric and checks what ends up on disk. Each test resets
 * the installer's static state to 0 and starts an install, either through MainActivity or through
 * a mocked asset. It then polls until the state leaves 1 and runs the main looper so that queued
 * splash updates happen. The states seen are 2 after success, 3 after failure with a status
 * starting "ERROR", and 0 when no install ran.
 */
package com.lordarel.ksp;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @Before
    public void idleInstaller() throws Exception {
        // The installer's state is static and survives between tests; resetting it to 0 keeps a
        // finished or failed earlier run from showing through.
        Field state = KspPortData.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(null, 0);
    }

    private static void awaitInstall() throws Exception {
        // Waits at most 200 × 25 ms, which is 5 s, for the background install, then lets the 100
        // ms refresh posts run.
        for (int i = 0; i < 200 && KspPortData.state() == 1; i++) Thread.sleep(25);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), UTF_8);
    }

    @Test
    public void launchInstallsBundledDataOncePerVersion() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitInstall();
        TextView splash = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Once the state leaves 1, refresh uses 1f, so the splash starts with "100% ".
        assertTrue(splash.getText().toString().startsWith("100% "));
        File dir = activity.getFilesDir();
        assertEquals("Placeholder save.\n", read(dir, "saves/persistent.sfs"));
        assertEquals("Placeholder craft.\n", read(dir, "Ships/VAB/Placeholder.craft"));
        assertEquals(BuildConfig.VERSION_NAME, read(dir, ".kspport-data-version"));

        idleInstaller();
        assertTrue(new File(dir, "GameData/placeholder.cfg").delete());
        // The marker now equals the version, so onCreate starts nothing: the state stays 0 and the
        // deleted file is not restored.
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitInstall();
        assertEquals(0, KspPortData.state());
        assertFalse(new File(dir, "GameData/placeholder.cfg").exists());
    }

    private static void install(File dest, String... entries) throws Exception {
        // Passing Integer.MAX_VALUE as cut keeps the whole zip.
        install(dest, Integer.MAX_VALUE, entries);
    }

    /** Starts an install of a zip made of name, text pairs into dest and waits for its end; the
     *  asset holds only the zip's first cut bytes. */
    private static void install(File dest, int cut, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(UTF_8));
            }
        }
        byte[] zip = bytes.toByteArray();
        // Mockito returns this same stream on every open call, so its bytes can be read only once.
        AssetManager assets = mock(AssetManager.class);
        when(assets.open("kspdata.zip", AssetManager.ACCESS_STREAMING))
            .thenReturn(new ByteArrayInputStream(zip, 0, Math.min(cut, zip.length)));
        // Overriding getAssets makes KspPortData read the mocked zip instead of the app's asset.
        Context ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
        };
        KspPortData.start(ctx, dest.getPath(), "v1", 0);
        awaitInstall();
    }

    @Test
    public void existingSavesAndShipsAreKept() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data");
        new File(dest, "saves").mkdirs();
        new File(dest, "Ships").mkdirs();
        Files.write(new File(dest, "saves/a.sfs").toPath(), "mine".getBytes(UTF_8));
        Files.write(new File(dest, "Ships/b.craft").toPath(), "mine".getBytes(UTF_8));
        install(dest, "saves/a.sfs", "new", "Ships/b.craft", "new", "GameData/c.cfg", "new");
        // The install finished, yet the saves and Ships files already on disk keep their text
        // while GameData is written.
        assertEquals(2, KspPortData.state());
        assertEquals("mine", read(dest, "saves/a.sfs"));
        assertEquals("mine", read(dest, "Ships/b.craft"));
        assertEquals("new", read(dest, "GameData/c.cfg"));
        assertEquals("v1", read(dest, ".kspport-data-version"));
    }

    @Test
    public void escapingEntryStopsTheInstallAndAStartAfterRunsAgain() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data");
        // A sibling that shares the destination's name as a prefix is outside too.
        install(dest, "a.cfg", "new", "../data2/evil.cfg", "bad");
        // Nothing is written outside dest and no marker is left, so the second install runs and
        // succeeds.
        assertEquals(3, KspPortData.state());
        assertTrue(KspPortData.status().startsWith("ERROR"));
        assertFalse(new File(dest.getParentFile(), "data2/evil.cfg").exists());
        assertFalse(new File(dest, ".kspport-data-version").exists());

        install(dest, "a.cfg", "new");
        assertEquals(2, KspPortData.state());
        assertEquals("v1", read(dest, ".kspport-data-version"));
    }

    @Test
    public void saveCutOffMidwayIsWrittenWholeByTheNextStart() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data");
        StringBuilder save = new StringBuilder();
        // The 20000 numbered lines come to 108890 bytes. Keeping only the zip's first 600 bytes
        // ends the stream mid-entry, so the install fails with state 3.
        for (int i = 0; i < 20000; i++) save.append(i).append('\n');
        install(dest, 600, "saves/a.sfs", save.toString());
        assertEquals(3, KspPortData.state());

        // Unlike the saves kept in the earlier test, the file cut short by the failed run is
        // replaced whole.
        install(dest, "saves/a.sfs", save.toString());
        assertEquals(2, KspPortData.state());
        assertEquals(save.toString(), read(dest, "saves/a.sfs"));
    }
}
