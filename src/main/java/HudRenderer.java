/*
 * Draws the game's interface out of image atlases. The constructor loads the fixed UI atlases and
 * stores the screen size in static fields. Most draw methods copy a fixed source rectangle through
 * drawImageRegion, anchored at its top-left corner. loadStage swaps in a set of whole images for
 * each stage and an optional frame table, so it must run before the sprite methods, which index
 * them. The number methods draw digits left to right and return the x just past the last glyph, so
 * callers can chain more drawing.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer
{
    /**
     * Static, so every instance and the static helpers share the size set by the most recent
     * constructor call.
     */
    public static int screenWidth;			// 화면 폭	
    public static int screenHeight;			// 화면 높이
	/**
	 * loadStage resets this to 0 and always leaves it at 50 after loading a set.
	 */
	public int loadProgress;			    // 로드 진행률

    public Image utilImage = null;
    private Image rectImage = null;
    private Image rect2Image = null;
    private Image fontImage = null;
    private Image numImage = null;
    private Image num2Image = null;
    public Image missImage = null;
    public Image miss2Image = null;
    public Image backgroundImage = null;
    private Image starImage = null;
    private Image maskImage;
    private Image barImage;
    /**
     * Holds the whole images for the current stage, filled by loadStage, and indexed by the sprite
     * methods and by column 0 of spriteFrames.
     */
    private Image spriteImages[];
    /**
     * Each row is image index, source x, source y, width, height, then a reference point x and y
     * that drawSpriteFrame subtracts from the source corner to offset the frame.
     */
    private int spriteFrames[][];

    /**
     * Incremented once for each drawButton call.
     */
    private int drawCount;
	private static final int easeTable[] = {0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256};
    Vector particles;
    Random random;
    /**
     * Counts spawnParticle calls so that only every fifteenth call adds a particle.
     */
    private int tickCounter;

    /**
     * Loads every UI atlas up front; a resource that fails to load is left null by loadImage, and
     * any draw that later uses it will fail.
     */
    HudRenderer(int w, int h)
    {
    	drawCount = 0;
    	spriteImages = null;
    	particles = new Vector();
    	random = new Random();
    	tickCounter = 0;
        screenWidth = w;
        screenHeight = h;

        utilImage = loadImage("/UI/1util.png");
        rectImage = loadImage("/UI/1rect.png");
        rect2Image = loadImage("/UI/2rect.png");
        fontImage = loadImage("/UI/1fnt.png");
        numImage = loadImage("/UI/num.png");
        num2Image = loadImage("/UI/num2.png");
        missImage = loadImage("/UI/miss.png");
        miss2Image = loadImage("/UI/miss2.png");
        starImage = loadImage("/UI/star.png");
        maskImage = loadImage("/UI/uimask.png");
        barImage = loadImage("/UI/bar.png");
    }
    
    /**
     * Stage 0 and stage 1 each choose a path list; stage 1 also sets a frame table. Stage 99 only
     * frees the current images. Every stage except 99 then reaches the shared load loop in the
     * default branch.
     */
    public final void loadStage(int stage)
    {
        String paths[] = new String[2];
    	loadProgress = 0;

        if (stage == 0)
        {
            paths = (new String[] {
                    "/SYS/1snd.p", "/SYS/1sp1.png", "/SYS/1sp2.png", "/SYS/dev.png"
                });
            spriteFrames = null;
            backgroundImage = null;
        }
        
        if (stage == 1)
        {
        	// 이미지 경로를 지정한다
            paths = (new String[] {
            		"/SYS/1tit1.png","/SYS/menu.png"
                });

            // All six stage-1 frames cut 80 by 20 strips, stacked every 20 pixels, from image 1
            // (the second path). Each frame's reference point equals its source corner, so it is
            // drawn with no extra offset.
            spriteFrames = null;
            
            // 스프라이트 테이블을 지정한다
            spriteFrames = (new int[][] {
                    {
                        1, 0, 0, 80, 20, 0, 0
                    }, {
                        1, 0, 20, 80, 20, 0, 20
                    }, {
                        1, 0, 40, 80, 20, 0, 40
                    }, {
                        1, 0, 60, 80, 20, 0, 60
                    }, {
                        1, 0, 80, 80, 20, 0, 80
                    }, {
                    	1, 0, 100, 80, 20,0,100
                    }
                });
            
            backgroundImage = null;
        }
        
        // Nulls each slot and then the array, then returns before the load loop, so nothing new is
        // loaded.
        if (stage == 99)
        {
            if(spriteImages != null)
            {
                for(int idx = 0; idx < spriteImages.length; idx++)
                {
                    if(spriteImages[idx] != null)
                        spriteImages[idx] = null;
                }
            }

            spriteImages = null;
            return;
        }
    
        switch(stage)
        {
        case 0:
		default:
			// Drops the old array before asking for a collection, so its images can be reclaimed
			// before the new set is decoded.
			spriteImages = null;
			System.gc();
			int i = paths.length;
			spriteImages = new Image[i];
			for(int k = 0; k < i; k++)
			{
			    spriteImages[k] = loadImage(paths[k]);
			    // Integer division loses the remainder, e.g. four images add 12 each to reach 48,
			    // so the next line pins the total at 50.
			    loadProgress += 50 / i;
			}
	
			loadProgress = 50;
		    break;
        }
    }
    
    /**
     * A non-negative value gets a 5 by 5 prefix glyph with the digits shifted 8 pixels right. A
     * negative value is passed on unchanged and shows drawNumber's minus glyph instead.
     */
    public final void drawBonus(Graphics g, int x, int y, long value)
    {
        if(value >= 0L)
        {
            drawImageRegion(g, utilImage, 58, 9, 5, 5, x, y + 2);
            drawNumber(g, x + 8, y, value);
        } else
        {
            drawNumber(g, x, y, value);
        }
    }

    /**
     * Digits are 6 by 9 cells in row 0 of utilImage at source x = digit * 6, and each one advances
     * x by 7. Zero is drawn as a single 0 glyph. For 305, divisors 100000 and 10000 give leading
     * zeros that are skipped, then 3, 0 and 5 are drawn, and x + 21 is returned.
     */
    public final int drawNumber(Graphics g, int x, int y, long value)
    {
        boolean flag = false;

        if(value == 0L)
        {
            drawImageRegion(g, utilImage, 0, 0, 6, 9, x, y);
            x += 7;
            return x;
        }
        if(value < 0L)
        {
            // Draws the minus glyph and advances 7, then carries on with the magnitude.
            drawImageRegion(g, utilImage, 35, 9, 6, 3, x, y + 3);
            x += 7;
            value = -value;
        }
        // Starting at 100000 covers at most six digits; the flag stays set after the first
        // non-zero digit, so inner zeros are still drawn.
        for(long divisor = 100000L; divisor > 0L; divisor /= 10L)
        {
            if(value / divisor > 0L)
                flag = true;

            int digit = (int)(value / divisor);
            value %= divisor;

            if(flag == true)
            {
                switch(digit)
                {
                case 0: // '\0'
                    drawImageRegion(g, utilImage, 0, 0, 6, 9, x, y);
                    break;

                case 1: // '\001'
                    drawImageRegion(g, utilImage, 6, 0, 6, 9, x, y);
                    break;

                case 2: // '\002'
                    drawImageRegion(g, utilImage, 12, 0, 6, 9, x, y);
                    break;

                case 3: // '\003'
                    drawImageRegion(g, utilImage, 18, 0, 6, 9, x, y);
                    break;

                case 4: // '\004'
                    drawImageRegion(g, utilImage, 24, 0, 6, 9, x, y);
                    break;

                case 5: // '\005'
                    drawImageRegion(g, utilImage, 30, 0, 6, 9, x, y);
                    break;

                case 6: // '\006'
                    drawImageRegion(g, utilImage, 36, 0, 6, 9, x, y);
                    break;

                case 7: // '\007'
                    drawImageRegion(g, utilImage, 42, 0, 6, 9, x, y);
                    break;

                case 8: // '\b'
                    drawImageRegion(g, utilImage, 48, 0, 6, 9, x, y);
                    break;

                case 9: // '\t'
                    drawImageRegion(g, utilImage, 54, 0, 6, 9, x, y);
                    break;
                }
                x += 7;
            }
        }

        return x;
    }

    /**
     * Draws the numerator, then a 6-pixel separator glyph at the x it returned, then the
     * denominator. It returns the x after the denominator so the caller can keep drawing.
     */
    public final int drawRatio(Graphics g, int x, int y, long numerator, long denominator)
    {
        int j = drawNumber(g, x, y, numerator);
        drawImageRegion(g, utilImage, 42, 9, 6, 5, j, y + 2);
        j += 6;
        j = drawNumber(g, j, y, denominator);
        return j;
    }
    
    /**
     * Same scheme as drawNumber, with 3 by 5 glyphs in row 9 at source x = digit * 3, a 4-pixel
     * advance and up to ten digits from the 1000000000 divisor.
     */
    public final int drawSmallNumber(Graphics g, int x, int y, long value)
    {
        boolean flag = false;

        if(value == 0L)
        {
            drawImageRegion(g, utilImage, 0, 9, 3, 5, x, y);
            x += 4;
            return x;
        }
        if(value < 0L)
        {
            drawImageRegion(g, utilImage, 35, 13, 3, 1, x, y + 2);
            x += 4;
            value = -value;
        }
        for(long divisor = 1000000000L; divisor > 0L; divisor /= 10L)
        {
            if(value / divisor > 0L)
                flag = true;

            int digit = (int)(value / divisor);
            value %= divisor;

            if(flag == true)
            {
                switch(digit)
                {
                case 0: // '\0'
                    drawImageRegion(g, utilImage, 0, 9, 3, 5, x, y);
                    break;

                case 1: // '\001'
                    drawImageRegion(g, utilImage, 3, 9, 3, 5, x, y);
                    break;

                case 2: // '\002'
                    drawImageRegion(g, utilImage, 6, 9, 3, 5, x, y);
                    break;

                case 3: // '\003'
                    drawImageRegion(g, utilImage, 9, 9, 3, 5, x, y);
                    break;

                case 4: // '\004'
                    drawImageRegion(g, utilImage, 12, 9, 3, 5, x, y);
                    break;

                case 5: // '\005'
                    drawImageRegion(g, utilImage, 15, 9, 3, 5, x, y);
                    break;

                case 6: // '\006'
                    drawImageRegion(g, utilImage, 18, 9, 3, 5, x, y);
                    break;

                case 7: // '\007'
                    drawImageRegion(g, utilImage, 21, 9, 3, 5, x, y);
                    break;

                case 8: // '\b'
                    drawImageRegion(g, utilImage, 24, 9, 3, 5, x, y);
                    break;

                case 9: // '\t'
                    drawImageRegion(g, utilImage, 27, 9, 3, 5, x, y);
                    break;
                }
                x += 4;
            }
        }

        return x;
    }
    
    /**
     * Draws with 13 by 13 glyphs from numImage when style is 1 and from num2Image for any other
     * style, at source x = digit * 13. Zero and negative values both draw a single 0 glyph and
     * return x + 13.
     */
    public final int drawNumberStyled(Graphics g, int x, int y, long value, int style)
    {
        boolean flag = false;

        if(value <= 0L)
        {
            drawImageRegion(g, style == 1 ? numImage : num2Image, 0, 0, 13, 13, x, y);
            return x + 13;
        }
        
        for(long divisor = 100000L; divisor > 0L; divisor /= 10L)
        {
            if(value / divisor > 0L)
                flag = true;

            int digit = (int)(value / divisor);
            value %= divisor;

            if(flag == true)
            {
                if (style == 1)
                	drawImageRegion(g, numImage, digit*13, 0, 13, 13, x, y);
                else
                	drawImageRegion(g, num2Image, digit*13, 0, 13, 13, x, y);
                x += 13;
            }
        }

        return x;
    }

    public final void drawArrowLeft(Graphics g, int x, int y)
    {
        drawImageRegion(g, utilImage, 60, 0, 7, 9, x, y);
    }

    public final void drawArrowRight(Graphics g, int x, int y)
    {
        drawImageRegion(g, utilImage, 67, 0, 7, 9, x, y);
    }

    public final void drawArrowDown(Graphics g, int x, int y)
    {
        drawImageRegion(g, utilImage, 137, 0, 9, 7, x, y);
    }

    public final void drawIconStart(Graphics g, int x, int y) {
    	drawImageRegion(g, utilImage, 74, 0, 12, 9, x, y);
    }
    
    public final void drawIconRetry(Graphics g, int x, int y)
    {
        drawImageRegion(g, utilImage, 125, 0, 12, 11, x, y);
    }
    
    public final void drawIconHome(Graphics g, int x, int y)
    {
        drawImageRegion(g, utilImage, 86, 0, 14, 11, x, y);
    }

    public final void drawIconClose(Graphics g, int x, int y)
    {
        drawImageRegion(g, utilImage, 100, 0, 11, 14, x, y);
    }
    
    /**
     * Returns x + 15, two pixels past the 13-pixel glyph, so the next item is spaced from it.
     */
    public final int drawIconAdvance(Graphics g, int x, int y)
    {
        drawImageRegion(g, utilImage, 63, 9, 13, 5, x, y);
        return x + 15;
    }
    
    /**
     * Tiles the track every 2 pixels between the 7-pixel end caps, then places the thumb at a
     * whole step of (h - 14) / count per index. count must not be zero. For example, h = 100,
     * count = 4 and index = 2 give 86 / 4 = 21, so the thumb sits at y + 7 + 42.
     */
    public final void drawScrollBar(Graphics g, int x, int y, int h, int index, int count)
    {
        for(int ty = y + 7; ty < y + h - 7; ty += 2)
            drawImageRegion(g, utilImage, 85, 12, 9, 2, x, ty);

        drawImageRegion(g, utilImage, 137, 0, 9, 7, x, y);
        drawImageRegion(g, utilImage, 137, 7, 9, 7, x, (y + h) - 7);
        int thumbY = y + 7 + ((h - 14) / count) * index;
        drawImageRegion(g, utilImage, 76, 9, 9, 5, x, thumbY);
    }

    /**
     * Draws the speaker glyph, then clamps volume to 0..5. Zero overlays the same 12 by 11 glyph
     * that drawIconRetry uses; otherwise it draws one 4-pixel bar per level, each 5 pixels further
     * right, starting at x + 11.
     */
    public final void drawVolume(Graphics g, int x, int y, int volume)
    {
        drawImageRegion(g, utilImage, 111, 0, 10, 14, x, y);
        if(volume < 0)
            volume = 0;
        if(volume > 5)
            volume = 5;
        if(volume == 0)
        {
            drawImageRegion(g, utilImage, 125, 0, 12, 11, x, y);
        } else
        {
            for(int j = 0; j < volume; j++)
                drawImageRegion(g, utilImage, 121, 0, 4, 14, x + 11 + j * 5, y);
        }
    }

    /**
     * row picks a 3-pixel strip of barImage at source y = row * 3. The value is capped at width,
     * drawn over a 1-pixel background column tiled across the full width.
     */
    public final void drawProgressBar(Graphics g, int x, int y, int row, int value, int width)
    {
        int srcY = row*3;
        if(value > width)
            value = width;
        for(int dx = 0; dx < width; dx++)
            drawImageRegion(g, utilImage, 55, 9, 1, 5, x + dx, y);

        
        // Fills in chunks of at most 50 pixels, so a strip of barImage only needs to be 50 wide.
        // For example, 120 draws 50 at x, 50 at x + 50 and 20 at x + 100.
        for(int end_x = x; value > 0; end_x += 50)
        {
            if(value >= 50)
                drawImageRegion(g, barImage, 0, srcY, 50, 3, end_x, y + 1);
            else
                drawImageRegion(g, barImage, 0, srcY, value, 3, end_x, y + 1);
            value -= 50;
        }

        // The end caps are drawn last so they sit on top of the fill at both edges.
        drawImageRegion(g, utilImage, 53, 9, 2, 5, x, y);
        drawImageRegion(g, utilImage, 56, 9, 2, 5, (x + width) - 2, y);
    }

    /**
     * Draws nothing for zero or negative values and caps the fill at maxWidth, in one region from
     * the strip row * 3 of barImage.
     */
    public final void drawBarFill(Graphics g, int x, int y, int row, int value, int maxWidth)
    {
        int srcY = row*3;
        if(value <= 0)
            return;
        if(value > maxWidth)
            value = maxWidth;
        drawImageRegion(g, barImage, 0, srcY, value, 3, x, y);
    }

    public final void drawFramePanel(Graphics g, int x, int y, int width, int height)
    {
        // Both sizes are rounded down to whole 20-pixel mask tiles, e.g. 130 by 75 becomes 120 by
        // 60. The border and corners then use the snapped size, not the requested one.
        int snappedHeight = (height / 20) * 20;
        int snappedWidth = (width / 20) * 20;

        for(int ty = y; ty < y + snappedHeight; ty += 20)
        {
            for(int tx = x; tx < x + snappedWidth; tx += 20)
                g.drawImage(maskImage, tx, ty, 0);

        }

        g.setColor(-3865);
        g.drawRect(x + 2, y + 2, snappedWidth - 4, snappedHeight - 4);
        g.setColor(-12177888);
        g.drawRect(x + 3, y + 3, snappedWidth - 6, snappedHeight - 6);
        g.setColor(-12177888);
        g.drawRect(x + 1, y + 1, snappedWidth - 2, snappedHeight - 2);

        // The corners come from one 9 by 9 piece of rectImage: untransformed, mirrored, rotated
        // 270 and rotated 180 in the order top-left, top-right, bottom-left, bottom-right. 0x14 is
        // TOP | LEFT anchoring.
        g.drawRegion(rectImage, 0, 0, 9, 9, 0, x, y, 0x14);
        g.drawRegion(rectImage, 0, 0, 9, 9, 2, (x + snappedWidth) - 8, y, 0x14);
        g.drawRegion(rectImage, 0, 0, 9, 9, 6, x, (y + snappedHeight) - 8, 0x14);
        g.drawRegion(rectImage, 0, 0, 9, 9, 3, (x + snappedWidth) - 8, (y + snappedHeight) - 8, 0x14);
    }

    /**
     * Graphics.drawRect covers width + 1 by height + 1 pixels, and the inner outlines shrink by 2
     * each side. The 9-pixel corners are placed at width - 8 so their far edge meets the outer
     * outline.
     */
    public final void drawColoredBox(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(0xff000000);
        g.drawRect(x, y, width, height);
        g.setColor(-1385003);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(-9875648);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.drawRegion(rectImage, 0, 0, 9, 9, 0, x, y, 0x14);
        g.drawRegion(rectImage, 0, 0, 9, 9, 2, (x + width) - 8, y, 0x14);
        g.drawRegion(rectImage, 0, 0, 9, 9, 6, x, (y + height) - 8, 0x14);
        g.drawRegion(rectImage, 0, 0, 9, 9, 3, (x + width) - 8, (y + height) - 8, 0x14);
    }

    /**
     * Same layout as drawColoredBox, but with its own outline colours and 16-pixel corners from
     * rect2Image placed 15 in from the far edges.
     */
    public final void drawFullScreenPanel(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(-13300732);
        g.drawRect(x, y, width, height);
        g.setColor(-471620);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(-13300732);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.drawRegion(rect2Image, 0, 0, 16, 16, 0, x, y, 0x14);
        g.drawRegion(rect2Image, 0, 0, 16, 16, 2, (x + width) - 15, y, 0x14);
        g.drawRegion(rect2Image, 0, 0, 16, 16, 6, x, (y + height) - 15, 0x14);
        g.drawRegion(rect2Image, 0, 0, 16, 16, 3, (x + width) - 15, (y + height) - 15, 0x14);
    }

    public final void drawBackground(Graphics g)
    {
        drawColoredBox(g, 0, 0, screenWidth, screenHeight, -9875648);
    }

    /**
     * Each id draws one or two 25 by 13 cells from column 0 of fontImage, with rows 13 pixels
     * apart. A second cell goes at x + 24, overlapping the first by one pixel. Ids with no case
     * draw nothing.
     */
    public final void drawLabel(Graphics g, int strTable, int x, int y)
    {
        switch(strTable)
        {
        default:
            break;

        case 1: // '\001'
            drawImageRegion(g, fontImage, 0, 0x1a, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 0, 25, 13, x + 24, y);
            break;

        case 2: // '\002'
            drawImageRegion(g, fontImage, 0, 0x0d, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 0, 25, 13, x + 24, y);
            break;

        case 4: // '\004'
            drawImageRegion(g, fontImage, 0, 0, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 0x8f, 25, 13, x + 24, y);
            break;

        case 5: // '\005'
            drawImageRegion(g, fontImage, 0, 0, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 0x27, 25, 13, x + 24, y);
            break;

        case 6: // '\006'
            drawImageRegion(g, fontImage, 0, 0x34, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 0, 25, 13, x + 24, y);
            break;

        case 7: // '\007'
            drawImageRegion(g, fontImage, 0, 0x41, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 0, 25, 13, x + 24, y);
            break;

        case 8: // '\b'
            drawImageRegion(g, fontImage, 0, 0x4e, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 0, 25, 13, x + 24, y);
            break;

        case 9: // '\t'
            drawImageRegion(g, fontImage, 0, 0x5b, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 0, 25, 13, x + 24, y);
            break;

        case 10: // '\n'
            drawImageRegion(g, fontImage, 0, 0x68, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 0, 25, 13, x + 24, y);
            break;

        case 11: // '\013'
            drawImageRegion(g, fontImage, 0, 0x75, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 0, 25, 13, x + 24, y);
            break;

        case 12: // '\f'
            drawImageRegion(g, fontImage, 0, 0x68, 25, 13, x, y);
            drawImageRegion(g, fontImage, 0, 130, 25, 13, x + 24, y);
            break;

        case 14: // '\016'
            drawImageRegion(g, fontImage, 0, 156, 25, 13, x, y);
            break;

        case 15: // '\017'
            drawImageRegion(g, fontImage, 0, 169, 25, 13, x, y);
            break;

        case 16: // '\020'
            drawImageRegion(g, fontImage, 0, 0x5b, 25, 13, x, y);
            break;

        case 17: // '\021'
            drawImageRegion(g, fontImage, 0, 182, 25, 13, x, y);
            break;

        case 18: // '\022'
            drawImageRegion(g, fontImage, 0, 195, 25, 13, x, y);
            break;

        case 19: // '\023'
            drawImageRegion(g, fontImage, 0, 208, 25, 13, x, y);
            break;
        }
    }

    /**
     * Draws a fixed 170 by 40 area at x, y: a fill and three nested outlines.
     */
    public static void drawSmallPanel(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, 170, 40);
        g.setColor(-11984384);
        g.drawRect(x, y, 170, 40);
        g.setColor(-9564);
        g.drawRect(x + 1, y + 1, 168, 38);
        g.setColor(-11984384);
        g.drawRect(x + 2, y + 2, 166, 36);
    }

    /**
     * Draws a 40 by 20 box with the label inset 8 right and 4 down.
     */
    private void drawButton(Graphics g, int x, int y, int labelId, int mode)
    {
        drawColoredBox(g, x, y, 40, 20, -9875648);
        drawLabel(g, labelId, x + 8, y + 0x04);
        drawCount++;
    }

    /**
     * The bar always starts at x = 0. Layout 1 centres one button with label 15 on the screen.
     * Layout 2 puts label 15 at x = 10 and label 16 at width - 50. Both rows sit 25 pixels above
     * the bar's bottom, and any other layout draws only the bar.
     */
    public final void drawBottomButtons(Graphics g, int x, int y, int width, int height, int layout)
    {
        drawColoredBox(g, 0, y, width, height, -13819622);
        if(layout == 1)
            drawButton(g, (screenWidth - 40) / 2, (y + height) - 25, 15, 0);
        if(layout == 2)
        {
            drawButton(g, 10, (y + height) - 25, 15, 0);
            drawButton(g, width + 0 - 50, (y + height) - 25, 16, 0);
        }
    }

    /**
     * Paths ending in "p" are read as a stream whose first 5 bytes are skipped before the rest is
     * decoded. Other paths go straight to Image.createImage. Either way, a failure is swallowed
     * and null is returned.
     */
    public static Image loadImage(String path)
    {
        Image img = null;
        if (path.endsWith("p"))
        {
            try
            {
                // Uses the String class only to reach getResourceAsStream; the leading slash makes
                // the path absolute from the resource root.
                InputStream is = "0".getClass().getResourceAsStream(path);
                is.skip(5L);
                // The finally closes the stream even when decoding throws.
                try { img = Image.createImage(is); } finally { is.close(); }
            }
            catch (Exception e) {}
        } else
        {
            try
            {
                img = Image.createImage(path);
            }
            catch (IOException e) {}
        }
        return img;
    }

    /**
     * Draws the whole image at index with TOP | LEFT anchoring (20); that slot must have been
     * loaded by loadStage.
     */
    private void drawSprite(Graphics g, int index, int x, int y, int flags)
    {
        int width = spriteImages[index].getWidth();
        int height = spriteImages[index].getHeight();
        g.drawRegion(spriteImages[index], 0, 0, width, height, 0, x, y, 20);
    }

    /**
     * Centres the image on both axes using the static screen size.
     */
    public final void drawCenteredSprite(Graphics g, int index)
    {
        int x = (screenWidth - spriteImages[index].getWidth()) / 2;
        int y = (screenHeight - spriteImages[index].getHeight()) / 2;
        drawSprite(g, index, x, y, 0);
    }

    /**
     * Centred horizontally and drawn flush with the top edge.
     */
    public final void drawTopCenteredSprite(Graphics g, int index, int offset)
    {
        int x = (screenWidth - spriteImages[index].getWidth()) / 2;
        drawSprite(g, index, x, 0, 0);
    }

    /**
     * Centres the frame's width horizontally at fixed y = 280, shifted by the reference point
     * minus the source corner. For stage-1 frame 2, source (0, 40) and reference (0, 40) give no
     * shift.
     */
    public final void drawSpriteFrame(Graphics g, int frame, int offset)
    {
        int x = (screenWidth - spriteFrames[frame][3]) / 2;
        int y = 280;
        g.drawRegion(spriteImages[spriteFrames[frame][0]], spriteFrames[frame][1], spriteFrames[frame][2], spriteFrames[frame][3], spriteFrames[frame][4], 0, x - (spriteFrames[frame][5] - spriteFrames[frame][1]), y - (spriteFrames[frame][6] - spriteFrames[frame][2]), 0x14);
    }

    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        g.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0x14);
    }

    /**
     * Spawns on the 14th, 29th, 44th call and so on. The start is x in 0..199 and y in 200..319,
     * since Math.abs of a remainder of 200 or 120 stays below that bound.
     */
    public final void spawnParticle()
    {
        tickCounter++;
        if(tickCounter % 15 != 14)
            return;
        int sx = Math.abs(random.nextInt() % 200);
        int sy = 200 + Math.abs(random.nextInt() % 120);
        Particle particle = new Particle(this, sx, sy);
        particles.addElement(particle);
    }

    /**
     * Draws each particle with the star image; drawAndMove is given the Graphics and starImage on
     * every frame.
     */
    public final void drawParticles(Graphics g)
    {
        for(int i = 0; i < particles.size(); i++)
        {
            Particle particle;
            particle = (Particle)particles.elementAt(i);
            particle.drawAndMove(g, starImage);
        }

    }
}
