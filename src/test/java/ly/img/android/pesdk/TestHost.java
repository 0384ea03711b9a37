package ly.img.android.pesdk;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.ThreadUtils;

import static org.robolectric.Shadows.shadowOf;

/** The host app's part for tests: PESDK started, fonts registered, a StateHandler made. */
public final class TestHost {

    public static final String[] FONTS = {
            "imgly_font_permanent_marker", "imgly_font_wolesbro", "imgly_font_montserrat_light",
            "imgly_font_galano_grotesque_bold", "imgly_font_ultra", "imgly_font_bungee_inline",
            "imgly_font_petit_formal_script", "imgly_font_amberlight", "imgly_font_rasa_regular",
            "imgly_font_rasa_500", "imgly_font_campton_bold"};

    private TestHost() {
    }

    public static StateHandler start() {
        Application app = RuntimeEnvironment.getApplication();
        PESDK.init(app);
        StateHandler stateHandler = new StateHandler(app);
        AssetConfig assetConfig = stateHandler.getStateModel(AssetConfig.class);
        for (String font : FONTS) {
            assetConfig.addAsset(new FontAsset(font, "fonts/" + font + ".ttf"));
        }
        return stateHandler;
    }

    /** Waits for the worker and runs what it posted to the main thread, twice over. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            ThreadUtils.getWorker().waitForIdle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
