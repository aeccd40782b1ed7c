/*
 * Shows a modal message or text-entry panel on the game canvas and blocks the caller until a key
 * ends it. A static entry point builds an instance and stores it in a GameCanvas static slot so
 * the canvas can paint it. It then loops: real time is cut into 40 ms ticks, each tick may call
 * update, the display is repainted and serviced, the thread sleeps 5 ms, and queued keys are
 * drained into handleKey. Key handling clears the running flag and may set result, which
 * showResult returns after clearing the slot. In modes 3 and 4 the keypad's shared buffer holds
 * the typed text.
 */
package game;

import javax.microedition.lcdui.Graphics;

import z.playw.ibomber.Mid;

public final class DialogBox
{
    /**
     * Bit mask passed to GameCanvas.paintHints and tested in handleKey. Bit 1 allows confirm, bit
     * 16 also confirms in mode 0, and bits 2, 4 and 32 allow cancel in modes 0 and 1. It is stored
     * through a byte cast, so only the low eight bits of the caller's flags survive,
     * sign-extended.
     */
    public int keyFlags;
    /**
     * Set to 1 on confirm and to 2 on cancel in mode 1; any other exit leaves it 0.
     */
    public int result = 0;

    public GameCanvas display;

    /**
     * Chooses drawing and key handling: 0 to 2 show the message, 3 adds one input field, 4 adds
     * two fields, and 5 draws the text over the whole display. Mode 2 paints no key hints.
     */
    public int mode = 0;

    /**
     * Picks the panel rectangle in configure and the background in paintBackground; style 2 also
     * centres the text above an input line.
     */
    public int style = 0;

    public BitmapFont textRenderer;

    public char[] message = new char[0];
    public char[] prompt = new char[0];

    /**
     * First field of mode 4; while editingFirst is set, each paint points the keypad buffer at it
     * so typing lands here.
     */
    public StringBuffer nameInput = new StringBuffer();

    /**
     * Second field of mode 4, drawn only as one X per character.
     */
    public StringBuffer maskedInput = new StringBuffer();

    /**
     * Wrapped message lines from the renderer; apart from being handed to drawLines, only its
     * length is used, as the line count for scroll limits.
     */
    public short wrappedLines[][];

    public char[] header = new char[0];

    public int originX = 0;

    public int originY = 0;

    public int panelWidth = 0;

    public int panelHeight = 0;

    /**
     * Inner top edge inside the 4-pixel border; the up arrow is drawn just below it and the down
     * arrow just above scrollBottom.
     */
    public int contentTop = 0;

    public int scrollBottom = 0;

    public int arrowWidth = 0;
    public int arrowHeight = 0;

    public int textX = 0;

    public int textY = 0;

    public int textWidth = 0;

    public int textHeight = 0;

    /**
     * Pixel height of all wrapped lines, with no gap counted after the last line.
     */
    public int totalTextHeight = 0;

    /**
     * Top of the input box; set only for style 2 and otherwise left at 0.
     */
    public int inputY = 0;

    /**
     * Held scroll direction: -1 none, 1 up, 2 down. While it is set, update scrolls 6 pixels every
     * tick, and pollInput clears it on the next queued event, such as the key's release.
     */
    public int pendingDirection = -1;

    public boolean scrollable = false;

    /**
     * pollInput reads keys only while this is true.
     */
    public boolean active = true;

    /**
     * Scroll position in pixels, from 0 up to (lines - visibleLines) times the line step.
     */
    public int scrollOffset = 0;

    /**
     * Whole lines that fit in textHeight; a partly visible last line is not counted.
     */
    public int visibleLines = 0;

    /**
     * Shared across instances; grows by 40 each update tick while GameCanvas.dialog is null.
     */
    public static long totalElapsed = 0L;

    /**
     * Loop condition for runLoop and runTimedLoop; key handlers clear it to close the dialog.
     */
    private boolean running;

    /**
     * Time stamp of the previous elapsedTick call.
     */
    public long lastTick = 0L;

    /**
     * In mode 4, true while the first field is being edited.
     */
    private boolean editingFirst = true;

