/** A text field of the message screen. Declared for the message-screen issue. */
public final class TextInput {

	public StringBuffer text = new StringBuffer();

	public TextInput(int mode, TextPanel font) {
	}

	public void setText(String value) {
	}

	public void commit() {
	}

	public void update(int elapsed) {
	}
}
