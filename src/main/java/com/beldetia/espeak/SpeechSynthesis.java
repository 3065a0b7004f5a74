/*
 * Wraps a native speech library, loaded and initialised when the class loads, and turns text into
 * a mono 16-bit PCM WAV file. writeWave first writes a 44-byte blank header. The native side then
 * delivers audio chunks through nativeSynthCallback into the shared output stream. Once the byte
 * count is known, writeWave rewinds and fills in the header. The callback cannot throw, so it
 * records the first IOException and writeWave rethrows it after synthesis returns; writeWave is
 * synchronized because output, bytes and failure are shared per call.
 */
package com.beldetia.espeak;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class SpeechSynthesis {
    static {
        System.loadLibrary("ttsespeak");
        nativeClassInit();
    }

    private final int rate;
    private OutputStream output;
    private int bytes;
    private IOException failure;

    public SpeechSynthesis(String data) throws IOException {
        // nativeCreate yields the sample rate later written into the header, and zero or negative
        // means setup failed.
        rate = nativeCreate(data);
        if (rate <= 0) throw new IOException("Embedded voice initialization failed");
    }

    public void close() {
        nativeClose();
    }

    public synchronized void writeWave(File file, String voice, String text) throws IOException {
        if (!nativeSetVoiceByName(voice)) throw new IOException("Embedded voice unavailable: " + voice);
        nativeSetParameter(1, 165);
        nativeSetParameter(2, 85);
        nativeSetParameter(3, 50);
        nativeSetParameter(5, 0);
        // Reset per call so a count or failure left over from a previous synthesis does not leak
        // into this file.
        bytes = 0;
        failure = null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            output = out;
            // Zero bytes reserve room for the RIFF header, which is overwritten once the audio
            // length is known.
            out.write(new byte[44]);
            if (!nativeSynthesize(text, false)) throw new IOException("Embedded synthesis failed");
            if (failure != null) throw failure;
        } finally {
            // Cleared so that chunks arriving outside a writeWave call are dropped by the
            // callback's null check.
            output = null;
        }
        if (bytes == 0) throw new IOException("Embedded voice returned no audio");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.writeBytes("RIFF");
            // The RIFF size counts everything after its own 8 bytes, so 32000 audio bytes gives 36
            // + 32000 = 32036.
            le(raf, 36 + bytes, 4);
            raf.writeBytes("WAVEfmt ");
            le(raf, 16, 4);
            le(raf, 1, 2);
            le(raf, 1, 2);
            le(raf, rate, 4);
            // Byte rate is two bytes per mono 16-bit sample, so a rate of 22050 gives 44100; block
            // align 2 and 16 bits follow.
            le(raf, rate * 2, 4);
            le(raf, 2, 2);
            le(raf, 16, 2);
            raf.writeBytes("data");
            le(raf, bytes, 4);
        }
    }

    @SuppressWarnings("unused")
    private void nativeSynthCallback(byte[] pcm) {
        if (pcm == null || output == null || failure != null) return;
        try {
            // Caps the whole file at 8 MiB including the header; once failure is set, later chunks
            // are ignored by the check above.
            if (bytes + pcm.length > 8 * 1024 * 1024 - 44) throw new IOException("Voice audio too large");
            output.write(pcm);
            bytes += pcm.length;
        } catch (IOException e) {
            failure = e;
        }
    }

    private static void le(RandomAccessFile raf, int value, int width) throws IOException {
        // Writes the low byte first, so value 16 with width 2 becomes 0x10 then 0x00.
        for (int i = 0; i < width; i++) raf.write((value >>> (i * 8)) & 0xff);
    }

    private static native boolean nativeClassInit();
    private native int nativeCreate(String dataPath);
    private native boolean nativeSynthesize(String text, boolean fileMode);
    private native boolean nativeSetVoiceByName(String name);
    private native boolean nativeSetParameter(int parameter, int value);
    private native void nativeClose();
}
