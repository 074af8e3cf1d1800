/*
 * Holds one queued UI input as an integer type, an integer argument and an optional payload
 * object; BaseWidget.postEvent and postEventWithData append these to the shared BaseWidget.events
 * vector, from which widgets receive them through handleEvent.
 */
package ui;

public class Event {

	/**
	 * Direction and softkey codes 0 to 7; their values overlap the action codes below, so the same
	 * number means different things in each set.
	 */
	public static final byte EVENT_NONE = 0;
	public static final byte EVENT_UP = 1;
	public static final byte EVENT_DOWN = 2;
	public static final byte EVENT_LEFT = 3;
	public static final byte EVENT_RIGHT = 4;
	public static final byte EVENT_FIRE = 5;
	public static final byte EVENT_SOFT_LEFT = 6;
	public static final byte EVENT_SOFT_RIGHT = 7;

	public static final byte EVENT_PRESS = 0x01;
	public static final byte EVENT_RELEASE = 0x02;
	public static final byte EVENT_REPEAT = 0x03;
	public static final byte EVENT_TICK = 0x04;
	public static final byte EVENT_TOUCH = 0x05;
	public static final byte EVENT_DRAG = 0x06;
	public static final byte EVENT_CLICK = 0x07;
	public static final byte EVENT_HOLD = 0x08;
	public static final byte EVENT_SHOW = 0x09;
	public static final byte EVENT_HIDE = 0x0A;
	public static final byte EVENT_CANCEL = 0x0B;
	public static final byte EVENT_CONFIRM = 0x0C;
	public static final byte EVENT_BACK = 0x0D;
	public static final byte EVENT_TEXT = 0x0E;
	public static final byte EVENT_MENU = 0x0F;
	public static final byte EVENT_LONG = 0x10;
	public static final byte EVENT_RESIZE = 0x11;
	public static final byte EVENT_FOCUS = 0x12;
	public static final byte EVENT_BLUR = 0x13;
	public static final byte EVENT_LOAD = 0x14;

	/**
	 * Type codes for the type field; SOFTKEY_LEFT and SOFTKEY_RIGHT take 18 and 19, outside the 0
	 * to 7 direction range.
	 */
	public static final byte TYPE_KEY = 2;
	public static final byte TYPE_SOFTKEY = 4;
	public static final byte TYPE_COMMAND = 5;
	public static final byte SOFTKEY_LEFT = 18;
	public static final byte SOFTKEY_RIGHT = 19;

	public int arg;

	/**
	 * Stays null when the event is built with the two-argument constructor.
	 */
	public Object data;

	public int type;

	public Event(final int type, final int arg) {
		this.type = type;
		this.arg = arg;
	}

	public Event(final int type, final int arg, final Object data) {
		this.type = type;
		this.arg = arg;
		this.data = data;
	}

}
