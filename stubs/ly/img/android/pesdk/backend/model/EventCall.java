package ly.img.android.pesdk.backend.model;

/** Stand-in for the event runtime, which cannot be had here: only what the generated code uses. */
public interface EventCall {
    void call(Iterable<Object> eventCall);

    void callInMainThread(Iterable<Object> eventCall);
}
