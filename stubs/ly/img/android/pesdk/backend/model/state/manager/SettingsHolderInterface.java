package ly.img.android.pesdk.backend.model.state.manager;

/** Stand-in for the event runtime, which cannot be had here: only what the generated code uses. */
public interface SettingsHolderInterface {
}
