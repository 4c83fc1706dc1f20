/*
 * Plays each job of the game through the key handler of the running MIDlet, reaching a known
 * screen with Game's helpers first and checking the outcome through the game's fields read by
 * reflection. The MIDlet and its Battle are shared by all tests, so each test begins with title,
 * scenarioMenu or battle, which tap through whatever screen was left; quit ends the run and start
 * brings up a new one. Tests that stage a fight open the game menu so the battle holds still while
 * ships are placed and the dice fixed, then close it.
 */
package JWar;

import static JWar.Game.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One short test for each job in ../shared/JOBS.md, played through the keys. */
public class JobsTest {

	/**
	 * The displayable that this MIDlet's display shows now, such as the help Form instead of the
	 * game canvas.
	 */
	static Displayable current() {
		return Display.getDisplay(CatMID.instance).getCurrent();
	}

	static void showing(final Displayable d) {
		waitFor("the screen", new Cond() {
			public boolean ok() {
				return Display.getDisplay(CatMID.instance).getCurrent() == d;
			}
		});
	}

	/**
	 * Ends the MIDlet through the title menu's third item and waits until CatMID.instance is null,
	 * which is what makes a later start build a new run.
	 */
	static void quit() {
		title();
		choose(2);
		waitFor("the MIDlet to end", new Cond() {
			public boolean ok() {
				return CatMID.instance == null;
			}
		});
	}

	@Test
	public void startShowsTheSplashThenTheTitleMenu() {
		// Quitting first makes start create a new run, so the splash is caught while its countdown
		// is still above one; any key then reaches the title with its menu open on item 0 and the
		// Battle already built.
		quit();
		start();
		assertEquals(SPLASH, screenState());
		showing(CatMID.controller);
		assertTrue(num(CatMID.controller, "countdown") > 1);
		press(ANY);
		waitFor("the title menu", new Cond() {
			public boolean ok() {
				return screenState() == TITLE && is(CatMID.controller, "menuOpen");
			}
		});
		assertNotNull(Ship.map);
		assertEquals(0, num(CatMID.controller, "menuCursor"));
	}

	@Test
	public void titleMenuCursorWrapsAndRightSoftKeyDoesNothing() {
		title();
		// The cursor is set to the top first, so UP wraps to item 2 and DOWN returns to 0: the
		// menu has three items.
		while (num(CatMID.controller, "menuCursor") != 0) {
			key(DOWN);
		}
		key(UP);
		assertEquals(2, num(CatMID.controller, "menuCursor"));
		key(DOWN);
		assertEquals(0, num(CatMID.controller, "menuCursor"));
		key(RIGHT_SOFT);
		assertEquals(TITLE, screenState());
		assertTrue(is(CatMID.controller, "menuOpen"));
	}

	@Test
	public void helpShowsTheTextAndReturns() throws Exception {
		title();
		choose(1);
		waitFor("the help", new Cond() {
			public boolean ok() {
				return current() instanceof Form;
			}
		});
		Form help = (Form) current();
		assertEquals("帮助", help.getTitle());
		String text = ((StringItem) help.get(0)).getText();
		assertTrue(text.indexOf("【规则】") >= 0 && text.indexOf("【操作】") >= 0 && text.indexOf("【客服】") >= 0);
		// The form's command and listener are reached through Displayable's declared methods, so
		// the test fires the OK command itself instead of pressing a soft key.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Command ok = (Command) ((Vector) commands.invoke(help)).elementAt(0);
		assertEquals("了解", ok.getLabel());
		((CommandListener) listener.invoke(help)).commandAction(ok, help);
		showing(CatMID.controller);
		assertEquals(TITLE, screenState());
		assertFalse(is(CatMID.controller, "hidden"));
	}

	@Test
	public void exitSavesTheSettingsAndEnds() throws Exception {
		quit();
		// The controller field still holds the ended run's screen, since only the next start
		// clears it.
		assertEquals(5, num(CatMID.controller, "runState"));
		// The store "jw" holds a single record with the sound flag, the grid flag and the blank
		// text, read back in that order.
		RecordStore rs = RecordStore.openRecordStore("jw", false);
		assertEquals(1, rs.getNumRecords());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		assertEquals(GameScreen.soundEnabled, in.readBoolean());
		assertEquals(Battle.showGrid, in.readBoolean());
		assertEquals(Battle.blankText, in.readUTF());
	}

