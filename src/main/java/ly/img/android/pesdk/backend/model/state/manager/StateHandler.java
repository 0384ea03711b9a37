package ly.img.android.pesdk.backend.model.state.manager;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Holds the state models of one editor (each made once, on first request) and the objects
 * registered for events. An event of a {@link Settings} reaches the registered objects that
 * implement {@code ly.img.android.events.$EventCall_<Settings>_<EVENT>} directly, and those that
 * implement the {@code _MainThread} variant on the main thread.
 */
public class StateHandler {

    private static final String EVENT_CALL_PREFIX = "ly.img.android.events.$EventCall_";
    private static final String MAIN_THREAD_SUFFIX = "_MainThread";

    /** Looked-up event interfaces by class name; {@link #NO_CALL} where there is none. */
    private static final Map<String, EventTarget> EVENT_TARGETS = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap takes no null values, so this marker records a missing class. A name is
     * then never looked up again.
     */
    private static final EventTarget NO_CALL = new EventTarget(null, null);

    private final Context context;
    /**
     * Guarded by the synchronized getStateModel.
     */
    private final Map<Class<?>, Object> stateModels = new HashMap<>();
    /**
     * Copy-on-write lets objects register while an event is being dispatched.
     */
    private final CopyOnWriteArrayList<Object> callbacks = new CopyOnWriteArrayList<>();

    public StateHandler(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The model of that type, made with its no-argument constructor on the first request and
     * kept; a {@link Settings} model is bound to this handler.
     */
    public synchronized <T> T getStateModel(Class<T> type) {
        Object model = stateModels.get(type);
        if (model == null) {
            try {
                // setAccessible lets a private no-argument constructor be used. A type without one
                // throws a RuntimeException.
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                model = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Can't create state model " + type.getName(), e);
            }
            // The model is stored before binding, so each type is made only once per handler.
            stateModels.put(type, model);
            if (model instanceof Settings) {
                ((Settings<?>) model).setStateHandler(this);
            }
        }
        return type.cast(model);
    }

    /** Registers an object for the event interfaces it implements. */
    public void registerCallback(Object callback) {
        callbacks.addIfAbsent(callback);
    }

    /** Hands an event of the settings to the registered objects (called by the settings). */
    public void dispatchEvent(Settings<?> settings, Enum<?> event) {
        // For example, TransformSettings with HORIZONTAL_FLIP gives
        // "ly.img.android.events.$EventCall_TransformSettings_HORIZONTAL_FLIP".
        String name = EVENT_CALL_PREFIX + settings.getClass().getSimpleName() + "_" + event.name();

        EventTarget direct = lookUp(name);
        // Reference comparison with the marker means no such interface exists for this event.
        if (direct != NO_CALL) {
            List<Object> targets = targetsOf(direct.type);
            // The call is skipped when no registered object implements the interface.
            if (!targets.isEmpty()) {
                direct.call.call(targets);
            }
        }

        final EventTarget mainThread = lookUp(name + MAIN_THREAD_SUFFIX);
        if (mainThread != NO_CALL) {
            // Targets are chosen now, on the calling thread. Objects registered before the posted
            // run executes are not called by it.
            final List<Object> targets = targetsOf(mainThread.type);
            if (!targets.isEmpty()) {
                ThreadUtils.postToMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        mainThread.call.call(targets);
                    }
                });
            }
        }
    }

    private List<Object> targetsOf(Class<?> type) {
        List<Object> targets = new ArrayList<>();
        for (Object callback : callbacks) {
            if (type.isInstance(callback)) {
                targets.add(callback);
            }
        }
        return targets;
    }

    /**
     * Two threads may load the same name at once. Both store an equal result, and either one is
     * kept.
     */
    private static EventTarget lookUp(String className) {
        EventTarget target = EVENT_TARGETS.get(className);
        if (target == null) {
            try {
                Class<?> type = Class.forName(className, true, StateHandler.class.getClassLoader());
                // CALL_INTERFACE is a public static field, read with get(null).
                target = new EventTarget(type, (EventCall) type.getField("CALL_INTERFACE").get(null));
            } catch (ClassNotFoundException e) {
                // A missing class means no one can listen to that event. This is cached, not an
                // error.
                target = NO_CALL;
            } catch (ReflectiveOperationException e) {
                // A class that exists but has no readable CALL_INTERFACE fails the dispatch.
                throw new RuntimeException("Can't read CALL_INTERFACE of " + className, e);
            }
            EVENT_TARGETS.put(className, target);
        }
        return target;
    }

    /** A generated event interface and its CALL_INTERFACE. */
    private static final class EventTarget {
        final Class<?> type;
        final EventCall call;

        EventTarget(Class<?> type, EventCall call) {
            this.type = type;
            this.call = call;
        }
    }
}
