/*
 * Builds and draws a centered pop-up list of up to MAX_ITEMS items with an optional title, and
 * turns key events into command events. Each add or title call recomputes the box height, width
 * and centered position, so the box grows to fit the widest label seen. Once the rows exceed what
 * fits (nine, or eight with a title), scrolling turns on and only visibleRows rows are drawn,
 * starting at scrollTop. Selection moves wrap around and skip disabled items, and a MidiPlayer
 * shared by all menus plays on moves and choices.
 */
package ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu extends Widget
{
	public static final byte MAX_VISIBLE=9;
	public static final byte MAX_ITEMS=10;
	public static final int COLOR_ENABLED=0xffffff, COLOR_TITLE=0xfc6204,
		COLOR_DISABLED=0x888844;
	public MenuItem[] items;
	public String title;
	public boolean hasTitle;
	public int selected=0, scrollTop=0;
	/**
	 * Rows drawn while scrolling; the add and title methods lower it to MAX_VISIBLE-1 when a title
	 * takes the top row.
	 */
	int visibleRows=MAX_VISIBLE;
	Image background;
	public boolean scrolling;
	public byte count;
	/**
	 * Shared by every menu; setSoundVolume calls it without a null check, so setSound must come
	 * first.
	 */
	static MidiPlayer sound;
	public Menu()
	{
		items=new MenuItem[MAX_ITEMS];
	}
	public static void setSound(MidiPlayer player)
	{
		sound=player;
	}
	public static void setSoundVolume(int level)
	{
		// Volume is level*100/3, so 3 gives 100.
		sound.setVolume(level*100/3);
	}
	public void setTitle(String title)
	{
		this.title=title;
		hasTitle=true;
		// Example: nine items plus a title exceed 9-1=8, so visibleRows becomes 8 and scrolling
		// turns on.
		if(count>(MAX_VISIBLE-((hasTitle)?1:0))){
			visibleRows=MAX_VISIBLE-((hasTitle)?1:0);
			scrolling=true;
		}
		// One titleHeight per row plus PADDING above and below; three items with a title give four
		// rows.
		boxHeight=titleHeight*(scrolling?visibleRows:count+((hasTitle)?1:0))+(PADDING<<1);
		int width=TextUtil.measureWidth(title)+(PADDING*3);
		// Width only grows, so a later shorter label never narrows the box.
		boxWidth=(width>boxWidth)?width:boxWidth;
		boxX=(screenWidth-boxWidth)>>1;
		boxY=(screenHeight-boxHeight)>>1;
	}
	public void setBackground(Image image)
	{
		background=image;
	}
	public void addItem(int action, String label)
	{
		// Past MAX_ITEMS the item is not stored, but the box is still resized using the label's
		// width.
		if(count<MAX_ITEMS){
			items[count]=new MenuItem(action, label, true);
			count++;
		}
		if(count>(MAX_VISIBLE-((hasTitle)?1:0))){
			visibleRows=MAX_VISIBLE-((hasTitle)?1:0);
			scrolling=true;
		}
		boxHeight=titleHeight*(scrolling?visibleRows:count+((hasTitle)?1:0))+(PADDING<<1);
		int width=TextUtil.measureWidth(label)+(PADDING*3);
		boxWidth=(width>boxWidth)?width:boxWidth;
		boxX=(screenWidth-boxWidth)>>1;
		boxY=(screenHeight-boxHeight)>>1;
	}

	/**
	 * Like addItem, but also stores a value and, when given, a hint on the new item.
	 */
	public void addItemWithValue(int action, String label, int value, String hint)
	{
		if(count<MAX_ITEMS){
			items[count]=new MenuItem(action, label, true);
			items[count].setValue(value);
			if(hint!=null) items[count].setHint(hint);
			count++;
		}
		if(count>(MAX_VISIBLE-((hasTitle)?1:0))){
			visibleRows=MAX_VISIBLE-((hasTitle)?1:0);
			scrolling=true;
		}
		boxHeight=titleHeight*(scrolling?visibleRows:count+((hasTitle)?1:0))+(PADDING<<1);
		int width=TextUtil.measureWidth(label)+(PADDING*3);
		boxWidth=(width>boxWidth)?width:boxWidth;
		boxX=(screenWidth-boxWidth)>>1;
		boxY=(screenHeight-boxHeight)>>1;
	}
	
	public void setItemLabel(int itemIdx, String label)
	{
		// Indices outside 0..count-1 are ignored.
		if(itemIdx<0 || itemIdx>=count) return;
		items[itemIdx].label=label;
	}
	
	public void disableItem(int itemIndex)
	{
		if(itemIndex<0 || itemIndex>=count) return;
		items[itemIndex].enabled=false;
	}

	public void enableItem(int itemIndex)
	{
		if(itemIndex<0 || itemIndex>=count) return;
		items[itemIndex].enabled=true;
	}

	public void clear()
	{
		// The box size is kept; scrolling starts over with the new items.
		int i;
		for(i=0; i<count; i++){
			items[i]=null;
		}
		count=0;
		selected=0;
		scrollTop=0;
		scrolling=false;
		// The title string is kept, but with hasTitle false it is neither drawn nor counted as a
		// row.
		hasTitle=false;
		System.gc();
	}

	/**
	 * Skips disabled items; with none enabled the selection stops where it began.
	 */
	public void selectPrevious()
	{
		int prev=selected;
		// A selection of -1 means none, and the first move selects item 0.
		if(selected!=-1){
			do{
				selected--;
				if(selected<0) selected=count-1;
				// Keeps the selection on screen; wrapping from 0 to the last of 10 items with 9
				// visible rows sets scrollTop to 1.
				if(selected<scrollTop)
					scrollTop--;
				else if(selected>=(scrollTop+visibleRows))
					scrollTop=selected-visibleRows+1;
			}while(!items[selected].enabled && selected!=prev); // skip disabled items
		}else{
			selected=0;
		}
	}
	
	public void selectNext()
	{
		int prev=selected;
		if(selected!=-1){
			do{
				selected++;
				if(selected>=count) selected=0;
				// Wrapping from the last item to 0 falls into the second branch and resets
				// scrollTop to 0.
				if(selected>=(scrollTop+visibleRows))
					scrollTop++;
				else if(selected<scrollTop)
					scrollTop=selected;
			}while(!items[selected].enabled && selected!=prev); // skip disabled items
		}else{
			selected=0;
		}
	}
	
	public boolean handleEvent(Event e)
	{
		// type 2: keys that move or choose the selection
		if(e.type==Event.TYPE_KEY){
			switch(e.arg){
			case KEY_NUM2:
			case KEY_UP:
				selectPrevious();
				playSound();
				break;
			case KEY_NUM8:
			case KEY_DOWN:
				selectNext();
				playSound();
				break;
			case KEY_NUM5:
			case KEY_FIRE:
				// Posts the item's action with the item itself as data, only for an in-range
				// enabled selection.
				if(selected>=0 && selected<count && items[selected].enabled){
					postEventWithData(Event.TYPE_COMMAND,
						items[selected].action, items[selected]);
					playSound();
				}
				break;
			}
			// Every key event is consumed, matched or not; other event types return false so they
			// can go elsewhere.
			return true;
		// type 4: keys that post the left or right command
		}else if(e.type==Event.TYPE_SOFTKEY){
			switch(e.arg){
			case Event.SOFTKEY_LEFT:
				// A set leftCommand wins; otherwise the left softkey chooses the selection like
				// fire, but plays no sound.
				if(leftCommand>=0)
					postEvent(Event.TYPE_COMMAND,leftCommand);
				else if(selected>=0 && selected<count && items[selected].enabled)
					postEventWithData(Event.TYPE_COMMAND,
						items[selected].action, items[selected]);
				break;
			case Event.SOFTKEY_RIGHT:
				if(rightCommand>=0)
					postEvent(Event.TYPE_COMMAND,rightCommand);
				break;
			}
			return true;
		}
		return false;
	}

	public void paint(Graphics g)
	{
		// Without a background, gray lines cover every odd y from 1 down the screen.
		if(background==null){
			g.setColor(0xcccccc);
			for(int i=(screenHeight>>1); i>=0 ; i--){
				g.drawLine(0, (i<<1)+1, screenWidth, (i<<1)+1);
			}
		}else{
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		UiDraw.drawRaisedBox(g, boxX, boxY, boxWidth, boxHeight, bgColor);
		if(hasTitle && title!=null){
			g.setColor(COLOR_TITLE);
			g.drawString(title, boxX+(boxWidth>>1), boxY+PADDING,
				Graphics.HCENTER | Graphics.TOP);
		}
		//paint selection
		if(selected>=0 && selected<count)
			UiDraw.fillRect(g, boxX+3,(titleHeight*(selected-scrollTop+(hasTitle?1:0)))+boxY+PADDING,
				boxWidth-6, titleHeight);
		//paint items
		for(int i=scrollTop; i<(scrolling?scrollTop+visibleRows:count); i++){
			// Row position is i-scrollTop, plus one row when a title occupies the top.
			if(items[i].enabled)
				g.setColor(COLOR_ENABLED);
			else
				g.setColor(COLOR_DISABLED);
			g.drawString(items[i].label, boxX+(boxWidth>>1),
				(titleHeight*(i-scrollTop+(hasTitle?1:0)))+boxY+PADDING+textBaseline,
				Graphics.HCENTER | Graphics.TOP);
		}
		//paint arrows
		if(scrolling && count>0){
			// The arrow sits below the last row until the last item is selected; its gray rises
			// with the selection, e.g. 5 of 10 gives 127.
			if(selected<count-1){
				int shade=selected*255/count;
				UiDraw.drawArrow(g, boxX+(boxWidth>>1),
					(titleHeight*((scrolling?visibleRows:count)+(hasTitle?1:0)))+boxY+PADDING,
					0, (shade<<16)|(shade<<8)|shade);
			}
		}
		paintSoftkeys(g);
	}
	public void playSound()
	{
		// Starting only when idle keeps quick key presses from restarting the sound.
		if(sound!=null && !sound.isPlaying())
			sound.start();
	}
	public void release()
	{
		// After release, items is null, so the menu cannot be used again.
		title=null;
		for(int i=items.length-1; i>=0; i--){
			items[i]=null;
		}
		items=null;
		background=null;
		System.gc();
	}
}