	@Test
	public void soundAndGridKeysAreReadBackAtTheNextStart() {
		scenarioMenu();
		boolean sound = GameScreen.soundEnabled, grid = Battle.showGrid;
		// These two keys each flip one flag on the scenario menu; the test checks that both
		// flipped without tying a key to a flag.
		key('#');
		key('*');
		assertEquals(!sound, GameScreen.soundEnabled);
		assertEquals(!grid, Battle.showGrid);
		Battle.blankText = "甲午";
		quit();
		// a new run of the phone starts from the defaults
		GameScreen.soundEnabled = sound;
		Battle.showGrid = grid;
		Battle.blankText = "";
		start();
		assertEquals(!sound, GameScreen.soundEnabled);
		assertEquals(!grid, Battle.showGrid);
		assertEquals("甲午", Battle.blankText);
		// The defaults are put back because later tests share these static fields.
		GameScreen.soundEnabled = sound;
		Battle.showGrid = grid;
		Battle.blankText = "";
	}

	@Test
	public void newGameScrollsTheOpeningTextThenTheScenarioMenu() {
		title();
		choose(0);
		waitFor("the opening text", new Cond() {
			public boolean ok() {
				Object text = get(Ship.map, "messageText");
				return battleState() == OPENING && text != null && ((String) text).startsWith("1894年");
			}
		});
		// The opening text scrolls up by itself, so its position is taken once and the test waits,
		// pressing nothing, for a smaller messageY.
		final int y = num(Ship.map, "messageY");
		waitFor("the text to scroll up", new Cond() {
			public boolean ok() {
				return num(Ship.map, "messageY") < y;
			}
		});
		pressUntil(ANY, "the scenario menu", new Cond() {
			public boolean ok() {
				return battleState() == SCENARIOS;
			}
		});
		assertEquals(0, num(Ship.map, "scenario"));
	}

	@Test
	public void scenarioMenuWrapsAndCancelsToTheTitle() {
		scenarioMenu();
		// Scenario 3 is the last: DOWN wraps to 0 and UP back to 3.
		while (num(Ship.map, "scenario") != 3) {
			key(DOWN);
		}
		key(DOWN);
		assertEquals(0, num(Ship.map, "scenario"));
		key(UP);
		assertEquals(3, num(Ship.map, "scenario"));
		key(RIGHT_SOFT);
		waitFor("the title", new Cond() {
			public boolean ok() {
				return screenState() == TITLE;
			}
		});
	}

	@Test
	public void battleStartsFromItsMapCodesWithTheDialogue() {
		scenarioMenu();
		while (num(Ship.map, "scenario") != 1) {
			key(DOWN);
		}
		key(LEFT_SOFT);
		// A ship that speaks in the opening dialogue has state 2; the test waits for one on either
		// side before tapping through.
		waitFor("a speaking ship to blink", new Cond() {
			public boolean ok() {
				for (int i = 0; i < 4; i++) {
					if (allied()[i].state == 2 || enemies()[i].state == 2) {
						return true;
					}
				}
				return false;
			}
		});
		pressUntil(ANY, "the map cursor", new Cond() {
			public boolean ok() {
				return battleState() == MAP;
			}
		});
		Battle b = Ship.map;
		assertEquals(4, num(b, "alliedCount"));
		assertEquals(5, num(b, "enemyCount"));
		String[] text = new String[13];
		Ship s = allied()[0];
		s.fillInfo(text);
		assertEquals("济远号 大清", text[0] + " " + text[1]);
		// Column, row and facing are packed as col*100 + row*10 + facing so one assertion checks
		// all three: 6, 11 and 0 give 710.
		assertEquals(6 * 100 + 11 * 10 + 0, s.col * 100 + s.row * 10 + s.facing);
		s = enemies()[0];
		s.fillInfo(text);
		assertEquals("秋津洲号 日本", text[0] + " " + text[1]);
		assertEquals(9 * 100 + 2 * 10 + 7, s.col * 100 + s.row * 10 + s.facing);
		assertEquals(0, num(b, "targetCol") + num(b, "targetRow"));
		assertEquals("失败条件：运兵船全部被消灭。", get(b, "messageText"));
	}

