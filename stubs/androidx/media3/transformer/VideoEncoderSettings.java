// Stands in for media3's VideoEncoderSettings (media3 is not served here): what is asked of the
// video encoder; the Transformer stand-in reports the bitrate and has no encoder for the rest.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    public final int bitrate;

    VideoEncoderSettings(int bitrate) {
        this.bitrate = bitrate;
    }

    public static final class Builder {
        int bitrate;

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        /**
         * The mode is ignored here; media3 keeps it in the built settings, as it does the I-frame
         * interval.
         */
        public Builder setBitrateMode(int bitrateMode) {
            return this;
        }

        public Builder setiFrameIntervalSeconds(float iFrameIntervalSeconds) {
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings(bitrate);
        }
    }
}
