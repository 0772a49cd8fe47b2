import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Queues the drawing calls made during paint; BilliardCanvas.flushSprites sorts the queue and
 * draws it, lowest layer first. Also holds the fixed-point trigonometry on whole degrees.
 */
public final class SpriteRenderer {

    static final byte KIND_IMAGE = 0;
    static final byte KIND_RECT = 1;
    static final byte KIND_ARC = 2;
    static final byte KIND_LINE = 3;
    static final byte KIND_STRING = 4;

    /**
     * A command is {kind, layer, x, y, a, b, c, d, anchor, colour or image id, fill or trans}.
     * Images use a, b, c, d as the source part sx, sy, w, h; rectangles and arcs as w, h and the
     * two angles; lines as x2, y2; a string keeps its index into texts in a.
     */
    static int[][] queue = new int[256][];
    static int queueSize = 0;
    static String[] texts = new String[256];

    static Hashtable images = new Hashtable();

    /**
     * Indexed by the trans byte: bit 0 mirrors left-right, bit 1 flips top-bottom.
     */
    static final int[] transforms = new int[] {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180
    };

    static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/img/" + id + ".png");
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException("missing image /img/" + id + ".png");
            }
            images.put(key, image);
        }
        return image;
    }

    public static void releaseImage(int id) {
        images.remove(new Integer(id));
    }

    public static void resetImages(int[] keep) {
        Hashtable kept = new Hashtable();
        for (int i = 0; i < keep.length; i++) {
            Object image = images.get(new Integer(keep[i]));
            if (image != null) {
                kept.put(new Integer(keep[i]), image);
            }
        }
        images = kept;
    }

    private static void add(int kind, int layer, int x, int y, int a, int b, int c, int d, int anchor, int value, int flag) {
        if (queueSize == queue.length) {
            int[][] grownQueue = new int[queueSize * 2][];
            System.arraycopy(queue, 0, grownQueue, 0, queueSize);
            queue = grownQueue;
            String[] grownTexts = new String[queueSize * 2];
            System.arraycopy(texts, 0, grownTexts, 0, queueSize);
            texts = grownTexts;
        }
        queue[queueSize++] = new int[] {kind, layer, x, y, a, b, c, d, anchor, value, flag};
    }

    public static void drawImage(int id, int x, int y, int anchor, byte trans, int layer) {
        Image image = getImage(id);
        drawClip(id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, trans, layer);
    }

    public static void drawRegion(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte trans, int layer) {
        drawClip(id, x, y, sx, sy, w, h, anchor, trans, layer);
    }

    public static void drawRegion(int id, int x, int y, byte[] rect, int anchor, byte trans, int layer) {
        drawClip(id, x, y, rect, anchor, trans, layer);
    }

    public static void drawArea(int id, int x, int y, int[] rect, int anchor, byte trans, int layer) {
        drawClip(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, trans, layer);
    }

    public static void drawClip(int id, int x, int y, byte[] rect, int anchor, byte trans, int layer) {
        drawClip(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, trans, layer);
    }

    public static void drawClip(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte trans, int layer) {
        getImage(id);
        add(KIND_IMAGE, layer, x, y, sx, sy, w, h, anchor, id, trans);
    }

    public static void drawShape(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int layer) {
        add(kind, layer, x, y, w, h, 0, 0, anchor, color, fill ? 1 : 0);
    }

    public static void drawArc(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, int anchor, int color, int layer) {
        add(kind, layer, x, y, w, h, startAngle, arcAngle, anchor, color, fill ? 1 : 0);
    }

    public static void drawLine(byte kind, int x1, int y1, int x2, int y2, int anchor, int color, int layer) {
        add(kind, layer, x1, y1, x2, y2, 0, 0, anchor, color, 0);
    }

    public static void drawString(byte kind, String text, int x, int y, int anchor, int color, int layer) {
        add(kind, layer, x, y, queueSize, 0, 0, 0, anchor, color, 0);
        texts[queueSize - 1] = text;
    }

    public static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, BilliardCanvas.SCREEN_WIDTH, BilliardCanvas.SCREEN_HEIGHT);
    }

    /**
     * Puts the topmost command first: higher layer first, and within a layer the later-queued
     * first. Reversing gives the second order, and the stable insertion sort by layer keeps it.
     */
    public static void sortQueue() {
        for (int i = 0, j = queueSize - 1; i < j; i++, j--) {
            int[] swap = queue[i];
            queue[i] = queue[j];
            queue[j] = swap;
        }
        for (int i = 1; i < queueSize; i++) {
            int[] command = queue[i];
            int j = i - 1;
            while (j >= 0 && queue[j][1] < command[1]) {
                queue[j + 1] = queue[j];
                j--;
            }
            queue[j + 1] = command;
        }
    }

    /**
     * Moves the top-left corner of a w by h box from the anchor point (x, y).
     */
    private static int anchorX(int x, int w, int anchor) {
        return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    public static void drawCommand(Graphics g, int[] c) {
        switch (c[0]) {
            case KIND_IMAGE: {
                Image image = getImage(c[9]);
                // Only the part of the window (sx, sy, w, h) that lies inside the image is drawn,
                // at the place that part takes in the window once mirrored or flipped.
                int px = Math.max(c[4], 0);
                int py = Math.max(c[5], 0);
                int pw = Math.min(c[4] + c[6], image.getWidth()) - px;
                int ph = Math.min(c[5] + c[7], image.getHeight()) - py;
                if (pw > 0 && ph > 0) {
                    int x = anchorX(c[2], c[6], c[8]) + ((c[10] & 1) != 0 ? c[4] + c[6] - px - pw : px - c[4]);
                    int y = anchorY(c[3], c[7], c[8]) + ((c[10] & 2) != 0 ? c[5] + c[7] - py - ph : py - c[5]);
                    g.drawRegion(image, px, py, pw, ph, transforms[c[10] & 3], x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case KIND_RECT:
                g.setColor(c[9]);
                if (c[10] != 0) {
                    g.fillRect(anchorX(c[2], c[4], c[8]), anchorY(c[3], c[5], c[8]), c[4], c[5]);
                } else {
                    g.drawRect(anchorX(c[2], c[4], c[8]), anchorY(c[3], c[5], c[8]), c[4], c[5]);
                }
                break;
            case KIND_ARC:
                g.setColor(c[9]);
                if (c[10] != 0) {
                    g.fillArc(anchorX(c[2], c[4], c[8]), anchorY(c[3], c[5], c[8]), c[4], c[5], c[6], c[7]);
                } else {
                    g.drawArc(anchorX(c[2], c[4], c[8]), anchorY(c[3], c[5], c[8]), c[4], c[5], c[6], c[7]);
                }
                break;
            case KIND_LINE:
                g.setColor(c[9]);
                g.drawLine(c[2], c[3], c[4], c[5]);
                break;
            case KIND_STRING:
                g.setColor(c[9]);
                g.drawString(texts[c[4]], c[2], c[3], c[8]);
                break;
        }
    }

    /**
     * sin and cos of whole degrees, times 65536; any int is taken modulo 360.
     */
    public static int sin(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees % 360)) * 65536 + 0.5);
    }

    public static int cos(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees % 360)) * 65536 + 0.5);
    }

    /**
     * The whole degree 0..359 whose (cos, sin) points along (dx, dy); y grows downwards, so
     * atan2(0, -1) is 270.
     */
    public static int atan2(int dx, int dy) {
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        // ax * sin(a) - ay * cos(a) rises with a over 0..90 and crosses zero at the true angle.
        int low = 0;
        int high = 90;
        while (low < high) {
            int middle = (low + high) / 2;
            if (ax * sin(middle) >= ay * cos(middle)) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        if (low > 0 && Math.abs(ax * sin(low - 1) - ay * cos(low - 1)) < Math.abs(ax * sin(low) - ay * cos(low))) {
            low--;
        }
        int angle = dx >= 0 ? (dy >= 0 ? low : 360 - low) : (dy >= 0 ? 180 - low : 180 + low);
        return angle % 360;
    }

    public static int sqrt(int n) {
        return n <= 0 ? 0 : (int) Math.sqrt(n);
    }
}
