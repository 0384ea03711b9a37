/*
 * Tests the settings object of one text design layer on a host started by TextDesignExample. Each
 * test gets a fresh host, a layer with the masked design added to its LayerListSettings, and a
 * callback that records the layer's events. The tests move and resize the layer through normalized
 * setters and through a pixel ScaleContext, and change its padding, flips, colour matrix, text,
 * seed and design. They then check the stored values, the recorded events, save and revert,
 * parcelling, list order and delivery of PADDING to objects registered on the host.
 */
package ly.img.android.pesdk.backend.model.state.layer;

import static ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings.Event.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ly.img.android.events.$EventCall_TextDesignLayerSettings_PADDING;
import ly.img.android.events.$EventCall_TextDesignLayerSettings_PADDING_MainThread;
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMasked;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignSunshine;
import ly.img.android.pesdk.example.TextDesignExample;

@RunWith(RobolectricTestRunner.class)
public class TextDesignLayerSettingsTest {
    private StateHandler handler;
    private LayerListSettings list;
    private TextDesignLayerSettings s;
    /**
     * Gets each event the callback receives, in order; tests clear it to look only at the events
     * of later calls.
     */
    private final List<TextDesignLayerSettings.Event> events = new ArrayList<>();

    @Before
    public void setUp() {
        handler = TextDesignExample.startHost();
        list = handler.getStateModel(LayerListSettings.class);
        s = newLayer();
        // The callback is added after newLayer has put the layer into the list, so events from
        // adding it are not recorded.
        s.addCallback(events::add);
    }

    /**
     * Builds a layer with a masked design and appends it to the list, so a second call puts its
     * layer after s.
     */
    private TextDesignLayerSettings newLayer() {
        TextDesignLayerSettings layer = new TextDesignLayerSettings(TextDesignExample.designById(TextDesignMasked.ID));
        list.addLayer(layer);
        return layer;
    }

    /**
     * Applies a 4x5 ColorMatrix to an RGBA colour on a 0-255 scale: each output channel i is row
     * i's offset in column 4 plus the dot product of columns 0-3 with the input; a red scale of
     * 0.5 turns 255 into 127.5.
     */
    private static float[] apply(ColorMatrix m, float... rgba) {
        float[] a = m.getArray(), out = new float[4];
        for (int i = 0; i < 4; i++) {
            out[i] = a[i * 5 + 4];
            for (int j = 0; j < 4; j++) out[i] += a[i * 5 + j] * rgba[j];
        }
        return out;
    }

    @Test
    public void layerIsPlacedChangedAndRevertedOnTheHost() {
        Settings.SaveState saved = s.saveState();
        // Pixel values become relative ones: x 300 over width 1200 gives 0.25, and size 400 over
        // the smaller side 800 gives 0.5.
        s.generateScaledContext(new Rect(0, 0, 1200, 800)).setStickerPosition(300, 200, 90, 400);
        s.setPadding(0.2);
        assertEquals(0.25, s.getStickerX(), 1e-6);
        assertEquals(0.5, s.getStickerSize(), 1e-6);
        assertTrue(events.containsAll(Arrays.asList(POSITION, PLACEMENT_INVALID, PADDING)));
        assertTrue(s.getLayer() instanceof TextDesignGlLayer);
        s.revertState(saved);
        // The save was taken before any change, so revert brings back the start values: x 0.5,
        // size 0.75 and padding 0.1.
        assertEquals(0.5, s.getStickerX(), 0);
        assertEquals(0.75, s.getStickerSize(), 0);
        assertEquals(0.1, s.getPadding(), 0);
        assertTrue(events.contains(STATE_REVERTED));
    }

