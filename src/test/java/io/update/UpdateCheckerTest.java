/*
 * Tests UpdateChecker's checks under Robolectric. Each failing case is matched by its exception
 * message, which is a StringTable token, so each test states which check rejected the input. The
 * valid cases use a manifest built from the same tokens. A local HTTP server serves fetch, and the
 * main looper is idled by hand to run what UpdateChecker posts.
 */
package io.update;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private static String s(int id) { return StringTable.get(id); }

    /** Asserts that the call is rejected by the check whose message is s(id). */
    private static void rejects(int id, ThrowingRunnable call) {
        assertEquals(s(id), assertThrows(Exception.class, call).getMessage());
    }

    private static JSONObject manifest() throws Exception {
        // This manifest passes validateManifest for path "/u.json"; each test changes one field to
        // break one check.
        return new JSONObject().put(s(299), 1).put(s(301), s(300)).put(s(302), "/u.json")
            .put(s(304), 7).put(s(2), "Title").put(s(1), "Notes").put(s(27), "Details")
            .put(s(16), "s313://" + s(314) + "/get");
    }

    @Test
    public void fetchTakesOnlyABounded200() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            OutputStream out = ex.getResponseBody();
            // One byte over the limit that fetch allows.
            byte[] big = new byte[UpdateChecker.MAX_RESPONSE_BYTES + 1];
            if (path.equals("/missing")) ex.sendResponseHeaders(404, -1);
            if (path.equals("/moved")) {
                ex.getResponseHeaders().add("Location", "/ok");
                ex.sendResponseHeaders(302, -1);
            }
            if (path.equals("/declared")) { ex.sendResponseHeaders(200, big.length); out.write(big); }
            // A length of 0 makes the server send chunked data, so fetch learns the size only by
            // reading, and the check fails with s(292) instead of s(290).
            if (path.equals("/undeclared")) { ex.sendResponseHeaders(200, 0); out.write(big); }
            if (path.equals("/ok")) { ex.sendResponseHeaders(200, 2); out.write("{}".getBytes()); }
            // Eight spaces sent one per second take about eight seconds; fetch rejects this with
            // s(291).
            if (path.equals("/slow")) {
                ex.sendResponseHeaders(200, 0);
                for (int i = 0; i < 8; i++) {
                    out.write(' ');
                    out.flush();
                    try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                }
            }
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            rejects(289, () -> UpdateChecker.fetch(base + "/missing"));
            // The 302 is not followed to /ok: like the 404, it fails with s(289).
            rejects(289, () -> UpdateChecker.fetch(base + "/moved"));
            rejects(290, () -> UpdateChecker.fetch(base + "/declared"));
            rejects(292, () -> UpdateChecker.fetch(base + "/undeclared"));
            rejects(291, () -> UpdateChecker.fetch(base + "/slow"));
            // A good body is read whole; turning it into text needs the hidden charset name.
            rejects(293, () -> UpdateChecker.fetch(base + "/ok"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void parseJsonSafelyPreScans() throws Exception {
        // One object plus 15 arrays is depth 16 and parses; the extra [] makes depth 17, which
        // fails with s(307).
        String open = "{\"a\":" + "[".repeat(15), close = "]".repeat(15) + "}";
        assertEquals(1, UpdateChecker.parseJsonSafely(open + close).length());
        rejects(307, () -> UpdateChecker.parseJsonSafely(open + "[]" + close));
        // Single-quoted names fail with s(309), while quote marks, slashes and # ; = inside a
        // proper string are kept as text.
        rejects(309, () -> UpdateChecker.parseJsonSafely("{'a':1}"));
        assertEquals("\"'/#;=", UpdateChecker.parseJsonSafely("{\"a\":\"\\\"'/#;=\"}").getString("a"));
        // A close before its open fails with s(308); an unclosed string or object fails with
        // s(310).
        rejects(308, () -> UpdateChecker.parseJsonSafely("}{"));
        rejects(310, () -> UpdateChecker.parseJsonSafely("{\"a\":\"}"));
        rejects(310, () -> UpdateChecker.parseJsonSafely("{\"a\":1"));
    }

    @Test
    public void manifestChecks() throws Exception {
        UpdateChecker.validateManifest(manifest(), "/u.json");
        // Changing s(299) to 2, s(301) to "x", or the expected path gives s(303).
        rejects(303, () -> UpdateChecker.validateManifest(manifest().put(s(299), 2), "/u.json"));
        rejects(303, () -> UpdateChecker.validateManifest(manifest().put(s(301), "x"), "/u.json"));
        rejects(303, () -> UpdateChecker.validateManifest(manifest(), "/other.json"));
        // A zero s(304) fails with s(305), a blank s(27) with s(306), and a link with host x with
        // s(316).
        rejects(305, () -> UpdateChecker.validateManifest(manifest().put(s(304), 0), "/u.json"));
        rejects(306, () -> UpdateChecker.validateManifest(manifest().put(s(27), " "), "/u.json"));
        rejects(316, () -> UpdateChecker.validateManifest(manifest().put(s(16), "s313://x/"), "/u.json"));

        // The length limit counts untrimmed text; numbers are not taken as strings.
        UpdateChecker.checkStringField(manifest().put(s(1), "x".repeat(128)), s(1), 128);
        // Trimmed, this text is 127 chars, but untrimmed it is 129, which is over the 128 limit.
        rejects(306, () -> UpdateChecker.checkStringField(manifest().put(s(1), " " + "x".repeat(127) + " "), s(1), 128));
        rejects(306, () -> UpdateChecker.checkStringField(manifest().put(s(1), 5), s(1), 128));

        // A link on host s315 passes as well, and the é is encoded as its UTF-8 bytes, %C3%A9.
        assertEquals("s313://s315/%C3%A9", UpdateChecker.validateUri("s313://" + s(315) + "/\u00e9").toString());
        // The 12-char prefix plus 2040 gives 2052 chars, which the length check rejects with
        // s(312).
        rejects(312, () -> UpdateChecker.validateUri("s313://s314/" + "x".repeat(2040)));
        // A link with the https scheme fails with s(316) even on host s314.
        rejects(316, () -> UpdateChecker.validateUri("https://" + s(314) + "/"));
    }

    @Test
    public void verifyPayloadChecksSizeThenReachesTheSignature() {
        // Size is checked before parsing: one space over the limit fails with s(290).
        rejects(290, () -> UpdateChecker.verifyPayload(" ".repeat(UpdateChecker.MAX_RESPONSE_BYTES + 1), "/u.json"));
        // Fields s(294) and s(295), each the Base64 of the single byte 1, pass the size and parse
        // checks; the NoSuchAlgorithmException shows the call went on into signature verification.
        String signed = "{\"" + s(294) + "\":\"" + Base64.encodeToString(new byte[] {1}, Base64.NO_WRAP)
            + "\",\"" + s(295) + "\":\"AQ==\"}";
        assertThrows(NoSuchAlgorithmException.class, () -> UpdateChecker.verifyPayload(signed, "/u.json"));
    }

    @Test
    public void reportFailureWarnsAndDropsTheHeldManifest() throws Exception {
        UiDispatcher.instance.manifest = manifest();
        // reportFailure logs the warning at once but clears the manifest only after the main
        // looper runs its posted task.
        UpdateChecker.reportFailure();
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(UpdateChecker.TAG).get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals(s(284), item.msg);
        shadowOf(getMainLooper()).idle();
        assertNull(UiDispatcher.instance.manifest);
    }

    @Test
    public void postToActivityPromptsWithTheHeldManifest() throws Exception {
        UiDispatcher.instance.manifest = manifest();
        // A null activity posts nothing, so the looper stays idle.
        UpdateChecker.postToActivity(null);
        assertTrue(shadowOf(getMainLooper()).isIdle());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateChecker.postToActivity(activity);
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Notes\nDetails", shadowOf(dialog).getMessage());
        // OK starts a VIEW intent on the link that validateUri returned.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("s313://s314/get", view.getDataString());
    }
}
