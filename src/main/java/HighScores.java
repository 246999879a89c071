/*
 * Keeps a table of top scores for each entry of the language table, as scores[table][rank][value],
 * with six ranks and one value per score. The constructor sizes the tables and loads the first
 * five ranks of each from record "hs". submit inserts a score by shifting lower rows down and then
 * saves. buildMenus makes a table selector only when there is more than one table. A missing or
 * unreadable record leaves the scores at zero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighScores {
	Menu menu;
	Menu[] menus;
	int[] menuIds;
	static String[][] names;

	static int[][][] scores; // [level][rank][value]
	boolean dirty;
	/**
	 * Slot 0 holds the table count, 1 the values per score, 2 the table formatEntry reads and 4
	 * the last rank returned.
	 */
	static int[] dims;

	public HighScores() {
		dims = new int[5];
		String[][] levels = GameMidlet.instance.getLanguageTable();
		dims[0] = levels.length;
		dims[1] = 1;
		scores = new int[dims[0]][6][dims[1]];
		load();

	}

	// Returns the 1-based rank of the new entry, or -1 if it did not make the table.
	public final int submit(int schemeNumber, int[] array, String remark) {
		dims[2] = 0;
		int val[] = new int[dims[1]];
		int rank = 6;

		for (int i3 = 0; i3 < array.length; i3++) {
			val[i3] = array[i3];
		}

		// Only the first value is compared, and a score equal to fifth place does not enter.
		if (val[0] > scores[schemeNumber][4][0]) {
			for (int i4 = 4; i4 >= 0; i4--) {
				if (val[0] > scores[schemeNumber][i4][0]) {
					// Whole row arrays are moved down a rank, not copied.
					scores[schemeNumber][i4 + 1] = scores[schemeNumber][i4];
					rank--;

					if (i4 == 0) {
						scores[schemeNumber][i4] = val;
						break;
					}
				}

				// Example: with 50, 40, 30, 20 and 10 and a new 35, rows 4, 3 and 2 shift down,
				// and 35 lands at index 2 with rank 3.
				if (val[0] <= scores[schemeNumber][i4][0]) {
					scores[schemeNumber][i4 + 1] = val;
					break;
				}
			}
			save();
		} else {
			rank = -1;
		}

		dims[4] = rank;
		return dims[4];
	}

	/**
	 * i is the 1-based rank in table dims[2].
	 */
	static String formatEntry(int index, int i) {
		String s = i + ". ";

		for (int i1 = 0; i1 < dims[1]; i1++) {
			s += GameMidlet.instance.formatNumber(scores[dims[2]][i - 1][i1]);

			if (i != 0) {
				s += " ";
			}
		}

		return s;
	}

	static void save() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream outstream = new DataOutputStream(byteStream);

			for (int i = 0; i < dims[0]; i++) {
				// Only ranks 0 to 4 are written; row 5 only receives entries pushed out by submit.
				for (int i1 = 0; i1 < 5; i1++) {
					for (int i2 = 0; i2 < dims[1]; i2++) {
						outstream.writeInt(scores[i][i1][i2]);
					}

				}

			}


			// The byte array is already complete here, so closing the streams afterwards does not
			// change it.
			Utility.saveRecord("hs", byteStream.toByteArray());
			outstream.close();
			byteStream.close();
			return;


		} catch (Exception ex) {
			return;
		}
	}

	private static void load() {
		try {
			byte data[];

			// A missing record leaves zeros; a short record throws part way, keeping the rows read
			// so far.
			if ((data = Utility.loadRecord("hs")) != null) {
				ByteArrayInputStream instream = new ByteArrayInputStream(data);
				DataInputStream inStream = new DataInputStream(instream);

				for (int i = 0; i < dims[0]; i++) {
					for (int i1 = 0; i1 < 5; i1++) {
						for (int i2 = 0; i2 < dims[1]; i2++) {
							scores[i][i1][i2] = inStream.readInt();
						}

					}

				}


				inStream.close();
				instream.close();
			}

			return;
		} catch (Exception ex) {
			return;
		}
	}

	public final void buildMenus() {
		names = GameMidlet.instance.getLanguageTable();
		menus = new Menu[2];
		menuIds = new int[2];

		// menus[0] stays null when there is only one table.
		if (dims[0] != 1) {
			menus[0] = GameMidlet.instance.createMenu();
			menuIds[0] = -7;
			menus[0].init(0, dims[0], 0);
			menus[0].setTitle(Utility.getText(34), null);

			for (int i = 0; i < dims[0]; i++) {
				menus[0].setText(i, 0, names[i][0], null, i);
			}

			menus[0].setSoftkey(0, 0);
			menus[0].setSoftkey(5, 1);
			menus[0].setCommandListeners(Utility.getSelectCommand(), Utility.getBackCommand());
		}

		menus[1] = GameMidlet.instance.createMenu();

		menus[1].init(1, 1, 0);
		menus[1].setSoftkey(5, 1);
	}
}
