import javax.microedition.lcdui.Graphics;

/**
 * A text field of the message screen, typed on the phone's keypad: each digit
 * key steps through its letters; a pause or another key keeps the letter.
 * Mode bit 4 (the password field, mode 5) shows the kept letters as '*'.
 */
public final class TextInput {

	private static final String[] LETTERS = { " 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	public StringBuffer text = new StringBuffer();
	private final int mode;
	private final TextPanel font;
	private int key = -1;
	private int tap;
	private int idle;

	public TextInput(int mode, TextPanel font) {
		this.mode = mode;
		this.font = font;
	}

	public void setText(String value) {
		text.setLength(0);
		text.append(value);
	}

	/** Keeps the letter being tapped. */
	public void commit() {
		key = -1;
	}

	public void update(int elapsed) {
		if ((idle += elapsed) > 1000) {
			commit();
		}
	}

	/** A digit key types, '*' deletes the last letter. */
	public void keyPressed(int k) {
		idle = 0;
		if (k == '*' && text.length() > 0) {
			text.setLength(text.length() - 1);
			key = -1;
		} else if (k >= '0' && k <= '9') {
			String letters = LETTERS[k - '0'];
			if (k == key) {
				tap = (tap + 1) % letters.length();
				text.setCharAt(text.length() - 1, letters.charAt(tap));
			} else {
				key = k;
				tap = 0;
				text.append(letters.charAt(0));
			}
		}
	}

	public void draw(Graphics g, int x, int y, int width, boolean focused) {
		StringBuffer shown = new StringBuffer(text.toString());
		for (int i = 0; (mode & 4) != 0 && i < shown.length() - (key == -1 ? 0 : 1); i++) {
			shown.setCharAt(i, '*');
		}
		g.setColor(0xffffff);
		g.fillRect(x, y, width, font.getLineHeight() + 4);
		g.setColor(focused ? 0xff0000 : 0);
		g.drawRect(x, y, width, font.getLineHeight() + 4);
		font.drawString(g, shown.toString(), x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
	}
}
