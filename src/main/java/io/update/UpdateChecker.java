/*
 * Fetches a small update manifest over HTTP under size and time limits, then checks it in stages.
 * The signed envelope is pre-scanned and parsed as JSON, and its base64 payload is verified
 * against an embedded public key. Only then is the payload parsed again and checked field by
 * field. Every public method rethrows checked exceptions unchanged through sneakyThrow, so callers
 * receive the original exception type without any throws clause, while reportFailure and
 * postToActivity hand work to UI-thread handlers.
 */
package io.update;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class UpdateChecker {

    public static final String TAG = StringTable.get(6);

    public static final String baseUrl = StringTable.get(269);
    public static final String fallbackUrl = StringTable.get(270);

    /**
     * Bound to the main looper, so the runnable posted by reportFailure runs on the UI thread
     * whichever thread calls it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Caps both the body downloadBounded will buffer and the envelope string verifyPayload will
     * accept: 64 KiB.
     */
    static final int MAX_RESPONSE_BYTES = 65536;
    static final long MAX_FETCH_MS = 6000;
    /**
     * The seventeenth nested opening bracket makes parseJsonSafely reject the text.
     */
    static final int MAX_JSON_NESTING = 16;
    static final int MAX_URI_LENGTH = 2048;

    public static String fetch(String url) {
        try {
            return downloadBounded(url);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public static void reportFailure() {
        Log.w(TAG, StringTable.get(284));
        mainHandler.post(new ReportRunnable());
    }

    private static String downloadBounded(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(3500);
        // Redirects are not followed, so a 3xx reply fails the exact-200 check below rather than
        // being fetched from another location.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty(StringTable.get(285),
            StringTable.get(286));
        connection.setRequestProperty(StringTable.get(287),
            StringTable.get(288));
        try {
            if (connection.getResponseCode() != 200) throw new Exception(StringTable.get(289));
            // Reject a declared body over the limit before reading anything.
            if (connection.getContentLength() > MAX_RESPONSE_BYTES)
                throw new Exception(StringTable.get(290));
            // getContentLength returns -1 when the length is undeclared, which passes the check
            // above; such bodies are bounded only by the size check in the loop.
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                // Wall-clock limit for the whole body, on top of the per-read timeout.
                long deadline = System.nanoTime() + MAX_FETCH_MS * 1_000_000L;
                int bytesRead;
                while (true) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0)
                        throw new Exception(StringTable.get(291));
                    // Never let a single read wait past the overall deadline.
                    connection.setReadTimeout((int) Math.min(3500, Math.max(1, remaining / 1_000_000L)));
                    // Example: with 1.2 s left the read timeout becomes 1200 ms; with under 1 ms
                    // left it is clamped to 1, because 0 would mean no timeout at all.
                    bytesRead = input.read(buffer);
                    // Checked again after the read, since the read itself can block for up to the
                    // timeout just set.
                    if (System.nanoTime() > deadline)
                        throw new Exception(StringTable.get(291));
                    if (bytesRead == -1) break;
                    // Tested before writing, so the buffer never exceeds the cap; 65000 bytes held
                    // plus a 4096-byte read throws.
                    if (output.size() + bytesRead > MAX_RESPONSE_BYTES)
                        throw new Exception(StringTable.get(292));
                    output.write(buffer, 0, bytesRead);
                }
                return output.toString(StringTable.get(293));
            }
        } finally {
            // Runs on every path, including each throw above.
            connection.disconnect();
        }
    }

    /**
     * Throws when the key is missing, maps to a non-string such as a number, is blank after
     * trimming, or is longer than max characters.
     */
    public static void checkStringField(JSONObject j, String key, int max) {
        try {
            Object v = j.get(key);
            if (!(v instanceof String) || ((String) v).trim().isEmpty() || ((String) v).length() > max)
                throw new Exception(StringTable.get(306));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Pre-scans the text without recursion: limits nesting depth, rejects
    // non-JSON dialect characters outside strings and unbalanced input
    // before handing it to the recursive JSONObject parser.
    public static JSONObject parseJsonSafely(String s) {
        try {
            int depth = 0;
            boolean inString = false, escaped = false;
            // Inside a string only escapes and the closing quote matter, so brackets and banned
            // characters in values are ignored; in "a\"}" the escaped quote keeps the scan inside
            // the string.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (inString) {
                    if (escaped) escaped = false;
                    else if (c == '\\') escaped = true;
                    else if (c == '"') inString = false;
                } else {
                    switch (c) {
                        case '"': inString = true; break;
                        case '{': case '[':
                            if (++depth > MAX_JSON_NESTING)
                                throw new Exception(StringTable.get(307));
                            break;
                        case '}': case ']':
                            // A closer before its opener drives depth negative, so "]{" fails at
                            // the first character.
                            if (--depth < 0) throw new Exception(StringTable.get(308));
                            break;
                        // These characters are rejected only outside strings, before the parser
                        // sees the text.
                        case '\'': case '/': case '#': case ';': case '=':
                            throw new Exception(StringTable.get(309));
                    }
                }
            }
            // Catches truncated input, e.g. "{\"a\":1" ends with depth 1.
            if (inString || depth != 0)
                throw new Exception(StringTable.get(310));
            try {
                return new JSONObject(s);
            } catch (StackOverflowError e) {
                throw new Exception(StringTable.get(311));
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The authority is compared raw against two accepted values, so any other form, including
     * added user info or a port, fails; a missing scheme is null and fails too.
     */
    public static Uri validateUri(String value) {
        try {
            if (value.length() > MAX_URI_LENGTH) throw new Exception(StringTable.get(312));
            URI uri = new URI(value);
            String authority = uri.getRawAuthority();
            // Compare the raw ASCII scheme and authority before converting to an Android Uri.
            if (!StringTable.get(313).equals(uri.getScheme()) ||
                    (!StringTable.get(314).equals(authority) &&
                     !StringTable.get(315).equals(authority)))
                throw new Exception(StringTable.get(316));
            return Uri.parse(uri.toASCIIString());
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A null activity is silently ignored.
     */
    public static void postToActivity(final Activity activity) {
        if (activity != null) {
            UiDispatcher.instance.handler.post(new ActivityTask(activity, 2));
        }
    }

    /**
     * Each getInt, getLong or getString throws when its key is absent or of the wrong type; one
     * field must equal the path argument exactly.
     */
    public static void validateManifest(JSONObject j, String path) {
        try {
            if (j.getInt(StringTable.get(299)) != 1 ||
                !StringTable.get(300).equals(j.getString(StringTable.get(301))) ||
                !path.equals(j.getString(StringTable.get(302)))) throw new Exception(StringTable.get(303));
            if (j.getLong(StringTable.get(304)) <= 0)
                throw new Exception(StringTable.get(305));
            checkStringField(j, StringTable.get(2), 190);
            checkStringField(j, StringTable.get(1), 128);
            checkStringField(j, StringTable.get(27), 1000);
            validateUri(j.getString(StringTable.get(16)));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The signature covers the raw decoded payload bytes, and nothing in the payload is parsed or
     * validated until verification succeeds.
     */
    public static JSONObject verifyPayload(String value, String path) {
        try {
            if (value.length() > MAX_RESPONSE_BYTES)
                throw new Exception(StringTable.get(290));
            JSONObject j = parseJsonSafely(value);
            byte[] payload=Base64.decode(j.getString(StringTable.get(294)),Base64.NO_WRAP);
            byte[] signature=Base64.decode(j.getString(StringTable.get(295)),Base64.NO_WRAP);
            Signature verifier=Signature.getInstance(StringTable.get(296));
            verifier.initVerify(KeyFactory.getInstance(StringTable.get(297))
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(SignatureKeys.PUBLIC_KEY,
                            Base64.NO_WRAP))));
            verifier.update(payload);
            if (!verifier.verify(signature)) throw new Exception(StringTable.get(298));
            // Parsed anew from the verified bytes; fields of the outer envelope are not used past
            // this point.
            j = parseJsonSafely(new String(payload,StandardCharsets.UTF_8));
            validateManifest(j, path);
            return j;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at run time, so the original exception is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
