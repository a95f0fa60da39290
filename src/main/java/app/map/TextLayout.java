/*
 * Loads one tagged section of text from a little-endian UTF-16 resource or from preloaded bytes,
 * splits it into lines and pages that fit a box, and draws a page, an upward-scrolling column or a
 * one-line marquee, with coloured runs for the highlights found in the section. The call order
 * matters: load or setText fills the text and highlight ranges, layout then computes the line and
 * page tables, and only after that can the paint methods draw. Painting before layout throws,
 * because the page table is still null. Each paint call also moves the optional colour fade and
 * the scroll offsets on by one step, so their speed follows the paint rate. Two static lists
 * shared by all instances pair resource paths with bytes read in advance.
 */
package app.map;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文本版式
 */
public final class TextLayout
{

    /**
     * Resource bytes registered by preloadResource, kept at the same index as their path in
     * pathCache.
     */
    private static ObjectList dataCache;

    /**
     * Paths of preloaded resources; when load finds a path here it reads the bytes at the same
     * index of dataCache instead of opening the resource.
     */
    private static ObjectList pathCache;

    /**
     * Characters that are laid out and drawn, set by setText or load; layout throws
     * NullPointerException while this is null.
     */
    private char[] text;

    private int textLength;

    /**
     * Number of pages from the last layout; the paint methods number pages from 1.
     */
    private int pageCount;

    /**
     * Number of lines from the last layout, which is also the 1-based number of the last line.
     */
    private int lineCount;

    /**
     * Pixel width of the whole text, measured by layout only for style 16 and used to tell when
     * the marquee has left the box on the left.
     */
    private int textWidth;

    /**
     * Height of all lines plus 10 pixels; together with the box height this is how far the style 8
     * column rises before it starts over.
     */
    private int contentLineHeight;

    /**
     * Box width given to layout; it limits each line and also sets the centring and the marquee
     * restart point.
     */
    private int width;

    /**
     * Box height given to layout; a page holds as many lines as fit under it, and styles 8 and 16
     * clip to it.
     */
    private int height;

    /**
     * Start index in text of each line, inclusive; entry n - 1 belongs to line number n.
     */
    private int[] lineStarts;

    /**
     * End index of each line, exclusive, so a line covers text[start..end-1]; an escape pair that
     * ended the line is not included.
     */
    private int[] lineEnds;

    /**
     * 1-based number of the first line on each page; entry p - 1 belongs to page p.
     */
    private int[] pageStarts;

    /**
     * Page numbers that layout records where a page-break escape occurs and, in word-wrap mode,
     * for the first page.
     */
    private int[] pageBreaks;

    /**
     * Distance between the tops of lines: the font height plus 3 pixels of gap.
     */
    private int lineSpacing;

    /**
     * Drawing mode chosen in paintClipped: 4 centres each line, 8 scrolls all lines upward, 16
     * scrolls the whole text left on one row, and any other value draws left-aligned pages.
     */
    private int style;

    /**
     * Horizontal offset of the style 16 marquee; it drops by 2 on each paint and restarts at half
     * the width.
     */
    private int scrollX;

    /**
     * Number of pixels the style 8 column has risen from the box bottom; the -1 set by reset makes
     * the next paint restart the column.
     */
    private int scrollY;

    /**
     * 0 lets a line break after any character; any other value breaks lines only at spaces.
     */
    private int wrapMode;

    /**
     * When true, layout checks for null text itself and throws NullPointerException.
     */
    private static boolean checkNulls = true;

    private static final int ALIGN_CENTER = 4;

    /**
     * Text index of the first character of each highlight, inclusive; holds up to 30 entries, in
     * the order their tags appear in the file.
     */
    private int[] highlightStarts = new int[30];

    /**
     * Text index of the last character of each highlight, inclusive, unlike lineEnds, which is
     * exclusive; this is why painting compares against end + 1.
     */
    private int[] highlightEnds = new int[30];

    /**
     * Current colour of each highlight as 0xRRGGBB; it is parsed from the tag and rewritten by the
     * fade on each painted frame.
     */
    private int[] highlightColors = new int[30];

    /**
     * Write cursor used while load reads closing tags; it is set back to 0 when loading ends.
     */
    private int highlightCount;

    /**
     * Number of complete highlights that the paint loops walk through.
     */
    private int highlightTotal;

    /**
     * Colour the fade starts from and returns to, split into red, green and blue.
     */
    private int[] animFromRgb = new int[30];

    /**
     * Colour that each highlight fades toward, split into components when its tag is read.
     */
    private int[][] highlightRgb = new int[30][];

    /**
     * Scratch components reused for every blended colour, so the fade allocates nothing per frame.
     */
    private int[] animTemp = new int[3];

    /**
     * Length of the fade in paint calls; -1 keeps the colours at their targets once the fade-in is
     * done.
     */
    private int animDuration;

    /**
     * Number of paint calls spent fading in, and again fading out; it divides every blend step, so
     * it must not be zero while a fade runs.
     */
    private int animHalf;

    /**
     * Number of paint calls since startAnimation.
     */
    private int animElapsed;

    private boolean animating;

    /**
     * Number of colour tags read by the last load; only that many leading highlights take part in
     * the fade.
     */
    private int colorRangeCount;

    /**
     * When true, plain text is drawn in defaultColor and that colour fades too; when false, plain
     * text keeps the colour already set on the Graphics.
     */
    private boolean showColor = true;

    /**
     * Colour of text outside highlights while showColor is on, as 0xRRGGBB.
     */
    public int defaultColor;

    /**
     * Components that the fade moves defaultColor toward.
     */
    private int[] defaultRgb = {0, 0, 0};

    /**
     * Uses wrapping at any character.
     */
    public TextLayout(int fontHeight)
    {
        this(fontHeight, 0);
    }

    /**
     * Line spacing is fixed here, so a font of another height needs a new instance; mode picks the
     * wrap rule that layout uses.
     */
    public TextLayout(int fontHeight, int mode)
    {
        this.lineSpacing = fontHeight + 3;
        this.wrapMode = mode;
    }

    /**
     * Drops the text and the line and page starts, so layout must run again before the next paint.
     * The scroll offsets go back to their starting points for styles 8 and 16.
     */
    public final void reset()
    {
        textLength = 0;
        text = null;
        lineStarts = null;
        pageStarts = null;
        this.scrollY = -1;
        this.pageCount = 0;
        this.scrollX = this.width >> 1;
    }

