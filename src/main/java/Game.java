/*
 * Runs a side-scrolling platform game on a 128-pixel-square MIDP GameCanvas as one state machine:
 * the static screenState picks what run(), keyPressed() and paintScreen() do, and most transitions
 * set it, then call redraw() and reschedule run() through Display.callSerially. During play, run()
 * calls updateFrame() at most once per 40 ms. updateFrame() advances timers, tile objects,
 * enemies, projectiles, the player and the camera in that order, then the frame is painted by
 * paintWorld() and the HUD. Level geometry and objects live in static TileMap layers, and every
 * canMove* test writes its hits into the shared nearbyObjects array, which callers read straight
 * after the call. Settings, high scores and saved progress go to three record stores whose
 * DataOutputStream field order must match between each load and save method.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so Display.callSerially can drive the game loop, and RecordComparator
 * through compare(), which orders byte records by their leading int.
 */
class Game extends GameCanvas implements Runnable, RecordComparator {

	/**
	 * Screen-state codes held in screenState. Some later constants share this numbering but are
	 * not used as states here: the ids from 27 up are image indexes, several of which are passed
	 * to imageBank.getImage.
	 */
	static final int loadingState = 0;
	static final int introState = 1;
	static final int continueState = 2;
	static final int newGameState = 3;
	static final int levelChosenState = 4;
	static final int levelSelectState = 5;
	static final int menuLoadingState = 6;
	static final int levelEndState = 7;
	static final int mainMenuState = 8;
	static final int levelNumber = 9;
	static final int settingsState = 10;
	static final int instructionsState = 11;
	static final int topScoresState = 12;
	static final int scoresLoadingState = 13;
	static final int sendingScoresState = 14;
	static final int pauseMenuState = 15;
	static final int playingState = 16;
	static final int levelDoneState = 17;
	static final int dummyState = 18;
	static final int pauseSettingsState = 19;
	static final int gameOverScoresState = 20;
	static final int tileH = 21;
	static final int gameOverState = 22;
	static final int nameEntryState = 23;
	static final int endingState = 24;
	static final int exitState = 25;
	static final int tileSize = 26;
	static final int livesIconId = 27;
	static final int hudIconId = 28;
	static final int controlsImageId = 29;
	static final int panelImageId = 30;
	static final int panelCornerId = 31;
	static final int arrowsBaseId = 32;
	static final int scrollArrowsId = 33;

	/**
	 * Current screen, static and shared. Setting it does not repaint by itself: callers follow
	 * with redraw(), and usually limitFrameRate() so run() runs for the new state.
	 */
	static int screenState;
	private GameMidlet midlet;
	/**
	 * Bit mask of GameCanvas *_PRESSED flags. keyPressed and keyReleased build it for menus and
	 * message paging, and updatePlayer overwrites it every frame with getKeyStates().
	 */
	protected int keyState = 0;
	/**
	 * True after any key press and false after any release; updateCamera uses it to pull the
	 * camera back to the player.
	 */
	protected boolean keyHeld = false;
	/**
	 * Last raw key code. updateFrame treats -6 (left soft key) as "back to menu" and -7 (right
	 * soft key) as "pause", and clears it after acting.
	 */
	protected int lastKey = 0;
	/**
	 * True while a paged message box is open; updatePlayer then returns at once and updateFrame
	 * only pages or closes the message.
	 */
	private boolean textActive = false;
	private boolean progressLoaded = false;
	/**
	 * Set by hideNotify and toggled by the right soft key in play; while it is true updateFrame
	 * runs no simulation.
	 */
	private boolean pausedFlag = false;
	private boolean scoreDirty = false;
	/**
	 * Full text of the current message box. paintMessageBox wraps it into messageLines the first
	 * time it paints after showMessage.
	 */
	private final StringBuffer messageText = new StringBuffer();
	/**
	 * Reused buffer for short strings such as labels and scores. loadLevel also leaves the level's
	 * hint text here, and startLevel shows it as a message and then empties it.
	 */
	private final StringBuffer scratchText = new StringBuffer();
	/**
	 * Level map; loadLevel fills it and the seven layer fields below from its layers array, and
	 * releaseLevel frees it.
	 */
	static TileMap currentLevel;
	static TileMap.TileLayer foregroundMap;
	static TileMap.TileLayer backgroundMap;
	static TileMap.SpriteLayer animatedLayer;
	static TileMap.SpriteLayer actors;
	static TileMap.SpriteLayer staticObjects;
	static TileMap.TileLayer overlayMap;
	static TileMap.SpriteLayer dynamicObjects;
	/**
	 * Body, head and fork of the player are three separate actor tiles, found in loadLevel by
	 * imageIndex 2, 3 and 6; the head and fork are moved each frame from the body's position and
	 * frame.
	 */
	static TileMap.Tile player;
	static TileMap.Tile playerHead;
	static TileMap.Tile playerFork;
	/**
	 * Ten-slot scratch result of markOverlapping and collectSprites. When a canMove* call returns
	 * false it leaves only the blocking object in slot order first, which landing code reads with
	 * getNonNull(nearbyObjects, 0).
	 */
	static Object[] nearbyObjects;
	static Object[] levelObjects;
	/**
	 * Scratch box reused by every canMove* call, for any moving tile, not only the player; after a
	 * call it holds the tested, moved position, which the lift code in updateObjects reads.
	 */
	static Bounds playerBounds;
	static boolean leftHeld;
	static boolean rightHeld;
	static boolean jumpHeld;
	static boolean lastAction;
	static boolean attackHeld;
	/**
	 * Distance in pixels from the screen center to the camera target's center, recomputed by
	 * computeCameraSpeed each frame; updateCamera uses it as the remaining distance to travel.
	 */
	static int cameraVelX;
	static int cameraVelY;
	/**
	 * World pixel offset of the top-left corner of the view; painting shifts layers and sprites by
	 * the negated values.
	 */
	static int cameraX;
	static int cameraY;
	/**
	 * Visible tile range of the background map; -1 makes paintWorld recompute the visible tile
	 * counts on its next call.
	 */
	static int visibleTilesX;
	static int visibleTilesY;
	static int tileStartX;
	static int tileStartY;
	static int tileEndX;
	static int tileEndY;
	/**
	 * Horizontal step of the player in the last frame: -3, 3 or 0, or ±2 just after a stomp.
	 */
	static int moveDir;
	/**
	 * Vertical speed in pixels per frame: counts down from 10 while rising, then up to at most 5
	 * while falling; a stomp sets it to -3 for a short bounce.
	 */
	static int jumpStep;
	static int currentLevelIndex;
	static int score;
	static int coinCount;
	static int coinsCollected;
	static int killCount;
	static int lives;
	/**
	 * Play time of the current level in milliseconds, summed by updateTimers and turned into the
	 * time bonus at the exit.
	 */
	static int levelTimeMs;
	/**
	 * Tile the camera follows; player, enemy and projectile updates are skipped whenever it is
	 * anything other than player.
	 */
	static TileMap.Tile cameraTarget;
	/**
	 * Frame numbers into the player's body sprite sheet; updatePlayer's fork and head placement
	 * switch has one case for each frame 0 to 19.
	 */
	public static final byte[] walkRightFrames = { 0, 1, 2, 3 };
	public static final byte[] walkLeftFrames = { 4, 5, 6, 7 };
	/**
	 * Attack sequences play out to the widest pose and back to their first frame.
	 */
	public static final byte[] attackRightFrames = { 8, 9, 10, 9, 8 };
	public static final byte[] attackLeftFrames = { 13, 12, 11, 12, 13 };
	public static final byte[] idleSetA = { 8, 14, 15 };
	public static final byte[] idleSetB = { 13, 17, 16 };
	/**
	 * Current frame sequence, the position in it, and the frames left before the position
	 * advances.
	 */
	private byte[] animFrames;
	private byte animIndex;
	private int animTicks;
	private int repeatDelay;
	/**
	 * Number of useLever calls that are refused after a lever attempt.
	 */
	private int leverCooldown;
	private int attackCooldown;
	private int idleFrames;
	private boolean jumping;
	private boolean falling;
	private boolean hasFork;
	private boolean attacking;
	/**
	 * Pixels fallen since the player last stood on something; landing after more than 85 costs a
	 * life.
	 */
	private int fallDistance;
	/**
	 * Charge grows by 4 per held frame up to 20; on release an attack starts only if it reached at
	 * least 10.
	 */
	private boolean attackCharging;
	private int attackCharge;
	/**
	 * Four key slots indexed by the picked key's frameX and drawn at the top left by paintHud.
	 */
	private boolean[] keyCollected = new boolean[4];
	/**
	 * After a lost life the player is invulnerable for invulnerableTimer paints, blinking with
	 * blink and blinkTimer; paintActors counts these down.
	 */
	private boolean invulnerable;
	private boolean blink;
	private int invulnerableTimer;
	private int blinkTimer;
	/**
	 * Milliseconds left after a lever or key event; while positive, updateCamera does not snap
	 * back to the player.
	 */
	private int messageTimer;
	/**
	 * Wrapped lines of the open message, built lazily by paintMessageBox; linesPerPage,
	 * messagePage and messagePageCount page through it.
	 */
	private Vector messageLines;
	private int linesPerPage;
	private int messagePage;
	private int messagePageCount;
	/**
	 * Time of the last updateTimers call and the delta it measured; 0 means the next call seeds
	 * it.
	 */
	static long lastFrameTime = 0L;
	static long lastFrameDelta = 0L;
	private Bounds hitTestBounds;
	/**
	 * Highlighted row of the main or pause menu; lastMenuIndex keeps the previous row,
	 * optionsIndex the settings row.
	 */
	static int menuIndex;
	static int lastMenuIndex;
	static int optionsIndex;
	private Image titleImage;
	private Image menuBanner;
	private Image introImage;
	private static Image fontImage;
	private int minMenuWidth;
	private Image storyImage;
	private Vector mainMenuItems = null;
	private Vector pauseMenuItems = null;
	/**
	 * User settings; loadSettings, saveSettings and ensureSettingsRecord store them in record
	 * store "A" in this field order.
	 */
	static boolean soundOn;
	static byte sfxVolume;
	static boolean musicOn;
	static byte musicVolume;
	static boolean vibrationOn;
	static boolean hintsEnabled;
	/**
	 * Parallel lists: entry i of scoreNames belongs to entry i of scoreValues, and every method
	 * here adds, removes or swaps both together; sortScores trims them to five.
	 */
	public Vector scoreNames = new Vector();
	public Vector scoreValues = new Vector();
	/**
	 * Six-character name from name entry; it is saved with progress and fills the name editor the
	 * next time a high score is reached.
	 */
	static String playerName = "";
	private int activeOption = 0;
	private int speed = 5;
	private int walkFrames = 2;
	private int jumpLimit = 15;
	private int pendingNext = 0;
	private int frameSize = 7;
	private int levelWidthTiles = 108 / frameSize * frameSize;
	private boolean pressed = false;
	private boolean controlsHelpOpen = false;
	private int screenHeight = 108;
	/**
	 * Intro animation: introProgress counts fade steps from 0 to 10, introPhase goes 0 (fade), 1
	 * (logo) and 2 (title), and introDelay holds frames to wait.
	 */
	private int introProgress = 0;
	private int introPhase = 0;
	private int introDelay = 0;
	/**
	 * True when saved progress exists, which shows the first main-menu row and lets the menu
	 * cursor reach index 0.
	 */
	private boolean hasSavedGame = false;
	/**
	 * Set when the ending is confirmed; then leaving name entry saves and returns to the menu
	 * instead of showing the game-over score table.
	 */
	private boolean nameConfirmed = false;
	/**
	 * Level selection is offered only once saved progress reports a best level of at least 18.
	 */
	private boolean levelSelectUnlocked = false;
	private int bestLevel = 0;
	/**
	 * Level list rows shown at once (computed on first paint), the selected level and the first
	 * row shown.
	 */
	private int visibleLevelRows = 0;
	private int levelSelectIndex = 0;
	private int levelScrollOffset = 0;
	private int nameCursor = 0;
	private char[] nameChars = new char[6];
	/**
	 * needsRepaint asks for a full screen repaint, menuDirty only for menu rows, needsRedraw only
	 * for the HUD footer; painters clear them after drawing.
	 */
	private boolean needsRepaint = true;
	private boolean menuDirty = true;
	private boolean needsRedraw = true;
	String levelNameText;
	/**
	 * Pool of ten FloatingText objects; invisible ones are reused by addFloatingText.
	 */
	static Object[] activeMessages;
	/**
	 * Time of the last game-loop update, used by run() to keep at least 40 ms between updates.
	 */
	private static long lastRunTime = 0L;
	static final int tileRows = 6;
	static final int tileCols = 3;

