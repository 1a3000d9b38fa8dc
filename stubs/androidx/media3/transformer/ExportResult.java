// Stands in for media3's ExportResult (media3 is not served here): handed to the listener, carries nothing.
package androidx.media3.transformer;

public final class ExportResult {}
