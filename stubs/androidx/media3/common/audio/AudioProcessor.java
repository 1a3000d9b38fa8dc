// Stands in for media3's AudioProcessor (media3 is not served here): a step of an audio chain.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

/**
 * Unlike media3's interface, this one lacks isActive().
 */
public interface AudioProcessor {
    /** Takes the input format and returns the output format, used from the next flush(). */
    AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException;

    void queueInput(ByteBuffer inputBuffer);

    void queueEndOfStream();

    /** The pending output, handed out once; an empty buffer when there is none. */
    ByteBuffer getOutput();

    boolean isEnded();

    void flush();

    void reset();

    /**
     * media3's AudioFormat also has bytesPerFrame.
     */
    final class AudioFormat {
        public final int sampleRate;
        public final int channelCount;
        public final int encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }
    }

    final class UnhandledAudioFormatException extends Exception {
        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled input format: " + inputAudioFormat.sampleRate + " Hz, "
                    + inputAudioFormat.channelCount + " channels, encoding " + inputAudioFormat.encoding);
        }
    }
}
