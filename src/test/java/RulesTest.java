/*
 * Checks the rules the jobs rest on through the same Phone driver. These are the score table's
 * sort and cut, the level-end time bands, text wrapping, walls, falls and head landings, and the
 * error paths of level loading and score sending. Game methods run on the event thread through
 * Phone.call, while fields are read or set by reflection. Each test starts its own MIDlet, and the
 * last one is stopped after the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The rules the jobs rest on: score table, level-end bonus bands, text wrapping, collisions and falls, error paths
public class RulesTest
{

	@AfterClass
	public static void stop() throws Exception
	{
		Phone.stop();
	}

	/**
	 * Shortcut for methods with none or one argument: null means no argument, so a null argument
	 * can't be passed this way.
	 */
	static Object call(String name, Object argument) throws Exception
	{
		return Phone.call(name, argument == null ? new Object[0] : new Object[] { argument });
	}

	@Test
	public void scoreTableSortsDescendingKeepsFiveAndAdmitsTheLowestScore() throws Exception
	{
		Phone.start(true);
		// Seven scores go in, and after the sort only the top five stay; 50, the lowest kept,
		// still counts as a high score while 49 does not.
		call("clearHighScores", null);
		int[] values = { 5, 50000, 70, 500, 7, 5000, 50 };
		for (int i = 0; i < values.length; i++)
		{
			Phone.call("addScore", new Object[] { "p" + values[i], Integer.valueOf(values[i]) });
		}
		call("sortHighScores", null);
		Vector names = (Vector) Phone.get("scoreNames");
		assertEquals(5, names.size());
		int[] expected = { 50000, 5000, 500, 70, 50 };
		for (int i = 0; i < 5; i++)
		{
			assertEquals(expected[i], ((Integer) call("getScore", Integer.valueOf(i))).intValue());
			assertEquals("p" + expected[i], names.elementAt(i));
		}
		assertEquals(Boolean.TRUE, call("isHighScore", Integer.valueOf(50)));
		assertEquals(Boolean.FALSE, call("isHighScore", Integer.valueOf(49)));
	}

	@Test
	public void levelEndTimeBonusFollowsItsBands() throws Exception
	{
		Phone.newGame();
		int[] seconds = { 90, 150, 210, 211 };
		int[] bonus = { 1000, 500, 250, 0 };
		for (int i = 0; i < seconds.length; i++)
		{
			Phone.playLevel(0);
			// Stops at x 318, past level 1's coins, life and fork, so the measured gain holds only
			// the level-end bonuses.
			Phone.walkTo(318);
			int before = Phone.num("score");
			// Setting the level time just before the end picks the band: 90 s gives 1000, 150
			// gives 500 and 210 gives 250, while 211 gives nothing, each plus 100 per life left.
			Phone.set("levelTimeMs", Integer.valueOf(seconds[i] * 1000));
			Phone.walkTo(10000);
			Phone.waitState(17, 5000);
			assertEquals(seconds[i] + " s", bonus[i] + 100 * Phone.num("lives"), Phone.num("score") - before);
		}
	}

	@Test
	public void wrapTextBreaksAtTheWidthAndAtALoneNewline() throws Exception
	{
		Phone.start(true);
		// The lone newline forces the break after bbb, giving two lines.
		Vector lines = (Vector) Phone.call("wrapText", new Object[] { "aaa bbb \n ccc", Integer.valueOf(98) });
		assertEquals(2, lines.size());
		assertTrue(lines.elementAt(0).toString().indexOf("bbb") >= 0 && lines.elementAt(1).toString().indexOf("ccc") >= 0);
		String help = "Ovladaj felixa pomocou smerovych klaves. Ak najdes vidly, mozes ich pouzivat stlacenim klavesy pre utok.";
		lines = (Vector) Phone.call("wrapText", new Object[] { help, Integer.valueOf(98) });
		assertTrue(lines.size() > 2);
		// Each wrapped line must measure at most 98 pixels, and the lines joined with single
		// spaces must give back the whole text.
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
		{
			String line = lines.elementAt(i).toString().trim();
			assertTrue(line, ((Integer) Phone.call("measureText", new Object[] { line })).intValue() <= 98);
			joined.append(line).append(' ');
		}
		assertEquals("no word lost", help, joined.toString().trim());
	}

	@Test
	public void wallsEdgesCeilingsAndClosedDoorsStopThePlayer() throws Exception
	{
		Phone.newGame();
		// From the start x of 18, 800 ms of LEFT leave the player at the level's left edge,
		// between 0 and 17.
		Phone.hold(Phone.LEFT, 800);
		assertTrue("the level's left edge", Phone.x(Phone.player()) >= 0 && Phone.x(Phone.player()) < 18);
		Phone.walkTo(170);
		int lowest = Phone.y(Phone.player());
		// At x 170 a platform lies above; the lowest y seen over 20 readings taken 40 ms apart
		// shows how high the jump got.
		Phone.hold(Phone.UP, 100);
		for (int i = 0; i < 20; i++)
		{
			lowest = Math.min(lowest, Phone.y(Phone.player()));
			Thread.sleep(40);
		}
		assertTrue("the platform above stops the jump: " + lowest, lowest >= 112);
		Phone.playLevel(3);
		Object door = Phone.first("staticObjects", 4);
		Phone.walkTo(44);
		// The lever at x 44 of level 4 switches only the spikes, so the door stays closed, and
		// after 3 s of walking x + 11 must not pass the door's x.
		Phone.hold(Phone.FIRE, 300);
		Phone.hold(Phone.RIGHT, 3000);
		assertTrue("the closed door", Phone.x(Phone.player()) + 11 <= Phone.x(door));
	}

	@Test
	public void aLongFallCostsALifeAndEndsOnTheFloor() throws Exception
	{
		Phone.newGame();
		Phone.playLevel(7);
		Phone.walkTo(100);
		// Level 8's drop after x 100 costs a life, and the player ends on the floor at row 132.
		Thread.sleep(1500);
		assertEquals(2, Phone.num("lives"));
		assertEquals(132, Phone.y(Phone.player()));
	}

	@Test
	public void landingOnAnEnemysHeadKillsItForHalfThePoints() throws Exception
	{
		Phone.newGame();
		Phone.playLevel(8);
		final Object walker = Phone.objects("actors", 0).get(3);
		// Within 22 pixels, an 80 ms jump comes down on the walker; a head landing gives 10
		// points, half of job10's fork kill.
		Phone.waitUntil(new Callable() { public Object call() throws Exception { return Boolean.valueOf(Phone.x(walker) - Phone.x(Phone.player()) <= 22); } }, 10000);
		Phone.hold(Phone.UP, 80);
		// the walker takes two landings (the bounce lands the second): wait for them, not for a time
		Phone.waitUntil(new Callable() { public Object call() throws Exception { return Boolean.valueOf(Phone.num("killCount") > 0); } }, 5000);
		assertEquals(1, Phone.num("killCount"));
		assertEquals(10, Phone.num("score"));
		assertEquals(3, Phone.num("lives"));
	}

	@Test
	public void aMissingOrCutShortLevelFileFailsWithItsCause() throws Exception
	{
		Phone.start(true);
		Constructor byName = Phone.type("TileMap").getDeclaredConstructor(new Class[] { String.class });
		Constructor fromStream = Phone.type("TileMap").getDeclaredConstructor(new Class[] { InputStream.class });
		byName.setAccessible(true);
		fromStream.setAccessible(true);
		try
		{
			// There is no level file 19, so the cause's message names the resource.
			byName.newInstance(new Object[] { "19" });
			fail("no level 20");
		}
		catch (InvocationTargetException e)
		{
			assertTrue(e.getCause().toString(), e.getCause().getMessage().startsWith("/19.bin"));
		}
		// The first 30 bytes of level 1 make a cut file, and reading past them fails with an
		// EOFException named in the cause's message; the path is relative to the working
		// directory.
		byte[] level = new byte[30];
		new DataInputStream(new FileInputStream("target/classes/0.bin")).readFully(level);
		try
		{
			fromStream.newInstance(new Object[] { new ByteArrayInputStream(level) });
			fail("level 1 cut short");
		}
		catch (InvocationTargetException e)
		{
			assertTrue(e.getCause().toString(), e.getCause().getMessage().indexOf("EOFException") >= 0);
		}
	}

	@Test
	public void scoreServerDownEndsInTheFailureAlert() throws Exception
	{
		// Binding port 0 and closing the socket leaves a port where nothing listens, so the send
		// fails and the failure alert shows.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try
		{
			Phone.start(true);
			Phone.press(Phone.FIRE);
			Phone.pick(5);
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitState(12, 10000);
			Phone.sync();
			Alert alert = (Alert) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			assertEquals("Odosielanie skore zlyhalo!", alert.getString());
		}
		finally
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

}