	@Test
	public void mapCursorMovesInsideTheMapAndTwoSelectsTheNextShip() {
		// The camera starts at -40; ten UPs bring the cursor to row 0, scroll the camera to 0 and
		// clear the selection, as the cursor is off every ship.
		Battle b = battle(0);
		Ship[] a = allied();
		assertSame(a[0], get(b, "selected"));
		assertEquals(-40, num(b, "cameraY"));
		for (int i = 0; i < 10; i++) {
			key(UP);
		}
		assertEquals(0, num(b, "cursorRow"));
		assertEquals(0, num(b, "cameraY"));
		assertNull(get(b, "selected"));
		// Each pair of '2' presses selects the next ship and moves the cursor to its cell, column
		// 3 row 11 for a[1]; the next pair wraps to a[0].
		key('2');
		key('2');
		assertSame(a[1], get(b, "selected"));
		assertEquals(3, num(b, "cursorCol"));
		assertEquals(11, num(b, "cursorRow"));
		key('2');
		key('2');
		assertSame(a[0], get(b, "selected"));
	}

	@Test
	public void shipSailsForwardAndTurnsThenOpensItsActions() {
		Battle b = battle(0);
		Ship s = allied()[0];
		key(SELECT);
		assertEquals(ARROWS, battleState());
		// A forward step leaves column 5 row 8 facing 2 and mobility 1; the left turn reaches
		// column 4 row 7 facing 3, spends the last point and opens the action menu on the ship's
		// cell.
		key(UP);
		assertEquals(5 * 100 + 8 * 10 + 2, s.col * 100 + s.row * 10 + s.facing);
		assertEquals(1, s.mobility);
		key(LEFT);
		assertEquals(4 * 100 + 7 * 10 + 3, s.col * 100 + s.row * 10 + s.facing);
		assertEquals(0, s.mobility);
		assertEquals(ACTIONS, battleState());
		assertEquals(4 * 100 + 7, num(b, "cursorCol") * 100 + num(b, "cursorRow"));
	}

	@Test
	public void actionMenuRestsInformsAndWaits() {
		Battle b = battle(0);
		Ship[] a = allied();
		key(SELECT);
		key(SELECT);
		assertEquals(ACTIONS, battleState());
		// The cursor opens on item 2; DOWN and SELECT show the info panel with a[0]'s labels, and
		// any key closes it.
		assertEquals(2, Ship.selected);
		key(DOWN);
		key(SELECT);
		assertEquals(INFO, battleState());
		assertEquals("管带:林泰曾", Ship.infoLabels[3][0]);
		key(ANY);
		assertEquals(MAP, battleState());
		key(SELECT);
		key(SELECT);
		// UP from item 2 then SELECT ends a[0] with state 1 and selects a[1]; three SELECTs on
		// a[1] leave it at state 3 and select a[2].
		key(UP);
		key(SELECT);
		assertSame(a[1], get(b, "selected"));
		assertEquals(1, a[0].state);
		key(SELECT);
		key(SELECT);
		key(SELECT);
		assertEquals(3, a[1].state);
		assertSame(a[2], get(b, "selected"));
	}

	@Test
	public void gunfireHitsTheEnemyInTheArc() {
		Battle b = battle(0);
		Ship s = allied()[0], e = enemies()[2];
		freeze();
		place(e, 5, 8, 6);
		// With the enemy ahead the cursor opens on item 0, so the third SELECT fires:
		// 180*60*75/10000 = 81, *90/100 = 72, leaving 728 armor, and training rises from 60 to 61.
		dice(20, 0);
		thaw();
		key(SELECT);
		key(SELECT);
		assertEquals(0, Ship.selected);
		key(SELECT);
		assertEquals(59, s.ammo);
		assertEquals(800 - 180 * 60 * 75 / 10000 * 90 / 100, e.armor);
		assertEquals(61, s.training);
		assertSame(allied()[1], get(b, "selected"));
	}

	@Test
	public void infoPanelScrollsItsTwelveLines() {
		Battle b = battle(0);
		// Seven UPs put the cursor on enemies()[2]; in its panel Ship.selected is the scroll line,
		// stopping at 6 after eight DOWNs.
		for (int i = 0; i < 7; i++) {
			key(UP);
		}
		assertSame(enemies()[2], get(b, "selected"));
		key(SELECT);
		assertEquals(INFO, battleState());
		assertEquals("管带:刘步蟾", Ship.infoLabels[3][0]);
		for (int i = 0; i < 8; i++) {
			key(DOWN);
		}
		assertEquals(6, Ship.selected);
		key(UP);
		assertEquals(5, Ship.selected);
		key(LEFT);
		assertEquals(MAP, battleState());
	}

