// Stands in for media3's C (media3 is not served here): only the constant the project uses.
package androidx.media3.common;

public final class C {
    private C() {}

    /** Signed 16-bit PCM, the value Android's AudioFormat gives it. */
    public static final int ENCODING_PCM_16BIT = 2;
}
