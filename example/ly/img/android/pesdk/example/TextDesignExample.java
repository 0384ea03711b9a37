/*
 * Robolectric test that drives one text design layer through the editor's state model and writes
 * three PNG renderings of it. startHost registers the fonts and builds the StateHandler. run fills
 * the EditorShowState and adds TextDesignLayerSettings built around a design from designById. It
 * then fetches the GL layer, attaches it and alternates GL frames with idle() until the worker's
 * output is in place. It renders the export, reads the preview texture by reflection and draws the
 * on-screen composite. Last, it lays out the text again with the same seed and prints a summary.
 */
package ly.img.android.pesdk.example;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import ly.img.android.PESDK;
import ly.img.android.opengl.textures.GlCanvasTexture;
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignCelebrateSimple;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignEqualWidth;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignMasked;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignParticles;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignSunshine;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignWatercolor;
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData;
import ly.img.android.pesdk.utils.ThreadUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example host: places one text design layer on a 1200 x 800 image shown on a 1080 x 720 stage,
 * and writes target/example/export.png, preview.png and ui.png. Options (-D): design (a design
 * id, default imgly_text_design_masked), text, color (#AARRGGBB or #RRGGBB), inverted, seed.
 */
@RunWith(RobolectricTestRunner.class)
public class TextDesignExample {

    /**
     * Each id is registered with the asset path "fonts/<id>.ttf"; registering does not open the
     * file, which is only read when a typeface is first requested.
     */
    public static final String[] FONTS = {
            "imgly_font_permanent_marker", "imgly_font_wolesbro", "imgly_font_montserrat_light",
            "imgly_font_galano_grotesque_bold", "imgly_font_ultra", "imgly_font_bungee_inline",
            "imgly_font_petit_formal_script", "imgly_font_amberlight", "imgly_font_rasa_regular",
            "imgly_font_rasa_500", "imgly_font_campton_bold"};

    /**
     * Compares the id with each design's ID in turn and returns a new instance, so calls never
     * share a design object; an unknown id throws IllegalArgumentException and a null id throws
     * NullPointerException.
     */
    public static TextDesign designById(String id) {
        if (id.equals(TextDesignWatercolor.ID)) return new TextDesignWatercolor();
        if (id.equals(TextDesignSunshine.ID)) return new TextDesignSunshine();
        if (id.equals(TextDesignParticles.ID)) return new TextDesignParticles();
        if (id.equals(TextDesignEqualWidth.ID)) return new TextDesignEqualWidth();
        if (id.equals(TextDesignCelebrateSimple.ID)) return new TextDesignCelebrateSimple();
        if (id.equals(TextDesignMasked.ID)) return new TextDesignMasked();
        throw new IllegalArgumentException("Unknown design " + id);
    }

    @Test
    public void run() throws Exception {
        // Every option falls back to its default when the -D property is absent.
        String designId = System.getProperty("design", TextDesignMasked.ID);
        String text = System.getProperty("text", "Summer days are the best days of the year");
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        int color = Color.parseColor(System.getProperty("color", "#FFFFFFFF"));
        // Only "true", in any letter case, gives true; any other value gives false.
        boolean inverted = Boolean.parseBoolean(System.getProperty("inverted", "false"));
        // A non-numeric seed throws NumberFormatException.
        long seed = Long.parseLong(System.getProperty("seed", "42"));

        // Must come first: GlLayer's constructor reads display density through the app resources,
        // which exist only after init.
        StateHandler stateHandler = startHost();

        Rect imageRect = new Rect(0, 0, 1200, 800);
        Rect stage = new Rect(0, 0, 1080, 720);
        Matrix imageToScreen = new Matrix();
        // A scale of 0.9 maps the 1200 x 800 image exactly onto the 1080 x 720 stage (1200 * 0.9 =
        // 1080, 800 * 0.9 = 720).
        imageToScreen.setScale(0.9f, 0.9f);
        EditorShowState showState = stateHandler.getStateModel(EditorShowState.class);
        // Setting the show state before attach and the first GL frame means the copies GlLayer
        // takes at those points already hold these values.
        showState.setStage(stage);
        showState.setImageRect(imageRect);
        showState.setTransformation(imageToScreen);

        TextDesign design = designById(designId);
        TextDesignLayerSettings settings = new TextDesignLayerSettings(design);
        settings.setText(text);
        settings.setColor(color);
        settings.setInverted(inverted);
        settings.setSeed(seed);
        stateHandler.getStateModel(LayerListSettings.class).addLayer(settings);

        TextDesignGlLayer layer = (TextDesignGlLayer) settings.getLayer();
        layer.attach();
        layer.setImageRect(imageRect);
        settings.setInEditMode(true);
        // Lets work started by entering edit mode finish before the first frame is drawn.
        idle();

        // The first drawGlFrame also runs glSetup. The idle() in between lets the worker finish
        // before the second frame draws again.
        layer.drawGlFrame();
        idle();
        layer.drawGlFrame();

        File out = new File("target/example");
        // The mkdirs result is ignored; if the directory cannot be made, save fails when it opens
        // the file.
        out.mkdirs();

        Bitmap export = photo(imageRect.width(), imageRect.height());
        // Both regions are the whole image and the transformation is identity, so the export is a
        // single chunk at full resolution.
        layer.renderToCanvas(new Canvas(export), imageRect, imageRect, Transformation.obtain());
        save(export, new File(out, "export.png"));

        // getDeclaredField searches only the layer's own class, so a renamed field or one declared
        // in a superclass throws NoSuchFieldException.
        GlProgramStickerDraw program = (GlProgramStickerDraw) field(layer, "glProgramSticker");
        GlCanvasTexture texture = program.getUniformImage();
        save(texture.getBitmap(), new File(out, "preview.png"));

        Bitmap ui = photo(stage.width(), stage.height());
        Canvas uiCanvas = new Canvas(ui);
        // Drawing in image pixels through the 0.9 scale lands the layer inside the stage-sized
        // bitmap.
        uiCanvas.concat(imageToScreen);
        layer.renderToCanvas(uiCanvas, imageRect, imageRect, Transformation.obtain());
        // Resets the canvas to identity, so onDrawUI draws unscaled.
        uiCanvas.setMatrix(null);
        // willDrawUi starts false in GlLayer, so the overlay is drawn only if the layer has
        // switched it on.
        if (layer.willDrawUi()) {
            layer.onDrawUI(uiCanvas);
        }
        save(ui, new File(out, "ui.png"));

        // The design needs the state handler and the same seed before it lays out the text, so the
        // printed row count comes from a layout seeded like the rendered layer.
        design.bindStateHandler(stateHandler);
        design.setSeed(seed);
        TextDesignLayoutData layout = design.generateLayoutData(text, 1000f);
        System.out.println("design: " + designId);
        System.out.println("rows: " + layout.getRows().size());
        System.out.println("aspect: " + settings.getSerializeAspect());
        System.out.println("written: " + out.getAbsolutePath() + "/{export,preview,ui}.png");
    }

    /** The host app's part: PESDK started, the fonts registered, a StateHandler made. */
    public static StateHandler startHost() {
        Application app = RuntimeEnvironment.getApplication();
        // Keeps the application context; PESDK.getAppResource dereferences it, so any call before
        // this throws NullPointerException.
        PESDK.init(app);
        StateHandler stateHandler = new StateHandler(app);
        AssetConfig assetConfig = stateHandler.getStateModel(AssetConfig.class);
        for (String font : FONTS) {
            // Assets are keyed by config type and id, so registering an id again replaces the
            // earlier asset.
            assetConfig.addAsset(new FontAsset(font, "fonts/" + font + ".ttf"));
        }
        return stateHandler;
    }

    /** Waits for the worker's texture and runs what it posted to the main thread. */
    public static void idle() throws InterruptedException {
        // Two passes: the second catches work that one side queued for the other during the first.
        // Longer chains would need more passes.
        for (int i = 0; i < 2; i++) {
            ThreadUtils.getWorker().waitForIdle();
            // Runs every task queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A stand-in photo: a diagonal gradient. */
    private static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // The gradient runs from the top-left to the bottom-right corner; CLAMP holds the end
        // colours beyond the line.
        paint.setShader(new LinearGradient(0, 0, width, height, 0xff2b5876, 0xff4e4376, Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawPaint(paint);
        return bitmap;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * PNG is lossless, so the quality value of 100 is ignored. Try-with-resources closes the
     * stream even if compress throws.
     */
    private static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
