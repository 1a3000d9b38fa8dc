// Stands in for media3's DefaultEncoderFactory (media3 is not served here): it holds the requested
// encoder settings; the Transformer stand-in only reports them.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    public final VideoEncoderSettings videoEncoderSettings;
    public final AudioEncoderSettings audioEncoderSettings;

    DefaultEncoderFactory(Builder b) {
        videoEncoderSettings = b.videoEncoderSettings;
        audioEncoderSettings = b.audioEncoderSettings;
    }

    public static final class Builder {
        VideoEncoderSettings videoEncoderSettings;
        AudioEncoderSettings audioEncoderSettings;

        /**
         * Context ignored; media3 uses it to create encoders.
         */
        public Builder(Context context) {}

        /**
         * The flag is dropped; media3 uses it to allow encoder fallback.
         */
        public Builder setEnableFallback(boolean enableFallback) {
            return this;
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            videoEncoderSettings = settings;
            return this;
        }

        public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) {
            audioEncoderSettings = settings;
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory(this);
        }
    }
}
