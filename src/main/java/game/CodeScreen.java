package game;

import ui.BaseWidget;
import ui.Event;
import ui.FrameSet;
import ui.UiDraw;
import ui.Util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class CodeScreen extends BaseWidget
{
    private Image backgroundImage;  /* Background image */
    private Image titleImage;       /* Title image */
    private FrameSet digitSprites;  /* Digit sprites */
    private String[] scoreStrings;  /* Zero-padded score strings for display */
    private MIDlet midlet;          /* MIDlet reference */

    /**
     * Constructor for code screen
     * @param midlet MIDlet instance
     */
    public CodeScreen(MIDlet midlet)
    {
        this.midlet = midlet;

        setLeftCommand(KeyCodes.CMD_MAIN_MENU, null);
        setRightCommand(KeyCodes.CMD_MAIN_MENU, null);

        scoreStrings = new String[5];
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < GameCanvas.scores.length; i++)
        {
            sb.append(GameCanvas.scores[i]);
            while (sb.length() < 6)
            {
                sb.insert(0, '0');
            }
            scoreStrings[i] = sb.toString();
            sb.delete(0, sb.length());
        }

        loadImages();
    }

    /**
     * Loads background and title images and digit sprite sheet
     */
    private void loadImages()
    {
        backgroundImage = Util.loadImage("bk0");
        titleImage = Util.loadImage("pn");

        digitSprites = new FrameSet(Util.loadImage("gf"), 10);
        for (int i = 0; i < digitSprites.frameCount; i++)
        {
            digitSprites.addFrame(i * 14, 0, 14, 20);
        }
    }

    /**
     * Releases resources
     */
    public void release()
    {
        backgroundImage = null;
    }

    /**
     * Handles input events
     * @param event Event to process
     * @return true if event was handled
     */
    public boolean handleEvent(Event event)
    {
        if (event.type == Event.TYPE_KEY)
            return true;

        // Soft keys post the assigned commands (18: left, 19: right)
        if (event.type == Event.TYPE_SOFTKEY)
        {
            if (event.arg == Event.SOFTKEY_LEFT)
            {
                if (leftCommand != -1)
                    postEvent(Event.TYPE_COMMAND, leftCommand);
            }
            else if (event.arg == Event.SOFTKEY_RIGHT)
            {
                if (rightCommand != -1)
                    postEvent(Event.TYPE_COMMAND, rightCommand);
            }
            return true;
        }

        return false;
    }

    /**
     * Paints the code screen
     * @param graphics Graphics context to paint on
     */
    public void paint(Graphics graphics)
    {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(titleImage, screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);

        UiDraw.setFont(digitSprites, 0, 0);
        for (int i = 0; i < 5; i++)
        {
            UiDraw.drawAlignedText(graphics, "" + (i + 1), 30, 65 + 30 * i, Graphics.LEFT);
            UiDraw.drawAlignedText(graphics, scoreStrings[i], 140, 65 + 30 * i, Graphics.RIGHT);
        }
    }
}
