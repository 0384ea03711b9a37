package ly.img.android.pesdk.backend.model.state.layer;

import android.graphics.ColorMatrix;
import android.os.Parcel;

import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.state.manager.Settings;

/**
 * Base of the settings of a layer placed on the image: flips, rotation, position, colour matrix,
 * the edit mode and the layer that shows them.
 */
public abstract class SpriteLayerSettings<E extends Enum<E>> extends Settings<E> {

    /**
     * The event is looked up by this name in the subclass's event enum. If that enum has no
     * EDIT_MODE constant, nothing is sent.
     */
    private static final String EDIT_MODE = "EDIT_MODE";

    private LayerI layer;
    private boolean inEditMode = false;

    protected SpriteLayerSettings(Class<E> eventClass) {
        super(eventClass);
    }

    /**
     * Settings(Parcel) reads the event class first. Subclass fields must be read after it.
     */
    protected SpriteLayerSettings(Parcel in) {
        super(in);
    }

    public abstract SpriteLayerSettings<E> flipVertical();

    public abstract SpriteLayerSettings<E> flipHorizontal();

    public abstract SpriteLayerSettings<E> setStickerRotation(float rotation);

    public abstract SpriteLayerSettings<E> setPosition(double x, double y, float rotation, double scale);

    public abstract SpriteLayerSettings<E> setColorMatrix(ColorMatrix colorMatrix);

    protected abstract LayerI createLayer();

    /** The layer of these settings, made on the first call and kept. */
    public LayerI getLayer() {
        // The layer is made lazily, so createLayer never runs while the object is being
        // constructed.
        if (layer == null) {
            layer = createLayer();
        }
        return layer;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    /** Sets the edit mode and sends EDIT_MODE. */
    public void setInEditMode(boolean inEditMode) {
        // The event is sent even when the value is unchanged.
        this.inEditMode = inEditMode;
        notifyPropertyChanged(EDIT_MODE);
    }
}
