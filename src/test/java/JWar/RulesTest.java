/*
 * Checks the battle rules behind the jobs by calling Ship and Battle directly while the game menu
 * holds the battle still. sail and fire put a ship back into a ready state before each step or
 * shot, so one ship can act again and again, while dice fixes the rolls; outcomes are read from
 * ship fields and from Battle by reflection. The last test measures GameScreen's text wrapping on
 * an offscreen image.
 */
package JWar;

import static JWar.Game.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {

	/** One step of a ship with its full mobility: 0 right, 1 forward, 2 left, 3 back. */
	static boolean sail(Ship s, int option) {
		// Resetting state and mobility makes each call start from a ready ship with full mobility.
		s.state = 1;
		s.mobility = s.maxMobility;
		s.planMove(false);
		return s.moveTo(option, CatMID.controller);
	}

	static void fire(Ship s, int... dice) {
		s.state = 1;
		s.openActions();
		// Action item 0 is chosen, and the dice are fixed just before the shot so each call's
		// rolls start from the first value.
		Ship.selected = 0;
		dice(dice);
		s.attackEnemy(s.pickTarget(), CatMID.controller);
	}

	static String at(Ship s) {
		return s.col + "," + s.row + "," + s.facing;
	}

	@Test
	public void shipsSailOnWaterInsideTheMapAndStrikeTheRareReef() {
		Battle b = battle(0);
		Ship[] a = allied();
		freeze();
		dice(0);
		// Cell 5,5 is refused though inside the map, as are column -1, column 11 and row 13; -1
		// asks about entering, while 0 allows ramming the ship at 5,9.
		assertFalse(b.canMoveTo(5, 5, -1));
		assertFalse(b.canMoveTo(-1, 3, -1));
		assertFalse(b.canMoveTo(11, 3, -1));
		assertFalse(b.canMoveTo(3, 13, -1));
		assertTrue(b.canMoveTo(5, 8, -1));
		// an occupied cell may be rammed, not entered
		assertFalse(b.canMoveTo(5, 9, -1));
		assertTrue(b.canMoveTo(5, 9, 0));
		place(a[0], 5, 8, 2);
		// Forward from 5,8 facing 2 returns true but keeps the ship there; with a[1] on 5,9 a back
		// step also stays, once a[1] leaves it reaches 5,9 with mobility 1, and at 0,12 facing 4
		// forward returns true without moving.
		assertTrue(sail(a[0], 1));
		assertEquals("5,8,2", at(a[0]));
		place(a[1], 5, 9, 2);
		assertTrue(sail(a[0], 3));
		assertEquals("5,8,2", at(a[0]));
		place(a[1], 3, 11, 2);
		assertTrue(sail(a[0], 3));
		assertEquals("5,9,2", at(a[0]));
		assertEquals(1, a[0].mobility);
		place(a[0], 0, 12, 4);
		assertTrue(sail(a[0], 1));
		assertEquals("0,12,4", at(a[0]));
		place(a[0], 5, 9, 2);
		// With a roll of 1 the forward step from 5,9 strikes a reef: moveTo returns false, the
		// ship ends on 5,8 with 720 armor, confusion 5 and state 3.
		dice(1);
		assertFalse(sail(a[0], 1));
		assertEquals("5,8,2", at(a[0]));
		assertEquals(720, a[0].armor);
		assertEquals(5, a[0].confusion);
		assertEquals(3, a[0].state);
		assertEquals("镇远号不慎触礁，陷入严重混乱中。", get(b, "messageText"));
	}

	@Test
	public void fireArcsFindEnemiesWithinTheirRanges() {
		battle(0);
		Ship[] a = allied();
		Ship e = enemies()[2];
		freeze();
		place(a[0], 2, 9, 2);
		// Each cell is paired with the group and slot listing the enemy, or null when no gun group
		// reaches it; item 0 is enabled exactly when a target was found.
		String[] cells = { "2,6", "2,5", "0,9", "4,9", "2,11", "3,8" };
		String[] found = { "0,0", null, "1,0", "1,1", "2,0", null };
		for (int i = 0; i < cells.length; i++) {
			String[] cell = cells[i].split(",");
			place(e, Integer.parseInt(cell[0]), Integer.parseInt(cell[1]), 6);
			a[0].state = 1;
			a[0].openActions();
			String where = null;
			for (int group = 0; group < Ship.targets.length; group++) {
				for (int slot = 0; slot < Ship.targets[group].length; slot++) {
					if (Ship.targets[group][slot] == e) {
						where = group + "," + slot;
					}
				}
			}
			assertEquals(cells[i], found[i], where);
			assertEquals(cells[i], found[i] != null, Ship.enabled[0]);
			// the threat the enemy reckons comes from the gun group in range
			int power = where == null ? 0 : a[0].attack[where.charAt(0) - '0'] * a[0].training * a[0].courage;
			assertEquals(cells[i], power, a[0].previewDamage(e.col, e.row));
		}
		// own ships are no targets
		place(e, 9, 1, 6);
		place(a[1], 2, 8, 2);
		a[0].openActions();
		assertEquals(0, Ship.countTargets());
		// a gun group without attack finds nothing, nor a ship without ammunition
		place(a[0], 9, 12, 2);
		place(a[2], 2, 9, 2);
		place(e, 0, 9, 6);
		a[2].openActions();
		assertEquals(0, Ship.countTargets());
		place(e, 2, 10, 6);
		a[2].ammo = 0;
		a[2].openActions();
		assertEquals(0, Ship.countTargets());
	}

	@Test
	public void rammingDamagesBothAndSinksOrConfuses() {
		Battle b = battle(0);
		Ship[] a = allied();
		Ship e = enemies()[2];
		freeze();
		dice(0);
		// a[1] rams the enemy and sinks; the enemy loses 301*90/100 = 270, keeping 530, with
		// confusion 4.
		place(e, 3, 10, 6);
		assertFalse(sail(a[1], 1));
		assertTrue(a[1].isSunk());
		assertEquals(800 - 301 * 90 / 100, e.armor);
		assertEquals(4, e.confusion);
		assertEquals("致远号英勇地向定远号撞去。致远沉没了。定远极度混乱。", get(b, "messageText"));
		// from the side the target sinks and the rammer takes its place, confused
		place(e, 5, 8, 0);
		assertFalse(sail(a[0], 1));
		assertTrue(e.isSunk());
		// From 530*10/20 = 265, (265 + 2400) >> 2 = 666, so a[0] keeps 800 − 666*70/100 = 334.
		int force = (Math.min(800, 530 * 10 / 20) + 800 * 3) >> 2;
		assertEquals(800 - force * 70 / 100, a[0].armor);
		assertEquals("5,8,2", at(a[0]));
		assertEquals(6, a[0].confusion);
		assertEquals(80, a[0].courage);
		assertEquals(3, a[0].state);
		assertArrayEquals(new int[] { 1, 300, 1, 800 }, (int[]) get(b, "results"));
	}

	@Test
	public void gunfireMissesKillsTheCaptainHitsTheBoilerAndExplodesTheMagazine() {
		Battle b = battle(0);
		Ship s = allied()[0], e = enemies()[2];
		freeze();
		place(e, 5, 8, 6);
		Counting fire = sound("sfxFire"), hit = sound("sfxHit");
		GameScreen.soundEnabled = true;
		// A roll of 5 misses: one round spent, training unchanged, a fire sound and no hit sound.
		fire(s, 5);
		assertEquals(800, e.armor);
		assertEquals(59, s.ammo);
		assertEquals(60, s.training);
		assertEquals(1, fire.plays);
		assertEquals(0, hit.plays);
		// Damage is taken from the shooter's current training and courage, so it follows their
		// rise after each hit.
		int armor = e.armor, damage = 180 * s.training * s.courage / 10000;
		// Rolls 50 then 0 hit and set e.alive to 0, cutting e's training to 35, while the
		// shooter's courage goes to 77 and training to 61.
		fire(s, 50, 0);
		assertEquals(armor - damage * 90 / 100, e.armor);
		assertEquals(0, e.alive);
		assertEquals(35, e.training);
		assertEquals(77, s.courage);
		assertEquals(61, s.training);
		assertEquals("定远号管带刘步蟾中弹阵亡了。", get(b, "messageText"));
		assertEquals(1, hit.plays);
		armor = e.armor;
		damage = 180 * s.training * s.courage / 10000;
		// A roll of 97 doubles the damage and leaves confusion 2.
		fire(s, 97, 0);
		assertEquals(armor - 2 * damage * 90 / 100, e.armor);
		assertEquals(2, e.confusion);
		assertEquals(63, s.training);
		assertEquals("定远号锅炉中弹，军舰严重损害。", get(b, "messageText"));
		GameScreen.soundEnabled = false;
		// With sound off the sinking shot adds to no counter, so four shots give 3 fire and 2 hit
		// plays while ammo falls from 60 to 56.
		fire(s, 99);
		GameScreen.soundEnabled = true;
		assertTrue(e.isSunk());
		assertEquals("定远号弹药库爆炸了。", get(b, "messageText"));
		assertArrayEquals(new int[] { 0, 0, 1, 800 }, (int[]) get(b, "results"));
		assertEquals(68, s.training);
		assertEquals(56, s.ammo);
		assertEquals(3, fire.plays);
		assertEquals(2, hit.plays);
	}

	@Test
	public void battleEndsOnSinkingOrOnTheEscortThenDefeatClosesTheGame() {
		Battle b = battle(1);
		Ship[] a = allied(), e = enemies();
		freeze();
		// In scenario 1 the result is 0 while fighting; a[2] at 0,0 gives 1, as do all enemies at
		// state 0. a[3] at state 0 keeps 0, but a[2] at state 0 gives 2.
		assertEquals(0, b.checkBattleResult());
		place(a[2], 0, 0, 0);
		assertEquals(1, b.checkBattleResult());
		place(a[2], 3, 13, 0);
		for (int i = 0; i < 5; i++) {
			e[i].state = 0;
		}
		assertEquals(1, b.checkBattleResult());
		for (int i = 0; i < 5; i++) {
			e[i].state = 1;
		}
		a[3].state = 0;
		assertEquals(0, b.checkBattleResult());
		place(a[2], 0, 0, 0);
		assertEquals(1, b.checkBattleResult());
		place(a[2], 3, 13, 0);
		a[2].state = 0;
		assertEquals(2, b.checkBattleResult());
		a[0].state = 0;
		a[1].state = 0;
		assertEquals(2, b.checkBattleResult());
		// Closing the menu lets the battle act on the defeat: report, closing text, then title.
		thaw();
		waitFor("the report", new Cond() {
			public boolean ok() {
				return battleState() == REPORT;
			}
		});
		assertEquals("你战败了！", ((String[][]) get(b, "reportText"))[0][0]);
		pressUntil(ANY, "the closing text", new Cond() {
			public boolean ok() {
				Object text = get(Ship.map, "messageText");
				return text != null && ((String) text).startsWith("历史上");
			}
		});
		pressUntil(ANY, "the title", new Cond() {
			public boolean ok() {
				return screenState() == TITLE;
			}
		});
	}

	@Test
	public void nextShipSkipsSunkAndFinishedShips() {
		Battle b = battle(0);
		Ship[] a = allied();
		// '2' passes over a[1] at state 3; with a[0] at state 0 too, it stays on a[2].
		a[1].state = 3;
		key('2');
		assertSame(a[2], get(b, "selected"));
		key('2');
		assertSame(a[0], get(b, "selected"));
		a[0].state = 0;
		key('2');
		assertSame(a[2], get(b, "selected"));
		key('2');
		assertSame(a[2], get(b, "selected"));
	}

	@Test
	public void actionMenuSkipsDisabledItemsAndRepairsOnlyWithItsCaptain() {
		Battle b = battle(0);
		Ship[] a = allied();
		// The menu opens on item 1; UP wraps to 4 and DOWN back. With dice 0 the repair gives 700
		// + 10 + 32 = 742 and ends a[0] at state 3.
		a[0].armor = 700;
		key(SELECT);
		key(SELECT);
		assertEquals(1, Ship.selected);
		key(UP);
		assertEquals(4, Ship.selected);
		key(DOWN);
		assertEquals(1, Ship.selected);
		dice(0);
		key(SELECT);
		assertEquals(700 + 10 + 800 * 75 * 60 / 10000 * 90 * 10 / 10000, a[0].armor);
		assertEquals(3, a[0].state);
		assertSame(a[1], get(b, "selected"));
		a[1].armor = 200;
		// With alive 0 a[1]'s menu opens on item 2 instead of 1 despite its damaged armor.
		a[1].alive = 0;
		key(SELECT);
		key(SELECT);
		assertEquals(ACTIONS, battleState());
		assertEquals(2, Ship.selected);
	}

	@Test
	public void textWrapsOnTheWidthAndOnBars() {
		start();
		// Seven glyphs in a width of three glyphs plus 4 wrap into three lines, counted as
		// height+1 by measureText and height+2 by drawWrappedText; a '|' forces a break and an
		// empty string measures 0.
		Graphics g = Image.createImage(176, 220).getGraphics();
		int c = g.getFont().charWidth('国'), h = g.getFont().getHeight();
		assertEquals(0, GameScreen.measureText(g, "", 100));
		assertEquals(3 * (h + 1), GameScreen.measureText(g, "国国国国国国国", 4 + 3 * c));
		assertEquals(3 * (h + 2), GameScreen.drawWrappedText(g, "国国国国国国国", 0, 0, 4 + 3 * c, 100, 0, 0));
		assertEquals(2 * (h + 1), GameScreen.measureText(g, "国|国", 100));
		assertEquals(2 * (h + 2), GameScreen.drawWrappedText(g, "国|国", 0, 0, 100, 100, 0, 0));
	}
}
