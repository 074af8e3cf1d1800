package midlet;

import game.GameCanvas;
import game.SplashCanvas;

import javax.microedition.lcdui.Display;

/**
 * The tests' MIDlet: starts as midlet.Azrael does once GameCanvas.isExpired() has let it pass, so
 * the tests begin behind the check on any date. Loaded by the emulator with the test classes.
 */
public class AzraelBehindCheck extends Azrael
{
	protected void startApp()
	{
		if (canvas != null)
		{
			super.startApp();
			return;
		}
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(new SplashCanvas(this));
	}
}
