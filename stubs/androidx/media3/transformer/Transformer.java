// Stands in for media3's Transformer (media3 is not served here). It is a plain stand-in, not an
// export engine: it has no decoders, encoders or GL effects. On a background thread it reads the
// item; a 16-bit PCM WAV goes through the item's audio processors into a WAV at the output path,
// any other input is copied there unchanged. It logs what it was asked for.
package androidx.media3.transformer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.effect.Presentation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    /**
     * Both callbacks are abstract here, so every implementer must write both; media3 gives its
     * listener methods empty default bodies.
     */
    public interface Listener {
        void onCompleted(Composition composition, ExportResult exportResult);

        void onError(Composition composition, ExportResult exportResult, ExportException exportException);
    }

    final Context context;
    final String audioMimeType, videoMimeType;
    final DefaultEncoderFactory encoderFactory;
    final List<Listener> listeners;
    final Handler handler;
    volatile boolean running, cancelled;
    volatile long readBytes, totalBytes;

    Transformer(Builder b) {
        context = b.context;
        audioMimeType = b.audioMimeType;
        videoMimeType = b.videoMimeType;
        encoderFactory = b.encoderFactory;
        listeners = new ArrayList<>(b.listeners);
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** NOT_STARTED when idle; while running AVAILABLE, with the share of the input read so far. */
    public int getProgress(ProgressHolder holder) {
        if (!running)
            return PROGRESS_STATE_NOT_STARTED;
        holder.progress = totalBytes > 0 ? (int) Math.min(100, readBytes * 100 / totalBytes) : 0;
        return PROGRESS_STATE_AVAILABLE;
    }

    /**
     * Unlike media3, this does not throw when an export is already running and does not check that
     * it is called on the application thread. A second call starts another worker that shares the
     * same progress counters and flags.
     */
    public void start(EditedMediaItem item, String path) {
        int height = 0;
        for (Effect e : item.effects.videoEffects)
            if (e instanceof Presentation) height = ((Presentation) e).height;
        DefaultEncoderFactory f = encoderFactory;
        Log.i("Transformer", "start: audio " + audioMimeType + ", video " + videoMimeType
                + ", video bitrate " + (f == null || f.videoEncoderSettings == null ? 0 : f.videoEncoderSettings.bitrate)
                + ", audio bitrate " + (f == null || f.audioEncoderSettings == null ? 0 : f.audioEncoderSettings.bitrate)
                + ", height " + height + ", removeVideo " + item.removeVideo
                + ", audio processors " + item.effects.audioProcessors.size());
        running = true;
        cancelled = false;
        readBytes = totalBytes = 0;
        new Thread(() -> {
            Exception error = null;
            try {
                export(item, new File(path));
            } catch (Exception e) {
                error = e;
            }
            final Exception cause = error;
            // Checked on delivery, so nothing reaches the listeners once cancel() has run.
            handler.post(() -> {
                if (cancelled)
                    return;
                running = false;
                for (Listener l : listeners) {
                    if (cause == null) l.onCompleted(new Composition(), new ExportResult());
                    else l.onError(new Composition(), new ExportResult(), new ExportException(cause));
                }
            });
        }).start();
    }

    /**
     * This only sets the flags, so the worker here stops at its next read of the input. Media3
     * also requires this call on the application thread and releases the export at once.
     */
    public void cancel() {
        cancelled = true;
        running = false;
    }

    /**
     * The input is opened only through the ContentResolver and is never demuxed or decoded. Media3
     * also loads other kinds of URI through its own data sources.
     */
    void export(EditedMediaItem item, File out) throws Exception {
        ContentResolver cr = context.getContentResolver();
        Uri uri = item.mediaItem.uri;
        try (Cursor c = cr.query(uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst())
                totalBytes = c.getLong(0);
        }
        InputStream counted = new FilterInputStream(cr.openInputStream(uri)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (cancelled)
                    throw new IOException("cancelled");
                int n = super.read(b, off, len);
                if (n > 0)
                    readBytes += n;
                return n;
            }
        };
        try (InputStream in = new BufferedInputStream(counted)) {
            List<AudioProcessor> procs = item.effects.audioProcessors;
            AudioInputStream wav = null;
            if (!procs.isEmpty()) {
                // The header is checked here: the sound readers' own guesses overrun the stream's
                // mark on some other input.
                in.mark(12);
                boolean riffWave = new String(in.readNBytes(12), StandardCharsets.ISO_8859_1).matches("(?s)RIFF.{4}WAVE");
                in.reset();
                if (riffWave)
                    wav = AudioSystem.getAudioInputStream(in);
            }
            AudioFormat f = wav == null ? null : wav.getFormat();
            if (f != null && f.getEncoding() == AudioFormat.Encoding.PCM_SIGNED && f.getSampleSizeInBits() == 16) {
                process(wav, procs, out);
                return;
            }
            // A WAV of another kind: back to its header, which the reader's mark still covers.
            if (wav != null)
                in.reset();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void process(AudioInputStream wav, List<AudioProcessor> procs, File out) throws Exception {
        AudioFormat f = wav.getFormat();
        AudioProcessor.AudioFormat format = new AudioProcessor.AudioFormat(
                (int) f.getSampleRate(), f.getChannels(), C.ENCODING_PCM_16BIT);
        for (AudioProcessor p : procs)
            format = p.configure(format);
        for (AudioProcessor p : procs)
            p.flush();
        ByteOrder order = f.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] buf = new byte[f.getFrameSize() * 4096];
        for (int n; (n = wav.read(buf)) > 0; ) {
            ByteBuffer b = ByteBuffer.allocateDirect(n).order(ByteOrder.nativeOrder());
            b.asShortBuffer().put(ByteBuffer.wrap(buf, 0, n).order(order).asShortBuffer());
            feed(procs, 0, b, pcm);
        }
        for (int i = 0; i < procs.size(); i++) {
            procs.get(i).queueEndOfStream();
            drain(procs, i, pcm);
        }
        byte[] bytes = pcm.toByteArray();
        AudioFormat of = new AudioFormat(format.sampleRate, 16, format.channelCount, true,
                ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), of, bytes.length / of.getFrameSize()),
                AudioFileFormat.Type.WAVE, out);
    }

    /** Hands b to processor i, or to the result once past the last one. */
    static void feed(List<AudioProcessor> procs, int i, ByteBuffer b, ByteArrayOutputStream pcm) {
        if (i == procs.size()) {
            byte[] a = new byte[b.remaining()];
            b.get(a);
            pcm.write(a, 0, a.length);
            return;
        }
        procs.get(i).queueInput(b);
        drain(procs, i, pcm);
    }

    static void drain(List<AudioProcessor> procs, int i, ByteArrayOutputStream pcm) {
        for (ByteBuffer o; (o = procs.get(i).getOutput()).hasRemaining(); )
            feed(procs, i + 1, o, pcm);
    }

    public static final class Builder {
        final Context context;
        String audioMimeType, videoMimeType;
        DefaultEncoderFactory encoderFactory;
        final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAudioMimeType(String audioMimeType) {
            this.audioMimeType = audioMimeType;
            return this;
        }

        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(this);
        }
    }
}
