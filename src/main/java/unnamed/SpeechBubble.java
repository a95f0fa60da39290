/*
 * Lays out a block of text inside a fixed box and draws it one page at a time, as an upward
 * vertical scroll, or as a sideways ticker, switching colour for marked spans. Text arrives either
 * from setText or from loadTextWithTags. The latter reads a UTF-16LE resource, from the static
 * byte cache if cacheResource stored it, keeps only the section between two matching tags, and
 * turns inner tags into colour spans. layout must run after the text is set and before any paint
 * call, because it fills lineStarts, lineEnds and breakIndices, which paintClipped reads.
 * startFade arms a colour interpolation that paintClipped advances by one frame on each call
 * before drawing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Each instance holds its own text, layout and fade state, while the two resource caches are
 * static and shared by every instance.
 */
public final class SpeechBubble
{
    /**
     * Replaces both lists together so that a key's position in keyIndex keeps matching the
     * position of its bytes in dataStore; after this, loadTextWithTags reads from the resource
     * stream again.
     */
    public static void resetCaches()
    {
        dataStore = new ObjectList();
        keyIndex = new ObjectList();
    }
    
    /**
     * The two adds must stay paired, because loadTextWithTags uses the key's index in keyIndex to
     * fetch the bytes from dataStore.
     */
    public static void cacheResource(String key)
    {
        keyIndex.add(key);
        dataStore.add(Tools.readResource(key));
    }
    
    /**
     * Uses wrapMode 0, which breaks lines between any two characters rather than at spaces.
     */
    public SpeechBubble(int lineHeight)
    {
        this(lineHeight, 0);
    }
    
    /**
     * Stores the line pitch as the given height plus 3 pixels of spacing; getTextHeight removes
     * those 3 again for the last line, so a height of 12 gives 15 pixels per line.
     */
    public SpeechBubble(int lineHeight, int wrapMode)
    {
        this.lineHeight = lineHeight + 3;
        this.wrapMode = wrapMode;
    }
    
    /**
     * Drops the text and its layout, so setText or loadTextWithTags and then layout must run again
     * before the next paint. scrollStep -1 makes the vertical scroll restart from the bottom, and
     * scrollX restarts the ticker at half the box width.
     */
    public final void clear()
    {
        textLength = 0;
        text = null;
        lineStarts = null;
        breakIndices = null;
        scrollStep = -1;
        breakCount = 0;
        scrollX = width >> 1;
    }
    
    /**
     * Text set this way gets fresh, empty span arrays, so it is drawn without colour spans.
     */
    public final void setText(String text)
    {
        setTextChars(text.toCharArray());
    }
    
    /**
     * Copies the characters so later changes to the caller's array do not reach this object, then
     * allocates new span arrays with room for MAX_SPEECH_SPANS entries and zero counts.
     */
    private void setTextChars(char[] text)
    {
        textLength = text.length;
        this.text = null;
        this.text = new char[textLength];
        System.arraycopy(text, 0, this.text, 0, textLength);
        spanStarts = new int[MAX_SPEECH_SPANS];
        spanEnds = new int[MAX_SPEECH_SPANS];
        spanColors = new int[MAX_SPEECH_SPANS];
        spanIndex = 0;
        spanCount = 0;
    }
    
    /**
     * The alignment stays set after this call, so later paint calls keep using it until layout or
     * paintAt changes it.
     */
    public final void paintAt(Graphics graphics, int breakIndex, int x, int y, int align)
    {
        alignment = align;
        paint(graphics, breakIndex, x, y);
    }
    
    /**
     * Does nothing while Game.isPaintBlocked returns true; otherwise it draws inside a 640 by 640
     * clip at the origin.
     */
    public final void paint(Graphics graphics, int breakIndex, int x, int y)
    {
        if (Game.isBlocked())
        {
            return;
        }
        paintClipped(graphics, breakIndex, x, y, 0, 0, 640, 640);
    }
    
