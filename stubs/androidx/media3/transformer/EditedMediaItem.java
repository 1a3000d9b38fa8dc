// Stands in for media3's EditedMediaItem (media3 is not served here): an item with its edits.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

import java.util.Collections;

/**
 * media3's version also has removeAudio and more.
 */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeVideo;
    public final Effects effects;

    EditedMediaItem(Builder b) {
        mediaItem = b.mediaItem;
        removeVideo = b.removeVideo;
        effects = b.effects;
    }

    public static final class Builder {
        final MediaItem mediaItem;
        boolean removeVideo;
        Effects effects = new Effects(Collections.emptyList(), Collections.emptyList());

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setRemoveVideo(boolean removeVideo) {
            this.removeVideo = removeVideo;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(this);
        }
    }
}
