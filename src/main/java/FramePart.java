/*
 * Reads a frame's boxes from a stream and draws each one as a filled rectangle of its colour. read
 * fills two parallel arrays from one pass: the FrameElement objects that draw and getElements use,
 * and the int rows that getCommands returns. An image buffer the size of the owning Frame is made
 * on first request and dropped by release.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of an animation sequence: the elements that it draws. Each is
 * kept as a draw command {type, x, y, width, height, colour}.
 */
public final class FramePart {

	private final Frame owner;
	private FrameElement[] elements = new FrameElement[0];
	private int[][] commands = new int[0][];
	private ImageBuffer cachedBuffer;

	public FramePart(boolean empty, Frame owner) {
		this.owner = owner;
	}

	/**
	 * The count is one unsigned byte (0 to 255). With smallValues, x and y are signed bytes (-128
	 * to 127) and width and height are unsigned bytes (0 to 255); otherwise all four are signed
	 * shorts. Without colour an element gets 0, which draws as black.
	 */
	public final void read(DataInputStream data, boolean smallValues, boolean withColor) throws IOException {
		int count = data.read();
		elements = new FrameElement[count];
		commands = new int[count][];
		for (int i = 0; i < count; i++) {
			FrameElement e = elements[i] = new FrameElement();
			int type = data.read();
			if (smallValues) {
				e.x = data.readByte();
				e.y = data.readByte();
				e.width = data.read();
				e.height = data.read();
			} else {
				e.x = data.readShort();
				e.y = data.readShort();
				e.width = data.readShort();
				e.height = data.readShort();
			}
			e.color = withColor ? data.readInt() : 0;
			// The row holds copies of the element's values as read, so later edits to a
			// FrameElement do not show up in getCommands.
			commands[i] = new int[] { type, e.x, e.y, e.width, e.height, e.color };
		}
	}

	/** Draws the frame with its origin at x, y. */
	public final void draw(int x, int y) {
		Painter painter = Utility.getPainter();
		Graphics g = painter.graphics;
		for (int i = 0; i < elements.length; i++) {
			FrameElement e = elements[i];
			g.setColor(e.color);
			// The screen position adds the painter's origin, the frame's origin and the element's
			// offset: origin 10, x 5 and e.x -3 give 12.
			g.fillRect(painter.getOriginX() + x + e.x, painter.getOriginY() + y + e.y, e.width, e.height);
		}
	}

	public final void release() {
		cachedBuffer = null;
	}

	public final int[][] getCommands() {
		return commands;
	}

	public final ImageBuffer getCachedBuffer() {
		if (cachedBuffer == null) {
			// The size comes from the owner at creation time; once release clears the buffer, the
			// next call builds a new one from the owner's current size.
			cachedBuffer = new ImageBuffer(owner.getWidth(), owner.getHeight());
		}
		return cachedBuffer;
	}

	public final FrameElement[] getElements() {
		return elements;
	}

	public final FrameElement getElement(int i) {
		return elements[i];
	}
}
