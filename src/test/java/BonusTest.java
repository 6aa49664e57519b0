import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6 on stage 1: walking past the Archer (x 208) and the Turret (x 752) takes them; the HUD stock
 * counts 2, 1, 0; at 0 the "next" sign blinks and the go sprite is drawn (its animation runs).
 */
public class BonusTest {
	/**
	 * Each test here builds its own emulator.
	 */
	private Game game;

	@Test
	public void walkingPastTheBonusItemsTakesThemAndCountsTheStockDown() throws Exception {
		game = new Game();
		game.begin();
		game.stage(0);
		game.enter();
		Object player = game.player();
		Object stage = Game.get(game.canvas, "stage");
		assertEquals(2, Game.num(player, "stageIndex"));
		assertEquals(2, Game.num(stage, "renderer.stock"));
		int goTicks = goTicks();
		// With items left, three ticks must not move the go sprite's animation.
		game.ticks(3);
		assertEquals("go sprite not drawn while items are left", goTicks, goTicks());

		int score = Game.num(player, "score");
		int health = Game.num(player, "timer");
		AttackTest.walkRightTo(game, 200); // taken within 30; stop on top of it
		game.until("the Archer taken", 30, () -> {
			int state = Game.num(player, "state");
			// This is checked on every tick of the pickup, so any hurt state or lost health fails
			// the test.
			assertTrue("a bonus item does not hurt", state != 2 && state != 18 && Game.num(player, "timer") == health);
			return AttackTest.actors(game, "Archer").isEmpty();
		});
		int award = Game.num(player, "score") - score;
		assertTrue("award " + award, award == 200 || award == 500 || award == 1000);
		assertEquals(1, Game.num(player, "stageIndex"));
		// The HUD stock follows the player's count one tick later.
		game.ticks(1);
		assertEquals(1, Game.num(stage, "renderer.stock"));
		assertFalse((Boolean) Game.get(player, "invincible"));
		assertFalse((Boolean) Game.get(stage, "hurt"));

		AttackTest.walkRightTo(game, 730);
		game.until("the Turret taken", 40, () -> AttackTest.actors(game, "Turret").isEmpty());
		assertTrue((Boolean) Game.get(player, "invincible"));
		assertEquals(0, Game.num(player, "stageIndex"));
		assertTrue((Boolean) Game.get(stage, "hurt"));
		game.ticks(1);
		assertEquals(0, Game.num(stage, "renderer.stock"));
		goTicks = goTicks();
		game.ticks(2);
		assertTrue("go sprite drawn", goTicks != goTicks());
		int blink = Game.num(stage, "hurtTimer"); // "next" is drawn on its even counts below 30
		game.ticks(2);
		assertTrue(blink > 0 && Game.num(stage, "hurtTimer") > blink);
	}

	private int goTicks() throws Exception {
		Object[] anims = (Object[]) Game.get(game.canvas, "stage.renderer.goSprite.anims");
		// Tick and frame are folded into one number so that a change in either shows, as long as
		// the tick stays below 100.
		return Game.num(anims[0], "tick") + 100 * Game.num(anims[0], "frame");
	}
}
