/*
 * Menu keeps each row in parallel arrays (text, kind, command, icon, images, option values) and
 * works out its geometry lazily. Any setter marks it dirty, and layout, run at the start of input
 * handling and drawing, rewraps the text and recomputes row tops and scroll. keyEvent and
 * pointerEvent store at most one pending event, which update returns once and then clears. draw
 * records the screen offset, and pointerEvent uses it to hit-test rows in the same place they were
 * painted. The static fonts and arrows should be set before menus are built, since each instance
 * copies the default fonts when it is constructed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The widget behind every screen: a list of items (with icons, or options
 * with values) or a page of text, with a title, soft keys and a selection.
 * update returns {0, command} for a soft key and {1, command} for a chosen item.
 */
public final class Menu {

	/** The direction key held down (mapped code), 0 when none. */
	public static int inputState;

	/**
	 * Instance font fields take these values when a Menu is constructed, so a later
	 * setDefaultFonts call leaves existing menus unchanged.
	 */
	private static TextPanel defaultTitleFont;
	private static TextPanel defaultTextFont;
	private static TextPanel defaultItemFont;
	private static AnimationPlayer upArrow;
	private static AnimationPlayer downArrow;

	public int backgroundColor = 0xffffff;

	private int type;
	private int align;
	private int style;
	private String title;
	private Image titleImage;
	private String[] texts = new String[0];
	private int[] kinds;
	private int[] commands;
	private AnimationPlayer[] icons;
	private Image[][] images;
	private String[][] values;
	/**
	 * Only one row can hold an option value; a later addOption call moves it to the new row.
	 */
	private int optionRow = -1;
	private int optionValue;
	private int[] softkeys = { -1, -1 };
	private int selected = -1;
	private int x;
	private int y;
	private int width;
	private int height;
	private TextPanel titleFont = defaultTitleFont;
	private TextPanel textFont = defaultTextFont;
	private TextPanel itemFont = defaultItemFont;
	private int selectKind = 0;
	private int backKind = 2;
	/**
	 * The pending {kind, command} pair, overwritten by newer input and handed out once by update.
	 */
	private int[] event;
	/**
	 * Set by every change that affects geometry; layout does its work only while this is true.
	 */
	private boolean dirty = true;
	private String[] titleLines = new String[0];
	private String[][] lines;
	/**
	 * The top of each row in menu coordinates, including contentTop and any vertical centring
	 * shift, but not scroll.
	 */
	private int[] rowTop;
	private int contentTop;
	private int contentHeight;
	private int scroll;
	/**
	 * The offsets from the last draw, kept so that pointer positions map to the rows as they were
	 * drawn.
	 */
	private int drawX;
	private int drawY;
	private int pressY;

	public static void setDefaultFonts(TextPanel title, TextPanel text, TextPanel item) {
		defaultTitleFont = title;
		defaultTextFont = text;
		defaultItemFont = item;
	}

	public static void setArrows(AnimationPlayer up, AnimationPlayer down) {
		upArrow = up;
		downArrow = down;
	}

	/** type 0 list, 1 text page; align bit 1 centres across, bit 2 centres down. */
	public void init(int type, int rows, int align) {
		this.type = type;
		this.align = align;
		texts = new String[rows];
		kinds = new int[rows];
		commands = new int[rows];
		icons = new AnimationPlayer[rows];
		images = new Image[rows][];
		values = new String[rows][];
		// A menu that was never sized gets the full screen, so layout always has a width to wrap
		// against.
		if (width == 0) {
			setSize(Utility.getScreenWidth(), Utility.getScreenHeight());
		}
		dirty = true;
	}

	public void setTitle(String text, Image image) {
		title = text;
		titleImage = image;
		dirty = true;
	}

	/** kind 0 a selectable item, 1 a text line (broken at the two characters \n). */
	public void setText(int row, int kind, String text, Image[] rowImages, int command) {
		// A null text is stored as "", so the row still counts in layout and hit-testing.
		texts[row] = text == null ? "" : text;
		kinds[row] = kind;
		images[row] = rowImages;
		commands[row] = command;
		dirty = true;
	}

	public void addItem(int row, String text, AnimationPlayer icon, int command) {
		setText(row, 0, text, null, command);
		icons[row] = icon;
	}

	public void addOption(int row, String text, AnimationPlayer icon, String[] optionValues, Image[] optionImages, int command) {
		addItem(row, text, icon, command);
		values[row] = optionValues;
		optionRow = row;
	}

	public void setOptionValue(int value) {
		optionValue = value;
	}

	public int getOptionValue() {
		return optionValue;
	}

	public void setSoftkey(int command, int slot) {
		softkeys[slot] = command;
	}

