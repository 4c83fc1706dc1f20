/*
 * Runs the game's full-screen canvas: a background thread paces frames at about frameDelay ms,
 * animates the pop-up soft-key menu and, while runState is RUNNING and the menu is closed, calls
 * updateState, which moves screenState from splash to title to play. The splash counts down 60
 * frames, then plays a tone and loads the menu graphics and a Battle, which handles the play
 * screen's logic and drawing. Key presses go first to the menu, whose choice codes drive new game,
 * help and exit. Other keys toggle sound or grid or go to the Battle. Sound and grid flags and a
 * text persist in a record store, loaded in the constructor and saved on exit.
 */
package JWar;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * screenState chooses what paint and updateState do, while runState decides whether the frame loop
 * calls updateState at all.
 */
public class GameScreen extends FullCanvas implements Runnable, CommandListener {

	/**
	 * Menu choice codes are menuCursor + 1 as returned by toggleMenu, so they must follow the
	 * order of menuItems.
	 */
	public static final int MENU_NEW_GAME = 1;

	public static final int MENU_HELP = 2;

	public static final int MENU_EXIT = 3;

	private String[] menuItems = {
		"新游戏",// 0
		"帮助",
		"退出"// 2
	};

	private String recordName = "jw";

	private Battle battle;

	private Image tileImage;

	/**
	 * A horizontal strip of square cells, each spriteSize wide; cell k is drawn by clipping to one
	 * cell and offsetting the image left by k * size (cell 4 is the arrow, cells 0 to 3 soft-key
	 * icons).
	 */
	private Image spriteSheet;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Besides these, screenState takes the value 1 as a one-frame "start new game" step between a
	 * menu choice and play.
	 */
	private final int STATE_TITLE = 0x15;

	private final int STATE_PLAY = 0x16;

	private final int STATE_SPLASH = 0x17;

	private int screenState = STATE_SPLASH;

	private int returnState;

	private short rankingIndex = 0;

	private short scrollOffset = 0;

	private boolean paused = false;

	public static boolean soundEnabled = true;

	private Command backCommand;

	private TextField nameField;

	private int rankingCount = 0;

	private int rankingPage = 0;

	private String[] rankingHeaders = {
		"昵称", "积分", "排名",
	};

	private Image titleImage = null;

	/**
	 * Splash frames left; at a 60 ms frame this is about 3.6 s, shown to the player as countdown /
	 * 6.
	 */
	private int countdown = 60;

	private Thread thread = null;

	/**
	 * The frame loop exits only on STATE_STOPPED and calls updateState only in STATE_RUNNING.
	 */
	public static final byte STATE_IDLE = 0, STATE_RUNNING = 1, STATE_PAUSED = 2, STATE_READY = 3, STATE_RESUMING = 4, STATE_STOPPED = 5;

	/**
	 * Defaults, replaced by the real canvas size in the constructor.
	 */
	public static int screenWidth = 176, screenHeight = 208;

	private byte runState = STATE_IDLE;

	/**
	 * Target milliseconds per frame; zero makes the frame loop stop after its first pass.
	 */
	private int frameDelay = 0;

	/**
	 * While set, the frame loop only polls every 10 ms, so nothing updates or repaints.
	 */
	private boolean hidden = false;

	private CatMID midlet;

	/**
	 * menuHeight stays 0 until layoutMenu runs, which disables all menu key handling and menu
	 * repaints.
	 */
	private int menuX, menuY, menuWidth, menuHeight, spriteSize;

	/**
	 * processKey returns ACTION_NONE when a key is not taken by the menu and -1 when the open menu
	 * swallowed it.
	 */
	final static int ACTION_NONE = 0, ACTION_CONFIRM = 1, ACTION_CANCEL = 2, ACTION_UP = 3, ACTION_DOWN = 4;

	private int lineHeight;

	private int menuCursor = 0;
	/**
	 * One 9-frame cycle that pushes the selection arrows outward by up to 4 px and back.
	 */
	private int[] shakeOffsets = {
			0, -1, -2, -3, -4, -3, -2, -1, 0
	};
	private int shakeIndex = 0;

	private boolean menuOpen = false;

