import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5 and the hit rules, on stage 3: the Shooter patrols 832..928 and throws knives at feet-40 (a crouch
 * ducks them, a standing player is hurt); a shuriken glances off it unless it is attacking, then kills it
 * (500). The Ninja at 992 shoots bullets at feet-44 (ducked by crawling); two sword cuts kill it (100).
 */
public class EnemyTest {
	private static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = new Game();
		game.begin();
	}

	@Test
	public void shooterAndNinjaAttackTakeHitsDieAndScore() throws Exception {
		game.stage(2);
		game.enter();
		AttackTest.walkRightTo(game, 722); // takes the Archer (752), which would count as an enemy ahead
		game.until("the Archer taken", 30, () -> AttackTest.actors(game, "Archer").isEmpty());
		Object player = game.player();
		Object shooter = AttackTest.actors(game, "Shooter").get(0);
		game.hold(-2, 2); // crouch
		int minX = 9999, maxX = 0;
		// Samples the Shooter's x each tick until its first knife appears, for at most 60 ticks.
		for (int i = 0; i < 60 && AttackTest.actors(game, "PlayerActor").isEmpty(); ++i) {
			minX = Math.min(minX, Game.num(shooter, "x"));
			maxX = Math.max(maxX, Game.num(shooter, "x"));
			game.ticks(1);
		}
		// A spread of at least 40 shows that it walked.
		assertTrue("patrol " + minX + ".." + maxX, minX >= 832 && maxX <= 928 && maxX - minX >= 40);
		assertEquals(4, Game.num(shooter, "state2")); // attacking: the knife is out
		Object knife = AttackTest.actors(game, "PlayerActor").get(0);
		int health = Game.num(player, "timer");
		// Done once the knife is more than 30 behind the player.
		game.until("the knife past", 20, () -> Game.num(knife, "x") < Game.num(player, "x") - 30);
		assertEquals("ducked", health, Game.num(player, "timer"));

		// Waits for state2 1, walking, with x past 860, so that the throw lands while it is not
		// attacking.
		game.until("the Shooter walking off", 40, () -> Game.num(shooter, "state2") == 1 && Game.num(shooter, "x") > 860);
		game.press('5');
		Object shuriken = AttackTest.actors(game, "Player2").get(0);
		game.until("the shuriken stopped", 20, () -> Game.num(shuriken, "state") == 2);
		game.ticks(2);
		// Its timer stays at 1 because the shuriken glanced off.
		assertEquals("not hurt while walking", 1, Game.num(shooter, "timer"));

		game.press(-1); // stand up
		game.until("the next knife", 80, () -> !AttackTest.actors(game, "PlayerActor").isEmpty());
		int score = Game.num(player, "score");
		game.press('5'); // while it attacks
		game.until("the Shooter dead", 15, () -> Game.num(shooter, "state2") == 3);
		assertEquals(score + 500, Game.num(player, "score"));
		// The knife thrown before the Shooter died still lands and costs one health.
		game.until("hit by the knife", 15, () -> Game.num(player, "timer") == health - 1);

		game.until("the Shooter gone", 40, () -> AttackTest.actors(game, "Shooter").isEmpty());
		Object ninja = AttackTest.actors(game, "Ninja").get(0);
		game.hold(-2, 2); // crouch, crawl at the Ninja under its bullets
		game.call(game.canvas, "keyPressed", -4);
		boolean[] shot = { false };
		game.until("the Ninja ahead", 80, () -> {
			// Guard actors are the Ninja's bullets. Any bullet seen during the crawl is recorded.
			shot[0] |= !AttackTest.actors(game, "Guard").isEmpty();
			return Game.num(ninja, "x") - Game.num(player, "x") <= 55;
		});
		assertTrue(shot[0]);
		// Health is still one down from the knife, so every bullet was ducked.
		assertEquals("ducked", health - 1, Game.num(player, "timer"));
		game.press('5');
		assertEquals(8, Game.num(player, "state")); // the crouching sword
		game.until("the Ninja hurt", 5, () -> Game.num(ninja, "timer") == 1);
		game.until("the Ninja dead", 100, () -> { // knocked back, it runs off: crawl after it
			if (Game.num(ninja, "x") - Game.num(player, "x") <= 55 && Game.num(ninja, "state2") != 2) {
				game.press('5');
			}
			return Game.num(ninja, "state2") == 3;
		});
		game.call(game.canvas, "keyReleased", -4);
		// 500 for the Shooter plus 100 for the Ninja.
		assertEquals(score + 600, Game.num(player, "score"));
	}

	/**
	 * Stage 2's EnemyActor, drawn from zako04.png (two colours) with the first recoloured from
	 * GuardShinobi.bin: its cut reaches 34 ahead; only while cutting can it be cut (500).
	 */
	@Test
	public void enemyActorCutsAndIsCutOnlyWhileAttacking() throws Exception {
		game.stage(1);
		game.enter();
		Object player = game.player();
		// Placed at x 790, y 193.
		Game.call(player, "setPosition", 790, 193); // past the Turret, out of the Shooter's 200
		game.until("the EnemyActor", 40, () -> !AttackTest.actors(game, "EnemyActor").isEmpty());
		Object actor = AttackTest.actors(game, "EnemyActor").get(0);
		int[] seen = { 9999, 0 };
		game.until("its attack", 150, () -> {
			seen[0] = Math.min(seen[0], Game.num(actor, "x"));
			seen[1] = Math.max(seen[1], Game.num(actor, "x"));
			return Game.num(actor, "state2") == 4;
		});
		// Both ends of 832..928 must be reached exactly.
		assertTrue("patrol " + seen[0] + ".." + seen[1], seen[0] == 832 && seen[1] == 928);
		assertEquals("open to cuts", 0, Game.num(actor, "swordRule"));
		int health = Game.num(player, "timer");
		game.hold(-4, 2); // into its reach, short of its body
		game.until("hurt", 5, () -> Game.num(player, "timer") == health - 1);
		int gap = Game.num(actor, "x") - Game.num(player, "x");
		// A gap over 18 means the hit came from the cut's reach, not from touching its body.
		assertTrue("hurt by the cut " + gap, Game.num(actor, "state2") == 4 && gap > 18);
		game.until("its cut over", 20, () -> Game.num(actor, "state2") != 4);
		// swordRule 1 closes it to cuts between attacks.
		assertEquals("closed to cuts", 1, Game.num(actor, "swordRule"));
		game.until("its next cut", 100, () -> Game.num(actor, "state2") == 4);
		int score = Game.num(player, "score");
		game.press('5');
		assertEquals("the sword", 7, Game.num(player, "state"));
		game.until("dead", 5, () -> Game.num(actor, "state2") == 3);
		assertEquals(score + 500, Game.num(player, "score"));
	}

	/** Stage 1's Ninja (864) comes into range while four shuriken and the Turret fill the stage's five slots. */
	@Test
	public void anEntryInRangeWaitsForAFreeSlot() throws Exception {
		game.stage(0);
		game.enter();
		AttackTest.walkRightTo(game, 354); // over the wall: the Turret is out, the Ninja just out of range
		game.call(game.canvas, "keyPressed", -4);
		int[] tick = { 0 };
		game.until("the Ninja in range", 40, () -> {
			// 53 is the key code of '5'. Four shuriken in flight plus the Turret fill all five
			// slots, so no more are thrown.
			if (AttackTest.actors(game, "Player2").size() < 4) { // 5 every third tick: a throw every 6
				Game.call(game.canvas, tick[0]++ % 3 == 0 ? "keyPressed" : "keyReleased", 53);
			}
			// This sum is the right edge of the culling range, and 864 is the Ninja's x.
			return Game.num(game.canvas, "stage.cullCenterX") + Game.num(game.canvas, "stage.cullHalfW") >= 864;
		});
		game.call(game.canvas, "keyReleased", 53);
		assertTrue("no slot free", AttackTest.actors(game, "Ninja").isEmpty());
		game.until("the Ninja, once a shuriken is gone", 20, () -> !AttackTest.actors(game, "Ninja").isEmpty());
		game.call(game.canvas, "keyReleased", -4);
		// A shuriken has gone, freeing the slot the Ninja took.
		assertTrue(AttackTest.actors(game, "Player2").size() < 4);
	}
}
