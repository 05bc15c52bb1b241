// Stand-in for the Nokia UI API's FullCanvas, which the phone has and MicroEmulator does not.
// A canvas over the whole screen with no command area, so the soft keys reach keyPressed as
// -6 (left) and -7 (right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