    public final int getPageCount()
    {
        return pageCount;
    }

    public final char[] getText()
    {
        return this.text;
    }

    /**
     * Copies the string into a new array and clears all highlights, so text set this way is drawn
     * in one colour; a null value throws NullPointerException.
     */
    public final void setText(String value)
    {
        char[] chars = value.toCharArray();
        this.textLength = chars.length;
        this.text = null;
        this.text = new char[this.textLength];
        System.arraycopy(chars, 0, this.text, 0, this.textLength);
        this.highlightStarts = new int[30];
        this.highlightEnds = new int[30];
        this.highlightColors = new int[30];
        this.highlightCount = 0;
        this.highlightTotal = 0;
    }

    /**
     * Changes the drawing mode for this paint and later ones without a new layout; the style 16
     * text width is still the one measured by the last layout that used style 16.
     */
    public final void paintWithStyle(Graphics graphics, int page, int x, int y, int style)
    {
        this.style = style;

        this.paint(graphics, page, x, y);
    }

    /**
     * Draws a page with a fixed 640 by 640 clip at the origin.
     */
    public final void paint(Graphics graphics, int page, int x, int y)
    {
        this.paintClipped(graphics, page, x, y, 0, 0, 640, 640);
    }

    /**
     * Draws a 1-based page of the laid-out text at x, y, after first moving the colour fade on by
     * one step. Each line is cut into plain runs and highlight runs: a highlight that starts on
     * the line, one carried over from an earlier line, and the plain tail after the last highlight
     * on the line are each drawn with their own x offset, measured from the line start.
     */
    public final void paintClipped(Graphics graphics, int page, int x, int y, int clipX, int clipY,
            int clipWidth, int clipHeight)
    {
        // True while this frame is in the rising half of the fade; false, when the hold is not
        // taken, means the falling half.
        boolean fadingIn = false;
        fade:
        if (this.animating)
        {
            // Time is counted in calls to this method, not in milliseconds.
            ++this.animElapsed;
            if (this.animElapsed <= this.animHalf)
            {
                fadingIn = true;
            }
            else
            {
                // between fade-in and fade-out the colours are left unchanged
                if (this.animElapsed <= this.animDuration - this.animHalf || this.animDuration == -1)
                {
                    // With duration -1, every frame after the fade-in ends up here, so the colours
                    // stay at their targets for good.
                    break fade;
                }

                fadingIn = false;
            }

            // Example with duration 30 and half 10: calls 1 to 10 give steps 1 to 10, calls 11 to
            // 20 hold, and calls 21 to 30 give steps 9 down to 0.
            int step = fadingIn ? this.animElapsed : this.animDuration - this.animElapsed;
            // the fade-out ends back at the start colour
            if (step == 0)
            {
                this.animating = false;
            }

            for (int index = 0; index < this.colorRangeCount; ++index)
            {
                // Linear blend: start + (target - start) * step / half. Example: start 0, target
                // 255, half 10 and step 5 give 127. While step lies in 0..half, each component
                // stays between its start and its target.
                this.animTemp[0] = this.animFromRgb[0] + (this.highlightRgb[index][0] - this.animFromRgb[0]) * step
                        / this.animHalf;
                this.animTemp[1] = this.animFromRgb[1] + (this.highlightRgb[index][1] - this.animFromRgb[1]) * step
                        / this.animHalf;
                this.animTemp[2] = this.animFromRgb[2] + (this.highlightRgb[index][2] - this.animFromRgb[2]) * step
                        / this.animHalf;
                this.highlightColors[index] = fromRgbArray(this.animTemp);
            }

            // defaultColor fades only while it is the colour used for plain text.
            if (this.showColor)
            {
                this.animTemp[0] = this.animFromRgb[0] + (this.defaultRgb[0] - this.animFromRgb[0]) * step
                        / this.animHalf;
                this.animTemp[1] = this.animFromRgb[1] + (this.defaultRgb[1] - this.animFromRgb[1]) * step
                        / this.animHalf;
                this.animTemp[2] = this.animFromRgb[2] + (this.defaultRgb[2] - this.animFromRgb[2]) * step
                        / this.animHalf;
                this.defaultColor = fromRgbArray(this.animTemp);
            }
        }

        // Styles 4 and the default draw within this clip; styles 8 and 16 replace it with the
        // layout box.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int lineY = y;
        char[] chars = this.text;
        // Both page and the stored line numbers are 1-based, hence the two - 1 adjustments; page 0
        // or a page above pageCount throws ArrayIndexOutOfBoundsException.
        int line = this.pageStarts[page - 1];
        int lastLine = page < this.pageCount ? this.pageStarts[page] - 1
                : this.lineCount;

        // Widths are measured with the Graphics font, while the line breaks were measured with the
        // font given to layout; centring and wrapping only line up when the two are the same.
        Font font = graphics.getFont();
        // Set when any highlight touches the current line; such a line is drawn only in pieces by
        // the highlight branches and never as a whole.
        boolean highlighted = false;
        switch (this.style)
        {
        // Each line is centred: its left edge is x plus half of the room left over in width.
        case ALIGN_CENTER:
            do
            {
                highlighted = false;
                int lineStart = this.lineStarts[line - 1];
                int lineEnd = this.lineEnds[line - 1];
                int lineLength = lineEnd - lineStart;

                // Highlights are kept in text order, so the scan can stop at the first one that
                // lies wholly past this line.
                for (int index = 0; index < this.highlightTotal; ++index)
                {
                    // Case 1: the highlight begins on this line, and a start equal to lineEnd
                    // still counts.
                    if (this.highlightStarts[index] >= lineStart && this.highlightStarts[index] <= lineEnd)
                    {
                        int plainStart = lineStart;
                        // Plain text before this highlight starts at the line start, unless the
                        // previous highlight also started or ended on this line; then it starts
                        // just after that highlight's last character.
                        if (index - 1 >= 0)
                        {
                            if (this.highlightStarts[index - 1] >= lineStart && this.highlightStarts[index - 1] <= lineEnd || this.highlightEnds[index - 1] >= lineStart && this.highlightEnds[index - 1] < lineEnd)
                            {
                                plainStart = this.highlightEnds[index - 1] + 1;
                            }
                        }

                        int plainOffset = 0;
                        // Width of the part of the line already drawn by earlier pieces, used as
                        // the x offset of this plain run.
                        if (plainStart != lineStart)
                        {
                            String before = new String(chars, lineStart, plainStart - lineStart);
                            plainOffset = graphics.getFont().stringWidth(before);
                        }

                        int lineWidth = font.charsWidth(chars, lineStart, lineLength);
                        int plainLeft = x + (this.width - lineWidth) / 2;
                        // A run is drawn only when its left edge and lineY fall strictly between 0
                        // and the fixed limits 262 and 342; a run that starts outside them is
                        // skipped whole, even if part of it would show.
                        if (plainLeft + plainOffset > 0 && lineY > 0 && plainLeft + plainOffset < 262 && lineY < 342)
                        {
                            graphics.drawChars(chars, plainStart, this.highlightStarts[index] - plainStart, plainLeft + plainOffset, lineY,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        // Kept so that the caller's colour comes back after the highlight when
                        // showColor is off.
                        int previousColor = graphics.getColor();
                        int highlightOffset = 0;
                        // Both branches measure the text from the line start to the highlight
                        // start, because plainStart equals lineStart in the second one.
                        if (plainStart != lineStart)
                        {
                            highlightOffset = graphics.getFont().stringWidth(new String(chars, lineStart, this.highlightStarts[index] - lineStart));
                        }
                        else
                        {
                            highlightOffset = graphics.getFont().stringWidth(new String(chars, plainStart, this.highlightStarts[index] - plainStart));
                        }

                        graphics.setColor(this.highlightColors[index]);
                        // Fits the highlight to the line: its inclusive end becomes exclusive
                        // through + 1, or becomes the line end when the highlight runs on to the
                        // next line.
                        int highlightEnd = this.highlightEnds[index] < lineEnd ? this.highlightEnds[index] + 1 : lineEnd;

                        int highlightLineWidth = font.charsWidth(chars, lineStart, lineLength);
                        int highlightLeft = x + (this.width - highlightLineWidth) / 2;
                        if (highlightLeft + highlightOffset > 0 && lineY > 0 && highlightLeft + highlightOffset < 262 && lineY < 342)
                        {
                            graphics.drawChars(chars, this.highlightStarts[index], highlightEnd - this.highlightStarts[index], highlightLeft + highlightOffset, lineY,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        // Restores the plain-text colour for whatever follows on the line.
                        if (this.showColor)
                        {
                            graphics.setColor(this.defaultColor);
                        }
                        else
                        {
                            graphics.setColor(previousColor);
                        }

                        // the rest of the line after the last highlight on it
                        if (this.highlightEnds[index] < lineEnd && (index + 1 < this.highlightTotal && this.highlightStarts[index + 1] > lineEnd || index + 1 >= this.highlightTotal))
                        {
                            // The tail is placed after the highlight's width, measured from the
                            // same start as highlightOffset.
                            String highlightText = new String(chars, this.highlightStarts[index], highlightEnd - this.highlightStarts[index]);
                            int highlightWidth = graphics.getFont().stringWidth(highlightText);
                            int tailOffset = highlightOffset + highlightWidth;
                            int tailEnd = lineEnd;
                            int tailLineWidth = font.charsWidth(chars, lineStart, lineLength);
                            int tailLeft = x + (this.width - tailLineWidth) / 2;
                            if (tailLeft + tailOffset > 0 && lineY > 0 && tailLeft + tailOffset < 262 && lineY < 342)
                            {
                                graphics.drawChars(chars, this.highlightEnds[index] + 1, tailEnd - (this.highlightEnds[index] + 1), tailLeft + tailOffset, lineY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }

                        // Stops the whole-line draw below from drawing this line a second time.
                        highlighted = true;
                    }
                    else if (this.highlightStarts[index] >= lineStart || this.highlightEnds[index] < lineStart)
                    {
                        // Reached for a highlight that lies wholly before or wholly after this
                        // line. One that ends past the line must also start past it, so no later
                        // highlight can touch the line and the scan stops; one that ends before
                        // the line is skipped.
                        if (this.highlightEnds[index] > lineEnd)
                        {
                            break;
                        }
                    }
                    else
                    {
                        // highlight continued from an earlier line
                        int spanStart = lineStart;
                        // Draws from the line start up to the highlight's end, or to the line end
                        // if it carries on further, at the line's own left edge, since this run
                        // opens the line.
                        int spanEnd = this.highlightEnds[index] + 1;
                        int previousColor = graphics.getColor();
                        if (this.highlightEnds[index] >= lineEnd)
                        {
                            spanEnd = lineEnd;
                        }

                        graphics.setColor(this.highlightColors[index]);
                        int lineWidth = font.charsWidth(chars, lineStart, lineLength);
                        int spanLeft = x + (this.width - lineWidth) / 2;
                        if (spanLeft > 0 && lineY > 0 && spanLeft < 262 && lineY < 342)
                        {
                            graphics.drawChars(chars, spanStart, spanEnd - spanStart, spanLeft, lineY,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        if (this.showColor)
                        {
                            graphics.setColor(this.defaultColor);
                        }
                        else
                        {
                            graphics.setColor(previousColor);
                        }

                        // If the carried-over highlight stops inside this line and no later
                        // highlight starts here, the rest of the line is drawn in the plain colour
                        // after the highlight's width.
                        if (this.highlightEnds[index] < lineEnd && (index + 1 < this.highlightTotal && this.highlightStarts[index + 1] > lineEnd || index + 1 >= this.highlightTotal))
                        {
                            String spanText = new String(chars, spanStart, spanEnd - spanStart);
                            int spanWidth = graphics.getFont().stringWidth(spanText);
                            int tailEnd = lineEnd;
                            int tailLineWidth = font.charsWidth(chars, lineStart, lineLength);
                            int tailLeft = x + (this.width - tailLineWidth) / 2;
                            if (tailLeft + spanWidth > 0 && lineY > 0 && tailLeft + spanWidth < 262 && lineY < 342)
                            {
                                graphics.drawChars(chars, this.highlightEnds[index] + 1, tailEnd - this.highlightEnds[index] - 1, tailLeft + spanWidth, lineY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }

                        highlighted = true;
                    }
                }

                // No highlight touched this line, so it is drawn in one call.
                if (!highlighted)
                {

                    if (this.showColor)
                    {
                        graphics.setColor(defaultColor);
                    }

                    // Empty lines, such as those made by two escapes in a row, draw nothing but
                    // still take up a row.
                    if (lineLength != 0)
                    {

                        int left = font.charsWidth(chars, lineStart, lineLength);
                        left = x + (this.width - left) / 2;
                        if (left > 0 && lineY > 0 && left < 262 && lineY < 342)
                        {
                            graphics.drawChars(chars, lineStart, lineLength, left, lineY,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                // Rows move down by lineSpacing whether or not anything was drawn; the loop test
                // post-increments line, so lastLine itself is drawn.
                lineY += this.lineSpacing;
            }
            while (line++ < lastLine);

            return;

        // Credits-style scroll: every line of the text rises from the box bottom by one pixel per
        // paint, whatever page is passed.
        case 8:
        {
            int scrollIndex = this.pageStarts[0];
            int scrollLastLine = this.lineCount;
            int bottom = y + this.height;
            // scrollY climbs while the column is on its way. Once it passes contentLineHeight plus
            // the box height, all of the text has left the top, so it restarts at lineSpacing;
            // this also covers the -1 set by reset. Example: lineSpacing 15 puts the first row at
            // bottom - 15.
            if (this.scrollY >= 0 && this.scrollY <= this.contentLineHeight + this.height)
            {
                ++this.scrollY;
            }
            else
            {
                this.scrollY = this.lineSpacing;
            }

            // Top of the first row; later rows follow at lineSpacing intervals.
            int rowY = bottom - this.scrollY;
            // Clips to the layout box so that rows sliding past its edges are cut off.
            graphics.setClip(x, y, this.width, this.height);
            do
            {
                highlighted = false;
                int lineStart = this.lineStarts[scrollIndex - 1];
                int lineEnd = this.lineEnds[scrollIndex - 1];
                int lineLength = lineEnd - lineStart;

                for (int index = 0; index < this.highlightTotal; ++index)
                {
                    if (this.highlightStarts[index] >= lineStart && this.highlightStarts[index] <= lineEnd)
                    {
                        // Same rule as in the centred style: the plain run starts after the
                        // previous highlight when that highlight also lies on this line.
                        int plainStart = index - 1 >= 0 && (this.highlightStarts[index - 1] >= lineStart && this.highlightStarts[index - 1] <= lineEnd
                                || this.highlightEnds[index - 1] >= lineStart && this.highlightEnds[index - 1] < lineEnd) ? this.highlightEnds[index - 1] + 1 : lineStart;
                        int plainOffset = 0;
                        if (plainStart != lineStart)
                        {
                            plainOffset = graphics.getFont().stringWidth(new String(chars, lineStart, plainStart - lineStart));
                        }

                        // A row is drawn while any part of it can be inside the box: its top lies
                        // below y - lineSpacing and above the bottom.
                        if (rowY > y - this.lineSpacing && rowY < bottom)
                        {
                            graphics.drawChars(chars, plainStart, this.highlightStarts[index] - plainStart, x + plainOffset, rowY,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        int previousColor = graphics.getColor();
                        int highlightOffset;
                        if (plainStart != lineStart)
                        {
                            highlightOffset = graphics.getFont().stringWidth(new String(chars, lineStart, this.highlightStarts[index] - lineStart));
                        }
                        else
                        {
                            highlightOffset = graphics.getFont().stringWidth(new String(chars, plainStart, this.highlightStarts[index] - plainStart));
                        }

                        graphics.setColor(this.highlightColors[index]);
                        int highlightEnd = this.highlightEnds[index] < lineEnd ? this.highlightEnds[index] + 1 : lineEnd;
                        if (rowY > y - this.lineSpacing && rowY < bottom)
                        {
                            graphics.drawChars(chars, this.highlightStarts[index], highlightEnd - this.highlightStarts[index], x + highlightOffset, rowY,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        if (this.showColor)
                        {
                            graphics.setColor(this.defaultColor);
                        }
                        else
                        {
                            graphics.setColor(previousColor);
                        }

                        if (this.highlightEnds[index] < lineEnd && (index + 1 < this.highlightTotal && this.highlightStarts[index + 1] > lineEnd || index + 1 >= this.highlightTotal))
                        {
                            int tailOffset = highlightOffset
                                    + graphics.getFont().stringWidth(new String(chars, this.highlightStarts[index], highlightEnd - this.highlightStarts[index]));
                            int tailEnd = lineEnd;
                            if (rowY > y - this.lineSpacing && rowY < bottom)
                            {
                                graphics.drawChars(chars, this.highlightEnds[index] + 1, tailEnd - (this.highlightEnds[index] + 1), x + tailOffset, rowY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }

                        highlighted = true;
                    }
                    else if (this.highlightStarts[index] < lineStart && this.highlightEnds[index] >= lineStart)
                    {
                        // A highlight carried over from an earlier line is drawn from the line
                        // start at x.
                        int spanStart = lineStart;
                        int spanEnd = this.highlightEnds[index] + 1;
                        int previousColor = graphics.getColor();
                        if (this.highlightEnds[index] >= lineEnd)
                        {
                            spanEnd = lineEnd;
                        }

                        graphics.setColor(this.highlightColors[index]);
                        if (rowY > y - this.lineSpacing && rowY < bottom)
                        {
                            graphics.drawChars(chars, spanStart, spanEnd - spanStart, x, rowY,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        if (this.showColor)
                        {
                            graphics.setColor(this.defaultColor);
                        }
                        else
                        {
                            graphics.setColor(previousColor);
                        }

                        if (this.highlightEnds[index] < lineEnd && (index + 1 < this.highlightTotal && this.highlightStarts[index + 1] > lineEnd || index + 1 >= this.highlightTotal))
                        {
                            int spanWidth = graphics.getFont().stringWidth(new String(chars, spanStart, spanEnd - spanStart));
                            int tailEnd = lineEnd;
                            if (rowY > y - this.lineSpacing && rowY < bottom)
                            {
                                graphics.drawChars(chars, this.highlightEnds[index] + 1, tailEnd - this.highlightEnds[index] - 1, x + spanWidth, rowY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }

                        highlighted = true;
                    }
                    else if (this.highlightEnds[index] > lineEnd)
                    {
                        // Here the highlight must start past the line, because the earlier tests
                        // failed, and so must every later one.
                        break;
                    }
                }

                if (!highlighted)
                {

                    if (this.showColor)
                    {
                        graphics.setColor(this.defaultColor);
                    }

                    // Empty lines and rows wholly outside the box are skipped.
                    if (lineLength != 0 && rowY > y - this.lineSpacing && rowY < bottom)
                    {
                        graphics.drawChars(chars, lineStart, lineLength, x, rowY,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }

                rowY += this.lineSpacing;
            }
            while (scrollIndex++ < scrollLastLine);
            return;
        }

        // Marquee: the whole text on one row, from index 0, ignoring the line breaks from layout
        // and moving left 2 pixels per paint.
        case 16:
                graphics.setClip(x, y, this.width, this.height);
            // Once the right end of the text has passed the left edge, the offset restarts at the
            // middle of the box. Example: width 200 and a text 300 wide start at 100 and restart
            // after about 200 paints.
            if (-this.scrollX > this.textWidth)
            {
                this.scrollX = this.width >> 1;
            }
            else
            {
                this.scrollX -= 2;
            }

            graphics.drawChars(chars, 0, chars.length, x + this.scrollX, y,
                    Graphics.LEFT | Graphics.TOP);
            return;
        // Left-aligned page at x, using the same highlight splitting as the centred style but with
        // no centre offset.
        default:
            do
            {
                highlighted = false;
                int lineStart = this.lineStarts[line - 1];
                int lineEnd = this.lineEnds[line - 1];
                for (int index = 0; index < this.highlightTotal; ++index)
                {
                    if (this.highlightStarts[index] >= lineStart && this.highlightStarts[index] <= lineEnd)
                    {
                        int plainStart = index - 1 >= 0
                                && (this.highlightStarts[index - 1] >= lineStart && this.highlightStarts[index - 1] <= lineEnd || this.highlightEnds[index - 1] >= lineStart && this.highlightEnds[index - 1] < lineEnd)
                                ? this.highlightEnds[index - 1] + 1 : lineStart;
                        int plainOffset = 0;
                        if (plainStart != lineStart)
                        {
                            plainOffset = graphics.getFont().stringWidth(new String(chars, lineStart, plainStart - lineStart));
                        }

                        if (x + plainOffset > 0 && lineY > 0 && x + plainOffset < 262 && lineY < 342)
                        {
                            graphics.drawChars(chars, plainStart, this.highlightStarts[index] - plainStart, x + plainOffset, lineY,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        int previousColor = graphics.getColor();
                        int highlightOffset;
                        if (plainStart != lineStart)
                        {
                            highlightOffset = graphics.getFont().stringWidth(new String(chars, lineStart, this.highlightStarts[index] - lineStart));
                        }
                        else
                        {
                            highlightOffset = graphics.getFont().stringWidth(new String(chars, plainStart, this.highlightStarts[index] - plainStart));
                        }

                        graphics.setColor(this.highlightColors[index]);
                        int highlightEnd = this.highlightEnds[index] < lineEnd ? this.highlightEnds[index] + 1 : lineEnd;
                        if (x + highlightOffset > 0 && lineY > 0 && x + highlightOffset < 262 && lineY < 342)
                        {
                            graphics.drawChars(chars, this.highlightStarts[index], highlightEnd - this.highlightStarts[index], x + highlightOffset, lineY,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        if (this.showColor)
                        {
                            graphics.setColor(this.defaultColor);
                        }
                        else
                        {
                            graphics.setColor(previousColor);
                        }

                        if (this.highlightEnds[index] < lineEnd && (index + 1 < this.highlightTotal && this.highlightStarts[index + 1] > lineEnd || index + 1 >= this.highlightTotal))
                        {
                            int tailOffset = highlightOffset
                                    + graphics.getFont().stringWidth(new String(chars, this.highlightStarts[index], highlightEnd - this.highlightStarts[index]));
                            int tailEnd = lineEnd;
                            if (x + tailOffset > 0 && lineY > 0 && x + tailOffset < 262 && lineY < 342)
                            {
                                graphics.drawChars(chars, this.highlightEnds[index] + 1, tailEnd - (this.highlightEnds[index] + 1), x + tailOffset, lineY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }

                        highlighted = true;
                    }
                    else if (this.highlightStarts[index] < lineStart && this.highlightEnds[index] >= lineStart)
                    {
                        int spanStart = lineStart;
                        int spanEnd = this.highlightEnds[index] + 1;
                        int previousColor = graphics.getColor();
                        if (this.highlightEnds[index] >= lineEnd)
                        {
                            spanEnd = lineEnd;
                        }

                        graphics.setColor(this.highlightColors[index]);
                        // A carried-over highlight opens the line, so it is drawn at x.
                        if (x > 0 && lineY > 0 && x < 262 && lineY < 342)
                        {
                            graphics.drawChars(chars, spanStart, spanEnd - spanStart, x, lineY,
                                    Graphics.LEFT | Graphics.TOP);
                        }

                        if (this.showColor)
                        {
                            graphics.setColor(this.defaultColor);
                        }
                        else
                        {
                            graphics.setColor(previousColor);
                        }

                        if (this.highlightEnds[index] < lineEnd && (index + 1 < this.highlightTotal && this.highlightStarts[index + 1] > lineEnd || index + 1 >= this.highlightTotal))
                        {
                            String spanText = new String(chars, spanStart, spanEnd - spanStart);
                            int spanWidth = graphics.getFont().stringWidth(spanText);
                            int tailEnd = lineEnd;
                            if (x + spanWidth > 0 && lineY > 0 && x + spanWidth < 262 && lineY < 342)
                            {
                                graphics.drawChars(chars, this.highlightEnds[index] + 1, tailEnd - this.highlightEnds[index] - 1, x + spanWidth, lineY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }

                        highlighted = true;
                    }
                    else if (this.highlightEnds[index] > lineEnd)
                    {
                        // No later highlight can reach this line, so the scan stops.
                        break;
                    }
                }

                if (!highlighted)
                {
                    int lineLength = lineEnd - lineStart;
                    if (this.showColor)
                    {
                        graphics.setColor(this.defaultColor);
                    }

                    if (lineLength != 0 && x > 0 && lineY > 0 && x < 262 && lineY < 342)
                    {
                        graphics.drawChars(chars, lineStart, lineLength, x, lineY,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }

                lineY += this.lineSpacing;
            }
            while (line++ < lastLine);
            return;
        }
    }

    /**
     * Breaks the text into lines that fit width and groups them into pages that fit height,
     * storing the tables the paint methods read. It must run after setText or load and before
     * painting. A backslash followed by n forces a line break and a backslash followed by p forces
     * a page break; neither pair is kept in a line's range.
     */
    public final void layout(Font font, int style, int width, int height)
    {
        if (checkNulls && this.text == null)
        {
            throw new NullPointerException();
        }
        else
        {
            this.width = width;
            this.height = height;
            char[] chars = this.text;
            this.style = style;
            // Fixed working sizes: 100 lines, 60 pages and 100 recorded breaks; longer text runs
            // past them with ArrayIndexOutOfBoundsException.
            int[] starts = new int[100];
            int[] ends = new int[100];
            int[] pageFirstLines = new int[60];
            int[] breakPages = new int[100];
            int lines = 0;
            int pages = 0;
            int pos = 0;
            int breaks = 0;
            int lineWidth = 0;
            // Starting at height makes the first line open page 1.
            int pageY = this.height;
            int length = this.textLength;
            boolean escaped = false;
            boolean newPage = true;
            boolean lineFresh = true;
            if (this.wrapMode == 0)
            {
                while (pos < length)
                {

                    // Line numbers are 1-based from here on: after the increment, lines is the
                    // number of the line just opened.
                    starts[lines++] = pos;

                    if (lines == 1)
                    {
                        lineFresh = true;
                    }

                    // Width of the line's first character; the loop below adds each following
                    // character's width one step ahead.
                    int rowWidth = font.charWidth(chars[pos]);
                    boolean punctuation = false;
                    // Marks, ASCII or full-width, that are kept off the start of a wrapped line.
                    if (",./?;':!，。/？；：！”、".indexOf(chars[pos]) >= 0)
                    {
                        punctuation = true;
                    }

                    // a mark that opens the text, or follows an escape, opens its line like any other character
                    if (!punctuation || lines == 1 || ends[lines - 2] != pos)
                    {
                        // The line would not fit in the height left on the page, so it opens a new
                        // page. Example: lineSpacing 15 and height 60 leave pageY at 27, 42, 57
                        // and 72 after 1 to 4 lines, so the 5th line opens page 2 and four lines
                        // fill 4 × 15 − 3 = 57 pixels.
                        if (pageY >= this.height)
                        {
                            pageFirstLines[pages++] = lines;
                            lineFresh = true;

                            // If the text ends with a two-character escape at this point, no page
                            // is opened for it.
                            if (pos == length - 2 && chars[pos] == '\\')
                            {
                                lineFresh = false;
                                pages--;
                            }

                            pageY = this.lineSpacing - 3;
                        }

                        // Takes characters while the width so far plus the next character stays
                        // under width. Example: 12-pixel characters and width 100 give 8
                        // characters, 96 pixels wide; a 9th would make 108.
                        while (rowWidth < this.width && pos < length)
                        {
                            char current = chars[pos++];
                            if (current == '\\')
                            {
                                // The character after the backslash is read without being
                                // consumed, so every backslash needs a character after it.
                                char next = chars[pos];
                                // Line break: both characters are skipped and the line ends; the
                                // line's end is later set 2 back to leave the pair out.
                                if (next == ESCAPES[0])
                                {
                                    ++pos;
                                    escaped = true;
                                    break;
                                }

                                if (next == ESCAPES[1])
                                {
                                    // Page break: the current page is recorded as where the break
                                    // happened.
                                    breakPages[breaks++] = pages;

                                    // At the very top of a newly opened page, but not at the
                                    // text's first character, the page break adds nothing, so the
                                    // line start moves past the pair and reading continues on the
                                    // same line.
                                    if (lineFresh && pos != 1)
                                    {
                                        starts[lines - 1] += 2;
                                    }

                                    if (lineFresh && pos != 1)
                                    {
                                        ++pos;
                                        lineFresh = false;
                                        continue;
                                    }

                                    // Otherwise the line ends here and pageY is set to height, so
                                    // the next line opens a new page; that next page is the one
                                    // recorded.
                                    ++pos;
                                    escaped = true;
                                    pageY = this.height;
                                    breakPages[breaks - 1] = pages + 1;
                                    break;
                                }
                            }

                            // Any ordinary character means the line already has content, so later
                            // page breaks take effect.
                            lineFresh = false;
                            // Adds the width of the next character; at the end of the text it
                            // reuses the last character's width, which only affects the loop test.
                            rowWidth += font.charWidth(chars[pos < length ? pos : length - 1]);
                        }

                        // Exclusive end, moved back over an escape pair that ended the line.
                        ends[lines - 1] = escaped ? pos - 2 : pos;
                        pageY += this.lineSpacing;
                    }
                    else
                    {
                        // punctuation is appended to the previous line
                        ++pos;
                        // Undoes the line just opened and stretches the previous line's end over
                        // the mark, so that line may run past the width; its page stays the same.
                        --lines;
                        ends[lines - 1] = pos;
                    }

                    // Clears the escape flag for the next line.
                    escaped = false;
                }
            }
            else
            {
                // Word wrap: nextStart is where the next line begins, lineEnd is the exclusive end
                // of the last complete word, lineWidth is the width of the words placed on the
                // line and wordWidth is the width of the word being read.
                int nextStart = 0;
                int lineEnd = 0;
                int wordWidth = 0;

                while (pos < length)
                {
                    // The line starts after the last space or escape that closed the previous
                    // line.
                    starts[lines++] = nextStart;
                    if (pageY >= this.height)
                    {
                        pageFirstLines[pages++] = lines;
                        pageY = this.lineSpacing - 3;

                        // The first page and each page opened after a page-break escape are
                        // recorded.
                        if (newPage)
                        {
                            breakPages[breaks++] = pages;
                            newPage = false;
                        }
                    }

                    while (pos < length)
                    {
                        char current = chars[pos++];
                        if (current == '\\')
                        {
                            char next = chars[pos];
                            // Line break: the line ends before the backslash, the next line begins
                            // after the pair, and both widths restart at zero.
                            if (next == ESCAPES[0])
                            {
                                ++pos;
                                escaped = true;
                                nextStart = pos;
                                lineEnd = pos - 2;
                                lineWidth = 0;
                                wordWidth = 0;
                                break;
                            }

                            // Page break: the same as a line break, but it also forces a new page
                            // for the next line and marks that page to be recorded.
                            if (next == ESCAPES[1])
                            {
                                ++pos;
                                pageY = this.height;
                                escaped = true;
                                newPage = true;
                                nextStart = pos;
                                lineEnd = pos - 2;
                                lineWidth = 0;
                                wordWidth = 0;
                                break;
                            }
                        }
                        else if (current == ' ' || pos >= length)
                        {
                            // A space or the end of the text closes a word. If the word does not
                            // fit after the words already on the line, the line ends at the
                            // previous word, this word's width carries over to the next line, and
                            // pos steps back so the closing space is read again on the new line.
                            if (lineWidth + wordWidth > this.width)
                            {
                                lineWidth = wordWidth;
                                wordWidth = 0;
                                --pos;
                                break;
                            }

                            // The word fits: it joins the line, the next line would start after
                            // the space, and the space itself is left out of the line range.
                            lineWidth += wordWidth;
                            wordWidth = 0;
                            nextStart = pos;
                            lineEnd = pos - 1;
                        }

                        // Widths are counted one character ahead: each read adds the width of the
                        // character after it, using the last character when at the end of the
                        // text.
                        wordWidth += font.charWidth(chars[pos < length ? pos : length - 1]);
                    }

                    // The text ran out without an escape, so the last line runs to the end.
                    if (pos >= length && !escaped)
                    {
                        lineEnd = length;
                    }

                    escaped = false;
                    ends[lines - 1] = lineEnd;
                    pageY += this.lineSpacing;
                }
            }

            // Trims the working arrays to their used length.
            this.lineStarts = new int[lines];
            System.arraycopy(starts, 0, this.lineStarts, 0, lines);
            this.lineEnds = new int[lines];
            System.arraycopy(ends, 0, this.lineEnds, 0, lines);
            this.pageStarts = new int[pages];
            System.arraycopy(pageFirstLines, 0, this.pageStarts, 0, pages);
            this.pageBreaks = new int[breaks];
            System.arraycopy(breakPages, 0, this.pageBreaks, 0, breaks);
            this.lineCount = lines;
            this.pageCount = pages;
            // Total scroll distance for style 8, with 10 pixels of slack.
            this.contentLineHeight = this.lineSpacing * lines + 10;
            // Only the marquee style needs the full text width and the centred start offset.
            if (style == 16)
            {
                this.textWidth = font.charsWidth(chars, 0, chars.length);
                this.scrollX = this.width >> 1;
            }

        }
    }

    /**
     * Reads a section with no name suffix; tags 3, 7, 8 and 9 build their name from a suffix, so
     * they need the three-argument form.
     */
    public final void load(String path, int tag)
    {
        this.load(path, tag, null);
    }

    /**
     * Replaces the text with one section of a tagged resource and collects its colour highlights.
     * Characters are read two bytes at a time, newlines are dropped, tags are never copied into
     * the text, and only the characters between the first and second tags that match the section
     * name are kept.
     */
    public final void load(String path, int tag, String suffix)
    {
        this.colorRangeCount = 0;

        try
        {
            // Preloaded bytes are used when the path was registered; otherwise the resource is
            // opened from the class path.
            int cacheIndex = pathCache.indexOf(path);

            DataInputStream stream;
            if (cacheIndex != -1)
            {
                byte[] data = (byte[]) dataCache.get(cacheIndex);
                stream = new DataInputStream(new ByteArrayInputStream(data));
            }
            else
            {
                stream = new DataInputStream("a".getClass()
                        .getResourceAsStream(path));
            }

            int tagLength = tagNames[tag].length;
            char[] tagName;
            // For tags 3, 7, 8 and 9 the section name is the base letter followed by suffix; a
            // null suffix throws NullPointerException here.
            if (tag != 3 && tag != 8 && tag != 9 && tag != 7)
            {
                tagName = new char[tagLength];
                System.arraycopy(tagNames[tag], 0, tagName, 0, tagLength);
            }
            else
            {
                int baseLength = tagLength;
                tagLength += suffix.length();
                tagName = new char[tagLength];
                System.arraycopy(tagNames[tag], 0, tagName, 0, baseLength);
                char[] suffixChars = suffix.toCharArray();
                System.arraycopy(suffixChars, 0, tagName, baseLength, suffixChars.length);
            }

            // Working buffers: a tag may hold up to 20 characters and a section up to 1024 text
            // characters.
            char[] tagBuffer = new char[20];
            char[] textBuffer = new char[1024];

            // the leading character of the file is skipped
            readChar(stream);
            // Highlights from a previous load are dropped before reading starts.
            this.highlightCount = 0;
            this.highlightTotal = 0;
            // Set by the first matching tag; the second matching tag ends reading.
            boolean inSection = false;
            // Number of text characters kept so far, which is also the text index of the next one;
            // highlight positions are taken from it.
            int loadedLength = 0;
            int slashPos = 0;

            try
            {
                while (true)
                {
                    char ch = readChar(stream);
                    boolean isText = true;
                    // Line-break characters are ignored wherever they occur, so line breaks in the
                    // text come only from escapes.
                    if (ch != '\n' && ch != '\r')
                    {
                        if (ch == '<')
                        {
                            isText = false;
                            int tagSize = 0;
                            ++tagSize;
                            tagBuffer[0] = ch;

                            do
                            {
                                // Reads up to the closing '>', skipping newlines; slashPos ends up
                                // just after the last '/' seen.
                                if ((ch = readChar(stream)) != '\n' && ch != '\r')
                                {
                                    tagBuffer[tagSize++] = ch;
                                    if (tagBuffer[tagSize - 1] == '/')
                                    {
                                        slashPos = tagSize;
                                    }
                                }
                            }
                            while (tagBuffer[tagSize - 1] != '>');

                            // the section is delimited by tags whose name after the slash equals tagName
                            boolean matches = tagSize - slashPos - 1 == tagLength;
                            // Example: tag 0, named H, and the tag </H>: tagSize is 4 and slashPos
                            // is 2, so 4 - 2 - 1 = 1 matches the name length, and then
                            // tagBuffer[2] is compared with H.
                            if (matches)
                            {
                                int bufferIndex = tagSize - 2;
                                int nameIndex = tagLength - 1;
                                // Compares backwards, starting from the character before '>'.
                                while (bufferIndex >= slashPos)
                                {
                                    if (tagBuffer[bufferIndex] != tagName[nameIndex])
                                    {
                                        matches = false;
                                        break;
                                    }

                                    --bufferIndex;
                                    --nameIndex;
                                }

                                if (matches)
                                {
                                    if (inSection)
                                    {
                                        // This is the section's closing tag, so reading stops.
                                        break;
                                    }

                                    inSection = true;
                                }
                            }

                            // Other tags only count inside the section.
                            if (!matches && inSection)
                            {
                                String tagText = new String(tagBuffer, 0, tagSize);
                                int quote = tagText.indexOf('"');
                                if (quote >= 0)
                                {
                                    // a colour tag opens a highlight, any other tag closes it
                                    this.highlightStarts[this.highlightCount] = loadedLength;
                                    // The colour is the text between the first and last double
                                    // quote in the tag, read as hexadecimal; for example FF0000
                                    // gives red 255, green 0, blue 0.
                                    this.highlightColors[this.highlightCount] = Integer.parseInt(new String(tagBuffer, quote + 1,
                                            new String(tagBuffer, 0, tagSize).lastIndexOf('"') - quote - 1), 16);
                                    // Components kept for the fade.
                                    this.highlightRgb[this.highlightCount] = toRgbArray(this.highlightColors[this.highlightCount]);

                                    ++this.colorRangeCount;
                                }
                                else
                                {
                                    // Closes the open highlight at the last character kept before
                                    // this tag, inclusive, and moves to the next entry; a closing
                                    // tag right after the opening one leaves the end one before
                                    // the start.
                                    this.highlightEnds[this.highlightCount++] = loadedLength - 1;
                                }
                            }
                        }

                        if (inSection && isText)
                        {
                            // Only text inside the section is kept.
                            textBuffer[loadedLength++] = ch;
                        }
                    }
                }
            }
            catch (EOFException endOfFile)
            {
            }

            // The number of closed highlights becomes what paint walks through; the cursor is
            // reset for the next load.
            this.highlightTotal = this.highlightCount;
            this.highlightCount = 0;
            stream.close();

            this.text = null;
            this.textLength = loadedLength;
            // The text is sized exactly to what was kept; a section with no closing tag runs to
            // the end of the file.
            this.text = new char[this.textLength];
            System.arraycopy(textBuffer, 0, this.text, 0, this.textLength);
            System.gc();
        }
        catch (IOException exception)
        {
            // Read failures reach the caller as IllegalArgumentException, and text keeps its
            // previous value.
            throw new IllegalArgumentException();
        }

    }

    // reads one little-endian UTF-16 character
    private static char readChar(DataInputStream stream) throws IOException
    {
        // Low byte first, then high byte. Example: the bytes 0x41, 0x00 give 'A'. If either read
        // returns -1 the OR is negative, so a trailing odd byte is dropped and EOFException is
        // thrown, which load uses to stop reading.
        int low = stream.read();
        int high = stream.read();
        if ((low | high) < 0)
        {
            throw new EOFException();
        }
        else
        {
            return (char) ((high << 8) + low);
        }
    }

    /**
     * Height of all lines without the gap under the last one. Example: 4 lines with spacing 15
     * give 57.
     */
    public final int getContentHeight()
    {
        return this.lineCount * this.lineSpacing - 3;
    }

    public final int getLineCount()
    {
        return this.lineCount;
    }

    /**
     * Splits 0xRRGGBB into red, green and blue in 0..255; any alpha byte is dropped.
     */
    private static int[] toRgbArray(int color)
    {
        int[] rgb;
        (rgb = new int[3])[0] = color >> 16 & 255;
        rgb[1] = color >> 8 & 255;
        rgb[2] = color & 255;

        return rgb;
    }

    /**
     * Inverse of toRgbArray; components outside 0..255 would spill into the neighbouring channels.
     */
    private static int fromRgbArray(int[] rgb)
    {
        return (rgb[0] << 16) + (rgb[1] << 8) + rgb[2];
    }

    /**
     * Starts a fade from fromColor toward each highlight's own colour and toward the default
     * colour, timed in paint calls: half calls in, a hold, then half calls back out. Call it after
     * load, since the targets come from the loaded colour tags; half must not be zero.
     */
    public final void startAnimation(int fromColor, int duration, int half)
    {
        this.animFromRgb = toRgbArray(fromColor);
        this.animDuration = duration;
        this.animHalf = half;
        this.animElapsed = 0;
        this.animating = true;
    }

    /**
     * Takes effect on the next paint, for both plain text and the colour restored after each
     * highlight.
     */
    public final void setShowColor(boolean show)
    {
        this.showColor = show;
    }

    /**
     * Section names, indexed by the tag argument of load.
     */
    private static char[][] tagNames;

    /**
     * After a backslash, the first letter forces a line break and the second forces a page break.
     */
    private static char[] ESCAPES = new char[] {'n', 'p'};

    static {
        // tagNames
        tagNames = new char[11][];
        // <H>
        tagNames[0] = new char[] {'H'};
        // <A>
        tagNames[1] = new char[] {'A'};
        // <S>
        tagNames[2] = new char[] {'S'};
        // <D>
        tagNames[3] = new char[] {'D'};
        // <I>
        tagNames[4] = new char[] {'I'};
        // <G>
        tagNames[5] = new char[] {'G'};
        // <C>
        tagNames[6] = new char[] {'C'};
        // <T>
        tagNames[7] = new char[] {'T'};
        // <P>
        tagNames[8] = new char[] {'P'};
        // <K>
        tagNames[9] = new char[] {'K'};
        // <R>
        tagNames[10] = new char[] {'R'};

        // Both caches start empty; preloadResource fills them.
        dataCache = new ObjectList();
        pathCache = new ObjectList();
    }

    /**
     * Forgets every preloaded resource, so later loads read from the class path.
     */
    public static void clearCaches()
    {
        dataCache = new ObjectList();
        pathCache = new ObjectList();
    }

    /**
     * Reads a resource now and keeps its bytes for later loads of the same path; both lists grow
     * together, so their indexes stay paired.
     */
    public static void preloadResource(String path)
    {
        pathCache.add(path);
        dataCache.add(GameUtil.readResourceBytes(path));
    }
}
