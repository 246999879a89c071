/*
 * A timer task that asks the current canvas to repaint, ignoring any exception.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask {
	public final void run() {

		try {
			((Canvas) Bootstrap.getCurrentCanvas()).repaint();
		} catch (Exception ex) {
		}
	}
}
