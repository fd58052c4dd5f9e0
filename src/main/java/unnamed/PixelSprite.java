/*
 * Palette-indexed sprite that stores one byte per pixel, row by row, and turns the bytes into
 * colours through a Palette's `values` array only when it draws. It loads from a resource holding
 * width and height as two ints, followed by width * height pixel bytes. `drawPart` fills an ARGB
 * buffer the size of the region, rotating the sample point by a whole number of degrees about the
 * region's centre. It uses fixed-point sine and cosine built from a 0–90 degree table, then draws
 * the buffer with alpha.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PixelSprite
        extends Drawable {

    private byte[] pixels;
    private int width;
    private int height;
    /** Sine values scaled by 1000 for 0 to 90 degrees in steps of 10. */
    private static int[] SIN_TABLE;

    public PixelSprite(final int width, final int height) {
        super();
        this.width = width;
        this.height = height;
        // Every pixel starts as palette index 0.
        this.pixels = new byte[width * height];
    }

    public PixelSprite(final String path) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            this.width = dataInputStream.readInt();
            this.height = dataInputStream.readInt();
            this.pixels = new byte[this.width * this.height];
            for (int i = 0; i < this.width * this.height; ++i) {
                this.pixels[i] = dataInputStream.readByte();
            }
            dataInputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void draw(final Graphics graphics, final Palette palette, final int x, final int y, final int anchor) {
        // Both anchor and position handling are plain: the whole image is drawn top-left at x, y
        // without rotation.
        this.drawPart(graphics, palette, x, y, 0, 0, this.width, this.height, 0);
    }

    public final void drawPart(final Graphics graphics, final Palette palette, final int x, final int y, final int srcX, final int srcY, final int regionWidth, final int regionHeight, final int angle) {
        // Entries never written stay 0, which drawRGB with alpha processing draws as fully
        // transparent.
        final int[] array = new int[regionWidth * regionHeight];
        for (int i = 0; i < regionHeight; ++i) {
            for (int j = 0; j < regionWidth; ++j) {
                int srcCol = j;
                int srcRow = i;
                if (angle != 0) {
                    // Rotate the sampling point around the region centre (fixed point, scale 1000)
                    int sinAngle = angle;
                    int sign = 1;
                    // Sine is odd, so a negative angle is mirrored and its sign flipped; for
                    // example, -30 gives sinAngle 30, sign -1 and sinValue -500.
                    if ((sinAngle %= 360) < 0) {
                        sinAngle = -sinAngle;
                        sign = -1;
                    }
                    final int sinValue = (0 <= sinAngle && sinAngle <= 90) ? (sign * sin(sinAngle)) : ((90 <= sinAngle && sinAngle <= 180) ? (sign * sin(180 - sinAngle)) : ((180 <= sinAngle && sinAngle <= 270) ? (-sign * sin(sinAngle - 180)) : (-sign * sin(360 - sinAngle))));
                    int cosAngle = angle;
                    // Cosine is even, so only the absolute angle matters; for example, 120 falls
                    // in the second range and gives -sin(30) = -500.
                    if ((cosAngle %= 360) < 0) {
                        cosAngle = -cosAngle;
                    }
                    final int cosValue = (0 <= cosAngle && cosAngle <= 90) ? sin(90 - cosAngle) : ((90 <= cosAngle && cosAngle <= 180) ? (-sin(cosAngle - 90)) : ((180 <= cosAngle && cosAngle <= 270) ? (-sin(270 - cosAngle)) : sin(cosAngle - 270)));
                    // This is an inverse rotation scaled by 1000; at 90 degrees (sin 1000, cos 0)
                    // srcCol becomes i - h/2 + w/2 and srcRow becomes -(j - w/2) + h/2.
                    srcCol = (cosValue * (j - regionWidth / 2) + sinValue * (i - regionHeight / 2)) / 1000 + regionWidth / 2;
                    srcRow = -(sinValue * (j - regionWidth / 2) - cosValue * (i - regionHeight / 2)) / 1000 + regionHeight / 2;
                }
                // The bounds are relative to the region, so rotation never samples outside the
                // requested part; corners rotated out stay transparent.
                if (srcCol >= 0 && srcCol < regionWidth && srcRow >= 0 && srcRow < regionHeight) {
                    // Pixel bytes are signed, so palette indexes must stay within 0 to 127.
                    array[i * regionWidth + j] = palette.values[this.pixels[(srcY + srcRow) * this.width + (srcX + srcCol)]];
                }
            }
        }
        graphics.drawRGB(array, 0, regionWidth, x, y, regionWidth, regionHeight, true);
        // Runs after every draw so that the per-call buffer can be reclaimed.
        System.gc();
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /** Linearly interpolates the sine table; the angle is in degrees from 0 to 90. */
    private static int sin(final int degrees) {
        // Interpolates between 10-degree entries; for example, 25 gives index 2 and (500 - 342) *
        // 5 / 10 + 342 = 421, while 90 returns entry 9 directly, so index + 1 never exceeds 9.
        final int index = degrees / 10;
        if (degrees % 10 == 0) {
            return PixelSprite.SIN_TABLE[index];
        }
        return (PixelSprite.SIN_TABLE[index + 1] - PixelSprite.SIN_TABLE[index]) * (degrees % 10) / 10 + PixelSprite.SIN_TABLE[index];
    }

    public final void setPixel(final int x, final int y, final int value) {
        // There is no bounds check: x must be below width and y below height, and only the low 8
        // bits of value are kept.
        this.pixels[y * this.width + x] = (byte) value;
    }

    static {
        final int[] angles = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90};
        PixelSprite.SIN_TABLE = new int[]{0, 174, 342, 500, 643, 766, 866, 940, 985, 1000};
    }
}