    public final void paintClipped(Graphics graphics, int breakIndex, int x, int y, int clipX, int clipY, int clipW, int clipH)
    {
        // The fade moves one step per paint call, before any colour is used for drawing.
        if (animating)
        {
            stepAnimation();
        }
        
        // Alignments 8 and 16 narrow this clip again to the layout box.
        graphics.setClip(clipX, clipY, clipW, clipH);
        
        int yCursor = y;
        char[] strArray = text;
        
        // first and last line of the requested page
        int lineReadPosition = breakIndices[breakIndex - 1];
        // The last page has no following entry, so it runs to lineCount.
        int lastLine = breakIndex < breakCount ? breakIndices[breakIndex] - 1 : lineCount;
        
        Font font = graphics.getFont();
        boolean lineDrawn;
        
        // Alignment 4 centres each line in the box, 8 scrolls all lines upward, 16 slides the raw
        // text sideways, and any other value draws left-aligned at x.
        switch (alignment)
        {
            // centred lines
            case 4:
                // The do-while draws at least one line. Because the post-increment compares the
                // old position, the loop stops only after lastLine has been drawn. Positions are
                // 1-based, hence the -1 when indexing lineStarts and lineEnds.
                do
                {
                    lineDrawn = false;
                    int lineStart = lineStarts[lineReadPosition - 1];
                    int lineEnd = lineEnds[lineReadPosition - 1];
                    int lineLength = lineEnd - lineStart;
                    
                    // Spans are visited in order, with inclusive end indices, and are expected to
                    // ascend and not overlap. A line touched by a span is drawn piece by piece:
                    // plain prefix, coloured span, and plain tail.
                    for (int span = 0; span < spanCount; span++)
                    {
                        if (spanStarts[span] >= lineStart && spanStarts[span] <= lineEnd)
                        {
                            // the span starts on this line: plain text before it, the span itself, then the rest of the line
                            int plainStart = span - 1 >= 0 && (spanStarts[span - 1] >= lineStart && spanStarts[span - 1] <= lineEnd
                                    || spanEnds[span - 1] >= lineStart && spanEnds[span - 1] < lineEnd) ? spanEnds[span - 1] + 1 : lineStart;
                            int plainOffset = 0;
                            if (plainStart != lineStart)
                            {
                                plainOffset = graphics.getFont().stringWidth(new String(strArray, lineStart, plainStart - lineStart));
                            }
                            int lineX = x + (width - font.charsWidth(strArray, lineStart, lineLength)) / 2;
                            // A piece is drawn only when its anchor lies strictly inside 0..198
                            // horizontally and 0..242 vertically; a piece whose anchor falls
                            // outside is skipped whole.
                            if (lineX + plainOffset > 0 && yCursor > 0 && lineX + plainOffset < 198 && yCursor < 242)
                            {
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the
                                // top-left corner of the text.
                                graphics.drawChars(strArray, plainStart, spanStarts[span] - plainStart, lineX + plainOffset, yCursor, 20);
                            }
                            
                            // The colour in force is kept so it can be restored after the span
                            // when useTextColor is off.
                            int currentColor = graphics.getColor();
                            int spanOffset;
                            // Both branches measure from the line start to the span start, since
                            // plainStart equals lineStart in the else branch.
                            if (plainStart != lineStart)
                            {
                                spanOffset = graphics.getFont().stringWidth(new String(strArray, lineStart, spanStarts[span] - lineStart));
                            }
                            else
                            {
                                spanOffset = graphics.getFont().stringWidth(new String(strArray, plainStart, spanStarts[span] - plainStart));
                            }
                            
                            graphics.setColor(spanColors[span]);
                            // Exclusive end of the coloured piece on this line. A span reaching
                            // lineEnd or beyond is cut at lineEnd, and the branch for spans
                            // carried over from an earlier line draws the rest on the next line.
                            int spanStop = spanEnds[span] < lineEnd ? spanEnds[span] + 1 : lineEnd;
                            lineX = x + (width - font.charsWidth(strArray, lineStart, lineLength)) / 2;
                            if (lineX + spanOffset > 0 && yCursor > 0 && lineX + spanOffset < 198 && yCursor < 242)
                            {
                                graphics.drawChars(strArray, spanStarts[span], spanStop - spanStarts[span], lineX + spanOffset, yCursor, 20);
                            }
                            
                            // With useTextColor on, text after a span goes back to defaultColor,
                            // which the fade may be changing.
                            if (useTextColor)
                            {
                                graphics.setColor(defaultColor);
                            }
                            else
                            {
                                graphics.setColor(currentColor);
                            }
                            
                            // the span ends on this line and no other span follows on it
                            if (spanEnds[span] < lineEnd && (span + 1 < spanCount && spanStarts[span + 1] > lineEnd || span + 1 >= spanCount))
                            {
                                // The tail is drawn here only when no later span starts on this
                                // line; otherwise the next span's plain-prefix step draws the text
                                // between the two spans.
                                int tailOffset = spanOffset
                                        + graphics.getFont().stringWidth(new String(strArray, spanStarts[span], spanStop - spanStarts[span]));
                                lineX = x + (width - font.charsWidth(strArray, lineStart, lineLength)) / 2;
                                if (lineX + tailOffset > 0 && yCursor > 0 && lineX + tailOffset < 198 && yCursor < 242)
                                {
                                    graphics.drawChars(strArray, spanEnds[span] + 1, lineEnd - (spanEnds[span] + 1), lineX + tailOffset, yCursor, 20);
                                }
                            }
                            
                            // Marks the line as handled so the plain whole-line draw below is
                            // skipped.
                            lineDrawn = true;
                        }
                        else if (spanStarts[span] < lineStart && spanEnds[span] >= lineStart)
                        {
                            // the span started on an earlier line and continues into this one
                            int spanStop = spanEnds[span] + 1;
                            // A carried-over span colours the line from its first character, so
                            // there is no plain prefix to draw.
                            int currentColor = graphics.getColor();
                            if (spanEnds[span] >= lineEnd)
                            {
                                spanStop = lineEnd;
                            }
                            
                            graphics.setColor(spanColors[span]);
                            int lineX = x + (width - font.charsWidth(strArray, lineStart, lineLength)) / 2;
                            if (lineX > 0 && yCursor > 0 && lineX < 198 && yCursor < 242)
                            {
                                graphics.drawChars(strArray, lineStart, spanStop - lineStart, lineX, yCursor, 20);
                            }
                            
                            if (useTextColor)
                            {
                                graphics.setColor(defaultColor);
                            }
                            else
                            {
                                graphics.setColor(currentColor);
                            }
                            
                            if (spanEnds[span] < lineEnd && (span + 1 < spanCount && spanStarts[span + 1] > lineEnd || span + 1 >= spanCount))
                            {
                                // The tail starts right after the coloured part, so its offset is
                                // the width of lineStart up to spanStop.
                                int tailOffset = graphics.getFont().stringWidth(new String(strArray, lineStart, spanStop - lineStart));
                                lineX = x + (width - font.charsWidth(strArray, lineStart, lineLength)) / 2;
                                if (lineX + tailOffset > 0 && yCursor > 0 && lineX + tailOffset < 198 && yCursor < 242)
                                {
                                    graphics.drawChars(strArray, spanEnds[span] + 1, lineEnd - spanEnds[span] - 1, lineX + tailOffset, yCursor, 20);
                                }
                            }
                            
                            lineDrawn = true;
                        }
                        else if (spanEnds[span] > lineEnd)
                        {
                            break;
                        }
                    }
                    
                    // no span touched this line: draw it plainly
                    if (!lineDrawn)
                    {
                        // With useTextColor off, plain lines keep whatever colour the Graphics
                        // already holds.
                        if (useTextColor)
                        {
                            graphics.setColor(defaultColor);
                        }
                        
                        // Empty lines, such as those left by an escape at a line start, draw
                        // nothing but still move yCursor down one pitch.
                        if (lineLength != 0)
                        {
                            int lineX = x + (width - font.charsWidth(strArray, lineStart, lineLength)) / 2;
                            if (lineX > 0 && yCursor > 0 && lineX < 198 && yCursor < 242)
                            {
                                graphics.drawChars(strArray, lineStart, lineLength, lineX, yCursor, 20);
                            }
                        }
                    }
                    
                    yCursor += lineHeight;
                }
                while (lineReadPosition++ < lastLine);
                
                return;
                
            // vertical scrolling through all lines
            case 8:
            {
                // Scrolling ignores breakIndex and walks every line from the first page's start
                // through lineCount.
                int scrollLine = breakIndices[0];
                int scrollLastLine = lineCount;
                int yOut = y + height;
                
                // scrollStep counts the pixels scrolled. It starts at one line height after clear,
                // when it is -1, and starts over once it passes contentHeight + height, which
                // means the whole text has left the top of the box.
                if (scrollStep < 0 || scrollStep > contentHeight + height)
                {
                    scrollStep = lineHeight;
                }
                else
                {
                    scrollStep++;
                }
                
                // Each paint lifts the text by 1 pixel. With y 0, height 100 and line height 15,
                // the first line starts at 85 on the first frame.
                int lineY = yOut - scrollStep;
                
                // Clips to the box so lines partly above or below it are cut at the edge.
                graphics.setClip(x, y, width, height);
                
                do
                {
                    lineDrawn = false;
                    int lineStart = lineStarts[scrollLine - 1];
                    int lineEnd = lineEnds[scrollLine - 1];
                    int lineLength = lineEnd - lineStart;
                    
                    for (int span = 0; span < spanCount; span++)
                    {
                        if (spanStarts[span] >= lineStart && spanStarts[span] <= lineEnd)
                        {
                            int plainStart = span - 1 >= 0 && (spanStarts[span - 1] >= lineStart && spanStarts[span - 1] <= lineEnd
                                    || spanEnds[span - 1] >= lineStart && spanEnds[span - 1] < lineEnd) ? spanEnds[span - 1] + 1 : lineStart;
                            int plainOffset = 0;
                            if (plainStart != lineStart)
                            {
                                plainOffset = graphics.getFont().stringWidth(new String(strArray, lineStart, plainStart - lineStart));
                            }
                            
                            // only lines between the top and bottom of the visible box are drawn
                            if (lineY > y - lineHeight && lineY < yOut)
                            {
                                // Scrolled lines are left-aligned at x, so offsets are added to x
                                // without centring.
                                graphics.drawChars(strArray, plainStart, spanStarts[span] - plainStart, x + plainOffset, lineY, 20);
                            }
                            
                            int currentColor = graphics.getColor();
                            int spanOffset;
                            if (plainStart != lineStart)
                            {
                                spanOffset = graphics.getFont().stringWidth(new String(strArray, lineStart, spanStarts[span] - lineStart));
                            }
                            else
                            {
                                spanOffset = graphics.getFont().stringWidth(new String(strArray, plainStart, spanStarts[span] - plainStart));
                            }
                            
                            graphics.setColor(spanColors[span]);
                            int spanStop = spanEnds[span] < lineEnd ? spanEnds[span] + 1 : lineEnd;
                            if (lineY > y - lineHeight && lineY < yOut)
                            {
                                graphics.drawChars(strArray, spanStarts[span], spanStop - spanStarts[span], x + spanOffset, lineY, 20);
                            }
                            
                            if (useTextColor)
                            {
                                graphics.setColor(defaultColor);
                            }
                            else
                            {
                                graphics.setColor(currentColor);
                            }
                            
                            if (spanEnds[span] < lineEnd && (span + 1 < spanCount && spanStarts[span + 1] > lineEnd || span + 1 >= spanCount))
                            {
                                int tailOffset = spanOffset
                                        + graphics.getFont().stringWidth(new String(strArray, spanStarts[span], spanStop - spanStarts[span]));
                                if (lineY > y - lineHeight && lineY < yOut)
                                {
                                    graphics.drawChars(strArray, spanEnds[span] + 1, lineEnd - (spanEnds[span] + 1), x + tailOffset, lineY, 20);
                                }
                            }
                            
                            lineDrawn = true;
                        }
                        else if (spanStarts[span] < lineStart && spanEnds[span] >= lineStart)
                        {
                            int spanStop = spanEnds[span] + 1;
                            int currentColor = graphics.getColor();
                            if (spanEnds[span] >= lineEnd)
                            {
                                spanStop = lineEnd;
                            }
                            
                            graphics.setColor(spanColors[span]);
                            if (lineY > y - lineHeight && lineY < yOut)
                            {
                                graphics.drawChars(strArray, lineStart, spanStop - lineStart, x, lineY, 20);
                            }
                            
                            if (useTextColor)
                            {
                                graphics.setColor(defaultColor);
                            }
                            else
                            {
                                graphics.setColor(currentColor);
                            }
                            
                            if (spanEnds[span] < lineEnd && (span + 1 < spanCount && spanStarts[span + 1] > lineEnd || span + 1 >= spanCount))
                            {
                                int tailOffset = graphics.getFont().stringWidth(new String(strArray, lineStart, spanStop - lineStart));
                                if (lineY > y - lineHeight && lineY < yOut)
                                {
                                    graphics.drawChars(strArray, spanEnds[span] + 1, lineEnd - spanEnds[span] - 1, x + tailOffset, lineY,
                                            20);
                                }
                            }
                            
                            lineDrawn = true;
                        }
                        else if (spanEnds[span] > lineEnd)
                        {
                            break;
                        }
                    }
                    
                    if (!lineDrawn)
                    {
                        if (useTextColor)
                        {
                            graphics.setColor(defaultColor);
                        }
                        
                        // Lines outside the visible band are skipped but still advance lineY, so
                        // the lines below them keep their places.
                        if (lineLength != 0 && lineY > y - lineHeight && lineY < yOut)
                        {
                            graphics.drawChars(strArray, lineStart, lineLength, x, lineY, 20);
                        }
                    }
                    
                    lineY += lineHeight;
                }
                while (scrollLine++ < scrollLastLine);
                
                return;
            }

            // horizontal ticker
            case 16:
                // The ticker draws the raw character array in one call, ignoring line breaks and
                // spans; textWidth is set only when layout ran with alignment 16.
                graphics.setClip(x, y, width, height);
                // Moves 2 pixels left per paint and jumps back to half the width once the text has
                // fully passed the left edge. With width 200 and textWidth 300, scrollX runs 100,
                // 98, and so on down to -302, then returns to 100.
                scrollX = -scrollX > textWidth ? width >> 1 : scrollX - 2;
                graphics.drawChars(strArray, 0, strArray.length, x + scrollX, yCursor, 20);
                return;
                
            default:
                // Left-aligned paging: same piece-splitting as the centred case, but every piece
                // is placed from x rather than a centred lineX.
                do
                {
                    lineDrawn = false;
                    int lineStart = lineStarts[lineReadPosition - 1];
                    int lineEnd = lineEnds[lineReadPosition - 1];
                    
                    for (int span = 0; span < spanCount; span++)
                    {
                        if (spanStarts[span] >= lineStart && spanStarts[span] <= lineEnd)
                        {
                            int plainStart = span - 1 >= 0 && (spanStarts[span - 1] >= lineStart && spanStarts[span - 1] <= lineEnd
                                    || spanEnds[span - 1] >= lineStart && spanEnds[span - 1] < lineEnd) ? spanEnds[span - 1] + 1 : lineStart;
                            int plainOffset = 0;
                            if (plainStart != lineStart)
                            {
                                plainOffset = graphics.getFont().stringWidth(new String(strArray, lineStart, plainStart - lineStart));
                            }
                            if (x + plainOffset > 0 && yCursor > 0 && x + plainOffset < 198 && yCursor < 242)
                            {
                                graphics.drawChars(strArray, plainStart, spanStarts[span] - plainStart, x + plainOffset, yCursor, 20);
                            }
                            
                            int currentColor = graphics.getColor();
                            int spanOffset;
                            if (plainStart != lineStart)
                            {
                                spanOffset = graphics.getFont().stringWidth(new String(strArray, lineStart, spanStarts[span] - lineStart));
                            }
                            else
                            {
                                spanOffset = graphics.getFont().stringWidth(new String(strArray, plainStart, spanStarts[span] - plainStart));
                            }
                            
                            graphics.setColor(spanColors[span]);
                            int spanStop = spanEnds[span] < lineEnd ? spanEnds[span] + 1 : lineEnd;
                            if (x + spanOffset > 0 && yCursor > 0 && x + spanOffset < 198 && yCursor < 242)
                            {
                                graphics.drawChars(strArray, spanStarts[span], spanStop - spanStarts[span], x + spanOffset, yCursor, 20);
                            }
                            
                            if (useTextColor)
                            {
                                graphics.setColor(defaultColor);
                            }
                            else
                            {
                                graphics.setColor(currentColor);
                            }
                            
                            if (spanEnds[span] < lineEnd && (span + 1 < spanCount && spanStarts[span + 1] > lineEnd || span + 1 >= spanCount))
                            {
                                int tailOffset = spanOffset
                                        + graphics.getFont().stringWidth(new String(strArray, spanStarts[span], spanStop - spanStarts[span]));
                                if (x + tailOffset > 0 && yCursor > 0 && x + tailOffset < 198 && yCursor < 242)
                                {
                                    graphics.drawChars(strArray, spanEnds[span] + 1, lineEnd - (spanEnds[span] + 1), x + tailOffset, yCursor, 20);
                                }
                            }
                            
                            lineDrawn = true;
                        }
                        else if (spanStarts[span] < lineStart && spanEnds[span] >= lineStart)
                        {
                            int spanStop = spanEnds[span] + 1;
                            int currentColor = graphics.getColor();
                            if (spanEnds[span] >= lineEnd)
                            {
                                spanStop = lineEnd;
                            }
                            
                            graphics.setColor(spanColors[span]);
                            if (x > 0 && yCursor > 0 && x < 198 && yCursor < 242)
                            {
                                graphics.drawChars(strArray, lineStart, spanStop - lineStart, x, yCursor, 20);
                            }
                            
                            if (useTextColor)
                            {
                                graphics.setColor(defaultColor);
                            }
                            else
                            {
                                graphics.setColor(currentColor);
                            }
                            
                            if (spanEnds[span] < lineEnd && (span + 1 < spanCount && spanStarts[span + 1] > lineEnd || span + 1 >= spanCount))
                            {
                                int tailOffset = graphics.getFont().stringWidth(new String(strArray, lineStart, spanStop - lineStart));
                                if (x + tailOffset > 0 && yCursor > 0 && x + tailOffset < 198 && yCursor < 242)
                                {
                                    graphics.drawChars(strArray, spanEnds[span] + 1, lineEnd - spanEnds[span] - 1, x + tailOffset, yCursor, 20);
                                }
                            }
                            
                            lineDrawn = true;
                        }
                        else if (spanEnds[span] > lineEnd)
                        {
                            break;
                        }
                    }
                    
                    if (!lineDrawn)
                    {
                        // lineLength is computed only here because the span branches measure each
                        // piece on their own.
                        int lineLength = lineEnd - lineStart;
                        
                        if (useTextColor)
                        {
                            graphics.setColor(defaultColor);
                        }
                        
                        // The whole-line visibility test uses x itself, since a left-aligned line
                        // always starts there.
                        if (lineLength != 0 && x > 0 && yCursor > 0 && x < 198 && yCursor < 242)
                        {
                            graphics.drawChars(strArray, lineStart, lineLength, x, yCursor, 20);
                        }
                    }
                    
                    yCursor += lineHeight;
                }
                while (lineReadPosition++ < lastLine);
                
                return;
        }
    }
    
