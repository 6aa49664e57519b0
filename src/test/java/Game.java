import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts ShinobiMidlet in MicroEmulator's headless launcher and drives its canvas with key events.
 * The game's classes are loaded by the emulator's MIDlet class loader, so they are reached by
 * reflection. Waits count the game's own ticks (GameLoop.tickCount).
 */
final class Game {
	final Object midlet;
	final Object canvas;

	Game() throws Exception {
		org.microemu.app.Headless.main(new String[] { "ShinobiMidlet" });
		Object m = org.microemu.MIDletBridge.getCurrentMIDlet();
		// Waits up to 100 polls of 50 ms each, 5 seconds in all, for the MIDlet to start.
		for (int i = 0; m == null && i < 100; ++i) {
			Thread.sleep(50);
			m = org.microemu.MIDletBridge.getCurrentMIDlet();
		}
		midlet = m;
		canvas = get(midlet, "gm");
	}

	/** Answers the sound prompt (yes) and waits for the stage title. */
	void begin() throws Exception {
		Class<?> display = type("Display2");
		until("the sound prompt", 50, () -> get(display, "scene") != null && num(display, "scene.state") == 2);
		press('5');
		until("the game", 60, () -> num(canvas, "state") == 4096);
	}

	/** Replaces the running stage with one at the given phase, as a new game makes one. */
	Object stage(int phase) throws Exception {
		int[] state = (int[]) call(canvas, "readState");
		state[11] = phase;
		return stage(state);
	}

	/** Saves the state in the record store, then starts the stage read back from it, as a start does. */
	Object stage(int[] save) throws Exception {
		call(canvas, "writeState", (Object) save);
		set(canvas, "running", false);
		Thread.sleep(300);
		// Takes the first public constructor, so NinjaStage is expected to have exactly one.
		Object stage = type("NinjaStage").getConstructors()[0].newInstance(canvas, call(canvas, "readState"));
		set(canvas, "stage", stage);
		set(canvas, "running", true);
		return stage;
	}

	/** From the stage title, starts the stage and waits until the "Ready" intro is over. */
	void enter() throws Exception {
		until("the stage title", 60, () -> num(canvas, "stage.state") == 1 && num(canvas, "stage.stateTimer") > 20);
		press('5');
		until("play", 60, () -> num(canvas, "stage.state") == 2 && !(Boolean) get(canvas, "stage.intro"));
	}

	Object player() throws Exception {
		return get(canvas, "stage.player");
	}

	Class<?> type(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	/** A field path from an object (or a class name for a static), e.g. get(canvas, "stage.player.x"). */
	static Object get(Object from, String path) throws Exception {
		for (String name : path.split("\\.")) {
			Field f = field(from instanceof Class ? (Class<?>) from : from.getClass(), name);
			// When a step yields a Class, the next step reads a static field of that class.
			from = f.get(from instanceof Class ? null : from);
		}
		return from;
	}

	static int num(Object from, String path) throws Exception {
		return ((Number) get(from, path)).intValue();
	}

	static void set(Object on, String name, Object value) throws Exception {
		Field f = field(on instanceof Class ? (Class<?>) on : on.getClass(), name);
		f.set(on instanceof Class ? null : on, value);
	}

	static Object call(Object on, String name, Object... args) throws Exception {
		for (Class<?> c = on.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Methods are matched by name and argument count only, so the first overload with
				// that count wins.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(on, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Fields declared in superclasses, such as GameLoop's, are found too. If a subclass
		// shadows a field, the subclass field wins.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	void ticks(int n) throws Exception {
		int end = num(canvas, "tickCount") + n;
		// Fails after 10 seconds plus 1 second per tick if the count is not reached. For example,
		// ticks(5) allows 15 seconds.
		long deadline = System.currentTimeMillis() + 1000L * (10 + n);
		while (num(canvas, "tickCount") < end) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the game loop stopped ticking");
			}
			Thread.sleep(10);
		}
	}

	/** Holds a key (a MIDP key code) for the given number of ticks, then lets it go for one. */
	void hold(int key, int ticks) throws Exception {
		call(canvas, "keyPressed", key);
		ticks(ticks);
		call(canvas, "keyReleased", key);
		ticks(1);
	}

	void press(int key) throws Exception {
		// A press takes three ticks: two held and one released.
		hold(key, 2);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Ticks until the check holds, failing after the given number of ticks. */
	void until(String what, int ticks, Check check) throws Exception {
		// The check runs before each tick, so a condition first met after the last tick still
		// fails.
		for (int i = 0; i < ticks; ++i) {
			if (check.ok()) {
				return;
			}
			ticks(1);
		}
		throw new AssertionError("not reached: " + what);
	}
}
