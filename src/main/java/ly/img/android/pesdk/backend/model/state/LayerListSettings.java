package ly.img.android.pesdk.backend.model.state;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.pesdk.annotations.StateEvents;
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;

/** The layers on the image in drawing order: the last one is in front. */
public class LayerListSettings extends Settings<LayerListSettings.Event> {

    @StateEvents
    public enum Event {
        LAYER_LIST
    }

    /**
     * Copy-on-write lets readers iterate the layers while layers are added or moved. Each change
     * copies the array.
     */
    private final List<SpriteLayerSettings<?>> layers = new CopyOnWriteArrayList<>();

    public LayerListSettings() {
        super(Event.class);
    }

    /** Binds the layer settings to this handler and puts them in front; sends LAYER_LIST. */
    public void addLayer(SpriteLayerSettings<?> layerSettings) {
        // The layer is bound first, so its own events go through the same handler once it is
        // listed.
        layerSettings.setStateHandler(getSettingsHandler());
        layers.add(layerSettings);
        notifyPropertyChanged(Event.LAYER_LIST);
    }

    /** Moves a listed layer to the front; sends LAYER_LIST. */
    public void bringLayerToFront(SpriteLayerSettings<?> layerSettings) {
        // An unlisted layer makes remove return false. Then nothing is added and no event is sent.
        // Removing and adding again puts the layer last, which is the front.
        if (layers.remove(layerSettings)) {
            layers.add(layerSettings);
            notifyPropertyChanged(Event.LAYER_LIST);
        }
    }

    /** The layers, back to front (read-only). */
    public List<SpriteLayerSettings<?>> getLayers() {
        // This is a read-only view of the live list, so later changes show through it.
        return Collections.unmodifiableList(layers);
    }
}