	private boolean showSpecial = true;

	/**
	 * Set on every menu toggle so the next repaint covers the whole screen, erasing or drawing the
	 * menu and corner icons; otherwise only the menu rectangle is refreshed.
	 */
	private boolean fullRepaint = true;

	void repaintMenu() {
		if (fullRepaint) {
			repaint(0, 0, screenWidth, screenHeight);
			fullRepaint = false;
		} else {
			repaint(menuX, menuY, menuWidth, menuHeight);
		}
	}

	/**
	 * Needs spriteSheet loaded. Width is the widest label plus room for an arrow and 8 px gap on
	 * each side; e.g. label 36, sprite 12 gives 36 + 40 + 2 = 78, so menuX = (176 - 78) >> 1 = 49.
	 */
	private void layoutMenu() {
		spriteSize = spriteSheet.getHeight();
		int maxWidth = 0;
		for (int idx = 0; idx < menuItems.length; idx++) {
			int textWidth = (menuItems[idx].length() > 0 ? font.stringWidth(menuItems[idx]) : 0);
			if (maxWidth < textWidth) {
				maxWidth = textWidth;
			}
		}

		menuWidth = maxWidth + ((spriteSize + 8) << 1) + 2;
		lineHeight = font.getHeight() + 6;
		menuHeight = lineHeight * menuItems.length + 4;
		// Subtraction binds tighter than the shift, so this centres just like the next line.
		menuX = screenWidth - menuWidth >> 1;
		menuY = (screenHeight - menuHeight) >> 1;
	}

	/**
	 * Closing returns the choice code (cursor + 1); opening returns -1. The cursor keeps its place
	 * between openings.
	 */
	private int toggleMenu() {
		fullRepaint = true;
		if (menuOpen) {
			menuOpen = false;
			return menuCursor + 1;
		}
		menuOpen = true;
		return -1;
	}

	private void moveCursorUp() {
		menuCursor--;
		if (menuCursor < 0) {
			menuCursor = menuItems.length - 1;
		}
	}

	private void moveCursorDown() {
		menuCursor++;
		if (menuCursor >= menuItems.length) {
			menuCursor = 0;
		}
	}

	private void advanceShake() {
		if (!menuOpen) {
			return;
		}
		if (shakeIndex + 1 < shakeOffsets.length) {
			shakeIndex++;
		} else {
			shakeIndex = 0;
		}
	}

	// Raw Nokia key codes: -1 up, -2 down, -6 left soft key, -7 right soft key
	private int handleKey(int key) {
		// Returns -1 if the open menu consumed the key, 0 if not, or a choice code when the menu
		// closes on a selection.
		switch (key) {
		case -2:
			if (menuOpen) {
				moveCursorDown();
				return -1;
			}
			break;
		case -1:
			if (menuOpen) {
				moveCursorUp();
				return -1;
			}
			break;
		case -10:
			if (menuOpen) {
				return toggleMenu();
			}
			break;
		// The right soft key closes the menu without choosing, discarding toggleMenu's code.
		case -7:
			if (menuOpen) {
				toggleMenu();
				return -1;
			}
			break;
		// The left soft key toggles either way, so pressing it on an open menu also selects the
		// current item.
		case -6:
			return toggleMenu();
		}
		// With the menu open every other key is swallowed.
		return menuOpen ? -1 : 0;
	}

