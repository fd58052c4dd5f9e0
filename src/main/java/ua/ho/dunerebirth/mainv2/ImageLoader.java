/*
 * Loads a fixed list of image resources into the images array, with one slot per path in the same
 * index order.
 */
package ua.ho.dunerebirth.mainv2;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    Image[] images;
    private String[] paths;

    ImageLoader(String[] paths) {
        this.paths = paths;
        this.images = new Image[paths.length];
    }

    public final void loadImages() {
        this.images = new Image[this.paths.length];

        for(int i = 0; i < this.images.length; ++i) {
            try {
                // An empty path leaves its slot null. An IOException is printed and also leaves
                // that slot null while the loop goes on to the next path.
                if (this.paths[i].length() == 0) {
                    this.images[i] = null;
                } else {
                    this.images[i] = Image.createImage(this.paths[i]);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
