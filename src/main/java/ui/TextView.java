/*
 * Draws a boxed text panel with an optional title line and wrapped body lines that up and down
 * keys page through. The title is centred, or scrolled as a marquee when too wide, and a side
 * decoration is chosen by style. Position and size should be set first, since setText and
 * setWrappedText read width and height, and both setSize and setText recompute how many lines fit.
 * paint draws background, box, decoration, title and the current page of lines, then softkeys, and
 * advances the tick counter that drives the marquee.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextView extends BaseWidget {
	static final public byte MARGIN = 4;
	static final public byte PADDING = 4;

	static public int titleColor = 0xfc6204;
	static public int lineColor = 0xffffff;
	static final public int NO_STYLE = 0x000000;
	static final public int ACCENT_COLOR = 0xff6600;
	static final public int CURSOR_COLOR = 0xff6600;

	/**
	 * Static, so a change applies to every TextView.
	 */
	static public byte lineGap = 2;
	static final public byte SPACING = 4; //内部间距
	static final public byte CURSOR_HEIGHT = 25;

	static final public byte STYLE_NONE = 0;
	static final public byte STYLE_SCROLLBAR = 1;
	static final public byte STYLE_MARKER = 2;
	static final public byte STYLE_BOX = 3;
	static final public byte STYLE_FRAME = 4;

	//背景盒的位置与尺寸
	int x;
	int y;
	int width;
	int height;

	//视图文本
	String text;

	//文本标题
	int textMode;

	//文本行数与滚动量
	int scrollPos;
	/**
	 * scrollPos is the first drawn line and moves by whole pages of visibleLines; lineCount is the
	 * number of wrapped lines.
	 */
	int lineCount;
	int visibleLines;

	/**
	 * Left inset that centres whole CJK characters; set only by setWrappedText.
	 */
	int textX;

	//文本行数组
	String[] lines;

	//样式
	int style;

	//动画标记
	Image icon;

	//背景图
	Image background;

	/**
	 * Counts paints; the title marquee drops one character every 10.
	 */
	int tick;

	public static void setFocusColor (int color) {
		titleColor = color;
	}

	public static void setTextColor (int color) {
		lineColor = color;
	}

	public static void setLineGap (byte gap) {
		lineGap = gap;
	}

	//设置背景框位置
	public void setPosition (int x, int y) {
		this.x = x;
		this.y = y;
	}

	//设置背景框尺寸
	public void setSize (int width, int height) {
		// The visible line count is recomputed from the new height. A title takes fontHeight +
		// 2*lineGap. Example: height 100, fontHeight 16, lineGap 2, with a title gives (100 - 8 -
		// 20) / 18 = 4 lines.
		this.width = width;
		this.height = height;

		//计算可视文本数
		visibleLines = (this.height - PADDING * 2 - (textMode > 0? BaseWidget.fontHeight + lineGap * 2: 0)) / (BaseWidget.fontHeight + lineGap);
	}

	//设置背景样式
	public void setStyle (int style) {
		this.style = style;
	}

	//设置背景框
	public void setBounds (int x, int y, int width, int height, int style) {
		setPosition(x, y);
		setSize(width, height);
		setStyle(style);
	}

	//设置标题
	public void setText (String text) {
		if (text != null) {
			this.text = text;
			textMode = 1;

			// The 0x10 bit marks a title too wide for the box, which paint then scrolls.
			if (TextUtil.measureWidth(text) > width - 16 - PADDING * 2) {
				textMode |= 0x10;
			}
		}

		//计算可视文本数
		visibleLines = (height - PADDING * 2 - (textMode > 0? BaseWidget.fontHeight + lineGap * 2: 0)) / (BaseWidget.fontHeight + lineGap);
	}

	//设置背景图
	public void setBackground (Image background) {
		this.background = background;
	}

	//设置文本
	public void setLines (String text, int wrapWidth) {
		if (text == null) {
			return;
		}

		//分割文本
		lines =TextUtil.wrapText(text, wrapWidth - (style > STYLE_SCROLLBAR? MARGIN: 0));

		//初始化行
		if (lines != null) {
			lineCount = lines.length;
		}
	}

	public void setWrappedText (String text) {
		if (text == null) {
			return;
		}

		lines =TextUtil.wrapText(text, width - PADDING * 2 - (style > STYLE_SCROLLBAR? MARGIN: 0));

		if (lines != null) {
			lineCount = lines.length;

			// Example: width 120, a marker style and cjkCharWidth 12 give (120 - 8 - 4)/12 = 9
			// characters, so textX = (120 - 108)/2 = 6.
			int charNum = (width - PADDING * 2 - (style > STYLE_SCROLLBAR? MARGIN: 0)) / BaseWidget.cjkCharWidth;
			textX = (width - charNum * BaseWidget.cjkCharWidth) >> 1;
		}
	}

	//设置动画标记图
	public void setIcon (Image icon) {
		this.icon = icon;
	}

	//重置背景框
	public void reset () {
		x = y = width = height = 0;
		// Must run before lineCount is zeroed, since the loop bound is lineCount.
		for (int i = 0;i < lineCount;i ++) { lines[i] = null; }
		lines = null;
		scrollPos = lineCount = visibleLines = 0;
		textMode = 0;
		text = null;
		style = NO_STYLE;
		background = null;
		clearSoftkeys();
		System.gc();
	}

	public boolean handleEvent (Event e) {
		switch (e.type) {
		case Event.TYPE_KEY:
			switch (e.arg) {
			case KEY_UP:
			case KEY_NUM2:
				// Pages back only when a full page fits above, so scrollPos stays at or above 0.
				if ((scrollPos - visibleLines) >= 0) {
					scrollPos -= visibleLines;
				}
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				// Pages forward only while some line lies beyond the current page.
				if ((scrollPos + visibleLines) < lineCount) {
					scrollPos += visibleLines;
				}
				break;
			}
			return true;
		case Event.TYPE_SOFTKEY:
			if (e.arg == Event.SOFTKEY_LEFT) {
				if (leftCommand >= 0) {
					postEvent(Event.TYPE_COMMAND, leftCommand);
				}
			} else if (e.arg == Event.SOFTKEY_RIGHT) {
				if (rightCommand >= 0) {
					postEvent(Event.TYPE_COMMAND, rightCommand);
				}
			}
			return true;
		}

		return false;
	}

	public void paint (Graphics g) {
		//背景
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		//背景框
		UiDraw.drawRaisedBox(g, x, y, width, (style == STYLE_SCROLLBAR? height + 15: height), bgColor);

		//装饰
		switch (style) {
		case STYLE_SCROLLBAR:
			//滚动标记
			if (scrollPos != 0) {
				UiDraw.drawArrow(g, screenWidth >> 1, y + height, UiDraw.TYPE_UP, (scrollPos + visibleLines) < lineCount? (lineCount - scrollPos) * 255 / lineCount: 0);
			}
			if ((scrollPos + visibleLines) < lineCount) {
				UiDraw.drawArrow(g, screenWidth >> 1, y + height + 5, UiDraw.TYPE_DOWN, (scrollPos + visibleLines) < lineCount? (scrollPos + 1) * 255 / lineCount: 255);
			}
			break;
		case STYLE_MARKER:
			g.setColor(NO_STYLE);
			g.drawRect(x + width - MARGIN - 1, y + MARGIN, MARGIN + 1, height + 1);

			//游标
			g.setColor(CURSOR_COLOR);
			// The cursor moves in proportion to scrollPos and sits at the bottom on the last page.
			// Example: height 100, lineCount 20, scrollPos 8 give 8*75/20 = 30 pixels down.
			g.fillRect(x + width - MARGIN, y + MARGIN + 1 + (((scrollPos + visibleLines) < lineCount)? scrollPos * (height - CURSOR_HEIGHT) / lineCount: (height - CURSOR_HEIGHT)), MARGIN, CURSOR_HEIGHT);
			break;
		case STYLE_BOX:
			if (icon != null) {
				g.drawImage(icon, x + width - PADDING + 2, y + (((scrollPos + visibleLines) < lineCount)? scrollPos * (height - CURSOR_HEIGHT) / lineCount: (height - CURSOR_HEIGHT)), Graphics.TOP | Graphics.RIGHT);
			}
			break;
		case STYLE_FRAME:
			UiDraw.drawBlank(g, x + width - PADDING + 2, y + PADDING + BaseWidget.fontHeight + (((scrollPos + visibleLines) < lineCount)? scrollPos * (height - CURSOR_HEIGHT) / lineCount: (height - CURSOR_HEIGHT)), 0);
			break;
		}

		//文本标题
		if (textMode > 0x01) {
			if (text != null) {
				g.setColor(titleColor);

				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();

				g.setClip(x + PADDING * 2, y + PADDING, width - 16, fontHeight);
				// One leading character is dropped every 10 paints, cycling through length + 1
				// states.
				g.drawString(text.substring((tick / 10) % (text.length() + 1)), x + PADDING * 2, y + PADDING + textBaseline, Graphics.TOP | Graphics.LEFT);
				g.setClip(cx, cy, cw, ch);
			}
		} else if (textMode > 0x00) {
			if (text != null) {
				g.setColor(titleColor);
				g.drawString(text, x + (width >> 1), y + PADDING + textBaseline, Graphics.TOP | Graphics.HCENTER);
			}
		}

		//分割文本
		if (lines == null || lineCount == 0) { return; }

		for (int i = (scrollPos + visibleLines) - 1;i >= scrollPos;i --) {
			// The last page may be partial, so indexes past lineCount are skipped.
			if (i < lineCount) {
				g.setColor(lineColor);
				// Body lines start below the title row (fontHeight + 2*lineGap) when there is a
				// title.
				g.drawString(lines[i], x + textX, y + PADDING + ((BaseWidget.fontHeight + lineGap) * (i - scrollPos)) + ((textMode > 0)? (BaseWidget.fontHeight + lineGap * 2): 0), Graphics.TOP | Graphics.LEFT);
			}
		}

		UiDraw.drawRaisedBox(g, x, y, width, (style == STYLE_SCROLLBAR? height + 15: height), -1);

		//软按键
		paintSoftkeys(g);

		//动画
		advanceTick();
	}

	public void advanceTick () {
		tick ++;
	}

	public void release () {
		// lineCount goes with lines, so a later reset or release finds nothing to clear.
		text = null;
		for (int i = 0;i < lineCount;i ++) { lines[i] = null; }
		lines = null;
		lineCount = 0;
		background = null;
		System.gc();
	}
}
