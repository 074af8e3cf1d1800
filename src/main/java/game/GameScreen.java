/*
 * Drives the main menu, a paid-unlock prompt, and the save record that remembers whether the game
 * is unlocked. handleEvent first offers each event to any open sub-screen, then moves a single
 * visible menu item with arrow animation, turns fire into command events, and walks the unlock
 * prompt through its soft-key states. paint draws the sub-screen, the prompt or the menu, polls
 * the SMS sender while a payment is pending, and advances the animation through tick at its end.
 * remainingTries and unlocked are written by syncRecord after each change and read back once in
 * the constructor.
 */
package game;

import ui.BaseWidget;
import ui.Event;
import ui.FrameSet;
import ui.Menu;
import ui.SelectMenu;
import ui.TextView;
import ui.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import midlet.Azrael;
import unnamed.SmsSender;

/**
 * Only one menu item is drawn at a time; selectedItem indexes both the item constants and the
 * frames of itemSprites, so their orders must match.
 */
public class GameScreen extends BaseWidget
{
    /**
     * Values 0 to 4 double as frame numbers in itemSprites, which onShow builds with five frames.
     */
    static final byte ITEM_START = 0;
    static final byte ITEM_SCORES = 1;
    static final byte ITEM_ABOUT = 2;
    static final byte ITEM_HELP = 3;
    static final byte ITEM_EXIT = 4;

    int selectedItem;           /* Index of currently selected menu item */
    /**
     * 0 means idle, 1 to 3 an up-move and 101 to 103 a down-move; tick resets the counter after
     * three painted frames.
     */
    int cursorFrame;            /* Arrow cursor animation counter */

    Image backgroundImage;      /* Background image */
    FrameSet itemSprites;       /* Frame set for menu items */
    FrameSet arrowSprites;      /* Frame set for selection arrows */
    /**
     * While true, key events are swallowed and tick counts gameTicks.
     */
    boolean inGame = false;     /* Whether currently in a game */

    int gameTicks;              /* Ticks since game started */
    int menuTicks;              /* Ticks while in menu */

    BaseWidget currentScreen; /* Currently active sub-screen */
    Azrael midlet;         /* MIDlet instance */
    public SmsSender billing;   /* SMS billing interface */
    /**
     * Static, so the pending state and count are shared by every instance; remainingTries starts
     * at 2 and is replaced by the stored value only when a record exists.
     */
    public static boolean billingPending = false;   /* Billing in progress flag */
    public static int remainingTries = 2;           /* Remaining purchase attempts */
    RecordStore saveStore = null;                   /* Record store for save data */
    /**
     * showUnlock and unlockFailed together pick what paint draws: both true gives the success
     * text, only showUnlock the price prompt, only unlockFailed the failure text, neither the
     * menu.
     */
    private boolean showUnlock; /* Show unlock prompt flag */
    private boolean unlockFailed; /* Show unlock result flag */
    private boolean unlocked;   /* Game unlocked flag */

    /**
     * Constructor; initializes main menu and loads save data
     * @param midlet MIDlet instance
     */
    public GameScreen(Azrael midlet)
    {
        this.midlet = midlet;

        GameCanvas.setMusic(GameCanvas.MUSIC_MENU);
        GameCanvas.resumeMusic();
        // Loads remainingTries and unlocked; on an empty store it instead writes the current
        // defaults as the first record.
        syncRecord(true);
    }

    /**
     * Called when screen becomes visible; loads menu resources
     */
    public void onShow()
    {
        menuTicks = 0;

        // Images load only once and are kept across onShow calls until release clears them.
        if (backgroundImage == null)
        {
            backgroundImage = Util.loadImage("mbk");
        }

        if (itemSprites == null)
        {
            itemSprites = new FrameSet(Util.loadImage("mt"), 5);
            for (int i = 0; i < itemSprites.frameCount; i++)
            {
                // Item frames are stacked vertically at 89 by 32 pixels, so frame i starts at y =
                // i * 32.
                itemSprites.addFrame(0, i * 32,
                    89, 32);
            }
        }

        if (arrowSprites == null)
        {
            arrowSprites = new FrameSet(Util.loadImage("ma"), 4);
            for (int i = 0; i < 2; i++)
            {
                for (int j = 0; j < 2; j++)
                {
                    // Arrows form a 2 by 2 grid filled row by row: frames 0 and 1 on the top row,
                    // 2 and 3 on the bottom, each at (j * 24, i * 28).
                    arrowSprites.addFrame(j * 24, i * 28,
                        24, 28);
                }
            }
        }

        System.gc();
        gameTicks = 0;
    }

