/*
 * Static helpers: one looping MIDI player for resource "/n.mid", allowed only while soundFlags[0]
 * is 1, plus random numbers, little-endian shorts, rectangle overlap and drawing helpers.
 * playSound compares the requested track with the loaded one to choose between reloading,
 * restarting a stopped player and leaving a running one alone. stopSound closes and drops the
 * player, so the next playSound loads it again. soundFlags is read without a null check and must
 * be assigned before any play or resume.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound {
	private static int currentSound = 0;

	/**
	 * Set by playSound: 1 means load the track, 0 means start the existing player, and -1 means it
	 * is already playing.
	 */
	private static int playState = -1;

	public static Player player;

	public static VolumeControl volumeControl;

	public static byte[] soundFlags;

	public static Random random = new Random();

	public static int randomInt(final int n) {
		int nextInt = 0;
		if ((nextInt = Sound.random.nextInt()) == 0) {
			return 0;
		}
		// Negative draws are negated before the remainder. For example, -17 with n = 5 gives 17 %
		// 5 = 2.
		if (nextInt < 0) {
			nextInt = -nextInt;
		}
		return nextInt % n;
	}

	public static short readShort(final InputStream inputStream) {
		short n = 0;
		final short[] array = new short[2];
		try {
			array[0] = (short) inputStream.read();
			array[1] = (short) inputStream.read();
			// Reads the low byte first, so bytes 0x34 then 0x12 give 0x1234.
			n = (short) ((array[1] << 8) + (array[0] << 0));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return n;
	}

	public static void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height,
			final int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	public static void drawRect(final Graphics graphics, final int x, final int y, final int width, final int height,
			final int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, width, height);
	}

	public static void drawBitmapText(final Graphics graphics, final String s, final int x, final int n,
			final BitmapFont bitmapFont, final int n2) {
		int i = 0;
		int n3 = 0;
		int textWidth = 0;
		int x2 = x;
		final int length = s.length();
		final char[] charArray = s.toCharArray();
		while (i < length) {
			if ((n3 = bitmapFont.indexOf(charArray[i])) != -1) {
				textWidth += bitmapFont.glyphAdvance[n3];
			}
			++i;
		}
		// Bit 1 centres on x by subtracting half the summed glyph advances, and bit 8
		// right-aligns. For example, a text width of 30 with bit 1 starts at x - 15. Bits 2, 16
		// and 32 move y down by half a line minus 2, down by a full line, and up by 3.
		if ((n2 & 0x1) != 0x0) {
			x2 -= textWidth >> 1;
		}
		if ((n2 & 0x8) != 0x0) {
			x2 -= textWidth;
		}
		int n4 = n;
		if ((n2 & 0x2) != 0x0) {
			n4 += (bitmapFont.lineHeight >> 1) - 2;
		}
		if ((n2 & 0x10) != 0x0) {
			n4 += bitmapFont.lineHeight;
		}
		if ((n2 & 0x20) != 0x0) {
			n4 -= 3;
		}
		for (int j = 0; j < length; ++j) {
			n3 = bitmapFont.indexOf(charArray[j]);
			// Characters missing from the font reach drawGlyph as -1 and add no advance.
			bitmapFont.drawGlyph(graphics, n3, x2, n4);
			if (n3 != -1) {
				x2 += bitmapFont.glyphAdvance[n3];
			}
		}
	}

	public static void drawStringColor(final Graphics graphics, final String s, final int x, final int y, final int anchor,
			final int color) {
		graphics.setColor(color);
		graphics.drawString(s, x, y, anchor);
	}

	public static void drawImageFlipped(final Graphics graphics, final Image image, final int x, final int y,
			final int anchor, final int n4) {
		if (image == null) {
			return;
		}
		final int width = image.getWidth();
		final int height = image.getHeight();
		int n5 = 0;
		// Builds a MIDP Sprite transform. Without 0x1000, flag 0x2000 gives 2 and 0x4000 adds 1,
		// so both give 3. With 0x1000, the base is 6, 0x2000 makes it 7 and 0x4000 toggles bit 1,
		// giving 4 or 5.
		if ((n4 & 0x1000) != 0x0) {
			n5 = 6;
			if ((n4 & 0x2000) != 0x0) {
				n5 = 7;
			}
			if ((n4 & 0x4000) != 0x0) {
				n5 ^= 0x2;
			}
		} else {
			if ((n4 & 0x2000) != 0x0) {
				n5 = 2;
			}
			if ((n4 & 0x4000) != 0x0) {
				n5 |= 0x1;
			}
		}
		try {
			graphics.drawRegion(image, 0, 0, width, height, n5, x, y, anchor);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void drawImageRegion(final Graphics graphics, final int n, final int n2, final Image image,
			final int n3, final int n4, int n5, int n6, final int n7) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		// Draws nothing when the source origin is outside the image. Otherwise width and height
		// are trimmed to fit; for example, a width of 20 from x = 50 in a 64-pixel image becomes
		// 14.
		if (n3 >= width || n4 >= height) {
			return;
		}
		int n8 = 0;
		if ((n7 & 0x1000) != 0x0) {
			n8 = 6;
			if ((n7 & 0x2000) != 0x0) {
				n8 = 7;
			}
			if ((n7 & 0x4000) != 0x0) {
				n8 ^= 0x2;
			}
		} else {
			if ((n7 & 0x2000) != 0x0) {
				n8 = 2;
			}
			if ((n7 & 0x4000) != 0x0) {
				n8 |= 0x1;
			}
		}
		if (n3 + n5 > width) {
			n5 = width - n3;
		}
		if (n4 + n6 > height) {
			n6 = height - n4;
		}
		// An anchor of 0 is treated by MIDP as TOP | LEFT.
		graphics.drawRegion(image, n3, n4, n5, n6, n8, n, n2, 0);
	}

	public static boolean rectsIntersect(final int[] array, final int[] array2) {
		// Rectangles are {x, y, width, height}. Edges that only touch do not count, so {0,0,10,10}
		// and {10,0,5,5} give false.
		if (array2[0] < array[0] + array[2] && array2[0] + array2[2] > array[0] && array2[1] < array[1] + array[3]
				&& array2[1] + array2[3] > array[1]) {
			return true;
		}
		return false;
	}

	private static void loadMidi(final int n) {
		try {
			// The leading "/" makes the resource path absolute; for example, track 3 loads /3.mid.
			// A loop count of -1 repeats without end.
			final StringBuffer sb = new StringBuffer();
			sb.append("/");
			sb.append(n);
			sb.append(".mid");
			Sound.player = Manager.createPlayer(Runtime.getRuntime().getClass().getResourceAsStream(sb.toString()),
					"audio/midi");
			Sound.player.realize();
			Sound.player.prefetch();
			Sound.player.setLoopCount(-1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void resumeSound(final int volume) {
		System.out.println("sound resume!");
		if (Sound.player == null) {
			return;
		}
		if (Sound.soundFlags[0] != 1) {
			return;
		}
		try {
			if (Sound.player.getState() == Player.CLOSED) {
				Sound.player.realize();
				Sound.player.prefetch();
				Sound.player.setLoopCount(-1);
			}
			// Volume is applied on every resume, before start.
			Sound.volumeControl = (VolumeControl) Sound.player.getControl("VolumeControl");
			Sound.volumeControl.setLevel(volume);
			Sound.player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void playSound(final int currentSound, final int volume) {
		System.out.println("sound start!");
		if (Sound.soundFlags[0] != 1) {
			return;
		}
		try {
			// No player or a different track forces a reload, a loaded but stopped player is
			// restarted, and a running one is left alone.
			if (Sound.player == null) {
				Sound.playState = 1;
			} else if (Sound.currentSound != currentSound) {
				Sound.playState = 1;
			} else if (Sound.player.getState() != Player.STARTED) {
				Sound.playState = 0;
			} else {
				Sound.playState = -1;
			}
			if (Sound.playState == 1) {
				stopSound();
				loadMidi(currentSound);
				Sound.currentSound = currentSound;
			}
			// Returning at -1 avoids restarting or changing the volume of a track already playing.
			if (Sound.playState == -1) {
				return;
			}
			resumeSound(volume);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopSound() {
		System.out.println("sound stop!");
		try {
			if (Sound.player == null) {
				return;
			}
			// stop is skipped for a closed player. close then releases it, and nulling the field
			// lets playSound see there is no player.
			if (Sound.player.getState() != Player.CLOSED) {
				Sound.player.stop();
			}
			Sound.player.close();
			Sound.player = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


}
