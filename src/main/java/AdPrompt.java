/**
 * Reads three properties when built: a link URL (10), a timeout in seconds (11) and a play limit
 * (12). When the limit is nonzero it raises a one-byte play counter kept in record "pc", and moves
 * to state 1 once plays exceed the limit. handleSoftKey picks the state, and handleInput builds
 * the three menus on first use and shows menus[state]. It then reacts to the chosen command: 1 or
 * 5 return 4 and clear the menus, 24 opens the URL and quits, and 6 quits. Without a URL,
 * handleInput returns 2 and handleSoftKey does nothing.
 */
public final class AdPrompt implements Runnable {

	Menu menu;
	private Menu[] menus;
	private String url;
	int state;
	int reserved;
	int timeoutMs;
	boolean exitRequested;

	private int plays;
	private int limit;
	private boolean linkEnabled;
	boolean hasUrl;
	boolean quitRequested;


	public AdPrompt() {
		state = 0;
		reserved = 0;
		exitRequested = false;
		quitRequested = false;
		plays = 0;
		limit = 0;

		url = Utility.getProperty(10);
		hasUrl = !(url == null);
		// Only the literal property value "nolink" turns the link off; a null URL still counts as
		// enabled, but hasUrl blocks every use of it.
		linkEnabled = !"nolink".equals(url);

		String propValue;

		if ((propValue = Utility.getProperty(11)) != null) {
			timeoutMs = Integer.parseInt(propValue) * 1000;
		}

		// The limit is assigned inside the condition, so it stays 0 when the property is absent; a
		// zero limit skips counting entirely.
		if ((propValue = Utility.getProperty(12)) != null && (limit = Integer.parseInt(propValue)) != 0) {
			byte data[];

			if ((data = Utility.loadRecord("pc")) != null) {
				plays = data[0];
			} else {
				data = new byte[1];
			}

			// Example: a stored 3 with limit 3 gives plays 4, which is saved, and 4 > 3 selects
			// state 1.
			data[0] = (byte) ++plays;
			Utility.saveRecord("pc", data);

			if (plays > limit) {
				state = 1;
			}
		}

	}

	public final boolean handleSoftKey(int key) {


		if (!hasUrl) {
			return false;
		}

		if (key == 2) {
			Utility.disableSound();

			if (plays > limit) {
				state = 1;
			} else {
				state = 0;
			}

			return true;
		}

		if (key == 4) {
			exitRequested = false;
			state = 2;



			return true;
		}

		return false;
	}

	public final int handleInput(int key) {


		if (!hasUrl) {
			return 2;
		}

		if (quitRequested) {
			return 0;
		}
		int state01 = 0;

		if (menus == null) {
			buildMenus();
		}
		int state02[];

		// Menus are compared by reference, so the first call after a state change only activates
		// menus[state] and reads no input until the next call.
		if (menu != null && menu == menus[state]) {
			if ((state02 = menu.update(key)) != null) {
				if (state02[1] == 1) {
					exitRequested = true;
					state01 = 4;
				} else if (state02[1] == 24) {
					GameMidlet.openUrl(url);
					quitRequested = true;
				} else if (state02[1] == 5) {
					exitRequested = true;
					state01 = 4;
				} else if (state02[1] == 6) {
					quitRequested = true;
				}


			}
		} else {
			menu = menus[state];
			menu.activate();
		}

		// Any nonzero result resets to state 0 and drops the menus, so the next call rebuilds them
		// with current counts.
		if (state01 != 0) {
			state = 0;
			Utility.clearCommands();
			menu = null;
			menus = null;
		}

		if (quitRequested) {
			try {
				Bootstrap.shutdown();
				GameMidlet.instance.destroyApp(false);


			} catch (Exception ex) {
			}
		}

		return state01;
	}

	public final void run() {
	}

	public final void buildMenus() {
		String adText = Utility.getText(154);
		String adText2;

		if (limit > 0) {
			// The remaining plays are limit - plays + 1; for example, limit 5 and plays 2 show 4.
			adText += "\\n" + Utility.format(Utility.getText(155), new String[]{(new StringBuffer()).append(limit - plays + 1).toString()});

			if (plays > limit) {
				adText2 = Utility.getText(156);
			} else {
				adText2 = Utility.getText(-2);
			}
		} else {
			adText2 = Utility.getText(-2);
		}

		String adText3, adText4;

		if (linkEnabled) {
			Utility.defineCommand(24, 49, 0);
			adText3 = adText2 + "\\n" + Utility.getText(157);
			adText4 = Utility.getText(158);
		} else {
			adText4 = Utility.getText(159);
			adText3 = adText2 + "\\n" + adText4;
		}

		menus = new Menu[3];
		String menuTitle = Utility.getText(160);

		for (int i = 0; i < 3; i++) {
			switch (i) {
				case 0: {
					menus[i] = GameMidlet.instance.createMenu();
					menus[i].init(1, 2, 0);
					menus[i].setTitle(menuTitle, null);
					menus[i].setText(1, 1, adText, null, 0);
					menus[i].setSoftkey(1, 0);
					menus[i].setCommandListeners(Utility.getSelectCommand(), Utility.getBackCommand());
					break;
				}

				case 1: {
					menus[i] = GameMidlet.instance.createMenu();
					menus[i].init(1, 2, 0);
					menus[i].setTitle(menuTitle, null);
					menus[i].setText(1, 1, adText3, null, 0);

					if (linkEnabled) {
						menus[i].setSoftkey(24, 0);
					}

					menus[i].setSoftkey(6, 1);
					menus[i].setCommandListeners(Utility.getSelectCommand(), Utility.getBackCommand());
					break;
				}

				case 2: {
					menus[i] = GameMidlet.instance.createMenu();
					menus[i].init(1, 2, 0);
					menus[i].setTitle(menuTitle, null);
					menus[i].setText(1, 1, adText4, null, 0);

					if (linkEnabled) {
						menus[i].setSoftkey(24, 0);
					}

					if (plays > limit) {
						menus[i].setSoftkey(6, 1);
					} else {
						menus[i].setSoftkey(5, 1);
					}

					menus[i].setCommandListeners(Utility.getSelectCommand(), Utility.getBackCommand());
					break;
				}
			}
		}
	}
}