    /**
     * Handles input events for menu navigation and screen transitions
     * @param event Event to process
     * @return true if event was handled
     */
    public boolean handleEvent(Event event)
    {
        // A sub-screen that accepts the event hides it from the menu logic below.
        if (currentScreen != null && currentScreen.handleEvent(event))
        {
            return true;
        }

        // Key input
        if (event.type == Event.TYPE_KEY)
        {
            if (inGame)
            {
                return true;
            }
            // While the unlock prompt or failure screen is up, key events are consumed without
            // changing the selection.
            if (!showUnlock && !unlockFailed)
            {
                switch (event.arg)
                {
                case 5:
                case 15:
                    // Move selection up
                    selectedItem = selectedItem == ITEM_START ? ITEM_EXIT : selectedItem - 1;
                    // ITEM_ABOUT is skipped in both directions, so navigation never selects it: up
                    // from ITEM_HELP (3) gives 2, then 1.
                    if (selectedItem == ITEM_ABOUT)
                        selectedItem--;
                    // 1 starts the up-animation; the down branch uses 101 so tick and paint can
                    // tell the two apart.
                    cursorFrame = 1;
                    break;

                case 7:
                case 16:
                    // Move selection down
                    selectedItem = selectedItem == ITEM_EXIT ? ITEM_START : selectedItem + 1;
                    if (selectedItem == ITEM_ABOUT)
                        selectedItem++;
                    cursorFrame = 101;
                    break;

                case KEY_NUM5:
                case KEY_FIRE:
                    switch (selectedItem)
                    {
                    case ITEM_START:
                        // When locked, fire on the start item opens the unlock prompt instead of
                        // posting the command.
                        if (unlocked)
                        {
                            // The Integer data picks the screen to open; the scores item passes 1.
                            BaseWidget.postEventWithData(Event.TYPE_COMMAND, KeyCodes.CMD_OPEN_SCREEN, new Integer(0));
                        }
                        else
                        {
                            showUnlock = true;
                        }
                        break;

                    case ITEM_SCORES:
                        BaseWidget.postEventWithData(Event.TYPE_COMMAND, KeyCodes.CMD_OPEN_SCREEN, new Integer(1));
                        break;

                    case ITEM_ABOUT:
                        BaseWidget.postEvent(Event.TYPE_COMMAND, KeyCodes.CMD_ABOUT);
                        break;

                    case ITEM_HELP:
                        BaseWidget.postEvent(Event.TYPE_COMMAND, KeyCodes.CMD_HELP);
                        break;

                    case ITEM_EXIT:
					{
                    	// Width is two thirds of the screen plus 10, for example 240 - 80 + 10 =
                    	// 170 on a 240-pixel screen.
                    	SelectMenu exitMenu = new SelectMenu(screenWidth - screenWidth / 3 + 10);
                        exitMenu.setText("要退出游戏吗？");
                        exitMenu.addItem(KeyCodes.CMD_QUIT, "确定");
                        exitMenu.addItem(KeyCodes.CMD_CANCEL, "取消");
                        // setScreen calls onShow; the dialog's choices come back here as
                        // TYPE_COMMAND events.
                        setScreen(exitMenu);
                        break;
					}
                    }
                    break;

                default:
                    // Only unhandled keys outside the prompts return false; every other key path
                    // reaches the true below.
                    return false;
                }
            }

            return true;
        }

        // Soft key results (18: left, 19: right)
        if (event.type == Event.TYPE_SOFTKEY)
        {
            if (showUnlock)
            {
                // While a payment is pending, soft keys act only if tries remain; at zero they are
                // ignored until paint sees the result.
                if (billingPending)
                {
                    if (remainingTries > 0)
                    {
                        switch (event.arg)
                        {
                        case Event.SOFTKEY_LEFT:
                            // Each left press spends one try before sending; syncRecord persists
                            // the new count, but billingPending itself is not part of the record.
                            remainingTries--;
                            startBilling();
                            syncRecord(false);
                            break;

                        case Event.SOFTKEY_RIGHT:
                            syncRecord(false);
                            billingPending = false;
                            unlockFailed = false;
                            showUnlock = false;
                            break;
                        }
                    }
                }
                else if (unlockFailed)
                {
                    // This is the success screen: only right is accepted, and it marks the game
                    // unlocked and saves.
                    switch (event.arg)
                    {
                    case Event.SOFTKEY_RIGHT:
                        unlockFailed = false;
                        showUnlock = false;
                        unlocked = true;
                        syncRecord(false);
                        break;
                    }
                }
                else
                {
                    // Fresh prompt with no payment pending.
                    switch (event.arg)
                    {
                    case Event.SOFTKEY_LEFT:
                        remainingTries--;
                        startBilling();
                        syncRecord(false);
                        break;

                    case Event.SOFTKEY_RIGHT:
                        syncRecord(false);
                        unlockFailed = false;
                        showUnlock = false;
                        break;
                    }
                }
            }
            else if (unlockFailed)
            {
                // Failure screen: left spends a try, sends again and reopens the prompt; right
                // returns to the menu.
                switch (event.arg)
                {
                case Event.SOFTKEY_LEFT:
                    remainingTries--;
                    startBilling();
                    syncRecord(false);
                    showUnlock = true;
                    break;

                case Event.SOFTKEY_RIGHT:
                    syncRecord(false);
                    unlockFailed = false;
                    showUnlock = false;
                    break;
                }
            }
            // All soft keys are consumed whichever state applies.
            return true;
        }

        // Menu commands
        if (event.type == Event.TYPE_COMMAND)
        {
            switch (event.arg)
            {
            case KeyCodes.CMD_ABOUT:
            {
                // Show about screen
                TextView aboutScreen = new TextView();
                aboutScreen.setSize(screenWidth, screenHeight);
                aboutScreen.setText("关于");
                aboutScreen.setStyle(4);

                // Both the about and help views read their text from resource "/s" at index 0 and
                // decode it as UTF-8.
                aboutScreen.setWrappedText(Util.decodeUtf8(Util.readPrefixedResource("/s", 0)));
                // Both soft keys post CMD_CANCEL, which this handler turns into clearScreen.
                aboutScreen.setRightCommand(KeyCodes.CMD_CANCEL, null);
                aboutScreen.setLeftCommand(KeyCodes.CMD_CANCEL, null);
                setScreen(aboutScreen);
                break;
            }

            case KeyCodes.CMD_HELP:
            {
                // Show help screen
                TextView helpScreen = new TextView();
                helpScreen.setSize(screenWidth, screenHeight);
                helpScreen.setText("帮助");
                helpScreen.setStyle(4);
                helpScreen.setWrappedText(Util.decodeUtf8(Util.readPrefixedResource("/s", 0)));
                helpScreen.setRightCommand(KeyCodes.CMD_CANCEL, null);
                helpScreen.setLeftCommand(KeyCodes.CMD_CANCEL, null);
                setScreen(helpScreen);
                break;
            }

            case KeyCodes.CMD_CANCEL:
            case KeyCodes.CMD_CONFIRM:
                // Return to main menu
                clearScreen();
                System.gc();
                break;

            case KeyCodes.CMD_TOGGLE_VIBRATE:
                // Increment then mod 2 flips between 0 and 1; the cast below assumes the open
                // sub-screen is a Menu whose item 0 is the vibrate label.
                GameCanvas.vibrateMode = (++GameCanvas.vibrateMode % 2);
                ((Menu)currentScreen).setItemLabel(0, "振动：[" + (GameCanvas.vibrateMode == 0 ? "关" : "开") + "]");
                break;

            case KeyCodes.CMD_TOGGLE_SOUND:
                // Sound mode alternates between 0 and 3; the cast assumes item 1 of the Menu is
                // the sound label.
                GameCanvas.soundMode = ((GameCanvas.soundMode == 0) ? 3 : 0);
                ((Menu)currentScreen).setItemLabel(1, "音效：[" + ((GameCanvas.soundMode == 0) ? "关" : "开") + "]");
                break;

            default:
                return false;
            }

            return true;
        }

        // Type 6 is passed on unhandled, the same result as any other unmatched type.
        if (event.type == 6)
        {
            return false;
        }

        return false;
    }

