import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void keysAndPointerMoveTheSelectionAndFireOrTheSoftKeyActOnIt() {
		Phone.startToMainMenu();
		Menu menu = Phone.widget(2);
		// The selection starts at Play (1), since row 0 appears only with the trial property.
		assertEquals(1, menu.getSelected()); // Play: no trial item without its property
		Phone.press(Phone.DOWN);
		assertEquals(2, menu.getSelected());
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		// Up from row 1 wraps round to the last row, so row 0 is skipped.
		assertEquals(9, menu.getSelected()); // wraps round to About

		// a tap on an item selects it, a second tap chooses it
		int[] rowTop = (int[]) Phone.get(Menu.class, menu, "rowTop");
		int scroll = (Integer) Phone.get(Menu.class, menu, "scroll");
		// Rows are laid out in content coordinates; subtracting scroll gives the screen y, and +4
		// lands inside the row.
		int y = rowTop[4] - scroll + 4;
		Phone.tap(40, y);
		assertEquals(4, menu.getSelected());
		Phone.tap(40, y);
		Phone.waitFor("the help topics", () -> DCTuxedo.lastWidget == 10);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.lastWidget == 2);

		// the left soft key chooses the selected item, as fire does
		menu = Phone.widget(2);
		menu.select(6);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the settings", () -> DCTuxedo.lastWidget == 5);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> DCTuxedo.lastWidget == 2);
		Phone.widget(2).select(4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the help topics", () -> DCTuxedo.lastWidget == 10);
	}
}
