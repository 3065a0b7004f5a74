/*
 * Installs eSpeak voice data from bundled assets into app storage and synthesizes speech into WAV
 * files through one shared SpeechSynthesis engine. Every call that touches the engine runs on the
 * single-thread worker executor, so prepare, speak and reset run in the order they were submitted
 * and never overlap. Results return to the caller on the main thread through Done. ensure creates
 * the engine lazily. It reads a manifest of expected SHA-256 hashes and reuses the installed
 * directory when every file matches. Otherwise it extracts the zip into a temporary directory,
 * verifies it and renames it into place.
 */
package pa.qingdan.voicetest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.beldetia.espeak.SpeechSynthesis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class EmbeddedVoice {

    /**
     * The single thread is what serialises access to engine; the static field has no other
     * synchronisation.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created by ensure and cleared by reset, both of which run only on the worker thread.
     */
    private static SpeechSynthesis engine;

    interface Done {

        /**
         * Receives null on success, otherwise the simple class name of the thrown exception, such
         * as IOException.
         */
        void done(String error);
    }

    static void reset() {
        // Queued behind any pending prepare or speak, so an engine in use is never closed
        // mid-call; the next ensure builds a fresh one.
        worker.execute(() -> {
            if (engine != null) {
                engine.close();
                engine = null;
            }
        });
    }

    /**
     * Maps the app's language tags to eSpeak voice names; any other tag, including null, yields
     * null, for example "fr-FR" gives null.
     */
    static String voice(String lang) {
        return "yue-HK".equals(lang) ? "yue" :
                "zh-CN".equals(lang) ? "cmn" :
                        "en-US".equals(lang) ? "en-us" : "es-PA".equals(lang) ? "es-419" : null;
    }

    static void prepare(Context c, Done done) {
        final Context a = c.getApplicationContext();
        worker.execute(() -> {
            String error;
            try {
                ensure(a);
                error = null;
            } catch (Throwable t) {
                error = t.getClass().getSimpleName();
            }
            final String e = error;
            main.post(() -> done.done(e));
        });
    }

    static void speak(Context c, String lang, String text, File target, Done done) {
        final Context a = c.getApplicationContext();
        worker.execute(() -> {
            String error;
            try {
                ensure(a);
                String selected = voice(lang);
                if (selected == null) {
                    throw new IOException("Unsupported language");
                }
                engine.writeWave(target, selected, text);
                error = null;
            } catch (Throwable t) {
                error = t.getClass().getSimpleName();
                // A failed synthesis leaves no partial file behind for the caller to play.
                target.delete();
            }
            final String e = error;
            main.post(() -> done.done(e));
        });
    }

    private static void ensure(Context c) throws Exception {
        if (engine != null) {
            return;
        }
        File dest = new File(c.getFilesDir(), "embedded-voice-1.52.0");
        JSONObject expected;
        // The manifest maps each relative resource path to its lowercase hex SHA-256; it serves
        // both as the list of entries allowed in the zip and as the checksum set.
        try (InputStream a = c.getAssets().open("voices/manifest.json")) {
            ByteArrayOutputStream io = new ByteArrayOutputStream();
            copy(a, io);
            expected = new JSONObject(io.toString("UTF-8"));
        }
        if (!valid(dest, expected)) {
            // Extraction goes into a separate directory, so a failed install never leaves a
            // half-written dest; leftovers from an earlier attempt are cleared first.
            File temp = new File(c.getFilesDir(), "embedded-voice-install");
            remove(temp);
            if (!temp.mkdirs()) {
                throw new IOException("No voice storage");
            }
            // The trailing separator makes the prefix test exact, so a sibling such as
            // embedded-voice-install2 cannot pass the canonical path check below.
            String root = temp.getCanonicalPath() + File.separator;
            long total = 0;
            byte[] buffer = new byte[8192];
            try (ZipInputStream zip = new ZipInputStream(
                    c.getAssets().open("voices/espeak-data.zip"))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    File out = new File(temp, e.getName());
                    if (!out.getCanonicalPath().startsWith(root)) {
                        throw new IOException("Invalid voice path");
                    }
                    if (e.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    if (!expected.has(e.getName())) {
                        throw new IOException("Unknown voice resource");
                    }
                    File parent = out.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream o = new FileOutputStream(out)) {
                        for (int r; (r = zip.read(buffer)) != -1; ) {
                            total += r;
                            // The cap counts decompressed bytes across all entries together,
                            // 33554432 in total, not per file.
                            if (total > 32 * 1024 * 1024L) {
                                throw new IOException("Voice package too large");
                            }
                            o.write(buffer, 0, r);
                        }
                    }
                }
            }
            // Re-hashing after writing also catches any manifest file that was absent from the
            // zip.
            if (!valid(temp, expected)) {
                throw new IOException("Voice data checksum mismatch");
            }
            // Old contents are cleared only after temp has verified, so that the rename can take
            // the dest path.
            remove(dest);
            if (!temp.renameTo(dest)) {
                throw new IOException("Cannot prepare voice data");
            }
        }
        engine = new SpeechSynthesis(dest.getAbsolutePath());
    }

    /**
     * Returns true only when every manifest path is a regular file under root whose SHA-256
     * matches; any I/O, JSON or digest failure counts as invalid instead of propagating.
     */
    private static boolean valid(File root, JSONObject expected) {
        try {
            for (Iterator<String> it = expected.keys(); it.hasNext(); ) {
                String path = it.next();
                File file = new File(root, path);
                if (!file.isFile()) {
                    return false;
                }
                MessageDigest d = MessageDigest.getInstance("SHA-256");
                try (InputStream a = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int r; (r = a.read(buffer)) != -1; ) {
                        d.update(buffer, 0, r);
                    }
                }
                StringBuilder hex = new StringBuilder();
                for (byte v : d.digest()) {
                    // Masking with 255 stops negative bytes from sign-extending, so byte -1 prints
                    // as ff rather than ffffffff.
                    hex.append(String.format(Locale.US, "%02x", v & 255));
                }
                if (!hex.toString().equals(expected.getString(path))) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void copy(InputStream a, OutputStream o) throws IOException {
        byte[] buffer = new byte[8192];
        for (int r; (r = a.read(buffer)) != -1; ) {
            o.write(buffer, 0, r);
        }
    }

    /**
     * Deletes depth first because File.delete cannot remove a non-empty directory; a null from
     * listFiles is skipped, and a missing f just makes delete return false.
     */
    private static void remove(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    remove(child);
                }
            }
        }
        f.delete();
    }
}
