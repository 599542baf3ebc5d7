/*
 * Stand-in for the Nokia UI API class of the same name, which no registry serves: a Canvas that
 * covers the whole screen, through MIDP 2.0 setFullScreenMode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand; this stub keeps Canvas's
 * addCommand as it is.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