    /**
     * Through this constructor the prompt is always empty, so mode 4's second label is blank.
     */
    private DialogBox(int mode, int style, char[] message, char[] header, BitmapFont textRenderer, GameCanvas display, int flags)
    {
        configure(mode, style, message, new char[0], header, textRenderer, display, flags);
    }

    /**
     * Sets every field the painter and key handler read, then derives the layout from style and
     * the renderer's line metrics. It must run before any paint, because paintText and
     * paintScrollMarkers use wrappedLines and visibleLines.
     */
    private void configure(int mode, int style, char[] message, char[] prompt, char[] header, BitmapFont textRenderer, GameCanvas display, int flags)
    {
        this.mode = mode;

        this.style = style;

        this.message = message;

        this.prompt = prompt;

        this.header = header;

        this.textRenderer = textRenderer;

        this.display = display;

        keyFlags = (byte) flags;

        scrollable = false;

        active = true;

        // Styles 1 and 2 share one rectangle, and style 3 covers the full 352 by 416 area. Any
        // other style leaves the rectangle at zero.
        switch(style)
        {
            case 0:
                originX = 17;
                originY = 41;

                panelWidth = 316;

                panelHeight = 312;
                break;

            case 1:
                // outer frame
                originX = 17;
                originY = 63;
                panelWidth = 316;
                panelHeight = 290;
                break;
            case 2: // centred
                // outer frame
                originX = 17;
                originY = 63;
                panelWidth = 316;
                panelHeight = 290;
                break;

            case 3:
                originX = 0;
                originY = 0;

                panelWidth = 352;

                panelHeight = 416;
                break;
        }


        // 4-pixel border on all four sides
        contentTop = originY + 4;
        // Worked for style 0 (originY 41, height 312): contentTop 45, scrollBottom 349, textY 45 +
        // 6 + 4 = 55, textWidth 308 and textHeight 304 - 12 - 8 = 284. This leaves room for an
        // arrow and a 4-pixel gap at each end.
        scrollBottom = originY + panelHeight - 4;
        arrowHeight = 6;
        arrowWidth = arrowHeight * 2;
        textX = originX + 4;
        textY = contentTop + arrowHeight + 4;
        textWidth = panelWidth - 8;
        textHeight = (panelHeight - 8) - (arrowHeight << 1) - 8;

        // With a null message, wrappedLines stays null and totalTextHeight stays 0, so the dialog
        // never scrolls.
        if(message != null)
        {
            wrappedLines = textRenderer.wrapText(message, textWidth);

            // For example, 10 lines of height 16 with gap 2 give 10 * 18 - 2 = 178 pixels.
            totalTextHeight = (wrappedLines.length * (textRenderer.lineHeight + textRenderer.lineGap)) - textRenderer.lineGap;

            pendingDirection = -1;

            // Scrolling turns on only when the wrapped text is taller than the text box.
            if(totalTextHeight > textHeight)
            {
                scrollable = true;
            }
        }

        // With a 284-pixel box and an 18-pixel step this gives 15.
        visibleLines = textHeight / (textRenderer.lineHeight + textRenderer.lineGap);

        switch(style)
        {
			case 2:
				// Centres the text, plus a 16-pixel input box and an 8-pixel gap, inside the text
				// box. Style 2 has textY 77 and textHeight 262; with 178 pixels of text, (262 -
				// 178 - 24) >> 1 = 30 moves textY to 107 and puts inputY at 107 + 178 + 8 = 293.
				textY += (textHeight - totalTextHeight - 16 - 8) >> 1;
				inputY = textY + totalTextHeight + 8;
                break;
        }
    }

    /**
     * Draws back to front: background, then text clipped to the text box, then arrows with the
     * clip reset. Hints come last and turn both soft keys on every frame.
     */
    public final void paint(Graphics graphics)
    {
        paintBackground(graphics);
        paintText(graphics);

        if(scrollable)
        {
            paintScrollMarkers(graphics, -1);
        }

        if(mode != 2)
        {
            GameCanvas.isLeftSoftEnabled = true;
            GameCanvas.isRightSoftEnabled = true;

            GameCanvas.paintHints(graphics, keyFlags);
        }
    }

