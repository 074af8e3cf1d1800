package midlet;

import game.GameCanvas;
import game.SplashCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.log.LogScreen;

/**
 * The MIDlet: shows the splash, then runs the game canvas frame by frame on its own thread.
 */
public class Azrael extends MIDlet implements Runnable
{
	public static boolean splashDone;
	public static boolean quitRequested;
	static final int FRAME_MS = 80;
	GameCanvas canvas;
	LogScreen logScreen;

	/**
	 * The canvas reads the save before the splash asks about sound, so the answer overrides it.
	 */
	protected void startApp()
	{
		if (canvas == null)
		{
			if (GameCanvas.isExpired())
			{
				notifyDestroyed();
				return;
			}
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(new SplashCanvas(this));
		}
		else if (splashDone && logScreen == null)
		{
			showGame();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Started by the splash once sound is chosen. A frame that throws shows the log and holds the
	 * game until the log's commands answer.
	 */
	public void run()
	{
		Display.getDisplay(this).setCurrent(canvas);
		canvas.showMenu();
		while (!quitRequested)
		{
			long start = System.currentTimeMillis();
			if (logScreen == null)
			{
				try
				{
					canvas.onFrame();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
					logScreen = new LogScreen(this, t.toString());
					Display.getDisplay(this).setCurrent(logScreen);
				}
			}
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
		canvas.exitGame();
		notifyDestroyed();
	}

	public void showGame()
	{
		logScreen = null;
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void quit()
	{
		quitRequested = true;
	}

	public void vibrate(int ms)
	{
		Display.getDisplay(this).vibrate(ms);
	}
}
