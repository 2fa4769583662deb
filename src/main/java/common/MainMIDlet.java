/*
 * Creates one GameCanvas bound to this MIDlet, makes it the current screen when the platform
 * starts the app, and pauses the game before reporting a pause to the platform.
 */
package common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import main.GameCanvas;

public class MainMIDlet extends MIDlet {

	public final GameCanvas canvas = new GameCanvas(this);

	public MainMIDlet() {
		resumeRequest();
	}

	public final void startApp() throws MIDletStateChangeException {
		this.canvas.display = Display.getDisplay(this);
		this.canvas.display.setCurrent(this.canvas);
	}

	public final void pauseApp() {
		this.canvas.pauseGame();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
