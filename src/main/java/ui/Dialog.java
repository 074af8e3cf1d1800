/*
 * A modal dialog box, centred on screen, that stacks from top to bottom an optional title line,
 * table rows placed at set column x positions, wrapped body text in a clipped window, and up to
 * five selectable options. Each setter or adder recomputes boxHeight as titleHeight times the
 * number of stacked lines plus padding, so the box grows as content is added. The text setters
 * shrink maxLines using the option, row and title counts already present, so the ten-line cap only
 * holds for content added before the text. paint draws everything and then calls tick, which
 * drives the countdown, text scrolling and page cycling from a frame count.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog extends Widget {
	public static final byte lineSpacing = 10;
	public static final byte rowSpacing = 10;
	public static final byte marginX = 5;
	public static final byte marginY = 5;
	public static final int minWidth = 80;
	public static final int highlightColor = 0xFFFF00;
	public static final int whiteColor = 0xffFFFF;
	public static final int bodyTextColor = 0xffFFFF;
	public static final int dimColor = 0x666666;
	public static final byte modeIdle = 0;
	public static final byte modeActive = 1;
	String title;
	/**
	 * 0 means no title line, 1 a centred title, and 17 a title too wide to fit that scrolls as a
	 * marquee; paint only tests for above 0 and above 1.
	 */
	int titleMode;
	/**
	 * Holds the right-edge x of each table column; addRow accepts a row only if it has no more
	 * cells than this array has entries.
	 */
	int[] columnX;
	String[][] rows;
	byte rowCount;
	/**
	 * Holds one array of wrapped lines per page, and pageIndex picks which page is drawn.
	 */
	String[][] wrappedText;
	int pageIndex;
	boolean scrollable;
	boolean cycling;
	/**
	 * Sets the height of the body text window in lines; the text setters lower it so that title,
	 * rows, options and text together stay within ten lines.
	 */
	int maxLines = 5;
	int visibleLines;
	int textInsetX;
	/**
	 * Holds a pixel shift added to the y of every text line; tick lowers it to scroll the text
	 * upward.
	 */
	int scrollOffset;
	MenuItem[] options;
	/**
	 * Starts at 0; moveUp and moveDown treat -1 as no selection and jump to option 0.
	 */
	int selected;
	byte optionCount;
	int mode;
	int actionId;
	/**
	 * Starts at 0, so the first tick after startTimer decrements the countdown at once.
	 */
	long lastTickTime;
	int countdown;
	int initialCountdown;
	boolean timed = true;
	Image background;
	/**
	 * Counts tick calls: scrolling and page changes wait until it passes 40, and the marquee title
	 * advances one character every 10 counts.
	 */
	int frameCounter;

	public Dialog(int width) {
		// Widths below 80 are raised to 80.
		if (width < minWidth) {
			width = minWidth;
		}

		boxWidth = width;
		int charsPerLine = (boxWidth - PADDING * 2) / BaseWidget.cjkCharWidth;
		// Centres the unused width left after whole characters; for example, with a 100-pixel box,
		// 4-pixel padding and 12-pixel characters, 7 characters fit in 92 pixels, leaving 16, so
		// text starts 8 pixels in.
		textInsetX = (boxWidth - charsPerLine * BaseWidget.cjkCharWidth) >> 1;
		// The shift binds after the subtraction, so this is (screenWidth - boxWidth) / 2.
		boxX = BaseWidget.screenWidth - boxWidth >> 1;
		options = new MenuItem[5];
		rows = new String[10][];
	}

	public void setTitle(String s) {
		// A null title keeps any earlier title but still recomputes the box size.
		if (s != null) {
			title = s;
			titleMode = 1;

			// The 8 pixels match the inset the marquee clip uses in paint.
			if (TextUtil.measureWidth(s) > boxWidth - PADDING * 2 - 8) {
				titleMode = 17;
			}
		}

		// For example, 2 options, no rows, a title and 3 visible lines give 6 × titleHeight plus
		// twice the padding, and boxY centres that height.
		boxHeight = BaseWidget.titleHeight * (optionCount + rowCount + (titleMode > 0 ? 1 : 0) + visibleLines) + PADDING * 2;
		boxY = BaseWidget.screenHeight - boxHeight >> 1;
	}

	public void setText(String s) {
		if (s == null) {
			return;
		}

		wrappedText = new String[1][];
		wrappedText[0] = TextUtil.wrapText(s, boxWidth - PADDING * 2);

		// For example, 3 options, 2 rows and a title leave 10 - 6 = 4 text lines; if ten lines are
		// already taken, the result of 0 is raised to 1.
		if (optionCount + rowCount + (titleMode > 0 ? 1 : 0) + maxLines > 10) {
			maxLines = (byte) (10 - optionCount - rowCount - (titleMode > 0 ? 1 : 0));
			if (maxLines <= 0) {
				maxLines = 1;
			}
		}

		if (wrappedText == null) {
			return;
		}

		// Seven wrapped lines with maxLines 5 show 5 lines and turn on scrolling; resetting
		// frameCounter gives a 40-frame pause before the scroll begins.
		if (wrappedText[0].length <= maxLines) {
			visibleLines = wrappedText[0].length;
			scrollable = false;
		} else {
			visibleLines = maxLines;
			scrollable = true;
			frameCounter = 0;
		}

		cycling = false;
		pageIndex = 0;
		boxHeight = BaseWidget.titleHeight * (optionCount + rowCount + (titleMode > 0 ? 1 : 0) + visibleLines) + PADDING * 2;
		boxY = BaseWidget.screenHeight - boxHeight >> 1;
	}

	public void setTextPages(String[] pages) {
		// A null or empty array is ignored; otherwise the first page alone decides the starting
		// window size and scroll state.
		if (pages == null || pages.length <= 0) {
			return;
		}

		if (pages.length > 1) {
			cycling = true;
		}

		if (optionCount + rowCount + (titleMode > 0 ? 1 : 0) + maxLines > 10) {
			maxLines = (byte) (10 - optionCount - rowCount - (titleMode > 0 ? 1 : 0));
			if (maxLines <= 0) {
				maxLines = 1;
			}
		}

		wrappedText = new String[pages.length][];

		for (int i = 0; i < pages.length; i++) {
			wrappedText[i] = TextUtil.wrapText(pages[i], boxWidth - PADDING * 2);
		}

		if (wrappedText[0].length <= maxLines) {
			visibleLines = wrappedText[0].length;
			scrollable = false;
		} else {
			visibleLines = maxLines;
			scrollable = true;
			frameCounter = 0;
		}

		pageIndex = 0;
		boxHeight = BaseWidget.titleHeight * (optionCount + rowCount + (titleMode > 0 ? 1 : 0) + visibleLines) + PADDING * 2;
		boxY = BaseWidget.screenHeight - boxHeight >> 1;
	}

	public void setBackground(Image img) {
		background = img;
	}

	public void setColumns(int[] newColumnX) {
		columnX = newColumnX;
	}

	public void addRow(String[] cells) {
		// A row is dropped without notice once ten rows exist or when it has more cells than there
		// are columns, but the size is still recomputed.
		if (columnX != null && columnX.length >= cells.length && rowCount < 10) {
			rows[rowCount] = cells;
			rowCount++;
		}

		boxHeight = BaseWidget.titleHeight * (optionCount + rowCount + (titleMode > 0 ? 1 : 0) + visibleLines) + PADDING * 2;
		boxY = BaseWidget.screenHeight - boxHeight >> 1;
	}

	public void addOption(int actionId, String text) {
		// A sixth and any later option is ignored.
		if (optionCount < 5) {
			options[optionCount] = new MenuItem(actionId, text, true);
			optionCount++;
		}

		boxHeight = BaseWidget.titleHeight * (optionCount + rowCount + (titleMode > 0 ? 1 : 0) + visibleLines) + PADDING * 2;
		boxY = BaseWidget.screenHeight - boxHeight >> 1;
	}

	public void addOptionWithValue(int actionId, String baseLabel, int value) {
		if (optionCount < 5) {
			options[optionCount] = new MenuItem(actionId, baseLabel, true);
			options[optionCount].setValue(value);
			optionCount++;
		}

		boxHeight = BaseWidget.titleHeight * (optionCount + rowCount + (titleMode > 0 ? 1 : 0) + visibleLines) + PADDING * 2;
		boxY = BaseWidget.screenHeight - boxHeight >> 1;
	}

	public void disableOption(int index) {
		// Indices outside the added options are ignored.
		if (index >= 0 && index < optionCount) {
			options[index].enabled = false;
		}
	}

	public void enableOption(int index) {
		if (index >= 0 && index < optionCount) {
			options[index].enabled = true;
		}
	}

	public void setOptionText(int index, String text) {
		if (index >= 0 && index < optionCount) {
			options[index].label = text;
		}
	}

	/**
	 * Wraps from the first option to the last and skips disabled ones; with none enabled it stops
	 * where it began. Returns the previous index.
	 */
	public int moveUp() {
		int prev = selected;
		if (selected != -1) {
			do {
				selected--;
				if (selected < 0) {
					selected = optionCount - 1;
				}
			} while (options[selected].enabled != true && selected != prev);
		} else {
			selected = 0;
		}
		return prev;
	}

	/**
	 * Mirrors moveUp going downward, wrapping past the last option to the first and stopping where
	 * it began if none is enabled. handleEvent only calls it when at least one option exists,
	 * because the loop reads options[selected].
	 */
	public int moveDown() {
		int prev = selected;
		if (selected != -1) {
			do {
				selected++;
				if (selected >= optionCount) {
					selected = 0;
				}
			} while (options[selected].enabled != true && selected != prev);
		} else {
			selected = 0;
		}
		return prev;
	}

	/**
	 * The countdown only runs when timerMode is modeActive; seconds counts whole ticks of at least
	 * 1000 ms.
	 */
	public void startTimer(int timerMode, int seconds, int expireActionId) {
		mode = timerMode;
		countdown = seconds;
		initialCountdown = seconds;
		actionId = expireActionId;
	}

	public void tick() {
		if (timed && mode == modeActive) {
			if (System.currentTimeMillis() - lastTickTime >= 1000) {
				lastTickTime = System.currentTimeMillis();
				countdown--;
				// The expiry command is posted once the count drops below zero, so 3 seconds post
				// it on the fourth decrement, about three seconds after the first.
				if (countdown < 0) {
					BaseWidget.postEvent(Event.TYPE_COMMAND, actionId);
				}
			}
		}

		// Nothing moves until 40 frames have passed; scrolling then runs every frame, since
		// frameCounter is only reset when a page changes.
		if (frameCounter > 40) {
			if (scrollable) {
				scrollOffset--;

				if (wrappedText != null && wrappedText[pageIndex] != null) {
					// Detects when the whole page has scrolled above the window; with a
					// titleHeight of 12 and 7 lines, that is when scrollOffset reaches -83,
					// because 85 is greater than 84.
					if (2 - scrollOffset > BaseWidget.titleHeight * wrappedText[pageIndex].length) {
						if (cycling) {
							pageIndex = (pageIndex + 1) % wrappedText.length;
							if (wrappedText[pageIndex].length <= maxLines) {
								visibleLines = wrappedText[pageIndex].length;
								scrollable = false;
							} else {
								visibleLines = maxLines;
								scrollable = true;
							}
							frameCounter = 0;
						}
						// Once the text has scrolled fully past the top, it re-enters from just
						// below the bottom of the window; a page that fits starts in place.
						scrollOffset = scrollable ? BaseWidget.titleHeight * maxLines - 1 : 0;
					}
				}
			} else if (cycling) {
				// A page that fits is shown for 40 frames and then replaced by the next page,
				// wrapping back to the first page.
				pageIndex = (pageIndex + 1) % wrappedText.length;
				if (wrappedText[pageIndex].length <= maxLines) {
					visibleLines = wrappedText[pageIndex].length;
					scrollable = false;
				} else {
					visibleLines = maxLines;
					scrollable = true;
				}
				frameCounter = 0;
			}
		}

		frameCounter++;
	}

	public boolean handleEvent(Event evt) {
		if (evt.type == Event.TYPE_KEY) {
			// While the timer runs, any key ends the dialog by posting the expiry command and is
			// consumed.
			if (mode == modeActive) {
				BaseWidget.postEvent(Event.TYPE_COMMAND, actionId);
				return true;
			}

			switch (evt.arg) {
				case KEY_NUM2:
				case KEY_UP:
					if (optionCount > 0) {
						moveUp();
					}
					break;
				case KEY_NUM5:
				case KEY_FIRE:
					if (selected >= 0 && selected < optionCount && options[selected].enabled) {
						// The selected MenuItem is passed as event data along with its action.
						BaseWidget.postEventWithData(Event.TYPE_COMMAND, options[selected].action, options[selected]);
					}
					break;
				case KEY_NUM8:
				case KEY_DOWN:
					if (optionCount > 0) {
						moveDown();
					}
					break;
				default:
					// Unhandled keys return false so the caller can act on them; softkeys below
					// are always consumed.
					return false;
			}

			return true;
		}

		if (evt.type == Event.TYPE_SOFTKEY) {
			if (mode == modeActive) {
				BaseWidget.postEvent(Event.TYPE_COMMAND, actionId);
				return true;
			}

			if (evt.arg == Event.SOFTKEY_LEFT) {
				if (leftCommand >= 0) {
					// A negative command means the softkey is unassigned; the data is the selected
					// option only when it is enabled, otherwise null.
					BaseWidget.postEventWithData(Event.TYPE_COMMAND, leftCommand, selected >= 0 && selected < optionCount && options[selected].enabled ? options[selected] : null);
				}
			} else if (evt.arg == Event.SOFTKEY_RIGHT) {
				if (rightCommand >= 0) {
					BaseWidget.postEventWithData(Event.TYPE_COMMAND, rightCommand, selected >= 0 && selected < optionCount && options[selected].enabled ? options[selected] : null);
				}
			}

			return true;
		}

		return false;
	}

	public void paint(Graphics g) {
		if (background == null) {
			g.setColor(0xcccccc);
			// Without a background image, odd screen rows 1, 3, 5 and onward are drawn grey,
			// giving a striped backdrop.
			for (int i = BaseWidget.screenHeight >> 1; i >= 0; i--) {
				g.drawLine(0, (i << 1) + 1, BaseWidget.screenWidth, (i << 1) + 1);
			}
		} else {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		UiDraw.drawRaisedBox(g, boxX, boxY, boxWidth, boxHeight, bgColor);

		if (title != null && titleMode > 0) {
			g.setColor(highlightColor);

			if (titleMode > 1) {
				if (title != null) {
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipW = g.getClipWidth();
					int clipH = g.getClipHeight();
					g.setClip(boxX + PADDING + 4, boxY + PADDING, boxWidth - PADDING * 2 - 8, BaseWidget.titleHeight);
					// Drops one more leading character every 10 frames; a 12-character title is
					// empty at frame 120 and whole again at frame 130. The saved clip is restored
					// so later drawing is not cut off.
					g.drawString(title.substring(frameCounter / 10 % (title.length() + 1)), boxX + PADDING + 4, boxY + PADDING + BaseWidget.textBaseline, Graphics.TOP | Graphics.LEFT);
					g.setClip(clipX, clipY, clipW, clipH);
				}
			} else if (titleMode > 0 && title != null) {
				g.drawString(title, boxX + (boxWidth >> 1), boxY + PADDING + BaseWidget.textBaseline, Graphics.TOP | Graphics.HCENTER);
			}
		}

		g.setColor(bodyTextColor);

		if (columnX != null && rows != null && rowCount > 0) {
			for (int col = 0; col < rowCount; col++) {
				if (rows[col] != null) {
					for (int i = rows[col].length - 1; i >= 0; i--) {
						// Cells are drawn right-aligned at their column x, with row 0 one line
						// below the title when there is one.
						g.drawString(rows[col][i], columnX[i], BaseWidget.titleHeight * (col + (titleMode > 0 ? 1 : 0)) + boxY + PADDING + BaseWidget.textBaseline, Graphics.TOP | Graphics.RIGHT);
					}
				}
			}
		}

		if (wrappedText != null && visibleLines > 0) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			// Clips the body to visibleLines rows so lines moved by scrollOffset outside the
			// window stay hidden.
			g.setClip(boxX, BaseWidget.titleHeight * (rowCount + (titleMode > 0 ? 1 : 0)) + boxY + PADDING, boxWidth, BaseWidget.titleHeight * visibleLines - 1);

			for (int i = wrappedText[pageIndex].length - 1; i >= 0; i--) {
				if (wrappedText[pageIndex][i] != null) {
					g.drawString(wrappedText[pageIndex][i], boxX + textInsetX, BaseWidget.titleHeight * (rowCount + (titleMode > 0 ? 1 : 0) + i) + boxY + PADDING + BaseWidget.textBaseline + scrollOffset, Graphics.TOP | Graphics.LEFT);
				}
			}

			g.setClip(clipX, clipY, clipW, clipH);
		}

		if (options != null && optionCount > 0) {
			if (selected >= 0 && selected < optionCount) {
				// The highlight bar sits in the selected option's row, below the title, table rows
				// and text window.
				UiDraw.fillRect(g, boxX + 2, BaseWidget.titleHeight * (selected + (titleMode > 0 ? 1 : 0) + rowCount + visibleLines) + boxY + PADDING, boxWidth - 4, BaseWidget.titleHeight);
			}

			for (int i = 0; i < optionCount; i++) {
				if (options[i].enabled) {
					g.setColor(bodyTextColor);
				} else {
					g.setColor(dimColor);
				}

				g.drawString(options[i].label, boxX + (boxWidth >> 1), BaseWidget.titleHeight * (i + (titleMode > 0 ? 1 : 0) + rowCount + visibleLines) + boxY + PADDING + BaseWidget.textBaseline, Graphics.TOP | Graphics.HCENTER);
			}
		}

		paintSoftkeys(g);
		// Timing advances once per repaint, so the countdown, scrolling and marquee depend on
		// paint being called.
		tick();
	}

	public void release() {
		// Drops references to content and images and then requests garbage collection; counts such
		// as optionCount are left as they were.
		title = null;
		columnX = null;
		options = null;
		wrappedText = null;
		rows = null;
		background = null;
		System.gc();
	}
}
