package ly.img.android.pesdk.backend.model.state.manager;

/** Callback added to a {@link Settings} with addCallback; gets each event it sends. */
public interface EventListenerInterface<E extends Enum<E>> {
    /**
     * This runs on the thread that called notifyPropertyChanged, before the handler's event
     * interfaces are called.
     */
    void onStateChangeEvent(E event);
}
