package JWar;

import java.lang.reflect.Field;
import java.util.Random;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/** Runs the real MIDlet in MicroEmulator's headless host and plays it through its keys. */
class Game {
	/**
	 * Raw key codes passed to keyPressed, the same ones GameScreen tests for.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	// a key that the game only takes as "go on"
	static final int ANY = '0';
	// GameScreen's screen states and Battle's states
	static final int TITLE = 0x15, PLAY = 0x16, SPLASH = 0x17;
	/**
	 * Values of Battle's state field.
	 */
	static final int OPENING = 0, MAP = 2, ARROWS = 3, ACTIONS = 4, INFO = 5, SYSTEM = 6, OVERVIEW = 7,
			REPORT = 11, SCENARIOS = 10, TABLE = 12;

	interface Cond {
		boolean ok();
	}

	/** Counts what reaches the phone's tone player. */
	static class Counting extends Sound {
		int plays;

		Counting() {
			super(null, FORMAT_TONE);
		}

		/**
		 * Counts instead of playing, so a test can check how often a sound was requested.
		 */
		public void play(int loop) {
			plays++;
		}
	}

	/**
	 * Replaces the named sound field of the current Battle with a counter and returns it.
	 */
	static Counting sound(String name) {
		Counting c = new Counting();
		set(Ship.map, name, c);
		return c;
	}

	/** Starts the MIDlet once, or again after 退出 ended it, as a new run of the phone would. */
	static void start() {
		// Clearing controller first makes the wait below see the new screen rather than the one
		// left by the ended run. The first run boots the headless emulator; later runs restart the
		// MIDlet inside it.
		if (CatMID.instance == null) {
			CatMID.controller = null;
			if (MIDletBridge.getMicroEmulator() == null) {
				Headless.main(new String[] { "--usesystemclassloader", "JWar.CatMID" });
			} else {
				((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
			}
		}
		waitFor("the game screen", new Cond() {
			public boolean ok() {
				return CatMID.controller != null;
			}
		});
	}

	/** The title with its menu open. */
	static void title() {
		start();
		// From anywhere else, the right soft key in the scenario menu leads back to the title.
		if (screenState() != TITLE) {
			scenarioMenu();
			key(RIGHT_SOFT);
		}
		waitFor("the title menu", new Cond() {
			public boolean ok() {
				return screenState() == TITLE && is(CatMID.controller, "menuOpen");
			}
		});
	}

	/** 新游戏 from the title or from the game menu, through the opening text. */
	static void scenarioMenu() {
		start();
		// Taps until one of these appears: the title menu, the map with the battle idle, the
		// scenario menu, or an open game menu.
		pressUntil(ANY, "the title or the map", new Cond() {
			public boolean ok() {
				return screenState() == TITLE && is(CatMID.controller, "menuOpen")
						|| screenState() == PLAY && (!Ship.map.isBusy() || battleState() == SCENARIOS)
						|| is(CatMID.controller, "menuOpen");
			}
		});
		if (screenState() == PLAY && battleState() == SCENARIOS) {
			return;
		}
		if (!is(CatMID.controller, "menuOpen")) {
			key(LEFT_SOFT);
		}
		choose(0);
		pressUntil(ANY, "the scenario menu", new Cond() {
			public boolean ok() {
				return battleState() == SCENARIOS;
			}
		});
	}

	/** Scenario n from a new game, through its dialogue to the map cursor. */
	static Battle battle(int n) {
		scenarioMenu();
		while (num(Ship.map, "scenario") != n) {
			key(DOWN);
		}
		key(LEFT_SOFT);
		pressUntil(ANY, "the map cursor", new Cond() {
			public boolean ok() {
				return battleState() == MAP;
			}
		});
		return Ship.map;
	}

	/** Chooses an item of GameScreen's menu. */
	static void choose(int item) {
		while (num(CatMID.controller, "menuCursor") != item) {
			key(DOWN);
		}
		key(LEFT_SOFT);
	}

	/** Opens the game menu over the map, which holds the battle still. */
	static void freeze() {
		// With the menu open the loop skips updateState, so fields can be changed without the
		// battle reacting. thaw closes the menu with the right soft key, without choosing an item.
		key(LEFT_SOFT);
	}

	static void thaw() {
		key(RIGHT_SOFT);
	}

	static Ship[] allied() {
		return (Ship[]) get(Ship.map, "alliedShips");
	}

	static Ship[] enemies() {
		return (Ship[]) get(Ship.map, "enemyShips");
	}

	static void place(Ship s, int col, int row, int facing) {
		s.col = col;
		s.row = row;
		s.facing = facing;
	}

	/** Dice that give these values, then the last one for good. */
	static void dice(final int... values) {
		// Only nextInt is overridden. Calls past the end of values keep returning the last one.
		Ship.map.random = new Random() {
			int next = 0;

			public int nextInt() {
				return values[Math.min(next++, values.length - 1)];
			}
		};
	}

	static void waitFor(String what, Cond c) {
		// Polls every 20 ms and fails after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Presses the key until the condition holds, as a player tapping through waits. */
	static void pressUntil(int key, String what, Cond c) {
		// Fails after 30 s, pressing every 60 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out pressing for " + what);
			}
			press(key);
			sleep(60);
		}
	}

	static void press(int key) {
		CatMID.controller.keyPressed(key);
	}

	/** Presses the key and waits until the battle has taken it. */
	static void key(int key) {
		press(key);
		// The battle clears pendingKey once it has taken a key. Off the battle screen or with the
		// menu open, keys never reach it, so those cases count as taken. The extra 100 ms gives a
		// tick time to act.
		waitFor("key " + key, new Cond() {
			public boolean ok() {
				return screenState() != PLAY || is(CatMID.controller, "menuOpen") || num(Ship.map, "pendingKey") == 0;
			}
		});
		sleep(100);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Object o, String name) {
		try {
			// getDeclaredField sees only fields declared by the object's own class, not inherited
			// ones.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(Object o, String name) {
		return ((Number) get(o, name)).intValue();
	}

	static boolean is(Object o, String name) {
		return ((Boolean) get(o, name)).booleanValue();
	}

	static int screenState() {
		return num(CatMID.controller, "screenState");
	}

	static int battleState() {
		return num(Ship.map, "state");
	}
}
