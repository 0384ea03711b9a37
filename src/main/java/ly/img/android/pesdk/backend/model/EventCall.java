package ly.img.android.pesdk.backend.model;

/**
 * Delivers one event to the given objects; each generated {@code $EventCall_} interface holds one
 * as its {@code CALL_INTERFACE}.
 */
public interface EventCall {
    /**
     * Each given object receives the one event this call carries.
     */
    void call(Iterable<Object> events);
}
