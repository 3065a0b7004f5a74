/*
 * A folder of synthesized WAV files, one per key. key hashes its parts with SHA-256, each part
 * prefixed by its length so that no two lists of parts share a key. put copies through a
 * temporary file and renames it into place, so a reader never sees a half-written entry.
 */
package pa.qingdan.voicetest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class VoiceCache {
    private final File folder;

    VoiceCache(File folder) {
        this.folder = folder;
    }

    static String key(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                String value = part == null ? "" : part;
                digest.update((value.length() + ":" + value + "|").getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private File file(String key) {
        return new File(folder, key + ".wav");
    }

    File get(String key) {
        File file = file(key);
        return file.isFile() ? file : null;
    }

    boolean put(String key, File source) {
        File temp = new File(folder, key + ".tmp");
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) return false;
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            if (temp.renameTo(file(key))) return true;
        } catch (IOException ignored) {
        }
        temp.delete();
        return false;
    }

    void remove(String key) {
        file(key).delete();
    }

    void clear() {
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) file.delete();
    }
}
