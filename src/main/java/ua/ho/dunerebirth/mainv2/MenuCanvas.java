/*
 * Base for full-screen canvases that must react to being shown and hidden.
 */
package ua.ho.dunerebirth.mainv2;

import javax.microedition.lcdui.Canvas;

public abstract class MenuCanvas
        extends Canvas {

    public MenuCanvas() {
        this.setFullScreenMode(true);
    }

    public abstract void onShow();

    public abstract void onHide();
}
