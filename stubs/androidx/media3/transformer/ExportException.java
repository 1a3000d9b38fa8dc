// Stands in for media3's ExportException (media3 is not served here): why an export failed.
package androidx.media3.transformer;

/**
 * Carries no error code, unlike media3's ExportException, whose instances carry one.
 */
public final class ExportException extends Exception {
    public ExportException(Throwable cause) {
        super(cause);
    }
}
