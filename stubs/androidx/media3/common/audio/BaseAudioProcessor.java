// Stands in for media3's BaseAudioProcessor (media3 is not served here): format and output
// buffer handling for a subclass that implements onConfigure and queueInput.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseAudioProcessor implements AudioProcessor {
    static final ByteBuffer EMPTY = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    AudioFormat pendingFormat, format;
    ByteBuffer buffer = EMPTY, outputBuffer = EMPTY;
    boolean inputEnded;

    @Override
    public final AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        pendingFormat = onConfigure(inputAudioFormat);
        return pendingFormat;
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
        format = pendingFormat;
        outputBuffer = EMPTY;
        inputEnded = false;
        onFlush();
    }

    @Override
    public final void reset() {
        buffer = outputBuffer = EMPTY;
        pendingFormat = format = null;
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
