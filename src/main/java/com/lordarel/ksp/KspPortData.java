package com.lordarel.ksp;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** First-run install of the bundled game data from assets into a destination directory.
 *  Runs on a background thread and reports progress and the current entry for the splash screen.
 *  Existing files under saves/ and Ships/ are kept; a version marker is written when done. */
public class KspPortData {
    private static volatile float progress = 0f;
    private static volatile String status = "";
    private static volatile int state = 0;            // 0 idle, 1 running, 2 done, 3 error
    public static float progress() { return progress; }
    public static String status()   { return status; }
    public static int   state()     { return state; }

    public static void start(final Context ctx, final String destDir, final String versionTag, final long totalBytes) {
        // Only the running and done states return early, so a call after a failure (state 3)
        // starts a new extraction.
        if (state == 1 || state == 2) return;
        state = 1;
        new Thread(new Runnable() { public void run() {
            try {
                extract(ctx.getAssets(), new File(destDir), versionTag, totalBytes);
                state = 2;
            } catch (Throwable e) {
                status = "ERROR: " + e;
                state = 3;
            }
        }}, "KspPortData").start();
    }

    private static void extract(AssetManager am, File dest, String versionTag, long totalBytes) throws Exception {
        File marker = new File(dest, ".kspport-data-version");
        byte[] buf = new byte[1024 * 1024];
        long done = 0;
        InputStream in = am.open("kspdata.zip", AssetManager.ACCESS_STREAMING);
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in, 1024 * 1024));
        ZipEntry e;
        try {
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dest, e.getName());
                // The trailing separator keeps a sibling such as "data2" from passing as inside
                // "data". Any entry that resolves outside dest, for example through "../", aborts the
                // whole install.
                if (!out.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator))
                    throw new SecurityException("bad entry " + e.getName());
                if (e.isDirectory()) { out.mkdirs(); continue; }
                // User files are skipped only when they already exist. On a fresh install the bundled
                // copies are still written.
                if (out.exists() && (e.getName().startsWith("saves/") || e.getName().startsWith("Ships/")))
                    continue; // never clobber user data
                out.getParentFile().mkdirs();
                status = e.getName();
                // Written under a temporary name and renamed when whole, so a run that stops midway
                // leaves no partial copy that a later run would keep as a user file.
                File part = new File(out.getPath() + ".part");
                FileOutputStream fos = new FileOutputStream(part);
                try {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        done += n;
                        // For example, 50 MB done of 200 MB total gives 0.25. If totalBytes undercounts,
                        // progress is capped at 1. If totalBytes is 0 or less, progress stays put until
                        // the end.
                        if (totalBytes > 0) progress = (float) Math.min(1.0, done / (double) totalBytes);
                    }
                } finally {
                    fos.close();
                }
                if (!part.renameTo(out)) throw new IOException("cannot rename " + part);
            }
        } finally {
            zin.close();
        }
        // The marker is written only after every entry has been extracted, so an interrupted run
        // leaves no marker.
        FileOutputStream vm = new FileOutputStream(marker);
        try {
            vm.write(versionTag.getBytes("UTF-8"));
        } finally {
            vm.close();
        }
        progress = 1f;
    }
}
