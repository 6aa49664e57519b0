/*
 * Holds one image plus boxes, frame parts and animations, built either from LevelData or from a
 * stream; each part and animation keeps a reference to this sheet. currentAnim picks the animation
 * that frame queries, looping and pause settings, and draw calls act on, so setAnimation must come
 * first when switching.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public Image image;
	private short boxCount;
	private short[][] boxes;
	private short partCount;
	private SpriteFrames[] parts;
	private byte animCount;
	private Animation[] anims;
	private byte currentAnim = 0;
	private byte lastAnim = 0;

	public final void setAnimation(byte anim) {
		// An out-of-range id falls back to animation 0. The animation is rewound and unpaused only
		// when it differs from the last one, so calling this each frame with the same id does not
		// restart it.
		if(anim >= this.animCount) {
			anim = 0;
		}

		this.currentAnim = anim;
		if(this.lastAnim != this.currentAnim) {
			this.lastAnim = this.currentAnim;
			this.anims[this.currentAnim].setFrame((byte) 0);
			this.anims[this.currentAnim].paused = false;
		}

	}

	public final void setAnimState(byte frame) {
		this.anims[this.currentAnim].setFrame(frame);
	}

	public final short getFrame() {
		return this.anims[this.currentAnim].frame;
	}

	public final byte[] getFrameData() {
		return this.anims[this.currentAnim].getBoundsA();
	}

	public final byte[] getFrameBoxes() {
		return this.anims[this.currentAnim].getBoundsB();
	}

	public final boolean isFrameDone() {
		return this.anims[this.currentAnim].isFinished();
	}

	public final void setLooping(boolean value) {
		this.anims[this.currentAnim].looping = value;
	}

	public final void setPaused(boolean value) {
		this.anims[this.currentAnim].paused = value;
	}

	/**
	 * On failure the stack trace is printed and image keeps its previous value.
	 */
	public final void loadImage(String path) {
		try {
			this.image = Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void load(LevelData data) {
		this.boxCount = data.spawnCount;
		// The arrays from data are shared rather than copied; every part's palette is the same
		// spawnPoints table as boxes.
		this.boxes = data.spawnPoints;
		this.partCount = data.tileCount;
		this.parts = new SpriteFrames[this.partCount];

		for(int i = 0; i < this.partCount; i++) {
			this.parts[i] = new SpriteFrames(this);
			this.parts[i].boundsA = data.tileFrom[i];
			this.parts[i].boundsB = data.tileTo[i];
			this.parts[i].count = data.tileFrameCounts[i];
			this.parts[i].parts = data.tileFrames[i];
			this.parts[i].palette = data.spawnPoints;
		}

		this.animCount = data.blockCount;
		this.anims = new Animation[this.animCount];

		for(int i = 0; i < this.animCount; i++) {
			this.anims[i] = new Animation(this);
			this.anims[i].count = data.blockTypes[i];
			this.anims[i].frameTable = data.blockFrames[i];
			this.anims[i].parts = this.parts;
		}

	}

	public final void readFrom(InputStream stream) {
		try {
			// Layout: an unsigned byte box count, then four shorts per box read through
			// Sound.readShort, then an unsigned byte part count with the parts, then a byte
			// animation count with the animations.
			this.boxCount = (short) (stream.read() & 255);
			this.boxes = new short[this.boxCount][4];

			for(int i = 0; i < this.boxCount; i++) {
				for(int j = 0; j < 4; j++) {
					this.boxes[i][j] = Sound.readShort(stream);
				}
			}

			this.partCount = (short) (stream.read() & 255);
			this.parts = new SpriteFrames[this.partCount];

			for(int i = 0; i < this.partCount; i++) {
				this.parts[i] = new SpriteFrames(this);
				this.parts[i].load(stream);
				this.parts[i].palette = this.boxes;
			}

			this.animCount = (byte) stream.read();
			this.anims = new Animation[this.animCount];

			for(int i = 0; i < this.animCount; i++) {
				this.anims[i] = new Animation(this);
				this.anims[i].load(stream);
				this.anims[i].parts = this.parts;
			}

		} catch (Exception e) {
			// Any read error is only printed, and the fields read so far stay in place.
			e.printStackTrace();
		}
	}

	public final void draw(Graphics g, int x, int y, short flags) {
		this.anims[this.currentAnim].draw(g, x, y, flags);
	}

	/**
	 * Selects the animation, sets its looping and draws it in one call.
	 */
	public final void drawAnim(Graphics g, byte anim, int x, int y, boolean looping, short flags) {
		this.setAnimation(anim);
		this.setLooping(looping);
		this.draw(g, x, y, flags);
	}
}
