import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font for the game's texts. The game ships no bitmap font images, so the
 * text is drawn with the phone's own Font.
 */
public final class TextPanel {

	private final Font font;
	private final int color;

	public TextPanel(Image image, DataInputStream metrics, Font font, int spacing, int color) {
		this.font = font;
		this.color = color == -1 ? 0 : color;
	}

	public int getLineHeight() {
		return font.getHeight();
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= font.getHeight() >> 1;
		}
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