	// widths of the glyphs in the bitmap font, 13 glyphs per row
	static final int[][] charWidths = {
		{5, 4, 4, 4, 3, 3, 4, 4, 1, 4, 4, 3, 5},
		{5, 4, 4, 5, 4, 3, 3, 4, 4, 5, 4, 5, 3},
		{1, 3, 3, 8, 5, 2, 3, 1, 5, 1, 2, 3, 3},
		{3, 4, 5, 4, 2, 4, 4, 5, 4, 4, 4, 4, 4},
		{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
	};

	/**
	 * Glyph order of the font image: a character's index i selects row i / 13 and column i % 13 in
	 * charWidths and in the image. Input is lower-cased first, and characters not listed,
	 * including space, are not drawn. Example: 'n' is index 13, row 1 column 0, 5 pixels wide.
	 */
	static final String charset = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789'";
	boolean painting = false;
	/**
	 * One-row TiledLayers built by insertTileLayer, keyed by the caller's key; buildLayers clears
	 * it for a new level.
	 */
	Hashtable tileLayerCache = new Hashtable(32);
	LayerManager mainLayers = null;
	LayerManager overlayLayers = null;
	TiledLayer foregroundLayer = null;
	TiledLayer backgroundLayer = null;
	TiledLayer overlayLayer = null;
	/**
	 * Tiled sky image for levels with index 12 and above, loaded the first time paintWorld needs
	 * it.
	 */
	private Image backgroundImage = null;

	protected Game() {
		// Passing false keeps key events flowing to keyPressed and keyReleased besides
		// getKeyStates().
		super(false);
		setFullScreenMode(true);
		this.midlet = GameMidlet.game;
		// Saved progress is read here only to learn bestLevel; lives, score and coins are reset
		// afterwards, and choosing "continue" reads the record again.
		this.hasSavedGame = hasProgress();
		if (this.hasSavedGame) {
			loadProgress();
			this.levelSelectUnlocked = this.bestLevel >= 18;
			resetProgress();
		}
		// Row 1 starts highlighted because row 0 is shown only when saved progress exists.
		menuIndex = 1;
		lastMenuIndex = 1;
		optionsIndex = 0;
		this.mainMenuItems = new Vector();
		this.mainMenuItems.addElement("Pokracovat");
		this.mainMenuItems.addElement("Nova hra");
		this.mainMenuItems.addElement("Vyber levelu");
		this.mainMenuItems.addElement("Nastavenia");
		this.mainMenuItems.addElement("Instrukcie");
		this.mainMenuItems.addElement("Top skore");
		this.mainMenuItems.addElement("Koniec");
		this.pauseMenuItems = new Vector();
		this.pauseMenuItems.addElement("Pokracovat");
		this.pauseMenuItems.addElement("Restart");
		this.pauseMenuItems.addElement("Nastavenia");
		this.pauseMenuItems.addElement("Koniec");
		// The first run() call takes the loading branch, which loads images and scores.
		screenState = loadingState;
		// Name editor starts as six 'a' characters.
		for (int i = 0; i < 6; i++) {
			this.nameChars[i] = 'a';
		}
	}

	void clearBuffers() {
		this.messageText.setLength(0);
		this.scratchText.setLength(0);
		// Runs the garbage collector right after dropping buffer contents, as several methods here
		// do after freeing memory.
		System.gc();
	}

	/**
	 * Defaults used when the settings record cannot be read; volumes are percentages that the
	 * settings screen moves in steps of 5.
	 */
	private static final void setDefaultOptions() {
		soundOn = true;
		sfxVolume = 25;
		musicOn = true;
		musicVolume = 50;
		vibrationOn = true;
		hintsEnabled = true;
	}

	/**
	 * Creates the settings record only when store "A" is empty, with the same field order as
	 * loadSettings reads: boolean, byte, boolean, byte, boolean, boolean. Failures are ignored.
	 */
	private static final void ensureSettingsRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("A", true);
			if (store.getNumRecords() == 0) {
				ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
				DataOutputStream dataOutput = new DataOutputStream(byteOutput);
				dataOutput.writeBoolean(soundOn);
				dataOutput.writeByte(sfxVolume);
				dataOutput.writeBoolean(musicOn);
				dataOutput.writeByte(musicVolume);
				dataOutput.writeBoolean(vibrationOn);
				dataOutput.writeBoolean(hintsEnabled);
				// On an empty store the first added record gets id 1, which saveSettings later
				// overwrites by that id.
				store.addRecord(byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the first record of store "A". Any failure, such as a missing store or a record too
	 * short for all six fields, restores defaults and writes them as a new record.
	 */
	static final void loadSettings() {
		boolean loaded = true;
		try {
			// false makes openRecordStore throw when the store does not exist, which sends control
			// to the defaults branch.
			RecordStore store = RecordStore.openRecordStore("A", false);
			byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
			DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(record));
			soundOn = dataInput.readBoolean();
			sfxVolume = dataInput.readByte();
			musicOn = dataInput.readBoolean();
			musicVolume = dataInput.readByte();
			vibrationOn = dataInput.readBoolean();
			hintsEnabled = dataInput.readBoolean();
			store.closeRecordStore();
		} catch (Exception ex) {
			loaded = false;
		}
		if (!loaded) {
			setDefaultOptions();
			ensureSettingsRecord();
		}
	}

	/**
	 * Overwrites record 1 of store "A" with the current settings in the same field order; any
	 * exception is dropped, leaving the stored settings as they were.
	 */
	static final void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("A", false);
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteOutput);
			dataOutput.writeBoolean(soundOn);
			dataOutput.writeByte(sfxVolume);
			dataOutput.writeBoolean(musicOn);
			dataOutput.writeByte(musicVolume);
			dataOutput.writeBoolean(vibrationOn);
			dataOutput.writeBoolean(hintsEnabled);
			store.setRecord(1, byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
			store.closeRecordStore();
			store = null;
			dataOutput = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Fills the list with five default entries and sorts it so 10000 comes first; loadHighScores
	 * replaces them only if store "B" holds records.
	 */
	public void initScores() {
		clearHighScores();
		addScore("player", 1000);
		addScore("player", 2500);
		addScore("player", 5000);
		addScore("player", 7500);
		addScore("player", 10000);
		sortHighScores();
	}

	/**
	 * Exchanges positions first and second in both lists at once, so each name stays with its
	 * score.
	 */
	private void swapScores(Vector scores, Vector names, int first, int second) {
		Integer firstScore = (Integer) scores.elementAt(first);
		Integer secondScore = (Integer) scores.elementAt(second);
		String firstName = (String) names.elementAt(first);
		String secondName = (String) names.elementAt(second);
		scores.setElementAt(secondScore, first);
		names.setElementAt(secondName, first);
		scores.setElementAt(firstScore, second);
		names.setElementAt(firstName, second);
		firstScore = null;
		secondScore = null;
		System.gc();
	}

	// sorts descending and keeps the best five entries
	public void sortScores(Vector scores, Vector names) {
		// Exchange sort: for each position i every later larger value is swapped in, so position i
		// ends with the largest remaining value. Example: 5000, 7500, 1000 becomes 7500, 5000,
		// 1000 after i = 0 and stays so.
		for (int i = 0; i < scores.size() - 1; i++) {
			for (int j = i + 1; j < scores.size(); j++) {
				Integer value = (Integer) scores.elementAt(i);
				if (((Integer) scores.elementAt(j)).intValue() > value.intValue()) {
					swapScores(scores, names, i, j);
				}
			}
		}
		// Entries past index 4 are removed from both lists; a newly added score below the five
		// kept ones is dropped here.
		if (scores.size() > 5) {
			do {
				scores.removeElementAt(5);
				names.removeElementAt(5);
			} while (scores.size() > 5);
		}
	}

	public void sortHighScores() {
		sortScores(this.scoreValues, this.scoreNames);
	}

	public void clearHighScores() {
		this.scoreNames.removeAllElements();
		this.scoreValues.removeAllElements();
	}

	public void addScore(String name, int value) {
		this.scoreNames.addElement(name);
		this.scoreValues.addElement(new Integer(value));
	}

	public void insertScore(int index, String name, int value) {
		this.scoreNames.insertElementAt(name, index);
		this.scoreValues.insertElementAt(new Integer(value), index);
	}

	// true when the value reaches at least the lowest stored score
	public boolean isHighScore(int value) {
		// Compares with the last entry, so the list must already be sorted and not empty; on an
		// empty list elementAt(-1) throws. With the defaults, 1000 counts as a high score because
		// equality is enough.
		Integer lowest = (Integer) this.scoreValues.elementAt(this.scoreNames.size() - 1);
		return lowest.intValue() <= value;
	}

	public String getName(int index) {
		return (String) this.scoreNames.elementAt(index);
	}

	public int getScore(int index) {
		Integer value = (Integer) this.scoreValues.elementAt(index);
		return value.intValue();
	}

	/**
	 * Each record of store "B" holds a UTF name followed by an int score, as saveHighScores writes
	 * them. The defaults are cleared only when records exist, and the list is re-sorted because
	 * enumeration order is not guaranteed; a missing store leaves the defaults.
	 */
	public void loadHighScores() {
		RecordStore store = null;
		ByteArrayInputStream byteInput = null;
		DataInputStream dataInput = null;
		try {
			store = RecordStore.openRecordStore("B", false);
			if (store.getNumRecords() > 0) {
				clearHighScores();
				try {
					RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
					// The do-while reads one record before testing hasNextElement, which holds
					// because getNumRecords() was positive.
					do {
						byteInput = new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId()));
						dataInput = new DataInputStream(byteInput);
						dataInput.reset();
						addScore(dataInput.readUTF(), dataInput.readInt());
						byteInput = null;
						dataInput = null;
					} while (enumeration.hasNextElement());
					System.gc();
					sortHighScores();
				} catch (RecordStoreNotOpenException ex) {
				}
			}
		} catch (IOException ex) {
		} catch (RecordStoreException ex) {
		} finally {
			if (dataInput != null) {
				try {
					dataInput.close();
				} catch (IOException ex) {
				}
			}
			if (byteInput != null) {
				try {
					byteInput.close();
				} catch (IOException ex) {
				}
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
	}

	/**
	 * Replaces the whole store: every record is deleted, then one record per entry is written as
	 * UTF name and int score, matching loadHighScores.
	 */
	public void saveHighScores() {
		RecordStore store = null;
		ByteArrayOutputStream byteOutput = null;
		DataOutputStream dataOutput = null;
		try {
			store = RecordStore.openRecordStore("B", true);
			if (store.getNumRecords() > 0) {
				do {
					// A fresh enumeration is opened for each deletion because deleteRecord changes
					// the set of records.
					store.deleteRecord(store.enumerateRecords(null, null, false).nextRecordId());
				} while (store.getNumRecords() > 0);
			}
			int size = this.scoreNames.size();
			for (int i = 0; i < size; i++) {
				byteOutput = new ByteArrayOutputStream();
				dataOutput = new DataOutputStream(byteOutput);
				dataOutput.writeUTF(getName(i));
				dataOutput.writeInt(getScore(i));
				byte[] data = byteOutput.toByteArray();
				store.addRecord(data, 0, data.length);
				byteOutput = null;
				dataOutput = null;
			}
			System.gc();
		} catch (IOException ex) {
		} catch (RecordStoreException ex) {
		} finally {
			if (dataOutput != null) {
				try {
					dataOutput.close();
				} catch (IOException ex) {
				}
			}
			if (byteOutput != null) {
				try {
					byteOutput.close();
				} catch (IOException ex) {
				}
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
	}

	/**
	 * Orders records by their first int, larger first: 5000 against 1000 gives PRECEDES. A record
	 * too short to read counts as 0.
	 */
	public int compare(byte[] first, byte[] second) {
		int firstValue = 0;
		int secondValue = 0;
		try {
			DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(first));
			firstValue = dataInput.readInt();
			dataInput.close();
			dataInput = null;
			dataInput = new DataInputStream(new ByteArrayInputStream(second));
			secondValue = dataInput.readInt();
			dataInput.close();
			dataInput = null;
		} catch (Exception ex) {
		}
		if (firstValue == secondValue) {
			return RecordComparator.EQUIVALENT;
		}
		if (firstValue < secondValue) {
			return RecordComparator.FOLLOWS;
		}
		return RecordComparator.PRECEDES;
	}

	// each char is xored with the previous plain char, the first one with the length
	static final String xorEncode(char[] chars) {
		String encoded = "";
		// Worked example for "ab": length 2 gives 'a' ^ 2 = 'c', then 'b' ^ 'a' = char 3, so the
		// result is the two chars 0x63 and 0x03.
		char previous = (char) chars.length;
		for (int i = 0; i < chars.length; i++) {
			char current = chars[i];
			encoded = new StringBuffer().append(encoded).append((char) (chars[i] ^ previous)).toString();
			previous = current;
		}
		return encoded;
	}

	/**
	 * Writes "0x" and then two uppercase hex digits per char from bits 7 to 0 only; higher bits
	 * are masked away. The chars 0x63 and 0x03 become "0x6303".
	 */
	static final String toHex(char[] chars) {
		String hex = "0x";
		for (int i = 0; i < chars.length; i++) {
			byte high = (byte) ((chars[i] >> 4) & 0xF);
			if (high < 10) {
				hex = new StringBuffer().append(hex).append((char) (48 + high)).toString();
			} else {
				hex = new StringBuffer().append(hex).append((char) (65 + (high - 10))).toString();
			}
			byte low = (byte) (chars[i] & 0xF);
			if (low < 10) {
				hex = new StringBuffer().append(hex).append((char) (48 + low)).toString();
			} else {
				hex = new StringBuffer().append(hex).append((char) (65 + (low - 10))).toString();
			}
		}
		return hex;
	}

	/**
	 * Builds a semicolon-separated payload of a fixed leading tag, the name, the score and two
	 * fixed trailing fields, passes it through xorEncode and toHex, and appends it as a query
	 * value to the request address held in urlChars. Sends a GET and returns the response body as
	 * text; IOExceptions reach the caller, which shows the failure alert.
	 */
	static final String submitScore(String name, int score) throws IOException {
		char[] urlChars = {'h', 't', 't', 'p', ':', '/', '/', 's', 'c', 'o', 'r', 'e', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 's', 'c', 'o', 'r', 'e', '.', 'p', 'h', 'p', '?', 'a', '='};
		String payload = new StringBuffer().append("Felix;").append(name).append(";").append(score).append(";").append("nokia").append(";").append("sk").toString();
		String encoded = toHex(xorEncode(payload.toCharArray()).toCharArray());
		String url = new StringBuffer().append(new String(urlChars)).append(encoded).toString();
		HttpConnection connection = null;
		InputStream input = null;
		String response = "";
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod("GET");
			input = connection.openInputStream();
			// getLength() gives -1 when the server sends no length; known lengths are read into
			// one buffer, other cases byte by byte until read() returns -1.
			int length = (int) connection.getLength();
			if (length > 0) {
				byte[] buffer = new byte[length];
				input.read(buffer);
				response = new String(buffer);
			} else {
				StringBuffer responseBuffer = new StringBuffer();
				int ch;
				while ((ch = input.read()) != -1) {
					responseBuffer.append((char) ch);
				}
				response = responseBuffer.toString();
			}
		} finally {
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		if (response == null) {
			response = "";
		}
		return response;
	}

	/**
	 * Drops the wrapped lines so the next paintMessageBox wraps the text anew.
	 */
	private void clearMessage() {
		if (this.messageLines != null) {
			this.messageLines.removeAllElements();
			this.messageLines = null;
			System.gc();
		}
		this.textActive = false;
	}

	private void showMessage(String text) {
		this.messageText.setLength(0);
		this.messageText.append(text);
		// clearMessage sets textActive to false, so the flag is set true only after it.
		clearMessage();
		this.textActive = true;
		// Clearing keyState keeps a fire bit left from the key press that led here from being
		// taken by handleMessageInput as closing the message.
		this.keyState = 0;
		this.messagePage = 0;
		this.needsRepaint = true;
	}

	/**
	 * Sleeps for what is left of 40 ms, then queues run() on the display thread. Most callers pass
	 * 0 and 0, which means a full 40 ms sleep on the calling thread before the next run().
	 */
	public final void limitFrameRate(long startTime, long endTime) {
		long elapsed = endTime - startTime;
		if (elapsed < 40L) {
			try {
				Thread.sleep(40L - elapsed);
			} catch (Exception exc) {
				System.err.println(new StringBuffer().append("Exception : ").append(exc.toString()).toString());
			}
		}
		Display.getDisplay(this.midlet).callSerially(this);
	}

	/**
	 * Reads record fields in the order writeProgress writes them: best level, current level,
	 * score, coins, lives and the name as UTF. bestLevel is only ever raised here.
	 */
	public void loadProgress() {
		boolean success = true;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("C", false);
			byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
			DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(record));
			int savedBest = dataInput.readInt();
			if (savedBest > this.bestLevel) {
				this.bestLevel = savedBest;
			}
			currentLevelIndex = dataInput.readInt();
			score = dataInput.readInt();
			coinCount = dataInput.readInt();
			lives = dataInput.readInt();
			playerName = dataInput.readUTF();
			dataInput = null;
			System.gc();
		} catch (Exception ex) {
			success = false;
			System.err.println(new StringBuffer().append("Game.load() - exception : ").append(ex.toString()).toString());
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			// On any read failure lives, score and coins are reset and the record is written anew
			// with createRecord true.
			if (!success) {
				resetProgress();
				saveProgress(true);
				startLevel(currentLevelIndex);
			}
		}
		// Leaves the game unpaused with no message open.
		this.textActive = false;
		this.progressLoaded = false;
		this.pausedFlag = false;
	}

	private void writeProgress(DataOutputStream dataOutput) throws IOException {
		// Raising bestLevel first keeps the stored best level from trailing the level being saved.
		if (currentLevelIndex > this.bestLevel) {
			this.bestLevel = currentLevelIndex;
		}
		dataOutput.writeInt(this.bestLevel);
		dataOutput.writeInt(currentLevelIndex);
		dataOutput.writeInt(score);
		dataOutput.writeInt(coinCount);
		dataOutput.writeInt(lives);
		dataOutput.writeUTF(playerName);
	}

	/**
	 * createRecord is passed to openRecordStore; with false and no store, the exception is dropped
	 * and nothing is saved. An empty store gets a new record (id 1), otherwise record 1 is
	 * overwritten.
	 */
	public void saveProgress(boolean createRecord) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("C", createRecord);
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			writeProgress(new DataOutputStream(byteOutput));
			if (store.getNumRecords() == 0) {
				store.addRecord(byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
			} else {
				store.setRecord(1, byteOutput.toByteArray(), 0, byteOutput.toByteArray().length);
			}
			store.closeRecordStore();
			byteOutput = null;
			System.gc();
		} catch (Exception ex) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * True only when store "C" opens and has at least one record; any failure counts as no
	 * progress.
	 */
	public boolean hasProgress() {
		boolean found = false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("C", false);
			found = store.enumerateRecords(null, null, false).numRecords() > 0;
			System.gc();
		} catch (Exception ex) {
			found = false;
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		store = null;
		System.gc();
		return found;
	}

	/**
	 * Resets lives, score and coins only; the level index and best level are kept.
	 */
	void resetProgress() {
		lives = 3;
		score = 0;
		coinCount = 0;
	}

	/**
	 * Allocates the per-level scratch arrays, resets level counters and loads the map. Levels with
	 * index 3 and above start with the fork; earlier levels need the fork pickup.
	 */
	void startLevel(int levelIndex) {
		this.hitTestBounds = new Bounds(0, 0, 0, 0);
		nearbyObjects = new Object[10];
		levelObjects = new Object[80];
		playerBounds = new Bounds();
		activeMessages = new FloatingText[10];
		currentLevelIndex = levelIndex;
		coinsCollected = 0;
		killCount = 0;
		levelTimeMs = 0;
		this.hasFork = levelIndex > 2;
		this.keyCollected[0] = false;
		this.keyCollected[1] = false;
		this.keyCollected[2] = false;
		this.keyCollected[3] = false;
		// loadLevel needs the arrays above and currentLevelIndex set before it runs.
		loadLevel();
		screenState = playingState;
		this.pausedFlag = false;
		this.textActive = false;
		this.hasSavedGame = true;
		this.nameConfirmed = false;
		this.needsRedraw = true;
		this.invulnerable = false;
		// A non-empty scratchText here is the hint text loadLevel read for this level, shown as
		// the opening message.
		if (this.scratchText.length() > 0) {
			showMessage(this.scratchText.toString());
			this.scratchText.setLength(0);
			System.gc();
		}
		// Set after showMessage; the box is wrapped and paged only when first painted, so four
		// lines per page apply.
		this.linesPerPage = 4;
	}

	/**
	 * Drops references to the level and its scratch data so the garbage collector can reclaim
	 * them.
	 */
	void releaseLevel() {
		this.hitTestBounds = null;
		nearbyObjects = null;
		playerBounds = null;
		levelObjects = null;
		player = null;
		playerHead = null;
		playerFork = null;
		if (currentLevel != null) {
			currentLevel.release();
		}
		currentLevel = null;
		if (this.messageLines != null) {
			this.messageLines = null;
			System.gc();
		}
		System.gc();
	}

	private void loadLevel() {
		// Index 19 is one past the last level (0 to 18), so the game wraps to the first level with
		// fresh lives, score and coins.
		if (currentLevelIndex == 19) {
			resetProgress();
			currentLevelIndex = 0;
			this.hasFork = false;
		}
		this.scratchText.setLength(0);
		this.scratchText.append(currentLevelIndex);
		// The map is named by the decimal level index, "0" to "18".
		currentLevel = new TileMap(this.scratchText.toString());
		this.scratchText.setLength(0);
		if (hintsEnabled) {
			try {
				// Hint text comes from the resource "/<index>.d"; when it is missing or hints are
				// off, scratchText stays empty and no message opens.
				InputStream input = getClass().getResourceAsStream(new StringBuffer().append("/").append(currentLevelIndex).append(".d").toString());
				InputStreamReader reader = new InputStreamReader(input);
				for (int ch = reader.read(); ch != -1; ch = reader.read()) {
					this.scratchText.append((char) ch);
				}
				reader.close();
				reader = null;
				input = null;
				System.gc();
			} catch (Exception ex) {
			}
		}
		currentLevel.render(GameMidlet.imageBank);
		// Layers are taken by fixed position in the level data: 0 and 1 tile maps, 2 animated
		// sprites, 3 static objects, 4 actors, 5 overlay tiles, 6 runtime objects.
		foregroundMap = (TileMap.TileLayer) currentLevel.layers[0];
		backgroundMap = (TileMap.TileLayer) currentLevel.layers[1];
		animatedLayer = (TileMap.SpriteLayer) currentLevel.layers[2];
		staticObjects = (TileMap.SpriteLayer) currentLevel.layers[3];
		actors = (TileMap.SpriteLayer) currentLevel.layers[4];
		overlayMap = (TileMap.TileLayer) currentLevel.layers[5];
		dynamicObjects = (TileMap.SpriteLayer) currentLevel.layers[6];
		// Gives twenty slots for the fireballs and sparkles created while playing.
		dynamicObjects.resize(20);
		// If several actors share an imageIndex, the last one found becomes that player part.
		for (int i = 0; i < actors.spriteCells.length; i++) {
			TileMap.Tile tile = actors.spriteCells[i];
			tile.frame = tile.frameX;
			if (tile.imageIndex == 2) {
				player = tile;
			}
			if (tile.imageIndex == 3) {
				playerHead = tile;
			}
			if (tile.imageIndex == 6) {
				playerFork = tile;
			}
		}
		cameraTarget = player;
		for (int i = 0; i < staticObjects.spriteCells.length; i++) {
			TileMap.Tile tile = staticObjects.spriteCells[i];
			// Kind 7 objects start their countdown from hitY, and those with flagsA 1 start at
			// frame 2, the frame they stay at in updateObjects.
			if (tile.kind == 7) {
				tile.typeA = tile.hitY;
				if (tile.flagsA == 1) {
					tile.frameX = 2;
				}
			}
			if (tile.kind == 5) {
				// Kind 5 objects take speedY as their first countdown before shooting.
				tile.typeB = tile.speedY;
			}
		}
		for (int i = 0; i < actors.spriteCells.length; i++) {
			TileMap.Tile tile = actors.spriteCells[i];
			// typeB becomes each actor's current health while speedY keeps the starting value,
			// used for kill points and the boss health bar.
			tile.typeB = tile.speedY;
		}
		buildLayers();
		moveDir = 3;
		jumpStep = 0;
		this.jumping = false;
		this.falling = false;
		this.fallDistance = 0;
		this.lastKey = 0;
		this.keyState = 0;
		int playerX = cameraTarget.cellInfo.x + cameraTarget.cellInfo.width / 2;
		int playerY = cameraTarget.cellInfo.y + cameraTarget.cellInfo.height / 2;
		// Centers a 128 by 118 view (the bottom 10 rows are the HUD) on the player, clamped to the
		// level. Example: a player center at x 40 gives 40 - 64 < 0, so cameraX is 0.
		cameraX = Math.min(currentLevel.maxBlockWidth - 128, Math.max(0, playerX - 128 / 2));
		cameraY = Math.min(currentLevel.maxBlockHeight - 118, Math.max(0, playerY - 118 / 2));
		cameraVelX = 0;
		cameraVelY = 0;
		// -1 makes paintWorld recompute the visible tile range.
		tileEndY = -1;
		tileEndX = -1;
		tileStartY = -1;
		tileStartX = -1;
		visibleTilesY = -1;
		visibleTilesX = -1;
	}

	/**
	 * Counts filled slots in a fixed-size array that uses null for empty.
	 */
	static final int countNonNull(Object[] array) {
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the index-th non-null entry counting only filled slots, or null when there are
	 * fewer.
	 */
	static final Object getNonNull(Object[] array, int index) {
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				if (count == index) {
					return array[i];
				}
				count++;
			}
		}
		return null;
	}

	static final void clearArray(Object[] array) {
		for (int i = 0; i < array.length; i++) {
			array[i] = null;
		}
	}

