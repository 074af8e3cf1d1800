/*
 * Collects static drawing helpers for the widgets: bevelled and outlined boxes built from line
 * runs, a progress bar, arrows, and bitmap text drawn glyph by glyph from a FrameSet. setFont must
 * run before the text methods, which draw nothing while font is null; releaseFont clears it again.
 * Image drawing goes through DirectGraphics, with getTransform turning small mirror codes into its
 * transform constants and drawImageRegion limiting a draw to one region of the image.
 */
package ui;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiDraw {

	public static FrameSet font;

	/**
	 * Frame index of the first glyph; each text method offsets a character from here.
	 */
	private static int glyphBase;

	/**
	 * Extra pixels between glyphs, added to each advance.
	 */
	public static int spacing;

	public static final int STYLE_NORMAL = 0;
	public static final int STYLE_RAISED = 1;
	public static final int STYLE_SUNKEN = 2;
	public static final int STYLE_FOCUSED = 3;
	public static final int STYLE_PRESSED = 4;
	public static final int STYLE_DISABLED = 5;

	/**
	 * drawArrow directions.
	 */
	public static final int TYPE_UP = 2;
	public static final int TYPE_DOWN = 0;

	/**
	 * Drops the glyph FrameSet and asks the VM to collect it; text methods then draw nothing until
	 * setFont is called again.
	 */
	public static final void releaseFont() {
		font = null;
		System.gc();
	}

	public static final void fillRect(
		final Graphics g,
		final int x, final int y,
		final int width, final int height
	) {
		// A zero size still reaches fillRect; only negative sizes are skipped.
		if (width < 0 || height < 0) return;
		g.setColor(0x5181aa);
		g.fillRect(x, y, width, height);
	}

	public static final void drawRaisedBox(
		final Graphics g,
		final int x, final int y,
		final int width, final int height,
		final int color
	) {
		if (width < 4 || height < 4) return;
		// A negative color skips the three fill bands and draws only the border.
		if (color >= 0) {
			final int red = (color & 0xff0000) >> 16;
			final int green = (color & 0xff00) >> 8;
			final int blue = (color & 0xff);
			// The light shade doubles each channel and caps it at 255, the dark shade halves it;
			// for the 0xaaaaaa widget background, 170 becomes 255 and 85, giving a white top band
			// and a 0x555555 bottom band.
			final int lightRed = red << 1;
			final int lightGreen = green << 1;
			final int lightBlue = blue << 1;
			final int darkRed = red >> 1;
			final int darkGreen = green >> 1;
			final int darkBlue = blue >> 1;
			g.setColor(
				lightRed > 255 ? 255 : lightRed,
				lightGreen > 255 ? 255 : lightGreen,
				lightBlue > 255 ? 255 : lightBlue
			);
			// A three-pixel light band on top, the base color in the middle and a three-pixel dark
			// band at the bottom.
			g.fillRect(x + 3, y + 3, width - 4, 3);
			g.setColor(color);
			g.fillRect(x + 3, y + 6, width - 4, height - 12);
			g.setColor(
				darkRed > 255 ? 255 : darkRed,
				darkGreen > 255 ? 255 : darkGreen,
				darkBlue > 255 ? 255 : darkBlue
			);
			g.fillRect(x + 3, y + height - 6, width - 4, 3);
		}
		// Gray inner border first, then a black outer border whose corners are cut by short
		// diagonals.
		g.setColor(0x555555);
		g.drawRect(x + 2, y + 1, width - 5, 1);
		g.drawRect(x + 2, y + height - 3, width - 5, 1);
		g.drawRect(x + 1, y + 3, 1, height - 7);
		g.drawRect(x + width - 3, y + 3, 1, height - 7);
		g.setColor(0x000000);
		g.drawLine(x + 3, y, x + width - 4, y);
		g.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);
		g.drawLine(x, y + 3, x, y + height - 4);
		g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 4);
		g.drawLine(x + 1, y + 2, x + 2, y + 1);
		g.drawLine(x + width - 3, y + 1, x + width - 2, y + 2);
		g.drawLine(x + 2, y + height - 2, x + 1, y + height - 3);
		g.drawLine(x + width - 3, y + height - 2, x + width - 2, y + height - 3);
	}

	public static final void drawSunkenBox(
		final Graphics g,
		final int x, final int y,
		final int width, final int height,
		final int color
	) {
		// Like drawRaisedBox but with a flat fill, a light gray inner border and a darker gray
		// outer one; needs at least 10 pixels each way.
		if (width < 10 || height < 10) return;
		if (color >= 0) {
			g.setColor(color);
			g.fillRect(x + 2, y + 2, width - 4, height - 4);
		}
		g.setColor(0xb9b9b9);
		g.drawRect(x + 2, y + 1, width - 5, 0);
		g.drawRect(x + 2, y + height - 2, width - 5, 0);
		g.drawRect(x + 1, y + 3, 0, height - 7);
		g.drawRect(x + width - 2, y + 3, 0, height - 7);
		g.setColor(0x6f6f6f);
		g.drawLine(x + 3, y, x + width - 4, y);
		g.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);
		g.drawLine(x, y + 3, x, y + height - 4);
		g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 4);
		g.drawLine(x + 1, y + 2, x + 2, y + 1);
		g.drawLine(x + width - 3, y + 1, x + width - 2, y + 2);
		g.drawLine(x + 2, y + height - 2, x + 1, y + height - 3);
		g.drawLine(x + width - 3, y + height - 2, x + width - 2, y + height - 3);
	}

	public static final void drawOutlinedBox(
		final Graphics g,
		final int x, final int y,
		final int width, final int height,
		final int outlineColor, final int fillColor
	) {
		// Draws nothing under 10 pixels each way, and a negative fillColor leaves the inside
		// unfilled; the outline is about two pixels thick with bevelled corners.
		if (width < 10 || height < 10) return;
		if (fillColor >= 0) {
			g.setColor(fillColor);
			g.fillRect(x + 2, y + 2, width - 4, height - 4);
		}
		g.setColor(outlineColor);
		g.drawLine(x + 3, y, x + width - 4, y);
		g.drawLine(x + 3, y + height - 1, x + width - 4, y + height - 1);
		g.drawLine(x, y + 3, x, y + height - 4);
		g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 4);
		g.drawLine(x + 1, y + 2, x + 2, y + 1);
		g.drawLine(x + width - 3, y + 1, x + width - 2, y + 2);
		g.drawLine(x + 2, y + height - 2, x + 1, y + height - 3);
		g.drawLine(x + width - 3, y + height - 2, x + width - 2, y + height - 3);
		g.drawLine(x + 4, y + 1, x + width - 5, y + 1);
		g.drawLine(x + 4, y + height - 2, x + width - 5, y + height - 2);
		g.drawLine(x + 1, y + 4, x + 1, y + height - 5);
		g.drawLine(x + width - 2, y + 4, x + width - 2, y + height - 5);
		g.drawLine(x + 1, y + 3, x + 3, y + 1);
		g.drawLine(x + width - 4, y + 1, x + width - 2, y + 3);
		g.drawLine(x + 3, y + height - 2, x + 1, y + height - 4);
		g.drawLine(x + width - 4, y + height - 2, x + width - 2, y + height - 4);
		g.drawLine(x + 2, y + 3, x + 3, y + 2);
		g.drawLine(x + 2, y + height - 4, x + 3, y + height - 3);
		g.drawLine(x + width - 4, y + 2, x + width - 3, y + 3);
		g.drawLine(x + width - 4, y + height - 3, x + width - 3, y + height - 4);
	}

	public static final void drawPlaceholder(
		final Graphics g,
		final int x, final int y,
		final int width, final int height,
		final int style
	) {
		// A progress bar: style is the filled percent, 0 to 100.
		g.setColor(0x000000);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(0x5181aa);
		// Worked: width 102 and style 50 fill 100 * 50 / 100 = 50 pixels; style 150 is clamped to
		// 100 and fills all 100 inner pixels.
		g.fillRect(x + 1, y + 1, (width - 2) * (style > 100 ? 100 : style < 0 ? 0 : style) / 100, height - 2);
	}

	public static final void drawBlank(
		final Graphics g,
		final int x, final int y,
		final int type
	) {
		// Only type 0 draws; any other type does nothing.
		switch (type) {
			// A 4x8 scroll marker whose right edge is x.
			case 0:
				g.setColor(0xff6600);
				g.fillRect(x - 4, y, 4, 8);
				break;
		}
	}

	/**
	 * Draws a small filled triangle around the given point.
	 * @param g - A Graphics object.
	 * @param cx - The center x of the triangle.
	 * @param cy - The center y of the triangle.
	 * @param dir - 0 points down, 1 right, 2 up, 3 left.
	 * @param color - The color of the triangle.
	 */
	public static final void drawArrow(
		final Graphics g,
		final int cx, final int cy,
		final int dir, final int color
	) {
		g.setColor(color);
		for (int i = 0; i < 4; i++) {
			switch (dir) {
				case 0:
					g.drawLine(
						cx - 3 + i, cy - 1 + i,
						cx + 3 - i, cy - 1 + i
					);
					break;
				case 1:
					g.drawLine(
						cx - 1 + i, cy - 3 + i,
						cx - 1 + i, cy + 3 - i
					);
					break;
				case 2:
					g.drawLine(
						cx - 3 + i, cy + 1 - i,
						cx + 3 - i, cy + 1 - i
					);
					break;
				case 3:
					g.drawLine(
						cx + 1 - i, cy - 3 + i,
						cx + 1 - i, cy + 3 - i
					);
					break;
			}
		}
	}

	/**
	 * Must be called before drawAlignedText or drawAlphaNumeric; base becomes the frame index of
	 * the first glyph.
	 */
	public static final void setFont(
		final FrameSet font,
		final int spacing, final int base
	) {
		glyphBase = base;
		UiDraw.font = font;
		UiDraw.spacing = spacing;
	}

	public static final void drawAlignedText(
		final Graphics g,
		final String s,
		final int x, final int y,
		final int align
	) {
		if (font == null || s == null) return;
		// align takes the Graphics anchor values: 2 (VCENTER) stacks glyphs centred on y, 32
		// (BOTTOM) stacks them ending at y, 1 (HCENTER) centres them on x, 4 (LEFT) runs right
		// from x, 8 (RIGHT) ends at x, 16 (TOP) stacks down from y; other values draw nothing.
		// Each char maps to frame glyphBase + char - '0', so digits are expected, and the advance
		// is frame 0's size plus spacing. Example: "123" with HCENTER, width 6 and spacing 1 puts
		// glyphs at x - 7, x and x + 7.
		switch (align) {
			case 2:
				for (int i = s.length() - 1; i >= 0; i--) {
					font.drawFrame(
						g, glyphBase + s.charAt(i) - 48,
						x, y + (i - (s.length() >> 1)) * (font.getFrameHeight(0) + spacing)
					);
				}
				break;
			case 32:
				for (int i = s.length() - 1; i >= 0; i--) {
					font.drawFrame(
						g, glyphBase + s.charAt(i) - 48,
						x, y + (i - s.length()) * (font.getFrameHeight(0) + spacing)
					);
				}
				break;
			case 1:
				for (int i = s.length() - 1; i >= 0; i--) {
					font.drawFrame(
						g, glyphBase + s.charAt(i) - 48,
						x + (i - (s.length() >> 1)) * (font.getFrameWidth(0) + spacing), y
					);
				}
				break;
			case 4:
				for (int i = s.length() - 1; i >= 0; i--) {
					font.drawFrame(
						g, glyphBase + s.charAt(i) - 48,
						x + i * (font.getFrameWidth(0) + spacing), y
					);
				}
				break;
			case 8:
				for (int i = s.length() - 1; i >= 0; i--) {
					font.drawFrame(
						g, glyphBase + s.charAt(i) - 48,
						x + (i - s.length()) * (font.getFrameWidth(0) + spacing), y
					);
				}
				break;
			case 16:
				for (int i = s.length() - 1; i >= 0; i--) {
					font.drawFrame(
						g, glyphBase + s.charAt(i) - 48,
						x, y + i * (font.getFrameHeight(0) + spacing)
					);
				}
				break;
		}
	}

	public static final void drawAlphaNumeric(
		final Graphics g,
		final String s,
		final int x, final int y
	) {
		if (font == null || s == null) return;
		// Letters A to Z use frames glyphBase to glyphBase + 25, a to z the next 26 and digits the
		// 10 after; other characters draw nothing but keep their slot. Each slot is
		// getFrameHeight(glyphBase) plus spacing wide, so "a1" puts frame glyphBase + 26 at x and
		// glyphBase + 53 one slot to the right.
		for (int i = s.length() - 1; i >= 0; i--) {
			if (s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
				font.drawFrame(
					g, glyphBase + s.charAt(i) - 'A',
					x + i * (font.getFrameHeight(glyphBase) + spacing), y
				);
			} else if (s.charAt(i) >= 'a' && s.charAt(i) <= 'z') {
				font.drawFrame(
					g, glyphBase + s.charAt(i) - 'a' + 26,
					x + i * (font.getFrameHeight(glyphBase) + spacing), y
				);
			} else if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
				font.drawFrame(
					g, glyphBase + s.charAt(i) - '0' + 52,
					x + i * (font.getFrameHeight(glyphBase) + spacing), y
				);
			}
		}
	}

	/**
	 * Sets the clip to use the whole screen.
	 * @param g - A graphics object.
	 */
	public static final void setScreenClip(final Graphics g) {
		// Uses the fixed BaseWidget screen size, not the real canvas size.
		g.setClip(0, 0, BaseWidget.screenWidth, BaseWidget.screenHeight);
	}

	/**
	 * Draws a DirectGraphics image.
	 * @param g - A Graphics object.
	 * @param img - A image object.
	 * @param x - A x coordinate.
	 * @param y - A y coordinate.
	 * @param anchor - The anchor point.
	 * @param transform - A DirectGraphics manipulation code.
	 */
	public static final void drawDirectImage(
		final Graphics g, final Image img,
		final int x, final int y,
		final int anchor, final int transform
	) {
		// Goes through the DirectGraphics wrapper of g so a transform, such as one from
		// getTransform, is applied.
		DirectUtils.getDirectGraphics(g).drawImage(
			img, x, y, anchor, transform
		);
	}

	/**
	 * Draws a region of an image through DirectGraphics, clipped to that region.
	 * @param g - A Graphics object.
	 * @param img - A Image object.
	 * @param x - An x coordinate.
	 * @param y - An y coordinate.
	 * @param srcX - The x offset of the region within the image.
	 * @param srcY - The y offset of the region within the image.
	 * @param width - The region width.
	 * @param height - The region height.
	 * @param anchor - The anchor point.
	 * @param transform - A DirectGraphics manipulation code.
	 */
	public static final void drawImageRegion(
		final Graphics g, final Image img,
		final int x, final int y,
		final int srcX, final int srcY,
		final int width, final int height,
		final int anchor, final int transform
	) {
		// Saves the caller's clip so it can be restored after drawing.
		final int curX = g.getClipX();
		final int curY = g.getClipY();
		final int curWidth = g.getClipWidth();
		final int curHeight = g.getClipHeight();
		int clipX = x;
		int clipY = y;
		// Only RIGHT and BOTTOM move the clip, making x and y the region's right or bottom edge;
		// other anchor bits leave the clip starting at x, y.
		if ((anchor & Graphics.RIGHT) != 0) clipX -= width;
		if ((anchor & Graphics.BOTTOM) != 0) clipY -= height;
		g.setClip(clipX, clipY, width, height);
		// Shifting the image back by the source offset puts the wanted region under the clip.
		DirectUtils.getDirectGraphics(g).drawImage(
			img, x - srcX, y - srcY, anchor, transform
		);
		g.setClip(curX, curY, curWidth, curHeight);
	}

	public static final int getTransform(final int mirrorCode) {
		// Codes 1 to 5 map to flips and rotations; any other code returns 0, which draws the image
		// unchanged.
		switch (mirrorCode) {
			case 1: return DirectGraphics.FLIP_HORIZONTAL;
			case 2: return DirectGraphics.FLIP_VERTICAL;
			case 3: return DirectGraphics.ROTATE_270;
			case 4: return DirectGraphics.ROTATE_180;
			case 5: return DirectGraphics.ROTATE_90;
		}
		return 0;
	}

}
