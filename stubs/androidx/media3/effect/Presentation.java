// Stands in for media3's Presentation (media3 is not served here): the output height it asks for.
package androidx.media3.effect;

import androidx.media3.common.Effect;

/**
 * Keeps the height; media3 rescales frames.
 */
public final class Presentation implements Effect {
    public final int height;

    private Presentation(int height) {
        this.height = height;
    }

    public static Presentation createForHeight(int height) {
        return new Presentation(height);
    }
}
