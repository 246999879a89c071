/*
 * Painter holds the drawing state used by AnimationPlayer and draws ImageBuffer images through it.
 * pushState and popState keep a stack of the target Graphics together with every numeric setting,
 * so nested drawing can change them and restore them afterwards. Of the stored values, only the
 * Graphics target and the origin affect what drawImage does here; colour, alpha, scale, rotation,
 * shear and filter are only stored and read back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The drawing state of AnimationPlayer: target graphics, origin, tint colour,
 * alpha, scale, rotation. Its defaults (colour 0xFF808080, scale 1024) draw
 * frames directly.
 */
public final class Painter {

	Graphics graphics;
	private int originX;
	private int originY;
	private int color;
	private int alpha;
	private int scaleX;
	private int scaleY;
	private int rotation;
	private int shear;
	private int filterX;
	private int filterY;
	/**
	 * A stack of {Graphics, int[10]} pairs written by pushState and read by popState.
	 */
	private final Vector states = new Vector();

	public Painter() {
		reset();
	}

	public void reset() {
		color = 0xFF808080;
		alpha = 255;
		scaleX = 1024;
		scaleY = 1024;
		rotation = 0;
		shear = 0;
		filterX = 1;
		filterY = 1;
	}

	public void setGraphics(Graphics g) {
		graphics = g;
	}

	public int getColor() {
		return color;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int value) {
		alpha = value;
	}

	public int getScaleX() {
		return scaleX;
	}

	public int getScaleY() {
		return scaleY;
	}

	public int getRotation() {
		return rotation;
	}

	public int getShear() {
		return shear;
	}

	public int getFilterX() {
		return filterX;
	}

	public int getFilterY() {
		return filterY;
	}

	/** Frames are drawn afresh each time: no buffer holds a finished frame. */
	public boolean isPrepared(ImageBuffer buffer) {
		return false;
	}

	public void pushState() {
		states.addElement(new Object[] { graphics, new int[] { originX, originY, color, alpha, scaleX, scaleY, rotation, shear, filterX, filterY } });
	}

	/**
	 * Each call must match an earlier pushState, because Vector.lastElement throws on an empty
	 * stack.
	 */
	public void popState() {
		Object[] state = (Object[]) states.lastElement();
		states.removeElementAt(states.size() - 1);
		graphics = (Graphics) state[0];
		int[] v = (int[]) state[1];
		originX = v[0];
		originY = v[1];
		color = v[2];
		alpha = v[3];
		scaleX = v[4];
		scaleY = v[5];
		rotation = v[6];
		shear = v[7];
		filterX = v[8];
		filterY = v[9];
	}

	public void setTarget(ImageBuffer buffer, int width, int height) {
		// Drawing is redirected into the buffer and clipped to the given size until graphics is
		// changed again, for example by popState.
		graphics = buffer.graphics;
		graphics.setClip(0, 0, width, height);
	}

	public void clear(ImageBuffer buffer) {
		buffer.graphics.setColor(0xffffff);
		buffer.graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
	}

	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}

	public void drawImage(ImageBuffer buffer, int x, int y, int flip, int anchor) {
		// Flip 1 mirrors left-right, 2 applies a mirror plus a 180° turn (a top-bottom flip), and
		// 3 rotates by 180°; any other value draws the image unchanged.
		int transform = flip == 1 ? Sprite.TRANS_MIRROR : flip == 2 ? Sprite.TRANS_MIRROR_ROT180 : flip == 3 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
		graphics.drawRegion(buffer.image, 0, 0, buffer.getWidth(), buffer.getHeight(), transform, originX + x, originY + y, anchor);
	}
}