	/**
	 * variant is runState during play and 0 on the title. Closed, it draws only corner icons (left
	 * cell 2; right cell 0, or cell 3 when running and showSpecial). Open, it draws cell 0 at
	 * left, cell 1 at right unless variant is 0, then the item list.
	 */
	private void drawMenu(Graphics graphics, int variant) {
		int size = spriteSize;
		int right = screenWidth - size;
		int top = screenHeight - size;
		if (!menuOpen) {
			graphics.setClip(1, top, size, size);
			graphics.drawImage(spriteSheet, 1 - ((spriteSize << 1)), top,
					Graphics.LEFT | Graphics.TOP);
			graphics.setClip(right, top, size, size);
			switch (variant) {
			case 0:
			case 2:
				graphics.drawImage(spriteSheet, right - 0 * size, top,
						Graphics.LEFT | Graphics.TOP);
				break;
			case 1:
				if (showSpecial) {
					graphics.drawImage(spriteSheet, right - 3 * size, top,
							Graphics.LEFT | Graphics.TOP);
				}
				break;
			}
			// Reset the clip so later drawing is not confined to the icon cell.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		graphics.setClip(1, top, size, size);
		graphics.drawImage(spriteSheet, 1 - 0 * size, top,
				Graphics.LEFT | Graphics.TOP);
		if (variant != 0) {
			graphics.setClip(right, top, size, size);
			graphics.drawImage(spriteSheet, right - (1 * size), top, Graphics.LEFT | Graphics.TOP);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x3F3F3F);
		graphics.fillRect(menuX + 2, menuY + 2, menuWidth - 2, menuHeight - 2);
		graphics.setColor(0x000000);
		graphics.drawRect(menuX, menuY, menuWidth - 3, menuHeight - 3);
		int innerX = menuX + 1;
		int innerY = menuY + 1;
		graphics.setFont(font);
		for (int idx = 0; idx < menuItems.length; idx++) {
			drawMenuItem(innerX, innerY, menuWidth - 4, lineHeight, graphics, idx == menuCursor,
					menuItems[idx]);
			innerY += lineHeight;
		}
	}

	private void drawMenuItem(int x, int y, int w, int h, Graphics graphics, boolean selected,
			String text) {
		// A selected item gets red text and the flat, unbevelled panel.
		drawPanel(x, y, w, h, graphics, text, selected ? 0xff0000 : 0x000000, selected);
		if (selected) {
			int textWidth = font.stringWidth(text);
			// The left arrow sits 2 px before the centred text and the right one 2 px after; e.g.
			// x 50, w 74, text 36, sprite 12 puts them at 55 + offset and 107 - offset.
			int arrowLeftX = x + (w - textWidth >> 1) - spriteSize - 2 + shakeOffsets[shakeIndex];
			int arrowY = y + (h >> 1) - (spriteSize >> 1);
			graphics.setClip(arrowLeftX, arrowY, spriteSize, spriteSize);
			graphics.drawImage(spriteSheet, arrowLeftX - (spriteSize << 2), arrowY,
					Graphics.LEFT | Graphics.TOP);
			int arrowRightX = x + (w - textWidth >> 1) + textWidth + 2 - shakeOffsets[shakeIndex];
			graphics.setClip(arrowRightX, arrowY, spriteSize, spriteSize);
			graphics.drawImage(spriteSheet, arrowRightX - (spriteSize << 2), arrowY,
					Graphics.LEFT | Graphics.TOP);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * True when painting was clipped to the menu origin, as a partial repaint from repaintMenu
	 * produces.
	 */
	boolean isMenuClip(final Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		if (clipX == menuX && clipY == menuY) {
			return true;
		}
		return false;
	}

	void showScreen(Displayable newScreen) {
		Display.getDisplay(midlet).setCurrent(newScreen);
	}

	public void run() {
		long startTime = System.currentTimeMillis();
		while (runState != STATE_STOPPED) {
			try {
				if (hidden) {
					Thread.sleep(10);
				} else {
					// An open menu is animated every frame and freezes game updates; a closed menu
					// only needs its one pending full repaint.
					if (menuHeight > 0) {
						if (menuOpen) {
							advanceShake();
							repaintMenu();
						} else if (fullRepaint) {
							repaintMenu();
						}
					}
					if (!(menuHeight > 0) || !menuOpen) {
						// Outside RUNNING the loop just sleeps and skips frame pacing.
						if (runState != STATE_RUNNING) {
							if (frameDelay > 0) {
								Thread.sleep(frameDelay);
								continue;
							}
							Thread.sleep(50L);
							continue;
						}
						updateState();
					}
					// Sleeps the rest of the frame; e.g. 60 ms frame and a 25 ms update sleeps 35
					// ms.
					if (frameDelay > 0) {
						long now = System.currentTimeMillis();
						if (now - startTime < frameDelay) {
							Thread.sleep(frameDelay - (now - startTime));
						}
						startTime = System.currentTimeMillis();
					} else {
						runState = STATE_STOPPED;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		thread = null;
	}

	/**
	 * Only IDLE may move to RUNNING.
	 */
	private boolean beginRun() {
		if (runState != STATE_IDLE) {
			return false;
		}
		runState = STATE_RUNNING;
		return true;
	}

	/**
	 * Before layoutMenu the menu takes no keys, so every key is reported unconsumed.
	 */
	private int processKey(int key) {
		if (menuHeight <= 0) {
			return 0;
		}
		return handleKey(key);
	}

	/**
	 * Reports whether runState may move to target; targets not listed are always allowed.
	 */
	private boolean canTransition(byte target) {
		switch (target) {
		case STATE_IDLE:
			if (runState != STATE_RUNNING && runState != STATE_PAUSED) {
				return false;
			}
			break;
		case STATE_PAUSED:
			if (runState != STATE_RUNNING) {
				return false;
			}
			break;
		case STATE_READY:
			if (runState != STATE_IDLE) {
				return false;
			}
			break;
		case STATE_RESUMING:
			if (runState != STATE_PAUSED) {
				return false;
			}
			break;
		}
		return true;
	}

	private boolean resume() {
		if (runState != STATE_PAUSED) {
			return false;
		}
		runState = STATE_RUNNING;
		return true;
	}

	private boolean reset() {
		if (runState == STATE_IDLE) {
			return false;
		}
		runState = STATE_IDLE;
		return true;
	}

	private boolean pause() {
		if (runState != STATE_RUNNING) {
			return false;
		}
		runState = STATE_PAUSED;
		return true;
	}

	/**
	 * The loop notices STOPPED at its next check and ends.
	 */
	void terminate() {
		runState = STATE_STOPPED;
		thread = null;
	}

	/**
	 * Same effect as hideNotify; showNotify clears it once this canvas is shown again.
	 */
	private void suspend() {
		hidden = true;
	}

	protected void hideNotify() {
		hidden = true;
	}

	protected void showNotify() {
		hidden = false;
	}

	/**
	 * Called each splash frame. While counting down it decrements and repaints, swapping in the
	 * second title image on reaching 0; the following frame plays the start tone and builds the
	 * game screen.
	 */
	private void playStartSound() {
		if (countdown > 0) {
			try {
				countdown--;
				if (countdown == 0) {
					titleImage = Image.createImage("/st.png");
				}
				repaint();
			} catch (Exception ex) {
			}
			return;
		}
		// Byte data handed to Sound as FORMAT_TONE.
		byte[] soundData = { 2, 74, 58, 64, 4, 0, 49, 38, 70, 36, 98, 69, -92, 32, -125, 13, 33, 4,
				-107, -119, 88, -107, 105, 8, 17, 105, 8, 17, -119, 88, -104, 105, 8, 24, 105, 8, 22, -119, 88, -109,
				72, 0, };
		Sound sound = new Sound(soundData, Sound.FORMAT_TONE);
		sound.setGain(240);
		if (soundEnabled)
			sound.play(1);
		initGameScreen();
	}

	/**
	 * White background during the countdown, purple-grey while loading; the prompt shows countdown
	 * / 6, e.g. 35 shows 5.
	 */
	private void drawLoading(Graphics graphics) {
		int w = screenWidth, h = screenHeight;
		if (titleImage == null) {
			return;
		}
		if (countdown <= 0) {
			graphics.setColor(0xb3a8ca);
		} else {
			graphics.setColor(0xffffff);
		}
		graphics.fillRect(0, 0, w, h);
		graphics.drawImage(titleImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int textY = font.getHeight() + 5;
		if (countdown <= 0) {
			drawText("载入中，请等待....", 4, h - textY, graphics, 0x000000, 0xffffff);
		} else {
			drawText(new StringBuffer("按键继续(").append(countdown / 6).append(")").toString(), 4,
					h - textY, graphics, 0x000000, 0xffffff);
		}
		// For the first 20 frames a black overlay fades out; its alpha is (countdown - 40) * 256 /
		// 20 in the top byte, e.g. 50 gives 128, half transparent.
		if (countdown > 40) {
			DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[] { 0, w, w, 0 }, 0,
					new int[] { 0, 0, h, h }, 0, 4, (countdown - 40) * 256 / 20 << 24);
		}
	}

	/**
	 * Loads saved settings first, then starts the loop thread before beginRun, so the thread may
	 * briefly see IDLE and sleep. Any failure is silently ignored.
	 */
	public GameScreen(CatMID midlet) {
		try {
			screenWidth = getWidth();
			screenHeight = getHeight();
			loadRecords();
			frameDelay = 60;
			titleImage = Image.createImage("/mt.png");
			this.midlet = midlet;
			thread = new Thread(this);
			thread.start();
			beginRun();
		} catch (Exception ex) {
		}
	}

	void repaintNow() {
		repaint(0, 0, screenWidth, screenHeight);
		// Blocks until the pending repaint has been painted.
		serviceRepaints();
	}

	private void initGameScreen() {
		try {
			tileImage = Image.createImage("/mbk.png");
			spriteSheet = Image.createImage("/mmm.png");
			// layoutMenu must follow loading spriteSheet, since it reads the sheet's height.
			layoutMenu();
			battle = new Battle(font, this);
			screenState = STATE_TITLE;
		} catch (Exception ex) {
		}
	}

	protected void updateState() {
		try {
			switch (screenState) {
			case STATE_SPLASH:
				playStartSound();
				break;
			// The one-frame new-game state set from keyPressed: reset the battle, then play.
			case 1:
				battle.reset();
				repaint();
				screenState = STATE_PLAY;
				break;
			case STATE_TITLE:
				// On the title the menu is reopened whenever it closes, so it stays shown there.
				if (!menuOpen) {
					// left soft key opens the menu
					processKey(-6);
				}
				break;
			case STATE_PLAY:
				// Battle.update returning true sends the game back to the title.
				if (battle.update()) {
					screenState = STATE_TITLE;
				}
				break;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	protected void paint(Graphics graphics) {
		graphics.setFont(font);
		switch (screenState) {
		case STATE_SPLASH:
			drawLoading(graphics);
			break;
		case STATE_PLAY:
			battle.paint(graphics);
			// While the battle is busy the menu and corner icons are not drawn, matching
			// keyPressed ignoring the menu then.
			if (!battle.isBusy()) {
				drawMenu(graphics, runState);
			}
			break;
		case STATE_TITLE:
			graphics.setColor(0xb3a8ca);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			drawMenu(graphics, 0);
			break;
		default:
			break;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		// Any command, i.e. the help form's only one, returns to this canvas, whose showNotify
		// resumes the loop.
		showScreen(this);
	}

	private void showHelp() {
		// Stops the loop updating while the form is in front.
		suspend();
		Form form = new Form("帮助");
		form.append(new StringItem("",
				"【描述】\n"
						+ "清光绪二十年春，清朝的保护国朝鲜爆发‘东学党’起义，清政府应朝鲜要求派兵入朝协助镇压，日本不请自来借机出兵朝鲜，成立了傀儡政权，并强令伪政府“授权”日本驱逐清军。七月初一清政府对日宣战，这一年是干支甲午年，我国称甲午战争……\n"
						+ "【规则】\n"
						+ "本游戏为回合制战棋类游戏。每一关都有特定的胜利条件，满足条件后方可过关。在越往后的关卡中，船的数量越多。控制本方军舰移动和开炮，攻击敌舰。一方所有军舰完成移动和攻击后，换由对方移动和攻击。不同类型的舰艇在攻击方向、射程等的方面是不同的。\n"
						+ "【操作】\n"
						+ "左功能键弹出游戏菜单。方向键移动光标。当把光标放到本方舰艇上时，按一下右功能键，出现各个方向的箭头，方向键控制舰艇的运动方向（以舰首的视角为准）。若连续按两下右功能键会弹出一些选项，您可以再按右功能键确定您的选择。当把光标放到敌方舰艇上，此时按右功能键弹出该舰艇的详细信息，上、下键翻页。当把光标移到舰艇以外的地方，按右功能键会弹出一些选项，再按右功能键确定选择。\n"
						+ "【提示】\n"
						+ "要充分查看舰艇的详细信息，知己知彼才能百战百胜。还有一些小窍门玩家要多多体会哦。游戏中还会发生一些意想不到的事情。如果玩家觉得这款游戏不错，请推荐给您的朋友。\n"
						+ "【客服】\n" + "电话：000-00000000。E-MAIL：service@support.example"));
		form.setCommandListener(this);
		form.addCommand(new Command("了解", Command.CANCEL, 1));
		showScreen(form);
	}

	protected void keyPressed(int keyCode) {
		switch (screenState) {
		// On the title the right soft key does nothing; other keys fall through to default.
		case STATE_TITLE:
			// right soft key is ignored on the title screen
			if (keyCode == -7) {
				return;
			}
		default:
			// While the battle is busy the menu gets no keys and the key goes straight to the
			// checks below.
			int result = screenState == STATE_PLAY && battle.isBusy() ? ACTION_NONE
					: processKey(keyCode);
			switch (result) {
			case MENU_NEW_GAME:
				screenState = 1;
				// Leaves PAUSED for RUNNING so updateState runs and picks up the new-game state.
				resume();
				return;
			case MENU_HELP:
				showHelp();
				return;
			case MENU_EXIT:
				// Settings are saved before the loop is stopped and the app shut down.
				saveRecords();
				terminate();
				CatMID.shutdown();
				return;
			}
			if (result != ACTION_NONE) {
				return;
			}
			if (keyCode == KEY_POUND) { // #
				soundEnabled = !soundEnabled;
			} else if (keyCode == KEY_STAR) { // *
				Battle.showGrid = !Battle.showGrid;
			} else {
				battle.setPendingKey(keyCode);
			}
			break;
		case STATE_SPLASH:
			// Any key cuts the splash countdown to its last frame.
			if (countdown > 1) {
				countdown = 1;
			}
			break;
		}
	}

	static void drawText(String text, int x, int y, Graphics g, int color, int bg) {
		// A non-zero bg first draws a 1 px shadow down-right; black (0) means no shadow.
		if (bg != 0) {
			g.setColor(bg);
			g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Counts lines with the same wrapping as drawWrappedText: '|' forces a break and is dropped,
	 * and a line ends when the next char plus a 4 px margin exceeds width. E.g. width 40, 8 px
	 * chars gives 4 per line.
	 */
	static int measureText(Graphics graphics, String text, int width) {
		if (text == null || text.length() <= 0) {
			return 0;
		}
		int offset;
		int charWidth;
		int lines = 0;
		Font graphicsFont = graphics.getFont();
		// Line pitch here is font height + 1, while drawWrappedText advances by height + 2.
		int lineHeight = graphicsFont.getHeight() + 1;
		while (text.length() > 0) {
			offset = 0;
			for (int lineWidth = 0; lineWidth < width && offset < text.length();) {
				char ch0 = text.charAt(offset);
				if (ch0 == '|') {
					++offset;
					break;
				}
				charWidth = graphicsFont.charWidth(ch0);
				if (lineWidth + charWidth + 4 > width) {
					break;
				}
				lineWidth += charWidth;
				++offset;
			}
			text = text.substring(offset);
			lines++;
		}
		return lines * lineHeight;
	}

	/**
	 * Centres a rough line estimate vertically, stringWidth / (w - 4) + 1, clamped to start at
	 * least 2 px below y, and centres each wrapped line horizontally; returns lines times (height
	 * + 2).
	 */
	static int drawWrappedText(Graphics graphics, String text, int x, int y, int w, int h, int fg,
			int bg) {
		if (text == null) {
			return 0;
		}
		int j;
		int charWidth;
		int lines = 0;
		Font graphicsFont = graphics.getFont();
		int lineHeight = graphicsFont.getHeight() + 2;
		if (text != null && text.length() > 0) {
			int lineCount = graphicsFont.stringWidth(text) / (w - 4) + 1;
			// Shift binds after subtraction: e.g. h 18, two 12 px lines gives (18 - 26) >> 1 = -4,
			// then clamped to y + 2.
			int lineY = y + (h - (graphicsFont.getHeight() + 1) * lineCount >> 1);
			if (lineY < y + 2) {
				lineY = y + 2;
			}
			while (text.length() > 0) {
				String line = "";
				j = 0;
				int lineWidth = 0;
				for (; lineWidth < w && j < text.length();) {
					char ch0 = text.charAt(j);
					if (ch0 == '|') {
						++j;
						break;
					}
					charWidth = graphicsFont.charWidth(ch0);
					if (lineWidth + charWidth + 4 > w) {
						break;
					}
					lineWidth += charWidth;
					line += ch0;
					++j;
				}
				text = text.substring(j);
				drawText(line, x + (w - lineWidth >> 1), lineY, graphics, fg, bg);
				lineY += lineHeight;
				lines++;
			}
		}
		return lines * lineHeight;
	}

	protected void delay(int delay) {
		try {
			Thread.sleep(delay);
		} catch (Exception ex) {
		}
	}

	/**
	 * Tiles tileImage with 1 px gaps over a base colour, clipped to the panel, draws a black frame
	 * just outside it and centred text, then a raised bevel (light top-left, dark bottom-right)
	 * unless pressed.
	 */
	void drawPanel(int x, int y, int w, int h, Graphics g, String text, int col, boolean pressed) {
		g.setColor(218, 172, 154);
		g.fillRect(x, y, w, h);
		g.setClip(x, y, w, h);
		int tileW = tileImage.getWidth() + 1;
		int tileH = tileImage.getHeight() + 1;
		int right = x + w;
		int bottom = y + h;
		for (int ty = y; ty < bottom; ty += tileH) {
			for (int tx = x; tx < right; tx += tileW) {
				g.drawImage(tileImage, tx, ty, Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		drawWrappedText(g, text, x, y, w, h, col, 0xffffff);
		if (!pressed) {
			g.setColor(255, 230, 230);
			g.drawLine(x, y + 1, x, y + h - 2);
			g.drawLine(x + 1, y, x + w - 2, y);
			g.setColor(120, 90, 90);
			g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
			g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
		}
	}

	/**
	 * Down stops once the last row is visible: e.g. height 208, 14 px rows fit (208 - 14 - 3) / 14
	 * = 13, so 20 rows allow offset up to 7. Any other key returns to returnState.
	 */
	protected void scrollRankings(int key) {
		switch (key) {
		case -2: // down
			int lineH = font.getHeight() + 1;
			int visible = rankingCount - (screenHeight - lineH - 3) / lineH;
			if (scrollOffset < visible) {
				scrollOffset++;
				repaint();
			}
			break;
		case -1: // up
			if (scrollOffset > 0) {
				scrollOffset--;
			}
			repaint();
			break;
		default:
			screenState = returnState;
			repaint();
		}
	}

	/**
	 * Creates the store if absent and reads only the first non-empty record. The field order must
	 * match saveRecords, and a short record keeps whatever was read before the failure.
	 */
	void loadRecords() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordName, true);
			// Record IDs start at 1.
			for (int idx = 1; idx < rs.getNextRecordID(); idx++) {
				if (rs.getRecordSize(idx) > 0) {
					byte[] data = rs.getRecord(idx);
					if (data == null) {
						continue;
					}
					ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
					DataInputStream dis = new DataInputStream(bais);
					try {
						soundEnabled = dis.readBoolean();
						Battle.showGrid = dis.readBoolean();
						Battle.blankText = dis.readUTF();
					} catch (Exception ex) {
					}
					dis.close();
					break;
				}
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	void saveRecords() {
		RecordStore rs = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			try {
				dos.writeBoolean(soundEnabled);
				dos.writeBoolean(Battle.showGrid);
				dos.writeUTF(Battle.blankText);
				// Deleting the whole store leaves the new record as the only one, which
				// loadRecords finds first; on first save there is no store, and the ignored
				// exception lets the write go on.
				RecordStore.deleteRecordStore(recordName);
			} catch (Exception ex1) {
			}
			dos.close();
			byte[] data = baos.toByteArray();
			rs = RecordStore.openRecordStore(recordName, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex2) {
		}
	}
}
