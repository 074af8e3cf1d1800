/*
 * Stand-in for the handset vendor's DirectUtils (com.nokia.mid.ui), which no package registry
 * serves: hands out a DirectGraphics that draws through the given MIDP 2 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int transform)
			{
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
