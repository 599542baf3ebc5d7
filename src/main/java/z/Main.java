package z;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {
	private volatile boolean running = true;
	private Thread thread = new Thread(this);

	public Display display;
	public Screen screen;

	public volatile boolean framePending = false;
	public int startState = 0;

	public Main() {
		this.display = Display.getDisplay(this);
		this.screen = new Screen(this);
	}

	public void startApp() {
		// The platform may call startApp again after pauseApp, and without this guard the thread
		// would be started twice, which throws IllegalThreadStateException.
		if (this.startState != 0)
			return;
		this.display.setCurrent(this.screen);
		this.thread.start();
		this.startState = 1;
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		this.screen.writeSave("sav");

		this.screen.setSoundGain(0, 0);
		this.screen.stopSoundAt(0);
		this.screen.stopVibration();
		this.startState = 2;
		this.running = false;
	}

	public void stop() {
		this.running = false;
	}

	public void run() {
		while (this.running) {
			// wait until the previous frame has been handled before requesting the next one
			while (this.framePending);
			this.framePending = true;
			this.screen.repaint();
			// The host paints far faster than a phone; 50 ms a frame keeps the game's pace.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		// Reached after stop(), so saving and sound shutdown also happen when the app quits by
		// itself; after the platform's destroyApp (startState 2) the MIDlet is already gone.
		if (this.startState == 2)
			return;
		destroyApp(false);
		notifyDestroyed();
	}
}
