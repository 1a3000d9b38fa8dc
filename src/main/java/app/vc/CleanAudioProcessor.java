/*
 * Converts interleaved 16-bit PCM into per-channel floats, runs each channel through its own
 * SpectralDenoiser if enabled, then one Agc shared by all channels, and writes 16-bit PCM back
 * out. onFlush builds these stages from the format that onConfigure stored, and onReset drops
 * them. Because the denoiser lags and works in hop-sized steps, one call can return fewer samples
 * than it took in. End of stream drains the held-back tail.
 */
package app.vc;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Optional spectral denoise + loudness normalization for 16-bit PCM output. */
public final class CleanAudioProcessor extends BaseAudioProcessor {
    final boolean denoise;
    final int strength; // 0 mildest ... 2 strongest suppression
    final boolean level;
    SpectralDenoiser[] denoisers;
    Agc agc;
    int channelCount;
    int rate;

    public CleanAudioProcessor(boolean denoise, int strength, boolean level) {
        this.denoise = denoise;
        this.strength = strength;
        this.level = level;
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat f) throws UnhandledAudioFormatException {
        if (f.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(f);
        channelCount = f.channelCount;
        rate = f.sampleRate;
        return f;
    }

    @Override
    protected void onFlush() {
        denoisers = null;
        agc = null;
        // Before any format is configured, channelCount is zero and no stages are built.
        if (channelCount <= 0) return;
        if (denoise) {
            denoisers = new SpectralDenoiser[channelCount];
            for (int i = 0; i < channelCount; i++) denoisers[i] = new SpectralDenoiser(strength);
        }
        // Targets an RMS of 0.10 and allows at most 15 dB of boost, about 5.6x.
        if (level) agc = new Agc(rate, 0.10f, 15f);
    }

    @Override
    public void queueInput(ByteBuffer in) {
        // Each frame takes 2 bytes per channel, so 4096 stereo bytes give 1024 frames.
        int frames = in.remaining() / (2 * channelCount);
        if (frames == 0) return;
        float[][] buf = new float[channelCount][frames];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channelCount; c++) buf[c][i] = in.getShort() / 32768f;
        }
        float[][] out = run(buf, frames);
        write(out);
    }

    float[][] run(float[][] buf, int frames) {
        float[][] cur = buf;
        int n = frames;
        if (denoisers != null) {
            float[][] d = new float[channelCount][];
            for (int c = 0; c < channelCount; c++) d[c] = denoisers[c].process(cur[c], n);
            cur = d;
            // Takes the length from the denoiser's output rather than the input frame count.
            n = cur[0].length;
        }
        if (agc != null && n > 0) agc.process(cur, n);
        return cur;
    }

    void write(float[][] out) {
        int n = out[0].length;
        if (n == 0) return;
        ByteBuffer o = replaceOutputBuffer(n * channelCount * 2);
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < channelCount; c++) {
                // Clamps first, so +1 maps to 32767 and -1 maps to -32767.
                int v = Math.round(Math.max(-1f, Math.min(1f, out[c][i])) * 32767f);
                o.putShort((short) v);
            }
        }
        ((Buffer) o).flip();
    }

    @Override
    protected void onQueueEndOfStream() {
        if (denoisers != null) {
            float[][] tail = new float[channelCount][];
            // Feeds zeros until the denoiser has emitted as many samples as it received.
            for (int c = 0; c < channelCount; c++) tail[c] = denoisers[c].flush();
            int n = tail[0].length;
            if (agc != null && n > 0) agc.process(tail, n);
            write(tail);
        }
    }

    @Override
    protected void onReset() {
        denoisers = null;
        agc = null;
    }
}