    @Test
    public void placementClampsSizeAndScaleContextMapsPixels() {
        // A size of 3.0 is clamped to the upper bound 2.5, and the next setter clamps 0.001 up to
        // 0.01.
        s.setPosition(0.25, 0.75, 30f, 3.0);
        assertEquals(2.5, s.getStickerSize(), 0);
        s.setStickerSize(0.001);
        assertEquals(0.01, s.getStickerSize(), 0);
        s.setStickerRotation(45f);
        assertEquals(45f, s.getStickerRotation(), 0);
        assertTrue(s.hasInitialPosition());
        assertEquals(Arrays.asList(POSITION, PLACEMENT_INVALID), events.subList(0, 2));

        Rect rect = new Rect(100, 50, 500, 350);
        TextDesignLayerSettings.ScaleContext ctx = s.generateScaledContext(rect);
        s.setPosition(0.5, 0.5, 0f, 0.75);
        // In the 400x300 rect, x 0.5 maps to 100 + 0.5 * 400 = 300, y to 50 + 0.5 * 300 = 200, and
        // size 0.75 to 0.75 * 300 = 225; padding 0.1 is relative to the sticker, so 22.5 px.
        assertEquals(300f, ctx.getStickerX(), 1e-3);
        assertEquals(200f, ctx.getStickerY(), 1e-3);
        assertEquals(225f, ctx.getStickerSize(), 1e-3);
        assertEquals(22.5f, ctx.getPadding(), 1e-3);
        s.setStickerSize(3.0);
        // The context reads the current settings, so the clamped size 2.5 shows as 2.5 * 300 px.
        assertEquals(750f, ctx.getStickerSize(), 1e-3); // clamped size in pixels

        // Back to relative values: (200 - 100) / 400 = 0.25, (125 - 50) / 300 = 0.25 and 60 / 300
        // = 0.2.
        ctx.setStickerPosition(200, 125, 10f, 60);
        assertEquals(0.25, s.getStickerX(), 1e-6);
        assertEquals(0.25, s.getStickerY(), 1e-6);
        assertEquals(0.2, s.getStickerSize(), 1e-6);
        assertEquals(10f, s.getStickerRotation(), 0);
        // 30 px of padding over a 60 px sticker gives 0.5; zero is clamped up to 0.01.
        ctx.setPadding(30f);
        assertEquals(0.5, s.getPadding(), 1e-6);
        ctx.setPadding(0f);
        assertEquals(0.01, s.getPadding(), 1e-9);

        events.clear();
        // The rect has zero width, so the call changes nothing and sends no event.
        s.generateScaledContext(new Rect(10, 10, 10, 300)).setStickerPosition(5, 5, 5f, 5);
        assertEquals(0.25, s.getStickerX(), 1e-6);
        assertEquals(0.2, s.getStickerSize(), 1e-6);
        assertTrue(events.isEmpty());
    }

    @Test
    public void paddingBothWaysAndFlips() {
        // 0.075 of the smaller side over a size of 0.75 gives padding 0.1; with size 0.5, padding
        // 0.1 reads back as 0.05, and 0.1 sets padding 0.2.
        s.setPaddingRelativeToImageSmallerSide(0.075);
        assertEquals(0.1, s.getPadding(), 1e-9);
        s.setStickerSize(0.5);
        assertEquals(0.05, s.getPaddingRelativeToImageSmallerSide(), 1e-9);
        s.setPaddingRelativeToImageSmallerSide(0.1);
        assertEquals(0.2, s.getPadding(), 1e-9);
        assertTrue(events.contains(PADDING));

        events.clear();
        // The vertical flip turns rotation 270 into 90 and sets the horizontal flag; the
        // horizontal flip then clears the flag and keeps 90.
        s.setStickerRotation(270f);
        s.flipVertical();
        assertEquals(90f, s.getStickerRotation(), 0);
        assertTrue(s.isHorizontalFlipped());
        s.flipHorizontal();
        assertFalse(s.isHorizontalFlipped());
        assertEquals(90f, s.getStickerRotation(), 0);
        assertTrue(events.containsAll(Arrays.asList(FLIP_VERTICAL, FLIP_HORIZONTAL)));
    }

    @Test
    public void tintAndInkBuildTheColorMatrix() {
        s.setStickerInk(0xFF00FF00);
        // The green ink keeps only the green channel of white.
        assertArrayEquals(new float[]{0, 255, 0, 255}, apply(s.getColorMatrix(), 255, 255, 255, 255), 0.5f);
        s.setStickerTint(0x80102030); // tint wins over ink
        // The tint replaces the input's RGB with 0x10, 0x20 and 0x30 and sets alpha to about 0x80.
        assertArrayEquals(new float[]{16, 32, 48, 128.5f}, apply(s.getColorMatrix(), 200, 100, 50, 255), 0.5f);
        assertEquals(COLOR_FILTER, events.get(events.size() - 1));

        ColorMatrix pre = new ColorMatrix(), post = new ColorMatrix();
        pre.setScale(0.5f, 0.5f, 0.5f, 1);
        post.getArray()[4] = 100;
        s.setPreConcatColorMatrix(pre);
        s.setPostConcatColorMatrix(post);
        s.setStickerTint(0); // ink, then pre, then post
        // With no tint, white goes through the ink to (0, 255, 0), the pre matrix halves it to (0,
        // 127.5, 0), and the post matrix adds 100 to red.
        assertArrayEquals(new float[]{100, 127.5f, 0, 255}, apply(s.getColorMatrix(), 255, 255, 255, 255), 0.5f);
    }

    @Test
    public void settersAndNewSeedSendTheirEvents() {
        s.setText("hello");
        s.setSeed(42L);
        s.setColor(0xFF112233);
        s.setInverted(true);
        s.setStickerConfig(new TextDesignSunshine());
        // One event per setter, in call order.
        assertEquals(Arrays.asList(TEXT, SEED, COLOR, INVERT, CONFIG), events);
        events.clear();
        s.newSeed();
        // newSeed picks a seed other than 42 and sends only SEED.
        assertNotEquals(Long.valueOf(42L), s.getSeed());
        assertEquals(Arrays.asList(SEED), events);
    }

