/**
 * A drawing area: renderViewport clips to the clip rectangle in canvas coordinates, then moves the
 * origin by x and y; setPosition ignores z.
 */
public class Viewport
{
	public int x;
	public int y;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;

	public Viewport(int width, int height) {
		clipWidth = width;
		clipHeight = height;
	}

	public void setPosition(int x, int y, int z) {
		this.x = x;
		this.y = y;
	}

	public void setBounds(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}
}