	/**
	 * Puts the value into the first null slot; when the array is full the value is silently
	 * dropped.
	 */
	static final void addToArray(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				array[i] = value;
				return;
			}
		}
	}

	/**
	 * Compares by identity, not equals().
	 */
	static final boolean containsObject(Object[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the background tile at column and row to nearbyObjects if it overlaps the box; indices
	 * outside the map are ignored, so callers need not clamp boxes at the level edge.
	 */
	static final void markBounds(Bounds bounds, int column, int row) {
		if (column < 0) {
			return;
		}
		if (row < 0) {
			return;
		}
		if (column >= backgroundMap.columnCount) {
			return;
		}
		if (row >= backgroundMap.rowCount) {
			return;
		}
		TileMap.Tile tile = backgroundMap.cells[row][column];
		if (tile != null && bounds.overlaps(tile.layoutInfo) && !containsObject(nearbyObjects, tile)) {
			addToArray(nearbyObjects, tile);
		}
		tile = null;
	}

	static final void markOverlapping(Bounds bounds) {
		// Samples the cells under the four corners, and under the edge midpoints when the box is
		// wider or taller than a cell, so a box up to two cells across cannot skip a tile between
		// its corners.
		markBounds(bounds, bounds.x / backgroundMap.cellWidth, bounds.y / backgroundMap.cellHeight);
		markBounds(bounds, bounds.right() / backgroundMap.cellWidth, bounds.y / backgroundMap.cellHeight);
		markBounds(bounds, bounds.x / backgroundMap.cellWidth, bounds.bottom() / backgroundMap.cellHeight);
		markBounds(bounds, bounds.right() / backgroundMap.cellWidth, bounds.bottom() / backgroundMap.cellHeight);
		if (bounds.width > backgroundMap.cellWidth) {
			markBounds(bounds, bounds.centerX() / backgroundMap.cellWidth, bounds.y / backgroundMap.cellHeight);
			markBounds(bounds, bounds.centerX() / backgroundMap.cellWidth, bounds.bottom() / backgroundMap.cellHeight);
		}
		if (bounds.height > backgroundMap.cellHeight) {
			markBounds(bounds, bounds.x / backgroundMap.cellWidth, bounds.centerY() / backgroundMap.cellHeight);
			markBounds(bounds, bounds.right() / backgroundMap.cellWidth, bounds.centerY() / backgroundMap.cellHeight);
		}
	}

	/**
	 * Adds static objects from layer that can block the box, scanning from the last slot. Kinds 1,
	 * 5, 6, 7, 8, 10, 11, 12, 14 and 20 never block, nor does the object owning the box. In strict
	 * mode kind 0 blocks only while speedX is 0 and flagsB below 10; otherwise kinds 0 and 1 are
	 * left out. Doors (kind 4) block the player only while closed (flagsB below 10) and not
	 * unlocked (flagsA not 1), but always block other movers.
	 */
	static final void collectSprites(TileMap.SpriteLayer layer, Bounds bounds, boolean strictMode, boolean isPlayer) {
		for (int i = layer.spriteCells.length - 1; i >= 0; i--) {
			TileMap.Tile tile = layer.spriteCells[i];
			if (tile != null
					&& (strictMode ? tile.kind != 0 || tile.speedX == 0 && tile.flagsB < 10 : tile.kind > 1)
					&& tile.kind != 20
					&& (tile.kind != 4 || tile.flagsB < 10 && tile.flagsA != 1 || !isPlayer)
					&& tile.kind != 1
					&& tile.kind != 8
					&& tile.kind != 6
					&& tile.kind != 5
					&& tile.kind != 10
					&& tile.kind != 11
					&& tile.kind != 12
					&& tile.kind != 7
					&& tile.kind != 14
					&& bounds != tile.layoutInfo
					&& bounds.overlaps(tile.layoutInfo)
					&& !containsObject(nearbyObjects, tile)) {
				addToArray(nearbyObjects, tile);
			}
		}
	}

	static final void collectSpritesSimple(TileMap.SpriteLayer layer, Bounds bounds, boolean strictMode) {
		collectSprites(layer, bounds, strictMode, false);
	}

	/**
	 * Tests the box moved by delta: false at the left level edge or when a tile or object reports
	 * bit 1 of overlapMask, and then nearbyObjects holds only that blocker. On true, nearbyObjects
	 * keeps everything collected.
	 */
	final boolean canMoveLeft(TileMap.Tile tile, int delta, boolean strictMode) {
		playerBounds.copyFrom(tile.layoutInfo);
		playerBounds.moveBy(delta, 0);
		if (playerBounds.x <= 0) {
			return false;
		}
		clearArray(nearbyObjects);
		markOverlapping(playerBounds);
		collectSprites(staticObjects, playerBounds, strictMode, tile == player);
		if (countNonNull(nearbyObjects) > 0) {
			for (int i = 0; i < nearbyObjects.length; i++) {
				if (nearbyObjects[i] != null) {
					TileMap.Tile hit = (TileMap.Tile) nearbyObjects[i];
					if ((playerBounds.overlapMask(hit.layoutInfo) & 1) == 1) {
						clearArray(nearbyObjects);
						addToArray(nearbyObjects, hit);
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Like canMoveLeft for rightward moves, using bit 4 and the right level edge; objects whose
	 * hitY is 255 never block here.
	 */
	final boolean canMoveRight(TileMap.Tile tile, int delta, boolean strictMode) {
		playerBounds.copyFrom(tile.layoutInfo);
		playerBounds.moveBy(delta, 0);
		if (playerBounds.right() >= currentLevel.maxBlockWidth) {
			return false;
		}
		clearArray(nearbyObjects);
		markOverlapping(playerBounds);
		collectSprites(staticObjects, playerBounds, strictMode, tile == player);
		if (countNonNull(nearbyObjects) > 0) {
			for (int i = 0; i < nearbyObjects.length; i++) {
				if (nearbyObjects[i] != null) {
					TileMap.Tile hit = (TileMap.Tile) nearbyObjects[i];
					if (hit.hitY != 255 && (playerBounds.overlapMask(hit.layoutInfo) & 4) == 4) {
						clearArray(nearbyObjects);
						addToArray(nearbyObjects, hit);
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Upward counterpart using bit 2 and the top level edge; objects whose hitY is 255 never block
	 * here.
	 */
	final boolean canMoveUp(TileMap.Tile tile, int delta, boolean strictMode) {
		playerBounds.copyFrom(tile.layoutInfo);
		playerBounds.moveBy(0, delta);
		if (playerBounds.y <= 0) {
			return false;
		}
		clearArray(nearbyObjects);
		markOverlapping(playerBounds);
		collectSprites(staticObjects, playerBounds, strictMode, tile == player);
		if (countNonNull(nearbyObjects) > 0) {
			for (int i = 0; i < nearbyObjects.length; i++) {
				if (nearbyObjects[i] != null) {
					TileMap.Tile hit = (TileMap.Tile) nearbyObjects[i];
					if (hit.hitY != 255 && (playerBounds.overlapMask(hit.layoutInfo) & 2) == 2) {
						clearArray(nearbyObjects);
						addToArray(nearbyObjects, hit);
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Downward counterpart using bit 8 and the bottom level edge. Landing code reads the blocker
	 * from nearbyObjects right after a false result, before any other collision call overwrites
	 * it.
	 */
	final boolean canMoveDown(TileMap.Tile tile, int delta, boolean strictMode) {
		playerBounds.copyFrom(tile.layoutInfo);
		playerBounds.moveBy(0, delta);
		if (playerBounds.bottom() >= currentLevel.maxBlockHeight) {
			return false;
		}
		clearArray(nearbyObjects);
		markOverlapping(playerBounds);
		collectSprites(staticObjects, playerBounds, strictMode, tile == player);
		if (countNonNull(nearbyObjects) > 0) {
			for (int i = 0; i < nearbyObjects.length; i++) {
				if (nearbyObjects[i] != null) {
					TileMap.Tile hit = (TileMap.Tile) nearbyObjects[i];
					if (hit.hitY != 255 && (playerBounds.overlapMask(hit.layoutInfo) & 8) == 8) {
						clearArray(nearbyObjects);
						addToArray(nearbyObjects, hit);
						return false;
					}
				}
			}
		}
		return true;
	}

	// switches a lever in reach and moves every object linked to it
	boolean useLever(TileMap.SpriteLayer layer, Bounds area) {
		// While the cooldown runs, each call spends one unit and does nothing; keyReleased sets it
		// to 1 when fire is let go.
		if (this.leverCooldown > 0) {
			this.leverCooldown--;
			return false;
		}
		// The cooldown starts before the search, so a press with no lever in reach also starts it.
		this.leverCooldown = 100;
		this.repeatDelay = 200;
		for (int i = 0; i < layer.spriteCells.length; i++) {
			TileMap.Tile lever = layer.spriteCells[i];
			if (lever != null && lever.kind == 1 && area.overlaps(lever.layoutInfo) && !containsObject(nearbyObjects, lever)) {
				byte previousState = lever.flagsB;
				for (int j = 0; j < layer.spriteCells.length; j++) {
					TileMap.Tile target = layer.spriteCells[j];
					// A lever drives every non-lever object on the same layer whose speedY matches
					// its own, so speedY works as a channel number.
					if (target != null && target.kind != 1 && target.speedY == lever.speedY) {
						GameMidlet.sound.playLeverSound();
						// Step sign comes from hitY (non-zero means negative) and size from
						// flagsA, or 10 when flagsA is 0. Example: hitY 0 and flagsA 0 give +10,
						// so switching on lifts a target from 0 to 10, the active threshold, and
						// switching back subtracts 10.
						int step = (lever.hitY != 0 ? -1 : 1) * (lever.flagsA != 0 ? lever.flagsA : 10);
						if (previousState == 0) {
							target.flagsB += step;
						} else {
							target.flagsB -= step;
							// When switching off brings a door back under 10, each overlapping
							// actor with non-zero speedY gets speedY cleared and a sparkle with
							// the kill sound.
							if (target.kind == 4 && target.flagsB < 10) {
								clearArray(nearbyObjects);
								collectSpritesSimple(actors, target.layoutInfo, false);
								if (countNonNull(nearbyObjects) > 0) {
									for (int k = 0; k < nearbyObjects.length; k++) {
										if (nearbyObjects[k] != null) {
											TileMap.Tile trapped = (TileMap.Tile) nearbyObjects[k];
											if (trapped.speedY != 0) {
												trapped.speedY = 0;
												spawnSparkle(trapped);
											}
										}
									}
								}
							}
						}
						// Only targets that end at 10 or more get a floating text, one text per
						// target kind 2, 4 or 7.
						if (target.flagsB >= 10) {
							switch (target.kind) {
							case 2:
								addFloatingText(lever.cellInfo.x + lever.cellInfo.width / 2, lever.cellInfo.y + lever.cellInfo.height / 2, "Vytah spusteny");
								break;
							case 4:
								addFloatingText(lever.cellInfo.x + lever.cellInfo.width / 2, lever.cellInfo.y + lever.cellInfo.height / 2, "Otvorene dvere");
								break;
							case 7:
								addFloatingText(lever.cellInfo.x + lever.cellInfo.width / 2, lever.cellInfo.y + lever.cellInfo.height / 2, "Pichliace deaktivovane");
								break;
							default:
								break;
							}
						}
						// Keeps the camera from snapping back to the player for two seconds.
						this.messageTimer = 2000;
					}
				}
				// The lever's own state flips between 0 and 1 after all targets are moved, and
				// only the first lever in reach is switched.
				if (previousState == 0) {
					lever.flagsB = 1;
				} else {
					lever.flagsB = 0;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlocks every door (kind 4) on the key's speedY channel by setting flagsA to 1; the door
	 * then opens in updateObjects when the player walks into it. flagsB 10 marks the key as taken,
	 * even when no door matched, so it is taken only once.
	 */
	boolean collectKey(TileMap.Tile pickup) {
		boolean collected = false;
		if (pickup.flagsB >= 10) {
			return collected;
		}
		for (int i = 0; i < staticObjects.spriteCells.length; i++) {
			TileMap.Tile door = staticObjects.spriteCells[i];
			if (door != null && door.kind == 4 && door.speedY == pickup.speedY) {
				addFloatingText(pickup.cellInfo.x + pickup.cellInfo.width / 2, pickup.cellInfo.y + pickup.cellInfo.height / 2, "Nasiel si kluc");
				door.flagsA = 1;
				this.keyCollected[pickup.frameX] = true;
				GameMidlet.sound.playItemSound();
				// A frameX equal to frameCount falls outside the frame range paintActors draws,
				// which hides the key.
				pickup.frameX = pickup.frameCount;
				this.messageTimer = 2000;
				collected = true;
			}
		}
		pickup.flagsB = 10;
		return collected;
	}

	void spawnFireball(TileMap.Tile source) {
		// frameX 0 becomes direction 1 (right) and 1 becomes 2 (left); a right shot starts 6
		// pixels inside the source's right edge, a left one at its left edge.
		byte direction = (byte) (source.frameX + 1);
		spawnFireballAt(direction == 1 ? source.cellInfo.x + source.cellInfo.width - 6 : source.cellInfo.x, source.cellInfo.y + 4, direction, (byte) 4, (byte) 0);
	}

	/**
	 * Reuses a spent fireball (kind 6, typeB 0) or creates one in the first empty slot from image
	 * 12; when all twenty slots are busy no fireball appears. typeB holds the direction, and
	 * non-zero means active.
	 */
	void spawnFireballAt(int x, int y, byte direction, byte horizontalSpeed, byte verticalSpeed) {
		TileMap.Tile fireball = null;
		for (int i = 0; i < dynamicObjects.spriteCells.length && fireball == null; i++) {
			if (dynamicObjects.spriteCells[i] != null && dynamicObjects.spriteCells[i].kind == 6 && dynamicObjects.spriteCells[i].typeB == 0) {
				fireball = dynamicObjects.spriteCells[i];
			}
		}
		if (fireball == null) {
			for (int i = 0; i < dynamicObjects.spriteCells.length && fireball == null; i++) {
				if (dynamicObjects.spriteCells[i] == null) {
					fireball = dynamicObjects.createSprite(i, 12);
					fireball.layout(GameMidlet.imageBank);
					fireball.data = new Sprite(fireball.frameRef.image, fireball.cellInfo.width, fireball.cellInfo.height);
					fireball.kind = 6;
				}
			}
		}
		if (fireball != null) {
			fireball.typeB = direction;
			fireball.cellInfo.x = x;
			fireball.cellInfo.y = y;
			fireball.layoutInfo.x = x;
			fireball.layoutInfo.y = y;
			fireball.speedX = horizontalSpeed;
			fireball.speedY = verticalSpeed;
		}
	}

	/**
	 * Reuses a finished sparkle (kind 9, typeB 0) or creates one from image 24, then restarts its
	 * animation 4 pixels below the enemy's top. The kill sound plays only when a sparkle was found
	 * or made.
	 */
	void spawnSparkle(TileMap.Tile enemy) {
		TileMap.Tile sparkle = null;
		for (int i = 0; i < dynamicObjects.spriteCells.length && sparkle == null; i++) {
			if (dynamicObjects.spriteCells[i] != null && dynamicObjects.spriteCells[i].kind == 9 && dynamicObjects.spriteCells[i].typeB == 0) {
				sparkle = dynamicObjects.spriteCells[i];
			}
		}
		if (sparkle == null) {
			for (int i = 0; i < dynamicObjects.spriteCells.length && sparkle == null; i++) {
				if (dynamicObjects.spriteCells[i] == null) {
					sparkle = dynamicObjects.createSprite(i, 24);
					sparkle.layout(GameMidlet.imageBank);
					sparkle.data = new Sprite(sparkle.frameRef.image, sparkle.cellInfo.width, sparkle.cellInfo.height);
					sparkle.kind = 9;
				}
			}
		}
		if (sparkle != null) {
			sparkle.typeB = 1;
			sparkle.frameX = 0;
			sparkle.cellInfo.x = enemy.cellInfo.x;
			sparkle.cellInfo.y = enemy.cellInfo.y + 4;
			sparkle.layoutInfo.x = enemy.cellInfo.x;
			sparkle.layoutInfo.y = enemy.cellInfo.y + 4;
			GameMidlet.sound.playKillSound();
		}
	}

	/**
	 * Reuses an invisible FloatingText or fills the first empty slot; with all ten visible the
	 * text is dropped.
	 */
	void addFloatingText(int x, int y, String text) {
		FloatingText free = null;
		for (int i = 0; i < activeMessages.length && free == null; i++) {
			if (activeMessages[i] != null && !((FloatingText) activeMessages[i]).visible) {
				free = (FloatingText) activeMessages[i];
			}
		}
		if (free == null) {
			FloatingText created = new FloatingText(x, y, text);
			boolean added = false;
			for (int i = 0; i < activeMessages.length && !added; i++) {
				if (activeMessages[i] == null) {
					activeMessages[i] = created;
					added = true;
				}
			}
		} else {
			free.show(x, y, text);
		}
	}

	/**
	 * Does one step of the current screen. States that call limitFrameRate or callSerially keep
	 * the loop going; the level select, main menu and score sending branches do not, and wait for
	 * a key handler to schedule run().
	 */
	public void run() {
		switch (screenState) {
		// Loads the shared images, fills the score table with defaults and then with stored
		// scores, and moves on to the intro.
		case loadingState:
			GameMidlet.loadingCanvas = this;
			GameMidlet.imageBank = new ImageBank("g");
			this.titleImage = GameMidlet.loadImage("/ses.png");
			this.introImage = GameMidlet.loadImage("/x.png");
			fontImage = GameMidlet.loadImage("/f.png");
			initScores();
			loadHighScores();
			System.gc();
			screenState = introState;
			redraw();
			limitFrameRate(0L, 0L);
			break;
		case introState:
			// paintIntro counts introProgress up to 10. Phase 0 then becomes phase 1 with a
			// 25-frame wait while the logo shows, after which phase 2 restarts progress at 0 for
			// the title fade; once phase 2 is reached this branch stops.
			if (this.introProgress >= 10 && this.introPhase < 2) {
				if (this.introDelay > 0) {
					this.introDelay--;
				} else {
					this.introPhase++;
					if (this.introPhase == 1) {
						this.introDelay = 25;
					} else {
						this.introProgress = 0;
					}
				}
			}
			redraw();
			limitFrameRate(0L, 0L);
			break;
		// Menu images are dropped before loading the level, and the saved record is read again for
		// the level index, score, coins and lives.
		case continueState:
			this.menuBanner = null;
			this.introImage = null;
			System.gc();
			GameMidlet.sound.stopMusic();
			loadProgress();
			startLevel(currentLevelIndex);
			redraw();
			limitFrameRate(0L, 0L);
			break;
		case newGameState:
			this.menuBanner = null;
			this.introImage = null;
			System.gc();
			GameMidlet.sound.stopMusic();
			resetProgress();
			startLevel(0);
			redraw();
			limitFrameRate(0L, 0L);
			break;
		// A chosen level starts with fresh lives, score and coins.
		case levelChosenState:
			this.menuBanner = null;
			this.introImage = null;
			System.gc();
			GameMidlet.sound.stopMusic();
			resetProgress();
			startLevel(this.levelSelectIndex);
			redraw();
			limitFrameRate(0L, 0L);
			break;
		case levelSelectState:
			redraw();
			break;
		// Frees the level before loading the menu banner.
		case menuLoadingState:
			releaseLevel();
			this.menuBanner = GameMidlet.loadImage("/s.png");
			screenState = mainMenuState;
			this.needsRepaint = true;
			redraw();
			limitFrameRate(0L, 0L);
			break;
		case mainMenuState:
			GameMidlet.sound.playMenuMusic();
			break;
		case scoresLoadingState:
			releaseLevel();
			this.menuBanner = GameMidlet.loadImage("/s.png");
			System.gc();
			screenState = topScoresState;
			this.needsRepaint = true;
			redraw();
			limitFrameRate(0L, 0L);
			break;
		// Submits every table entry in turn; the first failure skips the rest and shows the error
		// alert. setCurrent(alert, this) returns to this canvas after three seconds.
		case sendingScoresState:
			try {
				int size = this.scoreNames.size();
				for (int i = 0; i < size; i++) {
					submitScore(getName(i), getScore(i));
				}
				Alert alert = new Alert("Felix", "Odosielanie skore bolo uspesne!", null, AlertType.INFO);
				alert.setTimeout(3000);
				Display.getDisplay(GameMidlet.game).setCurrent(alert, this);
			} catch (Exception ex) {
				Alert alert = new Alert("Felix", "Odosielanie skore zlyhalo!", null, AlertType.ERROR);
				alert.setTimeout(3000);
				Display.getDisplay(GameMidlet.game).setCurrent(alert, this);
			}
			screenState = topScoresState;
			break;
		case playingState: {
			long now = System.currentTimeMillis();
			// Calls that come sooner than 40 ms after the last update only reschedule themselves.
			if (now - lastRunTime < 40L) {
				Display.getDisplay(GameMidlet.game).callSerially(this);
				return;
			}
			// When another displayable, such as an alert, is current, the loop stops rescheduling;
			// showNotify restarts it.
			if (Display.getDisplay(GameMidlet.game).getCurrent() != this) {
				return;
			}
			// An exception thrown by the frame is printed and skips the callSerially, so the loop
			// halts until something schedules run() again.
			try {
				updateFrame();
				redraw();
				Display.getDisplay(GameMidlet.game).callSerially(this);
			} catch (Exception ex) {
				System.err.println("exception: Game.run()");
				ex.printStackTrace();
			}
			lastRunTime = now;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Restarts the current level with fresh lives, score and coins and saves that state first.
	 */
	private void restartLevel() {
		releaseLevel();
		GameMidlet.sound.stopMusic();
		int level = currentLevelIndex;
		resetProgress();
		currentLevelIndex = level;
		saveProgress(true);
		startLevel(currentLevelIndex);
	}

	/**
	 * Same reset and save as restartLevel, but goes back to the main menu instead of starting the
	 * level.
	 */
	private void restartToMenu() {
		releaseLevel();
		GameMidlet.sound.stopMusic();
		int level = currentLevelIndex;
		resetProgress();
		currentLevelIndex = level;
		saveProgress(true);
		this.menuBanner = GameMidlet.loadImage("/s.png");
		screenState = mainMenuState;
		this.needsRepaint = true;
	}

	protected void keyPressed(int keyCode) {
		this.lastKey = keyCode;
		int gameAction = 9999;
		boolean leftSoftKey = keyCode == -6;
		boolean rightSoftKey = keyCode == -7;
		// Soft key codes -6 and -7 are not passed to getGameAction; gameAction keeps 9999 so they
		// match no direction or fire.
		if (keyCode != -6 && keyCode != -7) {
			gameAction = getGameAction(keyCode);
		}
		boolean firePressed = keyCode == KEY_NUM5 || gameAction == FIRE;
		boolean upPressed = keyCode == KEY_NUM2 || gameAction == UP;
		boolean downPressed = keyCode == KEY_NUM8 || gameAction == DOWN;
		boolean leftPressed = keyCode == KEY_NUM4 || gameAction == LEFT;
		boolean rightPressed = keyCode == KEY_NUM6 || gameAction == RIGHT;
		// This chain sets only the first matching bit, while the *Pressed booleans above are
		// computed independently for the screen switch below.
		if (keyCode == KEY_NUM8 || gameAction == DOWN) {
			this.keyState |= DOWN_PRESSED;
			this.keyHeld = true;
		} else if (keyCode == KEY_NUM2 || gameAction == UP) {
			this.keyState |= UP_PRESSED;
			this.keyHeld = true;
		} else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
			// Pressing one horizontal direction clears the other, so presses never leave both set.
			this.keyState |= LEFT_PRESSED;
			this.keyState &= ~RIGHT_PRESSED;
			this.keyHeld = true;
		} else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
			this.keyState |= RIGHT_PRESSED;
			this.keyState &= ~LEFT_PRESSED;
			this.keyHeld = true;
		} else if (keyCode == KEY_NUM5 || gameAction == FIRE) {
			this.keyState += FIRE_PRESSED;
			this.keyHeld = true;
		} else {
			// Any other key, including both soft keys, clears pausedFlag.
			this.keyHeld = true;
			if (this.keyHeld) {
				this.pausedFlag = false;
			}
		}
		switch (screenState) {
		case introState:
			redraw();
			if (firePressed) {
				if (this.introPhase == 2) {
					this.titleImage = null;
					this.menuBanner = GameMidlet.loadImage("/s.png");
					this.minMenuWidth = this.menuBanner.getWidth();
					screenState = mainMenuState;
					this.needsRepaint = true;
				}
				redraw();
				Display.getDisplay(this.midlet).callSerially(this);
			}
			break;
		case levelSelectState:
			if (upPressed) {
				if (this.levelSelectIndex > 0) {
					this.levelSelectIndex--;
					// levelScrollOffset is the first row shown; moving above it scrolls up one
					// row.
					if (this.visibleLevelRows < 19 && this.levelSelectIndex < this.levelScrollOffset) {
						this.levelScrollOffset--;
					}
					this.needsRepaint = true;
					redraw();
					limitFrameRate(0L, 0L);
				} else {
					// Wrapping from the first to the last level shows the last page. Example with
					// 13 visible rows: offset 18 - 13 + 1 = 6 shows levels 6 to 18.
					this.levelSelectIndex = 19 - 1;
					if (this.visibleLevelRows < 19) {
						this.levelScrollOffset = this.levelSelectIndex - this.visibleLevelRows + 1;
					}
					this.needsRepaint = true;
					redraw();
					limitFrameRate(0L, 0L);
				}
			}
			if (downPressed) {
				if (this.levelSelectIndex < 19 - 1) {
					this.levelSelectIndex++;
					// Moving past the last visible row scrolls down one row; wrapping to the first
					// level resets the scroll.
					if (this.levelSelectIndex > this.levelScrollOffset + this.visibleLevelRows - 1) {
						this.levelScrollOffset++;
					}
					this.needsRepaint = true;
					redraw();
					limitFrameRate(0L, 0L);
				} else {
					this.levelSelectIndex = 0;
					this.levelScrollOffset = 0;
					this.needsRepaint = true;
					redraw();
					limitFrameRate(0L, 0L);
				}
			}
			if (firePressed || leftSoftKey) {
				screenState = levelChosenState;
				this.needsRepaint = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			if (rightSoftKey) {
				screenState = mainMenuState;
				this.needsRepaint = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			break;
		case mainMenuState:
			if (upPressed) {
				lastMenuIndex = menuIndex;
				// The lowest row is 0 with saved progress and 1 without; row 2 is skipped while
				// level selection is locked. Example: without a save, up from row 1 wraps to row
				// 6.
				if (menuIndex > (this.hasSavedGame ? 0 : 1)) {
					menuIndex--;
					if (!this.levelSelectUnlocked && menuIndex == 2) {
						menuIndex = 1;
					}
				} else {
					menuIndex = this.mainMenuItems.size() - 1;
				}
				this.menuDirty = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			if (downPressed) {
				lastMenuIndex = menuIndex;
				if (menuIndex < this.mainMenuItems.size() - 1) {
					menuIndex++;
					if (!this.levelSelectUnlocked && menuIndex == 2) {
						menuIndex = 3;
					}
				} else {
					menuIndex = this.hasSavedGame ? 0 : 1;
				}
				this.menuDirty = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			if (firePressed) {
				applyMenuSelection();
			}
			break;
		case settingsState:
		case pauseSettingsState: {
			// Row numbers follow the display order of paintOptions: vibration 0, music 1, music
			// volume 2, sound 3, effects volume 4, hints 5, save 6. Both lists must change
			// together.
			int optionCount = 0;
			int vibrationRow = optionCount++;
			int musicRow = optionCount++;
			int musicVolumeRow = optionCount++;
			int soundRow = optionCount++;
			int sfxVolumeRow = optionCount++;
			int hintsRow = optionCount++;
			int saveRow = optionCount++;
			if (upPressed) {
				if (optionsIndex > 0) {
					optionsIndex--;
				} else {
					optionsIndex = optionCount - 1;
				}
				this.menuDirty = true;
			}
			if (downPressed) {
				if (optionsIndex < optionCount - 1) {
					optionsIndex++;
				} else {
					optionsIndex = 0;
				}
				this.menuDirty = true;
			}
			if (rightPressed) {
				if (optionsIndex == musicRow) {
					musicOn = !musicOn;
					if (!musicOn) {
						GameMidlet.sound.stopMusic();
					} else {
						GameMidlet.sound.playMenuMusic();
					}
				}
				if (optionsIndex == musicVolumeRow) {
					// Volumes move in steps of 5 and stop at 100 or 0; starting from the defaults
					// 25 and 50, they stay within 0 to 100.
					if (musicVolume < 100) {
						musicVolume += 5;
					}
					GameMidlet.sound.setMusicVolume(musicVolume);
				}
				if (optionsIndex == soundRow) {
					soundOn = !soundOn;
					GameMidlet.sound.replayItemSound();
				}
				if (optionsIndex == sfxVolumeRow) {
					if (sfxVolume < 100) {
						sfxVolume += 5;
					}
					GameMidlet.sound.replayItemSound();
				}
				if (optionsIndex == vibrationRow) {
					vibrationOn = !vibrationOn;
					if (vibrationOn) {
						GameMidlet.sound.vibrate();
					}
				}
				if (optionsIndex == hintsRow) {
					hintsEnabled = !hintsEnabled;
				}
				this.menuDirty = true;
			}
			if (leftPressed) {
				if (optionsIndex == musicRow) {
					musicOn = !musicOn;
					if (!musicOn) {
						GameMidlet.sound.stopMusic();
					} else {
						GameMidlet.sound.playMenuMusic();
					}
				}
				if (optionsIndex == musicVolumeRow) {
					if (musicVolume > 0) {
						musicVolume -= 5;
					}
					GameMidlet.sound.setMusicVolume(musicVolume);
				}
				if (optionsIndex == soundRow) {
					soundOn = !soundOn;
				}
				if (optionsIndex == sfxVolumeRow) {
					if (sfxVolume > 0) {
						sfxVolume -= 5;
					}
					GameMidlet.sound.replayItemSound();
				}
				if (optionsIndex == vibrationRow) {
					vibrationOn = !vibrationOn;
				}
				if (optionsIndex == hintsRow) {
					hintsEnabled = !hintsEnabled;
				}
				this.menuDirty = true;
			}
			if (firePressed) {
				if (optionsIndex == vibrationRow) {
					vibrationOn = !vibrationOn;
					if (vibrationOn) {
						GameMidlet.sound.vibrate();
					}
				}
				if (optionsIndex == musicRow) {
					musicOn = !musicOn;
					if (!musicOn) {
						GameMidlet.sound.stopMusic();
					} else {
						GameMidlet.sound.playMenuMusic();
					}
				}
				if (optionsIndex == soundRow) {
					soundOn = !soundOn;
				}
				if (optionsIndex == hintsRow) {
					hintsEnabled = !hintsEnabled;
				}
				this.needsRepaint = true;
				// Saving returns to whichever screen opened the settings: the main menu or the
				// pause menu.
				if (optionsIndex == saveRow) {
					saveSettings();
					if (screenState == settingsState) {
						screenState = mainMenuState;
					}
					if (screenState == pauseSettingsState) {
						screenState = pauseMenuState;
					}
					this.needsRepaint = true;
					redraw();
					limitFrameRate(0L, 0L);
				}
			}
			redraw();
			break;
		}
		case instructionsState:
			// handleMessageInput pages with the UP or DOWN bit that the chain above just set in
			// keyState.
			if (upPressed || downPressed) {
				handleMessageInput();
				this.needsRepaint = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			// Left soft key toggles the controls picture over the instructions.
			if (leftSoftKey) {
				this.controlsHelpOpen = !this.controlsHelpOpen;
				redraw();
				limitFrameRate(0L, 0L);
			}
			if (firePressed || rightSoftKey) {
				clearMessage();
				screenState = mainMenuState;
				this.needsRepaint = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			redraw();
			break;
		case topScoresState:
			if (leftSoftKey) {
				// The upload happens on the next run() call in sendingScoresState; returning here
				// skips the trailing redraw.
				screenState = sendingScoresState;
				this.needsRepaint = true;
				redraw();
				limitFrameRate(0L, 0L);
				return;
			}
			if (firePressed || rightSoftKey) {
				screenState = mainMenuState;
				this.needsRepaint = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			redraw();
			break;
		case pauseMenuState:
			if (upPressed) {
				lastMenuIndex = menuIndex;
				if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = this.pauseMenuItems.size() - 1;
				}
				this.menuDirty = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			if (downPressed) {
				lastMenuIndex = menuIndex;
				if (menuIndex < this.pauseMenuItems.size() - 1) {
					menuIndex++;
				} else {
					menuIndex = 0;
				}
				this.menuDirty = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			if (firePressed) {
				applyMenuSelection();
			}
			break;
		case levelDoneState:
			if (firePressed) {
				// Progress is saved with the next level index before it starts, so "continue"
				// resumes there; after the last level the ending text and picture are shown
				// instead.
				currentLevelIndex++;
				if (currentLevelIndex < 19) {
					releaseLevel();
					saveProgress(true);
					startLevel(currentLevelIndex);
					redraw();
					limitFrameRate(0L, 0L);
					break;
				}
				GameMidlet.sound.playGameDoneMusic();
				showMessage("Dokazal si to! Pomohol si Felixovi utiect z vazenia! Felix si tak konecne moze uzivat slobodu. Lucifera si tym pekne nastval a uz teraz pripravuje pomstu. Uz coskoro...");
				screenState = endingState;
				this.storyImage = GameMidlet.loadImage("/fs.png");
				redraw();
				limitFrameRate(0L, 0L);
			}
			break;
		case gameOverScoresState:
			if (firePressed || leftSoftKey) {
				restartLevel();
				redraw();
				limitFrameRate(0L, 0L);
			}
			if (rightSoftKey) {
				restartToMenu();
				redraw();
				limitFrameRate(0L, 0L);
			}
			break;
		case gameOverState:
			if (firePressed || leftSoftKey) {
				restartLevel();
				redraw();
				limitFrameRate(0L, 0L);
			}
			if (rightSoftKey) {
				restartToMenu();
				redraw();
				limitFrameRate(0L, 0L);
			}
			break;
		case nameEntryState:
			// Cursor wraps over the six positions.
			if (leftPressed) {
				if (this.nameCursor > 0) {
					this.nameCursor--;
				} else {
					this.nameCursor = 5;
				}
				redraw();
			}
			if (rightPressed) {
				if (this.nameCursor < 5) {
					this.nameCursor++;
				} else {
					this.nameCursor = 0;
				}
				redraw();
			}
			// Up steps backward through z to a, then space, then 9 to 0, then back to z; down runs
			// the reverse order a to z, 0 to 9, space.
			if (upPressed) {
				if (this.nameChars[this.nameCursor] >= 'a' && this.nameChars[this.nameCursor] <= 'z') {
					if (this.nameChars[this.nameCursor] > 'a') {
						this.nameChars[this.nameCursor]--;
					} else {
						this.nameChars[this.nameCursor] = ' ';
					}
				} else if (this.nameChars[this.nameCursor] == ' ') {
					this.nameChars[this.nameCursor] = '9';
				} else if (this.nameChars[this.nameCursor] > '0') {
					this.nameChars[this.nameCursor]--;
				} else {
					this.nameChars[this.nameCursor] = 'z';
				}
				redraw();
			}
			if (downPressed) {
				if (this.nameChars[this.nameCursor] >= 'a' && this.nameChars[this.nameCursor] <= 'z') {
					if (this.nameChars[this.nameCursor] < 'z') {
						this.nameChars[this.nameCursor]++;
					} else {
						this.nameChars[this.nameCursor] = '0';
					}
				} else if (this.nameChars[this.nameCursor] < '9' && this.nameChars[this.nameCursor] != ' ') {
					this.nameChars[this.nameCursor]++;
				} else if (this.nameChars[this.nameCursor] == ' ') {
					this.nameChars[this.nameCursor] = 'a';
				} else {
					this.nameChars[this.nameCursor] = ' ';
				}
				redraw();
			}
			if (firePressed || leftSoftKey) {
				playerName = "";
				this.scratchText.setLength(0);
				// Spaces stay in the name, which is always six characters long.
				for (int i = 0; i < 6; i++) {
					this.scratchText.append(this.nameChars[i]);
				}
				playerName = this.scratchText.toString();
				// The new entry is appended, sorted and saved; sortScores drops whichever entry
				// falls to sixth place.
				addScore(playerName.toLowerCase(), score);
				sortHighScores();
				saveHighScores();
				// After the ending, progress is saved once to keep the best level, then saved
				// again with reset lives, score and coins.
				if (this.nameConfirmed) {
					saveProgress(true);
					resetProgress();
					saveProgress(true);
					restartToMenu();
				} else {
					screenState = gameOverScoresState;
				}
				this.needsRepaint = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			if (rightSoftKey) {
				if (this.nameConfirmed) {
					saveProgress(true);
					resetProgress();
					saveProgress(true);
					restartToMenu();
				} else {
					screenState = gameOverScoresState;
				}
				this.needsRepaint = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			break;
		case endingState:
			if (upPressed || downPressed) {
				handleMessageInput();
				this.needsRepaint = true;
				redraw();
				limitFrameRate(0L, 0L);
			}
			// Name entry opens only for a score reaching the table; the editor is filled from the
			// stored name, which is expected to have six characters.
			if (firePressed) {
				this.storyImage = null;
				System.gc();
				this.nameConfirmed = true;
				if (isHighScore(score)) {
					screenState = nameEntryState;
					if (!"".equals(playerName)) {
						for (int i = 0; i < 6; i++) {
							this.nameChars[i] = playerName.charAt(i);
						}
					}
				} else {
					saveProgress(true);
					resetProgress();
					saveProgress(true);
					restartToMenu();
				}
				redraw();
				limitFrameRate(0L, 0L);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Main menu rows: 0 continue, 1 new game, 2 level select, 3 settings, 4 instructions, 5
	 * scores, 6 quit. Pause rows: 0 resume, 1 restart, 2 settings, 3 main menu. No main-menu row
	 * sets pauseMenuState, so at most one switch acts per call.
	 */
	void applyMenuSelection() {
		this.needsRepaint = true;
		if (screenState == mainMenuState) {
			switch (menuIndex) {
			case 0:
				screenState = continueState;
				redraw();
				limitFrameRate(0L, 0L);
				break;
			case 1:
				GameMidlet.loadingCanvas = this;
				GameMidlet.loadedImages = 0;
				screenState = newGameState;
				redraw();
				limitFrameRate(0L, 0L);
				break;
			case 2:
				GameMidlet.loadingCanvas = this;
				GameMidlet.loadedImages = 0;
				screenState = levelSelectState;
				this.levelSelectIndex = 0;
				this.levelScrollOffset = 0;
				redraw();
				limitFrameRate(0L, 0L);
				break;
			case 3:
				screenState = settingsState;
				redraw();
				limitFrameRate(0L, 0L);
				break;
			case 4:
				screenState = instructionsState;
				this.controlsHelpOpen = false;
				// The instructions use a full-screen box: 98 / 6 - 1 = 15 lines per page.
				this.linesPerPage = 98 / 6 - 1;
				showMessage("Ovladaj felixa pomocou smerovych klaves. Ak najdes vidly, mozes ich pouzivat stlacenim klavesy pre utok. Vytahy mozes ovladat pomocou pak. Ak su dvere zavrete, najdi k nim kluce, ktore ich otvoria. Vacsinu nepriatelov mozes zabit aj skokom na ich hlavu.");
				this.speed = 5;
				redraw();
				limitFrameRate(0L, 0L);
				break;
			case 5:
				this.levelWidthTiles = 108;
				screenState = topScoresState;
				redraw();
				limitFrameRate(0L, 0L);
				break;
			case 6:
				screenState = exitState;
				GameMidlet.quitApp();
				break;
			default:
				break;
			}
		}
		if (screenState == pauseMenuState) {
			switch (menuIndex) {
			case 0:
				screenState = playingState;
				this.pausedFlag = false;
				redraw();
				limitFrameRate(0L, 0L);
				break;
			case 1:
				restartLevel();
				redraw();
				limitFrameRate(0L, 0L);
				break;
			case 2:
				screenState = pauseSettingsState;
				redraw();
				limitFrameRate(0L, 0L);
				break;
			case 3:
				// Leaving through menuLoadingState lets run() free the level; row 1 is highlighted
				// on return.
				screenState = menuLoadingState;
				menuIndex = 1;
				this.needsRepaint = true;
				redraw();
				limitFrameRate(0L, 0L);
				break;
			default:
				break;
			}
		}
		redraw();
	}

	protected void keyReleased(int keyCode) {
		int gameAction = getGameAction(keyCode);
		if (keyCode == KEY_NUM8 || gameAction == DOWN) {
			this.keyState &= ~DOWN_PRESSED;
			this.keyHeld = false;
		} else if (keyCode == KEY_NUM2 || gameAction == UP) {
			this.keyState &= ~UP_PRESSED;
			this.keyHeld = false;
		} else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
			this.keyState &= ~LEFT_PRESSED;
			this.keyHeld = false;
		} else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
			this.keyState &= ~RIGHT_PRESSED;
			this.keyHeld = false;
		} else if (keyCode == KEY_NUM5 || gameAction == FIRE) {
			this.keyState &= ~FIRE_PRESSED;
			this.keyHeld = false;
			// A release of fire also ends any wait on useLever, apart from the single frame noted
			// below.
			this.repeatDelay = 0;
			// getKeyStates still reports fire for one frame after release: that frame uses up the cooldown
			this.leverCooldown = 1;
		} else {
			this.keyHeld = false;
			this.repeatDelay = 0;
			this.leverCooldown = 0;
		}
	}

	private void onPlayerDeath() {
		GameMidlet.sound.vibrate();
		// Any lost life redraws the HUD. With lives left the player becomes invulnerable for 50
		// paints; at 0 the game-over message opens, or name entry when the score reaches the
		// table. Example: lives 1 becomes 0 and ends the game.
		lives--;
		this.needsRedraw = true;
		if (lives > 0) {
			this.invulnerable = true;
			this.invulnerableTimer = 50;
			this.needsRedraw = true;
			return;
		}
		GameMidlet.sound.playGameOverMusic();
		screenState = gameOverState;
		showMessage("Koniec hry! Skus to este raz.");
		if (isHighScore(score)) {
			screenState = nameEntryState;
			if (!"".equals(playerName)) {
				for (int i = 0; i < 6; i++) {
					this.nameChars[i] = playerName.charAt(i);
				}
			}
		}
	}

	void updatePlayer() {
		if (this.textActive) {
			return;
		}
		if (cameraTarget != player) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		// getKeyStates() replaces the mask built by keyPressed, so movement follows keys held now
		// plus presses since the last call.
		this.keyState = getKeyStates();
		leftHeld = (this.keyState & LEFT_PRESSED) != 0;
		rightHeld = (this.keyState & RIGHT_PRESSED) != 0;
		jumpHeld = (this.keyState & UP_PRESSED) != 0;
		attackHeld = (this.keyState & FIRE_PRESSED) != 0;
		if (this.animFrames == null) {
			this.animFrames = walkRightFrames;
		}
		// Left wins when both directions are held. Each move is 3 pixels and the walk cycle
		// advances every second frame.
		if (leftHeld && canMoveLeft(player, -3, false)) {
			moveDir = -3;
			player.cellInfo.moveBy(moveDir, 0);
			player.layoutInfo.moveBy(moveDir, 0);
			playerHead.frame = 2;
			if (this.animFrames != walkLeftFrames) {
				this.animFrames = walkLeftFrames;
				this.animIndex = 0;
				this.animTicks = 1;
				this.attacking = false;
			} else if (this.animTicks > 0) {
				this.animTicks--;
			} else {
				this.animTicks = 1;
				if (this.animIndex < this.animFrames.length - 1) {
					this.animIndex++;
				} else {
					this.animIndex = 0;
				}
			}
			player.frame = this.animFrames[this.animIndex];
		} else if (rightHeld && canMoveRight(player, 3, false)) {
			moveDir = 3;
			player.cellInfo.moveBy(moveDir, 0);
			player.layoutInfo.moveBy(moveDir, 0);
			playerHead.frame = 0;
			if (this.animFrames != walkRightFrames) {
				this.animFrames = walkRightFrames;
				this.animIndex = 0;
				this.animTicks = 1;
				this.attacking = false;
			} else if (this.animTicks > 0) {
				this.animTicks--;
			} else {
				this.animTicks = 1;
				if (this.animIndex < this.animFrames.length - 1) {
					this.animIndex++;
				} else {
					this.animIndex = 0;
				}
			}
			player.frame = this.animFrames[this.animIndex];
		} else {
			moveDir = 0;
		}
		// A jump starts only from the ground. Its rise adds 10 + 9 + ... + 1 = 55 pixels if
		// nothing is hit; canMoveUp tests the next step and starts the fall early under a ceiling.
		if (jumpHeld && !this.jumping && !this.falling) {
			this.jumping = true;
			jumpStep = 10;
		}
		if (this.jumping) {
			player.cellInfo.moveBy(0, -jumpStep);
			player.layoutInfo.moveBy(0, -jumpStep);
			if (playerHead.frame <= 1) {
				player.frame = 18;
			} else {
				player.frame = 19;
			}
			jumpStep--;
			if (jumpStep <= 0) {
				this.jumping = false;
				this.falling = true;
			} else if (!canMoveUp(player, -jumpStep, false)) {
				this.jumping = false;
				this.falling = true;
			}
		} else if (this.falling) {
			this.jumping = false;
			// Fall speed grows by one pixel per frame up to 5; only pixels fallen here count
			// toward the 85-pixel limit, so landing after a normal jump is harmless.
			if (jumpStep < 5) {
				jumpStep++;
			}
			if (playerHead.frame <= 1) {
				player.frame = 18;
			} else {
				player.frame = 19;
			}
			if (!canMoveDown(player, jumpStep, false)) {
				this.falling = false;
				if (this.fallDistance > 85) {
					onPlayerDeath();
				}
				this.fallDistance = 0;
				player.frame = this.animFrames[this.animIndex];
				jumpStep = 0;
				if (countNonNull(nearbyObjects) >= 1) {
					// stand exactly on top of the tile that stopped the fall
					int landingY = ((TileMap.Tile) getNonNull(nearbyObjects, 0)).layoutInfo.y - player.layoutInfo.height - 1;
					// Puts the player's bottom one pixel above the top of the blocking tile.
					player.cellInfo.setPosition(player.cellInfo.x, landingY);
					player.layoutInfo.setPosition(player.layoutInfo.x, landingY);
				}
			} else {
				player.cellInfo.moveBy(0, jumpStep);
				player.layoutInfo.moveBy(0, jumpStep);
				this.fallDistance += jumpStep;
			}
		} else if (canMoveDown(player, 3, false)) {
			this.falling = true;
			this.jumping = false;
		}
		if (attackHeld && !this.attacking) {
			if (this.attackCooldown == 0) {
				this.attackCooldown--;
				return;
			}
			// A lever switch uses the fire press instead of charging an attack.
			if (useLever(staticObjects, player.cellInfo)) {
				this.attackCooldown = 100;
				return;
			}
			this.attackCooldown = 5;
			if (this.hasFork) {
				if (this.attackCharging) {
					if (this.attackCharge < 20) {
						this.attackCharge += 4;
					}
				} else {
					this.attackCharging = true;
					this.attackCharge = 0;
				}
			}
		} else if (this.attackCharging) {
			// Release decides the attack: the charge grows 4, 8, 12, so at least three held frames
			// after the first are needed to pass 10. The tick count 20 / attackCharge cannot
			// divide by zero here, because attacking needs a charge of 10 or more.
			this.attacking = this.attackCharge >= 10;
			if (this.attacking) {
				this.animIndex = 0;
				if (playerHead.frame <= 1) {
					if (this.animFrames != attackRightFrames) {
						this.animFrames = attackRightFrames;
						this.animTicks = 20 / this.attackCharge;
					}
				} else if (this.animFrames != attackLeftFrames) {
					this.animFrames = attackLeftFrames;
					this.animTicks = 20 / this.attackCharge;
					this.animIndex = 0;
				}
			}
			this.needsRedraw = true;
			this.attackCharging = false;
		}
		// After 25 still frames the idle sequence for the facing direction plays, one step every
		// four frames.
		if (moveDir == 0 && jumpStep == 0 && !this.falling && !this.jumping && !this.attackCharging && !this.attacking) {
			if (playerHead.frame <= 1) {
				player.frame = 3;
			} else {
				player.frame = 4;
			}
			if (this.idleFrames < 25) {
				this.idleFrames++;
			} else if (playerHead.frame <= 1) {
				if (this.animFrames != idleSetA) {
					this.animFrames = idleSetA;
					this.animIndex = 0;
				} else if (this.animTicks > 0) {
					this.animTicks--;
				} else {
					this.animTicks = 3;
					if (this.animIndex < this.animFrames.length - 1) {
						this.animIndex++;
					} else {
						this.animIndex = 0;
					}
				}
				player.frame = this.animFrames[this.animIndex];
			} else {
				if (this.animFrames != idleSetB) {
					this.animFrames = idleSetB;
					this.animIndex = 0;
				} else if (this.animTicks > 0) {
					this.animTicks--;
				} else {
					this.animTicks = 3;
					if (this.animIndex < this.animFrames.length - 1) {
						this.animIndex++;
					} else {
						this.animIndex = 0;
					}
				}
				player.frame = this.animFrames[this.animIndex];
			}
		} else {
			this.idleFrames = 0;
		}
		// An attack advances one frame every three ticks and ends after its last frame.
		if (this.attacking) {
			if (this.animTicks > 0) {
				this.animTicks--;
			} else {
				this.animTicks = 2;
				if (this.animIndex < this.animFrames.length - 1) {
					this.animIndex++;
				} else {
					this.attacking = false;
				}
			}
			player.frame = this.animFrames[this.animIndex];
		}
		// The head sits on top of the body, 5 pixels right of its left edge; the switch below adds
		// small per-frame offsets. Frame -1 hides the fork without the pickup.
		playerHead.cellInfo.setPosition(player.cellInfo.x + 5, player.cellInfo.y - playerHead.cellInfo.height);
		// place the fork and nudge the head to match the current body frame
		switch (player.frame) {
		case 0:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 0);
			playerFork.cellInfo.setPosition(player.cellInfo.x + 7, player.cellInfo.y - 7);
			playerHead.cellInfo.moveBy(1, 1);
			break;
		case 1:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 0);
			playerFork.cellInfo.setPosition(player.cellInfo.x + 5, player.cellInfo.y - 5);
			break;
		case 2:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 0);
			playerFork.cellInfo.setPosition(player.cellInfo.x + 3, player.cellInfo.y - 5);
			playerHead.cellInfo.moveBy(1, 1);
			break;
		case 3:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 0);
			playerFork.cellInfo.setPosition(player.cellInfo.x + 6, player.cellInfo.y - 5);
			break;
		case 4:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 5);
			playerFork.cellInfo.setPosition(player.cellInfo.x - 3, player.cellInfo.y - 5);
			break;
		case 5:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 5);
			playerFork.cellInfo.setPosition(player.cellInfo.x - 1, player.cellInfo.y - 5);
			playerHead.cellInfo.moveBy(-1, 1);
			break;
		case 6:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 5);
			playerFork.cellInfo.setPosition(player.cellInfo.x - 3, player.cellInfo.y - 5);
			break;
		case 7:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 5);
			playerFork.cellInfo.setPosition(player.cellInfo.x - 6, player.cellInfo.y - 7);
			playerHead.cellInfo.moveBy(-1, 1);
			break;
		case 8:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 0);
			playerFork.cellInfo.setPosition(player.cellInfo.x + 5, player.cellInfo.y - 5);
			break;
		case 9:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 1);
			playerFork.cellInfo.setPosition(player.cellInfo.x + 11, player.cellInfo.y - 7);
			playerHead.cellInfo.moveBy(0, 1);
			break;
		case 10:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 2);
			playerFork.cellInfo.setPosition(player.cellInfo.x + 21, player.cellInfo.y - 4);
			playerHead.cellInfo.moveBy(2, 1);
			break;
		case 11:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 3);
			playerFork.cellInfo.setPosition(player.cellInfo.x - 19, player.cellInfo.y - 3);
			playerHead.cellInfo.moveBy(-2, 1);
			break;
		case 12:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 4);
			playerFork.cellInfo.setPosition(player.cellInfo.x - 11, player.cellInfo.y - 8);
			playerHead.cellInfo.moveBy(0, 1);
			break;
		case 13:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 5);
			playerFork.cellInfo.setPosition(player.cellInfo.x - 3, player.cellInfo.y - 5);
			break;
		case 14:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 0);
			playerFork.cellInfo.setPosition(player.cellInfo.x + 6, player.cellInfo.y - 5);
			playerHead.cellInfo.moveBy(1, 0);
			break;
		case 15:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 0);
			playerFork.cellInfo.setPosition(player.cellInfo.x + 6, player.cellInfo.y - 4);
			playerHead.cellInfo.moveBy(1, 1);
			break;
		case 16:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 5);
			playerFork.cellInfo.setPosition(player.cellInfo.x - 4, player.cellInfo.y - 4);
			playerHead.cellInfo.moveBy(-1, 1);
			break;
		case 17:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 5);
			playerFork.cellInfo.setPosition(player.cellInfo.x - 4, player.cellInfo.y - 5);
			playerHead.cellInfo.moveBy(-1, 0);
			break;
		case 18:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 1);
			playerFork.cellInfo.setPosition(player.cellInfo.x, player.cellInfo.y - 4);
			playerHead.cellInfo.moveBy(0, 2);
			break;
		case 19:
			playerFork.frame = (byte) (!this.hasFork ? -1 : 4);
			playerFork.cellInfo.setPosition(player.cellInfo.x + 1, player.cellInfo.y - 5);
			playerHead.cellInfo.moveBy(0, 2);
			break;
		default:
			break;
		}
	}

	void updateCamera() {
		// A held key gives the camera back to the player once the message timer has run out.
		if (this.keyHeld && cameraTarget != player && this.messageTimer <= 0) {
			cameraTarget = player;
			this.attackCooldown = 5;
		}
		int step = computeCameraSpeed();
		if (cameraVelX > 0) {
			cameraVelX -= step;
			// Horizontal scrolling stops at the level edges; cameraVelX still shrinks by the step
			// each frame.
			if (cameraX < currentLevel.maxBlockWidth - 128) {
				cameraX += step;
			}
		}
		if (cameraVelX < 0) {
			cameraVelX += step;
			if (cameraX > 0) {
				cameraX -= step;
			}
		}
		if (cameraVelY > 0) {
			cameraVelY -= step;
			// A remaining vertical distance smaller than one step is dropped to zero, so the
			// camera does not step past the target.
			if (Math.abs(cameraVelY) < Math.abs(step)) {
				cameraVelY = 0;
			} else if (cameraY < currentLevel.maxBlockHeight - 118) {
				cameraY += step;
			}
		} else if (cameraVelY < 0) {
			cameraVelY += step;
			if (Math.abs(cameraVelY) < Math.abs(step)) {
				cameraVelY = 0;
			} else if (cameraY > 0) {
				cameraY -= step;
			}
		}
	}

	void onEnemyKilled(TileMap.Tile enemy, int basePoints) {
		spawnSparkle(enemy);
		killCount++;
		// Points are the enemy's starting health times 10 divided by basePoints; stomps pass 2 and
		// fork hits 1. Example: starting health 3 gives 15 for a stomp and 30 for a fork kill.
		int pointsGained = enemy.speedY * 10 / basePoints;
		score += pointsGained;
		this.scratchText.setLength(0);
		this.scratchText.append("+");
		this.scratchText.append(String.valueOf(pointsGained));
		addFloatingText(enemy.cellInfo.x + enemy.cellInfo.width / 2, enemy.cellInfo.y + enemy.cellInfo.height / 2, this.scratchText.toString());
		// Defeating a kind 3 enemy opens every door of the level.
		if (enemy.kind == 3) {
			for (int i = 0; i < staticObjects.spriteCells.length; i++) {
				TileMap.Tile door = staticObjects.spriteCells[i];
				if (door.kind == 4) {
					door.flagsB = 10;
				}
			}
		}
		this.needsRedraw = true;
	}

	void updateEnemies() {
		if (cameraTarget != player) {
			return;
		}
		for (int i = 0; i < actors.spriteCells.length; i++) {
			TileMap.Tile enemy = actors.spriteCells[i];
			// Actors with positive typeB (health) are alive; the three player parts are skipped.
			if (enemy != null && enemy != player && enemy != playerHead && enemy != playerFork && enemy.typeB > 0) {
				if (enemy.visible) {
					// landing on top of an enemy
					if (enemy.layoutInfo.overlaps(player.cellInfo) && this.falling && enemy.layoutInfo.y < player.cellInfo.bottom()) {
						jumpStep = -3;
						if (playerHead.frame <= 1) {
							moveDir = 2;
						} else {
							moveDir = -2;
						}
						this.fallDistance = 0;
						// Enemies with flagsA above 0 hurt when stomped unless the player is
						// invulnerable, and above 1 they set lives to 1 so the death ends the
						// game; other enemies lose one health.
						if (enemy.flagsA > 0 && !this.invulnerable) {
							if (enemy.flagsA > 1) {
								lives = 1;
							}
							onPlayerDeath();
						} else {
							enemy.typeB--;
						}
						if (enemy.typeB <= 0) {
							onEnemyKilled(enemy, 2);
						}
						// After a stomp the enemy neither touches the player nor moves this frame.
						continue;
					}
					if (enemy.layoutInfo.overlaps(player.layoutInfo) && !this.invulnerable) {
						onPlayerDeath();
						continue;
					}
					// Each frame the fork overlaps an attacking player, 20 / attackCharge health
					// is lost, 1 for the charges 12, 16 and 20.
					if (enemy.layoutInfo.overlaps(playerFork.cellInfo) && this.attacking) {
						enemy.typeB -= 20 / this.attackCharge;
						if (enemy.kind == 0) {
							// A hit walker facing away from the player is pushed 5 pixels in the
							// player's facing direction when the way is clear.
							if (enemy.frame < 2 && playerHead.frame >= 2 && player.cellInfo.x >= enemy.cellInfo.x && canMoveLeft(enemy, -5, true)) {
								enemy.cellInfo.moveBy(-5, 0);
								enemy.layoutInfo.moveBy(-5, 0);
								if (enemy.typeA <= 0) {
									if (enemy.frame == 1) {
										enemy.frame = 0;
									} else {
										enemy.frame = 1;
									}
									enemy.typeA = 3;
								} else {
									enemy.typeA--;
								}
							}
							if (enemy.frame >= 2 && playerHead.frame < 2 && player.cellInfo.x < enemy.cellInfo.x && canMoveRight(enemy, 5, true)) {
								enemy.cellInfo.moveBy(5, 0);
								enemy.layoutInfo.moveBy(5, 0);
								if (enemy.typeA <= 0) {
									if (enemy.frame == 2) {
										enemy.frame = 3;
									} else {
										enemy.frame = 2;
									}
									enemy.typeA = 3;
								} else {
									enemy.typeA--;
								}
							}
						}
						if (enemy.typeB <= 0) {
							onEnemyKilled(enemy, 1);
						}
					}
				}
				// Kind 0 walks 1 pixel per frame, right with frames 0 and 1, left with 2 and 3,
				// and turns at any blocker; strict mode lets stationary kind 0 markers act as
				// walls for it.
				if (enemy.kind == 0) {
					if (enemy.frame < 2) {
						if (canMoveRight(enemy, 1, true)) {
							enemy.cellInfo.moveBy(1, 0);
							enemy.layoutInfo.moveBy(1, 0);
							if (enemy.typeA <= 0) {
								if (enemy.frame == 1) {
									enemy.frame = 0;
								} else {
									enemy.frame = 1;
								}
								enemy.typeA = 3;
							} else {
								enemy.typeA--;
							}
						} else {
							enemy.frame = 2;
						}
					} else if (enemy.frame >= 2) {
						if (canMoveLeft(enemy, -1, true)) {
							enemy.cellInfo.moveBy(-1, 0);
							enemy.layoutInfo.moveBy(-1, 0);
							if (enemy.typeA <= 0) {
								if (enemy.frame == 2) {
									enemy.frame = 3;
								} else {
									enemy.frame = 2;
								}
								enemy.typeA = 3;
							} else {
								enemy.typeA--;
							}
						} else {
							enemy.frame = 0;
						}
					}
				}
				// Kind 1 moves hitY pixels each axis per frame; flagsB picks the diagonal: 0
				// down-left, 1 down-right, 2 up-right, 3 up-left.
				if (enemy.kind == 1) {
					GameMidlet.randomNonNegative(10);
					if (enemy.typeA <= 0) {
						if (enemy.frame == 0) {
							enemy.frame = 1;
						} else {
							enemy.frame = 0;
						}
						enemy.typeA = 3;
					} else {
						enemy.typeA--;
					}
					// diagonal flyer, bounces off walls
					if (enemy.flagsB == 0) {
						boolean leftFree = canMoveLeft(enemy, -enemy.hitY, true);
						boolean downFree = canMoveDown(enemy, enemy.hitY, true);
						if (leftFree && downFree) {
							enemy.cellInfo.moveBy(-enemy.hitY, enemy.hitY);
							enemy.layoutInfo.moveBy(-enemy.hitY, enemy.hitY);
						} else {
							if (leftFree) {
								enemy.flagsB = 3;
							} else {
								enemy.flagsB = (byte) (!downFree ? 2 : 1);
							}
							if (downFree) {
								enemy.flagsB = 1;
							} else {
								enemy.flagsB = (byte) (!leftFree ? 2 : 3);
							}
						}
					} else if (enemy.flagsB == 1) {
						boolean rightFree = canMoveRight(enemy, enemy.hitY, true);
						boolean downFree = canMoveDown(enemy, enemy.hitY, true);
						if (rightFree && downFree) {
							enemy.cellInfo.moveBy(enemy.hitY, enemy.hitY);
							enemy.layoutInfo.moveBy(enemy.hitY, enemy.hitY);
						} else {
							if (rightFree) {
								enemy.flagsB = 2;
							} else {
								enemy.flagsB = (byte) (!downFree ? 3 : 0);
							}
							if (downFree) {
								enemy.flagsB = 0;
							} else {
								enemy.flagsB = (byte) (!rightFree ? 3 : 2);
							}
						}
					} else if (enemy.flagsB == 2) {
						boolean rightFree = canMoveRight(enemy, enemy.hitY, true);
						boolean upFree = canMoveUp(enemy, -enemy.hitY, true);
						if (rightFree && upFree) {
							enemy.cellInfo.moveBy(enemy.hitY, -enemy.hitY);
							enemy.layoutInfo.moveBy(enemy.hitY, -enemy.hitY);
						} else {
							if (rightFree) {
								enemy.flagsB = 1;
							} else {
								enemy.flagsB = (byte) (!upFree ? 0 : 3);
							}
							if (upFree) {
								enemy.flagsB = 3;
							} else {
								enemy.flagsB = (byte) (!rightFree ? 0 : 1);
							}
						}
					} else if (enemy.flagsB == 3) {
						boolean leftFree = canMoveLeft(enemy, -enemy.hitY, true);
						boolean upFree = canMoveUp(enemy, -enemy.hitY, true);
						if (leftFree && upFree) {
							enemy.cellInfo.moveBy(-enemy.hitY, -enemy.hitY);
							enemy.layoutInfo.moveBy(-enemy.hitY, -enemy.hitY);
						} else {
							if (leftFree) {
								enemy.flagsB = 0;
							} else {
								enemy.flagsB = (byte) (!upFree ? 2 : 1);
							}
							if (upFree) {
								enemy.flagsB = 2;
							} else {
								enemy.flagsB = (byte) (!leftFree ? 1 : 0);
							}
						}
					}
				}
				// Kind 2 drops hitY pixels per frame until blocked, then rises speedX pixels per
				// frame until blocked again.
				if (enemy.kind == 2) {
					if (enemy.flagsB == 0) {
						if (canMoveDown(enemy, enemy.hitY, true)) {
							enemy.cellInfo.moveBy(0, enemy.hitY);
							enemy.layoutInfo.moveBy(0, enemy.hitY);
						} else {
							enemy.flagsB = 1;
						}
					} else if (enemy.flagsB == 1) {
						if (canMoveUp(enemy, -enemy.speedX, true)) {
							enemy.cellInfo.moveBy(0, -enemy.speedX);
							enemy.layoutInfo.moveBy(0, -enemy.speedX);
						} else {
							enemy.flagsB = 0;
						}
					}
				}
				// Kind 3 keeps its horizontal speed in hitY and its vertical speed in speedX,
				// negative while rising; frameY counts down a standing pause.
				if (enemy.kind == 3) {
					byte stepX = enemy.hitY;
					byte stepY = enemy.speedX;
					if (stepX < 0) {
						// Hitting a wall turns it around and starts a jump; below half of its
						// starting health it also pauses for 50 frames to shoot.
						if (!canMoveLeft(enemy, -stepX, false)) {
							enemy.frame = 0;
							enemy.hitY = 4;
							enemy.speedX = -12;
							if (enemy.typeB < enemy.speedY / 2) {
								enemy.frameY = 50;
							}
							continue;
						}
						// On frames with an even vertical speed the horizontal speed drops one
						// step toward 1.
						if (stepX < -1 && stepY % 2 == 0) {
							stepX++;
						}
						if (enemy.typeA <= 0 && stepY == 0) {
							if (enemy.frame == 3) {
								enemy.frame = 2;
							} else {
								enemy.frame = 3;
							}
							enemy.typeA = 3;
						} else {
							enemy.typeA--;
						}
					} else if (stepX > 0) {
						if (!canMoveRight(enemy, stepX, false)) {
							enemy.frame = 2;
							enemy.hitY = -4;
							enemy.speedX = -12;
							if (enemy.typeB < enemy.speedY / 2) {
								enemy.frameY = 50;
							}
							continue;
						}
						if (stepX > 1 && stepY % 2 == 0) {
							stepX--;
						}
						if (enemy.typeA <= 0 && stepY == 0) {
							if (enemy.frame == 1) {
								enemy.frame = 0;
							} else {
								enemy.frame = 1;
							}
							enemy.typeA = 3;
						} else {
							enemy.typeA--;
						}
					}
					// while standing still the boss shoots every 25 ticks
					if (enemy.frameY > 0) {
						// A 50-frame pause fires two volleys, at 50 and 25, each of four
						// fireballs: speeds 4 and 3, drifting up and down, toward the side the
						// boss faces.
						if (enemy.frameY % 25 == 0) {
							if (enemy.frame < 2) {
								spawnFireballAt(enemy.layoutInfo.x + enemy.layoutInfo.width, enemy.layoutInfo.y + enemy.layoutInfo.height / 2, (byte) 1, (byte) 4, (byte) -1);
								spawnFireballAt(enemy.layoutInfo.x + enemy.layoutInfo.width, enemy.layoutInfo.y + enemy.layoutInfo.height / 2, (byte) 1, (byte) 4, (byte) 1);
								spawnFireballAt(enemy.layoutInfo.x + enemy.layoutInfo.width, enemy.layoutInfo.y + enemy.layoutInfo.height / 2, (byte) 1, (byte) 3, (byte) -1);
								spawnFireballAt(enemy.layoutInfo.x + enemy.layoutInfo.width, enemy.layoutInfo.y + enemy.layoutInfo.height / 2, (byte) 1, (byte) 3, (byte) 1);
							} else {
								spawnFireballAt(enemy.layoutInfo.x, enemy.layoutInfo.y + enemy.layoutInfo.height / 2, (byte) 2, (byte) 4, (byte) -1);
								spawnFireballAt(enemy.layoutInfo.x, enemy.layoutInfo.y + enemy.layoutInfo.height / 2, (byte) 2, (byte) 4, (byte) 1);
								spawnFireballAt(enemy.layoutInfo.x, enemy.layoutInfo.y + enemy.layoutInfo.height / 2, (byte) 2, (byte) 3, (byte) -1);
								spawnFireballAt(enemy.layoutInfo.x, enemy.layoutInfo.y + enemy.layoutInfo.height / 2, (byte) 2, (byte) 3, (byte) 1);
							}
						}
						enemy.frameY--;
					} else {
						if (stepX != 0) {
							enemy.cellInfo.moveBy(stepX, 0);
							enemy.layoutInfo.moveBy(stepX, 0);
						} else {
							// A horizontal speed of 0 is replaced by 1.
							stepX = 1;
						}
						if (stepY < 0) {
							// While rising, the vertical speed climbs one step per frame toward 0;
							// horizontal speed is ±1 while it is below -6 and ±3 after.
							if (!canMoveUp(enemy, -stepY, false)) {
								stepY = 0;
							} else {
								stepY++;
							}
							if (stepX > 0) {
								if (stepY < -6) {
									stepX = 1;
								} else {
									stepX = 3;
								}
							} else if (stepY < -6) {
								stepX = -1;
							} else {
								stepX = -3;
							}
						} else if (stepY > 0) {
							// Falling speeds up to 3 pixels per frame with a horizontal drift of
							// ±1; on landing the boss is placed one pixel above the blocker.
							if (!canMoveDown(enemy, stepY, false)) {
								stepY = 0;
								if (countNonNull(nearbyObjects) >= 1) {
									int landingY = ((TileMap.Tile) getNonNull(nearbyObjects, 0)).layoutInfo.y - enemy.layoutInfo.height - 1;
									enemy.cellInfo.setPosition(enemy.cellInfo.x, landingY);
									enemy.layoutInfo.setPosition(enemy.layoutInfo.x, landingY);
								}
							} else {
								if (stepY < 3) {
									stepY++;
								}
								if (stepX > 0) {
									stepX = 1;
								} else {
									stepX = -1;
								}
							}
						} else if (stepY == 0 && canMoveDown(enemy, 1, true)) {
							stepY = 1;
						}
						if (stepY != 0) {
							enemy.cellInfo.moveBy(stepX, stepY);
							enemy.layoutInfo.moveBy(stepX, stepY);
						}
						// The speeds are stored back for the next frame.
						enemy.hitY = stepX;
						enemy.speedX = stepY;
					}
				}
			}
		}
	}

	void updateObjects() {
		for (int i = staticObjects.spriteCells.length - 1; i >= 0; i--) {
			TileMap.Tile pickup = staticObjects.spriteCells[i];
			// Objects update only while the camera follows the player or that object.
			if (pickup != null && (cameraTarget == player || cameraTarget == pickup)) {
				switch (pickup.kind) {
				case 0:
					// Kind 0 with speedX 1 is a hint trigger that fires once when hints are on;
					// its text comes from "/<flagsB>.d".
					if (pickup.speedX == 1 && hintsEnabled && pickup.typeB == 0 && (pickup.layoutInfo.overlaps(player.layoutInfo) || pickup.layoutInfo.overlaps(playerHead.cellInfo))) {
						pickup.typeB = 1;
						// a hint is skipped once its linked object was already used
						boolean solved = false;
						for (int j = 0; j < staticObjects.spriteCells.length && !solved; j++) {
							TileMap.Tile linked = staticObjects.spriteCells[j];
							if (linked != null && linked.kind != 0 && linked.speedY == pickup.speedY
									&& (linked.kind == 4 ? linked.flagsA == 1 || linked.flagsB >= 10 : linked.flagsB >= 10)) {
								solved = true;
							}
						}
						if (solved) {
							break;
						}
						String text = "";
						try {
							InputStream input = getClass().getResourceAsStream(new StringBuffer().append("/").append(pickup.flagsB).append(".d").toString());
							InputStreamReader messageReader = new InputStreamReader(input);
							for (int ch = messageReader.read(); ch != -1; ch = messageReader.read()) {
								text = new StringBuffer().append(text).append((char) ch).toString();
							}
							messageReader.close();
							messageReader = null;
							input = null;
							showMessage(text);
						} catch (Exception ex) {
						}
					}
					// Kind 0 with speedX 2 is the level exit.
					if (pickup.speedX == 2 && (pickup.layoutInfo.overlaps(player.layoutInfo) || pickup.layoutInfo.overlaps(playerHead.cellInfo))) {
						screenState = levelDoneState;
						GameMidlet.sound.playLevelDoneMusic();
						int timeBonus = 0;
						int totalSeconds = levelTimeMs / 1000;
						// Time bonus: up to 90 s gives 1000, up to 150 s 500, up to 210 s 250,
						// later 0; each life adds 100. Example: 120 s with 3 lives gives 500 + 300
						// = 800. paintLevelComplete repeats these brackets for display, so both
						// must change together.
						if (totalSeconds <= 90) {
							timeBonus = 1000;
						} else if (totalSeconds > 90 && totalSeconds <= 150) {
							timeBonus = 500;
						} else if (totalSeconds > 150 && totalSeconds <= 210) {
							timeBonus = 250;
						} else if (totalSeconds > 210 && totalSeconds <= 270) {
							timeBonus = 0;
						} else if (totalSeconds > 270) {
							timeBonus = 0;
						}
						int bonus = timeBonus + lives * 100;
						score += bonus;
						// Returning ends the object pass for this frame.
						return;
					}
					break;
				case 2:
					// A lift moves while flagsB is above 10: 11 down by hitY, 12 up by speedX, 13
					// left by hitY, 14 right by speedX; a blocked lift reverses. hitTestBounds, 3
					// pixels above the lift, finds a player standing on it.
					if (pickup.flagsB > 10) {
						if (pickup.flagsB == 11) {
							if (canMoveDown(pickup, pickup.hitY, true)) {
								this.hitTestBounds.copyFrom(pickup.layoutInfo);
								this.hitTestBounds.moveBy(0, -3);
								pickup.cellInfo.moveBy(0, pickup.hitY);
								pickup.layoutInfo.moveBy(0, pickup.hitY);
								if (pickup.visible && (this.hitTestBounds.overlaps(player.layoutInfo) || this.hitTestBounds.overlaps(playerHead.cellInfo))) {
									TileMap.Tile rider = player;
									// playerBounds still holds the lift's moved box from
									// canMoveDown, so the offset sets the rider one pixel above
									// it. Example: lift top 100, rider height 20 at y 78 gives
									// offset -2, a 1-pixel move to y 79.
									int offset = rider.layoutInfo.y - (playerBounds.y - rider.layoutInfo.height);
									if (rider.layoutInfo.y < this.hitTestBounds.y) {
										if (canMoveDown(rider, Math.abs(offset) - 1, false)) {
											rider.cellInfo.moveBy(0, Math.abs(offset) - 1);
											rider.layoutInfo.moveBy(0, Math.abs(offset) - 1);
											break;
										}
										// When the rider cannot follow, the lift reverses instead.
										pickup.flagsB = 12;
									}
								}
								break;
							}
							pickup.flagsB = 12;
							break;
						}
						if (pickup.flagsB == 12) {
							if (canMoveUp(pickup, -pickup.speedX, true)) {
								pickup.cellInfo.moveBy(0, -pickup.speedX);
								pickup.layoutInfo.moveBy(0, -pickup.speedX);
								if (pickup.visible && (pickup.layoutInfo.overlaps(player.layoutInfo) || pickup.layoutInfo.overlaps(playerHead.cellInfo))) {
									TileMap.Tile rider = player;
									if (rider.layoutInfo.y < pickup.layoutInfo.y) {
										if (canMoveUp(rider, -pickup.speedX, false)) {
											rider.cellInfo.moveBy(0, -pickup.speedX);
											rider.layoutInfo.moveBy(0, -pickup.speedX);
											break;
										}
										pickup.flagsB = 11;
									}
								}
								break;
							}
							pickup.flagsB = 11;
							break;
						}
						if (pickup.flagsB == 13) {
							if (canMoveLeft(pickup, -pickup.hitY, true)) {
								this.hitTestBounds.copyFrom(pickup.layoutInfo);
								this.hitTestBounds.moveBy(0, -3);
								pickup.cellInfo.moveBy(-pickup.hitY, 0);
								pickup.layoutInfo.moveBy(-pickup.hitY, 0);
								if (pickup.visible && (this.hitTestBounds.overlaps(player.layoutInfo) || this.hitTestBounds.overlaps(playerHead.cellInfo))) {
									TileMap.Tile rider = player;
									if (rider.layoutInfo.y < this.hitTestBounds.y) {
										if (canMoveLeft(rider, -pickup.hitY, false)) {
											rider.cellInfo.moveBy(-pickup.hitY, 0);
											rider.layoutInfo.moveBy(-pickup.hitY, 0);
											break;
										}
										pickup.flagsB = 14;
									}
								}
								break;
							}
							pickup.flagsB = 14;
							break;
						}
						if (pickup.flagsB == 14) {
							if (canMoveRight(pickup, pickup.speedX, true)) {
								this.hitTestBounds.copyFrom(pickup.layoutInfo);
								this.hitTestBounds.moveBy(0, -3);
								pickup.cellInfo.moveBy(pickup.speedX, 0);
								pickup.layoutInfo.moveBy(pickup.speedX, 0);
								if (pickup.visible && (this.hitTestBounds.overlaps(player.layoutInfo) || this.hitTestBounds.overlaps(playerHead.cellInfo))) {
									TileMap.Tile rider = player;
									if (rider.layoutInfo.y < this.hitTestBounds.y) {
										if (canMoveRight(rider, pickup.speedX, false)) {
											rider.cellInfo.moveBy(pickup.speedX, 0);
											rider.layoutInfo.moveBy(pickup.speedX, 0);
											break;
										}
										pickup.flagsB = 13;
									}
								}
								break;
							}
							pickup.flagsB = 13;
						}
					}
					break;
				case 3:
					// Kind 3 counts down flagsB while the player stands on it; at 0 it falls,
					// speeding up to 4 pixels per frame, with no collision test.
					if (pickup.flagsB > 0) {
						if (pickup.visible) {
							this.hitTestBounds.copyFrom(pickup.layoutInfo);
							this.hitTestBounds.moveBy(0, -3);
							if (!this.hitTestBounds.overlaps(player.layoutInfo) && !this.hitTestBounds.overlaps(playerHead.cellInfo)) {
								break;
							}
							pickup.flagsB--;
						}
						break;
					}
					if (pickup.typeB < 4) {
						pickup.typeB++;
					}
					pickup.cellInfo.moveBy(0, pickup.typeB);
					pickup.layoutInfo.moveBy(0, pickup.typeB);
					break;
				case 4:
					// An unlocked door opens when the player comes within 3 pixels of it on either
					// side.
					this.hitTestBounds.copyFrom(player.layoutInfo);
					this.hitTestBounds.x -= 3;
					this.hitTestBounds.width += 6;
					if (pickup.visible && pickup.flagsB < 10 && pickup.layoutInfo.overlaps(this.hitTestBounds) && pickup.flagsA == 1) {
						pickup.flagsB = 10;
						GameMidlet.sound.playItemSound();
					}
					break;
				case 5:
					// Kind 5 fires after its countdown and then reloads for speedX frames, or 50
					// when speedX is 0.
					if (pickup.typeB > 0) {
						pickup.typeB--;
						break;
					}
					pickup.typeB = pickup.speedX != 0 ? pickup.speedX : 50;
					spawnFireball(pickup);
					break;
				case 7:
					// Kind 7 at flagsB 10 or more is switched off and drawn at frame 0; with
					// flagsA 1 it stays at frame 2. Otherwise it steps 0 to 2 and back, two frames
					// per step, resting at frame 0 for speedX frames.
					if (pickup.flagsB < 10) {
						if (pickup.flagsA == 1) {
							pickup.frameX = 2;
						} else if (pickup.typeA <= 0) {
							if (pickup.typeB == 0 && pickup.flagsA == 0) {
								if (pickup.frameX < 2) {
									pickup.frameX++;
								} else {
									pickup.typeB = 1;
								}
							} else if (pickup.typeB == 1 && pickup.flagsA == 0) {
								if (pickup.frameX > 0) {
									pickup.frameX--;
								} else {
									pickup.typeB = 0;
								}
							}
							if (pickup.frameX == 0) {
								pickup.typeA = pickup.speedX;
							} else {
								pickup.typeA = 2;
							}
						} else {
							pickup.typeA--;
						}
					} else {
						pickup.frameX = 0;
					}
					// It kills when showing frame 1 or 2 and the player's bottom is not below its
					// own; flagsA non-zero sets lives to 1 first, so the game ends.
					if (pickup.visible && pickup.frameX > 0 && player.layoutInfo.bottom() <= pickup.layoutInfo.bottom()
							&& (pickup.layoutInfo.overlaps(player.layoutInfo) || pickup.layoutInfo.overlaps(playerHead.cellInfo)) && !this.invulnerable) {
						if (pickup.flagsA != 0) {
							lives = 1;
						}
						onPlayerDeath();
					}
					break;
				case 8:
					if (pickup.visible && pickup.frameX >= 0 && pickup.layoutInfo.overlaps(player.layoutInfo)) {
						collectKey(pickup);
					}
					break;
				case 10:
					// Coins, extra lives and the fork are taken once: typeB 1 marks them used and
					// paintActors stops drawing them.
					if (pickup.visible && pickup.typeB == 0 && (pickup.layoutInfo.overlaps(player.layoutInfo) || pickup.layoutInfo.overlaps(playerHead.cellInfo))) {
						pickup.typeB = 1;
						coinCount++;
						coinsCollected++;
						GameMidlet.sound.playCoinSound();
						int points = 10;
						score += points;
						this.scratchText.setLength(0);
						this.scratchText.append("+");
						this.scratchText.append(String.valueOf(points));
						addFloatingText(pickup.cellInfo.x + pickup.cellInfo.width / 2, pickup.cellInfo.y + pickup.cellInfo.height / 2, this.scratchText.toString());
						this.needsRedraw = true;
					}
					break;
				case 11:
					if (pickup.visible && pickup.typeB == 0 && (pickup.layoutInfo.overlaps(player.layoutInfo) || pickup.layoutInfo.overlaps(playerHead.cellInfo))) {
						pickup.typeB = 1;
						lives++;
						GameMidlet.sound.playItemSound();
						int points = 50;
						score += points;
						this.scratchText.setLength(0);
						this.scratchText.append("+");
						this.scratchText.append(String.valueOf(points));
						addFloatingText(pickup.cellInfo.x + pickup.cellInfo.width / 2, pickup.cellInfo.y + pickup.cellInfo.height / 2, this.scratchText.toString());
						this.needsRedraw = true;
					}
					break;
				case 12:
					if (pickup.visible && pickup.typeB == 0 && (pickup.layoutInfo.overlaps(player.layoutInfo) || pickup.layoutInfo.overlaps(playerHead.cellInfo))) {
						pickup.typeB = 1;
						this.hasFork = true;
						GameMidlet.sound.playItemSound();
					}
					break;
				case 14:
					// Kind 14 only animates, one frame every three updates.
					if (pickup.typeA <= 0) {
						if (pickup.frameX < pickup.frameCount - 1) {
							pickup.frameX++;
						} else {
							pickup.frameX = 0;
						}
						pickup.typeA = 2;
						break;
					}
					pickup.typeA--;
					break;
				default:
					break;
				}
			}
		}
	}

	void updateProjectiles() {
		if (cameraTarget != player) {
			return;
		}
		for (int i = dynamicObjects.spriteCells.length - 1; i >= 0; i--) {
			TileMap.Tile projectile = dynamicObjects.spriteCells[i];
			if (projectile != null) {
				switch (projectile.kind) {
				// A fireball flies with typeB 1 to the right or 2 to the left and stops (typeB 0)
				// at a wall; speedY drifts it vertically without any collision test.
				case 6:
					if (projectile.typeB > 0) {
						if (projectile.visible && (projectile.layoutInfo.overlaps(player.layoutInfo) || projectile.layoutInfo.overlaps(playerHead.cellInfo)) && !this.invulnerable) {
							projectile.typeB = 0;
							onPlayerDeath();
							break;
						}
						if (projectile.typeB == 1) {
							if (canMoveRight(projectile, projectile.speedX, false)) {
								projectile.cellInfo.moveBy(projectile.speedX, projectile.speedY);
								projectile.layoutInfo.moveBy(projectile.speedX, projectile.speedY);
								break;
							}
							projectile.typeB = 0;
							break;
						}
						if (projectile.typeB == 2) {
							if (canMoveLeft(projectile, -projectile.speedX, false)) {
								projectile.cellInfo.moveBy(-projectile.speedX, projectile.speedY);
								projectile.layoutInfo.moveBy(-projectile.speedX, projectile.speedY);
								break;
							}
							projectile.typeB = 0;
						}
					}
					break;
				case 9:
					// A sparkle advances every four frames and ends after its last frame.
					if (projectile.typeA <= 0) {
						if (projectile.frameX < projectile.frameCount - 1) {
							projectile.frameX++;
						} else {
							projectile.typeB = 0;
						}
						projectile.typeA = 3;
						break;
					}
					projectile.typeA--;
					break;
				default:
					break;
				}
			}
		}
	}

	void handleMessageInput() {
		// Fire closes the message, down and up change the page within its range. Each branch
		// clears keyState, so fire takes priority over down, and down over up.
		if (!this.textActive || this.keyState == 0) {
			return;
		}
		if ((this.keyState & FIRE_PRESSED) != 0) {
			this.keyState = 0;
			if (this.messageLines != null) {
				this.messageLines = null;
				System.gc();
			}
			this.textActive = false;
			this.needsRepaint = true;
			this.needsRedraw = true;
		}
		if ((this.keyState & DOWN_PRESSED) != 0) {
			this.keyState = 0;
			if (this.messagePage < this.messagePageCount - 1) {
				this.messagePage++;
			}
			this.needsRepaint = true;
		}
		if ((this.keyState & UP_PRESSED) != 0) {
			this.keyState = 0;
			if (this.messagePage > 0) {
				this.messagePage--;
			}
			this.needsRepaint = true;
		}
	}

	void updateTimers() {
		// The first call seeds lastFrameTime, so it adds 0 ms.
		if (lastFrameTime <= 0L) {
			lastFrameTime = System.currentTimeMillis();
		}
		long delta = System.currentTimeMillis() - lastFrameTime;
		levelTimeMs = (int) (levelTimeMs + delta);
		lastFrameDelta = delta;
		lastFrameTime = System.currentTimeMillis();
		if (this.messageTimer > 0) {
			this.messageTimer = (int) (this.messageTimer - delta);
		}
	}

	final int computeCameraSpeed() {
		// Sets the velocities to the target's offset from the view center (64, 59) and returns a
		// step of 3 pixels beyond half the view, 2 beyond a third, else 1. Example: 50 pixels
		// right of center is over 128 / 3 = 42, so the step is 2.
		int targetX = cameraTarget.cellInfo.x + cameraTarget.cellInfo.width / 2 - cameraX;
		int targetY = cameraTarget.cellInfo.y + cameraTarget.cellInfo.height / 2 - cameraY;
		cameraVelX = targetX - 128 / 2;
		cameraVelY = targetY - 118 / 2;
		int step = 1;
		if (Math.abs(cameraVelX) > 128 / 2 || Math.abs(cameraVelY) > 118 / 2) {
			step = 3;
		} else if (Math.abs(cameraVelX) > 128 / 3 || Math.abs(cameraVelY) > 118 / 3) {
			step = 2;
		}
		return step;
	}

	final void updateFrame() {
		// Left soft key leaves to the main menu through menuLoadingState, which frees the level in
		// run().
		if (this.lastKey == -6) {
			this.keyHeld = false;
			this.lastKey = 0;
			menuIndex = 0;
			screenState = menuLoadingState;
			redraw();
			return;
		}
		if (this.lastKey == -7) {
			this.pausedFlag = !this.pausedFlag;
			this.keyHeld = false;
			this.lastKey = 0;
			screenState = pauseMenuState;
		}
		if (!this.textActive && !this.pausedFlag) {
			// Objects and enemies move before the player, so the player's collision tests see this
			// frame's positions; the camera follows last.
			updateTimers();
			updateObjects();
			updateEnemies();
			updateProjectiles();
			updatePlayer();
			updateCamera();
		} else {
			handleMessageInput();
		}
	}

	/**
	 * Sums each glyph width plus 1 pixel of spacing; characters outside charset, including space,
	 * are measured as 'a' (6 pixels). Example: "ab" is 5 + 1 + 4 + 1 = 10.
	 */
	static final int measureText(String text) {
		int width = 0;
		String lower = text.toLowerCase();
		for (int i = 0; i < lower.length(); i++) {
			int index = charset.indexOf(lower.charAt(i));
			if (index < 0) {
				index = charset.indexOf('a');
			}
			width += charWidths[index / 13][index % 13] + 1;
		}
		return width;
	}

	static final void drawText(String text, int x, int y, Graphics g) {
		String lower = text.toLowerCase();
		for (int i = 0; i < lower.length(); i++) {
			int index = charset.indexOf(lower.charAt(i));
			if (index < 0) {
				// Unknown characters, such as space, only advance by the width of "a".
				x += measureText("a");
			} else {
				int row = index / 13;
				int col = index % 13;
				// The clip exposes one glyph; the image is drawn shifted so that glyph lands at x
				// and y, with font rows 6 pixels high. The clip stays changed afterwards.
				g.setClip(x, y, charWidths[row][col], 6);
				int px = 0;
				// The glyph's x in the font image is the sum of the widths before it in its row,
				// so glyphs sit packed without gaps.
				for (int c = 0; c < col; c++) {
					px += charWidths[row][c];
				}
				g.drawImage(fontImage, x - px, y - row * 6, 20);
				x += charWidths[row][col] + 1;
			}
		}
	}

	/**
	 * Draws a framed panel from slices of the panel image: 14-pixel header, 8-pixel body rows and
	 * 11-pixel footer, with edge slices overhanging 7 pixels outside x and x + width. Height is
	 * rounded down to whole rows and the real height returned: 98 gives 9 rows, 97 pixels. Anchor
	 * 20 is TOP | LEFT.
	 */
	final int drawPanel(Graphics g, int x, int y, int width, int height, boolean defaultStyle) {
		Image panel = GameMidlet.imageBank.getImage(panelImageId);
		int cornerSize = panel.getWidth() / 2;
		int headerHeight = 14;
		int rowHeight = 8;
		int footerHeight = 11;
		int rows = (height - (headerHeight + footerHeight)) / rowHeight;
		int totalHeight = rows * rowHeight + headerHeight + footerHeight;
		g.setColor(4397317);
		g.fillRect(x, y + (defaultStyle ? 0 : 4), width, totalHeight - (defaultStyle ? 0 : 6));
		g.setClip(x - 7, y, cornerSize, headerHeight);
		g.drawImage(panel, x - 7, y, 20);
		g.setClip(x + width - cornerSize + 7, y, cornerSize, headerHeight);
		g.drawImage(panel, x + width - 2 * cornerSize + 7, y, 20);
		g.setClip(x - 7, y + totalHeight - footerHeight, cornerSize, footerHeight);
		// The footer slice comes from the image area just below the header and one body row.
		g.drawImage(panel, x - 7, y + totalHeight - footerHeight - (headerHeight + rowHeight), 20);
		g.setClip(x + width - cornerSize + 7, y + totalHeight - footerHeight, cornerSize, footerHeight);
		g.drawImage(panel, x + width - 2 * cornerSize + 7, y + totalHeight - footerHeight - (headerHeight + rowHeight), 20);
		int rowY = y + headerHeight;
		for (int i = 0; i < rows; i++) {
			g.setClip(x - 7, rowY, cornerSize, rowHeight);
			g.drawImage(panel, x - 7, rowY - headerHeight, 20);
			g.setClip(x + width - cornerSize + 7, rowY, cornerSize, rowHeight);
			g.drawImage(panel, x + width - 2 * cornerSize + 7, rowY - headerHeight, 20);
			rowY += rowHeight;
		}
		return totalHeight;
	}

	protected void showNotify() {
		// The loop restarts only if play was not paused; the next paint is full.
		if (!this.pausedFlag) {
			limitFrameRate(0L, 0L);
		}
		this.needsRepaint = true;
		this.needsRedraw = true;
		this.pausedFlag = false;
	}

	protected void hideNotify() {
		this.pausedFlag = true;
	}

	final void redraw() {
		// Paints into the GameCanvas off-screen buffer and shows it.
		paintScreen(getGraphics());
		flushGraphics();
	}

	void paintScreen(Graphics g) {
		if (screenState == exitState) {
			return;
		}
		this.painting = true;
		switch (screenState) {
		case loadingState:
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(16775093);
			g.drawRect(8, 111, 110, 7);
			g.setColor(0);
			g.fillRect(10, 113, 108, 4);
			g.setColor(16711680);
			// Loading bar width is loaded images out of 108 pixels; Math.max avoids dividing by
			// zero before the total is known. Example: 3 of 12 images gives 27 pixels.
			g.fillRect(10, 113, GameMidlet.loadedImages * 108 / Math.max(GameMidlet.totalImages, 1), 4);
			break;
		case introState:
			paintIntro(g);
			this.needsRepaint = true;
			break;
		case continueState:
		case newGameState:
		case levelChosenState:
		case menuLoadingState:
		case scoresLoadingState:
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			drawCenteredText("Cakajte prosim...", 114, g, this);
			break;
		case levelSelectState: {
			if (!this.needsRepaint) {
				break;
			}
			int rowH = 6;
			g.setColor(3355443);
			g.fillRect(0, 0, 128, 128);
			int rowY = 20;
			int listHeight = 98;
			if (this.visibleLevelRows == 0) {
				// Computed on the first paint: (98 - 20) / 6 = 13 rows.
				this.visibleLevelRows = (listHeight - 20) / rowH;
			}
			this.scratchText.setLength(0);
			this.scratchText.append("Level");
			this.scratchText.append(" ");
			this.scratchText.append(19);
			int textWidth = measureText(this.scratchText.toString());
			int textX = (128 - textWidth) / 2;
			int panelWidth = textWidth + 40;
			int panelHeight = drawPanel(g, (128 - panelWidth) / 2, 10, panelWidth, listHeight, false);
			g.setClip(0, 0, 128, 128);
			g.setColor(7829367);
			int barHeight = this.visibleLevelRows * rowH;
			if (this.visibleLevelRows > 19) {
				barHeight = panelHeight - 20;
			}
			// Each level gets barHeight / 19 pixels of scroll bar. Example: 13 rows give a
			// 78-pixel bar and a 4-pixel thumb placed at 20 + 4 × selected index.
			int thumbHeight = barHeight / 19;
			if (thumbHeight * 19 > barHeight) {
				barHeight = thumbHeight * 19;
			}
			g.fillRect((128 - panelWidth) / 2 + panelWidth - 15, rowY, 5, barHeight);
			g.setColor(16775093);
			g.fillRect((128 - panelWidth) / 2 + panelWidth - 15, rowY + thumbHeight * this.levelSelectIndex, 5, thumbHeight);
			for (int level = this.levelScrollOffset; level < 19 && level < this.levelScrollOffset + this.visibleLevelRows; level++) {
				this.scratchText.setLength(0);
				this.scratchText.append("Level");
				this.scratchText.append(" ");
				this.scratchText.append(level + 1);
				if (level == this.levelSelectIndex) {
					g.setClip(0, 0, 128, 128);
					g.setColor(16711680);
					g.fillRect((128 - (textWidth + 10)) / 2, rowY, textWidth + 10, rowH);
				}
				drawText(this.scratchText.toString(), textX, rowY, g);
				rowY += rowH;
			}
			g.setClip(0, 120, 128, 8);
			g.setColor(0);
			g.fillRect(0, 120, 128, 8);
			drawTextLeft("Start", 121, g, this);
			g.setClip(0, 121, 128, 8);
			drawTextRight("naspat", 121, g, this);
			this.needsRepaint = false;
			break;
		}
		case mainMenuState:
			paintMainMenu(g);
			break;
		case settingsState:
			paintOptions(g);
			break;
		case instructionsState:
			paintControls(g);
			break;
		case topScoresState:
		case sendingScoresState:
			paintScoreTable(g, screenState == sendingScoresState);
			break;
		case pauseMenuState:
			paintWorld(g);
			paintHud(g);
			paintPauseMenu(g);
			break;
		case playingState:
			// While a message is open and nothing changed, the frame is not painted again.
			if (this.textActive && !this.needsRepaint) {
				break;
			}
			paintWorld(g);
			paintHud(g);
			paintMessageBox(g);
			break;
		case levelDoneState:
			paintWorld(g);
			paintHud(g);
			paintLevelComplete(g);
			break;
		case pauseSettingsState:
			paintWorld(g);
			paintHud(g);
			paintOptions(g);
			break;
		case gameOverScoresState:
			paintWorld(g);
			paintHud(g);
			paintScoreTable(g, false);
			break;
		case gameOverState:
			paintWorld(g);
			paintHud(g);
			paintMessageBox(g);
			paintGameOverFooter(g);
			break;
		case nameEntryState:
			paintWorld(g);
			paintMessageBox(g);
			paintNameEntry(g);
			break;
		case endingState:
			paintWorld(g);
			paintStory(g);
			paintMessageBox(g);
			break;
		default:
			break;
		}
		this.painting = false;
	}

	// splits the text into lines at spaces; a "\n" word forces a break
	static Vector wrapText(String text, int maxWidth) {
		Vector lines = new Vector();
		// The extra space makes the last word end at a space, so the loop finds it.
		String padded = text.concat(" ");
		int currentLineWidth = 0;
		int wordStart = 0;
		int lineStart = 0;
		int index;
		while ((index = padded.indexOf(" ", wordStart)) != -1) {
			int wordWidth = measureText(padded.substring(wordStart, index));
			if (currentLineWidth + wordWidth > maxWidth || padded.substring(wordStart, index).equals("\n")) {
				if (!padded.substring(lineStart, wordStart).trim().equals("")) {
					lines.addElement(padded.substring(lineStart, wordStart));
				}
				if (padded.substring(wordStart, index).equals("\n")) {
					lineStart = index;
				} else {
					lineStart = wordStart;
				}
				currentLineWidth = 0;
			}
			wordStart = index + 1;
			// Each word adds its width plus 7 pixels for the gap that follows; a word wider than
			// maxWidth still gets its own line.
			currentLineWidth += wordWidth + 7;
		}
		if (!padded.substring(lineStart, wordStart).trim().equals("")) {
			lines.addElement(padded.substring(lineStart, wordStart));
		}
		return lines;
	}

	static final void drawCenteredText(String text, int y, Graphics g, Canvas canvas) {
		// Centers on the canvas width, not on the clip.
		drawText(text, (canvas.getWidth() - measureText(text)) / 2, y, g);
	}

	static final void drawTextLeft(String text, int y, Graphics g, Canvas canvas) {
		// Aligns to the current clip 3 pixels in, so callers set the clip first to choose the
		// column.
		drawText(text, g.getClipX() + 3, y, g);
	}

	static final void drawFooterLeft(String text, Graphics g, Canvas canvas) {
		drawTextLeft(text, 119, g, canvas);
	}

	static final void drawTextRight(String text, int y, Graphics g, Canvas canvas) {
		// Right-aligns within the current clip, 3 pixels from its right edge.
		drawText(text, g.getClipX() + (g.getClipWidth() - measureText(text) - 3), y, g);
	}

	static final void drawFooterRight(String text, Graphics g, Canvas canvas) {
		drawTextRight(text, 119, g, canvas);
	}

	void paintIntro(Graphics g) {
		int footerHeight = 10;
		int footerY = 118 + (footerHeight - 6) / 2;
		g.setColor(3355443);
		g.fillRect(0, 0, 128, 128);
		// Painting drives the intro timing: each paint with no delay advances introProgress. The
		// same level goes into all three color channels, giving a grey that darkens in phase 0
		// (250 down to 25) and lightens in phase 2.
		if (this.introProgress < 10) {
			int fade = 256;
			if (this.introPhase == 0) {
				fade = 25 * (10 - this.introProgress);
			}
			if (this.introPhase == 2) {
				fade = 25 * this.introProgress;
			}
			g.setColor(65536 * fade + 256 * fade + fade);
			g.fillRect(0, 0, 128, 128);
			if (this.introDelay > 0) {
				this.introDelay--;
			} else {
				this.introProgress++;
				this.introDelay = 0;
			}
		} else {
			if (this.introPhase == 1) {
				g.drawImage(this.introImage, 64, 64, 3);
			}
			if (this.introPhase == 2) {
				g.drawImage(this.titleImage, 0, 0, 20);
				g.setClip(0, 128 - footerHeight, 128, footerHeight);
				g.setColor(0);
				g.fillRect(0, 128 - footerHeight, 128, footerHeight);
				drawCenteredText("Stlac strelbu", footerY, g, this);
			}
		}
	}

	void paintBackground(Graphics g) {
		g.setClip(0, 0, 128, 128);
		g.setColor(3355443);
		g.fillRect(0, 0, 128, 128);
		// Anchor 17 is TOP | HCENTER, so the banner is centered on x 69.
		g.drawImage(this.menuBanner, 69, 0, 17);
	}

	void paintMainMenu(Graphics g) {
		int rowHeight = 6;
		// The intro images are dropped the first time the menu paints.
		if (this.introImage != null) {
			this.titleImage = null;
			this.introImage = null;
			System.gc();
		}
		if (!this.needsRepaint && !this.menuDirty) {
			return;
		}
		g.setClip(0, 0, 128, 128);
		if (this.needsRepaint) {
			paintBackground(g);
		}
		if (this.needsRepaint || this.menuDirty) {
			g.setClip(0, 0, 128, 128);
			// The panel shrinks 6 pixels for each row hidden by a missing save or locked level
			// selection.
			int entryY = this.menuBanner.getHeight() + 10;
			int itemsHeight = this.mainMenuItems.size() * rowHeight;
			if (!this.hasSavedGame) {
				itemsHeight -= 6;
			}
			if (!this.levelSelectUnlocked) {
				itemsHeight -= 6;
			}
			int panelWidth = measureText("M") * 10 + 20;
			if (panelWidth < this.minMenuWidth) {
				panelWidth = this.minMenuWidth;
			}
			g.setClip(0, 0, 128, 128);
			g.setColor(3355443);
			g.fillRect((128 - panelWidth) / 2, entryY, panelWidth, itemsHeight + 15);
			drawPanel(g, (128 - panelWidth) / 2, entryY, panelWidth, itemsHeight + 15, false);
			entryY += 8;
			for (int i = 0; i < this.mainMenuItems.size(); i++) {
				// Row 0 is skipped without a save, and row 2 is not drawn while locked, so later
				// rows move up.
				if (i >= (this.hasSavedGame ? 0 : 1)) {
					if (i == menuIndex) {
						g.setClip(0, 0, 128, 128);
						g.setColor(16711680);
						g.fillRect((128 - panelWidth) / 2 + 10, entryY, panelWidth - 20, rowHeight);
					}
					if (this.levelSelectUnlocked || i != 2) {
						drawCenteredText(this.mainMenuItems.elementAt(i).toString(), entryY, g, this);
						entryY += rowHeight;
					}
				}
			}
		}
		this.menuDirty = false;
		this.needsRepaint = false;
	}

	void paintPauseMenu(Graphics g) {
		g.setClip(0, 0, 128, 128);
		int rowHeight = 6;
		int menuHeight = (this.pauseMenuItems.size() + 2) * rowHeight;
		if (!this.hasSavedGame) {
			menuHeight -= rowHeight;
		}
		int menuY = (118 - menuHeight) / 2;
		int menuWidth = measureText("A") * 10 + 20;
		drawPanel(g, (128 - menuWidth) / 2, menuY, menuWidth, menuHeight + 15, false);
		menuY += 8;
		drawCenteredText("Pauza", menuY, g, this);
		int itemY = menuY + 2 * rowHeight;
		g.setColor(11184810);
		g.setClip(0, 0, 128, 128);
		g.drawLine((128 - menuWidth) / 2 + 10, itemY - rowHeight + 2, (128 - menuWidth) / 2 + menuWidth - 10, itemY - rowHeight + 2);
		for (int i = 0; i < this.pauseMenuItems.size(); i++) {
			if (i == menuIndex) {
				g.setClip(0, 0, 128, 128);
				g.setColor(16711680);
				g.fillRect((128 - menuWidth) / 2 + 10, itemY, menuWidth - 20, rowHeight);
			}
			drawCenteredText(this.pauseMenuItems.elementAt(i).toString(), itemY, g, this);
			itemY += rowHeight;
		}
	}

	void paintControls(Graphics g) {
		g.setClip(0, 0, 128, 128);
		g.setColor(3355443);
		g.fillRect(0, 0, 128, 128);
		paintMessageBox(g);
		int footerHeight = 10;
		int footerY = 118 + (footerHeight - 6) / 2;
		g.setClip(0, 128 - footerHeight, 128, footerHeight);
		g.setColor(0);
		g.fillRect(0, 128 - footerHeight, 128, footerHeight);
		drawTextLeft("Ovladanie", footerY, g, this);
		g.setClip(0, 128 - footerHeight, 128, footerHeight);
		drawTextRight("naspat", footerY, g, this);
		if (this.controlsHelpOpen) {
			int panelWidth = 120;
			int panelHeight = 100;
			int panelX = (128 - panelWidth) / 2;
			int panelY = (128 - panelHeight) / 2;
			g.setClip(0, 0, 128, 128);
			g.setColor(4397317);
			g.fillRect(panelX, panelY, panelWidth, panelHeight);
			g.setColor(16775093);
			g.drawRect(panelX, panelY, panelWidth, panelHeight);
			Image controlsImage = GameMidlet.imageBank.getImage(controlsImageId);
			g.drawImage(controlsImage, (128 - controlsImage.getWidth()) / 2, (128 - controlsImage.getHeight()) / 2, 20);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(16766538);
			String label = "Skok";
			drawText(label, panelX + 63 - measureText(label) / 2, panelY + 5, g);
			label = "Menu";
			drawText(label, panelX + 20 - measureText(label) / 2, panelY + 8, g);
			label = "Pauza";
			drawText(label, panelX + 96 - measureText(label) / 2, panelY + 8, g);
			label = "Chod vlavo";
			drawText(label, panelX + 26 - measureText(label) / 2, panelY + 72, g);
			label = "Chod vpravo";
			drawText(label, panelX + 89 - measureText(label) / 2, panelY + 72, g);
			label = "Utok/paky";
			drawText(label, panelX + 58 - measureText(label) / 2, panelY + 85, g);
		}
	}

	void paintOptions(Graphics g) {
		// Inside the pause menu the world is painted underneath every time, so the panel is
		// painted every time too.
		if (!this.needsRepaint && !this.menuDirty && screenState != pauseSettingsState) {
			return;
		}
		int y = 0;
		g.setClip(0, 0, 128, 128);
		if (this.needsRepaint && screenState != pauseSettingsState) {
			paintBackground(g);
		}
		if (screenState == settingsState) {
			y = this.menuBanner.getHeight() + 3;
		}
		if (this.needsRepaint || this.menuDirty || screenState == pauseSettingsState) {
			g.setClip(0, 0, 128, 128);
			int rowHeight = 7;
			// 20 pixels of frame plus seven 7-pixel rows, in the row order that keyPressed uses.
			int panelHeight = 20 + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight + rowHeight;
			if (screenState == settingsState) {
				if (y == 0) {
					y = (128 - panelHeight) / 2;
				}
			} else if (screenState == pauseSettingsState && y == 0) {
				y = (118 - panelHeight) / 2;
			}
			int panelWidth = measureText("A") * 13 + 20;
			if (panelWidth < this.minMenuWidth) {
				panelWidth = this.minMenuWidth;
			}
			drawPanel(g, (128 - panelWidth) / 2, y, panelWidth, panelHeight, false);
			y += 10;
			g.setClip(0, 0, 128, 128);
			g.setColor(61440);
			g.setColor(16724804);
			g.fillRect((128 - panelWidth) / 2 + 10, y + optionsIndex * rowHeight, panelWidth - 20, rowHeight);
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextLeft("Vibracia", y, g, this);
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextRight(vibrationOn ? "Zap." : "Vyp.", y, g, this);
			int musicRow = y + rowHeight;
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextLeft("Hudba", musicRow, g, this);
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextRight(musicOn ? "Zap." : "Vyp.", musicRow, g, this);
			int volumeRow = musicRow + rowHeight;
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextLeft("Hlasitost", volumeRow, g, this);
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextRight(new StringBuffer().append(musicVolume).append("%").toString(), volumeRow, g, this);
			int soundRow = volumeRow + rowHeight;
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextLeft("Zvuky", soundRow, g, this);
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextRight(soundOn ? "Zap." : "Vyp.", soundRow, g, this);
			int effectsVolumeRow = soundRow + rowHeight;
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextLeft("Hlasitost", effectsVolumeRow, g, this);
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextRight(new StringBuffer().append(sfxVolume).append("%").toString(), effectsVolumeRow, g, this);
			int hintsRow = effectsVolumeRow + rowHeight;
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextLeft("Napoveda", hintsRow, g, this);
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextRight(hintsEnabled ? "Zap." : "Vyp.", hintsRow, g, this);
			int saveRow = hintsRow + rowHeight;
			g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
			drawTextLeft("Uloz", saveRow, g, this);
			this.needsRepaint = false;
			this.menuDirty = false;
		}
	}

	void paintScoreTable(Graphics g, boolean sending) {
		// The game-over table is drawn over the world and is painted every call; other states
		// paint only when flagged.
		if (!this.needsRepaint && screenState != gameOverScoresState) {
			return;
		}
		int y = 0;
		g.setClip(0, 0, 128, 128);
		if (this.needsRepaint && screenState != gameOverScoresState) {
			paintBackground(g);
		}
		if (screenState == topScoresState) {
			y = this.menuBanner.getHeight() + 3;
		}
		int recordCount = this.scoreNames.size();
		int rowHeight = 7;
		int tableHeight = recordCount * rowHeight + 20;
		if (y == 0) {
			y = (118 - tableHeight) / 2;
		}
		int panelWidth = measureText("A") * 10 + 20;
		if (panelWidth < this.minMenuWidth) {
			panelWidth = this.minMenuWidth;
		}
		if (this.needsRepaint || this.menuDirty) {
			g.setClip(0, 0, 128, 128);
			g.setColor(3355443);
			int panelHeight = drawPanel(g, (128 - panelWidth) / 2, y, panelWidth, tableHeight + 5, false);
			g.setClip(0, 0, 128, 128);
			// Rows are centered vertically in the panel's real height.
			int rowY = y + (panelHeight - recordCount * rowHeight) / 2;
			for (int i = 0; i < recordCount; i++) {
				g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
				drawTextLeft(getName(i), rowY, g, this);
				g.setClip((128 - panelWidth) / 2 + 10, 0, panelWidth - 20, 128);
				drawTextRight(String.valueOf(getScore(i)), rowY, g, this);
				rowY += rowHeight;
			}
			this.needsRepaint = false;
		}
		int footerHeight = 10;
		int footerY = 118 + (footerHeight - 6) / 2;
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 128 - footerHeight, 128, footerHeight);
		if (screenState == topScoresState || sending) {
			if (sending) {
				drawCenteredText("Posielam\u2026", footerY, g, this);
			} else {
				drawTextLeft("Posli", footerY, g, this);
				g.setClip(0, 0, 128, 128);
				drawTextRight("naspat", footerY, g, this);
			}
		} else if (screenState == gameOverScoresState) {
			drawTextLeft("Restart", footerY, g, this);
			g.setClip(0, 0, 128, 128);
			drawTextRight("Menu", footerY, g, this);
		}
	}

	final void paintHud(Graphics g) {
		int keyX = 2;
		int keyY = 2;
		int footerHeight = 10;
		int footerY = 118 + (footerHeight - 6) / 2;
		// Key image holds four frames side by side; each collected key shows its own frame, packed
		// from the left.
		Image keyImage = GameMidlet.imageBank.getImage(23);
		int keyFrameWidth = keyImage.getWidth() / 4;
		int keyFrameHeight = keyImage.getHeight();
		for (int i = 0; i < this.keyCollected.length; i++) {
			if (this.keyCollected[i]) {
				g.setClip(keyX, keyY, keyFrameWidth, keyFrameHeight);
				g.drawImage(keyImage, keyX - i * keyFrameWidth, keyY, 20);
				keyX += keyFrameWidth;
			}
		}
		// The footer is redrawn only when the HUD changed or a charge is building.
		if (!this.needsRedraw && !this.attackCharging) {
			return;
		}
		Image coinIcon = GameMidlet.imageBank.getImage(25);
		Image lifeIcon = GameMidlet.imageBank.getImage(livesIconId);
		int hudX = 2;
		if (this.attackCharging) {
			int barX = hudX + (6 * measureText("A") + 3) + measureText("A");
			g.setClip(0, 118, 128, 10);
			g.setColor(0);
			if (this.needsRedraw) {
				g.fillRect(0, 118, 128, footerHeight);
			} else {
				g.fillRect(barX, 120, 40, footerHeight - 4);
			}
			// Charge bar: 2 pixels per charge point, 40 pixels when full at 20.
			int filledWidth = 2 * this.attackCharge;
			if (this.attackCharge < 10) {
				g.setColor(16645955);
			} else if (this.attackCharge == 20) {
				g.setColor(16711680);
			} else {
				g.setColor(16756035);
			}
			g.fillRect(barX, 120, filledWidth, footerHeight - 4);
			g.setColor(16775093);
			g.drawRect(barX, 120, 40, footerHeight - 4);
		} else {
			g.setClip(0, 118, 128, footerHeight);
			g.setColor(0);
			g.fillRect(0, 118, 128, footerHeight);
		}
		if (!this.needsRedraw) {
			return;
		}
		int textX = 2;
		this.scratchText.setLength(0);
		this.scratchText.append(score);
		drawText(this.scratchText.toString(), textX, footerY, g);
		textX += 4 * measureText("A");
		this.scratchText.setLength(0);
		this.scratchText.append("l:");
		this.scratchText.append(currentLevelIndex + 1);
		drawText(this.scratchText.toString(), textX, footerY, g);
		textX += 4 * measureText("A");
		g.setClip(0, 118, 128, 10);
		int coinX = 128 - (2 * measureText("A") + coinIcon.getWidth() + 3);
		g.drawImage(coinIcon, coinX, 128 - footerHeight / 2, 6);
		coinX += coinIcon.getWidth() + 3;
		this.scratchText.setLength(0);
		this.scratchText.append(coinCount);
		drawText(this.scratchText.toString(), coinX, footerY, g);
		int lifeX = 128 - (2 * measureText("A") + coinIcon.getWidth() + 3) - (measureText("A") + lifeIcon.getWidth() + 3);
		g.setClip(0, 118, 128, 10);
		g.drawImage(lifeIcon, lifeX, 128 - footerHeight / 2, 6);
		lifeX += lifeIcon.getHeight() + 3;
		this.scratchText.setLength(0);
		this.scratchText.append(lives);
		drawText(this.scratchText.toString(), lifeX, footerY, g);
		this.needsRedraw = false;
	}

	final void paintGameOverFooter(Graphics g) {
		if (screenState != gameOverState) {
			return;
		}
		int footerHeight = 10;
		int footerY = 118 + (footerHeight - 6) / 2;
		// The clip keeps the full-screen fill inside the footer.
		g.setClip(0, 128 - footerHeight, 128, footerHeight);
		g.setColor(3355443);
		g.fillRect(0, 0, 128, 128);
		drawTextLeft("Restart", footerY, g, this);
		g.setClip(0, 128 - footerHeight, 128, footerHeight);
		drawTextRight("Menu", footerY, g, this);
	}

	final void paintMessageBox(Graphics g) {
		if (!this.textActive) {
			return;
		}
		int boxWidth = 118;
		if (this.messageLines == null) {
			// Wraps once per message; pages are rounded up. Example: 9 lines at 4 per page make 2
			// + 1 = 3 pages.
			this.messageLines = wrapText(this.messageText.toString(), boxWidth - 20);
			this.messagePageCount = this.messageLines.size() / this.linesPerPage + (this.messageLines.size() % this.linesPerPage > 0 ? 1 : 0);
		}
		int startIndex = this.messagePage * this.linesPerPage;
		int endIndex = this.messageLines.size();
		int lineHeight = 6;
		int boxHeight = this.linesPerPage * lineHeight + 25;
		int remaining = endIndex - startIndex;
		// The last page's box shrinks to its remaining lines.
		if (remaining < this.linesPerPage) {
			boxHeight = remaining * lineHeight + 25;
		}
		g.setClip(0, 0, 128, 128);
		drawPanel(g, 5, 5, boxWidth, boxHeight, true);
		g.setClip(0, 0, 128, 128);
		if (this.messagePageCount > 1) {
			Image scrollIcon = GameMidlet.imageBank.getImage(scrollArrowsId);
			int iconWidth = scrollIcon.getWidth();
			int iconHeight = scrollIcon.getHeight() / 2;
			int scrollX = boxWidth - 14;
			int scrollY = boxHeight - iconHeight - 3;
			// Scroll arrows show only where another page exists in that direction.
			if (this.messagePage < this.messagePageCount - 1) {
				g.setClip(scrollX, scrollY, iconWidth, iconHeight);
				g.drawImage(scrollIcon, scrollX, scrollY - iconHeight, 20);
				scrollX -= iconHeight + 2;
			}
			if (this.messagePage > 0) {
				g.setClip(scrollX, scrollY, iconWidth, iconHeight);
				g.drawImage(scrollIcon, scrollX, scrollY, 20);
			}
		}
		g.setClip(0, 0, 128, 128);
		for (int i = startIndex; i < endIndex && i < startIndex + this.linesPerPage; i++) {
			drawText((String) this.messageLines.elementAt(i), 15, 16 + (i - startIndex) * lineHeight, g);
		}
		int footerHeight = 10;
		int footerY = 118 + (footerHeight - 6) / 2;
		g.setClip(0, 128 - footerHeight, 128, footerHeight);
		g.setColor(3355443);
		g.fillRect(0, 0, 128, 128);
		drawCenteredText("Stlac strelbu", footerY, g, this);
		this.needsRepaint = false;
	}

	final void paintLevelComplete(Graphics g) {
		int panelWidth = 15 * (measureText("A") + 1);
		int panelHeight = 76;
		int panelX = (128 - panelWidth) / 2;
		int contentY = (128 - panelHeight) / 2;
		g.setClip(0, 0, 128, 128);
		drawPanel(g, panelX, contentY, panelWidth, panelHeight, false);
		g.setClip(0, 0, 128, 128);
		contentY += 8;
		drawCenteredText("Level ukonceny!", contentY, g, this);
		contentY += 12;
		drawText("Najdene mince", panelX + 5, contentY, g);
		String coinsText = String.valueOf(coinsCollected);
		drawText(coinsText, panelX + panelWidth - measureText(coinsText) - 5, contentY, g);
		contentY += 6;
		drawText("Zabiti nepriatelia", panelX + 5, contentY, g);
		String killText = String.valueOf(killCount);
		drawText(killText, panelX + panelWidth - measureText(killText) - 5, contentY, g);
		contentY += 6;
		drawText("Cas urovne", panelX + 5, contentY, g);
		// Time shown as m:ss: 125 s gives "2:05". The score shown already includes the bonus added
		// at the exit.
		int secondsTotal = levelTimeMs / 1000;
		this.scratchText.setLength(0);
		this.scratchText.append(String.valueOf(secondsTotal / 60));
		this.scratchText.append(":");
		this.scratchText.append(secondsTotal % 60 < 10 ? "0" : "");
		this.scratchText.append(String.valueOf(secondsTotal % 60));
		int timeWidth = measureText(this.scratchText.toString());
		drawText(this.scratchText.toString(), panelX + panelWidth - timeWidth - 5, contentY, g);
		contentY += 6;
		this.scratchText.setLength(0);
		int timeBonus = 0;
		if (secondsTotal <= 90) {
			timeBonus = 1000;
			this.scratchText.append("excelentne");
		} else if (secondsTotal > 90 && secondsTotal <= 150) {
			timeBonus = 500;
			this.scratchText.append("vyborne");
		} else if (secondsTotal > 150 && secondsTotal <= 210) {
			timeBonus = 250;
			this.scratchText.append("dobre");
		} else if (secondsTotal > 210 && secondsTotal <= 270) {
			timeBonus = 0;
			this.scratchText.append("priemerne");
		} else if (secondsTotal > 270) {
			timeBonus = 0;
			this.scratchText.append("slabe");
		}
		drawText(this.scratchText.toString(), panelX + 5, contentY, g);
		this.scratchText.setLength(0);
		this.scratchText.append("+");
		this.scratchText.append(String.valueOf(timeBonus));
		int bonusWidth = measureText(this.scratchText.toString());
		drawText(this.scratchText.toString(), panelX + panelWidth - bonusWidth - 5, contentY, g);
		contentY += 6;
		this.scratchText.setLength(0);
		this.scratchText.append("zivoty");
		drawText(this.scratchText.toString(), panelX + 5, contentY, g);
		this.scratchText.setLength(0);
		this.scratchText.append(String.valueOf(lives));
		this.scratchText.append(" x 100");
		int livesWidth = measureText(this.scratchText.toString());
		drawText(this.scratchText.toString(), panelX + panelWidth - livesWidth - 5, contentY, g);
		contentY += 6;
		contentY += 3;
		g.setColor(11184810);
		g.setClip(0, 0, 128, 128);
		g.drawLine(panelX + 5, contentY, panelX + panelWidth - 5, contentY);
		contentY += 5;
		drawText("Celkove skore", panelX + 5, contentY, g);
		this.scratchText.setLength(0);
		this.scratchText.append(String.valueOf(score));
		int scoreWidth = measureText(this.scratchText.toString());
		drawText(this.scratchText.toString(), panelX + panelWidth - scoreWidth - 5, contentY, g);
		int footerHeight = 10;
		int footerY = 118 + (footerHeight - 6) / 2;
		g.setClip(0, 128 - footerHeight, 128, footerHeight);
		g.setColor(3355443);
		g.fillRect(0, 0, 128, 128);
		drawCenteredText("Stlac strelbu", footerY, g, this);
	}

	final void paintStory(Graphics g) {
		int lineHeight = 7;
		int boxWidth = 118;
		// Picture box sits below the space of a four-line message and fits the story image height.
		int boxHeight = this.storyImage.getHeight() + 10;
		int boxY = 4 * lineHeight + 30;
		drawPanel(g, 5, boxY, boxWidth, boxHeight, true);
		g.setClip(0, 0, 128, 128);
		g.drawImage(this.storyImage, (128 - this.storyImage.getWidth()) / 2, boxY + 2, 20);
		g.setColor(16775093);
	}

	final void paintNameEntry(Graphics g) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// Name letters use the large system font, each cell one "A" wide plus 2 pixels.
		int charWidth = font.stringWidth("A") + 2;
		int initialsWidth = 0;
		for (int i = 0; i < 6; i++) {
			initialsWidth += charWidth;
		}
		int panelHeight = 26 + font.getHeight();
		int panelWidth = initialsWidth + 30;
		int panelX = (128 - panelWidth) / 2;
		int contentY = (118 - panelHeight) / 2 + 18;
		g.setClip(0, 0, 128, 128);
		drawPanel(g, panelX, contentY, panelWidth, panelHeight, false);
		contentY += 8;
		drawCenteredText("Vloz meno", contentY, g, this);
		contentY += 12;
		int charHeight = font.getHeight();
		int textX = panelX + (panelWidth - initialsWidth) / 2;
		g.setFont(font);
		for (int j = 0; j < 6; j++) {
			g.setClip(0, 0, 128, 128);
			if (j == this.nameCursor) {
				g.setColor(16711680);
				g.fillRect(textX + j * charWidth - 2, contentY, charWidth + 1, charHeight);
			}
			g.setColor(0);
			// Drawn twice: black first, then the light color one pixel up and left, for a shadow.
			g.drawString(String.valueOf(this.nameChars[j]).toUpperCase(), textX + j * charWidth, contentY, 20);
			g.setColor(16771515);
			g.drawString(String.valueOf(this.nameChars[j]).toUpperCase(), textX + j * charWidth - 1, contentY + 1, 20);
		}
		int footerHeight = 10;
		int footerY = 118 + (footerHeight - 6) / 2;
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 128 - footerHeight, 128, footerHeight);
		drawTextLeft("Uloz", footerY, g, this);
		g.setClip(0, 0, 128, 128);
		drawTextRight("Zrusit", footerY, g, this);
	}

	void buildLayers() {
		// A new level discards the cached row layers and managers; paintWorld rebuilds the
		// managers.
		if (this.mainLayers != null) {
			this.tileLayerCache.clear();
			this.foregroundLayer = null;
			this.backgroundLayer = null;
			this.mainLayers = null;
			this.overlayLayers = null;
			System.gc();
		}
		this.foregroundLayer = new TiledLayer(foregroundMap.columnCount, foregroundMap.rowCount, foregroundMap.tileImage, foregroundMap.cellWidth, foregroundMap.cellHeight);
		for (int row = foregroundMap.rowCount - 1; row >= 0; row--) {
			for (int col = foregroundMap.columnCount - 1; col >= 0; col--) {
				TileMap.Tile foregroundTile = foregroundMap.cells[row][col];
				if (foregroundTile != null) {
					if (foregroundTile.kind == 0) {
						// TiledLayer index is frameY × 8 + frameX + 1, so tile images are 8 tiles
						// wide and 0 is empty; only kind 0 cells appear in these layers.
						this.foregroundLayer.setCell(col, row, foregroundTile.frameY * 8 + foregroundTile.frameX + 1);
					} else {
						this.foregroundLayer.setCell(col, row, 0);
					}
				} else {
					this.foregroundLayer.setCell(col, row, 0);
				}
			}
		}
		this.backgroundLayer = new TiledLayer(backgroundMap.columnCount, backgroundMap.rowCount, backgroundMap.tileImage, backgroundMap.cellWidth, backgroundMap.cellHeight);
		for (int row = backgroundMap.rowCount - 1; row >= 0; row--) {
			for (int col = backgroundMap.columnCount - 1; col >= 0; col--) {
				TileMap.Tile backgroundTile = backgroundMap.cells[row][col];
				if (backgroundTile != null) {
					if (backgroundTile.kind == 0) {
						this.backgroundLayer.setCell(col, row, backgroundTile.frameY * 8 + backgroundTile.frameX + 1);
					} else {
						this.backgroundLayer.setCell(col, row, 0);
					}
				} else {
					this.backgroundLayer.setCell(col, row, 0);
				}
			}
		}
		this.overlayLayer = null;
		// The overlay tile layer exists only when the level gives it an image.
		if (overlayMap.tileImage != null) {
			this.overlayLayer = new TiledLayer(overlayMap.columnCount, overlayMap.rowCount, overlayMap.tileImage, overlayMap.cellWidth, overlayMap.cellHeight);
			for (int row = overlayMap.rowCount - 1; row >= 0; row--) {
				for (int col = overlayMap.columnCount - 1; col >= 0; col--) {
					TileMap.Tile overlayTile = overlayMap.cells[row][col];
					this.overlayLayer.setCell(col, row, 0);
					if (overlayTile != null && overlayTile.kind == 0) {
						this.overlayLayer.setCell(col, row, overlayTile.frameY * 8 + overlayTile.frameX + 1);
					}
				}
			}
		}
		for (int i = animatedLayer.spriteCells.length - 1; i >= 0; i--) {
			TileMap.Tile animatedTile = animatedLayer.spriteCells[i];
			// Each object gets its own Sprite cut from its frame image at its cell size.
			animatedTile.data = new Sprite(animatedTile.frameRef.image, animatedTile.cellInfo.width, animatedTile.cellInfo.height);
		}
		for (int i = staticObjects.spriteCells.length - 1; i >= 0; i--) {
			TileMap.Tile staticTile = staticObjects.spriteCells[i];
			staticTile.data = new Sprite(staticTile.frameRef.image, staticTile.cellInfo.width, staticTile.cellInfo.height);
		}
		for (int i = actors.spriteCells.length - 1; i >= 0; i--) {
			TileMap.Tile actorTile = actors.spriteCells[i];
			actorTile.data = new Sprite(actorTile.frameRef.image, actorTile.cellInfo.width, actorTile.cellInfo.height);
		}
	}

	final void paintWorld(Graphics g) {
		if (visibleTilesX < 0) {
			// Two extra tiles per axis cover partial tiles at the view edges.
			visibleTilesX = 128 / backgroundMap.cellWidth + 2;
			visibleTilesY = 118 / backgroundMap.cellHeight + 2;
		}
		tileStartX = Math.abs(cameraX / backgroundMap.cellWidth);
		tileStartY = Math.abs(cameraY / backgroundMap.cellHeight);
		tileEndX = Math.min(tileStartX + visibleTilesX, backgroundMap.columnCount);
		tileEndY = Math.min(tileStartY + visibleTilesY, backgroundMap.rowCount);
		g.setClip(0, 0, 128, 118);
		// Levels with index 12 and above draw the tiled sky image; the rest start from black.
		if (currentLevelIndex >= 12) {
			if (this.backgroundImage == null) {
				this.backgroundImage = GameMidlet.loadImage("/g.png");
			}
			int imageWidth = this.backgroundImage.getWidth();
			for (int x = 0; x < 128; x += imageWidth) {
				g.drawImage(this.backgroundImage, x, 0, 20);
			}
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 128, 118);
		}
		// Built once per level: animated-layer sprites go in first, at index 0 which is on top,
		// then the tile layers at the bottom. Their frames and positions are set only here.
		if (this.mainLayers == null) {
			this.mainLayers = new LayerManager();
			updateSpriteFrames(this.mainLayers, g, tileStartX, tileStartY, tileEndX, tileEndY);
			this.mainLayers.append(this.backgroundLayer);
			this.mainLayers.append(this.foregroundLayer);
		}
		if (this.overlayLayers == null && this.overlayLayer != null) {
			this.overlayLayers = new LayerManager();
			this.overlayLayers.append(this.overlayLayer);
		}
		// Drawing order: tile and animated layers, objects and actors, overlay tiles, floating
		// texts.
		this.mainLayers.paint(g, -cameraX, -cameraY);
		paintActors(g, tileStartX, tileStartY, tileEndX, tileEndY);
		if (this.overlayLayers != null) {
			this.overlayLayers.paint(g, -cameraX, -cameraY);
		}
		paintMessages(g);
	}

	private void insertActor(LayerManager manager, TileMap.Tile tile) {
		Sprite sprite = (Sprite) tile.data;
		sprite.setFrame(tile.frame);
		sprite.setPosition(tile.cellInfo.x, tile.cellInfo.y);
		manager.insert(sprite, 0);
	}

	/**
	 * Builds, or reuses from tileLayerCache, a one-row layer of the kind-1 cells of a foreground
	 * row, placed at that row's height and inserted at index 1.
	 */
	private void insertTileLayer(LayerManager manager, int row, Object key) {
		if (this.tileLayerCache.containsKey(key)) {
			manager.insert((Layer) this.tileLayerCache.get(key), 1);
			return;
		}
		TiledLayer cachedLayer = new TiledLayer(foregroundMap.columnCount, 1, foregroundMap.tileImage, foregroundMap.cellWidth, foregroundMap.cellHeight);
		for (int col = foregroundMap.columnCount - 1; col >= 0; col--) {
			TileMap.Tile tile = foregroundMap.cells[row][col];
			if (tile.kind == 1) {
				cachedLayer.setCell(col, 0, tile.frameY * 8 + tile.frameX + 1);
			} else {
				cachedLayer.setCell(col, 0, 0);
			}
		}
		cachedLayer.setPosition(0, row * foregroundMap.cellHeight);
		this.tileLayerCache.put(key, cachedLayer);
		manager.insert(cachedLayer, 1);
	}

	void updateSpriteFrames(LayerManager manager, Graphics g, int startTileX, int startTileY, int endTileX, int endTileY) {
		for (int i = animatedLayer.spriteCells.length - 1; i >= 0; i--) {
			TileMap.Tile tile = animatedLayer.spriteCells[i];
			tile.frame = tile.frameX;
			if (tile.imageIndex == 0 || tile.imageIndex == 1) {
				tile.frame = (byte) (tile.frameY * tile.frameRef.columns + tile.frameX);
			}
			insertActor(manager, tile);
		}
	}

	final void paintActor(Graphics g, TileMap.Tile tile) {
		Sprite sprite = (Sprite) tile.data;
		sprite.setFrame(tile.frame);
		// Screen position is world position minus the camera offset.
		sprite.setPosition(tile.cellInfo.x - cameraX, tile.cellInfo.y - cameraY);
		sprite.paint(g);
	}

	void paintActors(Graphics g, int startTileX, int startTileY, int endTileX, int endTileY) {
		// Objects within two tiles of the view are drawn and marked visible; many interactions
		// test visible, so objects far off-screen do not act.
		int startPixelX = (startTileX - 2) * backgroundMap.cellWidth;
		int startPixelY = (startTileY - 2) * backgroundMap.cellHeight;
		int endPixelX = (endTileX + 2) * backgroundMap.cellWidth;
		int endPixelY = (endTileY + 2) * backgroundMap.cellHeight;
		for (int i = 0; i < staticObjects.spriteCells.length; i++) {
			if (staticObjects.spriteCells[i].kind != 20 && staticObjects.spriteCells[i].kind != 0) {
				TileMap.Tile objectTile = staticObjects.spriteCells[i];
				objectTile.frame = objectTile.frameX;
				// Levers show their state (flagsB) as frame; kinds 3 and 4 show frame 1 while
				// flagsB is below 10.
				if (objectTile.kind == 1) {
					objectTile.frame = objectTile.flagsB;
				}
				if (objectTile.kind == 3) {
					objectTile.frame = (byte) (objectTile.flagsB < 10 ? 1 : 0);
				}
				if (objectTile.kind == 4) {
					objectTile.frame = (byte) (objectTile.flagsB < 10 ? 1 : 0);
				}
				// Frames outside 0 to frameCount - 1 are not drawn, which hides taken keys; used
				// coins, lives and forks are hidden through typeB.
				if (objectTile.frame >= 0 && objectTile.frame <= objectTile.frameCount - 1
						&& (objectTile.kind != 6 || objectTile.hitY > 0)
						&& (objectTile.kind != 10 || objectTile.typeB == 0)
						&& (objectTile.kind != 11 || objectTile.typeB == 0)
						&& (objectTile.kind != 12 || objectTile.typeB == 0)) {
					if (objectTile.cellInfo.right() >= startPixelX && objectTile.cellInfo.x <= endPixelX && objectTile.cellInfo.bottom() >= startPixelY && objectTile.cellInfo.y <= endPixelY) {
						paintActor(g, objectTile);
						objectTile.visible = true;
					} else {
						objectTile.visible = false;
					}
				}
			}
		}
		for (int i = 0; i < staticObjects.spriteCells.length; i++) {
			// Kind 20 objects are drawn in a second pass, above the other objects.
			if (staticObjects.spriteCells[i].kind == 20) {
				TileMap.Tile objectTile = staticObjects.spriteCells[i];
				objectTile.frame = objectTile.frameX;
				if (objectTile.imageIndex == 0 || objectTile.imageIndex == 1) {
					objectTile.frame = (byte) (objectTile.frameY * objectTile.frameRef.columns + objectTile.frameX);
				}
				if (objectTile.cellInfo.right() >= startPixelX && objectTile.cellInfo.x <= endPixelX && objectTile.cellInfo.bottom() >= startPixelY && objectTile.cellInfo.y <= endPixelY) {
					paintActor(g, objectTile);
					objectTile.visible = true;
				} else {
					objectTile.visible = false;
				}
			}
		}
		for (int i = 0; i < actors.spriteCells.length; i++) {
			TileMap.Tile objectTile = actors.spriteCells[i];
			if (objectTile != player && objectTile != playerHead && objectTile != playerFork && objectTile.typeB > 0) {
				if (objectTile.cellInfo.right() >= startPixelX && objectTile.cellInfo.x <= endPixelX && objectTile.cellInfo.bottom() >= startPixelY && objectTile.cellInfo.y <= endPixelY) {
					paintActor(g, objectTile);
					objectTile.visible = true;
				} else {
					objectTile.visible = false;
				}
			}
		}
		// after a hit the player blinks until the timer runs out
		if (!this.invulnerable) {
			paintActor(g, player);
			paintActor(g, playerHead);
			if (this.hasFork) {
				paintActor(g, playerFork);
			}
		} else if (this.invulnerableTimer > 0) {
			this.invulnerableTimer--;
			if (this.blink) {
				if (this.blinkTimer > 0) {
					this.blinkTimer--;
					paintActor(g, player);
					paintActor(g, playerHead);
					if (this.hasFork) {
						paintActor(g, playerFork);
					}
				} else {
					this.blinkTimer = 3;
					this.blink = false;
				}
			} else if (this.blinkTimer > 0) {
				this.blinkTimer--;
			} else {
				this.blinkTimer = 3;
				this.blink = true;
			}
		} else {
			// Invulnerability ends here once the timer is spent, so it lasts as many paints as the
			// timer counts.
			this.invulnerable = false;
		}
		for (int i = 0; i < dynamicObjects.spriteCells.length; i++) {
			TileMap.Tile projectile = dynamicObjects.spriteCells[i];
			if (projectile != null && projectile.typeB > 0) {
				projectile.frame = projectile.frameX;
				if (projectile.kind == 6) {
					projectile.frame = (byte) (projectile.typeB - 1);
				}
				if (projectile.cellInfo.right() >= startPixelX && projectile.cellInfo.x <= endPixelX && projectile.cellInfo.bottom() >= startPixelY && projectile.cellInfo.y <= endPixelY) {
					paintActor(g, projectile);
					projectile.visible = true;
				} else {
					projectile.visible = false;
				}
			}
		}
		for (int i = 0; i < actors.spriteCells.length; i++) {
			TileMap.Tile objectTile = actors.spriteCells[i];
			if (objectTile.kind == 3 && objectTile.typeB > 0 && objectTile.visible) {
				int barX = objectTile.cellInfo.x - (60 - objectTile.cellInfo.width) - cameraX;
				int barY = objectTile.cellInfo.y - 8 - cameraY;
				// Health bar of a kind 3 enemy: a 60-pixel frame filled by 120 / starting health ×
				// health / 2. Example: starting health 10 and health 5 give 12 × 5 / 2 = 30
				// pixels.
				int barWidth = 120 / objectTile.speedY * objectTile.typeB / 2;
				if (objectTile.typeB < objectTile.speedY / 2) {
					g.setColor(16645955);
				} else if (objectTile.typeB == objectTile.speedY) {
					g.setColor(16711680);
				} else {
					g.setColor(16756035);
				}
				g.fillRect(barX, barY, barWidth, 5);
				g.setColor(16777215);
				g.drawRect(barX, barY, 60, 5);
			}
		}
	}

	void paintMessages(Graphics g) {
		g.setClip(0, 0, 128, 118);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		int spacing = font.getHeight();
		for (int i = 0; i < activeMessages.length; i++) {
			if (activeMessages[i] != null) {
				FloatingText message = (FloatingText) activeMessages[i];
				if (message.visible) {
					// Each paint moves a text one pixel up and ages it, so it lasts 15 paints.
					message.tick();
					g.setColor(0);
					int w = font.stringWidth(message.text);
					// Texts are clamped inside the play area and kept at least 15 pixels from the
					// top.
					int x = message.x - w / 2 - cameraX;
					if (x < 0) {
						x = 0;
					}
					if (x + w > 128) {
						x = 128 - w;
					}
					int y = message.y - spacing / 2 - cameraY;
					if (y < 15) {
						y = 15;
					}
					if (y + spacing > 118) {
						y = 118 - spacing;
					}
					g.drawString(message.text, x, y, 20);
					g.setColor(16771515);
					g.drawString(message.text, x - 1, y - 1, 20);
				}
			}
		}
	}

	/**
	 * Pooled rising text; visible false marks it free for reuse.
	 */
	class FloatingText {
		public String text;
		public boolean visible;
		public int x;
		public int y;
		public int life;

		public FloatingText(int x, int y, String text) {
			show(x, y, text);
		}

		/**
		 * Restarts the text with a life of 15 ticks.
		 */
		public void show(int newX, int newY, String newText) {
			this.life = 15;
			this.x = newX;
			this.y = newY;
			this.text = newText;
			this.visible = true;
		}

		public void tick() {
			this.y--;
			this.life--;
			if (this.life <= 0) {
				this.visible = false;
			}
		}
	}
}
