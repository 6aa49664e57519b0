import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: hands the GameLoop phases to the sound prompt while loading and to NinjaStage
 * while playing, and keeps NinjaStage's 15-int saved state in record store "shinobi", record 0.
 */
public class GameCanvas2 extends GameLoop {
	public NinjaStage stage;

	public GameCanvas2(final MIDlet midlet) {
		super(midlet);
	}

	public void init() {
		Display2.setScreenSize(128, 128);
		this.setRecordStores(new String[] { "shinobi" }, new int[] { 1 });
	}

	/**
	 * Steps the sound prompt: 1 (yes) or 2 (no) sets Sound.soundFlags, 3 (splash done) starts the
	 * stage from the saved state.
	 */
	public boolean isLoaded() {
		final int step = Display2.updateScene(ImageLoader.keysPressed);
		if (step == 1 || step == 2) {
			// The first byte is 1 only for yes. The second is always 2 here, so load passes (2 +
			// 1) * 30 = 90 to playSound.
			Sound.soundFlags = new byte[] { (byte) (step == 1 ? 1 : 0), 2 };
		}
		if (step != 3) {
			return false;
		}
		this.stage = new NinjaStage(this, this.readState());
		return true;
	}

	/**
	 * The saved state, or a new game (starting lives 4, difficulty 1) when none is stored.
	 */
	public int[] readState() {
		final int[] state = newGame();
		final byte[] data = this.loadRecord(0, 0);
		// Only a 60-byte record, 15 ints of 4 bytes each, is read. A missing or differently sized
		// record keeps the new-game defaults.
		if (data != null && data.length == 60) {
			try {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < 15; ++i) {
					state[i] = in.readInt();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return state;
	}

	public static int[] newGame() {
		final int[] state = new int[15];
		// Index 12 starts at 1 and index 13 at 4. Every other entry starts at 0, including the
		// phase at 11 and the score at 14.
		state[12] = 1;
		state[13] = 4;
		return state;
	}

	public void writeState(final int[] state) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < 15; ++i) {
				out.writeInt(state[i]);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		this.saveRecord(0, 0, bytes.toByteArray());
	}

	public void drawScreen(final Graphics graphics) {
		Display2.drawScene(graphics);
	}

	/**
	 * The right soft key ("Pause") pauses; a cleared stage saves the state; game over (-4) or game
	 * complete (-5) starts a new game.
	 */
	public void updateFrame() {
		if ((ImageLoader.keysPressed & 0x40000) != 0) {
			this.pause();
			return;
		}
		final int result = this.stage.update();
		// Any other negative result leaves the stage running without a save.
		if (result >= 0) {
			this.writeState(this.stage.saveState());
		} else if (result == -4 || result == -5) {
			final int[] state = newGame();
			// The fresh state is saved before the new stage starts, so a later restart also reads
			// the new game.
			this.writeState(state);
			Sound.stopSound();
			this.stage = new NinjaStage(this, state);
		}
	}

	public void drawLayer(final Graphics graphics, final int x, final int y) {
		this.stage.paint(graphics);
	}

	/**
	 * Restarts the music when play resumes in a running stage.
	 */
	public void load() {
		if (this.stage.state == 2) {
			Sound.playSound(3, (Sound.soundFlags[1] + 1) * 30);
		}
	}

	public boolean isFinished() {
		return true;
	}

	public void drawOverlay(final Graphics graphics) {
		this.stage.paint(graphics);
	}

	public void unload() {
		Sound.stopSound();
	}

	/**
	 * While paused, any newly pressed key resumes.
	 */
	public boolean isTransitionDone() {
		// Returns false while no key is down, which keeps the game paused.
		if (ImageLoader.keysPressed == 0) {
			return false;
		}
		this.load();
		return true;
	}

	public void drawContent(final Graphics graphics) {
		this.stage.paint(graphics);
	}

	public void onShow() {
	}
}
