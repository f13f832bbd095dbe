/*
 * Loads UTF-8 text resources and draws text wrapped, scrolled and shadowed on a MIDP Graphics.
 * readResource and the split methods exchange data through the static rawText and parsedParts, so
 * each call replaces the previous result, and callers copy the parts out first, as loadNameTables
 * does. drawWrappedText caches the wrapped lines of the last text by hash code and keeps a line
 * and character cursor that scroll moves between calls. A tip string slides upward on each drawTip
 * call.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    private HudRenderer canvas;

    public String caption;
    public String subtitle;
    public String tipPath = "/strtip/";

    public String[] itemNames;
    public String[] npcNames;
    public String[] weaponNames;
    public String[] sceneNames;
    public String[] abilityNames;

    /**
     * Holds the result of the last successful readResource.
     */
    public static String rawText;
    /**
     * Holds the result of the last split. It is replaced by each splitBraces call that finds a '}'
     * and by every splitAmpersand call.
     */
    public static String[] parsedParts;
    public static String emptyText = "";

    private Vector lines;
    private StringBuffer lineBuffer;

    private int scrollOffset = 0;
    private int maxScrollOffset = 0;
    private int lineHeight;
    private int lineCount = 0;
    private int viewHeight = 100;
    private int viewWidth = 100;
    private int clipX = 0;
    private int clipY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;
    public byte charWidth = 0;
    private byte fontHeight = 0;
    /**
     * Holds the hash of the text whose lines are cached, and -1 forces a re-wrap.
     */
    private int lastHash = -1;
    private int lineIndex = 0;
    private int charIndex = 0;
    /**
     * Holds the text length at the last re-wrap, which is compared to move the cursor. While it is
     * 0, scroll does nothing.
     */
    private int lastLength = 0;

    private boolean scrollable = false;

    private Font font;
    private Font savedFont;
    /**
     * -1 draws white, because setColor uses only the low 24 bits.
     */
    private int textColor = -1;

    private String tip;
    /**
     * Starts below -30, so drawTip draws nothing until setTip is called.
     */
    public int tipY = -40;

    public TextPanel(HudRenderer canvas) {
        this.canvas = canvas;
        this.font = Font.getFont(0, 0, Font.SIZE_SMALL);
        this.fontHeight = (byte) this.font.getHeight();
        this.lineHeight = this.fontHeight;
        // Width of one wide glyph, kept as the right margin when wrapping.
        this.charWidth = (byte) this.font.charWidth('体');
        this.lines = new Vector();
        this.lineBuffer = new StringBuffer();
    }

    /**
     * Each table is the resource text split at '&', copied out before the next split overwrites
     * parsedParts.
     */
    public final void loadNameTables() {
        readResource("/name/item");
        splitAmpersand(rawText);
        this.itemNames = new String[parsedParts.length];
        for (int i = 0; i < parsedParts.length; i++) {
            this.itemNames[i] = parsedParts[i];
        }

        readResource("/name/npc");
        splitAmpersand(rawText);
        this.npcNames = new String[parsedParts.length];
        for (int i = 0; i < parsedParts.length; i++) {
            this.npcNames[i] = parsedParts[i];
        }

        readResource("/name/weapon");
        splitAmpersand(rawText);
        this.weaponNames = new String[parsedParts.length];
        for (int i = 0; i < parsedParts.length; i++) {
            this.weaponNames[i] = parsedParts[i];
        }

        readResource("/name/sence");
        splitAmpersand(rawText);
        this.sceneNames = new String[parsedParts.length];
        for (int i = 0; i < parsedParts.length; i++) {
            this.sceneNames[i] = parsedParts[i];
        }

        readResource("/name/abblity");
        splitAmpersand(rawText);
        this.abilityNames = new String[parsedParts.length];
        for (int i = 0; i < parsedParts.length; i++) {
            this.abilityNames[i] = parsedParts[i];
        }
    }

    /**
     * Reads the whole stream byte by byte and decodes it as UTF-8. A missing resource makes
     * getResourceAsStream return null, and the resulting exception, like any failure while
     * reading, returns null and leaves rawText unchanged.
     */
    public static String readResource(String resPath) {
        try {
            InputStream in = new Object().getClass().getResourceAsStream(resPath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bos.write(b);
            }
            in.close();
            rawText = null;
            System.gc();
            rawText = new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        return rawText;
    }

    /**
     * Collects the text between each '{' and the following '}' and returns the count of '}'.
     * "{ab}{}" gives "ab" then "", with the extra last slot left null, and a trailing unclosed
     * "{cd" fills the next slot. Without any '}', it returns 0 and leaves parsedParts alone.
     */
    public static int splitBraces(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '}') count++;
        }
        if (count <= 0) {
            return 0;
        }
        parsedParts = null;
        System.gc();
        parsedParts = new String[count + 1];

        int start = 0, end = 0, idx = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ('{' == ch) {
                start = i + 1;
                end = i + 1;
            } else if ('}' == ch) {
                // start is above 0 only while a '{' is open, because it is set to the position
                // after the brace, so a '}' without one is skipped.
                if (start > 0 && end > 0) {
                    if (start < end) {
                        parsedParts[idx] = text.substring(start, end);
                    } else {
                        parsedParts[idx] = "";
                    }
                    idx++;
                }
                start = 0;
                end = 0;
            } else {
                end++;
            }
        }
        if (start > 0 && end > start) {
            parsedParts[idx] = text.substring(start, end);
        }
        return count;
    }

    /**
     * Splits at every '&' and returns the number of separators. "a&&b" gives "a", "" and "b",
     * while "a&b&" leaves its last slot null. Text without '&' becomes a single part and returns
     * 0.
     */
    public static int splitAmpersand(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') count++;
        }
        if (count <= 0) {
            parsedParts = new String[] { text };
            return 0;
        }
        parsedParts = new String[count + 1];

        int start = 0, end = 0, idx = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                parsedParts[idx] = text.substring(start, end);
                idx++;
                start = i + 1;
                end = i + 1;
            } else {
                end++;
            }
        }
        if (end > start) {
            parsedParts[idx] = text.substring(start, end);
        }
        return count;
    }

    public final int drawText(Graphics g, int x, int y, int w, int h) {
        return drawWrappedText(g, rawText, x, y, w, h, 0);
    }

    /**
     * Draws a near-black copy one pixel lower, then the text in color. It restores the colour but
     * leaves the font set.
     */
    public final void drawShadowedText(Graphics g, String text, int x, int y, int color) {
        int prevColor = g.getColor();
        g.setFont(font);
        g.setColor(0xff101010);
        g.drawString(text, x, y + 1, 0);
        g.setColor(color);
        g.drawString(text, x, y, 0);
        g.setColor(prevColor);
    }

    /**
     * Restarts the tip at y 100. Each drawTip moves it up 3 pixels, and drawing stops once it
     * passes -30, after 44 calls.
     */
    public final void setTip(String tip) {
        this.tip = tip;
        this.tipY = 100;
    }

    public final void drawTip(Graphics g) {
        if (this.tipY < -30) {
            return;
        }
        drawWrappedText(g, this.tip, 5, this.tipY, HudRenderer.screenWidth - 10, 0x80, 0);
        this.tipY -= 3;
    }

    /**
     * Re-wraps only when the text's hash code differs from the cached one, and a null text redraws
     * the cached lines. Flags 2 and 3 inset the area by 5 pixels per side and draw a frame, while
     * flags 1 and 3 add a scroll bar. Returns the unmodified y.
     */
    public final int drawWrappedText(Graphics g, String text, int x, int y, int w, int h, int flags) {
        int origX = x;
        int origY = y;
        int origW = w;
        int origH = h;

        if (flags == 3 || flags == 2) {
            x += 5;
            y += 5;
            w -= 10;
            h -= 10;
        }

        if (text != null && text.hashCode() != lastHash) {
            lineCount = 0;
            maxScrollOffset = 0;
            scrollOffset = 0;
            scrollable = false;
            lines.removeAllElements();
            lineBuffer.delete(0, lineBuffer.length());

            lineIndex = 0;
            // The clip and font are captured only when re-wrapping, but they are restored after
            // every draw.
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
            savedFont = g.getFont();
            viewWidth = w;
            viewHeight = h;

            // A line ends at each '&' or as soon as its width exceeds viewWidth minus one wide
            // glyph. The remainder is added at the last character.
            int charIdx = 0;
            while (charIdx < text.length()) {
                char ch;
                if ((ch = text.charAt(charIdx)) == '&') {
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                } else {
                    lineBuffer.append(ch);
                }

                if (font.stringWidth(lineBuffer.toString()) > viewWidth - charWidth) {
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                } else if (text.length() - 1 == charIdx) {
                    lines.addElement(lineBuffer.toString());
                }
                charIdx++;
            }

            lineCount = lines.size();

            // A changed length moves charIndex one step: back when the text shrank and forward
            // when it grew, clamped to the current line. A forward step past a line's end goes to
            // the next line.
            if (lastLength != text.length()) {
                if (lastLength > text.length()) {
                    if (lineIndex > 0) {
                        charIndex--;
                        if (charIndex <= 0) {
                            charIndex = lines.elementAt(lineIndex - 1).toString().length();
                            lineIndex--;
                            if (scrollable) {
                                scrollOffset--;
                                scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
                            }
                        }
                    } else {
                        charIndex--;
                        charIndex = charIndex < 0 ? 0 : charIndex;
                    }
                } else if (lineIndex < lineCount - 1) {
                    charIndex++;
                    if (charIndex > lines.elementAt(lineIndex).toString().length()) {
                        charIndex = 1;
                        if (lines.size() > 1) {
                            lineIndex++;
                        }
                        if (scrollable) {
                            scrollOffset++;
                            scrollOffset = scrollOffset > maxScrollOffset ? maxScrollOffset : scrollOffset;
                        }
                    }
                } else {
                    charIndex++;
                    charIndex = charIndex > lines.elementAt(lineIndex).toString().length()
                            ? lines.elementAt(lineIndex).toString().length()
                            : charIndex;
                }
                lastLength = text.length();
            }

            // maxScrollOffset is the overflow rounded up to whole lines. For example, 10 lines of
            // 12 pixels in a 100-pixel view overflow by 20, giving 2.
            scrollable = lineCount * lineHeight > viewHeight;
            if (scrollable) {
                maxScrollOffset = (lineCount * lineHeight + lineHeight - 1 - viewHeight) / lineHeight;
            }
            lastHash = text.hashCode();

            if (this.scrollable && lineIndex > lineCount - maxScrollOffset - 1) {
                scrollOffset = lineIndex - (lineCount - maxScrollOffset - 1);
            }
        }

        int visibleLines = lines.size();

        if (flags == 3) {
            canvas.drawFramePanel(g, origX, origY, origW, origH);
        } else if (flags == 2) {
            canvas.drawFramePanel(g, origX, origY, origW, origH);
        }

        g.setFont(font);
        g.setClip(x - 1, y - 1, viewWidth + 9, viewHeight + 2);

        // Each line is drawn as a shadow one pixel lower, then in textColor, shifted up by
        // scrollOffset whole lines and cut off by the clip above.
        for (int i = 0; i < lines.size(); i++) {
            g.setColor(0xff010101);
            g.drawString(lines.elementAt(i).toString(), x, y + i * lineHeight - scrollOffset * lineHeight + 1, 0);
            g.setColor(textColor);
            g.drawString(lines.elementAt(i).toString(), x, y + i * lineHeight - scrollOffset * lineHeight, 0);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (savedFont != null) {
            g.setFont(savedFont);
        }

        if (scrollable && (flags == 1 || flags == 3)) {
            // The last argument is how many lines exceed what the view height holds.
            canvas.drawScrollBar(g, x + w, y, h, scrollOffset, visibleLines - viewHeight / lineHeight);
        }

        return origY;
    }

    /**
     * Forces the next drawWrappedText to re-wrap even for the same text, taking a fresh clip and
     * size.
     */
    public final void resetHash() {
        lastHash = -1;
    }

    /**
     * -1 moves the cursor up a line and -2 moves it down, clamping charIndex to the new line's
     * length and the scroll offset to the range 0 to maxScrollOffset. Until non-empty text has
     * been wrapped, it returns -100. Any other direction is returned without effect.
     */
    public final int scroll(int direction) {
        if (lastLength != 0) {
            switch (direction) {
                case -1: // UP
                    if (lineIndex > 0) {
                        if (charIndex > lines.elementAt(lineIndex - 1).toString().length()) {
                            charIndex = lines.elementAt(lineIndex - 1).toString().length();
                        }
                        lineIndex--;
                    }
                    if (scrollable) {
                        scrollOffset--;
                        scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
                    }
                    break;
                case -2: // DOWN
                    if (lineIndex < lineCount - 1) {
                        if (charIndex > lines.elementAt(lineIndex + 1).toString().length()) {
                            charIndex = lines.elementAt(lineIndex + 1).toString().length();
                        }
                        lineIndex++;
                    }
                    if (scrollable) {
                        scrollOffset++;
                        scrollOffset = scrollOffset > maxScrollOffset ? maxScrollOffset : scrollOffset;
                    }
                    break;
            }
            return direction;
        }
        return -100;
    }
}
