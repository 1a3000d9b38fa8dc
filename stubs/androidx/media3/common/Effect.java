// Stands in for media3's Effect (media3 is not served here): a video effect.
package androidx.media3.common;

public interface Effect {}
