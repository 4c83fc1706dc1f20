/*
 * Runs one naval battle session on a tile map: opening text, scenario menu, scripted briefing, the
 * player's per-ship turns, the enemy turn, victory checks and the end report. update() is called
 * once per tick, dispatches on the state field and consumes the key stored by setPendingKey, while
 * paint() draws whatever the same state calls for, so both must agree on every state value.
 * loadScenario unpacks a bit-packed map into two fixed pools of twelve Ship objects, and the
 * constructor points the static Ship.map at this object. Dialogue, report and scrolling text run
 * as blocking loops that repaint, sleep and poll pendingKey. The frame counter is reused as an
 * animation tick, a menu sprite step and the report slide offset.
 */
package JWar;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 海战地图、剧情对话与回合流程。

public class Battle {

	/**
	 * When true, drawMap outlines each drawn tile with a grid line; being static, the setting is
	 * shared by every Battle.
	 */
	static boolean showGrid = true;

	/**
	 * Terrain types stored in column 2 of tileTable; they also index terrainColors, and canMoveTo
	 * treats only typeSea as navigable.
	 */
	final int typeSea = 0;
	final int typeCoast = 1;
	final int typeLand = 2;

	final int typeReef = 3;

	/**
	 * Edge length in pixels of one map cell; it converts cells to pixels in centerCamera,
	 * cellToPixel and drawMap, and scales the overview's viewport rectangle.
	 */
	final int tileSize = 20;

	/**
	 * Indexed by terrain type: sea, coast, land, reef. drawOverview fills the whole minimap with
	 * entry 0 and then paints only cells whose type is above zero.
	 */
	static int[] terrainColors = { 0x6196ac, 0x658438, 0x42761f, 0x625f41, };

	/**
	 * Indexed by the low byte of a map cell. Each row gives the tile's position in the map strip
	 * image, a rotation in degrees handled by drawTile, and a terrain type. Example: cell 0x001B
	 * gives index 27, tile 9 unrotated, typeReef, which blocks movement; 0x0012 gives index 18,
	 * tile 6 at 0 degrees, coast.
	 */
	private int[][] tileTable = {
			// 每项：图块序号、旋转角度、地形类型
			{ 0, 0, typeSea },
			{ 1, 0, typeSea },
			{ 2, 0, typeCoast },
			{ 2, 90, typeCoast },
			{ 2, 180, typeCoast },
			{ 2, 270, typeCoast },
			{ 3, 0, typeCoast },
			{ 3, 90, typeCoast },
			{ 3, 180, typeCoast },
			{ 3, 270, typeCoast },
			{ 4, 0, typeCoast },
			{ 4, 90, typeCoast },
			{ 4, 180, typeCoast },
			{ 4, 270, typeCoast },
			{ 5, 0, typeCoast },
			{ 5, 90, typeCoast },
			{ 5, 180, typeCoast },
			{ 5, 270, typeCoast },
			{ 6, 0, typeCoast },
			{ 6, 90, typeCoast },
			{ 6, 180, typeCoast },
			{ 6, 270, typeCoast },
			{ 7, 0, typeCoast },
			{ 7, 90, typeCoast },
			{ 7, 180, typeCoast },
			{ 7, 270, typeCoast },
			{ 8, 0, typeLand },
			{ 9, 0, typeReef },
	};
	
	/**
	 * Each rectangle is x, y, width, height inside the objects image; rows with six values add an
	 * anchor point, otherwise drawSpriteRect centers the sprite on the given point. Index 5 is
	 * drawn on the target cell, and dialogue lines pick indices 2 to 5 through their second
	 * letter.
	 */
	private int[][] spriteRects = {
			// 地图光标（两帧）
			{ 126, 0, 20, 20 }, // 0
			{ 126, 19, 20, 20 }, // 1
			// 对话头像
			{ 106, 0, 20, 18, 0, 0 }, // 2
			{ 106, 18, 20, 18, 0, 0 }, // 3
			{ 106, 36, 20, 18, 0, 0 }, // 4
			// 标记
			{ 105, 72, 16, 16, 0, 0 }, // 5 目标
			// 非光标状态下的光标（两帧）
			{ 126, 39, 20, 20 }, // 6
			{ 126, 58, 20, 20 }, // 7
	};

	protected Random random = new Random();

	private Font font;

	/**
	 * cameraX and cameraY are pixel offsets added to every tile position, set by centerCamera;
	 * mapWidth and mapHeight are the current map size in pixels, filled by loadScenario before its
	 * first centerCamera call.
	 */
	private int cameraX, cameraY, mapWidth, mapHeight;

	/**
	 * Visible tile range recomputed by centerCamera; first values are inclusive and last values
	 * exclusive when drawMap loops over them.
	 */
	private int firstCol, firstRow;
	private int lastCol, lastRow;
	private int cursorCol, cursorRow;
	
	/**
	 * Shared counter: update cycles it 0 to 8 for the cursor blink, handleScenarioMenu steps it
	 * for the menu marker, and checkVictory loads it with a slide offset that handleReport counts
	 * down to zero.
	 */
	private int frame;
	
	/**
	 * Cell of the map's category-2 marker; targetCol of -1 means the scenario has none and paint
	 * skips the marker.
	 */
	private int targetCol, targetRow;
	
	/**
	 * Number of slots in use in alliedShips and enemyShips; every loop over ships stops at these
	 * counts, except reset, which walks the full arrays.
	 */
	private int alliedCount;
	private int enemyCount;
	
	/**
	 * Last key code delivered by setPendingKey, 0 meaning none; handlers read it and set it back
	 * to 0, and the blocking loops poll it to cut their waits short.
	 */
	private int pendingKey = 0;
	
	/**
	 * The current scenario's map, pointing at an entry of maps; each cell packs terrain and
	 * placement bits as described on maps.
	 */
	private int[][] tileMap;

	private Ship[] alliedShips;
	private Ship[] enemyShips;
	
	/**
	 * messageText is the text being shown; messageY is its top edge while scrolling; messageHeight
	 * is the wrapped height recorded by drawStartScreen, which scrollMessageOut uses to know when
	 * the text has fully left the screen.
	 */
	private String messageText = null;
	private int messageY = 0;
	private int messageHeight = 0;
	/**
	 * Set by showMessage from the dialogue prefix: side 0 centers the box on screen, any other
	 * value puts a full-width box at the top; spriteIndex selects the portrait in spriteRects.
	 */
	private int side;
	private int spriteIndex;

	/**
	 * Values of state. update and paint both switch on them, and isBusy lists the ones that block
	 * normal input.
	 */
	private final int stateOpening = 0;
	private final int stateBriefing = 1;
	private final int stateCursor = 2;
	private final int stateMove = 3;
	private final int stateActions = 4;
	private final int stateShipInfo = 5;
	private final int stateSystemMenu = 6;
	private final int stateOverview = 7;
	private final int stateEnemyTurn = 8;
	private final int stateTarget = 9;
	private final int stateScenarios = 10;
	private final int stateReport = 11;
	private final int stateResults = 12;

	private int state;

	/**
	 * The ship under the cursor, or null over an empty cell; during the enemy turn it points to
	 * the enemy ship acting, so paint shows that ship's info.
	 */
	private Ship selected;

	private GameScreen screen;
	
	public static String blankText = "";
	
	private Image mapImage;
	private Image objectsImage;
	
	private int turnCounter;
	private int scenario;
	
	private boolean battleOver;
	private boolean messageVisible;
	
	// 音效
	private Sound sfxFire;
	private Sound sfxHit;
	private Sound sfxAlarm;
	
	// 音色
	byte[] cannonTone = {
			2,74,58,64,4,0,21,28,78,-124,32,66,-120,49,66,16,33,68,-106,-96,0
	};
	byte[] splashTone = {
			2,74,58,64,4,0,17,38,70,36,98,70,-124,32,66,-120,35,0,0
	};
	byte[] alarmTone = {
			2,74,58,64,4,0,17,28,-126,44,39,2,-112,45,3,16,55,0,0 
	};
	
	/**
	 * Starts the cannon effect once, but only when sound is enabled and none of the three effects
	 * is playing, so these effects never overlap; a request made while another plays is dropped,
	 * not queued.
	 */
	void playFire() {
		if (!GameScreen.soundEnabled)
			return;
		if (sfxFire.getState() == Sound.SOUND_PLAYING)
			return;
		if (sfxHit.getState() == Sound.SOUND_PLAYING)
			return;
		if (sfxAlarm.getState() == Sound.SOUND_PLAYING)
			return;
		sfxFire.setGain(240);
		sfxFire.play(1);
	}

	/**
	 * Same guard as playFire, for the hit effect.
	 */
	void playHit() {
		if (!GameScreen.soundEnabled)
			return;
		if (sfxFire.getState() == Sound.SOUND_PLAYING)
			return;
		if (sfxHit.getState() == Sound.SOUND_PLAYING)
			return;
		if (sfxAlarm.getState() == Sound.SOUND_PLAYING)
			return;
		sfxHit.setGain(240);
		sfxHit.play(1);
	}

	/**
	 * Same guard again, for the alarm that update plays when the enemy turn begins.
	 */
	void playAlarm() {
		if (!GameScreen.soundEnabled)
			return;
		if (sfxFire.getState() == Sound.SOUND_PLAYING)
			return;
		if (sfxHit.getState() == Sound.SOUND_PLAYING)
			return;
		if (sfxAlarm.getState() == Sound.SOUND_PLAYING)
			return;
		sfxAlarm.setGain(240);
		sfxAlarm.play(1);
	}
	
