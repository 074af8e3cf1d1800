/*
 * Runs one screen of a block puzzle: a 4-row by 6-column board whose blocks pack towards row 0,
 * and a player who walks beneath it, pulls the lowest block of a column, pushes it back to merge
 * it, and catches the drops that cleared blocks release. Each paint call draws the current mode
 * and then, unless a sub-screen such as the pause menu or help is open, advances one frame through
 * updateTimers, so game time runs only while painting and stops behind a sub-screen. Key and
 * command events from handleEvent only set flags and phase counters; updateGame, updateBlocks and
 * updateItems then step those phases one frame at a time over the shared cells, gridSprites and
 * effectGrid arrays, which must stay aligned index for index. A level ends with setEndState, which
 * starts finishTimer; once the vanish effects settle, nextLevel switches to the preview mode,
 * which after 30 frames posts the command that starts the next level, shows the scores or returns
 * to the main menu.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.Azrael;
import ui.Event;
import ui.FrameSet;
import ui.Menu;
import ui.Sprite;
import ui.TextView;
import ui.UiDraw;
import ui.Util;
import ui.BaseWidget;

public class PlayScreen
  extends BaseWidget
{
  static final byte ROW_NONE = 0;
  static final byte ROW_ONE = 1;
  static final byte ROW_TWO = 2;
  static final byte STATE_ONE = 1;
  static final byte STATE_TWO = 2;
  static final byte STATE_THREE = 3;
  static final byte STATE_FOUR = 4;
  static final int FLAG_ZERO = 0;
  static final int FLAG_ZERO_ALT = 0;
  /**
   * Pixel offsets added to every board coordinate when blocks, drops and held sprites are placed
   * or drawn; updateShake and the needsDrop jitter in updateGame write the X offset.
   */
  int shakeOffsetX = 0;
  int shakeOffsetY = 0;
  static final byte TILE_12 = 12;
  static final byte TILE_7 = 7;
  static final byte TILE_3 = 3;
  static final byte TILE_22 = 22;
  static final byte TILE_24 = 24;
  static final byte TILE_30 = 30;
  static final byte LEVEL_STEP = 3;
  static final byte COLUMN_FIVE = 5;
  static final byte ROW_HEIGHT_25 = 25;
  static final byte ROW_HEIGHT_54 = 54;
  // Per cell: [0] state (0 idle, 1 vanishing, 2 gone, 3 rising, 4 dropping), [1] kind,
  // [2] group, [3] eaten count, [4]/[5] source row/col, [6] item, [7] sequence, [8] timer
  byte[][][] cells;
  private static final byte DIR_NONE = 0;
  private static final byte DIR_UP = 1;
  private static final byte DIR_DOWN = 2;
  private static final byte DIR_LEFT = 3;
  private static final byte DIR_RIGHT = 4;
  private static final byte KIND_FIVE = 5;
  private static final byte KIND_SIX = 6;
  private static final byte KIND_SEVEN = 7;
  private static final byte KIND_EIGHT = 8;
  private static final byte KIND_NINE = 9;
  private static final byte MODE_ZERO = 0;
  private static final byte MODE_ONE = 1;
  private static final byte MODE_TWO = 2;
  private static final byte MODE_THREE = 3;
  private static final byte MODE_FOUR = 4;
  private static final byte SCORE_LIMIT = 100;
  private static final byte SCORE_STEP = 10;
  private static final byte COUNT_THREE = 3;
  private static final byte COUNT_THREE_ALT = 3;
  private static final byte PHASE_ZERO = 0;
  private static final byte PHASE_ONE = 1;
  private static final byte PHASE_TWO = 2;
  private static final byte PHASE_THREE = 3;
  private static final byte PHASE_FIVE = 5;
  private static final byte DELAY_TWENTY = 20;
  private static final byte DELAY_FIFTY = 50;
  private static final byte SUB_ZERO = 0;
  private static final byte SUB_ONE = 1;
  private static final byte SUB_TWO = 2;
  private static final byte ITEM_ZERO = 0;
  private static final byte ITEM_ONE = 1;
  private static final byte ITEM_TWO = 2;
  private static final byte ITEM_THREE = 3;
  private static final byte SLOT_ZERO = 0;
  private static final byte SLOT_ONE = 1;
  private static final byte SLOT_TWO = 2;
  private static final byte SLOT_THREE = 3;
  private static final byte SLOT_FOUR = 4;
  private static final byte SLOT_FIVE = 5;
  private static final byte SLOT_SIX = 6;
  private static final byte SLOT_SEVEN = 7;
  private static final byte SLOT_EIGHT = 8;
  private static final byte SLOT_NINE = 9;
  private static final byte SLOT_TEN = 10;
  private static final byte SLOT_ELEVEN = 11;
  private static final byte SLOT_TWELVE = 12;
  private static final byte SLOT_THIRTEEN = 13;
  private static final byte SLOT_FOURTEEN = 14;
  private static final byte SLOT_FIFTEEN = 15;
  private static final byte CELL_EMPTY = 0;
  private static final byte CELL_NONE = -1;
  private static final byte CELL_ONE = 1;
  static final byte KEY_LEFT = -10;
  static final byte KEY_STEP = 10;
  static final byte KEY_DOWN = -36;
  static final byte KEY_LEFT_ALT = -10;
  static final byte KEY_UP = -18;
  static final byte KEY_SHIFT_NEG = -8;
  static final byte KEY_SHIFT = 8;
  static final byte KEY_FIRE_NEG = -15;
  static final byte SPEED_THREE = 3;
  static final byte SPEED_FIVE = 5;
  static final int TIME_LIMIT = 360000;
  static final int TIME_OFFSET = -2400000;
  
  /**
   * Cleared on every setState, so nothing queued in one mode survives into the next.
   */
  private Vector pendingEvents = new Vector();
  private int ticks;
  private int spare;
  private int lives;
  private Image backgroundImage;
  private Image frameImage;
  private Image levelImage;
  private FrameSet healthBar;
  private FrameSet scoreBar;
  private Image playerImage;
  private Image[] tileImages;
  private Image[] effectImages;
  private Image[] itemImages;
  private Image coinImage;
  private FrameSet gaugeSprite;
  private FrameSet hammerSprite;
  private Image previewImage;
  /**
   * One of MODE_PLAY, MODE_PREVIEW or MODE_EMPTY; paint, updateTimers and handleEvent each switch
   * on it to choose what to draw, step and accept.
   */
  private int state;
  /**
   * Ending chosen by setEndState: 1 when the level is cleared, 2 when it is lost, and 4 when the
   * level at index 11 or above is won; nextLevel and the preview branch of updateTimers act on it.
   */
  private int nextState;
  private int savedLevel;
  private static final int HUD_OFFSET = -10;
  private static final int HUD_STEP = 2;
  private static final int HUD_NEG = -2;
  private static final int HUD_ONE = 1;
  private boolean debugMode;
  private boolean bonusLevel;
  private int pauseTimer;
  private int pauseCount;
  /**
   * Indexed by level 0..11. For a normal level it is the score remaining must reach to win, e.g.
   * 500 at level 0; for a bonus level (index 3, 7 or 11) it is the number of pushes allowed, e.g.
   * 3 at level 3.
   */
  private int[] levelLimits = {
      500, 
      1000, 
      1500, 
      3, 
      3000, 
      4000, 
      5000, 
      5, 
      8000, 
      9000, 
      10000, 
      4 };
  /**
   * Only the first four values are read: offsets from the player position, giving a box from x-14
   * to x+14 and from y+150 to y+178 that is tested against the flying item and the drops.
   */
  private int[] playerHitBox = {
      -14, 
      150, 
      14, 
      178, 
      -14, 
      150, 
      14, 
      178 };
  /**
   * A 30 by 30 box measured from the flying item's position, used for the catch test in
   * updateItems.
   */
  private int[] flyingItemHitBox = {
      0, 
      0, 
      30, 
      30 };
  /**
   * One box per drop tag 0..2, as left, top, right, bottom offsets from the drop's position; the
   * bottom is 0, so each box sits above the drop's anchor point.
   */
  private int[][] itemBoxes = { { -8, -16, 8, 0 }, { -12, -23, 12, 0 },
      { -13, -32, 14, 0 } };
  private int standCol;
  private int aimRow;
  /**
   * 0 when standing; during a step it counts frames from -1 to -3 going left or 1 to 3 going
   * right, and updateItems ends the step when it reaches -4 or 4.
   */
  private int moveDir;
  private int totalScore;
  private boolean facingRight;
  private boolean fallingFlag;
  private boolean dropFlag;
  private boolean pullFlag;
  private boolean pushFlag;
  private boolean busyFlag;
  private boolean ateGhost;
  private boolean carryFlag;
  private boolean itemGot;
  private boolean goldGot;
  /**
   * Set when a block occupies the last row; the next idle drop then ends the game instead of
   * adding a row.
   */
  private boolean needsDrop;
  private int itemIndex;
  /**
   * In a normal level targetCount is the score to reach and remaining the score so far; in a bonus
   * level both start at the push allowance and remaining counts down.
   */
  private int targetCount;
  private int remaining;
  private byte heldKind;
  /**
   * Nine bytes with the layout of a cells entry, holding the block taken by pickUpBlock until
   * putBackBlock or a merge uses it.
   */
  private byte[] heldCell;
  private String levelText;
  private String scoreText;
  private Sprite player;
  private Sprite heldSprite;
  private Sprite[] tileSprites;
  /**
   * One sprite per cell, null for an empty cell; it moves together with the cells entry whenever a
   * block changes row.
   */
  private Sprite[][] gridSprites;
  private Sprite[] effectSprites;
  /**
   * Overlay effect per cell: the vanish effect for a clearing block or the glow of a block that
   * holds an item.
   */
  private Sprite[][] effectGrid;
  private Sprite[] itemTemplates;
  /**
   * Two slots for drops released by cleared blocks; a null slot is free and spawning code skips
   * filling when both are taken.
   */
  private Sprite[] itemSprites;
  private Sprite[] itemTypes;
  private Sprite flyingItem;
  private Sprite carriedItem;
  private Sprite carriedSprite;
  /**
   * The row of new blocks prepared for the next idle drop, one entry per column index, with their
   * sprites in savedSprites at the same index.
   */
  private Vector savedCells;
  private Vector savedSprites;
  private int level = 0;
  private int maxLevel = 3;
  private boolean soundOn;
  private boolean paused;
  private boolean gameOver;
  private int stepCount;
  private int stepTimer;
  private int scrollIndex;
  private static final byte TEXT_ZERO = 0;
  private static final byte TEXT_ONE = 1;
  /**
   * textSlots picks which textLines entry each of the two text areas shows; textStart and textEnd
   * bound the 21-character window revealed so far.
   */
  private byte[] textSlots = new byte[2];
  private int[] textStart = new int[2];
  private int[] textEnd = new int[2];
  private int textSpeedMode = 0;
  private int textX;
  private int textY;
  private String[] textLines = new String[1];
  private boolean menuShown;
  private int menuTimer;
  private int rowCount;
  private int colCount;
  private int fallTimer;
  private int dropTimer;
  private int frameCounter;
  private int shakeTimer;
  private int pushPhase;
  private int pullPhase;
  private int idleTimer;
  private int createTimer;
  private int finishTimer;
  private static final byte MODE_PLAY = 0;
  private static final byte MODE_PREVIEW = 1;
  private static final byte MODE_EMPTY = 2;
  private Azrael midlet;
  private BaseWidget subScreen;
  private Menu menuScreen;
  /**
   * One layout per bonus level, chosen by level / 4 (level 7 uses layout 1); each value is a block
   * kind with 0 for empty, listed from row 0 down, and the shorter second layout leaves the
   * remaining cells empty.
   */
  byte[][][] levelLayouts = {
      { { 1, 0, 2, 2, 0, 1 }, { 0, 0, 3, 3, 0, 0 }, { 0, 0, 2, 1, 0, 0 } },
      { { 1, 2, 2, 2, 0 }, { 0, 1, 0, 3, 0, 0 } },
      { { 1, 0, 2, 2, 0, 1 }, { 0, 0, 3, 3, 0, 0 }, { 0, 0, 2, 1, 0, 0 } } };

  /**
   * A GameCanvas.unlockLevel of zero or less turns on debugMode. setState(MODE_PLAY) opens
   * the screen directly in play.
   */
  public PlayScreen(Azrael midlet, boolean fresh)
  {
    this.midlet = midlet;
    if (GameCanvas.unlockLevel <= 0) {
      this.debugMode = true;
    }
    setState(MODE_PLAY);
  }

  /**
   * Returns the per-level play flags and timers to a fresh start. createTimer starts at 1000, so
   * the first item appears sooner than later ones: at level 0 after 200 frames, then every 1200.
   * standCol 5 is the last of the six columns, where startLevel places the player.
   */
  private void resetFlags()
  {
    this.shakeTimer = 0;
    this.shakeOffsetX = 0;
    this.shakeOffsetY = 0;
    this.idleTimer = 0;
    this.createTimer = 1000;
    this.standCol = 5;
    this.moveDir = 0;
    this.pauseTimer = 0;
    this.paused = false;
    this.gameOver = false;
    this.facingRight = false;
    this.fallingFlag = false;
    this.dropFlag = false;
    this.pullFlag = false;
    this.pushFlag = false;
    this.busyFlag = false;
    this.ateGhost = false;
    this.itemGot = false;
    this.goldGot = false;
    this.needsDrop = false;
  }

  /**
   * Takes GameCanvas.difficulty minus one as the level index, so difficulty 3 selects level 2.
   */
  public void initLevel()
  {
    this.level = (GameCanvas.difficulty - 1);
  }

  /**
   * The background is picked by level parity (suffix level % 2) and reloaded every call;
   * everything else loads only while frameImage is null, that is on the first call or after
   * releaseImages. Each FrameSet is cut into equal frames laid side by side, so scoreBar frame 3
   * starts at x 42 and is 14 wide. The System.gc calls let dropped images be freed before the next
   * group loads.
   */
  private void loadImages()
  {
    clearBackground();
    this.backgroundImage = null;
    System.gc();
    this.backgroundImage = 
      Util.loadImage("bk" + (this.level % 2));
    if (this.frameImage == null) {
      this.frameImage = Util.loadImage("fense");
      this.levelImage = Util.loadImage("lv");
      System.gc();
      this.healthBar = new FrameSet(Util.loadImage("gn"), 
        10);
      for (int i = 0; i < this.healthBar.frameCount; i++) {
        this.healthBar.addFrame(9 * i, 0, 9, 12);
      }
      this.scoreBar = new FrameSet(Util.loadImage("gf"), 
        10);
      for (int i = 0; i < this.scoreBar.frameCount; i++) {
        this.scoreBar.addFrame(14 * i, 0, 14, 20);
      }
      System.gc();
      this.tileImages = new Image[6];
      // Images are stored as pairs at index i*2+col; the tile sprites carry tags 0, 2 and 4, which
      // select the first image of each pair when drawn.
      for (int i = 0; i < 3; i++) {
        for (int col = 0; col < 2; col++) {
          this.tileImages[(i * 2 + col)] = 
            Util.loadImage("g" + i + col);
        }
      }
      this.effectImages = new Image[2];
      for (int i = 0; i < this.effectImages.length; i++) {
        this.effectImages[i] = 
          Util.loadImage("e" + i);
      }
      this.itemImages = new Image[3];
      for (int i = 0; i < this.itemImages.length; i++) {
        this.itemImages[i] = 
          Util.loadImage("b" + i);
      }
      this.coinImage = Util.loadImage("item");
      this.playerImage = Util.loadImage("azreal");
      System.gc();
      // Five 5 by 13 frames: drawStatus cycles frames 0..3 for a lit pip and uses frame 4 for an
      // unlit one.
      this.gaugeSprite = new FrameSet(Util.loadImage("ht"), 5);
      for (int i = 0; i < this.gaugeSprite.frameCount; i++) {
        this.gaugeSprite.addFrame(5 * i, 0, 5, 13);
      }
      this.hammerSprite = new FrameSet(Util.loadImage("blade"), 
        4);
      // Frames 0 and 2 are 19 by 25, frames 1 and 3 are 25 by 12; drawSprites draws 1 or 3 before
      // the board and 0 or 2 after it, depending on the facing.
      this.hammerSprite.addFrame(0, 0, 19, 25);
      this.hammerSprite.addFrame(19, 0, 25, 12);
      this.hammerSprite.addFrame(44, 0, 19, 25);
      this.hammerSprite.addFrame(19, 12, 25, 12);
    }
  }

  /**
   * Frees the play images, then loads the preview image whose suffix is 1 for nextState 1, 3 or 4,
   * 2 for nextState 2 and 0 for anything else.
   */
  private void loadBackground()
  {
    releaseImages();
    System.gc();
    this.previewImage = 
      Util.loadImage("gr" + (((this.nextState != 1) && (this.nextState != 3) &&
      (this.nextState != 4)) ? (this.nextState == 2 ? 2 : 0) : 1));
  }

  /**
   * Frees the play images and loads the preview image with suffix 0, used by MODE_EMPTY.
   */
  private void loadDefaultBackground()
  {
    releaseImages();
    this.previewImage = null;
    System.gc();
    this.previewImage = Util.loadImage("gr0");
  }

  private void clearBackground()
  {
    this.previewImage = null;
  }

  /**
   * Nulling frameImage is what makes the next loadImages reload the shared images, since that call
   * tests frameImage before loading them.
   */
  private void releaseImages()
  {
    this.backgroundImage = null;
    this.frameImage = null;
    this.levelImage = null;
    this.healthBar = null;
    this.scoreBar = null;
    if (this.tileImages != null) {
      for (int i = this.tileImages.length - 1; i >= 0; i--) {
        this.tileImages[i] = null;
      }
    }
    this.tileImages = null;
    this.playerImage = null;
    this.gaugeSprite = null;
  }

  private void releaseAll()
  {
    releaseImages();
    clearBackground();
    System.gc();
  }

  /**
   * Picks the end, win or lose music for 0, 1 or 2; any other value keeps the current track, and
   * playback is resumed in every case.
   */
  private void setNextState(int next)
  {
    switch (next) {
    case 0:
      GameCanvas.setMusic(GameCanvas.MUSIC_END);
      break;
    case 1:
      GameCanvas.setMusic(GameCanvas.MUSIC_WIN);
      break;
    case 2:
      GameCanvas.setMusic(GameCanvas.MUSIC_LOSE);
    }
    GameCanvas.resumeMusic();
  }

  /**
   * The open sub-screen sees each event first and keeps it if it returns true. Key, softkey and
   * type-1 events are reported as handled even when nothing acts on them, so they do not fall
   * through; only commands this screen does not know return false.
   */
  public boolean handleEvent(Event event)
  {
    if ((this.subScreen != null) && (this.subScreen.handleEvent(event))) {
      return true;
    }
    // In play, keys are ignored once finishTimer runs, so the player cannot act during the ending;
    // in preview they go to handleMenuKey.
    if (event.type == Event.TYPE_KEY) {
      if (this.subScreen == null) {
        switch (this.state) {
        case MODE_PLAY:
          if (this.finishTimer <= 0) {
            handleKey(event);
          }
          break;
        case MODE_PREVIEW:
          handleMenuKey(event);
        }
      }
      return true;
    }
    if (event.type == Event.TYPE_SOFTKEY) {
      if (this.subScreen == null) {
        // Soft keys turn into whatever commands were set with setLeftCommand and setRightCommand;
        // in play both are CMD_PAUSE. A value of -1 means no command.
        if (event.arg == Event.SOFTKEY_LEFT) {
          if (leftCommand != -1)
            BaseWidget.postEvent(Event.TYPE_COMMAND, this.leftCommand);
        }
        else if ((event.arg == Event.SOFTKEY_RIGHT) && 
          (rightCommand != -1)) {
          BaseWidget.postEvent(Event.TYPE_COMMAND, this.rightCommand);
        }
      }
      return true;
    }
    if (event.type == 1)
    {
      return true;
    }
    if (event.type == Event.TYPE_COMMAND) {
      switch (event.arg) {
      case KeyCodes.CMD_PAUSE:
        showMenu();
        break;
      case KeyCodes.CMD_RETURN_TO_GAME:
      case KeyCodes.CMD_CLOSE_HELP:
        if (GameCanvas.musicWasPlaying) {
          GameCanvas.resumeMusic();
        }
        closeSubScreen();
        break;
      case KeyCodes.CMD_PLAY_TOGGLE_VIBRATE:
        // vibrateMode flips between 0 and 1, and the menu label at index 3 is rebuilt from the new
        // value.
        GameCanvas.vibrateMode = 
          (GameCanvas.vibrateMode == 0 ? 1 : 0);
        this.menuScreen.setItemLabel(3, 
          "振动：[" + (GameCanvas.vibrateMode == 0 ? "关" : "开") + "]");
        break;
      case KeyCodes.CMD_PLAY_TOGGLE_SOUND:
        // soundMode flips between 0 and 3; switching it on also sets musicWasPlaying, so closing
        // the menu resumes the music.
        GameCanvas.soundMode = 
          ((GameCanvas.soundMode == 0) ? 3 : 0);
        if (GameCanvas.soundMode != 0)
          GameCanvas.musicWasPlaying = true;
        this.menuScreen.setItemLabel(2, 
          "音效：[" + (GameCanvas.soundMode == 0 ? "关" : "开") + "]");
        break;
      case KeyCodes.CMD_RETRY_LEVEL:
        // The level is restored from savedLevel and rebuilt; totalScore is not reset by setState,
        // so the score carries into the retry.
        this.level = this.savedLevel;
        setState(MODE_PLAY);
        GameCanvas.startTransitionOf(GameCanvas.TRANS_SLIDE);
        break;
      case KeyCodes.CMD_PLAY_HELP:
        TextView help = new TextView();
        help.setSize(BaseWidget.screenWidth, BaseWidget.screenHeight);
        help.setText("帮助");
        help.setStyle(4);
        // The help body is a length-prefixed resource read from /s and decoded as UTF-8; both soft
        // keys close it through CMD_CLOSE_HELP.
        help.setWrappedText(
          Util.decodeUtf8(Util.readPrefixedResource("/s", 0)));
        help.setRightCommand(KeyCodes.CMD_CLOSE_HELP, null);
        help.setLeftCommand(KeyCodes.CMD_CLOSE_HELP, null);
        setSubScreen(help);
        break;
      case KeyCodes.CMD_CLOSE_SUB_SCREEN:
        closeSubScreen();
        break;
      case KeyCodes.CMD_NEXT_LEVEL:
        // Advances to the next level and rebuilds it through setState(MODE_PLAY).
        this.level += 1;
        setState(MODE_PLAY);
        GameCanvas.startTransitionOf(GameCanvas.TRANS_SLIDE);
        break;
      case KeyCodes.CMD_RETRY_LEVEL_ALT:
        this.level = this.savedLevel;
        setState(MODE_PLAY);
        GameCanvas.startTransitionOf(GameCanvas.TRANS_SLIDE);
        break;
      default:
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Only starts actions by setting flags and phase counters; updateGame and updateItems then run
   * the phases frame by frame.
   */
  private boolean handleKey(Event event)
  {
    switch (event.arg) {
    case BaseWidget.KEY_NUM2:
    case BaseWidget.KEY_UP:
      // Up or 2 is accepted only while the player shows sequence 0 or 1 (standing) and no drop,
      // push or pull is under way.
      if (((this.player.getSequence() != 0) && 
        (this.player.getSequence() != 1)) || (this.dropFlag) || (this.pushFlag) || 
        (this.busyFlag)) {
        break;
      }
      // With pullFlag set a block is held, so up pushes it back into the column.
      if (this.pullFlag)
      {
        this.aimRow = -1;
        // Finds the lowest idle block in the column, scanning from the last row towards row 0;
        // blocks that are dropping, rising or vanishing are passed over.
        for (int row = this.rowCount - 1; row >= 0; row--) {
          if ((this.cells[row][this.standCol][1] != 0) && 
            (this.cells[row][this.standCol][0] == 0)) {
            this.aimRow = row;
            break;
          }
        }
        int shift = 0;
        if (this.aimRow >= 0) {
          if (this.aimRow < this.rowCount - 1) {
            this.pushFlag = true;
            // Recovers the block kind 1..3 from the held sprite's tag 0, 2 or 4 set in loadAssets.
            int kind = 1 + (this.heldSprite.tag >> 1);
            // A held block merges (shift 1) only into a block exactly one kind larger, 1 into 2 or
            // 2 into 3; otherwise it goes into the empty cell just below. Example: held kind 1
            // under a kind 2 block at row 1 keeps aimRow 1 and sets ateGhost, while held kind 3
            // always moves to the row below.
            if (kind == 3) {
              this.aimRow += 1;
              shift = 0;
            }
            else if (kind == 2) {
              if (this.cells[this.aimRow][this.standCol][1] == 3) {
                shift = 1;
              } else {
                this.aimRow += 1;
                shift = 0;
              }
            }
            else if (kind == 1) {
              if (this.cells[this.aimRow][this.standCol][1] == 2) {
                shift = 1;
              } else {
                this.aimRow += 1;
                shift = 0;
              }
            }
          } else if (this.aimRow == this.rowCount - 1) {
            this.aimRow = -1;
            break;
          }
        } else {
          // An empty column takes the block at row 0.
          this.aimRow = 0;
          this.pushFlag = true;
          shift = 0;
        }
        if (shift != 0) {
          this.pullFlag = false;
          this.ateGhost = true;
          this.pushPhase = 1;
        } else {
          this.pullFlag = false;
          this.ateGhost = false;
          this.pushPhase = 1;
        }
        // In a bonus level each push uses up one allowed move; when none is left the level ends as
        // a loss (ending 2).
        if (this.bonusLevel) {
          this.remaining -= 1;
          if (this.remaining <= 0) {
            this.finishTimer = 1;
            setEndState(2);
          }
        }
      }
      else {
        // Without a held block, up first tries to hit a drop falling in this column and falls back
        // to pulling a block.
        boolean hit = false;
        for (int slot = 0; slot < this.itemSprites.length; slot++) {
          if (this.itemSprites[slot] == null) continue;
          // Drops spawn 12 px right of the cell origin at 25+24*col, so subtracting 37 and
          // dividing by 24 yields their column: x 85 gives column 2.
          if ((this.itemSprites[slot].posX - 
            (this.shakeOffsetX + 25 + 12)) / 24 != 
            this.standCol)
            continue;
          // Simulates four frames of the drop's fall with the same gravity as updateItems and
          // takes the row it will reach. Example: posY 100 and speed -10 give 90, 82, 76 and 72,
          // and (72-69)/30 is row 0.
          int simY = this.itemSprites[slot].posY;
          int simSpeed = this.itemSprites[slot].speedY;
          // Predict where the falling item will be a few frames ahead
          for (int step = 0; step < 4; step++) {
            simY += simSpeed;
            simSpeed += 2;
          }
          int row = 
            (simY - (this.shakeOffsetY + 54 + 15)) / 30;
          // A drop that will be above or below the board cannot be hit.
          if ((row < 0) || (row >= this.rowCount)) continue;
          this.itemIndex = slot;
          this.aimRow = row;
          hit = true;
          this.goldGot = true;
          break;
        }
        // A hit starts the pull phases on the drop instead of a block; goldGot tells updateGame to
        // move and score the drop and updateItems to stop moving it.
        if (hit) {
          this.busyFlag = true;
          this.pullPhase = 1;
          System.out.println(
            "collision : aim_row=" + this.aimRow + "; stand_col=" + this.standCol);
          // Pull animations are 4..7 facing left and 8..11 facing right, one per row counted from
          // the bottom: aimRow 3 adds 0 and aimRow 0 adds 3, so facing right at row 1 plays
          // sequence 10.
          this.player.setSequence(
            (this.facingRight ? 8 : 4) + (3 - this.aimRow), true);

          break;
        }
        // No block can be pulled while cleared blocks are still vanishing or rising.
        if (this.fallingFlag) {
          break;
        }
        this.aimRow = -1;
        for (int row = this.rowCount - 1; row >= 0; row--) {
          if (this.cells[row][this.standCol][1] != 0) {
            this.aimRow = row;
            break;
          }
        }
        System.out.println(
          "pull : aim_row=" + this.aimRow + ", stand_col=" + this.standCol);
        // Only an idle block can be pulled; pickUpBlock then moves its cell data into heldCell and
        // empties the cell.
        if ((this.aimRow >= 0) && 
          (this.cells[this.aimRow][this.standCol][0] == 0)) {
          this.pullFlag = true;
          this.busyFlag = true;
          this.pullPhase = 1;
          this.player.setSequence(
            (this.facingRight ? 8 : 4) + (3 - this.aimRow), true);
          pickUpBlock(this.aimRow, this.standCol);
        }
      }

      break;
    case 5:
    case 15:
      // Starts a one-column step left unless a step is running or the player is already in column
      // 0; updateItems completes it over three frames.
      if ((this.moveDir != 0) || (this.standCol <= 0)) break;
      this.facingRight = false;
      this.moveDir = -1;
      this.player.setSequence(2, true);
      break;
    case 7:
    case 16:
      // The matching step right, refused in the last column.
      if (this.moveDir != 0) break;
      if (this.standCol >= this.colCount - 1) break;
      this.facingRight = true;
      this.moveDir = 1;
      this.player.setSequence(3, true);
      break;
    case BaseWidget.KEY_NUM5:
    case BaseWidget.KEY_FIRE:
      // Only a carried item with tag 1 or 2 can be used, and not while a push is under way.
      if ((this.pushFlag) || (this.carriedItem == null) || 
        ((this.carriedItem.tag != 1) && (this.carriedItem.tag != 2))) break;
      // The carried item is used up here; its effect runs through the push phases with carryFlag
      // set, on a fresh copy of itemTypes[3] for tag 1 or itemTypes[0] for tag 2, both of which
      // carry the same tag as the item.
      this.pushFlag = true;
      this.pushPhase = 1;
      this.carryFlag = true;
      this.carriedSprite = this.itemTypes[(
        this.carriedItem.tag == 1 ? 3 : 
        this.carriedItem.tag == 2 ? 0 : 
        0)].copy();

      this.carriedItem = null;
    }

    return true;
  }

  /**
   * Swallows every key in preview mode, which only waits for menuTimer.
   */
  private boolean handleMenuKey(Event event)
  {
    return true;
  }

  /**
   * Pages through the string in textSlots[idx] in windows of 21 characters. A call first completes
   * the current window if it is still being revealed; a complete window moves on to the next, and
   * once the whole string is shown the call returns true. Example with 30 characters: end becomes
   * 21, then start and end become 21, then end becomes 30, and the fourth call returns true.
   */
  private boolean scrollText(int idx)
  {
    int length = this.textLines[this.textSlots[idx]].length();
    if ((this.textStart[idx] + 21 >= length) && (this.textEnd[idx] != length)) {
      this.textEnd[idx] = length;
    }
    else if ((this.textStart[idx] + 21 < length) && 
      (this.textEnd[idx] != this.textStart[idx] + 21)) {
      this.textEnd[idx] = (this.textStart[idx] + 21);
    }
    else {
      if (this.textEnd[idx] == length) {
        return true;
      }
      if ((this.textEnd[idx] != length) && 
        (this.textEnd[idx] == this.textStart[idx] + 21)) {
        this.textStart[idx] += 21;
        this.textEnd[idx] = this.textStart[idx];
      }
    }
    return false;
  }

  /**
   * Reveals one more character of the window: every third frame in mode 0, every frame in mode 1,
   * none in other modes. The result is capped both at the string length and at the 21-character
   * window.
   */
  private void advanceText(int idx)
  {
    if ((this.textEnd[idx] != this.textLines[this.textSlots[idx]].length()) && 
      (this.textEnd[idx] != this.textStart[idx] + 21)) {
      if (this.textSpeedMode == 0) {
        if (this.frameCounter % 3 == 0)
          this.textEnd[idx] += 1;
      }
      else if (this.textSpeedMode == 1) {
        this.textEnd[idx] += 1;
      }
      if (this.textEnd[idx] > this.textLines[this.textSlots[idx]].length()) {
        this.textEnd[idx] = this.textLines[this.textSlots[idx]].length();
      }
      if (this.textEnd[idx] > this.textStart[idx] + 21)
        this.textEnd[idx] = (this.textStart[idx] + 21);
    }
  }

  /**
   * Draws the revealed part of the window as lines of 7 characters, so a full window takes three
   * lines. lineCount rounds up: 10 revealed characters give (10+6)/7 = 2 lines, the second holding
   * characters 7..9. A 12 by 20 box is filled just past the last visible character, its x found
   * from that line's character count times BaseWidget.cjkCharWidth.
   */
  private void drawText(Graphics graphics, int idx)
  {
    int lineCount = 
      (this.textEnd[idx] + 7 - 1 - this.textStart[idx]) / 7;
    for (int line = 0; line < lineCount; line++) {
      int lineEnd = this.textStart[idx] + 7 * (line + 1);
      int lineStart = lineEnd - 7;
      int clipEnd = lineEnd > this.textEnd[idx] ? this.textEnd[idx] : lineEnd;
      graphics.setColor(16765952);
      graphics.drawString(
        this.textLines[this.textSlots[idx]].substring(
        lineStart, 
        clipEnd), 
        this.textX, 
        this.textY + BaseWidget.titleHeight * line + BaseWidget.textBaseline, 
        Graphics.TOP | Graphics.LEFT);

      if (line == lineCount - 1) {
        graphics.setColor(16777215);
        graphics.fillRect(this.textX + (clipEnd - lineStart) * BaseWidget.cjkCharWidth + 4, 
          this.textY + BaseWidget.titleHeight * (lineCount - 1) + 2, 
          12, 20);
      }
    }
  }

  /**
   * Advances one frame: play runs updateGame and preview counts menuTimer. frameCounter grows in
   * every mode and drives the gauge animation and the bonus hint timing.
   */
  private void updateTimers()
  {
    if (this.paused);
    switch (this.state) {
    case MODE_PLAY:
      updateGame();
      break;
    case MODE_PREVIEW:
      if (this.menuShown) {
        this.menuTimer += 1;
        // After 30 frames of preview the result for nextState is posted. CMD_NEXT_LEVEL advances
        // the level.
        if (this.menuTimer > 30)
          switch (this.nextState) {
          case 1:
          case 3:
            BaseWidget.postEvent(Event.TYPE_COMMAND, KeyCodes.CMD_NEXT_LEVEL);
            break;
          case 2:
            // After a loss the score is offered to the score table; the data is saved and the
            // score list shown only when the score is accepted, otherwise the main menu opens.
            if (GameCanvas.insertScore(this.totalScore)) {
              GameCanvas.saveData();
              BaseWidget.postEvent(Event.TYPE_COMMAND, KeyCodes.CMD_SHOW_SCORES);
            }
            else {
              BaseWidget.postEvent(Event.TYPE_COMMAND, KeyCodes.CMD_MAIN_MENU);
            }
            break;
          case 4:
            BaseWidget.postEvent(Event.TYPE_COMMAND, KeyCodes.CMD_MAIN_MENU);
          }
      }
      break;
    }
    this.frameCounter += 1;
  }

  /**
   * Draws first and then steps the frame, so changes made by the update appear on the next paint.
   * With a sub-screen open it is drawn on top under the screen clip and no update runs, which
   * freezes play while the menu or help is up.
   */
  public void paint(Graphics graphics)
  {
    switch (this.state) {
    case MODE_PLAY:
      drawBackgrounds(graphics);
      drawBoard(graphics);
      break;
    case MODE_PREVIEW:
      drawPreview(graphics);
      break;
    case MODE_EMPTY:
      drawEmpty(graphics);
    }
    if (this.subScreen != null) {
      UiDraw.setScreenClip(graphics);
      this.subScreen.paint(graphics);
    } else {
      updateTimers();
    }
  }

  /**
   * Neither image uses the shake offsets; the frame image sits 14 px below the top edge.
   */
  private void drawBackgrounds(Graphics graphics)
  {
    graphics.drawImage(this.backgroundImage, 
      0, 0, 
      Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.frameImage, 
      0, 14, 
      Graphics.TOP | Graphics.LEFT);
  }

  /**
   * The status bar is drawn last so it lies over the player, blocks and drops.
   */
  private void drawBoard(Graphics graphics)
  {
    drawHud(graphics);
    drawSprites(graphics);
    drawStatus(graphics);
  }

  private void drawHud(Graphics graphics)
  {
  }

  /**
   * A strong shake runs timer values 101..112 and a weak one 1..6. The midlet call happens only
   * while GameCanvas.vibrateMode is non-zero.
   */
  private void shake(boolean strong)
  {
    if (strong) {
      this.shakeTimer = 101;
      if (GameCanvas.vibrateMode > 0)
        this.midlet.vibrate(2000);
    }
    else {
      this.shakeTimer = 1;
      if (GameCanvas.vibrateMode > 0)
        this.midlet.vibrate(200);
    }
  }

  /**
   * Turns shakeTimer into a horizontal wobble. A strong shake alternates ±4 px for timer values up
   * to 106, ±2 up to 110, holds at 111 and 112, then ends at -1 with offset 0; a weak one
   * alternates ±1 for values 1..6. A timer of 0 or -1 does nothing.
   */
  private void updateShake()
  {
    if (this.shakeTimer > 100) {
      if (this.shakeTimer <= 106) {
        this.shakeOffsetX = 
          (this.shakeOffsetX == -4 ? 4 : -4);
      }
      else if (this.shakeTimer <= 110) {
        this.shakeOffsetX = (this.shakeOffsetX == -2 ? 2 : -2);
      }
      this.shakeTimer += 1;
      if (this.shakeTimer > 112) {
        this.shakeTimer = -1;
        this.shakeOffsetX = 0;
      }
    }
    else if (this.shakeTimer > 0) {
      this.shakeOffsetX = (this.shakeOffsetX == -1 ? 1 : -1);
      this.shakeTimer += 1;
      if (this.shakeTimer > 6) {
        this.shakeTimer = -1;
        this.shakeOffsetX = 0;
      }
    }
  }

  /**
   * One frame of play, skipped while paused. The order is item placement, the idle drop of a new
   * row, push phases, pull phases, then shake, blocks and drops, and last the ending countdown.
   */
  private void updateGame()
  {
    if (this.paused) {
      return;
    }
    if ((this.finishTimer <= 0) && (!this.bonusLevel)) {
      // The item timer stops during the ending and in bonus levels.
      this.createTimer += 1;
    }
    // Every 1200*(level+1) frames one random cell may receive an item: it needs an idle kind 2 or
    // 3 block without an item, so an attempt can place nothing. A nonzero item also gets the glow
    // effect, and the timer restarts from 0 either way.
    if (this.createTimer == 1200 * (this.level + 1)) {
      int row = Util.randomBelow(this.rowCount);
      int col = Util.randomBelow(this.colCount);
      System.out.println(
        "create_time=" + this.createTimer + "; row=" + row + ", col=" + col);
      if ((this.cells[row][col][1] != 0) && 
        (this.cells[row][col][1] != 1) && 
        (this.cells[row][col][0] == 0) && 
        (this.cells[row][col][6] == 0))
      {
        this.cells[row][col][6] = 
          (byte)Util.randomBelow(2);
        if (this.cells[row][col][6] != 0) {
          this.effectGrid[row][col] = this.effectSprites[2].copy();
        }
      }
      this.createTimer = 0;
    }
    // The idle timer counts only while nothing is pushing, pulling, dropping or falling.
    if ((this.finishTimer <= 0) && (!this.bonusLevel) && 
      (!this.pushFlag) && (!this.busyFlag) && (!this.dropFlag) && 
      (!this.fallingFlag)) {
      this.idleTimer += 1;
    }
    // At 300 - 10*level idle frames (300 at level 0, 190 at level 11) a new row arrives at row 0;
    // if the last row was already occupied, the game is lost instead.
    if (this.idleTimer == 300 - this.level * 10) {
      this.idleTimer = 0;
      // The board shakes as the rows drop, strongly when the drop ends the game.
      shake(this.needsDrop);
      if (this.needsDrop) {
        this.finishTimer = 1;
        setEndState(2);
        return;
      }
      // One new block per column, of kind 1 + Util.randomBelow(3) and group -1, stored by column
      // index until updateBlocks drops it into row 0.
      this.dropFlag = true;
      this.savedCells.removeAllElements();
      this.savedSprites.removeAllElements();
      for (int col = 0; col < this.colCount; col++) {
        byte[] cell = new byte[9];
        cell[1] = (byte)(1 + Util.randomBelow(3));
        cell[2] = -1;
        this.savedCells.addElement(cell);
        this.savedSprites.addElement(
          this.tileSprites[
          (cell[1] - 1)].copy());
      }

      // Marks every idle block of the column as dropping (state 4, timer 1). If none qualifies,
      // row 0 alone is marked so the new block still arrives there.
      for (int col = 0; col < this.colCount; col++) {
        int topRow = -1;
        for (int r = 0; r < this.rowCount; r++) {
          if ((this.cells[r][col][1] == 0) || 
            (this.cells[r][col][0] != 0)) continue;
          this.cells[r][col][0] = 4;
          this.cells[r][col][8] = 1;
          topRow = r;
        }

        if (topRow == -1) {
          this.cells[0][col][0] = 4;
          this.cells[0][col][8] = 1;
        }
      }
    }

    // While the last row is occupied the board jitters ±1 px every frame; updateShake runs later
    // in the frame and may overwrite the offset.
    if (this.needsDrop) {
      this.shakeOffsetX = (this.shakeOffsetX == -1 ? 1 : -1);
    }
    // Push phases run one per frame from 1 to 5 and then reset: phase 1 shows the block or item at
    // the bottom edge, phases 2 and 3 raise it towards aimRow, and phase 4 places or applies it.
    if ((this.pushFlag) && (this.pushPhase > 0)) {
      System.out.println(
        "stand_col=" + this.standCol + ";push_time=" + this.pushPhase + "; " +
        (this.heldSprite == null) + "; " +
        ((this.aimRow < 0) || (this.gridSprites[this.aimRow][this.standCol] == null)) +
        "; eat=" + this.ateGhost);
      if (this.pushPhase == 1) {
        if (this.carryFlag) {
          if (this.carriedSprite.tag == 1) {
            this.carriedSprite.setPosition(
              this.shakeOffsetX + 25 + 24 * this.standCol, 
              this.shakeOffsetY + 54 + 180 - 8);
          } else
            if (this.carriedSprite.tag == 2) {
            this.carriedSprite.setPosition(
              this.shakeOffsetX + 25 + 24 * this.standCol, 
              this.shakeOffsetY + 54 + 180 - 8);
          }
        } else {
          this.heldSprite.visible = true;
          this.heldSprite.setSequence(0, true);
          this.heldSprite.setPosition(
            this.shakeOffsetX + 25 + 24 * this.standCol, 
            this.shakeOffsetY + 54 + 180 - 8);
        }
      }
      else if (this.pushPhase == 2) {
        if (this.carryFlag) {
          if (this.carriedSprite.tag == 1) {
            this.carriedSprite.setPosition(
              this.shakeOffsetX + 25 + 24 * this.standCol, 
              this.shakeOffsetY + 54 + 30 * this.aimRow + 20);
          } else
            if (this.carriedSprite.tag == 2)
              this.carriedSprite.tick();
        }
        else {
          // A merge adds 1 (held kind 1) or 2 (held kind 2) plus the held block's own count to the
          // target's eaten count and sets sequence 2, which updateBlocks plays through before
          // testing the vanish thresholds. Example: a kind 2 block with count 1 pushed into a kind
          // 3 block adds 3.
          if (this.ateGhost) {
            this.cells[this.aimRow][this.standCol][3] += 
              (
              this.heldCell[1] == 1 ? 1 : 
              this.heldCell[1] == 2 ? 2 : 0) + 
              this.heldCell[3];

            this.cells[this.aimRow][this.standCol][7] = 2;
            this.gridSprites[this.aimRow][this.standCol].setSequence(
              this.cells[this.aimRow][this.standCol][7], true);
          }

          System.out.println(
            "eat_ghost" + this.cells[this.aimRow][this.standCol][3]);

          this.heldSprite.setPosition(
            this.shakeOffsetX + 25 + 24 * this.standCol, 
            this.shakeOffsetY + 54 + 30 * this.aimRow + 20);
        }
      }
      else if (this.pushPhase == 3) {
        if (this.carryFlag) {
          if (this.carriedSprite.tag == 1) {
            this.carriedSprite.setPosition(
              this.shakeOffsetX + 25 + 24 * this.standCol, 
              this.shakeOffsetY + 54 + 30 * this.aimRow + 10);
          } else
            if (this.carriedSprite.tag == 2)
              this.carriedSprite.tick();
        }
        else {
          this.heldSprite.setPosition(
            this.shakeOffsetX + 25 + 24 * this.standCol, 
            this.shakeOffsetY + 54 + 30 * this.aimRow + 10);
        }
      }
      else if (this.pushPhase == 4) {
        if (this.carryFlag) {
          if (this.carriedSprite.tag == 1) {
            // Tag 1 removes the lowest block of the column outright, together with its sprite and
            // effect.
            int top = -1;
            for (int r = this.rowCount - 1; r >= 0; r--) {
              if (this.cells[r][this.standCol][1] == 0) continue;
              top = r;
              break;
            }

            if (top >= 0) {
              clearCell(top, this.standCol);
              this.gridSprites[top][this.standCol] = null;
              this.effectGrid[top][this.standCol] = null;
            }

          }
          else if (this.carriedSprite.tag == 2) {
            // Tag 2 looks for the smallest row index that holds any block, since the inner break
            // ends only the column scan and the outer loop keeps going towards row 0.
            int top = -1;
            for (int r = this.rowCount - 1; r >= 0; r--) {
              for (int c2 = 0; c2 < this.colCount; c2++) {
                if (this.cells[r][c2][1] == 0) continue;
                top = r;
                break;
              }

            }

            // cells[0] then takes the row arrays that were at index top. Rows 1 and up get fresh
            // empty arrays.
            if (top >= 0) {
              byte[][] rowCells = this.cells[top];
              this.cells[0] = rowCells;
              this.gridSprites[0] = this.gridSprites[top];
              this.effectGrid[0] = this.effectGrid[top];
              for (int r = 1; r < this.rowCount; r++) {
                this.cells[r] = new byte[this.colCount][9];
                this.gridSprites[r] = new Sprite[this.colCount];
                this.effectGrid[r] = new Sprite[this.colCount];
                for (int c2 = 0; c2 < this.colCount; c2++) {
                  this.gridSprites[r][c2] = null;
                  this.effectGrid[r][c2] = null;
                }
              }
            }
          }

          this.carriedSprite = null;
        }
        else {
          // Without a merge the held block is written back at aimRow; with a merge its data was
          // already folded into the target in phase 2 and is discarded here.
          if (!this.ateGhost) {
            putBackBlock(this.aimRow, this.standCol);
          }
          this.heldSprite = null;
          this.heldKind = 0;
        }
      }
      this.pushPhase += 1;
      // After phase 5 the flags clear and needsDrop is recomputed from the last row, so any block
      // there arms the game-over check of the next idle drop.
      if (this.pushPhase > 5) {
        this.pushPhase = 0;
        this.pushFlag = false;
        this.ateGhost = false;
        this.carryFlag = false;
        boolean filled = false;
        for (int c2 = 0; c2 < this.colCount; c2++) {
          if (this.cells[(this.rowCount - 1)][c2][1] == 0) continue;
          filled = true;
        }

        if (filled) {
          this.needsDrop = true;
        }
        else {
          this.needsDrop = false;
          this.shakeOffsetX = 0;
        }
      }
    }

    // Pull phases run from 1 to 7, one per frame, and only phases 4, 5 and 6 move anything. A drop
    // is stopped, lowered 10 px and set to y 174 plus the shake offset; a block switches to
    // sequence 1, goes down 10 and then 2 px, and is set at the bottom edge, y 244 plus the shake
    // offset.
    if ((this.busyFlag) && (this.pullPhase > 0)) {
      System.out.println("stand_col=" + this.standCol + "; pull_time=" + this.pullPhase +
        ";item_get=" + this.itemGot + ";gold_get=" + this.goldGot + "; item_index=" +
        this.itemIndex);
      if (this.pullPhase == 4) {
        if (!this.itemGot) {
          if (this.goldGot) {
            this.itemSprites[this.itemIndex].setSpeed(0, 0);
          } else {
            this.heldSprite.setSequence(1, true);
            this.heldSprite
              .setPosition(this.heldSprite.posX, this.heldSprite.posY + 10);
          }
        }
      }
      else if (this.pullPhase == 5) {
        if (!this.itemGot) {
          if (this.goldGot) {
            this.itemSprites[this.itemIndex].setPosition(
              this.itemSprites[this.itemIndex].posX, 
              this.itemSprites[this.itemIndex].posY + 10);
          } else {
            this.heldSprite
              .setPosition(this.heldSprite.posX, this.heldSprite.posY + 2);
          }
        }
      }
      else if ((this.pullPhase == 6) && (!this.itemGot)) {
        if (this.goldGot) {
          this.itemSprites[this.itemIndex].setPosition(
            this.itemSprites[this.itemIndex].posX, 
            this.shakeOffsetY + 54 + 120);
        }
        else {
          this.heldSprite.setPosition(
            this.shakeOffsetX + 25 + 24 * this.standCol, 
            this.shakeOffsetY + 54 + 180 + 10);
        }
      }
      this.pullPhase += 1;
      // At the end a hit drop scores 50, 30 or 10 by its tag and frees its slot. A pulled block is
      // hidden but stays in heldSprite and heldCell until pushed, and needsDrop is recomputed from
      // the last row.
      if (this.pullPhase > 7) {
        this.pullPhase = 0;
        this.busyFlag = false;
        if (this.itemGot) {
          this.itemGot = false;
          this.itemIndex = -1;
        }
        else if (!this.goldGot) {
          this.heldSprite.visible = false;
          this.heldSprite.setSequence(0, true);
          boolean filled = false;
          for (int c2 = 0; c2 < this.colCount; c2++) {
            if (this.cells[(this.rowCount - 1)][c2][1] == 0) continue;
            filled = true;
          }

          if (filled) {
            this.needsDrop = true;
          }
          else {
            this.needsDrop = false;
            this.shakeOffsetX = 0;
          }
        }
        else {
          this.totalScore += (
            this.itemSprites[this.itemIndex].tag == 2 ? 50 : 
            this.itemSprites[this.itemIndex].tag == 1 ? 30 : 
            10);

          updateScoreText();
          this.itemSprites[this.itemIndex] = null;
          this.goldGot = false;
          this.itemIndex = -1;
        }
      }
    }

    updateShake();
    updateBlocks();
    updateItems();
    // The ending waits at least 20 frames and then until every vanish effect has finished; the
    // item glow of an idle block stays. Until then the function returns early each frame.
    if (this.finishTimer > 0) {
      this.finishTimer += 1;
      if (this.finishTimer > 20) {
        boolean allClear = true;
        for (int row = 0; row < this.rowCount; row++) {
          for (int col = 0; col < this.colCount; col++) {
            if ((this.effectGrid[row][col] != null) && (this.cells[row][col][0] != 0)) {
              allClear = false;
            }
          }
        }
        System.out.println(
          "finish=" + allClear);

        if (!allClear) {
          return;
        }
        // Drops still in flight are discarded so none carries into the next level, since starting
        // a level does not clear these slots.
        for (int i = 0; i < this.itemSprites.length; i++) {
          this.itemSprites[i] = null;
        }
        // Winning the last level (index 11) gives ending 4; a loss there stays ending 2.
        if ((this.level >= 11) && (this.nextState != 2)) {
          this.nextState = 4;
        }
        nextLevel();
      }
    }
  }

  /**
   * Steps every non-empty cell according to its state, then settles the dropping row, then, after
   * a vanish, removes gone blocks and lets the ones below rise.
   */
  private void updateBlocks()
  {
    for (int row = 0; row < this.rowCount; row++) {
      for (int col = 0; col < this.colCount; col++) {
        if (this.cells[row][col][1] == 0) continue;
        if (this.cells[row][col][0] == 0) {
          if (this.gridSprites[row][col] != null) {
            // For an idle block the sprite sequence acts as a sub-state: 0 is the idle loop, 1 and
            // 2 play once, and 3 is a resting loop.
            switch (this.gridSprites[row][col].getSequence()) {
            case 0:
              // The idle loop ticks only once the cell timer exceeds the column index, so column c
              // waits c+1 frames at the start of each 100-frame cycle and the columns animate out
              // of step.
              if (this.cells[row][col][8] > col) {
                this.gridSprites[row][col].tick();
              }
              break;
            case 1:
            case 2:
              // When the one-shot animation ends, a kind 2 block with count 2 or more, or a kind 3
              // block with count 4 or more, starts vanishing.
              if (!this.gridSprites[row][col].tickUntilEnd())
              {
                if (((this.cells[row][col][1] == 2) && 
                  (this.cells[row][col][3] >= 2)) || 
                  ((this.cells[row][col][1] == 3) && 
                  (this.cells[row][col][3] >= 4))) {
                  this.cells[row][col][0] = 1;
                  this.cells[row][col][8] = 1;
                  this.cells[row][col][7] = 3;
                  this.gridSprites[row][col].setSequence(
                    this.cells[row][col][7], true);
                  this.effectGrid[row][col] = this.effectSprites[(
                    this.cells[row][col][1] == 2 ? 0 : 
                    1)].copy();

                  this.fallingFlag = true;
                  byte kind = this.cells[row][col][1];
                  byte dir = this.cells[row][col][2];

                  byte[][] dirs = 
                    { 
                      { -1, 
                      0 }, 
                      { 1, 
                      0 }, 
                      { 0, 
                      -1 }, 
                      { 0, 
                      1 } };

                  // Flood-fill the neighbouring blocks of the same kind and group
                  Vector group = new Vector();
                  group.addElement(new int[] { row, 
                    col });

                  // The vector grows while it is walked, so the loop covers the whole connected
                  // group, and marking each added cell as vanishing keeps it from being added
                  // twice. Added cells start with timer 0 and keep the cell that reached them in
                  // [4] and [5].
                  for (int g = 0; g < group.size(); g++) {
                    int[] pos = (int[])group.elementAt(g);
                    // A cell with an item launches a flying item from that cell; when the group
                    // holds several, the last one found replaces the others.
                    if (this.cells[pos[0]][pos[1]][6] != 0) {
                      this.flyingItem = 
                        this.itemTypes[this.cells[pos[0]][pos[1]][6]]
                        .copy();
                      this.flyingItem.setPosition(
                        this.shakeOffsetX + 25 + 24 * pos[1], 
                        this.shakeOffsetY + 54 + 30 * pos[0]);
                      this.flyingItem.setSpeed(0, -2);
                    }
                    for (int d = 0; d < dirs.length; d++) {
                      int nr = pos[0] + dirs[d][0];
                      int nc = pos[1] + dirs[d][1];
                      if ((nr < 0) || (nr >= this.rowCount) || (nc < 0) || 
                        (nc >= this.colCount) || 
                        (this.cells[nr][nc][1] != kind) || 
                        (this.cells[nr][nc][2] != dir) || 
                        (this.cells[nr][nc][0] != 0)) continue;
                      group.addElement(new int[] { nr, nc });
                      this.cells[nr][nc][0] = 1;
                      this.cells[nr][nc][8] = 0;
                      this.cells[nr][nc][4] = (byte)pos[0];
                      this.cells[nr][nc][5] = (byte)pos[1];
                      this.effectGrid[nr][nc] = this.effectSprites[(
                        this.cells[row][col][1] == 2 ? 0 : 
                        1)].copy();

                      this.gridSprites[nr][nc].setSequence(
                        this.gridSprites[nr][nc].getSequence(), true);
                    }

                  }

                  // Normal levels score the base cell plus a bonus per group member. Example: a
                  // kind 3 block with count 5 in a group of 2 adds 40 + 5*1 = 45 plus 2*50, so
                  // 145; a kind 2 block in a group of 3 adds 10 + 60 = 70.
                  if (!this.bonusLevel) {
                    if (this.cells[row][col][1] == 2) {
                      this.remaining += 10;
                    } else if (this.cells[row][col][1] == 3) {
                      if (this.cells[row][col][3] <= 3) {
                        this.remaining += 25;
                      }
                      else if (this.cells[row][col][3] == 4) {
                        this.remaining += 40;
                      }
                      else if (this.cells[row][col][3] > 4) {
                        this.remaining += 40;
                        this.remaining += 
                          5 * (this.cells[row][col][3] - 4);
                      }
                    }

                    this.remaining += 
                      group.size() * (
                      this.cells[row][col][1] == 
                      2 ? 20 : 
                      this.cells[row][col][1] == 
                      3 ? 50 : 
                      0);

                    if (this.remaining >= this.targetCount) {
                      setEndState(1);
                    }
                  }
                  // A lone kind 2 block releases drop 0 into the first free slot; a lone kind 3
                  // block releases drop 1 when its count is 10 or more and drop 0 otherwise, into
                  // the last free slot; a group of two or more releases drop 2. Each drop starts
                  // at the cell centre moving up at 10 px per frame.
                  if (group.size() == 1) {
                    if (this.cells[row][col][1] == 2) {
                      for (int s = 0; s < this.itemSprites.length; s++) {
                        if (this.itemSprites[s] != null) continue;
                        this.itemSprites[s] = this.itemTemplates[0].copy();
                        this.itemSprites[s].setPosition(
                          this.shakeOffsetX + 25 + 12 + 24 * col, 
                          this.shakeOffsetY + 54 + 15 + 30 * row);

                        this.itemSprites[s].setSpeed(0, -10);
                        break;
                      }
                      break;
                    }
                    if (this.cells[row][col][1] == 3) {
                      int free = -1;
                      for (int s = 0; s < this.itemSprites.length; s++) {
                        if (this.itemSprites[s] != null) continue;
                        free = s;
                      }

                      if (free >= 0) {
                        if (this.cells[row][col][3] >= 10)
                          this.itemSprites[free] = 
                            this.itemTemplates[1].copy();
                        else {
                          this.itemSprites[free] = 
                            this.itemTemplates[0].copy();
                        }
                        this.itemSprites[free].setPosition(
                          this.shakeOffsetX + 25 + 12 + 24 * col, 
                          this.shakeOffsetY + 54 + 15 + 30 * row);

                        this.itemSprites[free].setSpeed(0, -10);
                      }
                    }
                    break;
                  }
                  if (group.size() > 1) {
                    for (int s = 0; s < this.itemSprites.length; s++) {
                      if (this.itemSprites[s] != null) continue;
                      this.itemSprites[s] = this.itemTemplates[2].copy();
                      this.itemSprites[s].setPosition(
                        this.shakeOffsetX + 25 + 12 + 24 * col, 
                        this.shakeOffsetY + 54 + 15 + 30 * row);

                      this.itemSprites[s].setSpeed(0, -10);
                      break;
                    }
                  }
                  break;
                }
                // When the animation ends without a vanish, a kind 2 block directly under a kind 3
                // block is absorbed into it: the upper count becomes 10 plus the lower count, e.g.
                // 2 gives 12, which later releases drop 1 if that block clears alone.
                if ((this.cells[row][col][1] == 2) && 
                  (row > 0) && 
                  (this.cells[(row - 1)][col][1] == 3))
                {
                  this.cells[(row - 1)][col][3] = (byte)
                    (10 + 
                    this.cells[row][col][3]);

                  this.cells[(row - 1)][col][7] = 2;
                  this.gridSprites[(row - 1)][col]
                    .setSequence(
                    this.cells[(row - 1)][col][7], 
                    true);
                  clearCell(row, col);
                  this.gridSprites[row][col] = null;
                  System.out.println("小->中->大");
                  this.heldKind = 0;
                  break;
                }
                // Otherwise the block rests in sequence 3.
                this.cells[row][col][7] = 3;
                this.gridSprites[row][col].setSequence(
                  this.cells[row][col][7], true);
              }
              break;
            case 3:
              this.gridSprites[row][col].tick();
            }

          }

          if (this.effectGrid[row][col] != null) {
            this.effectGrid[row][col].tick();
          }
          // The idle cell timer wraps from 99 back to 0.
          this.cells[row][col][8] += 1;
          if (this.cells[row][col][8] >= 100)
            this.cells[row][col][8] = 0; 
        }
        else if (this.cells[row][col][0] == 1) {
          // A vanishing cell shows its block animation for timer 1..5 and its effect for 6..10,
          // then becomes gone (state 2) with its sprites freed. A neighbour with timer 0 starts
          // only when the cell that reached it shows timer 2, so the vanish spreads outward from
          // the first cell.
          if ((this.cells[row][col][8] <= 5) && 
            (this.gridSprites[row][col] != null))
          {
            this.gridSprites[row][col].tickUntilEnd();
          }
          if (this.cells[row][col][8] > 0) {
            if ((this.cells[row][col][8] > 5) && 
              (this.effectGrid[row][col] != null))
            {
              this.effectGrid[row][col].tickUntilEnd();
            }
            this.cells[row][col][8] += 1;
            if (this.cells[row][col][8] > 10) {
              this.gridSprites[row][col] = null;
              this.effectGrid[row][col] = null;
              this.cells[row][col][0] = 2;
            }
          }
          else if ((this.cells[row][col][8] == 0) && 
            (this.cells[this.cells[row][col][4]][this.cells[row][col][5]][8] == 2))
          {
            this.cells[row][col][8] = 1;
          }
        }
        else if (this.cells[row][col][0] == 2) {
          if (this.gridSprites[row][col] != null) {
            this.gridSprites[row][col] = null;
          }
        } else if (this.cells[row][col][0] == 3) {
          // A rising block moves up one row once its timer passes 3, if the cell above is empty.
          // It stays rising when the cell two above is empty too, and otherwise comes to rest; its
          // timer restarts at 1 and its sequence byte is not copied.
          this.cells[row][col][8] += 1;
          if (this.cells[row][col][8] > 3) {
            int above = row - 1;
            if ((above >= 0) && 
              (this.cells[above][col][1] == 0)) {
              int aboveTwo = above - 1;
              if ((aboveTwo >= 0) && 
                (this.cells[aboveTwo][col][1] == 0)) {
                this.cells[above][col][0] = this.cells[row][col][0];
              } else {
                this.cells[above][col][0] = 0;
              }

              this.cells[above][col][1] = 
                this.cells[row][col][1];
              this.cells[above][col][2] = 
                this.cells[row][col][2];
              this.cells[above][col][3] = 
                this.cells[row][col][3];
              this.cells[above][col][4] = 
                this.cells[row][col][4];
              this.cells[above][col][5] = this.cells[row][col][5];
              this.cells[above][col][6] = this.cells[row][col][6];
              this.cells[above][col][8] = 1;
              this.gridSprites[above][col] = 
                this.gridSprites[row][col];
              this.effectGrid[above][col] = this.effectGrid[row][col];
            }
            clearCell(row, col);
            this.gridSprites[row][col] = null;
            this.effectGrid[row][col] = null;
          }
        } else if (this.cells[row][col][0] == 4);
      }
    }
    // The scan runs from the last row upward so a block moved down this frame lands in a row
    // already processed and is not moved twice. A dropping cell moves after its timer passes 3,
    // having been drawn 10, 20 and 30 px lower on the way, which is one row height.
    if (this.dropFlag) {
      System.out.println("111111111falldown");
      for (int row = this.rowCount - 1; row >= 0; row--) {
        for (int col = 0; col < this.colCount; col++) {
          if ((this.cells[row][col][0] != 4) || 
            (this.cells[row][col][8] < 0))
            continue;
          this.cells[row][col][8] += 1;
          if (this.cells[row][col][8] <= 3)
            continue;
          this.dropFlag = false;
          this.cells[row][col][0] = 0;
          // A block leaving the second-to-last row lands in the last row and arms needsDrop.
          if (row == this.rowCount - 2) {
            this.needsDrop = true;
          }
          int below = row + 1;
          if (below < this.rowCount) {
            this.cells[below][col] = this.cells[row][col];
            this.gridSprites[below][col] = this.gridSprites[row][col];
            this.gridSprites[row][col] = null;
            this.effectGrid[below][col] = this.effectGrid[row][col];
            this.effectGrid[row][col] = null;
          }
          // Row 0 takes this column's prepared block and sprite.
          if (row == 0) {
            int slot = col;
            this.cells[row][col] = 
              ((byte[])this.savedCells.elementAt(slot));

            this.gridSprites[row][col] = 
              ((Sprite)this.savedSprites.elementAt(slot));
          }
        }
      }
    }
    if (this.fallingFlag)
    {
      // Waits until no block is still vanishing; then gone cells are cleared and the blocks below
      // each one, down to the next empty or gone cell, start rising (state 3, timer 1).
      boolean cleared = true;
      for (int row = 0; row < this.rowCount; row++)
        for (int col = 0; col < this.colCount; col++)
          if ((this.cells[row][col][1] != 0) && 
            (this.cells[row][col][0] == 1))
          {
            cleared = false;
          }
      System.out.println(
        "111111111disappeared" + cleared);

      if (cleared) {
        for (int col = 0; col < this.colCount; col++) {
          for (int row = 0; row < this.rowCount; row++) {
            if ((this.cells[row][col][1] == 0) || 
              (this.cells[row][col][0] != 2)) continue;
            clearCell(row, col);
            for (int r = row + 1; (r < this.rowCount) && 
              (this.cells[r][col][1] != 0) && 
              (this.cells[r][col][0] != 2); 
              r++)
            {
              this.cells[r][col][0] = 3;
              this.cells[r][col][8] = 1;
            }
          }

        }

        System.out.println(
          "222222222" + cleared);

        for (int row = 0; row < this.rowCount; row++) {
          System.out.print("{");
          for (int col = 0; col < this.colCount; col++) {
            System.out.print(
              "{" + this.cells[row][col][1] + "," + this.cells[row][col][0] + "},");
          }
          System.out.println("},");
        }

        this.fallingFlag = false;
        // A bonus level is won once no block remains on the board apart from gone cells.
        if (this.bonusLevel) {
          boolean allEmpty = true;
          for (int col = 0; col < this.colCount; col++)
            for (int row = 0; row < this.rowCount; row++)
              if ((this.cells[row][col][1] != 0) && 
                (this.cells[row][col][0] != 2))
              {
                allEmpty = false;
              }
          if (allEmpty) {
            setEndState(1);
          }
        }
      }
    }
  }

  private void updateItems()
  {
    // Sequences 0..3 loop (idle and walking). Sequences 4..7 (facing left) play once and return to
    // 0, and 8..15 (facing right) return to 1.
    switch (this.player.getSequence()) {
    case 0:
    case 1:
    case 2:
    case 3:
      this.player.tick();
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      if (!this.player.tickUntilEnd())
        this.player.setSequence(0, true);
      break;
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
      if (!this.player.tickUntilEnd())
        this.player.setSequence(1, true);
      break;
    }
    // A step moves 8 px per frame; after three moves (24 px, one column) moveDir reaches ±4,
    // standCol changes and the standing sequence for that facing is set.
    if (this.moveDir != 0) {
      if (this.moveDir <= -1) {
        this.player.translate(-8, 0);
        this.moveDir -= 1;
        if (this.moveDir <= -4) {
          this.moveDir = 0;
          this.player.setSequence(0, true);
          this.standCol -= 1;
        }
      }
      else if (this.moveDir >= 1) {
        this.player.translate(8, 0);
        this.moveDir += 1;
        if (this.moveDir >= 4) {
          this.moveDir = 0;
          this.player.setSequence(1, true);
          this.standCol += 1;
        }
      }
    }

    // The flying item first rises 2 px and then falls with speed growing by 2 per frame; it is
    // dropped below the screen, or caught into carriedItem when it overlaps the player's hit box.
    if (this.flyingItem != null) {
      System.out.println("cur_item");
      this.flyingItem.translate(0, this.flyingItem.speedY);
      this.flyingItem.speedY += 2;
      if (this.flyingItem.posY >= BaseWidget.screenHeight) {
        this.flyingItem = null;
      }
      else if (Util.rectsOverlapCoords(
        this.flyingItem.posX + this.flyingItemHitBox[0], 
        this.flyingItem.posY + this.flyingItemHitBox[1], 
        this.flyingItem.posX + this.flyingItemHitBox[2], 
        this.flyingItem.posY + this.flyingItemHitBox[3], 
        this.player.posX + this.playerHitBox[0], 
        this.player.posY + this.playerHitBox[1], 
        this.player.posX + this.playerHitBox[2], 
        this.player.posY + this.playerHitBox[3])) {
        this.carriedItem = this.flyingItem;
        this.flyingItem = null;
      }
    }

    // Drops fall with the same gravity until y 216, where they stop; a drop held by a running pull
    // (goldGot, phase 4 or later, same slot) stays where the pull puts it. On that floor line a
    // touching player scores it by tag (2: 50, 1: 30, 0: 10); otherwise speedX counts frames there
    // and the drop is removed on the 25th.
    for (int i = 0; i < this.itemSprites.length; i++) {
      if (this.itemSprites[i] == null) continue;
      this.itemSprites[i].tick();
      if (this.itemSprites[i].posY < 216)
      {
        if ((this.goldGot) && (this.pullPhase >= 4) && 
          (this.itemIndex == i))
          continue;
        this.itemSprites[i].translate(0, this.itemSprites[i].speedY);
        this.itemSprites[i].speedY += 2;
        if (this.itemSprites[i].posY < 216) continue;
        this.itemSprites[i].posY = 216;
        this.itemSprites[i].speedY = 0; continue;
      }

      if (Util.rectsOverlapCoords(
        this.itemSprites[i].posX + 
        this.itemBoxes[this.itemSprites[i].tag][0], 
        this.itemSprites[i].posY + 
        this.itemBoxes[this.itemSprites[i].tag][1], 
        this.itemSprites[i].posX + 
        this.itemBoxes[this.itemSprites[i].tag][2], 
        this.itemSprites[i].posY + 
        this.itemBoxes[this.itemSprites[i].tag][3], 
        this.player.posX + this.playerHitBox[0], 
        this.player.posY + this.playerHitBox[1], 
        this.player.posX + this.playerHitBox[2], 
        this.player.posY + this.playerHitBox[3])) {
        this.totalScore += (
          this.itemSprites[i].tag == 2 ? 50 : 
          this.itemSprites[i].tag == 1 ? 30 : 
          10);

        updateScoreText();
        this.itemSprites[i] = null;
      }
      else {
        this.itemSprites[i].speedX += 1;
        if (this.itemSprites[i].speedX > 24)
          this.itemSprites[i] = null;
      }
    }
  }

  /**
   * Moves a cell's block into the held slot: the sprite is placed at the aimed row's position,
   * heldCell gets all nine bytes, and the cell is zeroed rather than reset through clearCell.
   */
  private void pickUpBlock(int row, int col) {
    this.heldKind = this.cells[row][col][3];
    this.heldSprite = this.gridSprites[row][col];
    this.heldSprite.setPosition(
      this.shakeOffsetX + 25 + 24 * col, 
      this.shakeOffsetY + 54 + 30 * this.aimRow);

    this.gridSprites[row][col] = null;
    for (int i = 0; i < 9; i++) {
      this.heldCell[i] = this.cells[row][col][i];
      this.cells[row][col][i] = 0;
    }
  }

  /**
   * Inverse of pickUpBlock: the held sprite and bytes go back into the cell, the held bytes are
   * zeroed, and the sprite restarts the sequence stored in [7].
   */
  private void putBackBlock(int row, int col) {
    this.gridSprites[row][col] = this.heldSprite;
    for (int i = 0; i < 9; i++) {
      this.cells[row][col][i] = this.heldCell[i];
      this.heldCell[i] = 0;
    }
    this.gridSprites[row][col].setSequence(
      this.cells[row][col][7], true);
  }

  /**
   * Empty cell: kind and state 0, with -1 marking no group and no source cell.
   */
  private void clearCell(int row, int col) {
    this.cells[row][col][0] = 0;
    this.cells[row][col][1] = 0;
    this.cells[row][col][2] = -1;
    this.cells[row][col][3] = 0;
    this.cells[row][col][4] = -1;
    this.cells[row][col][5] = -1;
    this.cells[row][col][6] = 0;
    this.cells[row][col][7] = 0;
    this.cells[row][col][8] = 0;
  }

  /**
   * Frame and ending counters reset before the switch, so a new state never inherits a running
   * ending. For play, resetFlags must come before startLevel, which positions the player from
   * standCol; totalScore is left alone, so the score accumulates across levels.
   */
  private void setState(int newState)
  {
    System.out.println(
      "change state to " + newState);

    this.frameCounter = 0;
    this.finishTimer = 0;
    this.state = newState;
    this.ticks = 0;
    this.pendingEvents.removeAllElements();
    switch (newState) {
    case MODE_PLAY:
      this.paused = false;
      resetFlags();
      updateLevelLabel();
      updateScoreText();
      startLevel();
      loadImages();
      setLeftCommand(KeyCodes.CMD_PAUSE, null);
      setRightCommand(KeyCodes.CMD_PAUSE, null);
      GameCanvas.setMusic(GameCanvas.MUSIC_GAME);
      GameCanvas.resumeMusic();
      break;
    case MODE_PREVIEW:
      this.menuShown = true;
      this.menuTimer = 0;
      break;
    case MODE_EMPTY:
      loadDefaultBackground();
      this.menuShown = false;
      this.menuTimer = 0;
      break;
    }
  }

  private void setEndState(int endState)
  {
    // Play keeps running after this; updateGame counts finishTimer and calls nextLevel once the
    // effects settle.
    this.finishTimer = 1;
    this.nextState = endState;
  }

  /**
   * setState(MODE_PREVIEW) clears finishTimer. The preview image is then chosen from nextState.
   */
  private void nextLevel()
  {
    this.frameCounter = 0;
    setState(MODE_PREVIEW);
    switch (this.nextState) {
    case 1:
    case 3:
    case 4:
      // Winning at the highest unlocked level unlocks the next: difficulty becomes level + 2 and
      // is saved, e.g. level 2 with difficulty 3 raises it to 4; no raise happens once difficulty
      // reaches 12.
      if ((this.level >= GameCanvas.difficulty - 1) && 
        (GameCanvas.difficulty < 12)) {
        GameCanvas.difficulty = this.level + 2;
        GameCanvas.saveData();
      }
      setNextState(1);
      break;
    case 2:
      setNextState(2);
    }
    loadBackground();
  }

  /**
   * The preview image is drawn centred on the screen, and only while menuShown is set.
   */
  private void drawPreview(Graphics graphics)
  {
    if ((this.menuShown) && (this.previewImage != null))
      graphics.drawImage(this.previewImage, BaseWidget.screenWidth >> 1, 
        BaseWidget.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
  }

  private void drawEmpty(Graphics graphics)
  {
  }

  /**
   * Draws the level image and number at the top left, the score at x 170, and a row of gauge pips
   * starting at x 50 and spaced 6 px apart.
   */
  private void drawStatus(Graphics graphics)
  {
    UiDraw.setScreenClip(graphics);
    graphics.drawImage(this.levelImage, 0, 2, 
      Graphics.TOP | Graphics.LEFT);
    UiDraw.setFont(this.healthBar, 0, 0);
    UiDraw.drawAlignedText(graphics, this.levelText, 20, 
      2, 4);

    UiDraw.setFont(this.scoreBar, 0, 0);
    UiDraw.drawAlignedText(graphics, this.scoreText, 170, 
      0, 8);

    if (this.bonusLevel) {
      // In a bonus level there is one pip per allowed push, lit while that push is still
      // available: target 3 with remaining 1 lights pip 0 only.
      for (int i = this.targetCount - 1; i >= 0; i--) {
        if (i < this.remaining) {
          this.gaugeSprite.drawFrame(graphics, 
            this.frameCounter % 16 >> 2, 50 + 6 * i, 1);
        }
        else {
          this.gaugeSprite.drawFrame(graphics, 4, 50 + 6 * i, 
            1);
        }
      }
    }
    else {
      // In a normal level seven pips show progress: remaining 250 of 500 gives 250*7/500 = 3 lit
      // pips, and the loop draws no more than seven however high the score goes.
      int filled = this.remaining * 7 / this.targetCount;
      for (int i = 0; i < 7; i++) {
        if (i < filled) {
          this.gaugeSprite.drawFrame(graphics, 
            this.frameCounter % 16 >> 2, 50 + 6 * i, 1);
        }
        else {
          this.gaugeSprite.drawFrame(graphics, 4, 50 + 6 * i, 
            1);
        }
      }
    }
  }

  /**
   * Drops every image and the sub-screen so the memory can be reclaimed when the screen is left.
   */
  public void release()
  {
    releaseAll();
    this.subScreen = null;
    System.gc();
  }

  private void setSubScreen(BaseWidget screen) {
    this.subScreen = screen;
  }

  private void closeSubScreen() {
    this.subScreen = null;
    System.gc();
  }

  /**
   * Builds the pause menu on first use and reuses it afterwards. Music that is playing is rewound,
   * and musicWasPlaying records whether track 1 was set, which closing the menu uses to decide on
   * resuming.
   */
  public void showMenu() {
    if (this.subScreen == null) {
      if (this.menuScreen == null) {
        this.menuScreen = new Menu();
        this.menuScreen.addItem(KeyCodes.CMD_RETURN_TO_GAME, "返回游戏");
        this.menuScreen.addItem(KeyCodes.CMD_PLAY_HELP, "游戏帮助");

        this.menuScreen.addItem(KeyCodes.CMD_PLAY_TOGGLE_SOUND, 
          "音效：[" + (GameCanvas.soundMode == 0 ? "关" : "开") + "]");

        this.menuScreen.addItem(KeyCodes.CMD_MAIN_MENU, "主菜单");
        this.menuScreen.setRightCommand(KeyCodes.CMD_RETURN_TO_GAME, null);
      }
      setSubScreen(this.menuScreen);
    }
    if (GameCanvas.isMusicPlaying()) {
      GameCanvas.rewindMusic();
    }
    if (GameCanvas.musicTrack == 1)
      GameCanvas.musicWasPlaying = true;
    else
      GameCanvas.musicWasPlaying = false;
  }

  /**
   * The label is one-based: level index 0 shows 1.
   */
  private void updateLevelLabel()
  {
    this.levelText = (this.level + 1) + "";
  }

  private void updateScoreText() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(this.totalScore);
    this.scoreText = buffer.toString();
  }

  /**
   * Sets the board to 4 rows by 6 columns, loads the sprites once, places the player over standCol
   * at y 25, and allocates the grids on first use and clears them on every call.
   */
  private void startLevel()
  {
    this.rowCount = 4;
    this.colCount = 6;
    loadAssets();
    this.player.setSequence(0, true);
    this.player.setPosition(
      this.shakeOffsetX + 36 + 24 * this.standCol, 25);

    if (this.effectGrid == null) {
      this.effectGrid = new Sprite[this.rowCount][this.colCount];
    }
    if (this.gridSprites == null) {
      this.gridSprites = new Sprite[this.rowCount][this.colCount];
    }
    for (int row = 0; row < this.rowCount; row++) {
      for (int col = 0; col < this.colCount; col++) {
        this.effectGrid[row][col] = null;
        this.gridSprites[row][col] = null;
      }
    }
    if (this.itemSprites == null) {
      this.itemSprites = new Sprite[2];
    }
    this.heldCell = new byte[9];
    if (this.cells == null) {
      this.cells = new byte[this.rowCount][this.colCount][9];
    }
    for (int row = 0; row < this.rowCount; row++) {
      for (int col = 0; col < this.colCount; col++) {
        clearCell(row, col);
      }
    }
    // Every fourth level (index 3, 7, 11) is a bonus level with a fixed layout and a push
    // allowance in place of a score target.
    if (this.level % 4 == 3) {
      this.bonusLevel = true;
      this.targetCount = this.levelLimits[this.level];
      this.remaining = this.targetCount;
      int layout = this.level / 4;
      for (int row = 0; row < this.levelLayouts[layout].length; row++) {
        for (int col = 0; col < this.levelLayouts[layout][row].length; col++) {
          this.cells[row][col][1] = this.levelLayouts[layout][row][col];
          if (this.levelLayouts[layout][row][col] <= 0) continue;
          this.gridSprites[row][col] = 
            this.tileSprites[(this.levelLayouts[layout][row][col] - 1)].copy();
        }
      }

    }
    else {
      this.bonusLevel = false;
      this.remaining = 0;
      this.targetCount = this.levelLimits[this.level];
      // Only the first three rows get random kinds from Util.randomBelow(4), where 0 means empty,
      // so the last row starts empty.
      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < this.colCount; col++) {
          this.cells[row][col][1] = 
            (byte)Util.randomBelow(4);
        }
      }
      // Pack each column's blocks towards row 0
      for (int col = 0; col < this.colCount; col++) {
        for (int row = 0; row < 3; row++) {
          if (this.cells[row][col][1] != 0)
            continue;
          // Each empty cell pulls up the next block below it in the column: a column holding 0, 2,
          // 3 becomes 2, 3, 0.
          for (int r = row + 1; r < 3; r++) {
            if (this.cells[r][col][1] == 0)
              continue;
            this.cells[row][col][1] = 
              this.cells[r][col][1];
            this.cells[r][col][1] = 0;
            break;
          }
        }
      }

      for (int row = 0; row < 3; row++) {
        for (int col = 0; col < this.colCount; col++) {
          if (this.cells[row][col][1] <= 0) continue;
          this.gridSprites[row][col] = 
            this.tileSprites[(this.cells[row][col][1] - 1)].copy();
        }
      }
    }
    // The prepared row is used only by the idle drop, which does not run in bonus levels.
    if (!this.bonusLevel) {
      this.savedCells = new Vector();
      this.savedSprites = new Vector();
    }
    this.fallTimer = 0;
    this.dropTimer = 0;
  }

  /**
   * Loads every sprite definition the first time only, while player is null; each resource stream
   * is closed after its load.
   */
  private void loadAssets() {
    if (this.player == null) {
      this.player = new Sprite();
      DataInputStream azStream = Util.openResource("/az");
      this.player.load(azStream);
      Util.closeQuietly(azStream);
      this.tileSprites = new Sprite[3];
      for (int i = 0; i < this.tileSprites.length; i++) {
        this.tileSprites[i] = new Sprite();
        // Tags 0, 2 and 4 index tileImages when drawn and give the block kind back as 1 + tag / 2.
        this.tileSprites[i].tag = (i * 2);
        DataInputStream gStream = 
          Util.openResource("/g" + i);

        this.tileSprites[i].load(gStream);
        Util.closeQuietly(gStream);
      }
      this.effectSprites = new Sprite[3];
      this.effectSprites[0] = new Sprite();
      DataInputStream starStream = Util.openResource("/star");
      this.effectSprites[0].load(starStream);
      Util.closeQuietly(starStream);
      this.effectSprites[1] = this.effectSprites[0].copy();
      this.effectSprites[1].setSequence(1, true);
      this.effectSprites[2] = new Sprite();
      DataInputStream lightStream = Util.openResource("/light");
      this.effectSprites[2].load(lightStream);
      // Tag 1 selects effectImages[1] when the glow is drawn over a block.
      this.effectSprites[2].tag = 1;
      Util.closeQuietly(lightStream);
      this.itemTemplates = new Sprite[3];
      for (int i = 0; i < this.itemTemplates.length; i++) {
        this.itemTemplates[i] = new Sprite();
        // Tags 0..2 select the drop image, the hit box in itemBoxes and the score 10, 30 or 50.
        this.itemTemplates[i].tag = i;
        DataInputStream bStream = 
          Util.openResource("/b" + i);

        this.itemTemplates[i].load(bStream);
        Util.closeQuietly(bStream);
      }
      this.itemTypes = new Sprite[4];
      this.itemTypes[0] = new Sprite();
      DataInputStream itemStream = Util.openResource("/item");
      this.itemTypes[0].load(itemStream);
      // The four item types share one definition and differ by sequence; tags 2, 1, 2, 1 decide
      // which effect the fire key starts when one is carried.
      for (int i = 1; i < this.itemTypes.length; i++) {
        this.itemTypes[i] = this.itemTypes[0].copy();
        this.itemTypes[i].setSequence(i, true);
      }
      this.itemTypes[0].tag = 2;
      this.itemTypes[1].tag = 1;
      this.itemTypes[2].tag = 2;
      this.itemTypes[3].tag = 1;
      Util.closeQuietly(itemStream);
    }
  }

  /**
   * Draws a sprite at a cell's origin, 25+24*col and 54+30*row plus the shake offsets. In a bonus
   * level it also writes the hint text during the first 50 frames, once per call at the same spot.
   */
  private void drawBlock(Graphics graphics, Sprite sprite, 
    Image image, int row, int col)
  {
    sprite.draw(graphics, image, 
      this.shakeOffsetX + 25 + 24 * col, 
      this.shakeOffsetY + 54 + 30 * row);

    if (this.bonusLevel) {
      graphics.setColor(16776960);
      if (this.frameCounter < 50)
        graphics.drawString("请在限定回合内完成完成本关", 
          BaseWidget.screenWidth >> 3, BaseWidget.screenHeight >> 1, 
          Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Layers from back to front: the carried item icon, the player, the back hammer frame, the held
   * block, the board, the front hammer frame, the flying item and the drops.
   */
  private void drawSprites(Graphics graphics)
  {
    if (this.carriedItem != null) {
      this.carriedItem.draw(graphics, this.coinImage, 2, 
        BaseWidget.screenHeight - 32);
    }

    // The player is drawn shifted by the negative of the shake offsets.
    this.player.draw(graphics, this.playerImage, this.player.posX - 
      this.shakeOffsetX, this.player.posY - this.shakeOffsetY);

    // While a pull runs in phase 5 or later, the back half of the hammer is drawn beside the drop
    // or held block, according to the facing.
    if ((this.busyFlag) && (this.pullPhase >= 5) && 
      (!this.itemGot)) {
      if (this.goldGot) {
        if (this.facingRight) {
          this.hammerSprite.drawFrame(graphics, 3, 
            this.itemSprites[this.itemIndex].posX - 3, 
            this.itemSprites[this.itemIndex].posY - 39);
        }
        else {
          this.hammerSprite.drawFrame(graphics, 1, 
            this.itemSprites[this.itemIndex].posX, 
            this.itemSprites[this.itemIndex].posY - 48);
        }
      }
      else {
        if (this.facingRight) {
          this.hammerSprite.drawFrame(graphics, 3, 
            this.heldSprite.posX - 3, 
            this.heldSprite.posY - 39);
        }
        else {
          this.hammerSprite.drawFrame(graphics, 1, 
            this.heldSprite.posX, this.heldSprite.posY - 48);
        }
      }
    }
    if ((this.heldSprite != null) && (this.heldSprite.visible)) {
      this.heldSprite.draw(graphics, this.tileImages[this.heldSprite.tag], 
        this.heldSprite.posX - this.shakeOffsetX, 
        this.heldSprite.posY - this.shakeOffsetY);
    }
    for (int row = 0; row < this.rowCount; row++) {
      for (int col = 0; col < this.colCount; col++) {
        if (this.cells[row][col][1] == 0)
        {
          continue;
        }
        // Rising blocks are drawn 10 px higher per timer step and dropping blocks 10 px lower, so
        // the row change appears gradual.
        if (this.cells[row][col][0] == 3) {
          if (this.gridSprites[row][col] != null) {
            System.out
              .println(
              "time=" + this.cells[row][col][8]);

            this.gridSprites[row][col].draw(graphics, 
              this.tileImages[this.gridSprites[row][col].tag], 
              this.shakeOffsetX + 25 + 24 * col, 
              this.shakeOffsetY + 54 + 30 * row - 
              this.cells[row][col][8] * 10);
          }
        }
        else if (this.cells[row][col][0] == 4) {
          if (this.gridSprites[row][col] != null) {
            this.gridSprites[row][col].draw(graphics, 
              this.tileImages[this.gridSprites[row][col].tag], 
              this.shakeOffsetX + 25 + 24 * col, 
              this.shakeOffsetY + 54 + 30 * row + 
              this.cells[row][col][8] * 10);
          }
        }
        else if (this.cells[row][col][0] == 1) {
          if ((this.cells[row][col][8] <= 5) && 
            (this.gridSprites[row][col] != null)) {
            drawBlock(graphics, this.gridSprites[row][col], 
              this.tileImages[this.gridSprites[row][col].tag], row, 
              col);
          }

          if ((this.cells[row][col][8] > 0) && 
            (this.cells[row][col][8] > 5) && 
            (this.effectGrid[row][col] != null)) {
            drawBlock(
              graphics, 
              this.effectGrid[row][col], 
              this.effectImages[this.effectGrid[row][col].tag], 
              row, 
              col);
          }
        }
        else if (this.cells[row][col][0] != 2)
        {
          if (this.gridSprites[row][col] != null) {
            // In the player's column a block is nudged by pullPhase / 3 - pushPhase / 2 pixels
            // while a phase runs: pull phase 6 lowers it 2 px and push phase 4 raises it 2 px.
            if ((this.standCol == col) && 
              ((this.pushPhase > 0) || (this.pullPhase > 0))) {
              this.gridSprites[row][col].draw(graphics, 
                this.tileImages[this.gridSprites[row][col].tag], 
                this.shakeOffsetX + 25 + 24 * col, 
                this.shakeOffsetY + 54 + 30 * row + 
                (this.pullPhase / 3 - 
                this.pushPhase / 2));
            } else {
              drawBlock(graphics, this.gridSprites[row][col], 
                this.tileImages[this.gridSprites[row][col].tag], 
                row, 
                col);
            }
          }
          if (this.effectGrid[row][col] != null) {
            drawBlock(graphics, this.effectGrid[row][col], 
              this.effectImages[this.effectGrid[row][col].tag], 
              row, 
              col);
          }
        }
      }
    }
    if ((this.busyFlag) && (this.pullPhase >= 5) && 
      (!this.itemGot)) {
      if (this.goldGot) {
        if (this.facingRight) {
          this.hammerSprite.drawFrame(graphics, 2, 
            this.itemSprites[this.itemIndex].posX + 15, 
            this.itemSprites[this.itemIndex].posY - 35);
        }
        else {
          this.hammerSprite.drawFrame(graphics, 0, 
            this.itemSprites[this.itemIndex].posX - 13, 
            this.itemSprites[this.itemIndex].posY - 45);
        }
      }
      else if (this.facingRight) {
        this.hammerSprite.drawFrame(graphics, 2, 
          this.heldSprite.posX + 15, 
          this.heldSprite.posY - 35);
      }
      else {
        this.hammerSprite.drawFrame(graphics, 0, 
          this.heldSprite.posX - 13, this.heldSprite.posY - 45);
      }
    }

    if (this.flyingItem != null) {
      this.flyingItem.draw(graphics, this.coinImage, this.flyingItem.posX - 
        this.shakeOffsetX, this.flyingItem.posY - 
        this.shakeOffsetY);
    }
    // Drops are drawn 5 px left of their position and against the shake offsets.
    for (int i = 0; i < this.itemSprites.length; i++)
      if (this.itemSprites[i] != null)
        this.itemSprites[i].draw(graphics, this.itemImages[this.itemSprites[i].tag], this.itemSprites[i].posX - 
          this.shakeOffsetX - 5, this.itemSprites[i].posY - 
          this.shakeOffsetY);
  }
}