    private void paintBackground(Graphics graphics)
    {
        // Resets the clip first, because paintText narrowed it to the text box on the previous
        // frame.
        graphics.setClip(0, 0, 352, 416);

        switch(style)
        {
            case 0:
                if(mode == 5)
                {
                    // Mode 5 on style 0 fills the whole display in the graphics object's current
                    // colour, not just the fixed 352 by 416 area.
                    graphics.setClip(0, 0, display.getWidth(), display.getHeight());
                    graphics.fillRect(0, 0, display.getWidth(), display.getHeight());
                }
                else
                {
                    GameCanvas.fillRect(graphics, 0, 0, 352, 416, 0xFF000000);
                }
                break;

            case 1:
                graphics.setColor(0);

                graphics.fillRect(0, 0, 352, 416);

                // The background image is centred at 176, 208, the middle of the 352 by 416 area.
                graphics.drawImage(GameCanvas.backgroundImage, 176, 208, Graphics.HCENTER | Graphics.VCENTER);

                break;

            default:
                graphics.setColor(0);

                graphics.fillRect(0, 0, 352, 416);
                break;
        }
    }

    private void paintText(Graphics graphics)
    {
        if(header != null && header.length != 0)
        {
            // The header is centred in the top 83-pixel band with its own font, before the clip
            // narrows to the text box.
            GameCanvas.fonts[GameCanvas.dialogHeaderFont].drawText(graphics, header, 0, 0, 352, 83, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Clips to the text box so lines scrolled partly out are cut at its edges.
        graphics.setClip(textX, textY, textWidth, textHeight);

        switch(mode)
        {
	case 0:
	case 1:
                case 2:
                    if(scrollable)
                    {
                        textRenderer.drawLines(graphics, message, wrappedLines, textX, textY - (scrollOffset % (textRenderer.lineHeight + textRenderer.lineGap)), textWidth, Graphics.HCENTER | Graphics.VCENTER, scrollOffset / (textRenderer.lineHeight + textRenderer.lineGap), visibleLines + 1);
                    }
                    else
                    {
                        textRenderer.drawText(graphics, message, textX, textY, textWidth, textHeight, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    break;

                case 3:
                    textRenderer.drawText(graphics, message, textX, textY, textWidth, textHeight, Graphics.TOP | Graphics.HCENTER);

                    // Input box 343 by 15 at x 4; its text is whatever the keypad buffer holds at
                    // this moment.
                    graphics.drawRect(4, inputY, 343, 15);

                    textRenderer.drawString(graphics, GameCanvas.keypad.buffer.toString(), 4, inputY, 344, 16, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 4:
		    paintNameEntry(graphics);
                    break;

                case 5:
                    // Mode 5 widens the clip to the whole display, moves the text down 4 pixels
                    // and draws two extra lines to fill the larger area.
                    graphics.setClip(0, 0, display.getWidth(), display.getHeight());
                    textRenderer.drawLines(graphics, message, wrappedLines, textX, textY + 4 - (scrollOffset % (textRenderer.lineHeight + textRenderer.lineGap)), display.getWidth(), Graphics.HCENTER | Graphics.VCENTER, scrollOffset / (textRenderer.lineHeight + textRenderer.lineGap), visibleLines + 2);
                    break;
        }
    }

    private void paintNameEntry(Graphics graphics)
    {
        // two input fields, the second one masked with X
        textRenderer.drawText(graphics, message, textX, textY - 69, textWidth, textHeight, Graphics.TOP | Graphics.HCENTER);

        graphics.drawRect(4, inputY - 69, 343, 15);
        // The keypad buffer is pointed at the active field on every paint. The new StringBuffer
        // that handleKey installs when switching fields is therefore replaced here by maskedInput
        // on the next frame.
        if(editingFirst)
            GameCanvas.keypad.buffer = nameInput;
        textRenderer.drawString(graphics, nameInput.toString(), 4, inputY - 69, 344, 16, Graphics.HCENTER | Graphics.VCENTER);

        textRenderer.drawText(graphics, prompt, textX, textY + 69, textWidth, textHeight, Graphics.TOP | Graphics.HCENTER);

        graphics.drawRect(4, inputY + 69, 343, 15);
        if(!editingFirst)
            GameCanvas.keypad.buffer = maskedInput;
        // Builds one X per typed character, so the second field's contents are never drawn.
        String s = "";
        for(int i = 0; i < maskedInput.length(); i++)
        {
            s = s + "X";
        }
        textRenderer.drawString(graphics, s, 4, inputY + 69, 344, 16, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws two 6-row triangles across the 352-pixel width, with rows shrinking from 12 to 2
     * pixels. The down arrow sits above scrollBottom and shows while more text lies below; the up
     * arrow sits under contentTop and shows once scrollOffset is above 0. Colour -1 sets every RGB
     * bit, giving white.
     */
    private void paintScrollMarkers(Graphics graphics, int color)
    {
        if(scrollable)
        {
            graphics.setColor(color);

            graphics.setClip(0, 0, 352, 416);
            for(int y = 0; y < arrowHeight; y++)
            {
                int lineWidth = arrowWidth - 2 * y;
                int x = (352 - lineWidth) >> 1;

                if(scrollOffset < (wrappedLines.length - visibleLines) * (textRenderer.lineHeight + textRenderer.lineGap))
                    graphics.drawLine(x, scrollBottom - arrowHeight + y, x + lineWidth - 1, scrollBottom - arrowHeight + y);

                if(scrollOffset > 0)
                    graphics.drawLine(x, contentTop + arrowHeight - y - 1, x + lineWidth - 1, contentTop + arrowHeight - y - 1);
            }
        }
    }

    /**
     * Installs the dialog as GameCanvas.overlay and blocks in runLoop until it closes. It then
     * clears the slot and requests garbage collection before returning result (0, 1 or 2).
     */
    public static int showResult(int mode, int style, char[] message, char[] header, BitmapFont textRenderer, GameCanvas display, int flags)
    {
        GameCanvas.overlay = new DialogBox(mode, style, message, header, textRenderer, display, flags);
        GameCanvas.overlay.runLoop();
        int result = GameCanvas.overlay.result;
        GameCanvas.overlay = null;
        System.gc();
        return result;
    }

    /**
     * Installs the dialog as GameCanvas.menu and blocks in runTimedLoop, which never calls update,
     * so there is no per-tick scrolling, flag update or elapsed-time count; keys are still
     * handled. Keypad state and press order are cleared first, music resumes afterwards, and 0 is
     * always returned.
     */
    public static int showAndRun(int mode, int style, char[] message, char[] header, BitmapFont textRenderer, GameCanvas display, int flags)
    {
        GameCanvas.menu = new DialogBox(mode, style, message, header, textRenderer, display, flags);

        GameCanvas.keypad.reset();
        GameCanvas.clearPressOrder();

        GameCanvas.menu.runTimedLoop();
        GameCanvas.menu = null;
        GameCanvas.resumeMusic();
        return 0;
    }

    private void update()
    {
        // Counts dialog time in 40 ms steps, one per tick, only while GameCanvas.dialog is null.
        if(GameCanvas.dialog == null)
        {
            totalElapsed += 40L;
        }

        // show the pending message window
        if(GameCanvas.pauseNoticePending && mode != 5)
        {
            // Opens a nested mode 1, style 3 message from strings[21] and blocks until it closes.
            // The flag is then cleared and the rest of this tick is skipped. Mode 5 dialogs never
            // show it.
            DialogBox.showAndRun(1, 3, GameCanvas.strings[21].toCharArray(), null, GameCanvas.fonts[GameCanvas.titleFont], Mid.canvas, 1);
            GameCanvas.pauseNoticePending = false;
            return;
        }

        if(scrollable)
        {

            // Held scrolling moves 6 pixels per 40 ms tick, which is 150 pixels per second.
            if(pendingDirection == 1)
            {
                scrollUp(6);
            }

            else if(pendingDirection == 2)
            {
                scrollDown(6);
            }
        }


        switch(mode)
        {
            case 4:
                // Recomputes the hint and confirm bits from the length of the field being typed:
                // empty gives 4, shorter than the minimum gives 8, otherwise 9, which carries the
                // confirm bit. The first field needs 2 characters and the second 4; with 3
                // characters in the second field the flags are 8 and confirm does nothing.
                int minimum = (editingFirst) ? 2 : 4;

                keyFlags = (byte)((GameCanvas.keypad.buffer.length() == 0) ? 4 : ((GameCanvas.keypad.buffer.length() < minimum) ? 8 : ((GameCanvas.keypad.buffer.length() >= minimum) ? 9 : keyFlags)));

                break;
            case 3:
                // Same rule as mode 4, with a minimum of 3 characters.
                keyFlags = (byte)((GameCanvas.keypad.buffer.length() == 0) ? 4 : ((GameCanvas.keypad.buffer.length() < 3) ? 8 : ((GameCanvas.keypad.buffer.length() >= 3) ? 9 : keyFlags)));

                break;
        }

    }

    /**
     * Drains every queued key in one call. Released keys (event type 1) go to the canvas, and
     * eventType is reset afterwards.
     */
    private void pollInput()
    {
        if(GameCanvas.keypad != null && active)
        {
            while (GameCanvas.keypad.pending)
            {
                // Clears held scrolling before each queued event, so the release that follows a
                // press stops it.
                pendingDirection = -1;

                char key = GameCanvas.keypad.nextKey();

                switch(GameCanvas.keypad.eventType)
                {
                    case 0:
                        handleKey(key);
                        break;

                    case 1:
                        pendingDirection = -1;
                        display.handleKeyRelease(key);
                        break;
                }
            }

            // Marks the event type as consumed once the queue is empty.
            GameCanvas.keypad.eventType = -100;
        }
    }

        /**
         * Every key goes first to display.cheatKey. Codes 0, 2 and '5' confirm, 1 backs out, 6 and
         * '8' scroll down, 5 and '2' scroll up, and 9 deletes; what each does depends on mode and
         * keyFlags.
         */
        private void handleKey(char key)
	{
        display.cheatKey(key);
        switch(key)
        {
            case 0:
            case 2:
            case '5':
                // Mode 1 closes with result 1 whatever keyFlags holds; modes 2 and 5 ignore the
                // key.
                switch(mode)
                {
                    default:
                        return;

                    case 1:
                        result = 1;
                        running = false;
                        break;

                    case 0:
                        if((keyFlags & 1) == 1 || (keyFlags & 16) == 16)
                        {
                            result = 1;
                            running = false;
                        }
                        break;

                    case 3:
                        if((keyFlags & 1) == 1)
                        {
                            result = 1;
                            running = false;
                        }
                        break;

                    case 4:
                        // The first confirm in mode 4 moves to the second field with an empty
                        // buffer; the next confirm with bit 1 set closes with result 1.
                        if((keyFlags & 1) == 1 && editingFirst)
                        {
                            editingFirst = false;
                            GameCanvas.keypad.buffer = new StringBuffer();
                        }
                        else if((keyFlags & 1) == 1 && !editingFirst)
                        {
                            result = 1;
                            running = false;
                        }
                        break;
                }
                return;
        case 1:
            switch (mode)
            {
            // Cancel in mode 0 closes with result 0, while mode 1 reports 2. The text modes delete
            // a character and close only when the buffer is already empty.
            case 0:
                if ((keyFlags & 4) == 4
                        || (keyFlags & 2) == 2
                        || (keyFlags & 32) == 32)
                {
                    running = false;
                }
                break;
            case 1:
                if ((keyFlags & 4) == 4
                        || (keyFlags & 2) == 2
                        || (keyFlags & 32) == 32)
                {
                    result = 2;
                    running = false;
                }
                break;
            case 3:
                backspace();
                break;
            case 4:
                deleteOrLeave(true);
                break;
                }
                return;
        case 6:
        case '8':
                switch (mode)
                {
                default:
                    if (scrollable)
                    {
                        pendingDirection = 2;
                        scrollDown(6);
                    }
                    return;
                // In mode 4, down moves to the second field, but only when the first field is long
                // enough to carry bit 1.
                case 4:
                    if ((keyFlags & 1) == 1 && editingFirst)
                    {
                        editingFirst = false;
                        GameCanvas.keypad.buffer = new StringBuffer();
                    }
                    return;
                }
        case 5:
        case '2':
            switch (mode)
            {
            // Up returns to the first field without clearing either buffer.
            case 4:
                if (!editingFirst)
                {
                    editingFirst = true;
                }
                return;
            default:
                if (scrollable)
                {
                    pendingDirection = 1;
                    scrollUp(6);
                }
                return;
            }
        // In mode 4 this goes through backspace, so an empty field closes the dialog instead of
        // going back to the first field.
        case 9:
            switch(mode)
            {
                case 3:
                case 4:
                    backspace();
                    break;
            }
            break;
        }
    }

    /**
     * Removes the last typed character; on an empty buffer it closes the dialog and leaves result
     * unchanged.
     */
    private void backspace()
    {
        if(GameCanvas.keypad.buffer.length() > 0)
        {
            GameCanvas.keypad.buffer.deleteCharAt(GameCanvas.keypad.buffer.length() - 1);
        }
        else
        {
            running = false;
        }
    }

    /**
     * Like backspace, but an empty second field returns editing to the first field instead of
     * closing.
     */
    private void deleteOrLeave(boolean editable)
    {
        if(GameCanvas.keypad.buffer.length() > 0)
        {
            GameCanvas.keypad.buffer.deleteCharAt(GameCanvas.keypad.buffer.length() - 1);
        }
        else
        {
            if(editable && !editingFirst)
            {
                editingFirst = true;
            }
            else
            {
                running = false;
            }
        }
    }

    /**
     * Adds amount, then clamps at (lines - visibleLines) * step; with 20 lines, 15 visible and
     * step 18 the limit is 90. Returns true when clamped.
     */
    private boolean scrollDown(int amount)
    {
        scrollOffset += amount;

        if(scrollOffset >= (wrappedLines.length - visibleLines) * (textRenderer.lineHeight + textRenderer.lineGap))
        {
            // clamp to the largest offset
            scrollOffset = ((wrappedLines.length - visibleLines) * (textRenderer.lineHeight + textRenderer.lineGap));

            return true;
        }

        return false;
    }

    /**
     * Subtracts amount and clamps at 0, returning true when clamped.
     */
    private boolean scrollUp(int amount)
    {
        scrollOffset -= amount;

        if(scrollOffset < 0)
        {
            scrollOffset = 0;

            return true;
        }

        return false;
    }

    /**
     * Fixed-step loop: elapsed time from GameCanvas.updateDeltaTime is added up, and one update
     * runs per full 40 ms, keeping the remainder; catching up stops as soon as running is cleared.
     * It repaints only after at least one update, and keys are read after painting, so their
     * effect shows on the next tick. It also ends when GameCanvas.running turns false. Resetting
     * the keypad at both ends keeps keys from carrying into or out of the dialog.
     */
    private void runLoop()
    {
        GameCanvas.keypad.reset();

        GameCanvas.lastFrameTime = System.currentTimeMillis();

        GameCanvas.frameAccumulator = 0;

        running = true;

        while(running && GameCanvas.running)
        {
            GameCanvas.updating = false;

            GameCanvas.frameAccumulator += GameCanvas.updateDeltaTime();

            for(; GameCanvas.frameAccumulator > 40 && running; GameCanvas.frameAccumulator -= 40)
            {
                GameCanvas.updating = true;

                update();
            }

            if(GameCanvas.updating)
            {
                display.repaint();

                display.serviceRepaints();
            }

            try
            {
                Thread.sleep(5L);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }

            pollInput();
        }

        GameCanvas.keypad.reset();
    }

    /**
     * Same cadence as runLoop without calling update; the accumulator only decides whether at
     * least 40 ms have passed and a repaint is due.
     */
    private void runTimedLoop()
    {
        boolean needRepaint = false;

        long accumulator = 0;

        lastTick = System.currentTimeMillis();

        running = true;

        while(running && GameCanvas.running)
        {
            needRepaint = false;

            accumulator += elapsedTick();

            for(; accumulator > 40; accumulator -= 40)
            {
                needRepaint = true;
            }

            if(needRepaint)
            {
                display.repaint();

                display.serviceRepaints();
            }

            try
            {
                Thread.sleep(5L);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }

            pollInput();
        }

        GameCanvas.keypad.reset();
    }

    /**
     * Returns the milliseconds since the last call, capped at 160 (four ticks), so a 500 ms stall
     * counts as 160 and causes no long catch-up.
     */
    private long elapsedTick()
    {
        long s = System.currentTimeMillis();
        long delta = s - lastTick;
        lastTick = s;

        if(delta < 160)
            return delta;
        else
            return 160;
    }
}