	int getTurnCounter() {
		return turnCounter;
	}

	
	/**
	 * Returns the battle to the opening text: all twelve slots of each side are deactivated, the
	 * target is cleared and the scenario index goes back to the first battle. alliedCount and
	 * enemyCount are left as they are, since loadScenario sets them again.
	 */
	void reset() {
		messageVisible = false;
		for (int i = 0; i < alliedShips.length; i++) {
			alliedShips[i].deactivate();
		}
		// 重置敌方船只。
		for (int i = 0; i < enemyShips.length; i++) {
			enemyShips[i].deactivate();
		}
		// 重置参数。
		targetCol = -1;
		frame = 0;
		
		turnCounter = 0;
		battleOver = false;
		scenario = 0;
		pendingKey = 0;
		state = stateOpening;
	}
	
	// 文字向上滚入屏幕，停留片刻后滚出。
	private void scrollMessageOut() {
		// Scrolls messageText up from messageY until its top reaches 0 or above, waits, then
		// scrolls it off the top. Entry speed starts at an eighth of the screen height per 20 ms
		// step and slows by 1 down to 4; exit speed starts at 4 and grows to 16. Each repaintNow
		// runs drawStartScreen, which refreshes messageHeight, so the exit loop ends only once the
		// text's full height has passed above the top edge.
		if (messageText == null)
			return;
		final int step = font.getHeight();
		int speed = GameScreen.screenHeight / 8;
		while (messageY > 0) {
			messageY -= speed;
			if (speed > 4)
				speed--;
			screen.repaintNow();
			screen.delay(20);
		}
		// 等待按键，最多约 4 秒。
		for (int i = 0; i < 40; i++) {
			// Up to 40 waits of 100 ms; any key is consumed and ends the pause early.
			screen.delay(100);
			if (pendingKey != 0) {
				pendingKey = 0;
				break;
			}
		}
		speed = 4;
		while (messageY > -messageHeight) {
			messageY -= speed;
			if (speed < 16)
				speed++;
			screen.repaintNow();
			screen.delay(20);
		}
		messageText = null;
	}
	
	/**
	 * Plays each script line in order with six blink steps per line, then recenters on the cursor,
	 * because speaker lines move the camera to the ship speaking. A key pressed after the last
	 * line is discarded.
	 */
	private void showMessages(String[] buf) {
		for (int i = 0; i < buf.length; i++) {
			showMessage(buf[i], 6);
		}
		// 居中显示。
		centerCamera(cursorCol, cursorRow);
		pendingKey = 0;
	}

	// 显示一条对话。前三个字母依次为：显示位置、头像、关联舰船序号。
	void showMessage(String text, int blinkCount) {
		// Each line starts with three letters read relative to 'A': side, portrait (plus 2 to
		// index spriteRects) and ship slot. Example "BAB..." gives side 1, portrait 2, allied slot
		// 1, so the camera jumps to that ship; "BBE..." gives portrait 3 and enemy slot 4;
		// "ADA..." gives side 0 and portrait 5 with no speaker, a centered box.
		pendingKey = 0;
		messageVisible = true;
		side = text.charAt(0) - 'A';
		spriteIndex = text.charAt(1) - 'A' + 2;
		int index = text.charAt(2) - 'A';
		Ship speaker = null;
		if (side == 1) {
			switch (spriteIndex) {
			case 2:
				speaker = alliedShips[index];
				centerCamera(speaker.col, speaker.row);
				break;
			case 3:
			case 4:
				speaker = enemyShips[index];
				centerCamera(speaker.col, speaker.row);
				break;
			case 5:
				// 显示目标位置。
				centerCamera(targetCol, targetRow);
				// Portrait 5 only recenters on the target; forcing side to 0 shows the condition
				// text in a centered box instead of the top bar.
				side = 0;
				break;
			default:
				break;
			}
		}
		messageText = text.substring(3, text.length());
		// 发言的舰船闪烁，按键可跳过。
		for (int i = 0; i < blinkCount; i++) {
			// Even steps show the speaker and odd steps hide it, so blinkCount 6 flashes it three
			// times over about 1.2 s at 200 ms per step; a key press breaks out early.
			if (speaker != null) {
				speaker.setVisible(i % 2 == 0);
			}
			screen.repaintNow();
			screen.delay(200);
			if (pendingKey != 0) {
				pendingKey = 0;
				break;
			}
		}
		// The box is hidden and the speaker shown again afterwards, so a break on a hidden step
		// never leaves the ship invisible.
		messageVisible = false;
		if (speaker != null) {
			speaker.setVisible(true);
		}
	}
	

	// 战斗脚本
	private String[][] battleScripts = {
			
			{
				"ADA黄海演武",
				"BAA丁汝昌：此番奉奉中堂将令演武，一定要打出我水师威风。",
				"BAB邓世昌：定当竭尽全力！",
				"BAC吴敬荣：我等就当真日本军舰打了！",
				"BCC刘步蟾：我等蓝军，必以全胜为要，方显演武要义。",
				"BCA林永升：当不负军门厚望。",
				// 胜负条件
				"BDA胜利条件：消灭全部蓝方舰艇。",
				"BDA失败条件：我方舰艇全部被消灭。",
			},
			// 第二场
			{
				"ADA丰岛海战",
				"BAB林国祥：此次奉中堂军令，护送陆军兄弟前往朝鲜，任务紧急，不知方军门有何高见？",
				"BAA方伯谦：听说日本军舰已经出动，只怕情况复杂。",
				"BAB林国祥：我兵船有英吉利商船，日本应该有所顾忌吧。",
				"BAC陆军士兵：第一次坐船，有点晕。",
				"BBE新井有贡：支那海军护送陆军支援朝鲜，我等如何？",
				"BBB东乡平八郎：军部密令，相机歼灭！",
				// 胜负条件
				"BDA胜利条件：护送运兵船到达仁川军港。",
				"BDA失败条件：运兵船全部被消灭。"
			},
			// 第三场
			{
				"ADA遭遇钓鱼岛",
				"BAA林国祥：报告军门，巡逻舰队在钓鱼岛附近遭遇日方舰队。",
				"BAB邓世昌：先敌攻击，消灭他们！",
				"BAE吴敬荣：好，为丰岛牺牲的官兵报仇。",
				"BBA横尾道昱：支那巡逻舰队摆出攻击队形！",
				"BBB高壮之丞：以鱼雷编队挑战我主力舰队，自不量力。",
				"BBC鹿野勇之进：天佑大和，全歼支那舰队。",
				// 胜负条件
				"BDA胜利条件：消灭全部日本舰艇。",
				"BDA失败条件：我方舰艇全部被消灭。",
			},
			// 第四场
			{
				
				"ADA大东沟海战",
				"BBE伊东佑亨：大东亚只能有一个强国，为了帝国的明天，战斗吧。",
				"BBF尾本知道：帝国武士一定不会给天皇丢脸！",
				"BBD东乡平八郎：天皇万岁！大和必胜！",
				"BAE丁汝昌：养兵千日，用在一朝，将士们，和倭寇决一死战！",
				"BAE林泰曾：灭此东瀛小丑，扬我天朝国威。",
				"BAJ方伯谦：中堂并无开战指示，是否先行请示，再作决定？",
				"BAF刘步蟾：天朝将士，岂有临阵退缩之徒？",
				"BAH邓世昌：日舰侧炮猛烈，我舰当以正面接火为要。",
				// 胜负条件
				"BDA胜利条件：消灭全部日本舰艇。",
				"BDA失败条件：我方舰艇全部被消灭。",
			},
	};

	// 清军舰船属性，与 alliedNames 逐行对应。
	private int[][] alliedStats = {
			// 镇远
			{ 800, 2, 180, 100, 50, 3, 2, 2, 60, 75, 75, 460, 60 },
			// 定远
			{ 800, 2, 180, 100, 50, 3, 2, 2, 60, 80, 85, 460, 70 },
			// 济远
			{ 300, 2, 100, 40, 40, 3, 2, 2, 25, 60, 85, 260, 60 },
			// 致远
			{ 300, 3, 100, 40, 40, 3, 2, 2, 25, 90, 80, 260, 80 },
			// 靖远
			{ 300, 3, 100, 40, 40, 3, 2, 2, 25, 75, 80, 260, 60 },
			// 经远
			{ 280, 2, 80, 30, 30, 3, 2, 2, 30, 80, 75, 270, 50 },
			// 来远
			{ 280, 2, 80, 30, 30, 3, 2, 2, 30, 70, 70, 270, 50 },
			// 平远
			{ 240, 1, 80, 30, 30, 3, 2, 2, 25, 75, 70, 200, 45 },
			// 超勇
			{ 200, 2, 80, 30, 30, 3, 2, 2, 15, 75, 65, 140, 40 },
			// 扬威
			{ 200, 2, 80, 30, 30, 3, 2, 2, 15, 60, 65, 140, 40 },
			// 广甲
			{ 150, 3, 200, 0, 30, 4, 0, 2, 15, 65, 70, 180, 50 },
			// 广乙
			{ 150, 3, 200, 0, 30, 4, 0, 2, 15, 70, 75, 110, 50 },
			// 操江
			{ 150, 1, 0, 0, 0, 0, 0, 0, 0, 60, 60, 900, 0 },
			// 高升
			{ 200, 1, 0, 0, 0, 0, 0, 0, 0, 60, 60, 1500, 0 },
			// 中国炮艇
			{ 120, 2, 40, 0, 0, 3, 0, 0, 20, 60, 60, 60, 40 },
			// 海岸炮
			{ 2000, 0, 200, 0, 0, 6, 0, 0, 200, 50, 50, 10, 70 },
	};

	// 舰名、舰种、指挥官
	private String[][] alliedNames = {
			{ "镇远", "铁甲舰", "林泰曾" },
			{ "定远", "铁甲舰", "刘步蟾" },
			{ "济远", "快船", "方伯谦" },
			{ "致远", "快船", "邓世昌" },
			{ "靖远", "快船", "叶祖珪" },
			{ "经远", "快船", "林永升" },
			{ "来远", "快船", "邱宝仁" },
			{ "平远", "装甲舰", "李和" },
			{ "超勇", "快船", "黄建勋" },
			{ "扬威", "快船", "林履中" },				
			{ "广甲", "鱼雷船", "吴敬荣" },
			{ "广乙", "鱼雷船", "林国祥" },	
			{ "操江", "运兵船", "李鼎新" },	
			{ "高升", "运兵船", "泰莱" },
			{ "中国炮艇", "炮艇", "" },
			{ "海岸炮", "炮台", "" },
	};

