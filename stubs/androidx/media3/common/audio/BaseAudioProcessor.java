// Stands in for media3's BaseAudioProcessor (media3 is not served here): the output buffer and
// end-of-stream handling for a subclass that implements onConfigure and queueInput.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseAudioProcessor implements AudioProcessor {
    static final ByteBuffer EMPTY = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    ByteBuffer buffer = EMPTY, outputBuffer = EMPTY;
    boolean inputEnded;

    @Override
    public final AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        // media3 also stores the formats, applied on flush(); this stub keeps none.
        return onConfigure(inputAudioFormat);
    }

    @Override
    public final void queueEndOfStream() {
        inputEnded = true;
        onQueueEndOfStream();
    }

    @Override
    public ByteBuffer getOutput() {
        ByteBuffer out = outputBuffer;
        outputBuffer = EMPTY;
        return out;
    }

    @Override
    public boolean isEnded() {
        return inputEnded && outputBuffer == EMPTY;
    }

    @Override
    public final void flush() {
        outputBuffer = EMPTY;
        inputEnded = false;
        onFlush();
    }

    @Override
    public final void reset() {
        // media3's reset() runs flush() first, so onFlush() runs there; here it never does.
        buffer = outputBuffer = EMPTY;
        inputEnded = false;
        onReset();
    }

    /** An empty native-order buffer of at least size bytes, which getOutput() returns next. */
    protected final ByteBuffer replaceOutputBuffer(int size) {
        if (buffer.capacity() < size) buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        else buffer.clear();
        outputBuffer = buffer;
        return buffer;
    }

    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        return inputAudioFormat;
    }

    protected void onQueueEndOfStream() {}

    protected void onFlush() {}

    protected void onReset() {}
}
