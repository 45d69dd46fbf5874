/*
 * Module class whose nativeGifSupport always returns false, selecting the GifDrawable decoder.
 */
package com.obnora.touchimageview2;

import org.appcelerator.kroll.KrollModule;

public class Touchimageview2Module extends KrollModule {

    public static boolean nativeGifSupport() {
        return false;
    }
}
