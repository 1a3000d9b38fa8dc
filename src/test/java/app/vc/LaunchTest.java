/*
 * Checks the title, the three tab labels, the disabled right-to-left start button and the
 * activity's launcher label and adaptive icon, then renders the decor view to an ARGB bitmap and
 * writes it as a full-quality PNG.
 */
package app.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start command: Main opens as the launcher opens it and is saved as target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class LaunchTest {
    @Test
    public void launchShowsTheRtlScreenAndSavesAScreenshot() throws Exception {
        Main a = Robolectric.buildActivity(Main.class).setup().get();
        ViewGroup scroll = a.findViewById(android.R.id.content);
        // content holds the scroll view, whose first child holds the root layout; the root's first
        // child is the title.
        ViewGroup root = (ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        assertEquals("ضغط الفيديو وتحويله لصوت", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("ضغط", a.tabV.getText().toString());
        assertEquals("فيديو لصوت", a.tabA.getText().toString());
        assertEquals("تنقية الصوت", a.tabC.getText().toString());
        assertFalse(a.go.isEnabled());
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.go.getLayoutDirection());
        ActivityInfo ai = a.getPackageManager().getActivityInfo(a.getComponentName(), 0);
        assertEquals("VideoTool", ai.loadLabel(a.getPackageManager()).toString());
        assertEquals("ic_launcher", a.getResources().getResourceEntryName(ai.getIconResource()));
        assertTrue(ai.loadIcon(a.getPackageManager()) instanceof AdaptiveIconDrawable);

        View decor = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode, set on the class, makes this draw real pixels; the decor view's
        // size comes from the w411dp-h891dp qualifiers.
        decor.draw(new Canvas(bmp));
        // FileOutputStream throws if the target folder does not exist, so the test relies on it
        // being there.
        try (FileOutputStream out = new FileOutputStream(new File("target/screenshot.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
