/*
 * Declares two layer event ids as constants of an @ImglyEvents-marked class.
 */
package com.example.app;

import ly.img.android.pesdk.annotations.ImglyEvents;

@ImglyEvents
public class LayerEvents {
    public static final String ADDED = "Layer.ADDED";
    public static final String REMOVED = "Layer.REMOVED";
}
