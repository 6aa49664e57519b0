import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** Job 2: the stage title (snow, stage number, "Enter"); 5, fire or the left soft key start the stage with "Ready". */
public class TitleTest {
	static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = new Game();
		game.begin();
	}

	/** Records the image regions a paint draws: {image, source x, x, y}. */
	static final class Frame extends J2SEDisplayGraphics {
		final List<Object[]> draws = new ArrayList<>();

		Frame() {
			// The superclass gets a 128x128 surface whose clip covers all of it.
			super(screen(), null);
		}

		private static java.awt.Graphics2D screen() {
			java.awt.Graphics2D g = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB).createGraphics();
			g.setClip(0, 0, 128, 128);
			return g;
		}

		/**
		 * Regions are recorded instead of drawn, so count() sees every draw.
		 */
		public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
			draws.add(new Object[] { image, sx, x, y });
		}

		/** Draws of the image inside the given screen rectangle (x0 <= x < x1, y0 <= y < y1). */
		int count(Object image, int x0, int y0, int x1, int y1) {
			int n = 0;
			for (Object[] d : draws) {
				int x = (Integer) d[2], y = (Integer) d[3];
				// Images are compared by identity, so only draws of that exact image object are
				// counted.
				n += d[0] == image && x >= x0 && x < x1 && y >= y0 && y < y1 ? 1 : 0;
			}
			return n;
		}
	}

	/** Paints the running stage once, with the game loop held so nothing moves meanwhile. */
	private static Frame frame(boolean resume) throws Exception {
		Game.set(game.canvas, "running", false);
		// The pause lets a tick already in progress finish before the state is read or painted.
		Thread.sleep(250);
		Frame frame = new Frame();
		Game.call(Game.get(game.canvas, "stage"), "paint", frame);
		Game.set(game.canvas, "running", resume);
		return frame;
	}

	@Test
	public void titleShowsSnowStageNumberAndEnterThenEachStartKeyStartsWithReady() throws Exception {
		int[] keys = { '5', -5, -6 };
		for (int phase = 0; phase < keys.length; ++phase) {
			// a new stage at its title, as a new game or a cleared stage makes it (loop held)
			Game.set(game.canvas, "running", false);
			Thread.sleep(250);
			int[] saved = (int[]) Game.call(game.canvas, "readState");
			// Entry 11 picks the stage, so round n titles stage n + 1.
			saved[11] = phase;
			Object stage = game.type("NinjaStage").getConstructors()[0].newInstance(game.canvas, saved);
			Game.set(game.canvas, "stage", stage);
			Object snow = Game.get(stage, "renderer.snowImage");
			Object font = Game.get(stage, "font.atlas");
			// the snow transition covers the 17x17 cells, then clears within a few frames
			assertEquals(289, frame(false).count(snow, -999, -999, 999, 999));
			int frames = 1;
			while (frame(false).count(snow, -999, -999, 999, 999) > 0 && frames < 6) {
				++frames;
			}
			assertTrue("snow frames: " + frames, frames >= 2 && frames <= 4);
			Game.set(game.canvas, "running", true);

			// Enter is drawn only once stateTimer reaches 20.
			game.until("Enter", 40, () -> Game.num(stage, "stateTimer") >= 20);
			Frame title = frame(true);
			assertEquals("Enter", 5, title.count(font, -8, 100, 64, 136));
			Image digits = (Image) Game.get(stage, "numberImage");
			// The digit strip holds 10 digits of width/10 each, so with width 80 stage 2's digit
			// starts at source x 16.
			Object digit = digits.getWidth() / 10 * (phase + 1);
			assertTrue("stage number " + (phase + 1), title.draws.stream()
					.anyMatch(d -> d[0] == digits && d[1].equals(digit) && d[2].equals(95) && d[3].equals(57)));
			assertEquals(1, Game.num(stage, "state"));

			game.press(keys[phase]);
			game.until("play", 5, () -> Game.num(stage, "state") == 2);
			Frame ready = frame(true);
			assertEquals("Ready", 5, ready.count(font, -8, 40, 136, 100));
			assertEquals("Pause label", 5, ready.count(font, 64, 100, 136, 136));
			// Only the first round waits for Ready to end, which keeps the other rounds short.
			if (phase == 0) {
				game.until("the end of Ready", 40, () -> !(Boolean) Game.get(stage, "intro"));
				assertEquals(0, frame(true).count(font, -8, 40, 136, 100));
			}
		}
	}
}
