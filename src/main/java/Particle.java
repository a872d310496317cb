/**
 * A decoration with a world-space bounding box, position and frame; anim records its frame as a
 * world command only when the box overlaps the view, setting the shared scroll first so it follows
 * scrollX percent of the camera and moves scrollY pixels.
 */
public class Particle
{
	public short left;
	public short right;
	public short top;
	public short bottom;
	public short x;
	public short y;
	public short frame;
	public short sortDepth;
	public short scrollX = 100;
	public short scrollY;

	public Particle(short left, short right, short top, short bottom, short x, short y, short frame,
			short sortDepth) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.x = x;
		this.y = y;
		this.frame = frame;
		this.sortDepth = sortDepth;
	}

	public void anim() {
		if (right < GameEngine.viewX || left > GameEngine.viewX + GameEngine.viewWidth
				|| bottom < GameEngine.viewY || top > GameEngine.viewY + GameEngine.viewHeight)
			return;
		GameEngine.setScroll(scrollX, scrollY);
		GameEngine.drawFrameAt(false, frame, x - GameEngine.viewX, y - GameEngine.viewY);
	}
}
