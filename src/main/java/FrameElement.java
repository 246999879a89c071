/** One drawn element of an animation frame: a box of a colour. */
public final class FrameElement {

	public int x;
	public int y;
	public int width;
	public int height;
	public int color;
}
