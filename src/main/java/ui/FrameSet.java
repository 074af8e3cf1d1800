/*
 * Stores up to frameCount source rectangles cut from one image and draws any one of them by
 * clipping to the rectangle and shifting the whole image under it. Frames fill in order through
 * addFrame or addDefaultFrame, and slots never filled keep zero size.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSet {

	private int filledFrames;

	/**
	 * Each row holds the x, y, width and height of one frame within the image.
	 */
	private int[][] frameRects;

	public int frameCount;

	private Image image;

	public FrameSet(final Image img, final int frames) {
		frameCount = frames;
		frameRects = new int[frames][4];
		filledFrames = 0;
		image = img;
	}

	/**
	 * Takes the whole image as the next frame; with no image it only creates a 1x1 image and
	 * leaves the slot at zero. Returns true while slots remain: with frameCount 2 the first call
	 * returns true and the second false.
	 */
	public final boolean addDefaultFrame() {
		if (filledFrames < frameCount) {
			if (image == null) {
				image = Image.createImage(1, 1);
			} else {
				frameRects[filledFrames][0] = 0;
				frameRects[filledFrames][1] = 0;
				frameRects[filledFrames][2] = image.getWidth();
				frameRects[filledFrames][3] = image.getHeight();
			}
			filledFrames++;
		}
		return (filledFrames >= frameCount ? false : true);
	}

	public final boolean addFrame(
		final int x, final int y,
		final int width, final int height
	) {
		if (filledFrames < frameCount) {
			// A non-positive width or height falls back to the whole-image frame.
			if (width <= 0 || height <= 0) {
				if (image == null) {
					image = Image.createImage(1, 1);
				} else {
					frameRects[filledFrames][0] = 0;
					frameRects[filledFrames][1] = 0;
					frameRects[filledFrames][2] = image.getWidth();
					frameRects[filledFrames][3] = image.getHeight();
				}
			} else {
				frameRects[filledFrames][0] = x;
				frameRects[filledFrames][1] = y;
				frameRects[filledFrames][2] = width;
				frameRects[filledFrames][3] = height;
			}
			filledFrames++;
		}
		return (filledFrames >= frameCount ? false : true);
	}

	public final int getFrameWidth(final int frame) {
		if (frameRects[frame][2] == 0) return image.getWidth();
		return frameRects[frame][2];
	}

	public final int getFrameHeight(final int frame) {
		if (frameRects[frame][2] == 0) return image.getHeight();
		return frameRects[frame][3];
	}

	public final void drawFrame(
		final Graphics g,
		final int frame, final int x, final int y
	) {
		// The clip stays on this frame's rectangle after the call.
		g.setClip(
			x, y, frameRects[frame][2], frameRects[frame][3]
		);
		g.drawImage(
			image, x - frameRects[frame][0],
			y - frameRects[frame][1], Graphics.LEFT | Graphics.TOP
		);
	}

}
