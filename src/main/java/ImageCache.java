/*
 * A static registry of image buffers, held in parallel arrays indexed by slot. buffers holds each
 * buffer, keys its id (-1 when free), and flags, sizes and refs hold a state byte, a size code and
 * a use count. allocateSlot reuses a matching slot, then a free one, and otherwise appends,
 * doubling the arrays when they are full. addRefs changes the counts for buffers drawn by a
 * frame's own parts, and purgeUnused frees slots whose count is zero. loadBuffer separately reads
 * an image id from a resource and stores the buffer in a Hashtable under a string key.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {

	private static Vector buffers;
	private static short[] refs;
	private static int[] keys;
	private static byte[] flags;
	private static short[] sizes;
	private static Hashtable cache;


	static {
		// The Vector and the arrays start with 544 slots.
		buffers = new Vector(544, 544);
		refs = new short[544];
		keys = new int[544];
		flags = new byte[544];
		sizes = new short[544];
	}

	private static Frame loadFrame(int id, boolean flag) {
		try {
			// An IOException yields null, so loadFrames can return null entries.
			return new Frame(id, false);
		} catch (IOException ex) {
			return null;
		}
	}

	public static Frame[] loadFrames(int[] idArray) {
		Frame frameData[] = new Frame[idArray.length];

		for (int i1 = 0; i1 < idArray.length; i1++) {
			frameData[i1] = loadFrame(idArray[i1], false);
		}

		return frameData;
	}

	public static Image loadImage(int id, int i, int slot) {
		return loadBuffer(id, 0, 2).image;
	}

	private static ImageBuffer loadBuffer(int id, int i, int size) {
		ImageBuffer imageBuffer = null;

		if (id != -1) {
			DataInputStream data = Utility.openStream(id);


			try {
				// The resource header is one byte, the int image id, then one more byte.
				data.read();
				int imageId = data.readInt();
				data.read();
				data.close();
				imageBuffer = createBuffer(imageId);
			} catch (IOException ex) {
			}



			if (cache == null) {
				cache = new Hashtable();
			}

			String key = "" + i + "." + size + "." + size + "." + id;
			cache.put(key, imageBuffer);
		}

		return imageBuffer;
	}

	public static void allocateSlot(int id, int options, int offset, int level, boolean flag, int[] slotInfo) {
		slotInfo[1] = 0;
		// The subtraction binds tighter than the shift, so level 3 gives (3 - 1) << 8 = 512.
		int sizeValue = level - 1 << 8;
		int slot;

		if ((slot = findSlot(id, 0, sizeValue)) != -1) {
			slotInfo[0] = slot;
			slotInfo[1] = offset;
		} else {
			if ((slot = findSlot(-1, 0, 0)) == -1) {
				// With no free slot and full arrays, each array doubles in length, for example
				// from 544 to 1088; the Vector grows by itself.
				if ((slot = buffers.size()) == keys.length) {
					int[] newKeys = new int[slot << 1];
					byte[] newFlags = new byte[slot << 1];
					short[] newRefs = new short[slot << 1];
					short[] newSizes = new short[slot << 1];
					System.arraycopy(keys, 0, newKeys, 0, slot);
					System.arraycopy(flags, 0, newFlags, 0, slot);
					System.arraycopy(refs, 0, newRefs, 0, slot);
					System.arraycopy(sizes, 0, newSizes, 0, slot);
					keys = newKeys;
					flags = newFlags;
					refs = newRefs;
					sizes = newSizes;
				}

				// Only appended slots start at zero here; a reused free slot keeps its earlier
				// count.
				refs[slot] = 0;
			}

			keys[slot] = id;
			flags[slot] = 0;
			sizes[slot] = (short) sizeValue;

			// A null is appended first so that setElementAt has a valid index.
			if (slot == buffers.size()) {
				buffers.addElement(null);
			}

			buffers.setElementAt(createBuffer(id), slot);
			slotInfo[0] = slot;
		}
	}

	private static ImageBuffer createBuffer(int id) {
		return new ImageBuffer(id);
	}

	public static void addRefs(Frame frameData, int deltaRefs) {
		if (frameData != null) {
			int partIndex = frameData.getPartCount();



			do {
				if (--partIndex < 0) {
					break;
				}

				if (!frameData.isReference(partIndex)) {
					FramePart framePart = frameData.getPart(partIndex);
					int[][] commands = framePart.getCommands();
					int i = commands.length;



					do {
						if (--i < 0) {
							break;
						}

						int[] command = commands[i];

						// Only commands of type 1 use a buffer, with its slot in element 3; the
						// new count is kept at zero or more and stored as a short.
						if (command[0] != 1) {
							continue;
						}

						int buffer = command[3];
						int count = refs[buffer] + deltaRefs;
						if (count < 0) {
							count = 0;
						}

						refs[buffer] = (short) count;
					} while (true);
				}
			} while (true);
		}
	}

	private static int findSlot(int id, int refId, int size) {
		int index = buffers.size();
		int returnValue = -1;



		do {
			if (--index < 0) {
				break;
			}

			// && binds tighter than ||, so id -1 matches any free slot, while other ids also need
			// flags 0 and the same size code.
			if (keys[index] == id && (id == -1 || 0 == (flags[index] & 0xff) && size == sizes[index])) {
				returnValue = index;
				break;
			}
		} while (true);

		return returnValue;
	}

	public static void purgeUnused() {
		int index = buffers.size();



		do {
			if (--index < 0) {
				break;
			}

			if (refs[index] == 0 && getBuffer(index) != null) {
				buffers.setElementAt(null, index);
				// Setting the key to -1 lets findSlot(-1, ...) hand this slot out again.
				keys[index] = -1;
			}
		} while (true);
	}


	public static ImageBuffer getBuffer(int index) {
		ImageBuffer retval = (ImageBuffer) buffers.elementAt(index);
		return retval;
	}
}
