package unnamed;

/**
 * A SpriteSheet for effects; without a frame size the whole image is one frame.
 */
public final class Animation extends SpriteSheet {
	public Animation(Sprite image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
	}

	public Animation(Sprite image) {
		super(image, image.getWidth(), image.getHeight());
	}
}
