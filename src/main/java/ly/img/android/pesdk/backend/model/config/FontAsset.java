/*
 * A font registered by id whose typeface loads from the app's assets on the first request and is
 * then reused. Registering costs nothing until the font is used.
 */
package ly.img.android.pesdk.backend.model.config;

import android.graphics.Typeface;

import ly.img.android.PESDK;

/** A font in the app's assets, e.g. "fonts/imgly_font_ultra.ttf". */
public class FontAsset extends AbstractAsset {

    private final String assetPath;
    private Typeface typeface;

    public FontAsset(String id, String assetPath) {
        super(id);
        this.assetPath = assetPath;
    }

    public synchronized Typeface getTypeface() {
        if (typeface == null) {
            // Synchronized, so concurrent first calls load the file once.
            typeface = Typeface.createFromAsset(PESDK.getAppResource().getAssets(), assetPath);
        }
        return typeface;
    }

    @Override
    public Class<? extends AbstractAsset> getConfigType() {
        return FontAsset.class;
    }
}
