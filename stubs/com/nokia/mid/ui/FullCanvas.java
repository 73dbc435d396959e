package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's device API class com.nokia.mid.ui.FullCanvas, which no package
 * registry serves: a Canvas that takes the whole screen, as GameCanvas needs it.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, this stub defines no soft-key constants.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
