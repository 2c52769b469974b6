import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs GameMidlet inside MicroEmulator (headless, record stores in files under user.home),
// sends keys the way the emulator's keypad does and reads the game's fields.
final class Phone
{

	// the emulated joystick: MicroEmulator gives game actions to these, not to the number keys
	static final int UP = -1;
	/**
	 * MicroEmulator's negative key codes for the joystick and the two soft keys.
	 */
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	// the class loader MicroEmulator gave the running game, kept after the MIDlet ends
	static ClassLoader loader;

	// Starts the MIDlet and waits for the title screen; wipe empties the record stores first
	static void start(boolean wipe) throws Exception
	{
		// Any running MIDlet is destroyed first, so each start begins from the title.
		stop();
		if (wipe)
		{
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		// A 128 by 128 resizable device with file record stores, which the wipe deletes.
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "128", "128", "GameMidlet" });
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// Waits up to 20 s for state 1 with introPhase 2.
		waitUntil(new Callable() { public Object call() throws Exception { return Boolean.valueOf(state() == 1 && ((Integer) get("introPhase")).intValue() == 2); } }, 20000);
	}

	static void stop() throws Exception
	{
		// The loader is checked first: get needs it, and it is null before the first start.
		if (loader != null && get("gameCanvas") != null)
		{
			sync();
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
	}

	static void delete(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		// Children are deleted first, since a directory can only go once it is empty.
		file.delete();
	}

	// A short press, held over a few frames of the game loop
	static void press(int key) throws Exception
	{
		hold(key, 150);
	}

	static void hold(int key, long millis) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		sync();
		Thread.sleep(millis);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		sync();
	}

	// Returns once every event queued before it has been handled (at once when the MIDlet has ended)
	static void sync() throws Exception
	{
		if (get("gameCanvas") == null)
		{
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after every event queued before it, so the countdown marks the queue
		// as drained.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() { public void run() { done.countDown(); } });
		// Polls every 100 ms and stops if the MIDlet ends. It fails after 100 polls, about 10 s.
		for (int i = 0; !done.await(100, TimeUnit.MILLISECONDS) && get("gameCanvas") != null; i++)
		{
			if (i == 100)
			{
				throw new AssertionError("the event queue did not answer");
			}
		}
	}

	static Class type(String name) throws Exception
	{
		return loader.loadClass(name);
	}

	static Object game() throws Exception
	{
		return get("gameCanvas");
	}

	// A field of Game (static or of the running canvas), else of GameMidlet
	static Object get(String name) throws Exception
	{
		Field field;
		Object owner;
		try
		{
			field = type("Game").getDeclaredField(name);
			owner = java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : game();
		}
		catch (NoSuchFieldException e)
		{
			// owner is null here, so only static fields of GameMidlet can be read.
			field = type("GameMidlet").getDeclaredField(name);
			owner = null;
		}
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(String name, Object value) throws Exception
	{
		Field field = type("Game").getDeclaredField(name);
		field.setAccessible(true);
		field.set(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : game(), value);
	}

	static int num(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	static boolean flag(String name) throws Exception
	{
		return ((Boolean) get(name)).booleanValue();
	}

	static Object field(Object owner, String name) throws Exception
	{
		Class type = owner.getClass();
		while (true)
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			}
			catch (NoSuchFieldException e)
			{
				// Walks up the superclasses. The last NoSuchFieldException is thrown once Object
				// has been passed.
				type = type.getSuperclass();
				if (type == null)
				{
					throw e;
				}
			}
		}
	}

	static int state() throws Exception
	{
		return num("screenState");
	}

	// Calls a method of the running Game on the event thread, as the game's own code runs
	static Object call(final String name, final Object[] args) throws Exception
	{
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					Method[] methods = type("Game").getDeclaredMethods();
					for (int i = 0; i < methods.length; i++)
					{
						// Every method with this name and argument count is invoked, and the last
						// result is kept.
						if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length)
						{
							methods[i].setAccessible(true);
							result[0] = methods[i].invoke(game(), args);
						}
					}
				}
				catch (Throwable e)
				{
					result[1] = e;
				}
				done.countDown();
			}
		});
		// On a 10 s timeout, no error is raised and null comes back.
		done.await(10, TimeUnit.SECONDS);
		if (result[1] != null)
		{
			throw new AssertionError(result[1]);
		}
		return result[0];
	}

	// Starts a level as the menu and the level end do, and waits for play
	static void playLevel(int index) throws Exception
	{
		call("startLevel", new Object[] { Integer.valueOf(index) });
		// Queues the canvas itself as a Runnable, then sync waits until it has run.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially((Runnable) game());
		sync();
	}

	static void waitUntil(Callable condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Only Boolean.TRUE ends the wait. The condition is checked once more before the time
		// limit is tested.
		while (!Boolean.TRUE.equals(condition.call()))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static void waitState(final int state, long millis) throws Exception
	{
		waitUntil(new Callable() { public Object call() throws Exception { return Boolean.valueOf(state() == state); } }, millis);
	}

	// From the title: fire opens the menu, "Nova hra" starts level 1, fire closes its intro
	static void newGame() throws Exception
	{
		start(true);
		press(FIRE);
		press(FIRE);
		waitState(16, 10000);
		press(FIRE);
	}

	// Moves the main or pause menu's bar to the entry and picks it
	static void pick(int entry) throws Exception
	{
		for (int i = 0; i < 10 && num("menuIndex") != entry; i++)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	// Walks right until the player passes x, the level ends or time runs out
	static void walkTo(int x) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (x(player()) < x && state() == 16 && System.currentTimeMillis() < end)
		{
			hold(RIGHT, 60);
			// Open text is closed so it does not stop the walk.
			if (flag("textActive"))
			{
				press(FIRE);
			}
		}
	}

	// The objects of a sprite layer ("staticObjects", "actors", "dynamicObjects") of one kind
	static List objects(String layer, int kind) throws Exception
	{
		List found = new ArrayList();
		Object[] cells = (Object[]) field(get(layer), "spriteCells");
		for (int i = 0; i < cells.length; i++)
		{
			if (cells[i] != null && b(cells[i], "kind") == kind)
			{
				found.add(cells[i]);
			}
		}
		return found;
	}

	static Object first(String layer, int kind) throws Exception
	{
		return objects(layer, kind).get(0);
	}

	static int b(Object tile, String name) throws Exception
	{
		// These fields are bytes and come back sign-extended.
		return ((Byte) field(tile, name)).byteValue();
	}

	// Texts of the floating messages shown now
	static List messages() throws Exception
	{
		List texts = new ArrayList();
		Object[] shown = (Object[]) get("activeMessages");
		for (int i = 0; i < shown.length; i++)
		{
			if (shown[i] != null)
			{
				texts.add(field(shown[i], "text"));
			}
		}
		return texts;
	}

	// What the program prints while it runs, beside the console
	static ByteArrayOutputStream printed()
	{
		final ByteArrayOutputStream copy = new ByteArrayOutputStream();
		final PrintStream console = System.out;
		// Each call wraps the current System.out again, so earlier captures keep receiving output
		// too.
		System.setOut(new PrintStream(new java.io.OutputStream()
		{
			public void write(int b)
			{
				copy.write(b);
				console.write(b);
			}
		}, true));
		return copy;
	}

	static Object player() throws Exception
	{
		return get("player");
	}

	static int x(Object tile) throws Exception
	{
		return ((Integer) field(field(tile, "cellInfo"), "x")).intValue();
	}

	static int y(Object tile) throws Exception
	{
		return ((Integer) field(field(tile, "cellInfo"), "y")).intValue();
	}

}
