package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.annotations.StateEvents;
import ly.img.android.pesdk.backend.model.state.manager.Settings;

/** The transform of the image: here its horizontal flip. */
public class TransformSettings extends Settings<TransformSettings.Event> {

    @StateEvents
    public enum Event {
        HORIZONTAL_FLIP
    }

    /**
     * The image starts unflipped.
     */
    private boolean horizontalFlipped = false;

    public TransformSettings() {
        super(Event.class);
    }

    public boolean isHorizontalFlipped() {
        return horizontalFlipped;
    }

    /** Sets the flip and sends HORIZONTAL_FLIP. */
    public void setHorizontalFlipped(boolean horizontalFlipped) {
        // The event is sent even when the value is unchanged.
        this.horizontalFlipped = horizontalFlipped;
        notifyPropertyChanged(Event.HORIZONTAL_FLIP);
    }
}
