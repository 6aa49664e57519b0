/*
 * Base for moving game objects. It keeps a world position with the previous one, a velocity
 * applied by advance, and a screen position offset by the TileMap scroll. A skin SpriteSheet, plus
 * an optional overlay, follows state through setState. refreshData copies frame boxes and data
 * from the sheets, and renderMode 8 adds draw flag 8192 and rewrites the first box value.
 * moveTowardTarget steers along x at no more than maxSpeed per step, and release nulls skin and
 * the slot tables.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
	public static boolean isEnabled() {
		return true;
	}

	public byte state;

	public byte attackState;

	public byte prevState;

	public int x;

	public int y;

	public int prevX;

	public int prevY;

	public int frameIndex;

	public int screenX;

	public int screenY;

	public int maxSpeed;

	public int velocityX;

	public int velocityY;

	public byte[] bufferA;

	public byte[] bufferB;

	public byte[] bufferC;

	public byte renderMode;

	public byte directionFlags;

	public byte phase;

	public boolean ended;

	public boolean active;

	public int timer;

	public SpriteSheet skin;

	public SpriteSheet overlay;

	public short[][] frameSlotsA;

	public short[][] frameSlotsB;

	public short[][] frameSlotsC;

	public short[][] frameSlotsD;

	public int[] target;

	public Sprite() {
		this.attackState = 4;
		// Each row is {value, frame}. setFrame rewrites the second entry of every row except the
		// last two rows of frameSlotsD, which keep -1.
		this.frameSlotsA = new short[][] { new short[] { 2, 0 }, new short[] { 3, 0 }, new short[] { 4, -1 } };
		this.frameSlotsB = new short[][] { new short[] { 2, 0 }, new short[] { 3, 0 }, new short[] { 4, -1 } };
		this.frameSlotsC = new short[][] { new short[] { 2, 0 } };
		this.frameSlotsD = new short[][] { new short[] { 1, 0 }, new short[] { 2, 0 }, new short[] { 4, -1 },
				new short[] { 6, -1 } };
		this.skin = null;
		this.overlay = null;
	}

	public void reset() {
		this.phase = 0;
		// setState uses skin, so skin must be assigned before reset.
		this.setState((byte) 0);
		this.ended = false;
		this.active = true;
		this.refreshData();
	}

	public boolean isEnded() {
		return this.ended;
	}

	public void setState(final byte state) {
		this.state = state;
		this.skin.setAnimation(this.state);
		if (this.overlay != null) {
			this.overlay.setAnimation(this.state);
		}
	}

	public void setKind(final byte kind) {
		// Kind 2 gives renderMode 2; every other kind gives 8, the mode that paint and
		// transformValue treat specially.
		if (kind != 2) {
			this.renderMode = 8;
			return;
		}
		this.renderMode = 2;
	}

	public final void setFrame(final int frame) {
		this.frameIndex = frame;
		for (int i = 0; i < this.frameSlotsA.length; ++i) {
			this.frameSlotsA[i][1] = (short) this.frameIndex;
		}
		for (int i = 0; i < this.frameSlotsB.length; ++i) {
			this.frameSlotsB[i][1] = (short) this.frameIndex;
		}
		for (int i = 0; i < this.frameSlotsC.length; ++i) {
			this.frameSlotsC[i][1] = (short) this.frameIndex;
		}
		for (int j = 0; j < this.frameSlotsD.length - 2; ++j) {
			this.frameSlotsD[j][1] = (short) this.frameIndex;
		}
	}

	public final void updateDirectionFlags() {
		// Bit 2 is moving +x, 8 is -x, 4 is +y and 1 is -y. A zero velocity on an axis leaves both
		// of that axis's bits clear; for example, velocity (3, -2) gives 2 | 1 = 3.
		this.directionFlags = 0;
		if (this.velocityX > 0) {
			final byte directionFlags = this.directionFlags;
			this.directionFlags = (byte) (directionFlags | 0x2);
			final byte directionFlags2 = this.directionFlags;
			this.directionFlags = (byte) (directionFlags2 & 0xFFFFFFF7);
		} else {
			if (this.velocityX < 0) {
				final byte directionFlags3 = this.directionFlags;
				this.directionFlags = (byte) (directionFlags3 | 0x8);
				final byte directionFlags4 = this.directionFlags;
				this.directionFlags = (byte) (directionFlags4 & 0xFFFFFFFD);
			}
		}
		if (this.velocityY > 0) {
			final byte directionFlags5 = this.directionFlags;
			this.directionFlags = (byte) (directionFlags5 | 0x4);
			final byte directionFlags6 = this.directionFlags;
			this.directionFlags = (byte) (directionFlags6 & 0xFFFFFFFE);
		} else if (this.velocityY < 0) {
			final byte directionFlags7 = this.directionFlags;
			this.directionFlags = (byte) (directionFlags7 | 0x1);
			final byte directionFlags8 = this.directionFlags;
			this.directionFlags = (byte) (directionFlags8 & 0xFFFFFFFB);
		}
	}

	public void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
		this.prevX = x;
		this.prevY = y;
		this.screenX = this.x - TileMap.scrollX;
		this.screenY = this.y - TileMap.scrollY;
	}

	public final void clampVelocity() {
		// Caps only positive velocities, at 50 per step.
		if (this.velocityX > 50) {
			this.velocityX = 50;
		}
		if (this.velocityY > 50) {
			this.velocityY = 50;
		}
	}

	public void advance() {
		this.prevX = this.x;
		this.prevY = this.y;
		this.x += this.velocityX;
		this.y += this.velocityY;
	}

	/**
	 * Returns 0 for null. In mode 8 it returns the byte -(value0 + value2), so {-5, 0, 12} gives
	 * -7; every other mode returns value 0 unchanged.
	 */
	public final byte transformValue(final byte[] array) {
		if (array == null) {
			return 0;
		}
		if (this.renderMode == 8) {
			return (byte) (-(array[0] + array[2]));
		}
		if (this.renderMode == 2) {
			return array[0];
		}
		return array[0];
	}

	public void refreshData() {
		// Frame data comes from the overlay when there is one, else from the skin. In mode 8, the
		// first value of each array is replaced by transformValue.
		this.bufferA = this.skin.getFrameBoxes();
		if (this.overlay != null) {
			this.bufferB = this.overlay.getFrameData();
		} else {
			this.bufferB = this.skin.getFrameData();
		}
		if (this.renderMode == 8) {
			this.bufferA[0] = this.transformValue(this.bufferA);
			if (this.bufferB != null) {
				this.bufferB[0] = this.transformValue(this.bufferB);
			}
		}
	}

	public final boolean isOnScreen() {
		final int viewX = this.x - TileMap.scrollX;
		final int viewY = this.y - TileMap.scrollY;
		// Counts as on screen within a 40-pixel margin around the view. For example, viewX -39
		// passes but -40 does not.
		if (viewX > -40 && viewX < TileMap.viewWidth + 40 && viewY > -40 && viewY < TileMap.viewHeight + 40) {
			return true;
		}
		return false;
	}

	public void paint(final Graphics graphics) {
		int flip = 0;
		if (this.renderMode == 8) {
			flip = 8192;
		}
		// Draws at half of the screen position plus margin. For example, screenX 100 with marginX
		// 20 draws at x 60.
		this.skin.draw(graphics, (this.screenX + TileMap.marginX) / 2, (this.screenY + TileMap.marginY) / 2,
				(short) flip);
	}

	public final boolean moveTowardTarget() {
		int dx = 0;
		// Only x is steered and target[1] is not read. The method returns true once x equals the
		// target and stops the horizontal motion.
		if ((dx = this.target[0] - this.x) == 0) {
			this.velocityX = 0;
			return true;
		}
		if (Math.abs(dx) <= this.maxSpeed) {
			// The byte cast is exact because |dx| is no more than maxSpeed here, provided maxSpeed
			// fits a byte.
			this.velocityX = (byte) dx;
		} else if (dx > 0) {
			this.velocityX = this.maxSpeed;
		} else {
			// For example, dx = -12 with maxSpeed 5 sets velocityX to -5.
			this.velocityX = (byte) (-this.maxSpeed);
		}
		return false;
	}

	public final void setTarget(final int x, final int y) {
		this.target[0] = x;
		this.target[1] = y;
	}

	public void release() {
		this.skin = null;
		this.overlay = null;
		this.bufferA = null;
		this.bufferB = null;
		this.bufferC = null;
		this.frameSlotsA = null;
		this.frameSlotsB = null;
		this.frameSlotsC = null;
		this.frameSlotsD = null;
	}
}
