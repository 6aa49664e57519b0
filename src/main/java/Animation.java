/*
 * Plays a frame sequence. load reads a table whose rows each pair a part index with a duration
 * counted in draw calls. draw paints the current part from parts and then advances tick, moving to
 * the next row when tick reaches that row's duration. At the end of the table, looping starts
 * again from row 0; otherwise the last row is held and isFinished reports it. parts is never
 * assigned here, so a caller fills it before draw or either bounds getter runs.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {
	private short tick;

	public short frame;

	public short count;

	public short[][] frameTable;

	public boolean paused;

	public boolean looping;

	public SpriteFrames[] parts;

	public Animation(final SpriteSheet spriteSheet) {
		this.tick = 0;
		this.frame = 0;
		this.looping = true;
	}

	/**
	 * Returns null for an empty table; otherwise returns the bounds of the part shown in the
	 * current row.
	 */
	public final byte[] getBoundsA() {
		if (this.count == 0) {
			return null;
		}
		return this.parts[this.frameTable[this.frame][0]].getBoundsA();
	}

	public final byte[] getBoundsB() {
		byte[] boundsB = null;
		try {
			// Unlike getBoundsA, an empty or unloaded table is caught and printed here, and null
			// is returned.
			boundsB = this.parts[this.frameTable[this.frame][0]].getBoundsB();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return boundsB;
	}

	/**
	 * An index at or past count is ignored. A valid index restarts that row's timing from tick 0.
	 */
	public final void setFrame(final byte newFrame) {
		if (newFrame < this.count) {
			this.tick = 0;
			this.frame = newFrame;
		}
	}

	public final void load(final InputStream inputStream) {
		try {
			// Each value is one unsigned byte, so count and both table columns range from 0 to
			// 255.
			this.count = (short) (inputStream.read() & 0xFF);
			this.frameTable = new short[this.count][2];
			for (int i = 0; i < this.count; ++i) {
				for (int j = 0; j < 2; ++j) {
					this.frameTable[i][j] = (short) (inputStream.read() & 0xFF);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final boolean isFinished() {
		// For example, with count 3, a last duration of 5 and looping off, this becomes true once
		// frame is 2 and tick has reached 5.
		return !this.looping && (this.tick >= this.frameTable[this.frame][1]) && this.frame == this.count - 1;
	}

	public final void draw(final Graphics graphics, final int x, final int y, final short flags) {
		if (this.count == 0) {
			return;
		}
		this.parts[this.frameTable[this.frame][0]].draw(graphics, x, y, flags);
		if (this.paused) {
			return;
		}
		++this.tick;
		// tick is at least 1 here, so a duration of 0 or 1 advances on every draw.
		if (this.tick >= this.frameTable[this.frame][1]) {
			++this.frame;
			if (this.frame >= this.count) {
				if (this.looping) {
					this.tick = 0;
					this.frame = 0;
				} else {
					this.frame = (short) (this.count - 1);
				}
			} else {
				this.tick = 0;
			}
		}
	}
}
