/*
 * Loads one animation frame from a resource stream. A header gives field widths, the part count,
 * looping, direction, the bounding box and anchor flags; then come a reference byte per part, the
 * durations and the part data. Parts whose reference byte is 255 read their own data, and the
 * others share the part at the index given. draw picks the part whose cumulative start time is the
 * last at or before the given time. Id -1 builds a single-part placeholder that shares one static
 * part for an unlimited time.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Frame {

	public Frame(int id, boolean byteFields) throws IOException {
		if (id == -1) {
			if (sharedPart == null) {
				sharedPart = new FramePart(true, this);
			}
			parts = new FramePart[1];
			parts[0] = sharedPart;
			durations = singleDuration;
			partRefs = zeroIndex;
			starts = zeroIndex;

		} else {
			DataInputStream data = Utility.openStream(id);
			int flags = data.read();
			// When bit 0 is clear, the box is stored in bytes rather than shorts; when bit 1 is
			// clear, each duration is one byte rather than an unsigned short.
			boolean smallValues = (flags & 1) == 0;
			boolean byteDurations = (flags & 2) == 0;
			int partCount = data.read();
			durations = new int[partCount];
			starts = new int[partCount];
			if (partCount > 1) {
				partRefs = new int[partCount];
			}
			parts = new FramePart[partCount];
			looping = data.read() == 1;
			direction = data.read();

			if (smallValues) {
				offsetX = data.readByte();
				offsetY = data.readByte();
				width = data.read();
				height = data.read();
			} else {
				offsetX = data.readShort();
				offsetY = data.readShort();
				width = data.readShort();
				height = data.readShort();
			}
			anchorFlags = data.read();

			for (int p = 0; p < partCount; p++) {
				int refByte = data.read();
				if (partCount > 1) {
					partRefs[p] = refByte;
				}
				// isReference reads partRefs, so each reference byte must be stored before this
				// check; frames with a single part never count as references.
				if (!isReference(p)) {

					parts[p] = new FramePart(false, this);
				}
			}
			int startOffset = 0;

			for (int i2 = 0; i2 < partCount; i2++) {
				int duration;
				if (byteDurations) {
					duration = data.read();
				} else {
					duration = data.readShort() & 0xffff;
				}
				// A zero duration means the part is held indefinitely.
				if (duration == 0) {
					duration = Integer.MAX_VALUE;
				}
				durations[i2] = duration;
				// Example: durations 3, 5 and 0 give starts 0, 3 and 8.
				starts[i2] = startOffset;
				startOffset += durations[i2];
			}
			// One byte between the durations and the part data is skipped.
			data.read();
			for (int i3 = 0; i3 < partCount; i3++) {
				if (!isReference(i3)) {
					parts[i3].read(data, smallValues, true);
				}
			}
			data.close();
			if (partCount > 1) {
				// Aliasing waits until every part is read, so a reference may point to a part at
				// any index.
				for (int i6 = 0; i6 < partCount; i6++) {
					if (isReference(i6)) {
						parts[i6] = parts[partRefs[i6]];
					}
				}

			}

		}
	}

	public final int getOffsetX() {
		return offsetX;
	}

	public final int getOffsetY() {
		return offsetY;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final int getLeft() {
		return offsetX;
	}

	public final int getTop() {
		return offsetY;
	}

	public final int getWidthValue() {
		return width;
	}

	public final int getHeightValue() {
		return height;
	}

	public final int getPartCount() {
		return parts.length;
	}

	public final boolean isLooping() {
		return looping;
	}

	public final int getStart(int i) {
		return starts[i];
	}

	public final int getDuration(int i) {
		return durations[i];
	}

	public final void draw(int x, int y, int time) {
		// find the last part that starts at or before the given time
		int index = durations.length;
		// With starts 0, 3 and 8 and time 5, the scan from the end stops at index 1; a negative
		// time ends at 0.
		while (--index >= 0) {
			if (time >= starts[index]) {
				break;
			}
		}
		if (index < 0) {
			index = 0;
		}
		parts[index].draw(x, y);
	}

	public final FramePart getPart(int i) {
		return parts[i];
	}

	public final boolean isReference(int i) {
		// The byte 255 marks a part with its own data; any other value is the index of the part it
		// shares.
		return parts.length > 1 && partRefs[i] != 255;
	}

	public final void releaseParts() {
		for (int i = parts.length; --i >= 0;) {
			parts[i].release();
		}

		// After the parts are released, the reference count of every image buffer the frame uses
		// drops by one.
		ImageCache.addRefs(this, -1);
	}

	public final boolean isReady() {
		return ready;
	}

	public final int getDirection() {
		return direction;
	}

	public final int getAnchorFlags() {
		return anchorFlags;
	}


	private int offsetX;
	private int offsetY;
	private int width;
	private int height;
	private FramePart[] parts;
	private int[] durations;
	private int[] starts;
	private int[] partRefs;
	private boolean looping;
	private int direction;
	private int anchorFlags;
	private boolean ready = true;
	/**
	 * Placeholder frames use this one-element array for both partRefs and starts.
	 */
	private static final int[] zeroIndex = new int[1];
	private static final int singleDuration[] = new int[]{Integer.MAX_VALUE};
	private static FramePart sharedPart;
}
