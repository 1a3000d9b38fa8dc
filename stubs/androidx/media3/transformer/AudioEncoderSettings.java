// Stands in for media3's AudioEncoderSettings (media3 is not served here): what is asked of the
// audio encoder.
package androidx.media3.transformer;

public final class AudioEncoderSettings {
    public final int bitrate;

    AudioEncoderSettings(int bitrate) {
        this.bitrate = bitrate;
    }

    public static final class Builder {
        /**
         * Unset, this stays 0; media3 starts at Format.NO_VALUE.
         */
        int bitrate;

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public AudioEncoderSettings build() {
            return new AudioEncoderSettings(bitrate);
        }
    }
}