    /**
     * Sets the current screen
     * @param screen Screen to set as active
     */
    private void setScreen(BaseWidget screen)
    {
        currentScreen = screen;
        // onShow runs after the field is set, so the new screen is already current when it
        // initializes.
        if (currentScreen != null)
            currentScreen.onShow();
    }

    /**
     * Clears the current screen
     */
    private void clearScreen()
    {
        currentScreen = null;
    }

    /**
     * Update animation state
     */
    public void tick()
    {
        // Trace for a down-move: 101 is painted, then 102, 103, and 104 exceeds 103 and resets to
        // 0, so each press animates for three painted frames; up-moves run 1 to 3 the same way.
        if (cursorFrame > 100)
        {
            cursorFrame++;
            if (cursorFrame > 103)
                cursorFrame = 0;
        }
        else if (cursorFrame > 0)
        {
            cursorFrame++;
            if (cursorFrame > 3)
                cursorFrame = 0;
        }
        if (inGame)
            gameTicks++;
        menuTicks++;
    }

    /**
     * Paints the game screen
     * @param graphics Graphics context to paint on
     */
    public void paint(Graphics graphics)
    {
        // A sub-screen covers the whole display, and the early return skips tick, so the cursor
        // animation pauses meanwhile.
        if (currentScreen != null)
        {
            currentScreen.paint(graphics);
            return;
        }

        if(showUnlock)
        {
            if(billingPending)
            {
                // The sender is polled on every frame while a payment is pending; 11 and 12 are
                // the only two statuses acted on here.
                if (getBillingStatus() == 11)
                {
                    // With tries left, status 11 keeps the prompt with the lower count for the
                    // next left press; at zero the count is clamped and the success state is
                    // entered, unlockFailed with showUnlock still true.
                    if(remainingTries <= 0)
                    {
                        remainingTries = 0;
                        syncRecord(false);
                        billingPending = false;
                        unlockFailed = true;
                    }
                }
                else if (getBillingStatus() == 12)
                {
                    // Status 12 gives the spent try back and switches to the failure screen.
                    remainingTries++;
                    syncRecord(false);
                    billingPending = false;
                    unlockFailed = true;
                    showUnlock = false;

                }
            }

            // Prompt screens are drawn on black with white text.
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);

            // Here unlockFailed with showUnlock set shows the success text; the game is only
            // marked unlocked when right is pressed in handleEvent.
            if(unlockFailed)
            {
                graphics.drawString("开启成功", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            else
            {
                graphics.drawString("尝试一次", screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("不同凡响的", screenWidth / 2, 35, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("异界之旅吧", screenWidth / 2, 60, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("仅需2次1元", screenWidth / 2, 85, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("立即开启所有关卡", screenWidth / 2, 110, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("永久畅游戏！", screenWidth / 2, 135, Graphics.HCENTER | Graphics.TOP);
                // Shows the live remainingTries, so a count changed earlier in this paint appears
                // in the same frame.
                graphics.drawString("还需" + remainingTries + "次", screenWidth / 2, 160, Graphics.HCENTER | Graphics.TOP);
                // Left label for the left soft-key action; the right label below is drawn in both
                // prompt states.
                graphics.drawString("开启", 0 , screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            graphics.drawString("返回", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
        else if(unlockFailed)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);

            graphics.drawString("开启失败", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("重新开启", 0 , screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("返回", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
        else
        {
            // Draw background
            graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            // Draw selection arrows
            if (cursorFrame > 100)
            {
                // Arrows sit beside the centered item: on a 240-pixel screen with 89-pixel items
                // the item starts at 120 - 44 = 76, the left arrow at 76 - 24 = 52 and the right
                // at 76 + 89 = 165.
                arrowSprites.drawFrame(graphics, 0, screenWidth / 2 - itemSprites.getFrameWidth(0) / 2 - arrowSprites.getFrameWidth(0), 176);
                // A down-move highlights the right arrow with bottom-row frame 3; an up-move
                // highlights the left one with frame 2.
                arrowSprites.drawFrame(graphics, 3, screenWidth / 2 - itemSprites.getFrameWidth(0) / 2 + itemSprites.getFrameWidth(0), 176);
            }
            else if (cursorFrame > 0)
            {
                arrowSprites.drawFrame(graphics, 2, screenWidth / 2 - itemSprites.getFrameWidth(0) / 2 - arrowSprites.getFrameWidth(0), 176);
                arrowSprites.drawFrame(graphics, 1, screenWidth / 2 - itemSprites.getFrameWidth(0) / 2 + itemSprites.getFrameWidth(0), 176);
            }
            else
            {
                arrowSprites.drawFrame(graphics, 0, screenWidth / 2 - itemSprites.getFrameWidth(0) / 2 - arrowSprites.getFrameWidth(0), 176);
                arrowSprites.drawFrame(graphics, 1, screenWidth / 2 - itemSprites.getFrameWidth(0) / 2 + itemSprites.getFrameWidth(0), 176);
            }

            // Draw selected menu item
            itemSprites.drawFrame(graphics, selectedItem, screenWidth / 2 - itemSprites.getFrameWidth(0) / 2, 174);
        }
        // tick runs once per menu or prompt paint, so the animation speed follows the paint rate.
        tick();
    }

    /**
     * Releases resources
     */
    public void release()
    {
        // Images and sprites are dropped so the next onShow reloads them.
        currentScreen = null;
        backgroundImage = null;
        itemSprites = null;
        arrowSprites = null;
        System.gc();
    }

    /**
     * Synchronizes save data with record store
     * @param load Whether to load data (true) or save data (false)
     */
    public final void syncRecord(boolean load)
    {
        try
        {
            // The store is opened without create first and only created on failure; if both fail,
            // saveStore stays null and the calls below throw into the empty catches, so nothing is
            // read or written.
            saveStore = RecordStore.openRecordStore("tank", false);
        }
        catch (Exception e)
        {
            try
            {
                saveStore = RecordStore.openRecordStore("tank", true);
            }
            catch (Exception ex) {}
        }

        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        ByteArrayInputStream byteIn = null;
        DataInputStream dataIn = null;

        try
        {
            // An empty store receives the current state as its first record whether load or save
            // was asked; RMS numbers that record 1.
            if (saveStore.getNumRecords() < 1)
            {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);

                writeState(dataOut);

                byte[] outData = byteOut.toByteArray();
                saveStore.addRecord(outData, 0, outData.length);
            }
            else
            {
                byte[] inData = saveStore.getRecord(1);

                byteIn = new ByteArrayInputStream(inData);
                dataIn = new DataInputStream(byteIn);

                if (load)
                {
                    // Reads must follow writeState's order: an int then a boolean.
                    remainingTries = dataIn.readInt();
                    unlocked = dataIn.readBoolean();
                }
                else
                {
                    // Saving builds a fresh five-byte record (4-byte int, 1-byte boolean) that
                    // replaces record 1.
                    byteOut = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(byteOut);
                    writeState(dataOut);

                    byte[] outData = byteOut.toByteArray();

                    if (saveStore.getNumRecords() < 1)
                    {
                        saveStore.addRecord(outData, 0, outData.length);
                    }
                    else
                    {
                        saveStore.setRecord(1, outData, 0, outData.length);
                    }
                }
            }
        }
        catch (Exception e) {}
        finally
        {
            // The store is closed and the field cleared on every call, so each sync reopens it.
            try
            {
                if (byteOut != null) byteOut.close();
                if (dataOut != null) dataOut.close();
                if (byteIn != null) byteIn.close();
                if (dataIn != null) dataIn.close();
                saveStore.closeRecordStore();
                saveStore = null;
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Writes game state to data output stream
     * @param dataOut Data output stream
     * @throws Exception if writing fails
     */
    public final void writeState(DataOutputStream dataOut) throws Exception
    {
        // This field order is the record layout that syncRecord reads back.
        dataOut.writeInt(remainingTries);
        dataOut.writeBoolean(unlocked);
    }

    /**
     * Starts billing process by creating SMS sender
     */
    public void startBilling()
    {
        // A new sender is created on every attempt; getBillingStatus always reads the latest one.
        billing = new SmsSender("10600000000", "SMS_CODE_PLACEHOLDER");
        billing.startSend();
        // Set once the send has started; paint polls the sender only while this is true.
        billingPending = true;
    }

    /**
     * Gets current billing status
     * @return Billing status code (-1 if no billing in progress)
     */
    public int getBillingStatus()
    {
        // -1 is returned before any attempt, which matches neither 11 nor 12 in paint.
        int result = -1;
        if (billing != null)
        {
            result = billing.getStatus();
        }
        return result;
    }
}
