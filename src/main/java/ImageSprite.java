/*
 * Holds a rectangle of a shared Image and draws it on screen, either unmirrored and clipped to the
 * visible part, or mirrored. A sprite is built from a named image, or as a sub-rectangle of
 * another sprite whose Image it reuses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 用于加载图片或裁切图片区域并执行绘制。
public final class ImageSprite {
    public int srcX;

    public int srcY;

    public int width;

    public int height;

    public Image image;

    public ImageSprite(String s) {
        image = MainMidlet.loadImage(s);
    }

    /**
     * Copies the rectangle and shares the source sprite's Image, so the source must already hold
     * its image.
     */
    public ImageSprite(int srcX, int srcY, int width, int height, ImageSprite source) {
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
        image = source.image;
    }

    public final void draw(Graphics g, int x, int y, int trans) {
        drawFrame(g, x, y, trans, width);
    }

    /**
     * Trans 0 draws unmirrored through a clip, and trans 1 draws mirrored with drawRegion on
     * Display2.graphics using the field width; any other value draws nothing. Only trans 0 uses
     * the width argument.
     */
    public final void drawFrame(Graphics g, int x, int y, int trans, int width) {
        int srcX = this.srcX;
        int srcY = this.srcY;
        switch (trans) {
            default:
                break;
            case 0: {
                // The image origin is computed before x and y are clamped, so clipping never
                // shifts the picture. With x = -5 and width 20, the clip becomes 15 pixels wide
                // from x = 0 while the image stays in place.
                int tx = x - srcX;
                int ty = y - srcY;
                int drawWidth = width;
                int drawHeight = height;
                if (x < 0) {
                    drawWidth = width + x;
                    x = 0;
                }
                if (x + drawWidth >= Display2.width) {
                    drawWidth = Display2.width - x;
                }
                if (drawWidth <= 0) {
                    return;
                } else {
                    if (y < 0) {
                        drawHeight = height + y;
                        y = 0;
                    }
                    if (y + drawHeight >= Display2.height) {
                        drawHeight = Display2.height - y;
                    }
                    if (drawHeight <= 0) {
                        return;
                    } else {
                        g.setClip(x, y, drawWidth, drawHeight);
                        g.drawImage(image, tx, ty, 0);
                        // Resets the clip to the whole screen so it does not carry into later
                        // drawing on g.
                        g.setClip(0, 0, Display2.width, Display2.height);
                        return;
                    }
                }
            }
            case 1:
                Display2.graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
                break;
        }
    }
}
