package ly.img.android.pesdk.backend.model.state.manager;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.pesdk.backend.model.constant.RevertStrategy;

/**
 * Base of the state models that send events: {@link #notifyPropertyChanged} calls the added
 * callbacks and hands the event to the bound {@link StateHandler}. Fields marked
 * {@link RevertibleField} can be saved with {@link #saveState()} and put back with
 * {@link #revertState(SaveState)}.
 */
public abstract class Settings<E extends Enum<E>> implements Parcelable {

    /** Marks a field that a {@link SaveState} keeps and a revert puts back. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RevertibleField {
        /**
         * REFERENCE keeps the same object, so later changes to it also show in the save state.
         * CLONE_REVERT copies through a Parcel, so the value must be Parcelable.
         */
        RevertStrategy strategy() default RevertStrategy.REFERENCE;
    }

    /** The values of the revertible fields of a settings object at one time. */
    public static final class SaveState {
        /**
         * Insertion order is kept, so restore sets fields in save order: the runtime class first,
         * then each superclass.
         */
        private final Map<Field, Object> values = new LinkedHashMap<>();

        private SaveState() {
        }
    }

    /**
     * Reverts are sent under this name. An event enum without STATE_REVERTED gets no event.
     */
    private static final String STATE_REVERTED = "STATE_REVERTED";

    private final Class<E> eventClass;
    private final CopyOnWriteArrayList<EventListenerInterface<E>> callbacks = new CopyOnWriteArrayList<>();
    private StateHandler stateHandler;
    private SaveState lastSaveState;

    protected Settings(Class<E> eventClass) {
        this.eventClass = eventClass;
    }

    @SuppressWarnings("unchecked")
    protected Settings(Parcel in) {
        // The event class name is the first thing in the parcel. writeToParcel writes it, and
        // subclasses must write their fields after calling super.
        String eventClassName = in.readString();
        try {
            // The name is loaded with the settings class's loader. An unknown name becomes a
            // BadParcelableException.
            eventClass = (Class<E>) Class.forName(eventClassName, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new BadParcelableException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventClass.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Binds these settings to a handler, which then delivers their events. */
    public void setStateHandler(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public StateHandler getSettingsHandler() {
        return stateHandler;
    }

    /** The model of that type from the bound handler. */
    public <T> T getStateModel(Class<T> type) {
        return stateHandler.getStateModel(type);
    }

    public void addCallback(EventListenerInterface<E> callback) {
        // Adding the same callback twice does not double its calls.
        callbacks.addIfAbsent(callback);
    }

    public void removeCallback(EventListenerInterface<E> callback) {
        callbacks.remove(callback);
    }

    /** Sends the event to the callbacks, then to the handler's event interfaces, if bound. */
    public void notifyPropertyChanged(E event) {
        // Iteration runs over a snapshot, so a callback may add or remove callbacks while it is
        // being called.
        for (EventListenerInterface<E> callback : callbacks) {
            callback.onStateChangeEvent(event);
        }
        // The handler is read once, so the null check and the call see the same handler.
        StateHandler handler = stateHandler;
        if (handler != null) {
            handler.dispatchEvent(this, event);
        }
    }

    /** Sends the event of that name, if the event enum has one. */
    protected void notifyPropertyChanged(String eventName) {
        // This is a linear scan by name. An unknown name does nothing.
        for (E event : eventClass.getEnumConstants()) {
            if (event.name().equals(eventName)) {
                notifyPropertyChanged(event);
                return;
            }
        }
    }

    /**
     * Copies the revertible fields of the whole class hierarchy (CLONE_REVERT values through a
     * Parcel) and keeps the copy as the last save state.
     */
    public SaveState saveState() {
        SaveState state = new SaveState();
        // The walk runs from the runtime class up to, but not including, Settings, so Settings'
        // own fields are never saved.
        for (Class<?> type = getClass(); type != Settings.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                RevertibleField revertible = field.getAnnotation(RevertibleField.class);
                // Unmarked fields are skipped, and so are static fields even when marked.
                if (revertible == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // This makes private fields on every level of the hierarchy readable.
                field.setAccessible(true);
                try {
                    state.values.put(field, copy(field.get(this), revertible.strategy()));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Can't save " + field, e);
                }
            }
        }
        lastSaveState = state;
        return state;
    }

    /** Puts the saved values back and sends STATE_REVERTED. */
    public void revertState(SaveState state) {
        // Any save state can be restored here. lastSaveState is left unchanged.
        restore(state);
    }

    /** Puts the values of the last save state back and sends STATE_REVERTED. */
    protected void revertState() {
        // Without an earlier save, this does nothing and sends no event.
        if (lastSaveState != null) {
            restore(lastSaveState);
        }
    }

    private void restore(SaveState state) {
        for (Map.Entry<Field, Object> entry : state.values.entrySet()) {
            Field field = entry.getKey();
            RevertStrategy strategy = field.getAnnotation(RevertibleField.class).strategy();
            // CLONE_REVERT values are copied again on restore, so the saved copy stays untouched
            // and can be restored more than once.
            try {
                // Accessible was set on save, which also lets a final field be set.
                field.set(this, copy(entry.getValue(), strategy));
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Can't revert " + field, e);
            }
        }
        // The event is sent only after every field is set, so listeners see the whole reverted
        // state.
        notifyPropertyChanged(STATE_REVERTED);
    }

    @SuppressWarnings("deprecation")
    private static Object copy(Object value, RevertStrategy strategy) {
        // REFERENCE values and null are returned as they are.
        if (strategy != RevertStrategy.CLONE_REVERT || value == null) {
            return value;
        }
        Parcel parcel = Parcel.obtain();
        try {
            // A CLONE_REVERT value that is not Parcelable fails here with a ClassCastException.
            parcel.writeParcelable((Parcelable) value, 0);
            // The parcel is rewound so the read starts at the written value.
            parcel.setDataPosition(0);
            return parcel.readParcelable(value.getClass().getClassLoader());
        } finally {
            // The parcel is recycled even when writing or reading throws.
            parcel.recycle();
        }
    }
}