	@Test
	public void systemMenuOverviewConditionsAndTable() {
		Battle b = battle(0);
		// SELECT on an empty cell opens the system menu, as does '5'; two DOWNs lead to the
		// overview, three to the conditions message.
		key(UP);
		key(SELECT);
		assertEquals(SYSTEM, battleState());
		key(SELECT);
		assertEquals(MAP, battleState());
		key('5');
		key(DOWN);
		key(DOWN);
		key(SELECT);
		assertEquals(OVERVIEW, battleState());
		key(ANY);
		key('5');
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(SELECT);
		// The test waits for the message and an idle battle before '4' opens the seven-row table;
		// one RIGHT and one DOWN make scrollX + scrollY 2, and SELECT clears resultTable.
		waitFor("the conditions", new Cond() {
			public boolean ok() {
				return "失败条件：我方舰艇全部被消灭。".equals(get(Ship.map, "messageText")) && !Ship.map.isBusy();
			}
		});
		key('4');
		assertEquals(TABLE, battleState());
		assertEquals(7, Battle.resultTable.length);
		assertEquals("镇远号", Battle.resultTable[1][0]);
		key(RIGHT);
		key(DOWN);
		assertEquals(1, Battle.scrollX + Battle.scrollY - 1);
		key(SELECT);
		assertEquals(MAP, battleState());
		assertNull(Battle.resultTable);
	}

	@Test
	public void endOfTurnGivesTheEnemyItsTurnThenRenewsTheShips() {
		final Battle b = battle(0);
		final Ship[] a = allied();
		Ship e = enemies()[2];
		freeze();
		// Two enemies are set to state 0 and a[0] parked with no mobility within the last one's
		// reach; every roll is 20, and the alarm counter replaces the sound field.
		enemies()[0].state = 0;
		enemies()[1].state = 0;
		// out of the enemy's arcs, but two steps from them
		place(a[0], 8, 3, 2);
		a[0].mobility = 0;
		dice(20);
		Counting alarm = sound("sfxAlarm");
		GameScreen.soundEnabled = true;
		thaw();
		key('5');
		key(DOWN);
		key(SELECT);
		waitFor("the enemy turn to end", new Cond() {
			public boolean ok() {
				return "日军行动".equals(get(b, "messageText")) && battleState() == MAP && a[2].state == 1;
			}
		});
		// The alarm played once, the enemy moved off column 5 row 2 and spent one round on a[0],
		// and all three allied ships are ready again with full mobility.
		assertEquals(1, alarm.plays);
		assertFalse(e.col == 5 && e.row == 2);
		assertEquals(59, e.ammo);
		assertTrue(a[0].armor < 800);
		for (int i = 0; i < 3; i++) {
			assertEquals(1, a[i].state);
			assertEquals(a[i].maxMobility, a[i].mobility);
		}
		assertSame(a[0], get(b, "selected"));
	}

	@Test
	public void sinkingTheLastEnemyWinsAndLeadsToTheNextBattle() {
		final Battle b = battle(0);
		Ship e = enemies()[2];
		freeze();
		enemies()[0].state = 0;
		enemies()[1].state = 0;
		place(e, 5, 8, 6);
		// With armor 1 the hit sinks the last active enemy; the final SELECT skips key's wait and
		// the test waits for the report instead.
		e.armor = 1;
		dice(20, 0);
		thaw();
		key(SELECT);
		key(SELECT);
		press(SELECT);
		waitFor("the report", new Cond() {
			public boolean ok() {
				return battleState() == REPORT;
			}
		});
		String[][] report = (String[][]) get(b, "reportText");
		// Report rows 0, 3 and 4 hold the victory line, one ship sunk and 800; tapping on opens
		// the scenario menu on scenario 1.
		assertEquals("你取得了胜利！", report[0][0]);
		assertEquals("击沉舰艇：1", report[3][0]);
		assertEquals("击沉吨位：800", report[4][0]);
		pressUntil(ANY, "the next scenario menu", new Cond() {
			public boolean ok() {
				return battleState() == SCENARIOS;
			}
		});
		assertEquals(1, num(b, "scenario"));
	}

	@Test
	public void gameMenuOverTheMapHoldsTheBattleAndStartsAgain() {
		battle(0);
		// RIGHT_SOFT closes the menu with the battle still at the map cursor; item 0 of a reopened
		// menu restarts from the opening text.
		key(LEFT_SOFT);
		assertTrue(is(CatMID.controller, "menuOpen"));
		key(RIGHT_SOFT);
		assertFalse(is(CatMID.controller, "menuOpen"));
		assertEquals(MAP, battleState());
		key(LEFT_SOFT);
		choose(0);
		waitFor("the opening text", new Cond() {
			public boolean ok() {
				return battleState() == OPENING;
			}
		});
	}
}
