package ly.img.android.pesdk.annotations

/** Marks a class whose static final String fields are events. */
annotation class ImglyEvents

/** Marks a String constant as an event; [original] is the id that the event keeps. */
annotation class LegacyEvent(val original: String)

/** Marks an event handler method. */
annotation class OnEvent

/** Marks an enum, nested in a class, whose constants are events. */
annotation class StateEvents

/** Marks the generated event dispatcher class. */
annotation class EventDispatcher
