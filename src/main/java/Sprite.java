/*
 * Wraps an image loaded from a BMP with magenta clear; a failed load leaves image null.
 */
import javax.microedition.lcdui.Image;

public class Sprite
{
	public Image image;

	public static Sprite load(String path) {
		Sprite sprite = new Sprite();
		sprite.image = ImageLoader.load(path, true);
		return sprite;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
