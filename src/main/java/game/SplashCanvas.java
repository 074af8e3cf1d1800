/*
 * Shows two logo images in turn on a background thread, then a sound on/off prompt whose answer is
 * stored in GameCanvas.soundMode. The thread moves through the phases by elapsed time and repaints
 * every 100 ms. keyPressed ends it by setting stopRequested; the thread then frees the image, sets
 * Azrael.splashDone and starts app on a new thread.
 */
package game;

import ui.Util;
import ui.BaseWidget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.Azrael;

public class SplashCanvas extends Canvas implements Runnable
{
	Azrael app;
	Image logoImage;
	boolean logoDone;
	boolean logoPhaseOne;
	boolean logoPhaseTwo;
	boolean exiting;
	boolean stopRequested;
	long phaseStart;
	int counter;

	/**
	 * The thread starts at once, so the phase timing begins at construction, not when the canvas
	 * is first shown.
	 */
	public SplashCanvas(Azrael app)
	{
		this.app = app;
		logoPhaseOne = true;
		setFullScreenMode(true);
		logoImage = Util.loadImage("splogo");
		new Thread(this).start();
	}

	/**
	 * Keys count only after both logo phases are over. The left softkey or fire sets soundMode to
	 * 3 and the right softkey sets it to 0, matching the labels paint draws in those corners.
	 */
	protected void keyPressed(int keyCode)
	{
		if (!logoDone && !logoPhaseOne && !logoPhaseTwo)
		{
			switch (keyCode)
			{
			case -22:
			case -7:
				stopRequested = true;
				GameCanvas.soundMode = 0;
				break;
			case -21:
			case -6:
			case -5:
				stopRequested = true;
				GameCanvas.soundMode = 3;
				break;
			}
		}
	}

	protected void paint(Graphics g)
	{
		if (logoDone)
		{
		    g.setColor(0xFFFFFF);
			g.fillRect(0, 0, BaseWidget.screenWidth, BaseWidget.screenHeight);
			if (logoImage != null)
			{
				g.drawImage(logoImage, BaseWidget.screenWidth >> 1, BaseWidget.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		else if (logoPhaseOne)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, BaseWidget.screenWidth, BaseWidget.screenHeight);
			if (logoImage != null)
			{
				g.drawImage(logoImage, BaseWidget.screenWidth >> 1, BaseWidget.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		else if (logoPhaseTwo)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, BaseWidget.screenWidth, BaseWidget.screenHeight);
			if (logoImage != null)
			{
				g.drawImage(logoImage, BaseWidget.screenWidth >> 1, BaseWidget.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		else
		{
			g.setFont(BaseWidget.font);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, BaseWidget.screenWidth, BaseWidget.screenHeight);
			g.setColor(0);

			// 询问是否打开音效
			g.drawString("打开音效?", BaseWidget.screenWidth >> 1, BaseWidget.screenHeight - 100, Graphics.TOP | Graphics.HCENTER);
			g.drawString("是", 4, BaseWidget.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("否", BaseWidget.screenWidth - 4, BaseWidget.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public void run()
	{
		phaseStart = System.currentTimeMillis();
		while (!stopRequested)
		{
			// The first logo stays for 1800 ms; its image is dropped and collected before the
			// second one is loaded.
			if (logoPhaseOne && System.currentTimeMillis() - phaseStart >= 1800)
			{
				logoPhaseOne = false;
				logoPhaseTwo = true;
				logoImage = null;
				System.gc();
				logoImage = Util.loadImage("logo");
				phaseStart = System.currentTimeMillis();
			}
			else if (logoPhaseTwo && System.currentTimeMillis() - phaseStart >= 1600)
			{
				logoPhaseTwo = false;
			}
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(100);
			}
			catch (Exception ex)
			{
			}
		}
		logoImage = null;
		System.gc();
		Azrael.splashDone = true;
		new Thread(app).start();
	}
}