	public void setCommandListeners(int selectKind, int backKind) {
		this.selectKind = selectKind;
		this.backKind = backKind;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public void setFonts(TextPanel title, TextPanel text, TextPanel item) {
		if (title != null) {
			titleFont = title;
		}
		if (text != null) {
			textFont = text;
		}
		if (item != null) {
			itemFont = item;
		}
		dirty = true;
	}

	public void setSize(int w, int h) {
		setBounds(0, 0, w, h);
	}

	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		dirty = true;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Selects the first item at or after row, with a negative row treated as 0, or -1 when no item
	 * follows.
	 */
	public void select(int row) {
		selected = -1;
		for (int i = Math.max(row, 0); i < texts.length && selected == -1; i++) {
			if (isItem(i)) {
				selected = i;
			}
		}
		dirty = true;
	}

	public int getSelected() {
		return selected;
	}

	/** Shows the menu: its soft keys become the phone's, input starts afresh. */
	public void activate() {
		// Replaces the phone's commands with this menu's soft keys; slots holding -1 are skipped.
		Utility.clearCommands();
		for (int slot = 0; slot < 2; slot++) {
			if (softkeys[slot] >= 0) {
				Utility.addCommand(softkeys[slot], slot);
			}
		}
		if (selected == -1) {
			select(0);
		}
		// Drops input that was queued while another screen was shown.
		event = null;
		inputState = 0;
	}

	private boolean isItem(int row) {
		// Only kind-0 rows with a real command can be selected; text lines and rows with command
		// -1 are passed over.
		return texts[row] != null && kinds[row] == 0 && commands[row] != -1;
	}

	public void keyEvent(int key, int action) {
		// A soft-key command of the select kind acts like '5' on the selected item, while any
		// other command is queued as {0, command}.
		if (action == 3) {
			if (selected != -1 && Utility.getCommandKind(key) == selectKind) {
				keyEvent('5', 0);
			} else {
				event = new int[] { 0, key };
			}
			return;
		}
		int code = Utility.mapKey(key);
		if (action == 1) {
			inputState = 0;
			return;
		}
		if (action != 0) {
			return;
		}
		inputState = code;
		// Runs layout first so that rowTop and lines are current before any scrolling.
		layout();
		if (code == '2' || code == '8') {
			int step = code == '2' ? -1 : 1;
			if (selected == -1) {
				// With nothing selected, up and down scroll the text by one line.
				scrollBy(step * textFont.getLineHeight());
				return;
			}
			int row = selected;
			do {
				// Wraps around the rows, e.g. with 5 rows, selected 0 and step -1 this gives
				// (0-1+5)%5 = 4. The loop ends because the selected row is itself an item.
				row = (row + step + texts.length) % texts.length;
			} while (!isItem(row));
			selected = row;
			showSelected();
		} else if (code == '5') {
			if (selected != -1) {
				if (selected == optionRow) {
					// Pressing select on the option row also steps its value forward, wrapping to
					// 0.
					optionValue = (optionValue + 1) % values[selected].length;
				}
				event = new int[] { 1, commands[selected] };
			} else {
				for (int slot = 0; slot < 2; slot++) {
					if (softkeys[slot] >= 0 && Utility.getCommandKind(softkeys[slot]) == selectKind) {
						event = new int[] { 0, softkeys[slot] };
						return;
					}
				}
			}
		} else if ((code == '4' || code == '6') && selected != -1 && selected == optionRow) {
			// Left adds length-1, which steps back one value modulo the length; with 3 values, 0
			// becomes (0+2)%3 = 2.
			optionValue = (optionValue + (code == '4' ? values[selected].length - 1 : 1)) % values[selected].length;
			event = new int[] { 1, commands[selected] };
		} else if (code == '#') {
			// There is no return inside the loop, so when both soft keys are of the back kind,
			// slot 1's command wins.
			for (int slot = 0; slot < 2; slot++) {
				if (softkeys[slot] >= 0 && Utility.getCommandKind(softkeys[slot]) == backKind) {
					event = new int[] { 0, softkeys[slot] };
				}
			}
		}
	}

	public void pointerEvent(int px, int py, int action) {
		layout();
		if (action == 0) {
			pressY = py;
			// Converts the screen y to menu coordinates comparable with rowTop by removing the
			// draw offset and menu y and adding scroll.
			int cy = py - drawY - y + scroll;
			for (int row = 0; row < texts.length; row++) {
				if (isItem(row) && cy >= rowTop[row] && cy < rowTop[row] + rowHeight(row) && px >= drawX + x && px < drawX + x + width) {
					// A first tap only selects a row; a tap on the row already selected activates
					// it like '5'.
					if (row == selected) {
						keyEvent('5', 0);
					} else {
						selected = row;
					}
					return;
				}
			}
		} else if (action == 2) {
			// Dragging up (a smaller py) scrolls the content down by the same number of pixels,
			// measured from the previous drag point.
			scrollBy(pressY - py);
			pressY = py;
		}
	}

	public int[] update(int elapsed) {
		// Only the selected row's icon animates.
		if (selected != -1 && icons[selected] != null) {
			icons[selected].update(elapsed);
		}
		int[] result = event;
		event = null;
		return result;
	}

	private void scrollBy(int delta) {
		// The largest scroll shows the content's bottom at viewBottom, e.g. contentTop 30,
		// contentHeight 300 and viewBottom 250 give max 80. Shorter content gives 0.
		int max = Math.max(0, contentTop + contentHeight - viewBottom());
		scroll = Math.max(0, Math.min(max, scroll + delta));
	}

	private void showSelected() {
		// If the row's top is above the view it is scrolled to that top; if its bottom is below
		// it, its bottom is aligned with viewBottom. For example, rowTop 200, height 30 and
		// viewBottom 180 give scroll 50.
		int top = rowTop[selected] - contentTop;
		int bottom = rowTop[selected] + rowHeight(selected);
		if (top < scroll) {
			scroll = top;
		} else if (bottom - scroll > viewBottom()) {
			scroll = bottom - viewBottom();
		}
	}

	private int viewBottom() {
		// A framed menu (style bit 2) keeps a 4 px margin; otherwise the command bar's height is
		// left free.
		return (style & 2) != 0 ? height - 4 : height - Utility.getCommandBarHeight();
	}

	private int rowHeight(int row) {
		// Image rows are 4 px plus the sum of their non-null image heights.
		if (images[row] != null) {
			int h = 4;
			for (int i = 0; i < images[row].length; i++) {
				h += images[row][i] != null ? images[row][i].getHeight() : 0;
			}
			return h;
		}
		if (kinds[row] == 0) {
			int h = itemFont.getLineHeight();
			if (icons[row] != null) {
				h = Math.max(h, icons[row].getHeight());
			}
			return h + 6;
		}
		// Depends on lines, which layout fills, so it is valid only after a layout.
		return lines[row].length * textFont.getLineHeight();
	}

	public void layout() {
		if (!dirty) {
			return;
		}
		dirty = false;
		int inner = width - 8;
		// Text is wrapped 4 px inside each side, matching the left + 4 drawing offset.
		titleLines = title == null || title.length() == 0 ? new String[0] : wrapText(title, titleFont, inner);
		int top = 4 + titleLines.length * titleFont.getLineHeight();
		if (titleImage != null) {
			top += titleImage.getHeight() + 2;
		}
		contentTop = top + 4;
		lines = new String[texts.length][];
		rowTop = new int[texts.length];
		int h = 0;
		for (int row = 0; row < texts.length; row++) {
			lines[row] = new String[0];
			// Null rows keep an empty line array and a rowTop of 0, and are skipped when drawing.
			if (texts[row] == null) {
				continue;
			}
			if (kinds[row] != 0 && images[row] == null) {
				lines[row] = wrapText(texts[row], textFont, inner);
			}
			rowTop[row] = contentTop + h;
			h += rowHeight(row);
		}
		contentHeight = h;
		if ((align & 2) != 0 && contentTop + h < viewBottom()) {
			// Moves every row down by half the spare space, e.g. viewBottom 300, contentTop 40 and
			// content 100 give a shift of 80. contentTop is not moved, so the scroll limits are
			// unchanged.
			int shift = viewBottom() - contentTop - h >> 1;
			for (int row = 0; row < texts.length; row++) {
				rowTop[row] += shift;
			}
		}
		// Any geometry change resets scrolling, then brings the selection back into view.
		scroll = 0;
		if (selected != -1) {
			showSelected();
		}
	}

	public void draw(Graphics g, int ox, int oy) {
		layout();
		if ((style & 1) != 0) {
			g.setColor(backgroundColor);
			// Style bit 1 clears the whole screen behind the menu; bit 2 fills only the menu's box
			// and draws a border round it.
			g.fillRect(ox, oy, Utility.getScreenWidth(), Utility.getScreenHeight());
		}
		if ((style & 2) != 0) {
			g.setColor(backgroundColor);
			g.fillRect(ox + x, oy + y, width, height);
			g.setColor(0x203060);
			g.drawRect(ox + x, oy + y, width - 1, height - 1);
		}
		drawX = ox;
		drawY = oy;
		drawContent(g);
	}

	public void drawContent(Graphics g) {
		layout();
		int left = drawX + x;
		int top = drawY + y;
		int center = left + (width >> 1);
		int ty = top + 4;
		if (titleImage != null) {
			g.drawImage(titleImage, center, ty, Graphics.HCENTER | Graphics.TOP);
			ty += titleImage.getHeight() + 2;
		}
		for (int i = 0; i < titleLines.length; i++) {
			titleFont.drawString(g, titleLines[i], center, ty, Graphics.HCENTER | Graphics.TOP);
			ty += titleFont.getLineHeight();
		}
		// The title stays outside the clip, while rows are clipped to the band between just above
		// contentTop and viewBottom so scrolled rows don't cover the title or the command bar.
		int clipTop = top + contentTop - 2;
		int clipBottom = top + viewBottom();
		g.setClip(left, clipTop, width, clipBottom - clipTop);
		for (int row = 0; row < texts.length; row++) {
			if (texts[row] == null) {
				continue;
			}
			int ry = top + rowTop[row] - scroll;
			int rh = rowHeight(row);
			if (images[row] != null) {
				for (int i = 0; i < images[row].length; i++) {
					if (images[row][i] != null) {
						g.drawImage(images[row][i], center, ry + 2, Graphics.HCENTER | Graphics.TOP);
						ry += images[row][i].getHeight();
					}
				}
			} else if (kinds[row] == 0) {
				if (row == selected) {
					g.setColor(0xffc040);
					g.fillRoundRect(left + 2, ry, width - 4, rh - 2, 8, 8);
				}
				int tx = left + 6;
				if (icons[row] != null) {
					// The icon is drawn by its centre, so it is placed half its width in from tx
					// and at the middle of the row.
					icons[row].draw(g, tx + (icons[row].getWidth() >> 1), ry + (rh >> 1));
					tx += icons[row].getWidth() + 4;
				}
				String text = texts[row];
				if (row == optionRow) {
					text = text + ": " + values[row][optionValue];
				}
				itemFont.drawString(g, text, tx, ry + 3, Graphics.LEFT | Graphics.TOP);
			} else {
				for (int i = 0; i < lines[row].length; i++) {
					if ((align & 1) != 0) {
						textFont.drawString(g, lines[row][i], center, ry, Graphics.HCENTER | Graphics.TOP);
					} else {
						textFont.drawString(g, lines[row][i], left + 4, ry, Graphics.LEFT | Graphics.TOP);
					}
					ry += textFont.getLineHeight();
				}
			}
		}
		g.setClip(left, top, width, height);
		// The arrows show only when content lies above or below the view.
		if (upArrow != null && scroll > 0) {
			upArrow.draw(g, center, clipTop + 4);
		}
		if (downArrow != null && contentTop + contentHeight - scroll > viewBottom()) {
			downArrow.draw(g, center, clipBottom - 4);
		}
		// The clip is restored to the whole screen for whatever draws next.
		g.setClip(0, 0, Utility.getScreenWidth(), Utility.getScreenHeight());
	}

	public static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int steps) {
		for (int i = 0; i < steps; i++) {
			int r = (from >> 16 & 0xff) + ((to >> 16 & 0xff) - (from >> 16 & 0xff)) * i / steps;
			int gr = (from >> 8 & 0xff) + ((to >> 8 & 0xff) - (from >> 8 & 0xff)) * i / steps;
			int b = (from & 0xff) + ((to & 0xff) - (from & 0xff)) * i / steps;
			g.setColor(r, gr, b);
			// Band tops are computed from i instead of accumulating a fixed height, so the bands
			// cover exactly h with no gaps. For h 10 and 3 steps the tops are 0, 3 and 6 and the
			// heights 3, 3 and 4. With steps 0 nothing is drawn.
			int top = y + h * i / steps;
			g.fillRect(x, top, w, y + h * (i + 1) / steps - top);
		}
	}

	/** Breaks a text at the two characters \n and wraps it at the width. */
	public static String[] wrapText(String text, TextPanel font, int width) {
		java.util.Vector out = new java.util.Vector();
		int start = 0;
		while (true) {
			// This searches for the two characters backslash and n, not a newline; start skips
			// both of them below.
			int end = text.indexOf("\\n", start);
			String part = end == -1 ? text.substring(start) : text.substring(start, end);
			while (part.length() > 1 && font.stringWidth(part) > width) {
				int cut = part.length();
				// Shrinks the piece until it fits, keeping at least one character, so a single
				// character that is too wide still makes progress.
				while (cut > 1 && font.stringWidth(part.substring(0, cut)) > width) {
					cut--;
				}
				// Breaks at the last space at or before the cut when one exists past the start,
				// and the rest is trimmed so the next line doesn't begin with that space.
				int space = part.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				out.addElement(part.substring(0, cut));
				part = part.substring(cut).trim();
			}
			// Each part adds its remaining piece even when empty, so an empty text gives one empty
			// line.
			out.addElement(part);
			if (end == -1) {
				break;
			}
			start = end + 2;
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}
}