    /**
     * Checks membership in a fixed set of ASCII and full-width punctuation marks; layout never
     * lets a listed mark begin a line after the first.
     */
    private static boolean isPunctuation(int c)
    {
        if (",./?;\':!，。/？；：！”、".indexOf(c) >= 0)
        {
            return true;
        }
        
        return false;
    }
    
    // splits the text into lines and pages for the given box size
    public final void layout(Font font, int align, int width, int height)
    {
        // checkNulls is always true here, so layout without text always throws
        // NullPointerException.
        if (checkNulls && this.text == null)
        {
            throw new NullPointerException();
        }
        
        // Stored for painting: width for centring, wrapping and the ticker reset, height for page
        // breaks and the scroll box.
        this.width = width;
        this.height = height;

        char[] text = this.text;
        alignment = align;

        // Scratch arrays hold up to 100 lines, 60 pages and 100 paragraph marks; the end of layout
        // copies them into arrays of exact length.
        int[] startIndices = new int[100];
        int[] endIndices = new int[100];
        int[] breakIndices = new int[60];
        int[] paragraphs = new int[100];
        
        int nextLine = 0;
        int pageCount = 0;
        int startIndex = 0;
        int paragraphCount = 0;
        int lineWidth = 0;
        
        // bottom of the current line; a new page starts once it reaches the box height
        int pageY = this.height;
        
        // textLength counts every character, escapes included.
        int length = textLength;
        
        // escaped marks a line ended by an escape, so the two escape characters are left
        // out of its end. newParagraph asks the word-wrap path to record the next page start.
        // pageFresh stays true until a character has been placed on the current page.
        boolean escaped = false;
        boolean newParagraph = true;
        boolean pageFresh = true;
        
        // wrapMode 0 breaks a line before the first character that would overflow; any other value
        // breaks at spaces.
        if (wrapMode == 0)
        {
            while (startIndex < length)
            {
                // Records the line's start character; after the increment, nextLine is this line's
                // 1-based number.
                startIndices[nextLine++] = startIndex;
                
                if (nextLine == 1)
                {
                    pageFresh = true;
                }
                
                // rowWidth holds a width in pixels, starting with the width of the line's first
                // character.
                int rowWidth = font.charWidth(text[startIndex]);
                
                // A mark joins the previous line only where that line ran up to it, not after an
                // escape.
                if (!isPunctuation(text[startIndex]) || nextLine == 1 || endIndices[nextLine - 2] != startIndex)
                {
                    // A page starts when the running bottom has reached the box height; pageY
                    // is then reset to one bare line height. With height 60 and lineHeight 15, the
                    // bottoms run 12, 27, 42 and 57, and the fifth line opens a new page, so 4
                    // lines fit per page.
                    if (pageY >= this.height)
                    {
                        breakIndices[pageCount++] = nextLine;
                        pageFresh = true;
                        
                        // A page that would open on a backslash two characters before the end,
                        // which is only a trailing escape, is withdrawn, so no empty last page is
                        // produced.
                        if (startIndex == length - 2 && text[startIndex] == '\\')
                        {
                            pageFresh = false;
                            pageCount--;
                        }

                        pageY = lineHeight - 3;
                    }
                    
                    // take characters until the line is full
                    while (rowWidth < this.width && startIndex < length)
                    {
                        // A backslash followed by escapeCodes[0] ends the line; one followed by
                        // escapeCodes[1] is a paragraph break. Any other character after a
                        // backslash leaves the backslash as ordinary text.
                        if (text[startIndex++] == '\\')
                        {
                            char code = text[startIndex];
                            if (code == escapeCodes[0])
                            {
                                startIndex++;
                                escaped = true;
                                break;
                            }
                            
                            if (code == escapeCodes[1])
                            {
                                // Records the number of pages so far as a paragraph mark; it is
                                // corrected below when the break forces a new page.
                                paragraphs[paragraphCount++] = pageCount;
                        
                                if (pageFresh && startIndex != 1)
                                {
                                    // At the top of a page, other than at the very start of the
                                    // text, the paragraph escape is skipped by moving the line
                                    // start past its two characters. This way the break does not
                                    // add an empty page.
                                    startIndices[nextLine - 1] += 2;
                                }
                        
                                if (pageFresh && startIndex != 1)
                                {
                                    startIndex++;
                                    pageFresh = false;
                                    continue;
                                }
                                
                                // Otherwise the line ends here, and setting pageY to the height
                                // forces the next line to open a new page, whose number replaces
                                // the mark.
                                startIndex++;
                                escaped = true;
                                pageY = this.height;
                                paragraphs[paragraphCount - 1] = pageCount + 1;
                                break;
                            }
                        }
                        
                        // A character is taken only while the width of all taken characters plus
                        // it stays below the box width; the index is clamped so the last character
                        // is measured at the end of the text.
                        pageFresh = false;
                        rowWidth += font.charWidth(text[startIndex < length ? startIndex : length - 1]);
                    }
                    
                    // Line ends are exclusive. Subtracting 2 drops the backslash and its code when
                    // an escape ended the line.
                    endIndices[nextLine - 1] = escaped ? startIndex - 2 : startIndex;
                    pageY += lineHeight;
                }
                else
                {
                    // punctuation is appended to the previous line
                    startIndex++;
                        
                    // Withdraws the line just opened and stretches the previous line's end over
                    // the punctuation mark, so the mark stays with the word before it. Only a line
                    // after the first gets here (see above).
                    nextLine--;
                    endIndices[nextLine - 1] = startIndex;
                }
            
                escaped = false;
            }
        }
        else
        {   
            // nextStart is where the next line starts, lineEnd is the exclusive end after the last
            // whole word, wordWidth is the width of the word being scanned, and lineWidth is the width
            // already committed to the line.
            int nextStart = 0;
            int lineEnd = 0;
            int wordWidth = 0;
            
            while (startIndex < length)
            {
                // Uses nextStart rather than startIndex, because startIndex may have been stepped
                // back past the break point.
                startIndices[nextLine++] = nextStart;
                
                // Page breaks follow the same height rule as in character mode; the first page
                // after a paragraph break, and page 1, go into the paragraph marks.
                if (pageY >= this.height)
                {
                    breakIndices[pageCount++] = nextLine;
                    pageY = lineHeight - 3;
                    
                    if (newParagraph)
                    {
                        paragraphs[paragraphCount++] = pageCount;
                        newParagraph = false;
                    }
                }

                // wrap at word boundaries
                while (startIndex < length)
                {
                    char current = text[startIndex++];
                    if (current == '\\')
                    {
                        char code = text[startIndex];
                        // An escape closes the line just before its backslash, and the next line
                        // starts after the code. The paragraph escape also forces a new page.
                        if (code == escapeCodes[0])
                        {
                            startIndex++;
                            escaped = true;
                            nextStart = startIndex;
                            lineEnd = startIndex - 2;
                            lineWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                        
                        if (code == escapeCodes[1])
                        {
                            startIndex++;
                            pageY = this.height;
                            escaped = true;
                            newParagraph = true;
                            nextStart = startIndex;
                            lineEnd = startIndex - 2;
                            lineWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                    }
                    else if (current == ' ' || startIndex >= length)
                    {
                        // The pending word is committed only if it still fits. For example, with
                        // width 100, lineWidth 70 and a 40-pixel word, 110 overflows; the line
                        // ends after the previous word, the word's width seeds the next line, and
                        // startIndex steps back so the space is read again.
                        if (lineWidth + wordWidth > this.width)
                        {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            startIndex--;
                            break;
                        }
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        // Committing moves the next line's start past the space and the line's end
                        // onto the space, so trailing spaces are not drawn.
                        nextStart = startIndex;
                        lineEnd = startIndex - 1;
                    }
                    // Adds the width of the next character, clamped at the end of the text, to the
                    // pending word.
                    wordWidth += font.charWidth(text[startIndex < length ? startIndex : length - 1]);
                }
            
                // At the end of the text, the last line runs to textLength unless an escape
                // already set its end.
                if (startIndex >= length && !escaped)
                {
                    lineEnd = length;
                }
                escaped = false;
                endIndices[nextLine - 1] = lineEnd;
                pageY += lineHeight;
            }
        }
        
        // paintClipped reads these trimmed copies; the 1-based line and page numbers index them
        // with a -1.
        lineStarts = new int[nextLine];
        System.arraycopy(startIndices, 0, lineStarts, 0, nextLine);
        
        lineEnds = new int[nextLine];
        System.arraycopy(endIndices, 0, lineEnds, 0, nextLine);
        
        this.breakIndices = new int[pageCount];
        System.arraycopy(breakIndices, 0, this.breakIndices, 0, pageCount);
        
        paragraphStarts = new int[paragraphCount];
        System.arraycopy(paragraphs, 0, paragraphStarts, 0, paragraphCount);
        
        lineCount = nextLine;
        breakCount = pageCount;
        
        // The full scroll length is the total of all line pitches plus 10 pixels, for example 8
        // lines of 15 give 130; scroll mode wraps around after this plus the box height.
        contentHeight = (lineHeight * nextLine) + 10;
        
        // Only ticker alignment measures the whole text and restarts the ticker at half the box
        // width.
        if (align == 16)
        {
            textWidth = font.charsWidth(text, 0, text.length);
            scrollX = this.width >> 1;
        }
    }
    
    /**
     * Passes no name, so the tag indices that append a name (3, 7, 8 and 9) cannot be loaded
     * through this method.
     */
    public final void loadText(String path, int tagIndex)
    {
        loadTextWithTags(path, tagIndex, null);
    }
    
    // reads the UTF-16LE section enclosed by the requested tag, collecting colour spans
    public final void loadTextWithTags(String path, int tagIndex, String name)
    {
        // colorCount counts the colours opened in this load; stepAnimation fades that many spans.
        colorCount = 0;
        
        try
        {
            int cached;
            DataInputStream input;
            // A key cached by cacheResource is read from its stored bytes without touching the
            // resource stream.
            if ((cached = keyIndex.indexOf(path)) != -1)
            {
                input = new DataInputStream(new ByteArrayInputStream((byte[]) dataStore.get(cached)));
            }
            else
            {
                // resources are looked up relative to String's class
                input = new DataInputStream(Game.openResource("a".getClass(), path));
            }
            
            // The tag name to match is tagCodes[tagIndex], with name appended for indices 3,
            // 7, 8 and 9; for example index 3 with name x matches a tag named Dx.
            int codeLength = tagCodes[tagIndex].length;
            char[] tagCode;
            
            if (tagIndex != 3 && tagIndex != 8 && tagIndex != 9 && tagIndex != 7)
            {
                tagCode = new char[codeLength];
                System.arraycopy(tagCodes[tagIndex], 0, tagCode, 0, codeLength);
            }
            else
            {
                int baseLength = codeLength;
                tagCode = new char[codeLength += name.length()];
                System.arraycopy(tagCodes[tagIndex], 0, tagCode, 0, baseLength);
                char[] suffix = name.toCharArray();
                System.arraycopy(suffix, 0, tagCode, baseLength, suffix.length);
            }
            
            // tagBuffer holds one tag, brackets included, of up to 20 characters; buffer collects
            // up to 1024 characters of section text.
            char[] tagBuffer = new char[20];
            char[] buffer = new char[1024];
            
            // skip the byte order mark
            readChar(input);
            
            spanIndex = 0;
            spanCount = 0;
            
            // loadedLength counts the text characters collected, so it is also the index
            // of the next one. slashPos is the index just after the most recent '/' read in a tag.
            boolean inSection = false;
            int loadedLength = 0;
            int slashPos = 0;

            try
            {
                // The loop ends on the closing tag or when readChar throws EOFException at the end
                // of the stream.
                for (;;)
                {
                    char c = readChar(input);
                    boolean isText = true;
                    
                    // Carriage returns and line feeds are dropped everywhere, so only escapes can
                    // break lines.
                    if (c != '\n' && c != '\r')
                    {
                        if (c == '<')
                        {
                            isText = false;
                            int tagSize = 0;
                            // Collects the whole tag up to '>', skipping line breaks; slashPos is updated
                            // at each '/'.
                            tagBuffer[tagSize++] = c;
                        
                            do
                            {
                                if ((c = readChar(input)) != '\n' && c != '\r')
                                {
                                    tagBuffer[tagSize++] = c;
                                
                                    if (tagBuffer[tagSize - 1] == '/')
                                    {
                                        slashPos = tagSize;
                                    }
                                }
                            } while (tagBuffer[tagSize - 1] != '>');

                            // does the tag name equal the requested tag code?
                            boolean matches = tagSize - slashPos - 1 == codeLength;
                            if (matches)
                            {
                                // Compares the tag name backwards from the character before '>'
                                // down to index slashPos, against the requested name.
                                int i = tagSize - 2;
                                int nameIndex = codeLength - 1;
                                
                                while (i >= slashPos)
                                {
                                    if (tagBuffer[i] != tagCode[nameIndex])
                                    {
                                        matches = false;
                                        break;
                                    }
                                    i--;
                                    nameIndex--;
                                }
                                
                                if (matches)
                                {
                                    // the second occurrence closes the section
                                    if (inSection)
                                    {
                                        break;
                                    }
                                    // The first matching tag opens the section; text before it is
                                    // ignored.
                                    inSection = true;
                                }
                            }
                            
                            // any other tag inside the section opens or closes a colour span
                            if (!matches && inSection)
                            {
                                int quote;
                                // A tag with a double quote opens a span at the current text
                                // position, with the hex colour between its first and last quotes,
                                // for example FF0000 giving 0xFF0000. A tag without a quote closes
                                // the span at the previous character, making the end inclusive,
                                // and moves to the next span.
                                if ((quote = new String(tagBuffer, 0, tagSize).indexOf('\"')) >= 0)
                                {
                                    spanStarts[spanIndex] = loadedLength;
                                    spanColors[spanIndex] = Integer.parseInt(new String(tagBuffer, quote + 1,
                                            new String(tagBuffer, 0, tagSize).lastIndexOf('\"') - quote - 1), 16);
                                    spanColorRgbs[spanIndex] = splitRgb(spanColors[spanIndex]);
                                    colorCount++;
                                }
                                else
                                {
                                    spanEnds[spanIndex++] = loadedLength - 1;
                                }
                            }
                        }
                    
                        // Tag characters are never collected, so span indices refer to positions
                        // in the cleaned text.
                        if (inSection && isText)
                        {
                            buffer[loadedLength++] = c;
                        }
                    }
                }
            }
            catch (EOFException e)
            {
            }
            
            // spanCount becomes the number of closed spans, and spanIndex is reset to 0.
            spanCount = spanIndex;
            spanIndex = 0;
            
            input.close();
            
            // The collected section replaces the current text; layout must run again before
            // painting.
            text = null;
            textLength = loadedLength;
            text = new char[textLength];
            System.arraycopy(buffer, 0, text, 0, textLength);
            
            System.gc();
        }
        catch (IOException e)
        {
            // Any read failure, including a missing stream, is reported as an
            // IllegalArgumentException with no message.
            throw new IllegalArgumentException();
        }
    }
    
    // reads one little-endian UTF-16 character
    private static char readChar(DataInputStream input) throws IOException
    {
        // Reads the low byte first: the bytes 0x41 then 0x00 give 'A'. A -1 from either read makes
        // the OR negative and ends the stream.
        int low = input.read();
        int high = input.read();
        
        if ((low | high) < 0)
        {
            throw new EOFException();
        }
        return (char) ((high << 8) + (low << 0));
    }
    
    public final int getTextHeight()
    {
        // Multiplies the line count by the pitch and drops the 3 extra pixels after the last line;
        // with a given height of 12 and 4 lines, the result is 4 * 15 - 3 = 57.
        return (lineCount * lineHeight) - 3;
    }

    /**
     * Splits 0xRRGGBB into its parts: 0x336699 becomes {0x33, 0x66, 0x99}.
     */
    private static int[] splitRgb(int color)
    {
        int[] rgb = new int[3];
        
        rgb[0] = (color & 0xff0000) >> 16;
        rgb[1] = (color & 0xff00) >> 8;
        rgb[2] = (color & 0xff);
        
        return rgb;
    }
    
    /**
     * Inverse of splitRgb for parts in 0..255; larger parts would spill into the next byte.
     */
    private static int packRgb(int[] rgb)
    {
        return (rgb[0] << 16) + (rgb[1] << 8) + (rgb[2]);
    }
    
    /**
     * fromColor is the colour the fade starts from. frames is the total length, and -1 holds the
     * colours once the fade-in is done. duration is the length of each ramp in frames, and must
     * not be zero once a ramp is computed.
     */
    public final void startFade(int fromColor, int frames, int duration)
    {
        fadeFromColor = splitRgb(fromColor);
        fadeFrames = frames;
        fadeDuration = duration;
        fadeFrame = 0;
        animating = true;
    }
    
    /**
     * Interpolates each span colour from the start colour toward its loaded colour as from +
     * (target - from) * progress / duration, using integer division. With from 0, target 200,
     * duration 10 and frame 3, the result is 60.
     */
    private void stepAnimation()
    {
        fadeFrame++;
        
        int progress;
        
        // fade in during the first fadeDuration frames, fade out during the last ones
        if (fadeFrame <= fadeDuration)
        {
            progress = fadeFrame;
        }
        else
        {
            // Between the two ramps the colours are left unchanged; frames of -1 keeps them that
            // way after the fade-in.
            if (fadeFrame <= fadeFrames - fadeDuration || fadeFrames == -1)
            {
                return;
            }
            
            // On the way out, progress counts down toward 0 as fadeFrame nears fadeFrames,
            // bringing the colours back to the start colour, where the fade ends.
            progress = fadeFrames - fadeFrame;
            if (progress == 0)
            {
                animating = false;
            }
        }

        for (int i = 0; i < colorCount; i++)
        {
            tempRgb[0] = fadeFromColor[0] + (((spanColorRgbs[i][0] - fadeFromColor[0]) * progress) / fadeDuration);
            tempRgb[1] = fadeFromColor[1] + (((spanColorRgbs[i][1] - fadeFromColor[1]) * progress) / fadeDuration);
            tempRgb[2] = fadeFromColor[2] + (((spanColorRgbs[i][2] - fadeFromColor[2]) * progress) / fadeDuration);
            
            spanColors[i] = packRgb(tempRgb);
        }
        
        // With useTextColor on, plain text fades as well, from the start colour toward
        // fadeToColor.
        if (useTextColor)
        {
            tempRgb[0] = fadeFromColor[0] + (((fadeToColor[0] - fadeFromColor[0]) * progress) / fadeDuration);
            tempRgb[1] = fadeFromColor[1] + (((fadeToColor[1] - fadeFromColor[1]) * progress) / fadeDuration);
            tempRgb[2] = fadeFromColor[2] + (((fadeToColor[2] - fadeFromColor[2]) * progress) / fadeDuration);
            
            defaultColor = packRgb(tempRgb);
        }
    }
    
    /**
     * After a backslash in the text, layout treats the first code as a line break and the second
     * as a paragraph break that starts a new page.
     */
    public static final char escapeCodes [] =
    {
        'n',
        'p',
    };

    /**
     * Span arrays have this many slots, so one text holds at most 30 colour spans.
     */
    private static final int MAX_SPEECH_SPANS = 30;

    /**
     * May still contain escape sequences; layout leaves them out of the line ranges, but the
     * ticker draws them.
     */
    public char[] text;
    private int textLength;
    
    /**
     * Number of pages found by layout, the length of breakIndices.
     */
    public int breakCount;
    
    public int lineCount;
    private int textWidth;
    
    /**
     * Set by layout and read only by scroll mode to decide when to wrap around.
     */
    private int contentHeight;
    
    private int width;
    private int height;
    
    /**
     * Character indices per line, with exclusive ends, indexed by 1-based line number minus one.
     */
    private int[] lineStarts;
    private int[] lineEnds;
    /**
     * The 1-based line number that opens each page.
     */
    private int[] breakIndices;
    // pages on which a paragraph starts
    private int[] paragraphStarts;
    
    /**
     * Already includes the 3 pixels of spacing added by the constructor.
     */
    private int lineHeight;
    private int alignment;
    
    /**
     * Ticker offset from x, in pixels.
     */
    private int scrollX;
    /**
     * Pixels scrolled in vertical mode; -1 means restart.
     */
    private int scrollStep;
    private int wrapMode;

    private static boolean checkNulls = true;

    /**
     * Per span: inclusive start, inclusive end, and a 0xRRGGBB colour that stepAnimation
     * overwrites during a fade.
     */
    public int[] spanStarts = new int[MAX_SPEECH_SPANS];
    public int[] spanEnds = new int[MAX_SPEECH_SPANS];
    public int[] spanColors = new int[MAX_SPEECH_SPANS];

    public int spanIndex;
    public int spanCount;

    /**
     * startFade replaces this with a three-part RGB array.
     */
    public int[] fadeFromColor = new int[MAX_SPEECH_SPANS];

    /**
     * Each span's loaded colour split into parts, kept as fade targets so the fade never loses the
     * original colours.
     */
    public int[][] spanColorRgbs = new int[MAX_SPEECH_SPANS][];
    
    public int[] tempRgb = new int[3];
    
    public int fadeFrames;
    public int fadeDuration;
    
    public int fadeFrame;
    public boolean animating;
    
    public int colorCount;
    /**
     * When true, plain text uses defaultColor and each span is followed by defaultColor; when
     * false, the Graphics colour in force is kept.
     */
    public boolean useTextColor = true;

    public int defaultColor;

    /**
     * Target colour for defaultColor during a fade.
     */
    public int[] fadeToColor = new int[]{0, 0, 0};
    
    /**
     * Parallel lists: the bytes at an index in dataStore belong to the key at the same index in
     * keyIndex.
     */
    private static ObjectList dataStore = new ObjectList();
    private static ObjectList keyIndex = new ObjectList();
    
    /**
     * Tag names indexed by the tagIndex argument of loadTextWithTags.
     */
    public final static char tagCodes[][] =
    {
        {'H'},
        {'A'},
        {'S'},
        {'D'},
        {'I'},
        {'G'},
        {'C'},
        {'T'},
        {'P'},
        {'K'},
        {'R'},
    };
}
