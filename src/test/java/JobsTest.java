/*
 * Drives the game with one JUnit test per job. Each test starts the MIDlet afresh through Phone,
 * presses the emulated keypad, and reads the game's fields and sprites by reflection. Every test
 * begins with Phone.start(true) or Phone.newGame(), both of which wipe the record stores. job13,
 * job17, job18 and job19 later restart with start(false), so what was saved has to survive. Screen
 * states are compared as numbers, which the tests themselves tie down: 8 is the main menu, 15 the
 * pause menu, 16 play and 17 the level end. The helpers wait for music, count font pixels in the
 * footer and script the boss fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// One test for each job of ../shared/JOBS.md, played through MicroEmulator's keys
public class JobsTest
{

	/**
	 * Copies of Phone's key codes, so the tests name keys as on the keypad.
	 */
	static final int FIRE = Phone.FIRE, UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT;

	/**
	 * Ends the MIDlet the last test left running; each test's own start stops the one before it.
	 */
	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	/**
	 * The sound object's musicPlayer, which job19 expects to be null once music is switched off.
	 */
	static Player music() throws Exception
	{
		return (Player) Phone.field(Phone.get("sound"), "musicPlayer");
	}

	/**
	 * Polls every 20 ms through Phone.waitUntil, and fails with a timeout if the music player is
	 * not STARTED within 5 s.
	 */
	static void waitMusic() throws Exception
	{
		Phone.waitUntil(new Callable() { public Object call() throws Exception { return Boolean.valueOf(music() != null && music().getState() == Player.STARTED); } }, 5000);
	}

	// Pixels of the font's colour in a part of the canvas' screen buffer
	static int textPixels(int x, int y, int width, int height) throws Exception
	{
		// getRGB copies the rectangle row by row into this array with a scan length of width, so
		// row r starts at index r * width.
		int[] pixels = new int[width * height];
		((Image) Phone.field(Phone.game(), "offscreenBuffer")).getRGB(pixels, 0, width, x, y, width, height);
		int count = 0;
		for (int i = 0; i < pixels.length; i++)
		{
			// The mask drops the alpha byte, so only the RGB value is compared with the font
			// colour.
			count += (pixels[i] & 0xffffff) == 0xffffb5 ? 1 : 0;
		}
		return count;
	}

	// Faces the boss as it comes on the ground, charges the fork and strikes once it is within reach
	static void fightBoss(Object boss, int ground) throws Exception
	{
		// Gives up after 60 s, or as soon as the boss' typeB reaches 0 or play leaves state 16, so
		// a stalled fight ends here and the caller's assertion reports it.
		long end = System.currentTimeMillis() + 60000;
		while (Phone.b(boss, "typeB") > 0 && Phone.state() == 16 && System.currentTimeMillis() < end)
		{
			int gap = gap(boss);
			// Waits while the boss is more than 4 pixels above the ground row it was found on,
			// more than 60 pixels away, or while its hitY has the same sign as the gap.
			if (Phone.y(boss) < ground - 4 || Math.abs(gap) > 60 || gap * Phone.b(boss, "hitY") > 0)
			{
				Thread.sleep(20);
				continue;
			}
			// Head frames from 2 up are taken as facing left; a 40 ms hold of the other arrow
			// turns the player before the strike.
			boolean facingLeft = Phone.b(Phone.get("playerHead"), "frame") >= 2;
			if (facingLeft != gap < 0)
			{
				Phone.hold(gap < 0 ? LEFT : RIGHT, 40);
			}
			// Pressed directly rather than through Phone.hold, so the key stays down and the fork
			// keeps charging while the loop below watches the distance.
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
			Thread.sleep(200);
			// Charges for at most 75 x 20 ms, stopping early once the centres are within 30 pixels
			// or the boss leaves the ground; the release strikes, and 500 ms let the hit land
			// before the next round.
			for (int i = 0; i < 75 && Math.abs(gap(boss)) > 30 && Phone.y(boss) >= ground - 4; i++)
			{
				Thread.sleep(20);
			}
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
			Thread.sleep(500);
		}
	}

	// From the player's centre to the boss' centre
	static int gap(Object boss) throws Exception
	{
		// Example: the boss at x 100 and the player at x 80 give 112 - 86 = 26, close enough for
		// the charge loop to let go.
		return Phone.x(boss) + 12 - (Phone.x(Phone.player()) + 6);
	}

	static void finishLevel() throws Exception
	{
		// 10000 is beyond any x the walk reaches, so walkTo stops only when play leaves state 16
		// or its 15 s run out; the level-end state 17 must then follow within 5 s.
		Phone.walkTo(10000);
		Phone.waitState(17, 5000);
	}

	@Test
	public void job01StartLoadsImagesShowsIntroAndTitleThenMenuWithMusic() throws Exception
	{
		// A wiped start: intro and title have played by the time start returns, and the first FIRE
		// opens the menu.
		Phone.start(true);
		// Loaded equal to total means the loading screen finished every image.
		assertEquals(34, Phone.num("totalImages"));
		assertEquals(34, Phone.num("loadedImages"));
		assertNotNull(Phone.get("titleImage"));
		Phone.press(FIRE);
		assertEquals(8, Phone.state());
		waitMusic();
	}

	@Test
	public void job02MainMenuMovesOverTheEntriesShownAndPicks() throws Exception
	{
		Phone.start(true);
		Phone.press(FIRE);
		// The bar opens on entry 1, because entry 0 is shown only when a game is saved.
		assertEquals(1, Phone.num("menuIndex"));
		Phone.press(UP);
		assertEquals("no saved game: Pokracovat is skipped", 6, Phone.num("menuIndex"));
		Phone.press(DOWN);
		assertEquals(1, Phone.num("menuIndex"));
		Phone.press(DOWN);
		assertEquals("level 19 not reached: Vyber levelu is skipped", 3, Phone.num("menuIndex"));
		// Entry 3 opens the settings screen, state 10, as job19's pick(3) also shows.
		Phone.press(FIRE);
		assertEquals(10, Phone.state());
	}

	@Test
	public void job03NewGameStartsLevelOneWithThreeLives() throws Exception
	{
		Phone.start(true);
		Phone.press(FIRE);
		// The second FIRE picks entry 1, a new game, which loads level index 0.
		Phone.press(FIRE);
		Phone.waitState(16, 10000);
		assertEquals(0, Phone.num("currentLevelIndex"));
		assertEquals(3, Phone.num("lives"));
		assertEquals(0, Phone.num("score"));
		assertEquals(0, Phone.num("coinCount"));
		assertTrue("the intro of level 1", Phone.flag("textActive"));
	}

	@Test
	public void job04PlayerWalksJumpsLandsAndTheCameraFollowsInsideTheLevel() throws Exception
	{
		Phone.newGame();
		Object player = Phone.player();
		int x = Phone.x(player);
		int ground = Phone.y(player);
		// Walking right changes only x; the y found while standing is the floor row and must stay.
		Phone.hold(RIGHT, 400);
		assertTrue(Phone.x(player) > x);
		assertEquals(ground, Phone.y(player));
		// A 100 ms UP starts a jump, and 1.5 s is enough to come back down to the same row.
		Phone.hold(UP, 100);
		assertTrue("jumping", Phone.y(player) < ground);
		Thread.sleep(1500);
		assertEquals("landed on the floor", ground, Phone.y(player));
		Phone.walkTo(300);
		Object tiles = Phone.get("backgroundMap");
		// The level's size in pixels is the tile map's column and row counts times its cell size.
		int width = ((Integer) Phone.field(tiles, "columnCount")).intValue() * ((Integer) Phone.field(tiles, "cellWidth")).intValue();
		int height = ((Integer) Phone.field(tiles, "rowCount")).intValue() * ((Integer) Phone.field(tiles, "cellHeight")).intValue();
		int cameraX = Phone.num("cameraX");
		int cameraY = Phone.num("cameraY");
		assertTrue("camera followed", cameraX > 0);
		// The view is 128 pixels wide, the device width Phone.start sets, and 118 high, the row
		// where job21's footer check begins.
		assertTrue("inside the level", cameraX + 128 <= width && cameraY >= 0 && cameraY + 118 <= height);
		// RIGHT_SOFT pauses play (state 15, as job16 shows) before nearbyObjects is filled by
		// hand.
		Phone.press(Phone.RIGHT_SOFT);
		// Every slot now holds the player itself; canMoveDown with 3 and false must still answer
		// false rather than be misled by the stale entries.
		java.util.Arrays.fill((Object[]) Phone.get("nearbyObjects"), player);
		assertEquals("a full array left by an earlier check still finds the floor", Boolean.FALSE, Phone.call("canMoveDown", new Object[] { player, Integer.valueOf(3), Boolean.FALSE }));
	}

	@Test
	public void job05CoinsLifeAndForkArePickedUp() throws Exception
	{
		Phone.newGame();
		assertFalse(Phone.flag("hasFork"));
		// Two coins by x 120 at 10 points each give 20, and the +10 message is still on screen.
		Phone.walkTo(120);
		assertEquals(2, Phone.num("coinCount"));
		assertEquals(20, Phone.num("score"));
		assertTrue(Phone.messages().contains("+10"));
		// An effect player exists once a coin sound has played.
		assertNotNull("coin sound", Phone.field(Phone.get("sound"), "player"));
		// The extra life near x 270 adds one life and 50 points: 20 + 50 = 70.
		Phone.walkTo(270);
		assertEquals(4, Phone.num("lives"));
		assertEquals(70, Phone.num("score"));
		Phone.walkTo(310);
		assertTrue(Phone.flag("hasFork"));
		// playLevel(3) starts level 4 directly, where the fork is given without being picked up.
		Phone.playLevel(3);
		assertTrue("levels from 4 on start with the fork", Phone.flag("hasFork"));
	}

	@Test
	public void job06KeyOpensItsDoorWhenThePlayerWalksUpToIt() throws Exception
	{
		Phone.newGame();
		Phone.playLevel(1);
		// Kind 4 in staticObjects is the door, here and in the lever, boss and wall tests.
		Object door = Phone.first("staticObjects", 4);
		Phone.walkTo(130);
		assertTrue(((boolean[]) Phone.get("keyCollected"))[0]);
		assertTrue(Phone.messages().contains("Nasiel si kluc"));
		// Collecting the key sets the door's flagsA to 1 at once, while flagsB reaches 10, the
		// open value, only when the player walks up to it at the level end.
		assertEquals(1, Phone.b(door, "flagsA"));
		assertTrue("still closed", Phone.b(door, "flagsB") < 10);
		finishLevel();
		assertEquals(10, Phone.b(door, "flagsB"));
	}

	@Test
	public void job07LeversSwitchSpikesOffAndOpenTheirDoor() throws Exception
	{
		Phone.newGame();
		// In level 4 the lever at x 44 switches both kind 7 spikes, and the one at x 162 opens the
		// door.
		Phone.playLevel(3);
		List spikes = Phone.objects("staticObjects", 7);
		Object door = Phone.first("staticObjects", 4);
		Phone.walkTo(44);
		Phone.hold(FIRE, 300);
		assertTrue(Phone.b(spikes.get(0), "flagsB") >= 10 && Phone.b(spikes.get(1), "flagsB") >= 10);
		assertTrue(Phone.messages().contains("Pichliace deaktivovane"));
		assertEquals("the door has its own lever", 0, Phone.b(door, "flagsB"));
		Phone.walkTo(162);
		Phone.hold(FIRE, 300);
		assertTrue(Phone.b(door, "flagsB") >= 10);
		assertTrue(Phone.messages().contains("Otvorene dvere"));
	}

	@Test
	public void job08ElevatorCarriesThePlayerAndAPlatformFallsUnderHim() throws Exception
	{
		Phone.newGame();
		Phone.playLevel(2);
		// Kind 2 in staticObjects is the elevator; FIRE beside it at x 140 sets its flagsB to 12.
		Object elevator = Phone.first("staticObjects", 2);
		Phone.walkTo(140);
		Phone.hold(FIRE, 300);
		assertEquals(12, Phone.b(elevator, "flagsB"));
		assertTrue(Phone.messages().contains("Vytah spusteny"));
		// Waits up to 10 s for the ride to lift the player above row 40, then walks onto the ledge
		// at that height.
		Phone.waitUntil(new Callable() { public Object call() throws Exception { return Boolean.valueOf(Phone.y(Phone.player()) < 40); } }, 10000);
		Phone.walkTo(260);
		assertTrue("on the ledge", Phone.y(Phone.player()) < 40);
		Phone.playLevel(5);
		// Level 6's kind 3 platform starts to fall once the player stands on it at x 34, which
		// shows as more than 10 pixels below its first row.
		final Object falling = Phone.first("staticObjects", 3);
		final int top = Phone.y(falling);
		Phone.walkTo(34);
		Phone.waitUntil(new Callable() { public Object call() throws Exception { return Boolean.valueOf(Phone.y(falling) > top + 10); } }, 5000);
		assertTrue("the player falls with it", Phone.y(Phone.player()) > 132);
	}

	@Test
	public void job09EnemiesAndFireballsMoveAndTouchingOneCostsALife() throws Exception
	{
		Phone.newGame();
		Phone.playLevel(6);
		// In level 7, kind 2 actors move up and down and kind 0 actors walk; the last walker in
		// the layer is the one watched.
		Object upDown = Phone.first("actors", 2);
		List walkers = Phone.objects("actors", 0);
		Object walker = walkers.get(walkers.size() - 1);
		int upDownY = Phone.y(upDown);
		int walkerX = Phone.x(walker);
		Thread.sleep(1000);
		assertTrue(Phone.y(upDown) != upDownY);
		assertTrue(Phone.x(walker) != walkerX);
		// Steps right in 60 ms holds, at most 200 of them, until an enemy's touch takes a life.
		for (int i = 0; i < 200 && Phone.num("lives") == 3; i++)
		{
			Phone.hold(RIGHT, 60);
		}
		assertEquals(2, Phone.num("lives"));
		assertTrue("blinks while invulnerable", Phone.flag("invulnerable"));
		Phone.playLevel(4);
		// Level 5's fireball, kind 6 in dynamicObjects, is looked for after 2.5 s and must move
		// left between two readings 300 ms apart.
		Thread.sleep(2500);
		Object fireball = Phone.first("dynamicObjects", 6);
		int x = Phone.x(fireball);
		Thread.sleep(300);
		assertTrue("flies left", Phone.x(fireball) < x);
		// The kind 1 flyer must change both x and y within 300 ms.
		Object flyer = Phone.first("actors", 1);
		int flyerX = Phone.x(flyer);
		int flyerY = Phone.y(flyer);
		Thread.sleep(300);
		assertTrue(Phone.x(flyer) != flyerX && Phone.y(flyer) != flyerY);
	}

	@Test
	public void job09BossJumpsAndItsDeathOpensTheDoor() throws Exception
	{
		Phone.newGame();
		Phone.playLevel(18);
		final Object boss = Phone.first("actors", 3);
		// Read while the boss still stands, so the wait below can see it jump more than 20 pixels
		// and fightBoss gets the true ground row.
		final int ground = Phone.y(boss);
		Object door = Phone.first("staticObjects", 4);
		Phone.waitUntil(new Callable() { public Object call() throws Exception { return Boolean.valueOf(Phone.y(boss) < ground - 20); } }, 5000);
		fightBoss(boss, ground);
		// The boss' death alone opens the door to 10, before the level end is reached.
		assertEquals(10, Phone.b(door, "flagsB"));
		finishLevel();
	}

	@Test
	public void job10ChargedForkKillsAnEnemyForPoints() throws Exception
	{
		Phone.newGame();
		Phone.playLevel(8);
		// Level 9's fourth kind 0 walker; the wait ends once its x is at most 30 more than the
		// player's.
		final Object walker = Phone.objects("actors", 0).get(3);
		Phone.waitUntil(new Callable() { public Object call() throws Exception { return Boolean.valueOf(Phone.x(walker) - Phone.x(Phone.player()) <= 30); } }, 10000);
		// A raw press, not Phone.hold, keeps FIRE down for 250 ms so the charge bar shows before
		// the release strikes.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
		Thread.sleep(250);
		assertTrue("the charge bar", Phone.flag("attackCharging"));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
		Thread.sleep(800);
		// A fork kill counts once and gives 20 points, twice the head landing in RulesTest, while
		// lives stay at 3.
		assertEquals(1, Phone.num("killCount"));
		assertEquals(20, Phone.num("score"));
		assertTrue(Phone.messages().contains("+20"));
		assertFalse("sparkle", Phone.objects("dynamicObjects", 9).isEmpty());
		assertEquals(3, Phone.num("lives"));
	}

	@Test
	public void job11HintsOpenPagedMessagesAndAUsedSignSaysNothing() throws Exception
	{
		Phone.start(true);
		Phone.press(FIRE);
		Phone.press(FIRE);
		Phone.waitState(16, 10000);
		assertTrue(Phone.flag("textActive"));
		// Level 1's intro wraps into two pages; DOWN and UP move between them, and FIRE closes the
		// text.
		assertEquals(2, Phone.num("messagePageCount"));
		Phone.press(DOWN);
		assertEquals(1, Phone.num("messagePage"));
		Phone.press(UP);
		assertEquals(0, Phone.num("messagePage"));
		Phone.press(FIRE);
		assertFalse(Phone.flag("textActive"));
		Phone.playLevel(1);
		assertFalse("level 2 has no intro text", Phone.flag("textActive"));
		// Walks right until the locked door's hint opens.
		while (!Phone.flag("textActive"))
		{
			Phone.hold(RIGHT, 60);
		}
		assertEquals("Dvere su zamknute. Najdi kluc, ktory ich otvori.", Phone.get("messageText").toString());
		Phone.press(FIRE);
		List signs = Phone.objects("staticObjects", 0);
		Object usedSign = signs.get(1);
		// Walks 4 pixels past the second kind 0 sign, so it has been touched; typeB 1 marks it as
		// used.
		Phone.walkTo(Phone.x(usedSign) + 4);
		assertEquals("the sign was touched", 1, Phone.b(usedSign, "typeB"));
		assertFalse("its key is found: it says nothing", Phone.flag("textActive"));
	}

	@Test
	public void job12LevelEndAddsBonusesPlaysMusicAndFireSavesAndGoesOn() throws Exception
	{
		Phone.newGame();
		// Finishing level 1 quickly lands in the top time band of 1000, as RulesTest's bands show,
		// and the 4 lives include the extra life picked up on the way.
		finishLevel();
		assertEquals("coins 20, life 50, time bonus 1000, 4 lives x 100", 1470, Phone.num("score"));
		waitMusic();
		// FIRE at the level end saves, so hasProgress turns true, and it starts level index 1.
		Phone.press(FIRE);
		Phone.waitState(16, 5000);
		assertEquals(1, Phone.num("currentLevelIndex"));
		assertEquals(Boolean.TRUE, Phone.call("hasProgress", new Object[0]));
	}

	@Test
	public void job13AfterLevel19TheEndingThenNameEntryThenTheMenu() throws Exception
	{
		Phone.newGame();
		// Level 19 is the last: killing the boss and finishing lead to state 24, with the story
		// picture and the ending text.
		Phone.playLevel(18);
		Object boss = Phone.first("actors", 3);
		fightBoss(boss, Phone.y(boss));
		finishLevel();
		Phone.press(FIRE);
		assertEquals(24, Phone.state());
		assertNotNull(Phone.get("storyImage"));
		assertTrue(Phone.get("messageText").toString().startsWith("Dokazal si to!"));
		waitMusic();
		// The game's score beats the table's lowest, so FIRE leads to name entry, state 23, and
		// RIGHT_SOFT there cancels back to the menu.
		Phone.press(FIRE);
		assertEquals("the score makes the table", 23, Phone.state());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(8, Phone.state());
		// The fifth entry keeps the wiped table's lowest score, 1000, which job21 shows as the
		// last default.
		assertEquals("Zrusit stores nothing", 1000, ((Integer) Phone.call("getScore", new Object[] { Integer.valueOf(4) })).intValue());
		Phone.start(false);
		// After a start without wiping, entry 2 is offered because the game was finished.
		Phone.press(FIRE);
		Phone.press(DOWN);
		assertEquals("the game done: Vyber levelu is offered", 2, Phone.num("menuIndex"));
	}

	@Test
	public void job14LivesRunOutGameOverThenRestartOrMenu() throws Exception
	{
		Phone.newGame();
		// Level 15 takes every life within 30 s with no key pressed, ending in game over, state
		// 22.
		Phone.playLevel(14);
		Phone.waitState(22, 30000);
		assertTrue(Phone.get("messageText").toString().startsWith("Koniec hry!"));
		waitMusic();
		// LEFT_SOFT restarts the same level with 3 lives; RIGHT_SOFT at the next game over returns
		// to the menu.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(16, Phone.state());
		assertEquals(3, Phone.num("lives"));
		assertEquals(14, Phone.num("currentLevelIndex"));
		Phone.waitState(22, 30000);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(8, Phone.state());
	}

	@Test
	public void job15NameEntryCyclesLettersDigitsSpaceAndStoresTheScore() throws Exception
	{
		Phone.newGame();
		// Level 1 is finished and saved with 1470 points, then level 15 takes the lives; 1470
		// beats the lowest default of 1000, so name entry follows instead of job14's plain game
		// over.
		finishLevel();
		Phone.press(FIRE);
		Phone.playLevel(14);
		Phone.waitState(23, 30000);
		char[] name = (char[]) Phone.get("nameChars");
		// UP steps backwards: from a to space, then to 9 and down to 0 in nine more presses, with
		// the tenth wrapping to z; DOWN from z goes to 0.
		Phone.press(UP);
		assertEquals(' ', name[0]);
		Phone.press(UP);
		assertEquals('9', name[0]);
		for (int i = 0; i < 10; i++)
		{
			Phone.press(UP);
		}
		assertEquals("from 0 up to z", 'z', name[0]);
		Phone.press(DOWN);
		assertEquals('0', name[0]);
		// The cursor wraps: LEFT from 0 goes to 5, the sixth and last slot, and RIGHT from 5 goes
		// back to 0.
		Phone.press(LEFT);
		assertEquals(5, Phone.num("nameCursor"));
		Phone.press(DOWN);
		assertEquals('b', name[5]);
		Phone.press(RIGHT);
		assertEquals(0, Phone.num("nameCursor"));
		// LEFT_SOFT stores the name and score and leaves for state 20; reloading from the record
		// store proves they were written, with untouched slots still a.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(20, Phone.state());
		Phone.call("loadHighScores", new Object[0]);
		assertEquals("0aaaab", Phone.call("getName", new Object[] { Integer.valueOf(4) }));
		assertEquals(1470, ((Integer) Phone.call("getScore", new Object[] { Integer.valueOf(4) })).intValue());
	}

	@Test
	public void job16PauseMenuResumesRestartsOpensSettingsAndQuits() throws Exception
	{
		Phone.newGame();
		// Pause menu entries: 0 resumes, 1 restarts the level, 2 opens settings (state 19) and 3
		// quits to the menu.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(15, Phone.state());
		Phone.pick(2);
		assertEquals(19, Phone.state());
		// Six DOWN reach the last settings row, Uloz, which returns to the pause menu.
		for (int i = 0; i < 6; i++)
		{
			Phone.press(DOWN);
		}
		Phone.press(FIRE);
		assertEquals("Uloz goes back to the pause", 15, Phone.state());
		Phone.pick(0);
		assertEquals(16, Phone.state());
		int x = Phone.x(Phone.player());
		Phone.hold(RIGHT, 300);
		assertTrue("play goes on", Phone.x(Phone.player()) > x);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.pick(1);
		assertEquals(16, Phone.state());
		// The restart puts the player back at the start x of 18.
		assertEquals(18, Phone.x(Phone.player()));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.pick(3);
		Phone.waitState(8, 5000);
		// FIRE on the menu starts a new game, and LEFT_SOFT in state 16 returns to the menu.
		Phone.press(FIRE);
		Phone.waitState(16, 5000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(8, 5000);
	}

	@Test
	public void job17ContinueResumesTheLastSavedLevelScoreAndLives() throws Exception
	{
		Phone.newGame();
		// Two levels are finished, each saved by the FIRE that leaves the level end; the score is
		// read before the second save.
		finishLevel();
		Phone.press(FIRE);
		Phone.waitState(16, 5000);
		finishLevel();
		int score = Phone.num("score");
		Phone.press(FIRE);
		Phone.waitState(16, 5000);
		Phone.start(false);
		Phone.press(FIRE);
		// With a save present, UP from entry 1 lands on entry 0 instead of wrapping to 6.
		Phone.press(UP);
		assertEquals("Pokracovat is offered", 0, Phone.num("menuIndex"));
		Phone.press(FIRE);
		Phone.waitState(16, 5000);
		assertEquals(2, Phone.num("currentLevelIndex"));
		assertEquals(score, Phone.num("score"));
		// Coins and lives come back with the level and score: 4 coins and 4 lives after two
		// levels.
		assertEquals(4, Phone.num("coinCount"));
		assertEquals(4, Phone.num("lives"));
		// The continue data lives in record store C.
		assertEquals("each save replaces the last", 1, RecordStore.openRecordStore("C", false).getNumRecords());
	}

	@Test
	public void job18LevelSelectScrollsAndStartsTheChosenLevel() throws Exception
	{
		Phone.newGame();
		Phone.playLevel(18);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.pick(1);
		// The restart below keeps the record stores, so reaching level 19 must have been stored
		// while it was played.
		Phone.start(false);
		Phone.press(FIRE);
		Phone.press(DOWN);
		assertEquals("level 19 reached: Vyber levelu is offered", 2, Phone.num("menuIndex"));
		Phone.press(FIRE);
		assertEquals(5, Phone.state());
		// Fourteen DOWN move to index 14 and scroll the list by 2.
		for (int i = 0; i < 14; i++)
		{
			Phone.press(DOWN);
		}
		assertEquals(14, Phone.num("levelSelectIndex"));
		assertEquals("the list scrolled", 2, Phone.num("levelScrollOffset"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(8, Phone.state());
		// Reopening the list starts at the first level again, so one UP wraps to the last, index
		// 18.
		Phone.press(FIRE);
		Phone.press(UP);
		assertEquals(18, Phone.num("levelSelectIndex"));
		Phone.press(FIRE);
		Phone.waitState(16, 5000);
		assertEquals(18, Phone.num("currentLevelIndex"));
	}

	@Test
	public void job19SettingsAreSavedAndLoadedAtTheNextStart() throws Exception
	{
		Phone.start(true);
		Phone.press(FIRE);
		// The settings rows, as job19 and job22 step through them, are 0 vibration, 1 music, 2
		// music volume, 3 sounds, 4 sound volume, 5 hints and 6 Uloz.
		Phone.pick(3);
		assertEquals(10, Phone.state());
		Phone.press(DOWN);
		Phone.press(RIGHT);
		assertFalse(Phone.flag("musicOn"));
		assertNull("music stopped", music());
		Phone.press(DOWN);
		// LEFT lowers the volume by 5, from 50 to 45; job22's RIGHT raises it to 55.
		Phone.press(LEFT);
		assertEquals(45, Phone.num("musicVolume"));
		for (int i = 0; i < 3; i++)
		{
			Phone.press(DOWN);
		}
		Phone.press(FIRE);
		assertFalse(Phone.flag("hintsEnabled"));
		Phone.press(DOWN);
		Phone.press(FIRE);
		assertEquals(8, Phone.state());
		// After the restart all three settings come back from storage, and hints off also skip
		// level 1's intro.
		Phone.start(false);
		assertFalse(Phone.flag("musicOn"));
		assertFalse(Phone.flag("hintsEnabled"));
		assertEquals(45, Phone.num("musicVolume"));
		Phone.press(FIRE);
		Phone.press(FIRE);
		Phone.waitState(16, 5000);
		assertFalse("hints off: no intro", Phone.flag("textActive"));
	}

	@Test
	public void job20InstructionsShowHelpAndTheControlsPicture() throws Exception
	{
		Phone.start(true);
		Phone.press(FIRE);
		// Entry 4 opens the instructions, state 11; LEFT_SOFT shows the controls picture and
		// RIGHT_SOFT returns to the menu.
		Phone.pick(4);
		assertEquals(11, Phone.state());
		assertTrue(Phone.get("messageText").toString().startsWith("Ovladaj felixa"));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.flag("controlsHelpOpen"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(8, Phone.state());
	}

	@Test
	public void job21TopScoresAreSentToTheScoreServer() throws Exception
	{
		ScoreServer server = new ScoreServer(0);
		// The proxy properties route the game's HTTP connection to the ScoreServer's port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Captured before the MIDlet starts, so the lines printed for each score sent can be read
		// afterwards.
		ByteArrayOutputStream printed = Phone.printed();
		try
		{
			Phone.start(true);
			Phone.press(FIRE);
			// Entry 5 shows the table, state 12, which a wiped store fills with five player
			// entries from 10000 down to 1000.
			Phone.pick(5);
			assertEquals(12, Phone.state());
			assertEquals("player", Phone.call("getName", new Object[] { Integer.valueOf(0) }));
			assertEquals(10000, ((Integer) Phone.call("getScore", new Object[] { Integer.valueOf(0) })).intValue());
			// LEFT_SOFT sends the five scores; the screen is back in state 12 when done, and sync
			// waits for the alert's events.
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitState(12, 10000);
			Phone.sync();
			String received = printed.toString();
			assertTrue(received, received.contains("score player 10000\nscore player 7500\nscore player 5000\nscore player 2500\nscore player 1000\n"));
			Alert alert = (Alert) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			assertEquals("Odosielanie skore bolo uspesne!", alert.getString());
			// Counts font-coloured pixels in the middle of the footer, 50 to 78 across from row
			// 118.
			assertTrue("Posielam... centred in the footer", textPixels(50, 118, 28, 10) > 0);
		}
		finally
		{
			// Stops the server and clears the proxy, so later tests connect directly.
			server.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void job22SoundsAndVibrationFollowTheirOwnSettings() throws Exception
	{
		// Captured first, because vibration shows only as the emulator's printed
		// DeviceControl.startVibra line.
		ByteArrayOutputStream printed = Phone.printed();
		Phone.start(true);
		Phone.press(FIRE);
		Phone.pick(3);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(RIGHT);
		// Row 2 raises the music volume by 5, and the music keeps playing.
		assertEquals(55, Phone.num("musicVolume"));
		assertEquals(Player.STARTED, music().getState());
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(RIGHT);
		// Changing the sound volume plays an effect at once, and 30 is the new value.
		Player effect = (Player) Phone.field(Phone.get("sound"), "player");
		assertEquals(Player.STARTED, effect.getState());
		assertEquals(30, Phone.num("sfxVolume"));
		Phone.press(UP);
		Phone.press(FIRE);
		assertFalse(Phone.flag("soundOn"));
		Phone.press(DOWN);
		Phone.press(RIGHT);
		// With sounds off, the volume change plays nothing.
		assertNull("sounds off: no effect", Phone.field(Phone.get("sound"), "player"));
		for (int i = 0; i < 4; i++)
		{
			Phone.press(UP);
		}
		Phone.press(FIRE);
		assertFalse(Phone.flag("vibrationOn"));
		// Turning vibration off prints nothing; FIRE again turns it on, and it vibrates even
		// though sounds are off.
		assertFalse(printed.toString().contains("startVibra"));
		Phone.press(FIRE);
		assertTrue("vibration on vibrates with sounds off", printed.toString().contains("DeviceControl.startVibra"));
	}

	@Test
	public void job23ExitStopsMusicFreesEverythingAndEndsTheMidlet() throws Exception
	{
		Phone.start(true);
		Phone.press(FIRE);
		waitMusic();
		Player player = music();
		// Entry 6 exits: state 25, the music player leaves STARTED, and the game, image bank and
		// canvas fields are cleared.
		Phone.pick(6);
		assertEquals(25, Phone.state());
		assertTrue(player.getState() != Player.STARTED);
		assertNull(Phone.get("game"));
		assertNull(Phone.get("imageBank"));
		assertNull(Phone.get("gameCanvas"));
	}

}
