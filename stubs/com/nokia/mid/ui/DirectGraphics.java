/*
 * Stand-in for the handset vendor's DirectGraphics (com.nokia.mid.ui), which no package registry
 * serves. Only what the game calls: drawImage with one flip or rotation. The constants are MIDP 2's
 * own transforms, so the drawing is done by Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;
	int FLIP_VERTICAL = Sprite.TRANS_MIRROR_ROT180;
	int ROTATE_90 = Sprite.TRANS_ROT90;
	int ROTATE_180 = Sprite.TRANS_ROT180;
	int ROTATE_270 = Sprite.TRANS_ROT270;

	void drawImage(Image image, int x, int y, int anchor, int transform);
}
