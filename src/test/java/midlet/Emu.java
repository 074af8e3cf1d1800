package midlet;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, headless and in-process, with record stores under the test run's
 * user.home, and reads the MIDlet's own classes through its class loader. The tests' MIDlet,
 * midlet.AzraelBehindCheck, begins behind the expiry check; job 1 starts midlet.Azrael itself.
 */
class Emu
{
	final MIDlet midlet;
	final ClassLoader loader;

	private Emu(MIDlet midlet)
	{
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	static Emu start() throws Exception
	{
		return start(true);
	}

	static Emu start(boolean fresh) throws Exception
	{
		return start(fresh, "midlet.AzraelBehindCheck");
	}

	/** A fresh start deletes the record stores that an earlier start in this JVM left. */
	static Emu start(boolean fresh, final String midletClass) throws Exception
	{
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		if (fresh)
		{
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		launch(midletClass);
		await("the MIDlet starts", new Callable<Boolean>() {
			public Boolean call()
			{
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				return m != null && m != before && m.getClass().getName().equals(midletClass);
			}
		});
		return new Emu(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts a MIDlet class in the emulator, which returns once the MIDlet's startApp has. */
	static void launch(String midletClass)
	{
		Headless.main(new String[] { "--rms", "file", "--appclasspath",
			"target/classes" + File.pathSeparator + "target/test-classes", midletClass });
	}

	/** Sets the emulator's device, which fonts, images and record stores need, by one start. */
	static void device() throws Exception
	{
		if (org.microemu.device.DeviceFactory.getDevice() == null)
		{
			start().quit();
		}
	}

	/** Starts the MIDlet and answers the splash's sound prompt, then waits for the main menu. */
	static Emu startToMenu(int answerKey) throws Exception
	{
		final Emu emu = start();
		emu.awaitPrompt();
		emu.key(answerKey);
		emu.await("the main menu", new Callable<Boolean>() {
			public Boolean call() throws Exception
			{
				return emu.screenIs("game.GameScreen") && !(Boolean)emu.get("game.GameCanvas", "transitionActive");
			}
		});
		return emu;
	}

	void awaitPrompt() throws Exception
	{
		await("the sound prompt", new Callable<Boolean>() {
			public Boolean call() throws Exception
			{
				Displayable d = display().getCurrent();
				return d != null && d.getClass().getName().equals("game.SplashCanvas")
					&& !(Boolean)get(d, "logoPhaseOne") && !(Boolean)get(d, "logoPhaseTwo");
			}
		});
	}

	static void delete(File f)
	{
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		f.delete();
	}

	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	void key(int code)
	{
		display().keyPressed(code);
		display().keyReleased(code);
	}

	/** Posts a command as the game's own screens do. */
	void post(int type, int arg, Object data) throws Exception
	{
		cls("ui.BaseWidget").getMethod("postEventWithData", int.class, int.class, Object.class).invoke(null, type, arg, data);
	}

	Object screen() throws Exception
	{
		return get("game.GameCanvas", "currentScreen");
	}

	boolean screenIs(String name) throws Exception
	{
		Object s = screen();
		return s != null && s.getClass().getName().equals(name);
	}

	void awaitScreen(final String name) throws Exception
	{
		await(name, new Callable<Boolean>() {
			public Boolean call() throws Exception
			{
				return screenIs(name) && !(Boolean)get("game.GameCanvas", "transitionActive");
			}
		});
	}

	Class<?> cls(String name) throws Exception
	{
		return Class.forName(name, true, loader);
	}

	Object get(String className, String field) throws Exception
	{
		return field(cls(className), field).get(null);
	}

	void set(String className, String field, Object value) throws Exception
	{
		field(cls(className), field).set(null, value);
	}

	/** Ends the MIDlet as the exit prompt does, answering the sound prompt first if it is up. */
	void quit() throws Exception
	{
		if (MIDletBridge.getMIDletContext(midlet) == null)
		{
			return;
		}
		if (!(Boolean)get("midlet.Azrael", "splashDone"))
		{
			awaitPrompt();
			key(-7);
		}
		set("midlet.Azrael", "quitRequested", true);
		awaitEnded();
	}

	void awaitEnded() throws Exception
	{
		await("the MIDlet ends", new Callable<Boolean>() {
			public Boolean call()
			{
				return MIDletBridge.getMIDletContext(midlet) == null;
			}
		});
	}

	static Object get(Object target, String field) throws Exception
	{
		return field(target.getClass(), field).get(target);
	}

	static void set(Object target, String field, Object value) throws Exception
	{
		field(target.getClass(), field).set(target, value);
	}

	static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Field field(Class<?> c, String name) throws Exception
	{
		for (; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void await(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
