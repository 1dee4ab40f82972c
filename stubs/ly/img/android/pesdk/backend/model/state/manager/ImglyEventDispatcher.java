package ly.img.android.pesdk.backend.model.state.manager;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventCall;

/** Stand-in for the event runtime, which cannot be had here: only what the generated code uses. */
public abstract class ImglyEventDispatcher {
    /** Event id to its call, filled by the static initializer of each generated $EventCall_ class. */
    public static final Map<String, EventCall> eventInterfaces = new HashMap<>();

    public ImglyEventDispatcher(StateHandler stateHandler) {
    }

    protected abstract Class<?> getEventSetClass(Object object);
}
