/*
 * Stand-in for the Nokia UI API's FullCanvas, which is not served for MicroEmulator: a Canvas
 * that takes the whole screen. Only what SkyWarCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
