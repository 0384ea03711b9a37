/*
 * Robolectric tests of TextDesignGlLayer on a 400 x 300 image, checking the preview texture, the
 * edit overlay, touch handling and export. Each test calls settings() to build a fresh host and
 * layer settings, may adjust those settings, then calls start() to add and attach the layer and
 * draw frames. Assertions read private GL objects by reflection, overlay pixels through ui(),
 * export pixels through export(), and feed gestures through touch(). While toScreen stays the
 * identity, screen pixels and image pixels coincide, which is what most of the expected numbers
 * assume.
 */
package ly.img.android.pesdk.backend.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import ly.img.android.opengl.canvas.GlLayerRect;
import ly.img.android.opengl.textures.GlCanvasTexture;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramTextDesignColorCut;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMasked;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignSunshine;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static ly.img.android.pesdk.example.TextDesignExample.designById;
import static ly.img.android.pesdk.example.TextDesignExample.idle;
import static ly.img.android.pesdk.example.TextDesignExample.startHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TextDesignGlLayer on a 400 x 300 image shown on a 400 x 300 stage (masked design, aspect 1). */
@RunWith(RobolectricTestRunner.class)
public class TextDesignGlLayerTest {

    private static final int C = 0xFF3366CC;
    /**
     * Puts pointer index 1 into the index bits of ACTION_POINTER_DOWN, so the event reports a
     * second finger going down.
     */
    private static final int POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private final Rect img = new Rect(0, 0, 400, 300);
    /**
     * touch() inverts the current value on every event, so a test that rescales this matrix before
     * settings() keeps stage and gestures in step.
     */
    private final Matrix toScreen = new Matrix();
    private StateHandler sh;
    private TextDesignLayerSettings s;
    private TextDesignGlLayer l;

    /**
     * startHost() is called on every use, so a second call in one test starts from new state, not
     * from the previous layer.
     */
    private void settings(boolean inverted, int color) {
        sh = startHost();
        EditorShowState show = sh.getStateModel(EditorShowState.class);
        show.setStage(new Rect(0, 0, 400, 300));
        show.setImageRect(img);
        show.setTransformation(toScreen);
        s = new TextDesignLayerSettings(designById(TextDesignMasked.ID));
        s.setText("Summer days");
        s.setSeed(42L);
        s.setColor(color);
        s.setInverted(inverted);
    }

    /**
     * Edit mode is switched on here because overlay and gesture handling depend on it; with it
     * off, ui() draws nothing and drags leave the place unchanged.
     */
    private void start() throws Exception {
        sh.getStateModel(LayerListSettings.class).addLayer(s);
        l = (TextDesignGlLayer) s.getLayer();
        l.attach();
        l.setImageRect(img);
        s.setInEditMode(true);
        frames();
    }

    /**
     * Three rounds of idle() and drawGlFrame(), then a last idle(), before any assertion reads the
     * texture or programs.
     */
    private void frames() throws Exception {
        for (int i = 0; i < 3; i++) {
            idle();
            l.drawGlFrame();
        }
        idle();
    }

    /**
     * Reads a private field of the layer by name, so renaming that field in the layer breaks these
     * tests.
     */
    private Object field(String name) throws Exception {
        Field f = TextDesignGlLayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(l);
    }

    private GlCanvasTexture texture() throws Exception {
        return (GlCanvasTexture) field("glTexture");
    }

    /** A finger event at the given screen points (x, y pairs). */
    private void touch(int action, float... xy) {
        // Pointer ids run 0 to n-1 as finger touches; the event is then given the inverse of
        // toScreen, so the layer receives image coordinates.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Arguments after the coordinates are meta state, button state, x and y precision 1,
        // device id, edge flags, source and flags.
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        Matrix screenToImage = new Matrix();
        toScreen.invert(screenToImage);
        // TransformedMotionEvent keeps the pointer count and checkpoint statically, so an
        // ACTION_DOWN or a change in finger count restarts the gesture measurement.
        l.onMotionEvent(new TransformedMotionEvent(e, screenToImage));
        e.recycle();
    }

