/*
 * Integer command codes carried as the argument of command events, in three ranges: 0x80 to 0x86,
 * 0x200 to 0x206 for the main menu and its dialogs, and 0x400 to 0x411 for play. The ranges don't
 * overlap, so a single switch over an event argument can tell any two codes apart.
 */
package game;

public class KeyCodes
{
    // Commands GameCanvas dispatches
    public static final short ACTION_UP = 0x80;
    /**
     * CMD_QUIT is the exit dialog's choice in GameScreen, and CMD_OPEN_SCREEN travels with an
     * Integer that selects the screen.
     */
    public static final short CMD_CLOSE = 0x81;
    public static final short CMD_CLOSE_ALT = 0x82;
    public static final short CMD_QUIT = 0x83;
    public static final short CMD_MAIN_MENU = 0x84;
    public static final short CMD_OPEN_SCREEN = 0x85;
    public static final short CMD_REOPEN_SCREEN = 0x86;

    // Menu command codes
    public static final int CMD_RESUME = 0x200;           // 512
    /**
     * GameScreen.handleEvent handles 0x201 to 0x206 and returns false for other command codes.
     */
    public static final int CMD_ABOUT = 0x201;            // 513
    public static final int CMD_HELP = 0x202;             // 514
    public static final int CMD_CANCEL = 0x203;           // 515
    public static final int CMD_CONFIRM = 0x204;          // 516
    public static final int CMD_TOGGLE_VIBRATE = 0x205;   // 517
    public static final int CMD_TOGGLE_SOUND = 0x206;     // 518

    // Play screen commands
    static final int CODE_1024 = 0x400;
    static final int CMD_PAUSE = 0x401;
    static final int CMD_RETURN_TO_GAME = 0x402;
    static final int CMD_PLAY_TOGGLE_VIBRATE = 0x403;
    static final int CMD_PLAY_TOGGLE_SOUND = 0x404;
    static final int CODE_1029 = 0x405;
    static final int CMD_CLOSE_HELP = 0x406;
    static final int CODE_1031 = 0x407;
    static final int CMD_RETRY_LEVEL = 0x408;
    static final int CMD_PLAY_HELP = 0x409;
    static final int CMD_CLOSE_SUB_SCREEN = 0x40a;
    static final int CMD_NEXT_LEVEL = 0x40b;
    static final int CODE_1036 = 0x40c;
    static final int CMD_RETRY_LEVEL_ALT = 0x40d;
    static final int CODE_1038 = 0x40e;
    static final int CODE_1039 = 0x40f;
    static final int CODE_1040 = 0x410;
    static final int CMD_SHOW_SCORES = 0x411;

}