    @Test
    public void revertBringsBackFieldsWithACopiedDesign() {
        TextDesign design = s.getStickerConfig();
        s.setText("before");
        s.setSeed(7L);
        s.setStickerTint(0xFF102030);
        Settings.SaveState saved = s.saveState();

        s.setText("after");
        s.setSeed(8L);
        s.setColor(0xFF000000);
        s.setInverted(true);
        s.flipHorizontal();
        s.setStickerConfig(new TextDesignSunshine());
        s.setStickerTint(0);
        events.clear();
        s.revertState(saved);

        assertEquals("before", s.getText());
        assertEquals(Long.valueOf(7L), s.getSeed());
        // The colour was only set after the save, so revert gives back the start value, white.
        assertEquals(0xFFFFFFFF, s.getColor());
        assertFalse(s.isInverted());
        assertFalse(s.isHorizontalFlipped());
        assertEquals(TextDesignMasked.class, s.getStickerConfig().getClass());
        assertEquals(design.getId(), s.getStickerConfig().getId());
        assertNotSame(design, s.getStickerConfig());
        // The tint saved before the change comes back: full alpha and its own RGB.
        assertArrayEquals(new float[]{16, 32, 48, 255}, apply(s.getColorMatrix(), 200, 100, 50, 255), 0.5f);
        assertEquals(Arrays.asList(STATE_REVERTED, COLOR_FILTER), events);
    }

    @Test
    public void bringToFrontAndOneGlLayer() {
        TextDesignLayerSettings other = newLayer();
        assertSame(other, list.getLayers().get(1));
        s.bringToFront();
        // bringToFront moves s to the end of the list.
        assertEquals(Arrays.asList(other, s), list.getLayers());
        // getLayer hands back the same GL layer on each call and a separate one for each layer
        // settings object.
        assertSame(s.getLayer(), s.getLayer());
        assertNotSame(s.getLayer(), other.getLayer());
    }

    @Test
    public void parcelKeepsBaseButNotLicensedFields() {
        s.setText("parcelled");
        s.setPosition(0.1, 0.2, 33f, 0.4);
        s.setStickerTint(0xFF102030);
        Parcel p = Parcel.obtain();
        s.writeToParcel(p, 0);
        p.setDataPosition(0);
        TextDesignLayerSettings copy = TextDesignLayerSettings.CREATOR.createFromParcel(p);
        // Reading uses exactly the bytes that were written.
        assertEquals(p.dataSize(), p.dataPosition());
        p.recycle();

        List<TextDesignLayerSettings.Event> copyEvents = new ArrayList<>();
        copy.addCallback(copyEvents::add);
        copy.setInEditMode(true); // sent by name through the parcelled event class
        assertEquals(Arrays.asList(EDIT_MODE), copyEvents);

        // Text, design, position, rotation, tint and the initial-position flag are not carried
        // over; the copy has the start values.
        assertNull(copy.getText());
        assertNull(copy.getStickerConfig());
        assertEquals(0.5, copy.getStickerX(), 0);
        assertEquals(0.75, copy.getStickerSize(), 0);
        assertEquals(0f, copy.getStickerRotation(), 0);
        assertEquals(0, copy.getTintColor());
        assertFalse(copy.hasInitialPosition());
    }

    /**
     * Implements both generated PADDING interfaces, counting the direct calls and the main-thread
     * calls and keeping the thread of the last main-thread call.
     */
    static class PaddingTarget implements $EventCall_TextDesignLayerSettings_PADDING<Object>,
            $EventCall_TextDesignLayerSettings_PADDING_MainThread<Object> {
        int direct, main;
        Thread mainThread;

        @Override
        public void $callEvent_TextDesignLayerSettings_PADDING(Object data) {
            direct++;
        }

        @Override
        public void $callEvent_TextDesignLayerSettings_PADDING_MainThread(Object data) {
            main++;
            mainThread = Thread.currentThread();
        }
    }

    @Test
    public void paddingReachesRegisteredObjectsDirectAndOnMainThread() {
        PaddingTarget target = new PaddingTarget();
        handler.registerCallback(target);
        // A TEXT change reaches neither method.
        s.setText("not padding");
        s.setPadding(0.3);
        // The direct method runs at once, inside setPadding; the main-thread one has not run yet.
        assertEquals(1, target.direct);
        assertEquals(0, target.main);
        // Runs the tasks queued on Robolectric's main looper, which is where the main-thread call
        // is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, target.main);
        assertSame(Looper.getMainLooper().getThread(), target.mainThread);
    }
}
