package com.example.app;

import ly.img.android.pesdk.annotations.LegacyEvent;
import ly.img.android.pesdk.annotations.StateEvents;

public class Editor {
    @StateEvents
    public enum Event {
        DONE,
        CANCELED
    }

    /** Renamed from "Editor.CLOSED"; listeners keep receiving the old id. */
    @LegacyEvent(original = "Editor.CLOSED")
    public static final String EXIT = "Editor.EXIT";
}
