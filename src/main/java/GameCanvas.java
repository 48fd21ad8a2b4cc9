/*
 * Full-screen MIDP canvas that collects key events into bit masks, turns them once per frame into
 * per-key state values, paces frames, and draws bitmap-font text and digit-strip numbers. Key
 * callbacks only set bits in pressedKeys and releasedKeys; updateKeys must run once per game frame
 * to fold them into keyStates, which the isPressed, anyPressed, isHeld and anyHeld queries read.
 * The text and number drawing helpers use the static graphics field, so setGraphics has to be
 * called first, and loadNumbers must run before drawNumber. Paint calls are forwarded to
 * Game.paint while active is set.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    /** Number of possible keys */
    public static byte keyCount = 23;

    /** Keys 1, 2, 3 and UP */
    public static final byte[] upKeys = { 1, 2, 3, 15 };

    /** Keys 7, 8, 9 and DOWN */
    public static final byte[] downKeys = { 7, 8, 9, 16 };

    /** Keys 1, 4, 7 and LEFT */
    public static final byte[] leftKeys = { 1, 4, 7, 17 };

    /** Keys 3, 6, 9 and RIGHT */
    public static final byte[] rightKeys = { 3, 6, 9, 18 };

    /** Key 5, FIRE and the left soft key */
    public static final byte[] selectKeys = { 5, 19, 12 };

    /** Key 4 and LEFT */
    public static final byte[] menuLeftKeys = { 4, 17 };

    /** Key 6 and RIGHT */
    public static final byte[] menuRightKeys = { 6, 18 };

    /** Key 2 and UP */
    public static final byte[] menuUpKeys = { 2, 15 };

    /** Key 8 and DOWN */
    public static final byte[] menuDownKeys = { 8, 16 };

    /** All direction number keys */
    public static final byte[] numberDirectionKeys = { 1, 2, 3, 4, 6, 7, 8, 9 };

    /** All direction keys (LEFT, RIGHT, UP, DOWN) */
    public static final byte[] arrowKeys = { 17, 18, 15, 16 };

    /** Timestamps of the previous and the current frame */
    public static long prevFrameTime, lastFrameTime;

    /** Moments to proceed to the next frame */
    public static long nextFrameTime;

    /** Frame counters; frameIndex wraps at 32 */
    public static int frameIndex, tickCount;

    /**
     * Set by the constructor; loadFont uses it to find resources, and the constructor passes it to
     * Display to show the canvas.
     */
    public static F16 midlet;

    /** Global key buffer for keys pushed down */
    public static int pressedKeys;

    /** Global key buffer for keys released */
    public static int releasedKeys;

    /** Key states */
    public static int[] keyStates;

    /** Painting is done only while this is set */
    public static boolean active;

    /**
     * Target of all text and number drawing; it is set only through setGraphics, not by paint.
     */
    public static Graphics graphics;

    /** Repaint loop marker */
    public static boolean running = true;

    /**
     * Pixel height of one glyph cell, read from the font file; drawLines also uses it as the line
     * step.
     */
    private static int fontHeight;

    public static int spaceWidth;

    /**
     * X position of each glyph inside fontImage, indexed by char code 0-255; drawText subtracts it
     * so the glyph lands at the pen position.
     */
    public static int[] glyphOffsetX;

    public static int[] glyphOffsetY;

    /** Advances to draw next character */
    public static int[] glyphAdvance;

    /** Source image of the font glyphs. */
    public static Image fontImage;

    /** Saved clip rectangle */
    private static int clipX, clipY, clipWidth, clipHeight;

    /**
     * Scratch character shared by drawLines and measureText; no value carries over between calls.
     */
    private static char currentChar;

    /** Source image for drawing the numbers. */
    private static Image numberImage;

    /** Width of a digit */
    public static int digitWidth;

    public static int digitHeight;

    /** Creates the canvas, shows it and loads the font */
    public GameCanvas(F16 gameMidlet)
    {
        // The MIDlet initiates the full screen mode
        setFullScreenMode(true);
        // midlet must be set before loadFont, which looks up the font resource through midlet's
        // class.
        midlet = gameMidlet;
        // Initialize the key buffers...
        keyStates = new int[keyCount];
        active = true;
        // Makes this canvas the current displayable so that key and paint callbacks are delivered
        // to it.
        Display.getDisplay(midlet).setCurrent(this);
        // Errors while loading are caught inside loadFont and only printed, so construction still
        // completes.
        loadFont("small.fnt");
    }

    /** Releases resources when the game ends */
    public final void stop()
    {
        // Reusing hideNotify means its flush and the pause on screen 9 also happen when the game
        // ends.
        hideNotify();
        unloadNumbers();
    }

    /*************************************************************************/
    /** ********************* MIDP CANVAS FUNCTIONS **************************/
    /*************************************************************************/

    public final void showNotify()
    {
        active = true;
        Game.flashing = true;
        // When screenId is 9 the game is paused and all key state is cleared, so a key that was
        // down when the canvas was hidden does not stay pressed.
        if (Game.screenId == 9)
        {
            Game.pauseGame();
            resetKeys();
        }
    }

    public final void hideNotify()
    {
        Game.flashing = true;
        ResourceReader.flush();
        if (Game.screenId == 9)
        {
            Game.pauseGame();
            resetKeys();
        }
    }

    public static void limitFrameRate()
    {
        // Keeps the previous frame's timestamp so callers can compare the two frame times.
        prevFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        try
        {
            // On schedule: sleep until the target, then advance the target from the old target
            // rather than from now, which keeps a steady cadence; for example, target 1000 and now
            // 980 sleep 20 ms and set the target to 1031.
            if (nextFrameTime > lastFrameTime)
            {
                Thread.sleep(nextFrameTime - lastFrameTime);
                // The interval is 62 ms while Game.bombTimer is above 1, otherwise 31 ms.
                if (Game.bombTimer > 1)
                {
                    nextFrameTime += 62;
                }
                else
                {
                    nextFrameTime += 31;
                }
            }
            else
            {
                // When late, the lost time is not made up: the target restarts one interval after
                // now and the thread only yields.
                if (Game.bombTimer > 1)
                {
                    nextFrameTime = lastFrameTime + 62;
                }
                else
                {
                    nextFrameTime = lastFrameTime + 31;
                }
                Thread.yield();
            }
        }
        catch (InterruptedException ex)
        {
            // Interrupted, no biggy.
        }
        // tickCount grows without bound, while frameIndex cycles 0-31, so 31 becomes 0 on the next
        // call.
        frameIndex++;
        tickCount++;
        if (frameIndex == 32)
        {
            frameIndex = 0;
        }

    }

    /** Run in a separate thread */
    public final void run()
    {
        // Each pass paints synchronously, then waits 50 ms, until running is cleared.
        while (running)
        {
            repaintNow();
            try
            {
                Thread.sleep(50);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /*************************************************************************/
    /** ******************* Reading the keys ... ****************************/
    /*************************************************************************/

    private static int toKeyIndex(int key)
    {
        // Maps raw key codes to bit indices 0-22 of the key masks; several codes share one index,
        // and unknown codes return -1 so callers ignore them.
        switch (key)
        {
            case -50:
                return 21;

            // fire
            case -26:
            case -5:
            case 20:
                return 19;

            // right soft key
            case -22:
            case -7:
            case 22:
                return 13;

            // left soft key
            case -21:
            case -6:
            case 21:
                return 12;

            case -11:
                return 22;

            case -10:
                return 14;

            case -8:
                return 20;

            // RIGHT
            case -4:
                return 18;

            // LEFT
            case -3:
                return 17;

            // DOWN
            case -2:
                return 16;

            // UP
            case -1:
                return 15;

            // '#'
            case 35:
                return 11;

            // '*'
            case 42:
                return 10;

            // number keys '0' to '9'
            case 48:
                return 0;

            case 49:
                return 1;

            case 50:
                return 2;

            case 51:
                return 3;

            case 52:
                return 4;

            case 53:
                return 5;

            case 54:
                return 6;

            case 55:
                return 7;

            case 56:
                return 8;

            case 57:
                return 9;

            default:
                return -1;

        }
    }

    public final void keyPressed(int key)
    {
        int idx;
        // Presses only collect as bits until the next updateKeys, so several presses of one key
        // before then count as one.
        if ((idx = toKeyIndex(key)) != -1)
        {
            pressedKeys |= (1 << idx);
        }
    }

    public final void keyReleased(int key)
    {
        int idx;
        if ((idx = toKeyIndex(key)) != -1)
        {
            // Releases are collected the same way and take effect at the next updateKeys.
            releasedKeys |= (1 << idx);
        }
    }

    /** Update the status of the keys... */
    public static void updateKeys()
    {
        // mask moves to bit i in step with index i.
        int mask = 1;
        /* check if key released, check if key pushed down */
        for (int i = 0; i < keyCount; ++i)
        {
            // A release wins over a press in the same frame, so a key pressed and released between
            // two updates ends at 0 and is never seen as pressed.
            if ((releasedKeys & mask) != 0)
            {
                keyStates[i] = 0;
            }
            else
            {
                /* check the hold state */
                if ((keyStates[i] & 2) != 0)
                {
                    // State 6 means newly pressed (bit 2) and down (bit 4); one update later it
                    // drops to 4, held. Example: a press makes 0 into 6, the next update with no
                    // events makes 6 into 4, and a release makes it 0.
                    keyStates[i] = 4;
                }
                // A press arriving while the key is already held is ignored, so bit 2 is set only
                // on the first frame.
                if ((pressedKeys & mask) != 0 && (keyStates[i] & 4) == 0)
                {
                    keyStates[i] = 6;
                }
            }
            mask <<= 1;
        }
        // Both buffers are consumed here; events arriving later wait for the next call.
        releasedKeys = 0;
        pressedKeys = 0;
        /* Compare the button groups and reset the opposites */
        if (anyPressed(upKeys))
        {
            // Opposites are cleared in this order, so if up and down are both new presses, up
            // clears down first and the later down check finds nothing; up wins, and left wins
            // over right the same way. Keys 1, 3, 7 and 9 belong to two groups, so key 1 counts as
            // both up and left.
            clearStates(downKeys);
        }
        if (anyPressed(downKeys))
        {
            clearStates(upKeys);
        }
        if (anyPressed(leftKeys))
        {
            clearStates(rightKeys);
        }
        if (anyPressed(rightKeys))
        {
            clearStates(leftKeys);
        }
        /* direction keys take precedence over the number keys */
        if (anyPressed(arrowKeys))
        {
            // A new arrow press zeroes all eight number direction keys, so number keys cannot
            // combine with arrows in that frame.
            clearStates(numberDirectionKeys);
        }
    }

    private static void clearStates(byte[] group)
    {
        for (int i = 0; i < group.length; ++i)
        {
            // Group entries are key indices, so each must be below keyCount.
            keyStates[group[i]] = 0;
        }
    }

    private static void resetKeys()
    {
        for (int i = 0; i < keyCount; ++i)
        {
            keyStates[i] = 0;
        }
        releasedKeys = 0;
        pressedKeys = 0;
    }

    public static boolean anyPressed(byte[] group)
    {
        for (int i = 0; i < group.length; ++i)
        {
            // Bit 2 is only set on the frame a key went down, so this reports new presses, not
            // holding.
            if ((keyStates[group[i]] & 2) != 0)
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isPressed(byte key)
    {
        if ((keyStates[key] & 2) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean anyHeld(byte[] group)
    {
        for (int i = 0; i < group.length; ++i)
        {
            // Bit 4 is set in both state 6 and state 4, so the held checks are true from the first
            // frame of a press onward.
            if ((keyStates[group[i]] & 4) != 0)
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isHeld(int key)
    {
        if ((keyStates[key] & 4) != 0)
        {
            return true;
        }
        return false;
    }

    /** This function displays the graphics */
    public final void repaintNow()
    {
        // serviceRepaints blocks until the pending paint has run, so the repaint loop cannot get
        // ahead of drawing.
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        // While active is false nothing is drawn; the constructor and showNotify set it to true.
        if (active)
        {
            // ResourceReader and Game both receive this call's Graphics before Game.paint draws.
            ResourceReader.screenGraphics = g;
            Game.screenGraphics = g;
            Game.paint(g);
        }
    }

    /*************************************************************************/
    /** ------------------------- Display ----------------------------------*/
    /*************************************************************************/

    public static void setGraphics(Graphics g)
    {
        graphics = g;
    }

    /** Set the clip area . */
    public static void setClipRect(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    /** Reset the clip - the whole screen is used. */
    public static void resetClip()
    {
        // Uses a fixed 176 by 220 area, not the canvas's reported size.
        setClipRect(0, 0, 176, 220);
    }

    /** Restore the clip to the whole screen. */
    public static void restoreClip()
    {
        setClipRect(0, 0, 176, 220);
    }

    /*************************************************************************/
    /** ******************** Fonts, text ************************************/
    /*************************************************************************/

    /** Loads the font description and its glyph image */
    private static void loadFont(String name)
    {
        try
        {
            InputStream in = midlet.getClass().getResourceAsStream(
                    "/" + name);
            String s = ResourceReader.readLine(in);
            // The first line names the glyph image with 'g.png' appended, so a name X loads
            // /Xg.png.
            fontImage = Image.createImage("/" + s + "g.png");
            fontHeight = ResourceReader.readInt(in);
            spaceWidth = ResourceReader.readInt(in);
            glyphOffsetX = new int[256];
            glyphOffsetY = new int[256];
            glyphAdvance = new int[256];
            // Each record is a line whose first character is the glyph, followed by three
            // integers: x offset, y offset and advance. Records are read until a line reading END.
            while ((s = ResourceReader.readLine(in)).compareTo("END") != 0)
            {
                // An empty line is taken as the ',' record, and one more byte is skipped before
                // its integers.
                if (s.length() == 0)
                {
                    s = ",";
                    in.skip(1);
                }
                char c = s.charAt(0);
                if (c < glyphOffsetX.length)
                {
                    glyphOffsetX[c] = ResourceReader.readInt(in);
                    glyphOffsetY[c] = ResourceReader.readInt(in);
                    glyphAdvance[c] = ResourceReader.readInt(in);
                }
                else
                {
                    // Characters at 256 or above have no table slot, but their three values are
                    // still read so the stream stays aligned on the next record.
                    ResourceReader.readInt(in);
                    ResourceReader.readInt(in);
                    ResourceReader.readInt(in);
                }
            }
            // The space glyph is forced to the rightmost spaceWidth columns of the image, whatever
            // the file said.
            glyphOffsetX[32] = fontImage.getWidth() - spaceWidth;
            glyphOffsetY[32] = 0;
            glyphAdvance[32] = spaceWidth;
            in.close();
        }
        catch (Exception exception)
        {
            // Errors are only printed, so the tables may be left null or partly filled.
            System.out.println(exception);
        }
    }

    public static int drawLines(String s, int x, int y, int startLine,
            int endLine, int alignment)
    {
        // Lines are separated by '|', and a line is drawn only when a '|' ends it, so text after
        // the last '|' is not drawn. Each line is the substring from the previous separator's
        // index to the next one. Only lines numbered startLine..endLine are drawn, each moving y
        // down by the font height. The returned y is where the next line would go.
        int lineNum = 0;
        int i = 0;
        int xStart = x;
        int lineBegin = 0;
        int lineEnd = 0;
        for (int length = s.length(); i < length;)
        {
            currentChar = s.charAt(i);
            if (currentChar == 124)
            {
                lineBegin = lineEnd;
                lineEnd = i;
                currentChar = ' ';
            }
            if (currentChar < 256)
            {
                ;
            }
            else
            {
                currentChar = ' ';
            }
            if (lineBegin != lineEnd)
            {
                if (lineNum >= startLine && lineNum <= endLine)
                {
                    drawAligned(s.substring(lineBegin, lineEnd), xStart, y,
                            alignment);
                    y += getFontHeight();
                }
                // Resuming at the separator means the next pass sees it with lineBegin equal to
                // lineEnd, so it steps past it instead of emitting an empty line.
                i = lineEnd;
                ++lineNum;
            }
            else
            {
                ++i;
            }
        }
        return y;
    }

    /** Draws a string aligned: 1 = right, 2 = centre, otherwise left */
    public static int drawAligned(String s, int x, int y, int alignment)
    {
        // Example: with glyph advances 5 and 6, "AB" measures 13, so centring at x=88 starts
        // drawing at 88-6=82.
        switch (alignment)
        {
            case 1:
                x -= measureText(s);
                break;

            case 2:
                x -= measureText(s) >> 1;
                break;

            default:
                break;
        }
        return drawText(s, x, y);
    }

    /**
     * It draws it and if it needs to clip -cuts the text- then it does it
     */
    private static int drawText(String text, int x, int y)
    {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        // Text starting below the clip bottom is not drawn, and -1 is returned instead of a width.
        if (y > clipY + clipHeight)
        {
            return -1;
        }
        int curX = x;
        // The loop stops once the pen passes the clip's right edge; the extra curX++ adds one
        // pixel after each glyph, matching the +1 in measureText.
        for (int i = 0, length = text.length(); i < length
                && curX <= clipX + clipWidth; i++, curX++)
        {
            char glyph = text.charAt(i);
            if (glyph < 256)
            {
                ;
            }
            else
            {
                glyph = ' ';
            }
            // a leading space takes no width
            if (glyph == ' ' && curX == x)
            {
                // Subtracting the advance cancels the later addition, so a leading space moves the
                // pen by only the 1-pixel gap.
                curX -= glyphAdvance[glyph];
            }
            else
            {
                if (y < 0)
                {
                    // For a glyph partly above the top edge, the clip starts at 0 and keeps only
                    // the fontHeight + y visible rows.
                    graphics.clipRect(curX, 0, glyphAdvance[glyph], fontHeight
                            + y);
                    graphics.drawImage(fontImage, curX - glyphOffsetX[glyph], y
                            - glyphOffsetY[glyph], Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    // The whole font image is drawn shifted so the glyph's cell lands at curX,y,
                    // and the clip narrowed to that cell hides the rest.
                    graphics.clipRect(curX, y, glyphAdvance[glyph], fontHeight);
                    graphics.drawImage(fontImage, curX - glyphOffsetX[glyph], y
                            - glyphOffsetY[glyph], Graphics.TOP | Graphics.LEFT);
                }
            }
            // clipRect can only narrow the clip, so the saved clip is restored after every glyph
            // before the next glyph narrows it again.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            curX += glyphAdvance[glyph];
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The width covered, including the per-glyph gap.
        return curX - x;
    }

    /** * Return the height of the font ... */
    public static int getFontHeight()
    {
        return fontHeight;
    }

    private static int measureText(String s)
    {
        int width = 0;
        int idx = 0;
        int length = s.length();
        for (; idx < length; ++idx)
        {
            currentChar = s.charAt(idx);
            if (currentChar < 256)
            {
                ;
            }
            else
            {
                currentChar = ' ';
            }
            // Each character counts its advance plus one pixel, so advances of 5 and 6 give 13.
            width += glyphAdvance[currentChar] + 1;
        }
        return width;
    }

    public static int measureSubstring(String text, int startIdex, int length)
    {
        // length counts characters starting at startIdex.
        return measureText(text.substring(startIdex, startIdex + length));
    }

    /*************************************************************************/
    /** ------------------------- Numbers ----------------------------------*/
    /*************************************************************************/

    /** Loads the digit strip image and measures one digit */
    public static void loadNumbers()
    {
        byte resImg[] = ResourceReader.readResource("numbers.png");
        numberImage = Image.createImage(resImg, 0, resImg.length);
        digitHeight = numberImage.getHeight();
        // The strip holds 11 equal cells (digits 0-9, then the minus) plus one extra column, so a
        // 122-pixel-wide strip gives (122-1)/11 = 11.
        digitWidth = (numberImage.getWidth() - 1) / 11;
    }

    private static void unloadNumbers()
    {
        numberImage = null;
    }

    /**
     * Draw a number. x is moved right by the digit count before the digits
     * are drawn from right to left.
     */
    public static void drawNumber(int x, int y, int number, boolean negative)
    {
        // The do-while counts at least one digit, so 0 is drawn as a single 0; number is read as a
        // magnitude, with the sign passed separately.
        int xx = number;
        do
        {
            xx /= 10;
            x += (digitWidth + 1);
        }
        while (xx > 0);

        // With digitWidth 8 and number 345, x moves to x0+27 and drawing starts from x0+35, which
        // puts the digits at x0+26, x0+17 and x0+8 and a minus at x0-2.
        drawNumberDigits(x + digitWidth, y, number, negative);
    }

    public static void drawNumberDigits(int x, int y, int number,
            boolean negative)
    {
        do
        {
            x -= (digitWidth + 1);
            int digit = number % 10;
            // Each digit is clipped to its own cell, and the strip is drawn shifted left by that
            // many cells; digit 7, for example, shifts it by 7*digitWidth.
            setClipRect(x, y, digitWidth, digitHeight);
            graphics.drawImage(numberImage, x - digit * digitWidth, y,
                    Graphics.TOP | Graphics.LEFT);
            number /= 10;
        }
        while (number != 0);
        if (negative)
        {
            // the minus sign is the eleventh cell of the strip
            x -= (digitWidth + 2);
            // The clip is left on the last cell drawn, so callers reset it before drawing
            // elsewhere.
            setClipRect(x, y, digitWidth, digitHeight);
            graphics.drawImage(numberImage, x - 10 * digitWidth, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
