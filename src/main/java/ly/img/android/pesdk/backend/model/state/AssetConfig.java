package ly.img.android.pesdk.backend.model.state;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.config.AbstractAsset;

/** The assets the app registers, kept by their config type and id. */
public class AssetConfig {

    private final Map<Class<? extends AbstractAsset>, Map<String, AbstractAsset>> assets = new HashMap<>();

    /**
     * A later asset with the same config type and id replaces the earlier one. A null element
     * throws NullPointerException.
     */
    public synchronized void addAsset(AbstractAsset... newAssets) {
        for (AbstractAsset asset : newAssets) {
            Map<String, AbstractAsset> byId = assets.get(asset.getConfigType());
            if (byId == null) {
                byId = new HashMap<>();
                assets.put(asset.getConfigType(), byId);
            }
            byId.put(asset.getId(), asset);
        }
    }

    /** The asset of that type and id, or null. */
    public synchronized <T extends AbstractAsset> T getAssetById(Class<T> type, String id) {
        // Looks up by the exact config type class, not by a subclass or superclass.
        Map<String, AbstractAsset> byId = assets.get(type);
        return byId == null ? null : type.cast(byId.get(id));
    }
}
