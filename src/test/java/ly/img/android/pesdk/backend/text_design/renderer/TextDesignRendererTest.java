/*
 * Renders text designs into bitmaps and checks the canvas helpers beneath them. The draw helper
 * lays out a design from fixed text and a seed, sizes a bitmap from the renderer's aspect and
 * paints in red. The checks then count pixels of a colour or take the bounds of opaque pixels,
 * matching colours with a tolerance because antialiasing blends the edges. They compare plain with
 * inverted output, insets with aspect, masked cut-outs, the image draw modes with tint and cap
 * insets, and text fitted to a frame.
 */
package ly.img.android.pesdk.backend.text_design.renderer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.text_design.kotlin_extension.CanvasTextExtensionsKt;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignEqualWidth;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMasked;
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground;
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes;
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow;
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked;
import ly.img.android.pesdk.backend.text_design.type.Words;
import ly.img.android.pesdk.example.TextDesignExample;
import ly.img.android.pesdk.kotlin_extension.CanvasExtensionsKt;
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode;

@RunWith(RobolectricTestRunner.class)
public class TextDesignRendererTest {
    /**
     * Opaque colours that differ in at least one full channel, so near() never confuses them.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    /** Lays out [design] and draws it [width] wide in red onto a bitmap as tall as the aspect says, filled with [fill]. */
    static Bitmap draw(TextDesign design, long seed, int width, int fill, boolean inverted) {
        // getHasLayout stays false until createLayout runs on this renderer.
        TextDesignRenderer renderer = new TextDesignRenderer(TextDesignExample.startHost());
        assertFalse(renderer.getHasLayout());
        renderer.createLayout(design, "Summer days are the best days", seed);
        assertTrue(renderer.getHasLayout());
        // The bitmap height is the width divided by the aspect, rounded: width 120 at aspect 1.5
        // gives 80 rows.
        Bitmap b = Bitmap.createBitmap(width, Math.round(width / renderer.calculateAspect()), Bitmap.Config.ARGB_8888);
        b.eraseColor(fill);
        renderer.drawToCanvas(new Canvas(b), width, RED, inverted);
        return b;
    }

