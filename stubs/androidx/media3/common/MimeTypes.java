// Stands in for media3's MimeTypes (media3 is not served here): the types the project uses.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
}
