/*
 * Shows a centred pop-up box with an optional title, wrapped prompt text and up to MAX_VISIBLE
 * selectable entries. The prompt text may span several pages and scroll by itself, and an optional
 * progress-bar row can sit below it. Each setter (setTitle, setText, setItems, addItem, start)
 * recomputes the box height and position from its row counts, and calls layout() when title,
 * prompt, progress row and entries together exceed MAX_ITEMS rows. paint draws everything and then
 * calls tick(), so timers, the title marquee and text scrolling advance once per paint. Keys move
 * the selection or post a command carrying the selected entry's action, and reset clears per-use
 * state so the menu can be reused.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//纯文本菜单
public class SelectMenu extends Widget {
	/**
	 * Total row budget shared by the title, prompt rows, progress row and entries, tested by every
	 * setter and by layout.
	 */
	static final public byte MAX_ITEMS = 8;
	/**
	 * Capacity of the entries array and the cap in addItem, and the starting value of
	 * maxVisibleItems and pageSize.
	 */
	static final public byte MAX_VISIBLE = 5;

	static final public byte DEFAULT_PAGE_SIZE = MAX_VISIBLE;

	static final public int MIN_WIDTH = 114;
	static final public int MIN_HEIGHT = 110;

	static final public int TEXT_COLOR = 0x029BFC;
	static final public int HIGHLIGHT_COLOR = 0xfc6204;
	static final public int WHITE = 0xffffff;

	/**
	 * MODE_COUNTDOWN and MODE_CHOICE add one progress-bar row. In MODE_TIMER any key posts the
	 * timeout action. tick only counts time in TIMER and COUNTDOWN.
	 */
	static final public byte MODE_NONE = 0;
	static final public byte MODE_TIMER = 1;
	static final public byte MODE_COUNTDOWN = 2;
	static final public byte MODE_CHOICE = 3;

	//标题
	String title;

	//标题行数
	int titleLines;

	//提示文本（按页分行）
	String[][] items;

	//多页信息
	int currentPage;
	/**
	 * True when the current page has more wrapped lines than maxVisibleItems, so tick moves it
	 * upward through scrollOffset.
	 */
	boolean scrolling;
	/**
	 * When true, tick cycles through the pages of items.
	 */
	boolean multiPage;
	/**
	 * Prompt rows reserved in the box, never more than maxVisibleItems.
	 */
	int visibleItems;

	int itemX;
	/**
	 * Pixel shift added to every prompt line's y; it goes negative while the text scrolls.
	 */
	int scrollOffset;

	/**
	 * Cap on prompt rows; layout may lower it and reset restores it.
	 */
	int maxVisibleItems = MAX_VISIBLE;

	/**
	 * Fixed slots, of which the first count are filled.
	 */
	MenuItem[] entries;
	/**
	 * -1 means no selection; moveUp and moveDown then select entry 0.
	 */
	int selected = 0;
	byte count;

	//分页设置
	int pageSize = DEFAULT_PAGE_SIZE;
	/**
	 * First entry drawn when paged; the cursor row is selected - topIndex.
	 */
	public int topIndex = 0;
	/**
	 * Only ever set to true here; reset is what clears it.
	 */
	public boolean paged;

	int mode;
	int progress;
	/**
	 * Command id posted when a timer runs out, or on any key in MODE_TIMER.
	 */
	int onTimeoutAction;
	/**
	 * 0 marks a countdown whose clock has not started yet.
	 */
	long lastTickTime;
	int remaining = 0;
	int totalSeconds = 0;

	/**
	 * Counts tick calls. Every 10 ticks the title marquee drops one character, and paging and
	 * scrolling wait until it passes 40.
	 */
	int scrollTicks;

	//背景图
	Image background;

	//音乐播放器
	static MidiPlayer sound;

	//大于0时允许恢复播放
	static int timeout;

	public SelectMenu (int width) {
		//强制最小宽度
		if (width < MIN_WIDTH) {
			width = MIN_WIDTH;
		}

		boxWidth = width;

		// Fits whole CJK characters into the inner width and centres them. Example: width 114 and
		// cjkCharWidth 12 give 90/12 = 7 characters, 84 pixels, so itemX = (114 - 84)/2 = 15.
		itemX = (boxWidth - 24) / cjkCharWidth;
		itemX = (boxWidth - itemX * cjkCharWidth) >> 1;

		entries = new MenuItem[MAX_VISIBLE];
		boxX = (screenWidth - boxWidth) >> 1;
	}

	public static void setSound (MidiPlayer player) {
		SelectMenu.sound = player;
	}

	public static void setTimeout (int timeout) {
		SelectMenu.timeout = timeout;
	}

	//设置标题
	public void setTitle (String title) {
		if (title != null) {
			this.title = title;
			titleLines = 1;

			// The 0x10 bit marks a title wider than the text area; paint tests titleLines > 1 and
			// then scrolls it as a marquee instead of centring it.
			if (TextUtil.measureWidth(title) > boxWidth - 24 - 4) {
				titleLines |= 0x10;
			}
		}

		//计算标题与选单行数
		if (titleLines > 0) {
			// Entries on one page plus the title row, prompt rows and progress row must fit in
			// MAX_ITEMS. Example: 5 entries, a title and 3 prompt rows give 5 > 8 - 4, so layout
			// shrinks the prompt.
			if ((paged? pageSize: count) > MAX_ITEMS - (1 + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0))) {
				//行数不够，需要重新计算
				layout();
			}
		}

		//计算尺寸
		boxHeight = fontHeight * ((paged? pageSize: count) + (titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0)) + 24;
		// The height just computed is fontHeight per row (entries, title, prompt, progress) plus a
		// 24-pixel border. Example: fontHeight 16, 4 entries, a title and 2 prompt rows give 16*7
		// + 24 = 136, centred vertically here.
		boxY = (screenHeight - boxHeight) >> 1;
	}

	//设置文本
	public void setText (String text) {
		if (text == null) {
			return;
		}

		//计算可容纳文字
		items = new String[1][];
		// Text is wrapped to the inner width (box minus 24) as a single page.
		items[0] = TextUtil.wrapText(text, boxWidth - 24);

		if (items == null) {
			return;
		}

		//检查卷轴
		if (items[0].length <= maxVisibleItems) {
			visibleItems = items[0].length;
			scrolling = false;
		} else {
			//计算滚动量
			visibleItems = maxVisibleItems;
			scrolling = true;
			scrollTicks = 0;
		}
		// A single text always clears multi-page mode left by setItems.
		multiPage = false;
		currentPage = 0;

		// With no prompt rows, the check is skipped, because layout reads items[0].
		if (visibleItems > 0) {
			if ((paged? pageSize: count) > MAX_ITEMS - ((titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0))) {
				//行数不够，需要重新计算
				layout();
			}
		}

		//计算尺寸
		boxHeight = fontHeight * ((paged? pageSize: count) + (titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0)) + 24;
		boxY = (screenHeight - boxHeight) >> 1;
	}

	//设置多页文本
	public void setItems (String[] texts) {
		if ((texts == null) || (texts.length <= 0)) {
			return;
		}

		// With more than one page, tick shows the pages in turn.
		if (texts.length > 1) {
			multiPage = true;
		}

		//计算第一页可容纳文字
		items = new String[texts.length][];
		for (int i = 0;i < texts.length;i ++) {
			items[i] = TextUtil.wrapText(texts[i], boxWidth - 24);
		}

		//检查卷轴
		if (items[0].length <= maxVisibleItems) {
			visibleItems = items[0].length;
			scrolling = false;
		} else {
			//计算滚动量
			visibleItems = maxVisibleItems;
			scrolling = true;
			scrollTicks = 0;
		}
		currentPage = 0;

		if (visibleItems > 0) {
			if ((paged? pageSize: count) > MAX_ITEMS - ((titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0))) {
				//行数不够，需要重新计算
				layout();
			}
		}

		//计算尺寸
		boxHeight = fontHeight * ((paged? pageSize: count) + (titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0)) + 24;
		boxY = (screenHeight - boxHeight) >> 1;
	}

	public void setBackground (Image background) {
		this.background = background;
	}

	public void addItem (int value, String label) {
		// Entries past MAX_VISIBLE are dropped, but the size is still recomputed.
		if (count < MAX_VISIBLE) {
			entries[count] = new MenuItem(value, label, true);
			count ++;
		}

		if (count > 0) {
			// With count capped at MAX_VISIBLE and pageSize starting equal to it, paging only
			// turns on after layout has lowered pageSize.
			if (count > pageSize) {
				paged = true;
			}

			//计算标题与选单行数
			if ((paged? pageSize: count) > MAX_ITEMS - ((titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0))) {
				//行数不够，需要重新计算
				layout();
			}
		}

		//计算尺寸
		boxHeight = fontHeight * ((paged? pageSize: count) + (titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0)) + 24;
		boxY = (screenHeight - boxHeight) >> 1;
	}

	public void addItem (int value, String label, int mark) {
		if (count < MAX_VISIBLE) {
			entries[count] = new MenuItem(value, label, true);
			// Same as the two-argument form, then passes mark to the new entry's setValue.
			entries[count].setValue(mark);
			count ++;
		}

		if (count > 0) {
			if (count > pageSize) {
				paged = true;
			}

			//计算标题与选单行数
			if ((paged? pageSize: count) > MAX_ITEMS - ((titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0))) {
				//行数不够，需要重新计算
				layout();
			}
		}

		//计算尺寸
		boxHeight = fontHeight * ((paged? pageSize: count) + (titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0)) + 24;
		boxY = (screenHeight - boxHeight) >> 1;
	}

	public void addItem (int value, String label, String hint) {
		if (count < MAX_VISIBLE) {
			entries[count] = new MenuItem(value, label, true);
			// Same as the two-argument form, then attaches hint to the new entry.
			entries[count].setHint(hint);
			count ++;
		}

		if (count > 0) {
			if (count > pageSize) {
				paged = true;
			}

			//计算标题与选单行数
			if ((paged? pageSize: count) > MAX_ITEMS - ((titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0))) {
				//行数不够，需要重新计算
				layout();
			}
		}

		//计算尺寸
		boxHeight = fontHeight * ((paged? pageSize: count) + (titleLines > 0? 1: 0) + visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0)) + 24;
		boxY = (screenHeight - boxHeight) >> 1;
	}

	public void setItemLabel (int idx, String label) {
		// Indexes outside the filled entries are ignored, as in the three setters below.
		if ((idx < 0) || (idx >= count)) { return; }
		entries[idx].label = label;
	}

	public void setItemAction (int idx, int value, String label) {
		if ((idx < 0) || (idx >= count)) { return; }
		entries[idx].label = label;
		entries[idx].action = value;
	}

	public void disableItem (int idx) {
		if ((idx < 0) || (idx >= count)) { return; }
		entries[idx].enabled = false;
	}

	public void enableItem (int idx) {
		if ((idx < 0) || (idx >= count)) { return; }
		entries[idx].enabled = true;
	}

	public void setSelected (int idx) {
		if ((idx >= 0) && (idx < count)) {
			selected = idx;
		}
	}

	public void setProgress (int percent) {
		// Read by paint as the bar's fill; in MODE_COUNTDOWN tick overwrites it each frame.
		progress = percent;
	}

	/**
	 * This restores maxVisibleItems and pageSize, which layout may have lowered. The background,
	 * scrollTicks and the static sound and timeout are kept.
	 */
	public void reset () {
		title = null;
		titleLines = 0;

		if (items != null) {
			for (int i = items.length - 1;i >= 0;i --) {
				if (items[i] != null) {
					for (int j = items[i].length - 1;j >= 0;j --) {
						items[i][j] = null;
					}
					items[i] = null;
				}
			}
		}
		maxVisibleItems = MAX_VISIBLE;
		items = null;
		scrolling = false;
		multiPage = false;
		currentPage = 0;
		scrollOffset = 0;
		visibleItems = 0;

		//清除所有项
		if (entries != null) {
			// Must run before count is zeroed, since the loop bound is count.
			for (int i = 0;i < count;i ++) {
				entries[i] = null;
			}
		}
		count = 0;
		selected = 0;
		pageSize = DEFAULT_PAGE_SIZE;
		topIndex = 0;
		paged = false;

		mode = MODE_NONE;
		progress = 0;
		onTimeoutAction = 0;
		lastTickTime = 0;
		remaining = 0;
		totalSeconds = 0;

		System.gc();
	}

	//向上移动，自动回卷
	public void moveUp () {
		// A selection of -1 means none, and the first move selects 0. The loop exits on an enabled
		// entry, or where it began when none is enabled.
		int prev = selected;
		if (selected != -1) {
			do {
				selected --;

				if (selected < 0) {
					// Stepping up from entry 0 wraps to the last entry.
					selected = count - 1;
				}

				//调整支持分页
				if (selected < topIndex) {
					// Stepping above the window slides it up one row. A wrap to the last entry
					// places it on the bottom row instead: count 5, pageSize 3, wrap to 4 gives
					// topIndex 2.
					topIndex --;
				} else if (selected >= topIndex + pageSize) {
					topIndex = (selected - pageSize) + 1;
				}
			} while (!entries[selected].enabled && selected != prev);
		} else {
			selected = 0;
		}

		// Each move may restart the sound player.
		notifyTimeout();
	}

	//向下移动，自动回卷
	public void moveDown () {
		int prev = selected;
		if (selected != -1) {
			do {
				selected ++;

				if (selected >= count) {
					selected = 0;
				}

				//调整支持分页
				if (selected >= topIndex + pageSize) {
					// Stepping past the window slides it down one row; a wrap to entry 0 resets
					// topIndex to 0.
					topIndex ++;
				} else {
					if (selected < topIndex) {
						topIndex = selected;
					}
				}
			} while (!entries[selected].enabled && selected != prev);
		} else {
			selected = 0;
		}

		notifyTimeout();
	}

	public void start (int mode, int seconds, int onTimeout) {
		this.mode = mode;

		//进度条模式需要额外一行
		if ((this.mode == MODE_COUNTDOWN) || (this.mode == MODE_CHOICE)) {
			//强制最小宽度
			if (boxWidth < 120) {
				// The progress bar painted is 110 pixels wide, so the box is widened to at least
				// 120 and recentred.
				boxWidth = 120;
				boxX = (screenWidth - boxWidth) >> 1;
			}

			if ((paged? pageSize: count) > MAX_ITEMS - ((titleLines > 0? 1: 0) + visibleItems + (((this.mode == MODE_COUNTDOWN) || (this.mode == MODE_CHOICE))? 1: 0))) {
				//行数不够，需要重新计算
				layout();
			}

			//计算尺寸
			boxHeight = fontHeight * ((paged? pageSize: count) + (titleLines > 0? 1: 0) + visibleItems + (((this.mode == MODE_COUNTDOWN) || (this.mode == MODE_CHOICE))? 1: 0)) + 24;
			boxY = (screenHeight - boxHeight) >> 1;
		}

		// With 0, MODE_TIMER takes its first second off on the first tick, and MODE_COUNTDOWN
		// starts its clock there.
		lastTickTime = 0;
		remaining = seconds;
		totalSeconds = seconds;

		progress = 0;

		// A negative onTimeout keeps the previous action.
		if (onTimeout >= 0) {
			onTimeoutAction = onTimeout;
		}
	}

	public void tick () {
		switch (mode) {
		case MODE_TIMER:
			if ((System.currentTimeMillis() - lastTickTime) >= 1000) {
				lastTickTime = System.currentTimeMillis();
				remaining --;

				//超时，发出命令
				if (remaining < 0) {
					postEvent(Event.TYPE_COMMAND, onTimeoutAction);
				}
			}
			break;
		case MODE_COUNTDOWN:
			// The first countdown tick only starts the clock, leaving progress at 0.
			if (lastTickTime == 0) {
				lastTickTime = System.currentTimeMillis();
				break;
			}

			//更新剩余时间窗百分比
			progress = (int)((totalSeconds - remaining) * 1000 + (System.currentTimeMillis() - lastTickTime)) / totalSeconds / 10;

			if ((System.currentTimeMillis() - lastTickTime) >= 1000) {
				lastTickTime = System.currentTimeMillis();
				remaining --;

				//超时，发出命令
				if (remaining <= 0) {
					postEvent(Event.TYPE_COMMAND, onTimeoutAction);
				}
			}
			break;
		}

		// Scrolling and page turns wait until scrollTicks passes 40; resetting it on a page turn
		// restarts that pause for the new page.
		if (scrollTicks > 40) {
			if (scrolling) {
				//更新卷轴偏移
				scrollOffset --;

				//检查向下卷轴退出
				if (items != null) {
					// Once the text has scrolled past its full height, the next page is shown if
					// there are several. The offset then restarts at the box bottom so the text
					// rises back in, or at 0 for a page that fits. Example: fontHeight 16 and 5
					// rows give 79.
					if ((items[currentPage] != null) && ((2 - scrollOffset) > fontHeight * items[currentPage].length)) {
						//检查多分页
						if (multiPage) {
							currentPage ++;
							// After the last page, display wraps back to the first.
							currentPage %= items.length;
							if (items[currentPage].length <= maxVisibleItems) {
								visibleItems = items[currentPage].length;
								scrolling = false;
							} else {
								//计算滚动量
								visibleItems = maxVisibleItems;
								scrolling = true;
							}
							scrollTicks = 0;
						}

						//以提示底边向上卷轴进入
						scrollOffset = scrolling ? fontHeight * maxVisibleItems - 1 : 0;
					}
				}
			} else {
				// A page that fits is shown for the pause and then replaced by the next one.
				if (multiPage) {
					currentPage ++;
					currentPage %= items.length;
					if (items[currentPage].length <= maxVisibleItems) {
						visibleItems = items[currentPage].length;
						scrolling = false;
					} else {
						//计算滚动量
						visibleItems = maxVisibleItems;
						scrolling = true;
					}
					scrollTicks = 0;
				}
			}
		}

		scrollTicks ++;
	}

	public boolean handleEvent (Event e) {
		switch (e.type) {
		case Event.TYPE_KEY:
			// In MODE_TIMER keys do not navigate; any key posts the timeout action at once.
			if (mode == MODE_TIMER) {
				//屏蔽直接操作
				postEvent(Event.TYPE_COMMAND, onTimeoutAction);
				return true;
			}
			switch (e.arg) {
			case KEY_UP:
			case KEY_NUM2:
				if (count > 0) {
					moveUp();
				}
				break;
			case KEY_FIRE:
			case KEY_NUM5:
				// Fire posts the selected entry's action with the entry as data, and does nothing
				// on a disabled entry.
				if ((selected >= 0) && (selected < count)) {
					//生成命令，ID取自菜单项值
					if (entries[selected].enabled) {
						postEventWithData(Event.TYPE_COMMAND, entries[selected].action, entries[selected]);
						notifyTimeout();
					}
				}
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				if (count > 0) {
					moveDown();
				}
				break;
			}
			// Every key event is consumed, including keys with no case here.
			return true;
		case Event.TYPE_SOFTKEY:
			if (mode == MODE_TIMER) {
				//屏蔽直接操作
				postEvent(Event.TYPE_COMMAND, onTimeoutAction);
				return true;
			}
			// Without a left command, the left softkey acts like fire on the selected entry.
			if (e.arg == Event.SOFTKEY_LEFT) {
				if (leftCommand >= 0) {
					postEvent(Event.TYPE_COMMAND, leftCommand);
				} else {
					if ((selected >= 0) && (selected < count) && entries[selected].enabled) {
						//生成命令，ID取自菜单项值
						postEventWithData(Event.TYPE_COMMAND, entries[selected].action, entries[selected]);
						notifyTimeout();
					}
				}
			} else if (e.arg == Event.SOFTKEY_RIGHT) {
				if (rightCommand >= 0) {
					postEvent(Event.TYPE_COMMAND, rightCommand);
				}
			}
			return true;
		}
		// Other event types are passed on as unhandled.
		return false;
	}

	public void paint (Graphics g) {
		if (background == null) {
			g.setColor(0xcccccc);
			// Without an image, a grey line is drawn on every odd pixel row: y = 2i + 1 for i from
			// screenHeight/2 down to 0.
			for (int i = screenHeight >> 1;i >= 0;i --) {
				g.drawLine(0, (i << 1) + 1, screenWidth, (i << 1) + 1);
			}
		} else {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		//菜单背景
		UiDraw.drawRaisedBox(g, boxX, boxY, boxWidth, boxHeight, bgColor);

		//标题
		if (titleLines > 0x01) {
			//字符逐个向左卷轴。不需要缓冲缩进
			if (title != null) {
				g.setColor(TEXT_COLOR);

				int cx = g.getClipX();
				int cy = g.getClipY();
				int cw = g.getClipWidth();
				int ch = g.getClipHeight();

				// The clip keeps the marquee inside the title row, inset 16 pixels on the left and
				// 12 on the right.
				g.setClip(boxX + 12 + 4, boxY + 12, boxWidth - 24 - 8, fontHeight);

				//当前剩余字符
				g.drawString(title.substring((scrollTicks / 10) % (title.length() + 1)), boxX + 12 + 4, boxY + 12 + textBaseline, Graphics.TOP | Graphics.LEFT);
				g.setClip(cx, cy, cw, ch);
			}
		} else if (titleLines > 0x00) {
			if (title != null) {
				g.setColor(TEXT_COLOR);
				g.drawString(title, boxX + (boxWidth >> 1), boxY + 12 + textBaseline, Graphics.TOP | Graphics.HCENTER);
			}
		}

		//菜单提示
		if ((items != null) && (visibleItems > 0)) {
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			// All lines of the page are drawn, and this clip of visibleItems rows hides those
			// scrolled outside it.
			g.setClip(boxX, boxY + 12 + (titleLines > 0?fontHeight: 0), boxWidth, fontHeight * visibleItems - 1);

			g.setColor(HIGHLIGHT_COLOR);
			for (int i = items[currentPage].length - 1;i >= 0;i --) {
				if (items[currentPage][i] != null) {
					//分别计算起行位置
					g.drawString(items[currentPage][i], boxX + itemX, boxY + 12 + (titleLines > 0?fontHeight: 0) + i * fontHeight + textBaseline + scrollOffset, Graphics.TOP | Graphics.LEFT);
				}
			}

			g.setClip(cx, cy, cw, ch);
		}

		//等待倒计时模式
		if ((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE)) {
			// The bar sits in the row below the prompt, centred vertically as a 10-pixel-high
			// strip.
			UiDraw.drawPlaceholder(g, boxX + ((boxWidth - 110) >> 1), boxY + 12 + (titleLines > 0? fontHeight: 0) + (visibleItems * fontHeight) + ((fontHeight - 10) >> 1), 110, 10, progress);
		}

		//游标
		if ((selected >= 0) && (selected < count)) {
			// The highlight is drawn before the labels so they land on top of it, in the row of
			// selected - topIndex below the title, prompt and progress rows.
			UiDraw.fillRect(g, boxX + 3, boxY + 12 + (titleLines > 0? fontHeight: 0) + (visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0)) * fontHeight + (selected - topIndex) * fontHeight, boxWidth - 6, fontHeight);
		}

		//菜单项
		for (int i = topIndex;i < (paged? topIndex + pageSize: count);i ++) {
			if (entries[i].enabled) {
				g.setColor(WHITE);
			} else {
				// Disabled entries are drawn in grey.
				g.setColor(0x888888);
			}

			g.drawString(entries[i].label, boxX + (boxWidth >> 1), boxY + 12 + (titleLines > 0? fontHeight: 0) + (visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0)) * fontHeight + (i - topIndex) * fontHeight + textBaseline, Graphics.TOP | Graphics.HCENTER);
		}

		//分页指示条
		if (paged && (count > 0) && selected < count - 1) {
			int shade = (255 * (selected) / count);
			UiDraw.drawArrow(g, boxX + (boxWidth >> 1), boxY + 12 + (titleLines > 0? fontHeight: 0) + (fontHeight * (paged? pageSize: count)) + (visibleItems + (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0)) * fontHeight, UiDraw.TYPE_DOWN, (shade << 16) | (shade << 8) | shade);
		}

		//软按键
		paintSoftkeys(g);

		//动画
		tick();
	}

	//尝试唤醒播放器
	public void notifyTimeout () {
		// This starts the player only when timeout > 0, a sound is set, and it is not already
		// playing.
		if ((SelectMenu.timeout > 0) && (sound != null)) {
			if (!sound.isPlaying()) {
				sound.start();
			}
		}
	}

	public void release () {
		items = null;
		// Unlike reset, count and the other fields keep their values.
		entries = null;

		background = null;
		System.gc();
	}

	//编排页面布局：在提示文本与菜单项之间分配可用行数
	void layout () {
		// Fixed rows: one for a title and one for a progress bar.
		int usedLines = (titleLines > 0? 1: 0);
		usedLines += (((mode == MODE_COUNTDOWN) || (mode == MODE_CHOICE))? 1: 0);

		// When entries alone overflow, the prompt is cut to half the free rows (at least 1) and
		// entries take what is left.
		if ((paged? pageSize: count) > MAX_ITEMS - usedLines) {
			//解决提示与选单的共存
			if (visibleItems > (MAX_ITEMS - usedLines) >> 1) {
				maxVisibleItems = (MAX_ITEMS - usedLines) >> 1;
				if (maxVisibleItems <= 0) {
					maxVisibleItems = 1;
				}

				//检查卷轴
				if (items[0].length <= maxVisibleItems) {
					visibleItems = items[0].length;
					scrolling = false;
				} else {
					//计算滚动量
					visibleItems = maxVisibleItems;
					scrolling = true;
					scrollTicks = 0;
				}
			}

			// The entries page gets every row not used by the title, progress bar or prompt.
			pageSize = MAX_ITEMS - usedLines - visibleItems;
			if (count > pageSize) {
				paged = true;
			}
		} else {
			// Otherwise, if entries leave no prompt row, the page is cut to half the free rows, at
			// least 2. Example: title only and 5 entries give 5 > 6, which is false, so pageSize
			// stays.
			if ((paged? pageSize: count) > MAX_ITEMS - usedLines - 1) { //包含一行提示空间
				//需要计算分页
				pageSize = (MAX_ITEMS - usedLines) >> 1;
				if (pageSize <= 2) {
					pageSize = 2;
				}

				if (count > pageSize) {
					paged = true;
				}
			}

			//解决提示与选单的共存
			maxVisibleItems = MAX_ITEMS - usedLines - (paged? pageSize: count);
			// At least one prompt row is kept even when the entries fill the box.
			if (maxVisibleItems <= 0) {
				maxVisibleItems = 1;
			}

			//检查卷轴
			if (items[0].length <= maxVisibleItems) {
				visibleItems = items[0].length;
				scrolling = false;
			} else {
				//计算滚动量
				visibleItems = maxVisibleItems;
				scrolling = true;
				scrollTicks = 0;
			}
		}
	}
}
