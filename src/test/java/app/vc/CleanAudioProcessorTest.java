/*
 * Drives CleanAudioProcessor with 16-bit PCM as a media3 chain would: run configures, flushes,
 * feeds 4800-sample chunks while draining output after each, and ends the stream; signal builds
 * seeded noise plus a tone, and rms measures level. The test first checks that another encoding is
 * refused, then that each of three settings keeps the length and moves RMS or peak as expected.
 */
package app.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import androidx.media3.common.audio.AudioProcessor.UnhandledAudioFormatException;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;

/** CleanAudioProcessor driven as a media3 audio chain drives it. */
public class CleanAudioProcessorTest {
    static final int RATE = 48000;

    /** configure, flush, native-order input with the output drained after each, end of stream. */
    static short[] run(CleanAudioProcessor p, short[] in, int channels) throws Exception {
        AudioFormat f = p.configure(new AudioFormat(RATE, channels, C.ENCODING_PCM_16BIT));
        assertEquals(RATE, f.sampleRate);
        assertEquals(channels, f.channelCount);
        p.flush();
        // Sized at twice the input, so a put only overflows if the processor emits more than
        // double what it took.
        ShortBuffer out = ShortBuffer.allocate(in.length * 2);
        for (int i = 0; i < in.length; i += 4800) {
            ByteBuffer b = ByteBuffer.allocateDirect(Math.min(4800, in.length - i) * 2).order(ByteOrder.nativeOrder());
            b.asShortBuffer().put(in, i, b.capacity() / 2);
            p.queueInput(b);
            // Drained after every chunk, since getOutput hands each pending buffer out only once.
            out.put(p.getOutput().asShortBuffer());
        }
        p.queueEndOfStream();
        out.put(p.getOutput().asShortBuffer());
        assertTrue(p.isEnded());
        return Arrays.copyOf(out.array(), out.position());
    }

    /** Two seconds of Gaussian noise, with a 440 Hz sine of the given amplitude from half a second on. */
    static short[] signal(int channels, double tone, double noise) {
        Random r = new Random(1);
        short[] s = new short[2 * RATE * channels];
        // Samples are interleaved frames: i / channels is the frame index, so both channels carry
        // the same tone, which starts at sample RATE / 2 * channels; values clamp to the 16-bit
        // range.
        for (int i = 0; i < s.length; i++)
            s[i] = (short) Math.max(-32768, Math.min(32767, 32767 * (noise * r.nextGaussian()
                    + (i < RATE / 2 * channels ? 0 : tone * Math.sin(2 * Math.PI * 440 * (i / channels) / RATE)))));
        return s;
    }

    static double rms(short[] s) {
        double e = 0;
        for (short v : s) e += (double) v * v;
        return Math.sqrt(e / s.length);
    }

    @Test
    public void takes16BitPcmOnlyKeepsLengthLowersNoiseLiftsQuietAndSoftClipsPeaks() throws Exception {
        assertThrows(UnhandledAudioFormatException.class,
                () -> new CleanAudioProcessor(true, 1, true).configure(new AudioFormat(RATE, 1, 4)));

        short[] noise = signal(1, 0, 0.05);
        short[] denoised = run(new CleanAudioProcessor(true, 1, false), noise, 1);
        assertEquals(noise.length, denoised.length);
        assertTrue(rms(denoised) < 0.5 * rms(noise));

        short[] quiet = signal(2, 0.01, 0);
        short[] levelled = run(new CleanAudioProcessor(false, 0, true), quiet, 2);
        assertEquals(quiet.length, levelled.length);
        assertTrue(rms(levelled) > 2 * rms(quiet));

        short[] loud = signal(2, 1.0, 0);
        int peak = 0;
        for (short v : run(new CleanAudioProcessor(false, 0, true), loud, 2)) peak = Math.max(peak, Math.abs(v));
        // A tone of amplitude 1.0 clamps at 32767 on input, yet the output peak must lie between
        // 16000 and 0.99 of full scale.
        assertTrue(peak > 16000 && peak < 0.99 * 32767);
    }
}