	// 日军舰船属性，与 enemyNames 逐行对应。
	private int[][] enemyStats = {
			// 松岛
			{ 420, 3, 90, 90, 50, 3, 2, 2, 50, 90, 75, 360, 80 },
			// 岩岛
			{ 420, 3, 90, 90, 50, 3, 2, 2, 50, 85, 70, 360, 80 },
			// 桥立
			{ 420, 3, 90, 90, 50, 3, 2, 2, 50, 85, 75, 360, 80 },
			// 吉野
			{ 420, 3, 70, 80, 50, 3, 2, 2, 50, 80, 80, 360, 80 },
			// 浪速
			{ 350, 3, 70, 80, 50, 3, 2, 2, 40, 90, 95, 325, 90 },
			// 高千穗
			{ 350, 3, 70, 80, 50, 3, 2, 2, 40, 80, 75, 325, 70 },
			// 秋津洲
			{ 300, 3, 60, 70, 50, 2, 2, 2, 35, 75, 75, 330, 70 },
			// 千代田
			{ 300, 3, 60, 70, 50, 2, 2, 2, 35, 80, 70, 350, 70 },
			// 扶桑
			{ 350, 2, 60, 70, 50, 3, 2, 2, 40, 75, 65, 250, 60 },
			// 比睿
			{ 200, 2, 40, 50, 30, 2, 2, 2, 25, 70, 65, 300, 60 },
			// 西京丸
			{ 300, 2, 40, 50, 30, 3, 2, 2, 35, 75, 75, 300, 60 },
			// 赤城
			{ 100, 3, 200, 0, 30, 4, 0, 2, 15, 75, 70, 100, 60 },
			// 日本炮艇
			{ 120, 2, 50, 0, 0, 3, 0, 0, 20, 70, 70, 60, 40 },
	};

	// 舰名、舰种、指挥官
	private String[][] enemyNames = {
			{ "松岛", "装甲舰", "尾本知道" },
			{ "岩岛", "装甲舰", "横尾道昱" },
			{ "桥立", "装甲舰", "高壮之丞" },
			{ "吉野", "装甲舰", "河原要一" },
			{ "浪速", "巡洋舰", "东乡平八郎" },
			{ "高千穗", "巡洋舰", "野村贞" },
			{ "秋津洲", "巡洋舰", "上村彦之丞" },
			{ "千代田", "巡洋舰", "内田正敏" },			
			{ "扶桑", "巡洋舰", "新井有贡" },
			{ "比睿", "巡洋舰", "樱井规矩" },
			{ "西京丸", "巡洋舰", "鹿野勇之进" },
			{ "赤城", "鱼雷舰", "板元八郎" },			
			{ "日本炮艇", "炮艇", "" },
	};
	
