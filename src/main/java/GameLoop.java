/*
 * Runs a game canvas on its own thread. About every 100 ms, run polls keys, advances a phase
 * machine through updateState and repaints, while subclasses supply each phase's work through the
 * abstract hooks. state packs a phase in the bits from 10 up and a 10-bit code in the low bits;
 * the code is carried across most phase changes. Key events set and clear bits of the shared
 * ImageLoader.keysDown mask, and hide/show notifications pause play and stop sound. loadRecord and
 * saveRecord access numbered records in stores named through setRecordStores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class GameLoop extends GameCanvas implements Runnable {
	/**
	 * run only steps and paints while this is true, and the constructor leaves it false.
	 */
	public boolean running;

	/**
	 * Stays false between hideNotify and showNotify; paint and updateState do nothing while it is
	 * false.
	 */
	public boolean visible;

	/**
	 * Once set, the run loop exits and the MIDlet is destroyed.
	 */
	private boolean stopRequested;

	private Thread thread;

	public MIDlet midlet;

	/**
	 * The phase is state >> 10 and the code is state & 0x3FF. For example, 4096 + 7 is phase 4
	 * with code 7.
	 */
	public int state;

	/**
	 * Counts only the updateState calls made while visible.
	 */
	public int tickCount;

	public int offsetY;

	/**
	 * Two captions drawn at the bottom-left and bottom-right. prevTextLines keeps the pair that
	 * was replaced by the last pushText.
	 */
	public String[] textLines;

	public String[] prevTextLines;

	/**
	 * While set, run calls pause and stops sound on every pass.
	 */
	public boolean hidden;

	/**
	 * Makes run call onShow once, on its next pass that is not hidden.
	 */
	public boolean needsRefresh;

	/**
	 * recordNames and recordSizes are parallel arrays: entry n gives a store's name and how many
	 * empty records to create in it.
	 */
	public String[] recordNames;

	public int[] recordSizes;

	/**
	 * The thread starts inside this constructor, before any subclass constructor body has run. It
	 * does nothing until running is set.
	 */
	public GameLoop(final MIDlet midlet) {
		super(false);
		this.visible = true;
		this.stopRequested = false;
		this.tickCount = 0;
		this.textLines = new String[2];
		this.prevTextLines = new String[2];
		this.hidden = false;
		this.needsRefresh = false;
		this.midlet = midlet;
		try {
			this.setFullScreenMode(true);
			this.startThread();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public abstract void init();

	public abstract boolean isLoaded();

	public abstract void drawScreen(final Graphics graphics);

	public abstract void updateFrame();

	public abstract void drawLayer(final Graphics graphics, final int x, final int y);

	public abstract void load();

	public abstract boolean isFinished();

	public abstract void drawOverlay(final Graphics graphics);

	public abstract void unload();

	public abstract boolean isTransitionDone();

	public abstract void drawContent(final Graphics graphics);

	public abstract void onShow();

	private void startThread() throws Exception {
		// 1024 is phase 1 with code 0, so the first active tick calls init.
		this.state = 1024;
		(this.thread = new Thread(this)).start();
	}

	public static void fillCenterRect(final Graphics graphics, final int color) {
		// Assumes a fixed 128x128 screen. This fill covers it minus a 4-pixel border, while
		// fillScreen covers all of it.
		graphics.setClip(4, 4, 120, 120);
		graphics.setColor(color);
		graphics.fillRect(4, 4, 120, 120);
	}

	public static void fillScreen(final Graphics graphics, final int color) {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(color);
		graphics.fillRect(0, 0, 128, 128);
	}

	public void paint(final Graphics graphics) {
		if (!this.visible) {
			return;
		}
		// The background is cleared every frame before the phase draws its own content.
		fillScreen(graphics, ImageLoader.bgColor);
		// the bits above the low 10 select the current screen phase
		switch (this.state >> 10) {
		case 1: {
			fillScreen(graphics, ImageLoader.fgColor);
			break;
		}
		case 2: {
			this.drawScreen(graphics);
			break;
		}
		case 3: {
			if (this.visible) {
				this.drawContent(graphics);
				break;
			}
			break;
		}
		case 4: {
			this.drawLayer(graphics, 4, 4);
			break;
		}
		case 5: {
			this.drawOverlay(graphics);
			break;
		}
		}
		// Captions are drawn last so they sit above every phase.
		this.drawText(graphics);
	}

	private void updateState() {
		if (!this.visible) {
			return;
		}
		switch (this.state >> 10) {
		case 1: {
			this.init();
			// Going from phase 1 to 2, and then from 2 to 4 at 4096, resets the code to 0.
			this.state = 2048;
			break;
		}
		case 2: {
			if (this.isLoaded()) {
				this.state = 4096;
				break;
			}
			break;
		}
		case 3: {
			if (this.isTransitionDone()) {
				// Going back to phase 4 keeps the low 10 bits. For example, 3072 + 5 becomes 4096
				// + 5.
				this.state = 4096 + (this.state & 0x3FF);
			}
			break;
		}
		case 4: {
			this.updateFrame();
			break;
		}
		case 5: {
			if (this.isFinished()) {
				this.state = 4096 + (this.state & 0x3FF);
				break;
			}
			break;
		}
		}
		++this.tickCount;
	}

	public final void pause() {
		// pause and resume act only in phase 4. pause unloads and waits in phase 3 for
		// isTransitionDone; resume loads, zeroes offsetY and waits in phase 5 for isFinished. Both
		// waits lead back to phase 4.
		if (this.state >> 10 == 4) {
			this.unload();
			this.state = 3072 + (this.state & 0x3FF);
		}
	}

	public final void resume() {
		if (this.state >> 10 == 4) {
			this.load();
			this.offsetY = 0;
			this.state = 5120 + (this.state & 0x3FF);
		}
	}

	public final void pushText(final String s, final String s2) {
		// Only one level is kept, so popText swaps the current and previous pairs, and a second
		// pop swaps them back.
		this.prevTextLines[0] = this.textLines[0];
		this.prevTextLines[1] = this.textLines[1];
		this.textLines[0] = s;
		this.textLines[1] = s2;
	}

	public final void popText() {
		this.pushText(this.prevTextLines[0], this.prevTextLines[1]);
	}

	public final void drawText(final Graphics graphics) {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(255, 255, 255);
		graphics.setFont(ImageLoader.smallFont);
		if (this.textLines[0] != null) {
			// The two lines are pinned to the lower corners.
			graphics.drawString(this.textLines[0], 0, 128, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (this.textLines[1] != null) {
			graphics.drawString(this.textLines[1], 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	// sets the pressed key's bit in the shared key mask
	public void keyPressed(final int n) {
		// Codes 48 to 57 (digit keys) set bits 0 to 9, and 42 and 35 set bits 10 and 11. Codes -1
		// to -7 set bits 12 to 18, though not in code order (-2 sets bit 15, -5 sets bit 16). Any
		// other code leaves the mask unchanged.
		if (n == 48) {
			ImageLoader.keysDown |= 0x1;
		} else {
			if (n == 49) {
				ImageLoader.keysDown |= 0x2;
				return;
			}
			if (n == 50) {
				ImageLoader.keysDown |= 0x4;
				return;
			}
			if (n == 51) {
				ImageLoader.keysDown |= 0x8;
				return;
			}
			if (n == 52) {
				ImageLoader.keysDown |= 0x10;
				return;
			}
			if (n == 53) {
				ImageLoader.keysDown |= 0x20;
				return;
			}
			if (n == 54) {
				ImageLoader.keysDown |= 0x40;
				return;
			}
			if (n == 55) {
				ImageLoader.keysDown |= 0x80;
				return;
			}
			if (n == 56) {
				ImageLoader.keysDown |= 0x100;
				return;
			}
			if (n == 57) {
				ImageLoader.keysDown |= 0x200;
				return;
			}
			if (n == 42) {
				ImageLoader.keysDown |= 0x400;
				return;
			}
			if (n == 35) {
				ImageLoader.keysDown |= 0x800;
				return;
			}
			if (n == -1) {
				ImageLoader.keysDown |= 0x1000;
				return;
			}
			if (n == -2) {
				ImageLoader.keysDown |= 0x8000;
				return;
			}
			if (n == -3) {
				ImageLoader.keysDown |= 0x2000;
				return;
			}
			if (n == -4) {
				ImageLoader.keysDown |= 0x4000;
				return;
			}
			if (n == -6) {
				ImageLoader.keysDown |= 0x20000;
				return;
			}
			if (n == -7) {
				ImageLoader.keysDown |= 0x40000;
				return;
			}
			if (n == -5) {
				ImageLoader.keysDown |= 0x10000;
			}
		}
	}

	public void keyReleased(final int n) {
		if (n == 48) {
			// Each mask clears exactly the bit that keyPressed sets for the same code. For
			// example, 0xFFFFFFFE clears bit 0 for code 48.
			ImageLoader.keysDown &= 0xFFFFFFFE;
		} else {
			if (n == 49) {
				ImageLoader.keysDown &= 0xFFFFFFFD;
				return;
			}
			if (n == 50) {
				ImageLoader.keysDown &= 0xFFFFFFFB;
				return;
			}
			if (n == 51) {
				ImageLoader.keysDown &= 0xFFFFFFF7;
				return;
			}
			if (n == 52) {
				ImageLoader.keysDown &= 0xFFFFFFEF;
				return;
			}
			if (n == 53) {
				ImageLoader.keysDown &= 0xFFFFFFDF;
				return;
			}
			if (n == 54) {
				ImageLoader.keysDown &= 0xFFFFFFBF;
				return;
			}
			if (n == 55) {
				ImageLoader.keysDown &= 0xFFFFFF7F;
				return;
			}
			if (n == 56) {
				ImageLoader.keysDown &= 0xFFFFFEFF;
				return;
			}
			if (n == 57) {
				ImageLoader.keysDown &= 0xFFFFFDFF;
				return;
			}
			if (n == 42) {
				ImageLoader.keysDown &= 0xFFFFFBFF;
				return;
			}
			if (n == 35) {
				ImageLoader.keysDown &= 0xFFFFF7FF;
				return;
			}
			if (n == -1) {
				ImageLoader.keysDown &= 0xFFFFEFFF;
				return;
			}
			if (n == -2) {
				ImageLoader.keysDown &= 0xFFFF7FFF;
				return;
			}
			if (n == -3) {
				ImageLoader.keysDown &= 0xFFFFDFFF;
				return;
			}
			if (n == -4) {
				ImageLoader.keysDown &= 0xFFFFBFFF;
				return;
			}
			if (n == -6) {
				ImageLoader.keysDown &= 0xFFFDFFFF;
				return;
			}
			if (n == -7) {
				ImageLoader.keysDown &= 0xFFFBFFFF;
				return;
			}
			if (n == -5) {
				ImageLoader.keysDown &= 0xFFFEFFFF;
			}
		}
	}

	public void run() {
		long currentTimeMillis = 0L;
		long now = 0L;
		while (!this.stopRequested) {
			try {
				currentTimeMillis = System.currentTimeMillis();
				if (this.running) {
					// While hidden, every pass pauses play, silences sound and marks needsRefresh,
					// so onShow runs after the canvas is shown again.
					if (this.hidden) {
						this.pause();
						Sound.stopSound();
						this.needsRefresh = true;
					} else {
						if (this.needsRefresh) {
							this.onShow();
							this.needsRefresh = false;
						}
						// Keys are polled before updateState so the phase logic sees this tick's
						// input.
						ImageLoader.updateKeys();
						this.updateState();
						this.repaint();
						// serviceRepaints waits for paint to finish, so drawing completes before
						// the next update.
						this.serviceRepaints();
					}
				}
				// Spins on Thread.yield until 100 ms have passed since the pass began, giving at
				// most about ten updates per second.
				do {
					Thread.yield();
					now = System.currentTimeMillis();
				} while (now - currentTimeMillis < 100L);
			} catch (Exception ex) {
				// Errors are printed and the loop keeps going.
				ex.printStackTrace();
			}
		}
		this.midlet.notifyDestroyed();
	}

	public final void requestStop() {
		this.stopRequested = true;
	}

	public void hideNotify() {
		this.hidden = true;
		Sound.stopSound();
		// Clears every key bit so none stays set while the canvas is hidden.
		ImageLoader.clearKeys();
		this.visible = false;
		this.needsRefresh = true;
	}

	public void showNotify() {
		// needsRefresh stays true here, so the run loop can call onShow a second time.
		this.onShow();
		this.hidden = false;
		this.visible = true;
	}

	public final int getStateCode() {
		// Ignores the current phase and returns the phase-4 value with the current code. For
		// example, a state of 3072 + 5 gives 4101.
		return 4096 + (this.state & 0x3FF);
	}

	public final void setRecordStores(final String[] recordNames, final int[] recordSizes) {
		this.recordNames = recordNames;
		this.recordSizes = recordSizes;
	}

	/**
	 * Reads record n2 + 1 of store n, because record IDs start at 1. If the store is missing, it
	 * is created with recordSizes[n] empty records and null is returned. Null is also returned
	 * when opening or reading fails.
	 */
	public final byte[] loadRecord(final int n, final int n2) {
		if (this.recordNames == null) {
			return null;
		}
		byte[] array = null;
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore(this.recordNames[n], false);
			array = openRecordStore.getRecord(n2 + 1);
			openRecordStore.closeRecordStore();
		} catch (RecordStoreNotFoundException ex) {
			// create the store with empty records on first use
			try {
				openRecordStore = RecordStore.openRecordStore(this.recordNames[n], true);
				for (int i = 0; i < this.recordSizes[n]; ++i) {
					openRecordStore.addRecord(null, 0, 0);
				}
				openRecordStore.closeRecordStore();
			} catch (Exception ex2) {
				ex2.printStackTrace();
				return null;
			}
		} catch (Exception ex3) {
			ex3.printStackTrace();
		}
		return array;
	}

	/**
	 * Writes record n2 + 1 and does not create the store, so a missing store, such as one never
	 * opened by loadRecord, just prints an error. A null array is skipped.
	 */
	public final void saveRecord(final int n, final int n2, final byte[] array) {
		if (this.recordNames == null) {
			return;
		}
		if (array == null) {
			return;
		}
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore(this.recordNames[n], false);
			openRecordStore.setRecord(n2 + 1, array, 0, array.length);
			openRecordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
