/*
 * Image-backed drawable that draws either the whole image or a region of it through
 * Graphics.drawRegion, always anchored top-left. The path constructor loads the image with
 * Image.createImage and passes on its IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
        extends Drawable {

    private Image image;

    public Sprite(final String path) throws IOException {
        this(Image.createImage(path));
    }

    public Sprite(final Image image) {
        this.image = null;
        this.image = image;
        if (this.image.isMutable()) {
            this.image.getGraphics();
        }
    }

    public final void draw(final Graphics graphics, final int x, final int y, final int anchor) {
        // The anchor argument is not used; the image is drawn untransformed with its top-left
        // corner at x, y.
        graphics.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), 0, x, y, 0);
    }

    /**
     * The transform value is passed straight to drawRegion, so it must be one of the MIDP Sprite
     * transform constants.
     */
    public final void drawPart(final Graphics graphics, final Palette palette, final int x, final int y, final int srcX, final int srcY, final int regionWidth, final int regionHeight, final int transform) {
        // The palette is ignored.
        graphics.drawRegion(this.image, srcX, srcY, regionWidth, regionHeight, transform, x, y, 0);
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }
}