	// 地图。低 8 位为地形，8-15 位为类别（1 舰船，2 目标），16-23 位为朝向，24-27 位为型号，最高两位为阵营。
	private int[][][] maps = {
			// 黄海演武
			{
			       {  0x0012, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0017, 0x0011 },
			       {  0x0000, 0x001B, 0x0000, 0x44060100, 0x0000, 0x001B, 0x0000, 0x42060100, 0x0000, 0x001B, 0x0017 },
			       {  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x41060100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
			       {  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
			       {  0x0000, 0x0000, 0x0000, 0x0000, 0x000C, 0x0006, 0x0013, 0x0000, 0x0000, 0x0000, 0x0000 },
			       {  0x0000, 0x0000, 0x0000, 0x0000, 0x0007, 0x001A, 0x000F, 0x0005, 0x0000, 0x0000, 0x0002 },
			       {  0x0000, 0x0000, 0x0000, 0x0000, 0x0003, 0x0011, 0x000E, 0x0018, 0x0000, 0x0000, 0x0007 },
			       {  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0015, 0x0018, 0x0000, 0x0000, 0x0000, 0x0003 },
			       {  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
			       {  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x00020100, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000 },
			       {  0x0019, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
			       {  0x000F, 0x0013, 0x0000, 0x03020100, 0x0000, 0x001B, 0x0000, 0x0A020100, 0x0000, 0x0000, 0x0000 },
			       {  0x001A, 0x001A, 0x0019, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
			},

			// 丰岛海战
			{

				{  0x0200, 0x0000, 0x0017, 0x0011, 0x000F, 0x0005, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x000C, 0x0013, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x000D, 0x0008, 0x000A, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0007, 0x000F, 0x0013 },
				{  0x0005, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x86070100, 0x0000, 0x0003, 0x0011, 0x000F },
				{  0x0009, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x000D, 0x0008 },
				{  0x000F, 0x0013, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B },
				{  0x001A, 0x001A, 0x0005, 0x0000, 0x0000, 0x0000, 0x84000100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x8C040100, 0x0000 },
				{  0x000E, 0x0008, 0x0004, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0018, 0x0000, 0x0000, 0x001B, 0x001B, 0x0002, 0x0006, 0x000B, 0x001B, 0x0000, 0x0000, 0x88040100, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0003, 0x0011, 0x0009, 0x001B, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x000D, 0x000A, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0002, 0x0006, 0x000B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x8C040100, 0x0000 },
				{  0x0010, 0x001A, 0x0009, 0x0000, 0x0000, 0x0000, 0x02000100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x001A, 0x001A, 0x0009, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0B000100, 0x0000, 0x0000, 0x001B, 0x001B, 0x0000 },
				{  0x0008, 0x0008, 0x000A, 0x0C000100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x001B, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0D000100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },

			},

			// 遭遇钓鱼岛
			{

				{  0x0018, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0017, 0x0012, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0017, 0x0011 },
				{  0x0000, 0x0000, 0x0002, 0x0005, 0x0000, 0x0B000100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0017 },
				{  0x0000, 0x0000, 0x0003, 0x0004, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x81040100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x03070100, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0014, 0x0005, 0x0000, 0x0000, 0x0000, 0x82030100, 0x0000, 0x001B, 0x8A050100, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0007, 0x000F, 0x0013, 0x0000, 0x001B, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0E010100, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0003, 0x0011, 0x000F, 0x0013, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x000D, 0x0008, 0x0004, 0x0000, 0x88050100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0E070100, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0A010100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0014, 0x0013, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },

			},

			// 大东沟海战
			{

				{  0x001A, 0x000E, 0x0018, 0x000D, 0x000A, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x000E, 0x0004, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0004, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x83000100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x85010100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x09040100, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x86010100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x08040100, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x05040100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x84010100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x06040100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x00040100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x001B, 0x0000, 0x0000, 0x001B, 0x0000, 0x80010100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x01040100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x8A020100, 0x0000, 0x87010100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x04040100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x81020100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x03040100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x8B020100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0A040100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x82020100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x02040100, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x89020100, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0B020100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000 },
				{  0x0000, 0x88020100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0E020100, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
				{  0x0013, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000 },
				{  0x000F, 0x0013, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },

			},
	};

	// 场景选择界面的背景地图
	private int[][] overviewMap = {
			{  0x0004, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0017, 0x0011 },
			{  0x0000, 0x0000, 0x0000, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0015 },
			{  0x0000, 0x0000, 0x0002, 0x0005, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
			{  0x0000, 0x0014, 0x0010, 0x000F, 0x0005, 0x0000, 0x001B, 0x0000, 0x0000 },
			{  0x0000, 0x0003, 0x0011, 0x000E, 0x0012, 0x001B, 0x0000, 0x0000, 0x0000 },
			{  0x0000, 0x0000, 0x0015, 0x0004, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
			{  0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0014, 0x0005, 0x0000, 0x0000 },
			{  0x0000, 0x001B, 0x0000, 0x0000, 0x000C, 0x0010, 0x0012, 0x0000, 0x0000 },
			{  0x0000, 0x0000, 0x0000, 0x0000, 0x0003, 0x0004, 0x0000, 0x0000, 0x0000 },
			{  0x0019, 0x0000, 0x001B, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000 },
			{  0x000F, 0x0019, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0000, 0x0016 },
	};

	
	/**
	 * Creates the three tone effects and loads the tile strip and object sheet from the
	 * application resources, so construction throws if either image is absent. Each fleet gets
	 * twelve Ship objects once, and loadScenario reinitializes them per battle, so no map may
	 * place more than twelve ships per side. Ship.map is pointed at this object, so the most
	 * recently constructed Battle is the one Ship refers to.
	 */
	public Battle(Font font, GameScreen screen) throws Exception {
		this.font = font;
		this.screen = screen;
		
		// 加载音效
		sfxFire = new Sound(cannonTone, Sound.FORMAT_TONE);
		sfxHit = new Sound(splashTone, Sound.FORMAT_TONE);
		sfxAlarm = new Sound(alarmTone, Sound.FORMAT_TONE);
		
		mapImage = Image.createImage("/map.png");
		objectsImage = Image.createImage("/objs.png");
		
		alliedShips = new Ship[12];
		enemyShips = new Ship[12];
		// 设置舰船引用。
		Ship.map = this;

		for (int i = 0; i < alliedShips.length; i++) {
			alliedShips[i] = new Ship();
		}
		for (int i = 0; i < enemyShips.length; i++) {
			enemyShips[i] = new Ship();
		}
	}
	
	/**
	 * Tallies a ship into results: id 0 adds one lost ship and its number to lost tonnage, id 1
	 * does the same for sunk enemies; other ids change nothing. checkVictory prints these four
	 * totals.
	 */
	void addResult(int id, int number) {
		switch(id) {
		case 0: {
				results[0]++;
				results[1] += number;
			}
			break;
		case 1: {
			results[2]++;
			results[3] += number;
			}
			break;
		}
		
	}
	
	/**
	 * Runs on each ordinary update. Only a loss sets battleOver; a win leaves it false so
	 * handleReport can move on to the next scenario. Before the announcement, rows 1 to 4 of
	 * reportText are rebuilt as label plus total, e.g. label 损失舰艇： with results[0] of 2 gives
	 * 损失舰艇：2.
	 */
	private void checkVictory() {
		int result = checkBattleResult();
		switch(result) {
		case 0: // 没有
			return;
		case 1: // 胜利
			reportText[0][0] = "你取得了胜利！";
			break;
		case 2: // 失败
			reportText[0][0] = "你战败了！";
			battleOver = true;
			break;
		}
		// 输出所有结果。
		for (int i = 0; i < results.length; i++) {
			reportText[i + 1][0] = reportText[i + 1][1] + String.valueOf(results[i]);
		}
		// 切换到战报界面
		state = stateCursor;
		// state is switched to stateCursor while the centered announcement runs, so paint keeps
		// drawing the map under it; the prefix A, C, A means side 0 and portrait 4. stateReport
		// then starts with frame holding a slide offset of seven text lines plus 18 pixels, which
		// handleReport lowers to zero.
		showMessage("ACA" + reportText[0][0], 6);
		state = stateReport;
		frame = font.getHeight() * 7 + 18;
	}
	
	/**
	 * Opens the info panel for selected after refreshing its displayed values; selected must not
	 * be null here.
	 */
	private void showShipInfo() {
		state = stateShipInfo;
		// 刷新选择的船只状态。
		selected.refreshInfo();
	}

	/**
	 * Decides what confirming on the cursor cell does: an empty cell opens the system menu, an
	 * enemy ship only shows its info, and an allied ship enters movement if planMove accepts,
	 * otherwise its action menu, otherwise its info.
	 */
	private void chooseAction() {
		if (selected == null) {
			// 没有选择，弹出系统菜单。
			state = stateSystemMenu;
			Ship.resetMenu();
			return;
		}
		// 不是己方的战船，直接显示状态。
		if (selected.nation != 0) {
			showShipInfo();
			return;
		}
		// 进入移动。
		if (selected.planMove(false)) {
			state = stateMove;
		} else if (selected.openActions()) {
			// 选择攻击。
			state = stateActions;
		} else {
			showShipInfo();
		}
	}

	
	/**
	 * Handles one key while the selected ship moves. Arrow keys become directions 0 right, 1 up, 2
	 * left, 3 down for Ship.moveTo; -10, -7 and -5 jump to the action menu if it can open;
	 * KEY_NUM2 gives the ship state 1, leaves it in place and passes to the next ship.
	 */
	private void handleMove() {
		int direction = -1;
		switch (pendingKey) {
		case -10:
		case -7:
		case -5:
			if (selected.openActions())
				state = stateActions;
			break;
		case -4: // 右
			direction = 0;
			break;
		case -3: // 左
			direction = 2;
			break;
		case -2: // 下
			direction = 3;
			break;
		case -1: // 上
			direction = 1;
			break;
		case GameScreen.KEY_NUM2:
			// 原地等待。
			selected.state = 1;
			state = stateCursor;
			// 选择下一艘舰船。
			selectNextShip();
			break;
		}	
		if (direction >= 0) {
			// A true result from moveTo keeps movement mode; either way the cursor and camera
			// follow the ship. A false result ends movement: a ship sunk on the way hands control
			// to the next ship, otherwise the action menu opens if available, else play returns to
			// the cursor.
			if (selected.moveTo(direction, screen)) {
				cursorCol = selected.col;
				cursorRow = selected.row;
				centerCamera(cursorCol, cursorRow);
			} else {
				cursorCol = selected.col;
				cursorRow = selected.row;
				centerCamera(cursorCol, cursorRow);
				// 是否被击沉？
				if (selected.isSunk()) {
					// 选择下一艘舰船。
					selectNextShip();
					state = stateCursor;
				} else if (selected.openActions()) {
					// 选择攻击。
					state = stateActions;
				} else {
					// 只能停在原地。
					state = stateCursor;
				}
			}
		}
		pendingKey = 0;
	}
	

	/**
	 * Handles one key in cursor mode. Arrows move the cursor one cell, clamped to the map, so a
	 * left press at column 0 changes nothing. After a move, selected becomes whatever living ship
	 * of either side stands on the new cell, or null. KEY_NUM2 jumps to the next allied ship,
	 * KEY_NUM3 opens the overview, KEY_NUM4 builds the results table and KEY_NUM5 opens the system
	 * menu.
	 */
	private void handleCursor() {
		boolean change = false;
		switch (pendingKey) {
		case -10:
		case -7:
		case -5:
			// 显示菜单。
			chooseAction();
			break;
		case -4: // 右
			if (cursorCol + 1 < tileMap[0].length) {
				cursorCol++;
				change = true;
			}
			break;
		case -3: // 左
			if (cursorCol > 0) {
				cursorCol--;
				change = true;
			}
			break;
		case -2: // 下
			if (cursorRow + 1 < tileMap.length) {
				cursorRow++;
				change = true;
			}
			break;
		case -1: // 上
			if (cursorRow > 0) {
				cursorRow--;
				change = true;
			}
			break;
		case GameScreen.KEY_NUM2:
			// 选择下一艘船。
			selectNextShip();
			break;
		case GameScreen.KEY_NUM3:
			state = stateOverview;
			break;
		case GameScreen.KEY_NUM4:
			// 战报
			buildResults();
			break;
		case GameScreen.KEY_NUM5:
			state = stateSystemMenu;
			Ship.resetMenu();
			break;
		}
		if (change) {
			selected = findUnitAt(cursorCol, cursorRow, -1);
			centerCamera(cursorCol, cursorRow);
		}
		pendingKey = 0;
	}

	// 缩略图显示。
	private void drawOverview(Graphics g) {
		// Draws the minimap in a 110-pixel panel. Each cell becomes a square blockSize wide, the
		// largest that fits 104 pixels across and 88 down: an 11 by 13 map gives min(104/11,
		// 88/13) = min(9, 6) = 6, and a 20 by 24 map min(5, 3) = 3.
		final int boxWidth = 110;
		final int boxHeight = 110;
		int y = (GameScreen.screenHeight - boxHeight) >> 1;
		int x = Ship.drawHeader(g, y, boxHeight, -1);
		// 初始偏移量。
		final int offsetX = 2;
		final int offsetY = 18;
		
		final int mapColCount = tileMap[0].length;
		final int mapRowCount = tileMap.length;
		final int blockSize = Math.min((boxWidth - 6) / mapColCount,
				(boxHeight - 22) / mapRowCount);
		GameScreen.drawText("战场形势图", x + offsetX, y + 2, g, 0, 0xffffff);
		// 初始位置。
		x = (GameScreen.screenWidth - mapColCount * blockSize) >> 1;
		y += offsetY + ((boxHeight - offsetY - mapRowCount * blockSize) >> 1);
		// 边框
		g.setColor(terrainColors[0]);
		g.fillRect(x, y, mapColCount * blockSize, mapRowCount * blockSize);
		g.setColor(0);
		g.drawRect(x - 1, y - 1, mapColCount * blockSize + 1, mapRowCount * blockSize + 1);
		int tmpY = y;
		// 绘制地图。
		for (int row = 0; row < tileMap.length; row++) {
			int tmpX = x;
			for (int col = 0; col < tileMap[row].length; col++) {
				// Sea cells keep the background fill, which is already terrainColors[0].
				int id = tileTable[tileMap[row][col] & 0xff][2];
				if (id > 0) {
					g.setColor(terrainColors[id]);
					g.fillRect(tmpX, tmpY, blockSize, blockSize);
				}
				tmpX += blockSize;
			}
			tmpY += blockSize;
		}

		// 绘制双方舰船。
		// 绘制剩余的己方舰船。
		g.setColor(0xff);
		// Living allied ships become blue squares and living enemies red ones, drawn after the
		// terrain so they cover it.
		for (int i = 0; i < alliedCount; i++) {
			if (!alliedShips[i].isSunk())
				g.fillRect(alliedShips[i].col * blockSize + x, alliedShips[i].row * blockSize + y, blockSize, blockSize);
		}

		// 绘制剩余的敌方舰船。
		g.setColor(0xff0000);
		for (int i = 0; i < enemyCount; i++) {
			if (!enemyShips[i].isSunk())
				g.fillRect(enemyShips[i].col * blockSize + x, enemyShips[i].row * blockSize + y, blockSize, blockSize);
		}

		// 显示屏幕的区域
		int viewX = x - (cameraX * blockSize / tileSize);
		int viewY = y - (cameraY * blockSize / tileSize);
		// The yellow frame is the screen area scaled by blockSize/tileSize, with the negated
		// camera offset scaled the same way: cameraX -60 and blockSize 6 place it 18 pixels right
		// of the map's left edge.
		int viewWidth = GameScreen.screenWidth * blockSize / tileSize - 1;
		int viewHeight = GameScreen.screenHeight * blockSize / tileSize - 1;
		g.setColor(0xafaf00);
		g.drawRect(viewX, viewY, viewWidth, viewHeight);

	}

	/**
	 * Shows the current attack choice from pickTarget, marking its cell with the non-cursor cursor
	 * frames and drawing its info; selected must be set.
	 */
	private void drawSelectionInfo(Graphics g) {
		// 显示选择框。
		Ship target = selected.pickTarget();
		drawCursor(target.col, target.row, g);
		target.renderInfo(g);

	}

	/**
	 * Draws the scenario list over overviewMap. The box width comes from the title with the most
	 * characters, measured without its three-letter prefix, plus 22 pixels for the marker column;
	 * each row is the font height plus 4.
	 */
	private void drawScenarioMenu(Graphics g, DirectGraphics dg) {
		drawMap(g, dg, 0, 0, overviewMap[0].length, overviewMap.length, 0, 0, overviewMap);

		Font font = g.getFont();
		int height = font.getHeight() + 4;
		int boxHeight = height * battleScripts.length;
		int maxIndex = 0;
		for (int i = 1; i < battleScripts.length; i++) {
			if (battleScripts[maxIndex][0].length() < battleScripts[i][0].length()) {
				maxIndex = i;
			}
		}

		// 居中显示。
		int width = font.stringWidth(battleScripts[maxIndex][0].substring(3, battleScripts[maxIndex][0].length())) + 22;

		int x = (GameScreen.screenWidth - width) >> 1;
		int y = (GameScreen.screenHeight - boxHeight) >> 1;

		g.setColor(0);
		g.fillRect(x, y, width, boxHeight);
		g.setColor(0xcfcf7f);
		g.drawRect(x, y, width, boxHeight);

		y += 2;
		for (int i = 0; i < battleScripts.length; i++) {
			int color = 0xffffff;
			if (i == scenario) {
				color = 0xffff7f;
			}
			GameScreen.drawText(battleScripts[i][0].substring(3, battleScripts[i][0].length()), x + 20, y, g, color, 0);

			if (i == scenario) {
				// The marker reads Ship.sprites[8] at frame >> 1, so each of its images stays for
				// two updates.
				drawSpriteRect(g, x + 10, y + (height >> 1), Ship.sprites[8][frame >> 1]);
			}

			y += height;
		}

		// 绘制开始按键，采用复用功能。
		int btnWidth = font.stringWidth("开始") + 6;
		// Button labels sit in the bottom corners, both sized from the width of 开始.
		int btnHeight = height + 4;
		y = GameScreen.screenHeight - btnHeight - 1;
		screen.drawPanel(6, y, btnWidth, btnHeight, g, "开始", 0, false);
		screen.drawPanel(GameScreen.screenWidth - 6 - btnWidth, y, btnWidth, btnHeight, g, "取消", 0, false);

	}
	
	/**
	 * Full-screen states (opening text, scenario menu, results table) draw alone and return.
	 * Otherwise the map comes first, then the target, allied ships, enemy ships and the selected
	 * ship last so it sits on top, then the overlay for the current state, and the dialogue box
	 * over everything.
	 */
	void paint(Graphics g) {
		final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		
		if (state == stateOpening) {
			// 开场文字。
			drawStartScreen(g);
			return;
		}
		
		if (state == stateScenarios) {
			drawScenarioMenu(g, dg);
			return;
		}
		
		if (state == stateResults) {
			drawResults(g);
			return;
		}
		
		// 绘制地图。
		drawMap(g, dg, firstCol, firstRow, lastCol, lastRow, cameraX, cameraY, tileMap);

		// 绘制目标
		if (targetCol >= 0) {
			// The marker is centered on the target cell by subtracting half its size from the
			// cell's center.
			drawSpriteRect(g, cellToPixel(targetCol, true) - spriteRects[5][2] / 2, cellToPixel(targetRow, false)
					- spriteRects[5][3] / 2, spriteRects[5]);
		}

		// 绘制己方舰船。
		for (int i = 0; i < alliedCount; i++) {
			// 选择的舰船最后绘制，位于屏幕上层显示。
			if (alliedShips[i] != selected) {
				alliedShips[i].render(g);
			}
		}

		// 绘制对方舰船。
		for (int i = 0; i < enemyCount; i++) {
			enemyShips[i].render(g);
		}

		// 绘制选定的舰船
		if (selected != null) {
			selected.render(g);
		}

		switch (state) {
		case stateCursor: // 光标状态
			drawCursor(cursorCol, cursorRow, g);
			// 在最上层显示舰船属性。
			if (selected != null)
				selected.renderInfo(g);
			break;
		case stateMove: // 移动中
		case stateEnemyTurn: // 日军回合
			// 在最上层显示舰船属性。
			if (selected != null)
				selected.renderInfo(g);
			break;
		case stateActions: // 行动菜单
			Ship.drawMenu(g, Ship.commands);
			break;
		case stateShipInfo: // 舰船信息
			selected.drawInfoPanel(g);
			break;
		case stateSystemMenu: // 系统菜单
			Ship.drawMenu(g, Ship.menuItems);
			break;
		case stateOverview: // 缩略图
			drawOverview(g);
			break;
		case stateTarget: // 选择攻击目标
			drawSelectionInfo(g);
			break;
		case stateReport: // 战报
			// The info list's scroll index is reset before drawing the report, and frame is passed
			// on as the slide offset.
			Ship.selected = 0;
			Ship.drawInfoList(g, "战报", reportText, frame); 
			break;
		}

		// 绘制剧情对话框。
		if (messageVisible) {
			drawMessage(g);
		}
		
	}
	
	/**
	 * Sizes the dialogue box around the portrait. A centered box is 16 pixels per character plus
	 * the portrait width, capped at the screen width less 4: the title 黄海演武 with portrait 5 gives
	 * 4*16+16 = 80. Height is the wrapped text height plus 4, but never below the portrait height
	 * plus 2. The frame fill is black with a half alpha byte.
	 */
	private void drawMessage(Graphics g) {
		int width = spriteRects[spriteIndex][2];
		int height = spriteRects[spriteIndex][3];

		// side 为 0 时按文字宽度在屏幕中央显示，否则占满宽度置顶显示。
		int boxWidth = (side == 0 ? messageText.length() * 16 + width : GameScreen.screenWidth - 4);
		if (boxWidth > GameScreen.screenWidth - 4) {
			boxWidth = GameScreen.screenWidth - 4;
		}
		int boxHeight = GameScreen.measureText(g, messageText, boxWidth - width) + 4;
		if (boxHeight < height + 2)
			boxHeight = height + 2;
		int x = (GameScreen.screenWidth - boxWidth) >> 1;
		int y = (side == 0 ? (GameScreen.screenHeight - boxHeight) >> 1 : 1);
		drawFrame(g, x - 1, y - 1, boxWidth + 2, boxHeight + 4, 0x7f000000);
		drawSpriteRect(g, x + 1, y + 1, spriteRects[spriteIndex]);
		GameScreen.drawWrappedText(g, messageText, x + width, y, boxWidth - width, boxHeight, 0xffffff, 0);

	}
	
	/**
	 * Stores the key for the next update or a waiting loop; a later key overwrites one not yet
	 * read.
	 */
	void setPendingKey(int key) {
		this.pendingKey = key;
	}

	/**
	 * Draws cells from firstRow and firstCol up to but excluding lastRow and lastCol, each at its
	 * map position plus the camera offset. Cells whose low byte falls outside tileTable stay
	 * undrawn. drawTile narrows the clip to each cell, so the full-screen clip is restored at the
	 * end for whatever is drawn next.
	 */
	private void drawMap(Graphics g, DirectGraphics dg, int firstCol, int firstRow, int lastCol, int lastRow, int cameraX, int cameraY, int[][] map) {
		int yPt = cameraY + firstRow * tileSize;
		for (int row = firstRow; row < lastRow; row++) {
			int xPt = cameraX + firstCol * tileSize;
			for (int col = firstCol; col < lastCol; col++) {
				int id = map[row][col] & 0xff;
				if (id < tileTable.length && id >= 0) {

					drawTile(xPt, yPt, id, g, dg);

					if (showGrid) {
						g.setColor(0x3d4c61);
						g.drawRect(xPt, yPt, tileSize, tileSize);
					}

				}
				xPt += tileSize;
			}
			yPt += tileSize;
		}

		// 恢复剪裁区域。
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * Builds a battle from maps[scenario]: the tallies are zeroed, the map is scanned row by row,
	 * each category-2 cell becomes the target and each category-1 cell fills the next ship slot.
	 * Slot order therefore follows the map's reading order, which checkBattleResult relies on. The
	 * first allied slot is then selected, so every map needs at least one allied ship.
	 */
	private void loadScenario() {
		// 重置结果。
		for (int i = 0; i < results.length; i++) {
			results[i] = 0;
		}
		
		frame = 0;
		alliedCount = 0;
		enemyCount = 0;
		tileMap = maps[scenario];
		mapWidth = tileMap[0].length * tileSize;
		mapHeight = tileMap.length * tileSize;
		
		targetCol = -1;
		for (int row = 0; row < tileMap.length; row++) {
			for (int col = 0; col < tileMap[row].length; col++) {
				// 目标
				int id = (tileMap[row][col] >> 8) & 0xff;
				// Bits 8 to 15 give the category, 2 for target and 1 for ship; 0x0200 in the
				// second map's top-left cell puts the target at column 0, row 0.
				if (id == 2) {
					targetCol = col;
					targetRow = row;
				}
				// 舰船。
				else if (id == 1) {
					// 阵营
					int nation =(tileMap[row][col] >> 30);
					// 型号
					int type = (tileMap[row][col] >> 24) & 0xf;
					// 朝向
					int facing=(tileMap[row][col] >> 16) & 0xff;
					// 己方
					if (nation == 0) {
						// Example: 0x03020100 gives nation 0, type 3, facing 2, an allied ship
						// built from row 3 of alliedStats and alliedNames. The shift by 30 keeps
						// the sign, so top bits 01 give 1 but 10 give -2.
						alliedShips[alliedCount].init(alliedStats[type], alliedNames[type], facing, 0, col, row);
						alliedCount++;
					} else {
						// 敌方：阵营为 1 时使用清军舰船数据，否则使用日军舰船数据。
						if (nation == 1) {
							// Nation 1, as in 0x44060100 (type 4, facing 6), makes an enemy from
							// the allied tables; any negative nation, as in 0x86070100 (type 6,
							// facing 7), takes enemyStats and enemyNames.
							enemyShips[enemyCount].init(alliedStats[type], alliedNames[type], facing, 1, col, row);
						} else { 
								enemyShips[enemyCount].init(enemyStats[type], enemyNames[type], facing, 1, col, row);
						}	
						enemyCount++;
					}
				}
			}
		}
		// 选中第一艘舰船。
		selected = alliedShips[0];
		cursorCol = selected.col;
		cursorRow = selected.row;
		centerCamera(cursorCol, cursorRow);

	}
	
	/**
	 * Clips to one cell and positions the whole strip image so only the wanted tile shows inside
	 * the clip. Unrotated, the strip moves left by tile × tileSize: tile 3 shifts it 60 pixels.
	 * For 90 and 180 degrees the offset is counted back from the strip width, because the rotation
	 * reverses where the tile lands; for 270 it counts forward along y.
	 */
	private void drawTile(int x, int y, int id, Graphics g, DirectGraphics dg) {
		g.setClip(x, y, tileSize, tileSize);

		final int width = mapImage.getWidth();
		final int tile = tileTable[id][0];

		// 地形方向
		switch (tileTable[id][1]) {
		case 90:
			// 旋转 90 度
			dg.drawImage(mapImage, x, y - width + (tile + 1) * tileSize, Graphics.LEFT | Graphics.TOP,
					DirectGraphics.ROTATE_90);
			break;
		case 0:
			// 不旋转的状态
			g.drawImage(mapImage, x - tile * tileSize, y, Graphics.LEFT | Graphics.TOP);
			break;
		case 180: {
			// 旋转 180 度
			dg.drawImage(mapImage, x - width + (tile + 1) * tileSize, y, Graphics.LEFT | Graphics.TOP,
					DirectGraphics.ROTATE_180);
		}
			break;
		case 270: {
			// 旋转 270 度
			dg.drawImage(mapImage, x, y - tile * tileSize, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
		}
			break;
		}
	}
	
	
	/**
	 * Puts col, row at the screen center, then pulls the camera back so nothing past the map edge
	 * shows when the map exceeds the screen. Example: screen 160 wide, 11-column map (220 pixels),
	 * col 10: center 210, cameraX = 80 - 210 = -130, but 160 + 130 exceeds 220, so cameraX becomes
	 * -60; then firstCol = 3 and lastCol = (160 + 60 + 19) / 20 = 11. Needs tileMap and mapWidth
	 * already set; always returns true.
	 */
	boolean centerCamera(int col, int row) {

		// 中心点位置。
		int xPt = col * tileSize + (tileSize >> 1);
		int yPt = row * tileSize + (tileSize >> 1);

		// 地图居中显示。
		cameraX = (GameScreen.screenWidth >> 1) - xPt;
		if (cameraX > 0) {
			cameraX = 0;
		}
		if (GameScreen.screenWidth - cameraX > mapWidth) {
			cameraX = GameScreen.screenWidth - mapWidth;
		}
		cameraY = (GameScreen.screenHeight >> 1) - yPt;
		if (cameraY > 0) {
			cameraY = 0;
		}
		if (GameScreen.screenHeight - cameraY > mapHeight) {
			cameraY = GameScreen.screenHeight - mapHeight;
		}

		firstCol = -cameraX / tileSize;
		// Adding tileSize - 1 rounds up so a partly visible last column is still drawn; the result
		// is capped at the map size.
		lastCol = (GameScreen.screenWidth - cameraX + tileSize - 1) / tileSize;
		if (lastCol > tileMap[0].length)
			lastCol = tileMap[0].length;

		firstRow = -cameraY / tileSize;
		lastRow = (GameScreen.screenHeight - cameraY + tileSize - 1) / tileSize;
		if (lastRow > tileMap.length)
			lastRow = tileMap.length;

		return true;
	}
	
	/**
	 * Draws spriteRects[id] and returns its width so callers can lay items out side by side.
	 */
	protected int drawSprite(Graphics g, int x, int y, int id) {
		drawSpriteRect(g, x, y, spriteRects[id]);
		// 返回宽度值。
		return spriteRects[id][2];
	}

	/**
	 * Draws one rectangle of the objects sheet at x, y, using the anchor in entries 4 and 5 when
	 * present, else the rectangle's center: for {126, 0, 20, 20} the top-left lands at x - 10, y -
	 * 10. The clip limits drawing to the rectangle and the sheet is shifted so its rect[0],
	 * rect[1] corner falls on that point; the full-screen clip is restored and the width returned.
	 */
	protected int drawSpriteRect(Graphics g, int x, int y, int[] rect) {
		int centerX = 0;
		int centerY = 0;
		if (rect.length > 4) {
			centerX = rect[4];
			centerY = rect[5];
		} else {
			centerX = rect[2] >> 1;
			centerY = rect[3] >> 1;
		}
		y -= centerY;
		x -= centerX;

		g.setClip(x, y, rect[2], rect[3]);
		g.drawImage(objectsImage, x - rect[0], y - rect[1], Graphics.LEFT | Graphics.TOP);
		// 恢复剪裁区域。
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		return rect[2];
	}
	
	/**
	 * Screen pixel of a cell's center along one axis: col 3 with cameraX -60 gives 3*20 + 10 - 60
	 * = 10.
	 */
	protected int cellToPixel(int value, boolean horizontal) {
		return value * tileSize + (tileSize >> 1) + (horizontal ? cameraX : cameraY);
	}

	/**
	 * Tests a cell against the visible range: with inside false the bounds are inclusive at both
	 * ends, with inside true all four bounds are strict, leaving out the border cells.
	 */
	protected boolean isInside(int col, int row, boolean inside) {
		if (!inside)
			return col >= firstCol && col <= lastCol && row >= firstRow && row <= lastRow;
		else
			return col > firstCol && col < lastCol && row > firstRow && row < lastRow;
	}

	// 地图光标
	private void drawCursor(int col, int row, Graphics g) {
		// Frames 5 to 8 of the nine-step cycle use sprite 0 and frames 0 to 4 sprite 1, which
		// makes the blink; outside cursor mode the offset 6 picks the alternate pair 6 and 7, as
		// during target choice.
		int x = cellToPixel(col, true);
		int y = cellToPixel(row, false);

		int index = 0;
		if (frame > 4) {
			index = 0;
		} else {
			index = 1;
		}
		if (state != stateCursor) {
			index += 6;
		}
		drawSpriteRect(g, x, y, spriteRects[index]);

	}
	
	/**
	 * Besides drawing, stores the wrapped height of messageText, which scrollMessageOut reads to
	 * end its exit scroll.
	 */
	private void drawStartScreen(Graphics g) {
		// 背景
		g.setColor(0x1f1f2f);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		messageHeight = GameScreen.drawWrappedText(g, messageText, 2, messageY, GameScreen.screenWidth - 4,
				GameScreen.screenHeight, 0xffffff, 0);
	}
	
	// 检测是否处于忙的状态。
	boolean isBusy() {
		// True while a dialogue box is up or the state is one of the five listed; false for every
		// other state.
		if (messageVisible)
			return true;
		switch (state) {
		case stateOpening: // 开场文字
		case stateBriefing: // 战前剧情
		case stateShipInfo: // 舰船信息
		case stateScenarios: // 场景选择
		case stateReport: // 战报
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Fills the rectangle at l, t of size w by h through DirectGraphics.fillPolygon so the color's
	 * alpha byte is applied, then draws the outline.
	 */
	static void drawFrame(Graphics g, int l, int t, int w, int h, int color) {
		int r = l + w;
		int b = t + h;

		// 直接填充颜色。
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// One array serves both point lists: x values are read from offset 0 and y values from
		// offset 4, giving corners (l,t), (r,t), (r,b), (l,b).
		int[] buf = new int[] { l, r, r, l, t, t, b, b };
		dg.fillPolygon(buf, 0, buf, 4, 4, color);

		g.setColor(0xbfbf7f);
		g.drawRect(l, t, w, h);
	}

	
	/**
	 * One tick of the battle. Opening and briefing run their whole blocking sequence and return
	 * false; the scenario menu and report return their handler's result directly, true meaning the
	 * session is over. Other states handle a key, then the frame advances, ships update, the enemy
	 * turn runs once every allied ship is sunk or finished, and victory is checked before a
	 * repaint. Returns true once battleOver is set.
	 */
	boolean update() {
		switch (state) {
		case stateOpening: // 开场文字。
			messageText = messages[0];
			messageY = GameScreen.screenHeight - font.getHeight() - 2;
			scrollMessageOut();
			state = stateScenarios;
			return false;
		case stateBriefing: // 战前剧情
			showMessages(battleScripts[scenario]);
			state = stateCursor;
			return false;
		case stateCursor:
			handleCursor();
			break;
		case stateMove:
			handleMove();
			break;
		case stateActions:
			handleAction(Ship.handleKey(pendingKey, Ship.commands.length - 1));
			break;
		case stateShipInfo:
			handleMenuKey();
			break;
		case stateSystemMenu:
			handleSystemMenu(Ship.handleKey(pendingKey, Ship.menuItems.length - 1));
			break;
		case stateOverview:
			if (pendingKey != 0)
				state = stateCursor;
			break;
		case stateTarget:
			handleSelection();
			break;
		case stateScenarios:
			return handleScenarioMenu();
		case stateReport:
			return handleReport();
		case stateResults: // 战报
			handleResultsScroll();
			break;
		}
		pendingKey = 0;
		// 战斗结束。
		if (battleOver) {
			return true;
		}
		// frame runs 0 to 8 and wraps, so one blink cycle spans nine updates.
		if (frame < 8) {
			frame++;
		} else {
			frame = 0;
		}

		for (int i = 0; i < alliedCount; i++) {
			alliedShips[i].update();
		}
		for (int i = 0; i < enemyCount; i++) {
			enemyShips[i].update();
		}
		// With no living allied ship this is also true, so an enemy turn still runs before
		// checkVictory reports the loss.
		if (allShipsMoved()) {
			// 进行敌方回合。
			state = stateEnemyTurn;
			playAlarm();
			showMessage("ABA日军行动", 2);
			for (int i = 0; i < enemyCount; i++) {
				if (!enemyShips[i].isSunk()) {
					// selected points at each acting enemy so paint's enemy-turn overlay shows
					// that ship's info; selectNextShip moves it back to an allied ship when any is
					// afloat.
					selected = enemyShips[i];
					enemyShips[i].takeTurn(screen);
					// 略微延迟。
					screen.delay(100);
				}
			}
			// 刷新己方舰船。
			for (int i = 0; i < alliedCount; i++) {
				// Only after every enemy has acted do both sides get refreshTurn, and sunk ships
				// are skipped.
				if (!alliedShips[i].isSunk())
					alliedShips[i].refreshTurn();
			}
			// 刷新敌方舰船。
			for (int i = 0; i < enemyCount; i++) {
				if (!enemyShips[i].isSunk())
					enemyShips[i].refreshTurn();
			}
			state = stateCursor;
			// 选择下一艘船。
			selectNextShip();
		}
		// 战斗结果检测
		checkVictory();
		// 重绘
		screen.repaintNow();
		return false;
	}
	
	/**
	 * Applies a system menu choice: 0 keeps the menu open, 2 gives every living allied ship state
	 * 3 so the enemy turn starts on the next update, 3 opens the overview, 4 replays the victory
	 * and defeat lines, 5 builds the results table, and any other value closes the menu.
	 */
	private void handleSystemMenu(int key) {
		switch (key) {
		case 0:
			return;
		// 系统菜单
		case 0x2: { // 全部舰船结束行动
			for (int i = 0; i < alliedCount; i++) {
				if (!alliedShips[i].isSunk()) {
					alliedShips[i].state = 3;
				}
			}
			state = stateCursor;
		}
			break;
		case 0x3:
			// 缩略图
			state = stateOverview;
			break;
		case 0x4: { // 显示胜负条件
			// The conditions are read as the last two lines of the script, so every script must
			// end with them.
			int index = battleScripts[scenario].length - 2;
			state = stateCursor;
			showMessage(battleScripts[scenario][index], 8);
			showMessage(battleScripts[scenario][index + 1], 8);
		}
			break;
		case 0x5: { // 战报
			buildResults();
		}
			break;
		default:
			state = stateCursor;
		}
	}
	
	/**
	 * Applies an action menu choice; values of 0 or below keep the menu open. Each completed
	 * action moves the selection to the next ship. Choice 5 moves on without marking the ship
	 * finished, so it stays eligible this turn, while choice 3 marks it finished with state 3.
	 */
	private void handleAction(int id) {
		if (id <=0)
			return;
		switch (id) {
		case 1: { // 炮击
			Ship.selected = 0;
			// Ship.selected is the target index; with at most one target the shot goes at
			// pickTarget at once, otherwise target choice opens at index 0.
			if (Ship.countTargets() <= 1) {
				state = stateCursor;
			// 攻击前方的目标。
			Ship target = selected.pickTarget();
			selected.attackEnemy(target, screen);
			// 选择下一艘舰船。
			selectNextShip();
			} else {
				// 选择目标
				state = stateTarget;
			}
		}
			break;
		case 2: {
				state = stateCursor;
				selected.repair(screen);
				// 选择下一艘舰船。
				selectNextShip();
			}
			break;
		case 3: { // 本回合结束行动
			selected.state = 3;
			state = stateCursor;
			// 选择下一艘舰船。
			selectNextShip();
		}
			break;
		case 4: { // 舰船信息
			showShipInfo();
		}
			break;
		case 5: { // 跳过
			state = stateCursor;
			// 选择下一艘舰船。
			selectNextShip();
		}
			break;
		}
	}
	
	/**
	 * True when every allied slot in use is sunk or in state 3; the loop stops at the first ship
	 * still able to act.
	 */
	private boolean allShipsMoved() {
		boolean result = true;
		for (int i = 0; i < alliedCount; i++) {
			if (alliedShips[i].isSunk() || alliedShips[i].state == 3) {
				continue;
			}
			result = false;
			break;
		}
		return result;
	}
	
	/**
	 * Scrolls the info list: down is allowed only while Ship.selected + 6 is below the label
	 * count, so with 10 labels the index stops at 4; up stops at 0; no key does nothing; any other
	 * key closes the panel.
	 */
	private void handleMenuKey() {
		switch (pendingKey) {
		// 下键
		case -2:
			if (Ship.selected + 6 < Ship.infoLabels.length)
				Ship.selected++;
			break;
		// 上键
		case -1:
			if (Ship.selected > 0)
				Ship.selected--;
			break;
		case 0:
			// 等待不处理
			break;
		default: {
			// 其它键返回地图。
			state = stateCursor;

		}
			break;
		}
		pendingKey = 0;
	}
	
	/**
	 * Target choice: confirm keys or down attack the current pick; right steps backward and left
	 * forward through Ship.countTargets() entries, wrapping at both ends, e.g. left from the last
	 * of 3 returns to 0. update clears the key afterwards.
	 */
	private void handleSelection() {
		switch (pendingKey) {
		case -10:
		case -7:
		case -5:
		case -2: {
			// 选中的攻击。
			state = stateCursor;
			// 攻击。
			Ship target = selected.pickTarget();
			selected.attackEnemy(target, screen);
			// 选择下一艘舰船。
			selectNextShip();
		}
			break;
		case -4:
			if (Ship.selected > 0) {
				Ship.selected--;
			} else {
				Ship.selected = Ship.countTargets() - 1;
			}
			break;
			
		case -3:
			if (Ship.selected + 1 < Ship.countTargets()) {
				Ship.selected++;
			} else {
				Ship.selected = 0;
			}
			break;
		}
	}
	
	private boolean handleScenarioMenu() {
		// 更新帧。
		if (frame + 1 >> 1 < Ship.sprites[8].length) {
			// The test uses (frame + 1) >> 1, so with 3 marker images frame runs 0 to 5 and frame
			// >> 1 stays within 0 to 2.
			frame++;
		} else {
			frame = 0;
		}
		// Down and up move the highlight with wrap-around; -6 loads the chosen map and queues its
		// briefing, and -7 ends the session by returning true. This path clears the key and
		// repaints itself because update returns before its own cleanup.
		switch (pendingKey) {
		case -7:
			// 退出
			return true;
		case -6: {
			// 开始战斗
			loadScenario();
			state = stateBriefing;
		}
			break;
		case -2:
			if (scenario + 1 < battleScripts.length) {
				scenario++;
			} else {
				scenario = 0;
			}
			break;
		case -1:
			if (scenario > 0) {
				scenario--;
			} else {
				scenario = battleScripts.length - 1;
			}
			break;
		default:
			break;
		}
		pendingKey = 0;
		screen.repaintNow();
		return false;
	}
	
	/**
	 * Slides the report in by lowering frame to 0 in 50 ms steps, holds it for up to 4 seconds or
	 * until a key, then either advances to the next scenario's menu or, after a defeat or the last
	 * scenario, scrolls the closing text and returns true.
	 */
	private boolean handleReport() {

		// 战报面板滚入。
		int speed = 16;
		while (frame > 0) {
			frame -= speed;
			if (speed > 4) {
				speed--;
			}
			if (frame < 0)
				frame = 0;
			screen.repaintNow();
			screen.delay(50);
			speed++;
		}

		int count = 40;
		for (int i = 0; i < count; i++) {
			screen.repaintNow();
			screen.delay(100);
			if (pendingKey != 0)
				break;
		}
		pendingKey = 0;
		
		// 进入下一个阶段或结束。
		if (battleOver || scenario + 1 >= battleScripts.length) {
			// 结尾文字
			state = stateOpening;
			// battleOver is set here so the session also ends after winning the final battle.
			messageText = messages[1];
			messageY = GameScreen.screenHeight - font.getHeight() - 2;
			battleOver = true;
			scrollMessageOut();
			return true;
		}
		// 切换下一场战斗。
		if (scenario + 1 < battleScripts.length) {
			scenario++;
			state = stateScenarios;
		}

		return false;
	}
	
	/**
	 * Scrolls the results table: right and left keep scrollX between 0 and columnX.length - 3,
	 * down and up keep scrollY between 0 and the row count less 5. With no key it returns at once;
	 * any other key releases the three tables and returns to cursor mode, so buildResults must run
	 * again before drawResults.
	 */
	private void handleResultsScroll() {
		switch(pendingKey) {
		case -4:
			if (scrollX < columnX.length - 3)
				scrollX++;
			break;
		case -3:
			if (scrollX > 0)
				scrollX--;
			break;
		case -2:
			if (scrollY < resultTable.length - 5)
				scrollY++;
			break;
		case -1:
			if (scrollY > 0)
				scrollY--;
			break;
		case 0:
			return;
		default:
			resultTable = null;
			columnX = null;
			rowColors = null;
			state = stateCursor;
			break;
		}
	}
	
	/**
	 * Moves the selection to the next allied ship after the current one that is afloat and not
	 * finished, wrapping around. Example: four ships, current at slot 1, slot 2 sunk, so slot 3 is
	 * chosen. When selected is an enemy or null, oldIndex stays -1 and the search begins at slot
	 * 0. With no ship afloat nothing changes.
	 */
	private void selectNextShip() {
		// 检测剩下的几艘船。
		int count = countAlive(alliedShips, alliedCount);
		if (count <= 0)
			return;

		int oldIndex = -1;
		// 获取当前船的序号。
		for (int i = 0; i < alliedCount; i++) {
			if (alliedShips[i] == selected) {
				oldIndex = i;
				break;
			}
		}
		
		int index = (oldIndex + 1) % alliedCount;
		// 跳过已沉没或本回合已结束行动的船。
		while (alliedShips[index].isSunk() || alliedShips[index].state == 3) {
			// Coming back round to oldIndex stops the walk there, so the current ship is kept even
			// when it is finished.
			index = (index + 1) % alliedCount;
			// 循环回到起点。
			if (index == oldIndex)
				break;
		}
		// 选中该舰船。
		selected = alliedShips[index];
		// 显示选中的位置。
		cursorCol = selected.col;
		cursorRow = selected.row;
		centerCamera(cursorCol, cursorRow);
	}
	
	/**
	 * nation picks the side to search: any negative value checks both fleets, 0 only allied, 1
	 * only enemies, and values above 1 find nothing. Sunk ships never count as occupants.
	 */
	Ship findUnitAt(int col, int row, int nation) {
		if (nation <= 0) {
			for (int i = 0; i < alliedCount; i++) {
				if (alliedShips[i].isSunk())
					continue;
				if (alliedShips[i].col == col && alliedShips[i].row == row) {
					return alliedShips[i];
				}
			}
		}
		if (nation < 0 || nation == 1) {
			for (int i = 0; i < enemyCount; i++) {
				if (enemyShips[i].isSunk())
					continue;
				if (enemyShips[i].col == col && enemyShips[i].row == row) {
					return enemyShips[i];
				}
			}
		}
		return null;
	}

	
	// 是否出界。
	boolean isOutside(int col, int row) {
		// The row is checked first so tileMap[row] is never read out of range.
		if (row < 0 || row >= tileMap.length)
			return true;

		if (col < 0 || col >= tileMap[row].length)
			return true;

		return false;
	}
	
	// 检测该格是否可以航行。
	boolean canMoveTo(int col, int row, int nation) {
		// 越界
		if (isOutside(col, row))
			return false;
		// 已有舰船占据
		if (nation < 0 && findUnitAt(col, row, nation) != null)
			return false;
		// 判断地形。
		int id = tileMap[row][col] & 0xff;
		// A cell is navigable when inside the map, free of any living ship when nation is negative
		// (other values skip the occupancy test), and sea terrain. The masked low byte is never
		// negative, so the range test only rejects indices 28 and up. Example: 0x001B is reef and
		// blocked, while a ship cell such as 0x03020100 has low byte 0 and counts as sea.
		if (id < 0 || id >= tileTable.length)
			return false;
		// 只有类型 0 的地形可以航行。
		return tileTable[id][2] == typeSea;
	}
	
	// 统计己方舰船对该格的威胁值。
	int countThreatAt(int col, int row) {
		// Sums Ship.previewDamage for this cell over every living allied ship; sunk ships add
		// nothing.
		int total = 0;
		for (int e = 0; e < alliedCount; e++) {
			if (!alliedShips[e].isSunk())
				total += alliedShips[e].previewDamage(col, row);
		}
		return total;
	}
	
	/**
	 * Counts entries of units below count that are not sunk; slots past count are ignored.
	 */
	private int countAlive(Ship[] units, int count) {
		int result = 0;
		for (int i = 0; i < count; i++) {
			if (!units[i].isSunk()) {
				result++;
			}
		}
		return result;
	}

	// 损失舰艇、损失吨位、击沉舰艇、击沉吨位
	private int[] results = { 0, 0, 0, 0 };

	// 开场与结尾文字
	private String[] messages = {
			"1894年，日本入侵朝鲜，中国应朝鲜要求出兵援救，中日甲午战争爆发，其中北洋水师和日本联合舰队之间发生的激烈海战对整个战局起着至关重要的影响。",

			"历史上甲午一战，北洋水师全军覆灭，日本大获全胜。日本以小胜大，以弱胜强，从此改变百年气数。后人读史至此，不由扼腕长叹。。。",

	};

	/**
	 * Scroll position of the results table in whole columns and rows; static, and reset by
	 * buildResults.
	 */
	static int scrollX = 0;
	static int scrollY = 0;
	/**
	 * Built by buildResults and released when the table closes: resultTable holds a header row
	 * plus one row per ship, rowColors each row's text color, and columnX each column's right edge
	 * in pixels.
	 */
	static String[][] resultTable;
	static int[] rowColors;
	static int[] columnX;

	/**
	 * Row 0 holds the headline; in rows 1 to 4 entry 1 is the label and entry 0 the shown text,
	 * rebuilt by checkVictory as label plus total in the order of results.
	 */
	private String[][] reportText = {
			{ "" }, 
			{ "", "损失舰艇：", },
			{ "", "损失吨位：" }, 
			{ "", "击沉舰艇：" },
			{ "", "击沉吨位：" },
			};

	/**
	 * Builds the full-screen results table: one header row from Ship.infoLabels with each label's
	 * last character dropped, then every allied ship followed by every enemy, each row filled by
	 * fillInfo, which also returns the row's color.
	 */
	private void buildResults() {
		// 滚动到起始位置
		scrollX = 0;
		scrollY = 0;

		state = stateResults;

		// 列数
		int colCount = Ship.infoLabels.length + 1;
		// 行数
		int rowCount = alliedCount + enemyCount + 1;

		resultTable = new String[rowCount][colCount];
		columnX = new int[colCount];
		rowColors = new int[rowCount];
		resultTable[0][0] = "舰艇";
		for (int i = 1; i < colCount; i++) {
			resultTable[0][i] = Ship.infoLabels[i - 1][1].substring(0, Ship.infoLabels[i - 1][1].length() - 1);
		}
		int index = 1;
		for (int i = 0; i < alliedCount; i++) {
			rowColors[index] = alliedShips[i].fillInfo(resultTable[index]);
			index++;
		}
		for (int i = 0; i < enemyCount; i++) {
			rowColors[index] = enemyShips[i].fillInfo(resultTable[index]);
			index++;
		}
		// columnX accumulates widths: each column's widest cell plus 8 pixels of padding, added to
		// the previous right edge, so widest cells of 30 and 20 pixels give columnX 38 and 66.
		for (int c = 0; c < colCount; c++) {
			// 计算本列的最大宽度。
			int maxWidth = font.stringWidth(resultTable[0][c]);
			for (int i = 1; i < resultTable.length; i++) {
				int width = font.stringWidth(resultTable[i][c]);
				if (maxWidth < width)
					maxWidth = width;
			}
			if (c > 0) {
				columnX[c] = columnX[c - 1] + maxWidth + 8;
			} else {
				columnX[c] = maxWidth + 8;
			}
		}
	}
	
	/**
	 * Column 0 stays pinned on the left while columns 1 to scrollX are skipped and the rest shift
	 * left by scrollNext.
	 */
	private void drawResults(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		final int rowHeight = font.getHeight() + 2;
		// 每次水平滚动的值。
		int scrollNext = columnX[scrollX] - columnX[0];
		// 绘制第一行的表头。
		for (int i = 0; i < resultTable[0].length; i++) {
			if (i > 0 && i <= scrollX)
				continue;
			// With columnX 38, 66, 100 and scrollX 1, scrollNext is 28, so column 2 starts at 66 -
			// 28 = 38, right after column 0.
			int left = (i == 0 ? 0 : columnX[i - 1] - scrollNext);
			int width = columnX[i] - left;
			// 超过屏幕，结束显示。
			if (left >= GameScreen.screenWidth)
				break;
			screen.drawPanel(left, 0, width, rowHeight + 2, g, null, 0, false);
			GameScreen.drawText(resultTable[0][i], left + 4, 1, g, 0, 0xffffff);
		}
		// 绘制每行的内容。
		int y = rowHeight + 2;
		for (int i = scrollY + 1; i < resultTable.length; i++) {

			// Stripes are chosen by table row index, not screen position, so each ship keeps its
			// band while scrolling.
			if (i % 2 == 1) {
				g.setColor(0x4f4f4f);
				g.fillRect(0, y, GameScreen.screenWidth, rowHeight);
			}
			// 绘制每列
			g.setColor(rowColors[i]);
			for (int c = 0; c < resultTable[i].length; c++) {
				if (c > 0 && c <= scrollX)
					continue;
				int x = (c == 0 ? 0 : columnX[c - 1] - scrollNext);
				if (x >= GameScreen.screenWidth)
					break;
				g.drawString(resultTable[i][c], x + 4, y + 1, Graphics.LEFT | Graphics.TOP);
			}
			y += rowHeight;

			// Drawing stops at the bottom edge; rows below are not drawn.
			if (y >= GameScreen.screenHeight) {
				return;
			}
		}
	}
	
	/**
	 * Returns 0 while the battle goes on, 1 for a win and 2 for a loss; losing every ship is
	 * tested before sinking every enemy, so a mutual wipe counts as a loss. In the second scenario
	 * allied slots 2 and 3 come from cells 0x0C000100 and 0x0D000100, read third and fourth in row
	 * order, types 12 and 13, both listed as 运兵船 in alliedNames; losing both is a defeat and
	 * either reaching the target cell a win.
	 */
	int checkBattleResult() {
		int allied = countAlive(alliedShips, alliedCount);
		int enemy = countAlive(enemyShips, enemyCount);
		if (allied == 0)
			return 2; // 所有的己方战舰都被消灭
		if (enemy == 0)
			return 1; // 所有的敌方战舰都被消灭
		// 丰岛海战：护送两艘运兵船。
		if (scenario == 1) {
			if (alliedShips[2].isSunk() && alliedShips[3].isSunk())
				return 2;
			if (alliedShips[2].col == targetCol && alliedShips[2].row == targetRow)
				return 1;
			if (alliedShips[3].col == targetCol && alliedShips[3].row == targetRow)
				return 1;
		}
		return 0;
	}

}
