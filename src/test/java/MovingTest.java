import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 3 (moving) and the tile rules under it, on stage 1 (maps shinobi_1_*): wall col 8 (x 256..287), ceiling cols 11-13
 * (x 352..447, y 96..127), the layer-1 platform cols 16-21 (top y 96) with layer-1 walls at cols 15 and 22, the
 * link at cols 18-19, the goal at cols 38-39.
 */
public class MovingTest {
	static Game game;
	static Object player;

	@BeforeClass
	public static void start() throws Exception {
		game = new Game();
		game.begin();
	}

	/** A new stage 1, played from its spawn (x 112, y 193, layer 0). */
	private static void fresh() throws Exception {
		// Releases the four direction keys (-4..-1) so a key still held from an earlier test does
		// not carry into the new stage.
		for (int key = -4; key <= -1; ++key) {
			Game.call(game.canvas, "keyReleased", key);
		}
		game.stage(0);
		game.enter();
		player = game.player();
	}

	private static int at(String field) throws Exception {
		return Game.num(player, field);
	}

	/** Taps a jump key, then ticks until the player has landed; returns the highest point (least y). */
	private static int jump(int key) throws Exception {
		game.press(key);
		int top = at("y");
		// Runs at least 2 ticks so the jump has left the ground before the phase check. It keeps
		// ticking while state is 23 and stops after 20 ticks.
		for (int i = 0; i < 20 && (i < 2 || at("phase") != 0 || at("state") == 23); ++i) {
			top = Math.min(top, at("y"));
			game.ticks(1);
		}
		// The test treats state 0 as standing on the ground.
		assertEquals("landed", 0, at("state"));
		return top;
	}

	/** Holds up (-1) or down (-2) over the link and waits until the row change has landed on the given layer. */
	private static void changeRow(int key, int layer, int y) throws Exception {
		game.hold(key, 8);
		game.until("row change to layer " + layer, 30, () -> at("frameIndex") == layer && at("y") == y && at("state") == 0);
	}

	@Test
	public void walksJumpsChangesRowsAndCrouchesWhileTheCameraFollows() throws Exception {
		fresh();
		int scroll = at("game.scrollMap.scrollX");
		game.hold(-4, 5);
		assertTrue("walks 8 a tick: " + at("x"), at("x") >= 140 && at("x") <= 160);
		game.hold(-4, 15);
		// The wall in col 8 starts at x 256, so walking right stops at x 247.
		assertEquals("the wall holds", 247, at("x"));
		assertEquals(193, at("y"));
		assertTrue("the camera follows", at("game.scrollMap.scrollX") - scroll >= 100 && at("screenX") < 240);

		assertTrue("1 jumps", jump('1') < 120);
		assertTrue("1 jumps left: " + at("x"), at("x") < 200 && at("y") == 193);
		game.hold(-4, 12);
		assertTrue("3 jumps", jump('3') < 120);
		assertTrue("3 jumps right, over the wall: " + at("x"), at("x") > 300 && at("y") == 193);
		int x = at("x");
		// In open air a jump from y 193 peaks at y 112, a rise of 81.
		assertEquals("up jumps straight up", 112, jump(-1));
		assertEquals(x, at("x"));
		assertEquals(193, at("y"));

		game.hold(-4, 32);
		// The link cols 18-19 span x 576..639, and the range allows a few pixels of slack on each
		// side.
		assertTrue("at the link: " + at("x"), at("x") >= 569 && at("x") <= 647);
		changeRow(-1, 1, 97);
		changeRow(-2, 0, 193);

		game.call(game.canvas, "keyPressed", -2);
		game.ticks(3);
		assertEquals("crouches", 14, at("state"));
		assertEquals("crouched body", 28, ((byte[]) Game.get(player, "bufferB"))[3]);
		game.call(game.canvas, "keyReleased", -2);
	}

	@Test
	public void ceilingsHoldAndLayerOneTilesHoldOnlyLayerOne() throws Exception {
		fresh();
		Game.call(player, "setPosition", 400, 193);
		// The ceiling rows end at y 127, so the peak is y 172 rather than the open-air 112.
		assertEquals("the ceiling stops the jump", 172, jump(-1));
		assertEquals(193, at("y"));

		// from x 456 a jump right passes the layer-1 wall (col 15) and the platform's floor (row 3) on layer 0
		Game.call(player, "setPosition", 456, 193);
		jump('3');
		assertTrue("layer 1 walls and floors let layer 0 through: " + at("x"), at("x") > 520 && at("y") == 193);

		Game.call(player, "setPosition", 600, 193);
		changeRow(-1, 1, 97);
		game.hold(-3, 12);
		// Walking left on layer 1 from x 600 stops against the layer-1 wall at col 15.
		assertEquals("the layer-1 wall holds on layer 1", 521, at("x"));
		assertEquals("the one-way floor holds layer 1", 97, at("y"));
	}

	@Test
	public void theGoalTileEndsTheStage() throws Exception {
		fresh();
		Game.call(player, "setPosition", 1180, 193);
		Game.call(game.canvas, "keyPressed", -4);
		game.until("the goal pose", 15, () -> at("state") == 20);
		Game.call(game.canvas, "keyReleased", -4);
		assertTrue("on the goal: " + at("x"), at("x") >= 1224 && at("y") == 193);
		game.until("Stage Clear", 40, () -> (Boolean) Game.get(game.canvas, "stage.stageClear"));
		// The game is shared by the class, so this leaves it on a new stage 1 rather than a
		// cleared one.
		game.stage(0);
	}
}