    /** Centre x, y, size in image pixels and rotation. */
    private void assertPlace(double x, double y, double size, float rotation) {
        // Sticker x and y are fractions of the image width and height; size is a fraction of 300,
        // the shorter image side, so size 0.75 means 225 px.
        assertEquals(x, s.getStickerX() * img.width(), 0.01);
        assertEquals(y, s.getStickerY() * img.height(), 0.01);
        assertEquals(size, s.getStickerSize() * 300, 0.01);
        assertEquals(rotation, s.getStickerRotation(), 0.01);
    }

    private Bitmap export(Rect chunk) {
        // The canvas is shifted by the chunk's top-left, so the chunk area of the full image lands
        // at bitmap origin.
        Bitmap b = Bitmap.createBitmap(chunk.width(), chunk.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-chunk.left, -chunk.top);
        l.renderToCanvas(c, img, chunk, Transformation.obtain());
        return b;
    }

    /** a drawn through m into a new bitmap of a's size. */
    private static Bitmap moved(Bitmap a, Matrix m) {
        // The expected picture after a rotation or mirror, in the same bitmap size as the
        // original.
        Bitmap b = Bitmap.createBitmap(a.getWidth(), a.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(b).drawBitmap(a, m, null);
        return b;
    }

    /** Fewer than 1 % of the pixels differ by more than 96 in alpha. */
    private static void assertLooksSame(Bitmap a, Bitmap b) {
        // Compares alpha only, so colour may vary; on 400 x 300 fewer than 1200 pixels may differ
        // by more than 96, which absorbs edge anti-aliasing.
        int bad = 0;
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                bad += Math.abs(Color.alpha(a.getPixel(x, y)) - Color.alpha(b.getPixel(x, y))) > 96 ? 1 : 0;
            }
        }
        assertTrue("differing pixels " + bad, bad < a.getWidth() * a.getHeight() / 100);
    }

    private static int opaque(Bitmap b) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // Counts pixels with alpha above 128 as covered.
                n += Color.alpha(b.getPixel(x, y)) > 128 ? 1 : 0;
            }
        }
        return n;
    }

    private static boolean hasColor(Bitmap b, int color) {
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                int p = b.getPixel(x, y);
                // A match needs full alpha and each channel within 3 of the colour.
                if (Color.alpha(p) == 255 && Math.abs(Color.red(p) - Color.red(color)) < 4
                        && Math.abs(Color.green(p) - Color.green(color)) < 4 && Math.abs(Color.blue(p) - Color.blue(color)) < 4) {
                    return true;
                }
            }
        }
        return false;
    }

    private Bitmap ui() {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Starts from plain grey, so any pixel that is no longer grey was drawn by the overlay.
        b.eraseColor(Color.GRAY);
        l.onDrawUI(new Canvas(b));
        return b;
    }

    // ---- one test per job ----

    @Test
    public void previewShowsTheCentredDesignTextureAndInvertedFill() throws Exception {
        settings(false, C);
        start();
        GlLayerRect rect = (GlLayerRect) field("glLayerRect");
        // With aspect 1 and default size 0.75 of 300, the design is 225 px square around 200, 150:
        // 200 ± 112.5 by 150 ± 112.5.
        assertArrayEquals(new float[]{87.5f, 37.5f, 312.5f, 37.5f, 312.5f, 262.5f, 87.5f, 262.5f}, rect.getShape(), 0.01f);
        GlProgramStickerDraw sticker = (GlProgramStickerDraw) field("glProgramSticker");
        assertTrue(sticker.getDrawCount() > 0);
        assertTrue(sticker.getUniformImage() == texture());
        // The texture width equals the 225 screen pixels of the design at scale 1.
        assertEquals(225, texture().getTextureWidth());
        assertTrue(hasColor(texture().getBitmap(), C));
        Bitmap before = texture().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        s.setText("Winter nights");
        frames();
        assertFalse(before.sameAs(texture().getBitmap()));
        Matrix zoom = new Matrix();
        zoom.setScale(2, 2);
        sh.getStateModel(EditorShowState.class).setTransformation(zoom);
        frames();
        // With zoom 2 the design covers 450 screen pixels, so the texture grows past 300.
        assertTrue(texture().getTextureWidth() > 300); // 450, held to the screen pixel count
        sh.getStateModel(EditorShowState.class).setTransformation(toScreen);
        s.setInverted(true);
        frames();
        GlProgramTextDesignColorCut cut = (GlProgramTextDesignColorCut) field("glProgramInvertCut");
        assertTrue(cut.getDrawCount() > 0);
        // The colour's channels 0x33, 0x66 and 0xCC divided by 255 give 0.2, 0.4 and 0.8, with
        // alpha 1.
        assertArrayEquals(new float[]{0.2f, 0.4f, 0.8f, 1f}, cut.getBackgroundColor(), 0.001f);
    }

    @Test
    public void editOverlayDrawsCornersLinesAndPaddingThumbs() throws Exception {
        settings(true, Color.WHITE);
        start();
        Bitmap ui = ui();
        // frame = design (87.5..312.5 x 37.5..262.5) + 10 px; light text inverted: dark marks
        assertEquals(Color.BLACK, ui.getPixel(77, 33));
        assertEquals(Color.BLACK, ui.getPixel(84, 27));
        assertEquals(Color.BLACK, ui.getPixel(317, 272));
        assertTrue(Color.red(ui.getPixel(150, 27)) < 0x60);
        assertTrue(Color.red(ui.getPixel(77, 150)) < 0x60);
        // thumbs 128.75 px above and below the centre
        assertTrue(ui.getPixel(200, 21) != Color.GRAY);
        assertTrue(ui.getPixel(200, 278) != Color.GRAY);
        // The centre stays grey, so the overlay leaves the design area itself untouched.
        assertEquals(Color.GRAY, ui.getPixel(200, 150));
    }

    @Test
    public void fingersDragScaleAndTurnTheDesign() throws Exception {
        settings(false, C);
        start();
        touch(ACTION_DOWN, 200, 150);
        // A one-finger move of 30, -10 moves the centre from 200, 150 to 230, 140 with size and
        // rotation kept.
        touch(ACTION_MOVE, 230, 140);
        assertPlace(230, 140, 225, 0);
        touch(ACTION_DOWN, 180, 140);
        // The two fingers start 100 px apart on a horizontal line, angle 0.
        touch(POINTER_DOWN, 180, 140, 280, 140);
        // The second finger moves to 75√2 along both axes, 150 px at 45 degrees from the first:
        // scale 1.5 and turn 45.
        touch(ACTION_MOVE, 180, 140, 180 + 75 * (float) Math.sqrt(2), 140 + 75 * (float) Math.sqrt(2));
        // Size 225 × 1.5 = 337.5; the midpoint moves from 230, 140 to 180 + 37.5√2, 140 + 37.5√2,
        // and the centre follows it.
        assertPlace(180 + 37.5 * Math.sqrt(2), 140 + 37.5 * Math.sqrt(2), 337.5, 45); // midpoint moved
    }

    @Test
    public void exportDrawsTheDesignIntoImageAndChunks() throws Exception {
        settings(false, C);
        start();
        Bitmap full = export(img);
        int n = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                if (Color.alpha(full.getPixel(x, y)) > 0) {
                    n++;
                    // Covered pixels must stay in the 87.5 to 312.5 by 37.5 to 262.5 design
                    // square, with half a pixel of slack.
                    assertTrue(x + "," + y, x >= 87 && x <= 313 && y >= 37 && y <= 263);
                }
            }
        }
        assertTrue(n > 10000);
        assertTrue(hasColor(full, C));
        Rect chunk = new Rect(200, 150, 400, 300);
        // Rendering only the lower-right chunk must match the same area cut from the full export.
        assertLooksSame(Bitmap.createBitmap(full, 200, 150, 200, 150), export(chunk));
        // The strip 0 to 80 lies left of the design's edge at 87.5, so nothing is covered.
        assertEquals(0, opaque(export(new Rect(0, 0, 80, 300))));
    }

    // ---- rules ----

    @Test
    public void placementUsesTheVisibleImageOnlyWithoutASavedPosition() throws Exception {
        // Stage scale 2 shows only image 0..200 by 0..150, so a new design is centred at 100, 75
        // with 0.75 × 150 = 112.5 px.
        toScreen.setScale(2, 2); // the stage shows image 0..200 x 0..150
        settings(false, C);
        start();
        assertPlace(100, 75, 112.5, 0);
        settings(false, C);
        // An explicit position is kept: 0.2 × 400 = 80, 0.3 × 300 = 90, rotation 10, 0.4 × 300 =
        // 120.
        s.setPosition(0.2, 0.3, 10, 0.4);
        start();
        assertPlace(80, 90, 120, 10);
        settings(false, C); // on a mirrored image, the new design is mirrored, not turned
        sh.getStateModel(TransformSettings.class).setHorizontalFlipped(true);
        start();
        assertPlace(100, 75, 112.5, 0);
        assertTrue(s.isHorizontalFlipped());
    }

    @Test
    @Config(qualifiers = "w2500dp-h2500dp-mdpi")
    public void textureFollowsColourInvertAndSizeLimits() throws Exception {
        settings(false, C);
        // A wide design makes texture width and height differ, so the size limits below are
        // checked on a non-square texture.
        s.setStickerConfig(designById(TextDesignSunshine.ID)); // wide: aspect about 2.7
        start();
        s.setColor(0xFFCC3311);
        frames();
        Bitmap plain = texture().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(hasColor(plain, 0xFFCC3311));
        assertFalse(hasColor(plain, C));
        s.setInverted(true); // the texture becomes the complement of the plain one
        frames();
        Bitmap inverted = texture().getBitmap();
        int bad = 0;
        for (int x = 0; x < plain.getWidth(); x++) {
            for (int y = 0; y < plain.getHeight(); y++) {
                // In inverted mode a pixel's alpha should be 255 minus its plain alpha; pairs off
                // by more than 8 count as bad.
                bad += Math.abs(Color.alpha(plain.getPixel(x, y)) + Color.alpha(inverted.getPixel(x, y)) - 255) > 8 ? 1 : 0;
            }
        }
        assertTrue(bad < plain.getWidth() * plain.getHeight() / 50); // the last row is cut by rounding
        s.setStickerInk(0xFF00FF00);
        frames();
        float[] m = ((GlProgramStickerDraw) field("glProgramSticker")).getColorMatrix().getArray();
        // The sticker program must use exactly the colour matrix the settings report after the ink
        // change.
        assertArrayEquals(s.getColorMatrix().getArray(), m, 0.0001f);
        // sticker 3000 px wide: clamped to 2048
        l.setImageRect(new Rect(0, 0, 4000, 4000));
        frames();
        assertEquals(2048, texture().getTextureWidth());
        // The height follows the width by the design's aspect, within one pixel of rounding.
        assertEquals(2048 / s.getSerializeAspect(), texture().getTextureHeight(), 1);
        // sticker 22.5 px wide: at least 128 x 128 pixels
        l.setImageRect(new Rect(0, 0, 40, 30));
        frames();
        // A tiny design still gets about 128 × 128 texels in area, with 200 texels of slack.
        assertEquals(128 * 128, texture().getTextureWidth() * texture().getTextureHeight(), 200);
    }

    @Test
    public void designMirrorsWithTheImageWhileAttached() throws Exception {
        settings(false, C);
        start();
        Bitmap before = export(img);
        TransformSettings transform = sh.getStateModel(TransformSettings.class);
        transform.setHorizontalFlipped(true);
        assertTrue(s.isHorizontalFlipped());
        // Setting the same flip again must not flip the design back.
        transform.setHorizontalFlipped(true);
        assertTrue(s.isHorizontalFlipped());
        l.drawGlFrame();
        float[] shape = ((GlLayerRect) field("glLayerRect")).getShape();
        // After the mirror, the first corner of the shape sits at the right edge, 312.5.
        assertEquals(312.5f, shape[0], 0.01f);
        Matrix mirror = new Matrix();
        mirror.setScale(-1, 1, 200, 150);
        assertLooksSame(moved(before, mirror), export(img));
        l.detach();
        // Once detached, the layer no longer follows the image flip.
        transform.setHorizontalFlipped(false);
        assertTrue(s.isHorizontalFlipped());
    }

    @Test
    public void overlayColoursFollowLuminanceAndMode() throws Exception {
        // The numbers in these comments are luminances on a 0 to 255 scale; in inverted mode the
        // marks switch from white to black between 100 and 101.
        settings(true, Color.RED); // luminance 54
        start();
        assertEquals(Color.WHITE, ui().getPixel(77, 33));
        s.setColor(Color.GREEN); // 182
        assertEquals(Color.BLACK, ui().getPixel(77, 33));
        s.setColor(0xFF646464); // 100: not above the limit
        assertEquals(Color.WHITE, ui().getPixel(77, 33));
        s.setColor(0xFF656565);
        assertEquals(Color.BLACK, ui().getPixel(77, 33));
        s.setInverted(false);
        Bitmap plain = ui();
        // In plain mode the same colour gives white marks and no padding thumbs.
        assertEquals(Color.WHITE, plain.getPixel(77, 33));
        assertEquals(Color.GRAY, plain.getPixel(200, 21));
        s.setInEditMode(false);
        Bitmap grey = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        // Outside edit mode the overlay draws nothing at all.
        assertTrue(ui().sameAs(grey));
    }

    @Test
    public void touchSnapsKeepsCentreOnStageAndAnswersTaps() throws Exception {
        settings(false, C);
        start();
        touch(ACTION_DOWN, 150, 150);
        touch(POINTER_DOWN, 150, 150, 250, 150);
        // A turn of 85 degrees snaps to 90.
        touch(ACTION_MOVE, 150, 150, 150 + 100 * (float) Math.cos(Math.toRadians(85)), 150 + 100 * (float) Math.sin(Math.toRadians(85)));
        assertEquals(90, s.getStickerRotation(), 0.01);
        // A turn of -84 degrees is wrapped into 0 to 360 and snaps to 270.
        touch(ACTION_MOVE, 150, 150, 150 + 100 * (float) Math.cos(Math.toRadians(-84)), 150 + 100 * (float) Math.sin(Math.toRadians(-84)));
        assertEquals(270, s.getStickerRotation(), 0.01);
        touch(ACTION_DOWN, 200, 150);
        // A drag far off the stage leaves the centre clamped to the stage corner at image 400, 0.
        touch(ACTION_MOVE, 900, -500);
        assertEquals(400, s.getStickerX() * 400, 0.01);
        assertEquals(0, s.getStickerY() * 300, 0.01);
        touch(ACTION_MOVE, 880, -490); // back at once, no dead zone
        // The next move of -20, +10 counts from the clamped point, giving 380, 10.
        assertEquals(380, s.getStickerX() * 400, 0.01);
        assertEquals(10, s.getStickerY() * 300, 0.01);

        s.setPosition(0.5, 0.5, 0, 0.75);
        Matrix screenToImage = new Matrix();
        MotionEvent tap = MotionEvent.obtain(0, 0, ACTION_DOWN, 210, 160, 0);
        // With size 0.75 the design spans 87.5 to 312.5 by 37.5 to 262.5, so 210, 160 hits it and
        // 30, 30 misses.
        assertTrue(l.doRespondOnClick(new TransformedMotionEvent(tap, screenToImage)));
        tap.setLocation(30, 30);
        assertFalse(l.doRespondOnClick(new TransformedMotionEvent(tap, screenToImage)));
        s.setInEditMode(false);
        touch(ACTION_DOWN, 200, 150);
        touch(ACTION_MOVE, 250, 150);
        // Outside edit mode a drag leaves the design in place.
        assertPlace(200, 150, 225, 0);
    }

    @Test
    public void cornerDragTurnsAboutCentreAndThumbDragSetsPadding() throws Exception {
        settings(false, C);
        start();
        // corner mark at 87.5, 37.5 (-112.5, -112.5 from the centre): turned by 90, 1.5 times as far
        touch(ACTION_DOWN, 87.5f, 37.5f);
        // The finger goes from -112.5, -112.5 to +168.75, -168.75 from the centre: the same
        // 45-degree diagonal turned by 90 degrees and 1.5 times as far, so size becomes 337.5.
        touch(ACTION_MOVE, 200 + 168.75f, 150 - 168.75f);
        assertPlace(200, 150, 337.5, 90);

        // Scaling 2 about 200, 150 makes the stage show image 100..300 by 75..225, so the new
        // design is 0.75 × 150 = 112.5 px.
        toScreen.setScale(2, 2, 200, 150);
        settings(true, C);
        start();
        assertPlace(200, 150, 112.5, 0);
        // thumb offset in image px: 11.25 / 2 + 56.25 + 5 / 2 = 64.375, on screen 21.25 from the top
        touch(ACTION_DOWN, 200, 21.25f);
        // Touching the thumb without moving leaves the padding at 0.1.
        touch(ACTION_MOVE, 200, 21.25f);
        assertEquals(0.1, s.getPadding(), 1e-5);
        // 20 screen px up are 10 image px; (74.375 - 2.5 - 56.25) × 2 / 112.5 = 15.625 × 2 / 112.5
        // = 0.27778.
        touch(ACTION_MOVE, 200, 1.25f); // 10 image px further: (74.375 - 2.5 - 56.25) * 2 / 112.5
        assertEquals(0.27778, s.getPadding(), 1e-4);
        assertPlace(200, 150, 112.5, 0);
        // the stage shows image 100..300: a drag far to the right stops at image x 300
        s.setInverted(false);
        touch(ACTION_DOWN, 200, 150);
        touch(ACTION_MOVE, 900, 150);
        // The visible stage ends at image x 300, so the centre stops there.
        assertPlace(300, 150, 112.5, 0);
    }

    @Test
    public void exportTurnsAndFillsTheInvertedBandWithoutSeams() throws Exception {
        settings(false, C);
        // Centre 0.25 × 400 = 100, 0.5 × 300 = 150, size 0.5 × 300 = 150.
        s.setPosition(0.25, 0.5, 0, 0.5); // centre 100, 150; 150 px
        start();
        Bitmap straight = export(img);
        s.setStickerRotation(90);
        Matrix turn = new Matrix();
        turn.setRotate(90, 100, 150);
        assertLooksSame(moved(straight, turn), export(img));

        s.setInverted(true);
        s.setPosition(0.5, 0.5, 30, 0.5); // design +-75 px, padding +-90 px, turned 30
        Bitmap full = export(img);
        Matrix toSticker = new Matrix();
        toSticker.setRotate(-30, 200, 150);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                float[] p = {x + .5f, y + .5f};
                toSticker.mapPoints(p);
                // p is in the design's unturned frame; the larger axis distance gives the square
                // ring that a pixel lies on.
                float d = Math.max(Math.abs(p[0] - 200), Math.abs(p[1] - 150));
                int px = full.getPixel(x, y);
                // Between design edge 75 and padding edge 90 the band must be opaque fill; 2 px at
                // each edge are left for anti-aliasing.
                if (d > 77 && d < 88) {
                    assertTrue(x + "," + y + " " + Integer.toHexString(px), Color.alpha(px) >= 250 && Math.abs(Color.blue(px) - 0xCC) < 4);
                } else if (d > 92) {
                    assertEquals(0, Color.alpha(px));
                }
            }
        }
        // a chunk beside the design but on the band
        assertLooksSame(Bitmap.createBitmap(full, 0, 0, 96, 300), export(new Rect(0, 0, 96, 300)));
        // The band turned 30 degrees reaches left to about 200 - 90 × (cos 30 + sin 30) ≈ 77,
        // inside this chunk but not inside the 0..70 strip below.
        assertTrue(opaque(export(new Rect(0, 0, 96, 300))) > 300);
        assertEquals(0, opaque(export(new Rect(0, 0, 70, 300))));
    }
}
