package ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The base widget class.
 */
public abstract class BaseWidget {

	public static final byte KIND_0 = 0;

	public static final byte KIND_FIRE = 1;

	public static final byte KIND_VALUE = 2;

	public static final byte KIND_3 = 3;

	public static final byte KIND_4 = 4;

	public static final byte KIND_5 = 5;

	public static final byte KIND_6 = 6;

	public static final byte KIND_7 = 7;

	public static final byte KIND_8 = 8;

	public static final byte KIND_9 = 9;

	public static final byte KIND_10 = 10;

	public static final byte KIND_11 = 11;

	public static final byte KIND_12 = 12;

	public static final byte KIND_13 = 13;

	public static final byte KIND_14 = 14;

	public static final byte KIND_15 = 15;

	public static final byte KIND_16 = 16;

	public static final byte KIND_17 = 17;

	public static final byte KIND_18 = 18;

	public static final byte KIND_19 = 19;

	public static final byte KIND_20 = 20;

	public static final byte KIND_21 = 21;

	public static final byte KIND_22 = 22;

	/**
	 * Same value as KIND_FIRE.
	 */
	public static final byte KIND_DEFAULT = 1;

	/**
	 * Key ids from GameCanvas.keyPressed: each arrow pairs with its digit ('2', '8', '5').
	 */
	public static final byte KEY_UP = 13;
	public static final byte KEY_NUM2 = 3;
	public static final byte KEY_DOWN = 14;
	public static final byte KEY_NUM8 = 9;
	public static final byte KEY_FIRE = 17;
	public static final byte KEY_NUM5 = 6;

	public static final Font font = Font.getFont(
		Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL
	);

	/**
	 * Width of one CJK ideograph in the small system font, stored as a byte.
	 */
	public static final byte cjkCharWidth = (byte)font.stringWidth("\u4e00");

	public static final byte fontHeight = (byte)font.getHeight();

	public static final byte titleHeight = 20;

	/**
	 * Vertical offset that centres a text line in the 20-pixel title bar. A font height of 13
	 * gives (23 - 13) >> 1 = 5.
	 */
	public static final byte textBaseline = (byte)(
		(titleHeight + 3 - font.getHeight()) >> 1
	);

	public static final int screenWidth = 176;

	public static final int screenHeight = 208;

	public static final int softkeyWidth = 40;

	public static final int softkeyHeight = 24;

	/**
	 * 208 - 24 = 184, so the soft keys sit along the bottom edge.
	 */
	public static final int softkeyY = screenHeight - softkeyHeight;

	/**
	 * Shared queue filled by postEvent; Vector methods are synchronized.
	 */
	public static final Vector events = new Vector();

	protected int bgColor;

	protected String rightLabel;
	protected String leftLabel;

	/**
	 * -1 means no command; clearSoftkeys restores this value.
	 */
	protected int rightCommand = -1;
	protected int leftCommand = -1;

	public BaseWidget() {
		/* Light gray background. */
		bgColor = 0xaaaaaa;
	}

	public static void postEvent(final int type, final int arg) {
		events.addElement(new Event(type, arg));
	}

	public static void postEventWithData(
		final int type, final int arg, final Object data
	) {
		events.addElement(new Event(type, arg, data));
	}

	public void setLeftCommand(final int command, final String label) {
		leftCommand = command;
		leftLabel = label;
	}

	public void setRightCommand(final int command, final String label) {
		rightCommand = command;
		rightLabel = label;
	}

	/**
	 * Draws an outlined box with a 0xAA80AA outline and a 0x882288 fill.
	 * @param g - The graphics object.
	 * @param x - The x coordinate of where the box will be drawn.
	 * @param y - The y coordinate of where the box will be drawn.
	 * @param width - The width of the box.
	 * @param height - The height of the box.
	 */
	public static final void drawDarkSoftkeyBackground(
		final Graphics g,
		final int x, final int y,
		final int width, final int height
	) {
		UiDraw.drawOutlinedBox(g, x, y, width, height, 0xAA80AA, 0x882288);
	}

	/**
	 * Draws an outlined box with a 0xAA80AA outline and a 0x6600FF fill.
	 * @param g - The graphics object.
	 * @param x - The x coordinate of where the box will be drawn.
	 * @param y - The y coordinate of where the box will be drawn.
	 * @param width - The width of the box.
	 * @param height - The height of the box.
	 */
	public static final void drawLightSoftkeyBackground(
		final Graphics g,
		final int x, final int y,
		final int width, final int height
	) {
		UiDraw.drawOutlinedBox(g, x, y, width, height, 0xAA80AA, 0x6600FF);
	}

	/**
	 * Each key is drawn only when its label is set, whatever its command. The label is drawn in
	 * black one pixel right and one pixel down, then in white on top, giving a shadow. Because +
	 * binds tighter than >>, the offset is (24 + 1 - 20) >> 1 = 2.
	 */
	public void paintSoftkeys(final Graphics g) {
		if (leftLabel != null) {
			UiDraw.drawRaisedBox(
				g, 0, softkeyY,
				softkeyWidth, softkeyHeight,
				bgColor
			);
			g.setColor(0x000000);
			g.drawString(
				leftLabel, (softkeyWidth >> 1) + 1,
				softkeyY + (softkeyHeight + 1 - titleHeight >> 1) + textBaseline,
				Graphics.HCENTER | Graphics.TOP
			);
			g.drawString(
				leftLabel, softkeyWidth >> 1,
				softkeyY + (softkeyHeight + 1 - titleHeight >> 1) + textBaseline + 1,
				Graphics.HCENTER | Graphics.TOP
			);
			g.setColor(0xffffff);
			g.drawString(
				leftLabel, softkeyWidth >> 1,
				softkeyY + (softkeyHeight + 1 - titleHeight >> 1) + textBaseline,
				Graphics.HCENTER | Graphics.TOP
			);
		}
		if (rightLabel != null) {
			UiDraw.drawRaisedBox(
				g, screenWidth - softkeyWidth, softkeyY,
				softkeyWidth, softkeyHeight, bgColor
			);
			g.setColor(0x000000);
			g.drawString(
				rightLabel, screenWidth - (softkeyWidth >> 1) + 1,
				softkeyY + (softkeyHeight + 1 - titleHeight >> 1) + textBaseline,
				Graphics.HCENTER | Graphics.TOP
			);
			g.drawString(
				rightLabel, screenWidth - (softkeyWidth >> 1),
				softkeyY + (softkeyHeight + 1 - titleHeight >> 1) + textBaseline + 1,
				Graphics.HCENTER | Graphics.TOP
			);
			g.setColor(0xffffff);
			g.drawString(
				rightLabel, screenWidth - (softkeyWidth >> 1),
				softkeyY + (softkeyHeight + 1 - titleHeight >> 1) + textBaseline,
				Graphics.HCENTER | Graphics.TOP
			);
		}
	}

	public void clearSoftkeys() {
		leftLabel = null;
		rightLabel = null;
		leftCommand = -1;
		rightCommand = -1;
	}

	public abstract void paint(Graphics g);

	public void onShow() {

	}

	public void onHide() {

	}

	public abstract boolean handleEvent(Event e);

	public abstract void release();

}
