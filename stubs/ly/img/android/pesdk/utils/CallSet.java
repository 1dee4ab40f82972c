package ly.img.android.pesdk.utils;

/** Stand-in for the event runtime, which cannot be had here: only what the generated code uses. */
public class CallSet {
}