    /**
     * Every channel must be within 39 of 255, so blended edge pixels match neither colour and only
     * solid areas are counted.
     */
    static boolean near(int a, int b) {
        return Math.abs(Color.alpha(a) - Color.alpha(b)) < 40 && Math.abs(Color.red(a) - Color.red(b)) < 40
                && Math.abs(Color.green(a) - Color.green(b)) < 40 && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) if (near(b.getPixel(x, y), color)) n++;
        return n;
    }

    /** Bounds of the pixels with alpha > 60. */
    static Rect opaqueBounds(Bitmap b) {
        // The Rect starts empty, and each qualifying pixel unions in a 1×1 cell. Right and bottom
        // are exclusive, so ink on x 10..49 gives right 50. It stays empty if no pixel passes.
        Rect r = new Rect();
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.alpha(b.getPixel(x, y)) > 60) r.union(x, y, x + 1, y + 1);
        return r;
    }

    static void assertNear(String what, float expected, float actual) {
        // Edges may land up to 2 px off because of rounding and antialiasing.
        assertEquals(what, expected, actual, 2f);
    }

    static ImageSource image(Bitmap bitmap) {
        // Returns the given bitmap from getBitmap, so drawImage draws the test's pixels.
        return new ImageSource(0) {
            @Override public synchronized Bitmap getBitmap() { return bitmap; }
        };
    }

    @Test
    public void drawsDesignInColourInvertedAndRepeatable() {
        Bitmap plain = draw(new TextDesignEqualWidth(), 5, 120, 0, false);
        Bitmap inverted = draw(new TextDesignEqualWidth(), 5, 120, 0, true);
        int total = plain.getWidth() * plain.getHeight();
        // More than a tenth of the pixels must be solid red and more than a third left
        // transparent.
        assertTrue(count(plain, RED) > total / 10);
        assertTrue(count(plain, 0) > total / 3);
        // A pixel counts when one render is empty and the other red. Over 85 % must be so, showing
        // that inversion swaps drawn and empty areas; blended edges keep it under 100 %.
        int complementary = 0;
        for (int y = 0; y < plain.getHeight(); y++)
            for (int x = 0; x < plain.getWidth(); x++) {
                int p = plain.getPixel(x, y), q = inverted.getPixel(x, y);
                if (near(p, 0) && near(q, RED) || near(p, RED) && near(q, 0)) complementary++;
            }
        assertTrue(complementary + " of " + total, complementary > total * 0.85);
        // A third render with the same seed must be pixel-identical.
        assertTrue(plain.sameAs(draw(new TextDesignEqualWidth(), 5, 120, 0, false)));
    }

    /** aspect = width / height: the rows and insets the design draws fill the bitmap of that height. */
    @Test
    public void aspectMatchesTheDrawnHeight() {
        for (long seed = 0; seed < 3; seed++) {
            // without the background strips only the rows draw: 10 % insets all round, spacing between rows
            Bitmap b = draw(new TextDesignEqualWidth() {
                // With null the background strips are not drawn, so only the rows leave ink.
                @Override protected TextDesignBackground getBackground() { return null; }
            }, seed, 200, 0, false);
            // At width 200, insets of 10 % are 20 px. The ink reaching 20 from every edge holds
            // only if the aspect accounts for the insets and the row spacing.
            Rect text = opaqueBounds(b);
            assertNear("left", 20, text.left);
            assertNear("right", 180, text.right);
            assertNear("top", 20, text.top);
            assertNear("bottom", b.getHeight() - 20, text.bottom);
        }
    }

    /** A masked row cuts its text out of its own art only; what lies under the design shows through. */
    @Test
    public void maskedRowCutsTextOutOfItsArt() {
        Bitmap b = draw(masked(true), 1, 100, BLUE, false);
        // Height 100 at width 100 means an aspect of 1.
        assertEquals(100, b.getHeight()); // a single square row
        assertTrue(count(b, RED) > 5000);
        // Blue shows only where text is cut from the art, letting the fill underneath through.
        int holes = count(b, BLUE);
        assertTrue("text holes " + holes, holes > 500 && holes < 3000);
        // No transparent pixel means the cut reveals the fill and never clears it; the red corners
        // show the art covers the whole square.
        assertEquals("nothing erased", 0, count(b, 0));
        for (int[] corner : new int[][]{{2, 2}, {97, 2}, {2, 97}, {97, 97}})
            assertTrue(near(b.getPixel(corner[0], corner[1]), RED));
        // inverted, an unmasked row is handled as masked: its text shows in the colour
        int text = count(draw(masked(false), 1, 100, 0, true), RED);
        assertTrue("text " + text, text > 500 && text < 3000);
    }

    /** A masked design whose row is masked or not, whatever the seed draws. */
    static TextDesign masked(boolean isMasked) {
        return new TextDesignMasked() {
            @Override protected TextDesignRow randomLayoutRow(Words words, int index, float width, TextDesignAttributes attributes) {
                // The cast throws if super returns a row other than TextDesignRowMasked.
                TextDesignRow row = super.randomLayoutRow(words, index, width, attributes);
                ((TextDesignRowMasked) row).setMasked(isMasked);
                return row;
            }
        };
    }

    @Test
    public void drawImageFitFillsCenterKeepsAspectAndTints() {
        Bitmap src = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        // A 10×20 source at half alpha, so the tint result can be checked for alpha as well as
        // colour.
        src.eraseColor(0x80FF0000);
        Paint tint = new Paint();
        // The tint turns the colour blue and keeps the alpha: 0x80FF0000 becomes about 0x800000FF.
        CanvasExtensionsKt.setTintColorFilter(tint, BLUE);
        Bitmap fit = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // FIT fills the whole 40×20 rect, ignoring the source's 1:2 aspect.
        CanvasExtensionsKt.drawImage(new Canvas(fit), image(src), new RectF(10, 10, 50, 30), tint, ImageDrawMode.FIT, null);
        assertEquals(new Rect(10, 10, 50, 30), opaqueBounds(fit));
        assertTrue(near(fit.getPixel(30, 20), 0x800000FF));
        Bitmap center = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // CENTER keeps the 10×20 size and aspect, centred in the 40×20 rect: x 25..35, y 10..30.
        // With a null paint there is no tint.
        CanvasExtensionsKt.drawImage(new Canvas(center), image(src), new RectF(10, 10, 50, 30), null, ImageDrawMode.CENTER, new Rect());
        assertEquals(new Rect(25, 10, 35, 30), opaqueBounds(center));
        assertTrue(near(center.getPixel(30, 20), 0x80FF0000));
    }

    @Test
    public void capInsetsKeepMarginsUnstretched() {
        // 30 x 10: 5 px blue left margin, red middle, 5 px green right margin
        Bitmap src = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        src.eraseColor(RED);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 5; x++) { src.setPixel(x, y, BLUE); src.setPixel(29 - x, y, GREEN); }
        // Left and right caps of 5 px and none at top and bottom.
        Rect caps = new Rect(5, 0, 5, 0);
        Bitmap wide = Bitmap.createBitmap(90, 10, Bitmap.Config.ARGB_8888);
        // From 30 to 90 px the caps stay 5 px and the middle 20 px stretches to 80. So x 3 is
        // blue, x 7 and 82 are red, and 85..89 is green.
        CanvasExtensionsKt.drawImage(new Canvas(wide), image(src), new RectF(0, 0, 90, 10), null, ImageDrawMode.FIT, caps);
        assertTrue(near(wide.getPixel(3, 5), BLUE));
        assertTrue(near(wide.getPixel(7, 5), RED));
        assertTrue(near(wide.getPixel(82, 5), RED));
        assertTrue(near(wide.getPixel(86, 5), GREEN));
        // without cap insets the margins stretch threefold
        Bitmap stretched = Bitmap.createBitmap(90, 10, Bitmap.Config.ARGB_8888);
        // Without caps everything triples, and blue spans x 0..14.
        CanvasExtensionsKt.drawImage(new Canvas(stretched), image(src), new RectF(0, 0, 90, 10), null, ImageDrawMode.FIT, null);
        assertTrue(near(stretched.getPixel(7, 5), BLUE));
        // a rect narrower than both margins shrinks them alike: 3 px each in 6
        Bitmap narrow = Bitmap.createBitmap(6, 10, Bitmap.Config.ARGB_8888);
        // The 6 px are fewer than the 10 px of caps, so each cap shrinks to 3 px and the middle
        // gets none.
        CanvasExtensionsKt.drawImage(new Canvas(narrow), image(src), new RectF(0, 0, 6, 10), null, ImageDrawMode.FIT, caps);
        assertTrue(near(narrow.getPixel(1, 5), BLUE));
        assertTrue(near(narrow.getPixel(4, 5), GREEN));
    }

    @Test
    public void drawTextAccurateInFrameFillsTheFrame() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(30);
        for (Paint.Align align : Paint.Align.values()) {
            paint.setTextAlign(align);
            Bitmap b = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
            // keepAspect false stretches the ink of "Hig", with its ascender and descender, onto
            // the frame exactly, whatever the paint's alignment.
            CanvasTextExtensionsKt.drawTextAccurateInFrame(new Canvas(b), "Hig", paint, new RectF(10, 10, 90, 50), false);
            Rect r = opaqueBounds(b);
            assertNear("left", 10, r.left);
            assertNear("top", 10, r.top);
            assertNear("right", 90, r.right);
            assertNear("bottom", 50, r.bottom);
        }
        // keepAspect: a tall glyph as high as the frame, centred
        Bitmap b = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        // keepAspect true scales "I" until its 40 px of height fill the frame; its narrow ink then
        // sits centred at x 50.
        CanvasTextExtensionsKt.drawTextAccurateInFrame(new Canvas(b), "I", paint, new RectF(10, 10, 90, 50), true);
        Rect r = opaqueBounds(b);
        assertNear("top", 10, r.top);
        assertNear("bottom", 50, r.bottom);
        assertNear("centre", 50, r.exactCenterX());
        assertTrue(r.width() < 30);
    }
}
