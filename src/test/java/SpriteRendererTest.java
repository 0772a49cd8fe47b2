/*
 * Checks that queued SpriteRenderer drawing commands reach Play.screen in layer order and then in
 * queue order, that trans bits mirror and flip images, including through a clip window, and that
 * the fixed-point angle and square-root helpers give the expected values.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** What the queue draws on the screen, and the fixed-point maths. */
public class SpriteRendererTest {

    @Before
    public void start() {
        Play.fresh();
        // A screen that queues nothing of its own.
        BilliardCanvas.setState(BilliardCanvas.STATE_BLANK);
    }

    /**
     * Reads a single pixel and masks off the alpha byte, so tests compare plain 0xRRGGBB values.
     */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Play.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static void box(int x, int y, int size, int color, int layer) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the square's top-left corner.
        SpriteRenderer.drawShape((byte) 1, x, y, size, size, true, 20, color, layer);
    }

    @Test
    public void higherLayersAndLaterCommandsDrawOnTop() {
        // The 300 one-pixel boxes push the later commands deep into the queue before the frame is
        // drawn.
        for (int i = 0; i < 300; i++) {
            box(100, 100, 1, 0, 0);
        }
        box(0, 0, 20, 0xFF0000, 2);
        box(0, 0, 40, 0x0000FF, 1);
        box(10, 10, 20, 0x00FF00, 2);
        Play.frames(1);
        // Red on layer 2 beats blue on layer 1 even though blue was queued later; green beats red
        // on the same layer by coming later.
        assertEquals(0xFF0000, pixel(5, 5));
        assertEquals(0x00FF00, pixel(15, 15));
        assertEquals(0x0000FF, pixel(35, 35));
        // Drawing a frame empties the queue.
        assertEquals(0, SpriteRenderer.queueSize);
    }

    @Test
    public void transBitsMirrorAndFlipAlsoThroughAClipWindow() {
        // Column i % 2 and row i / 2 give red top-left, green top-right, blue bottom-left and
        // white bottom-right.
        Image tile = Image.createImage(2, 2);
        Graphics g = tile.getGraphics();
        int[] colors = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
        for (int i = 0; i < 4; i++) {
            g.setColor(colors[i]);
            g.fillRect(i % 2, i / 2, 1, 1);
        }
        SpriteRenderer.images.put(new Integer(200), tile);
        // The black backdrop on layer -1 makes any pixel no image covers read as 0.
        box(0, 0, 100, 0, -1);
        for (int trans = 0; trans < 4; trans++) {
            SpriteRenderer.drawImage(200, trans * 10, 0, 20, (byte) trans, 0);
        }
        // The window reaches three pixels left of the image; mirrored, the image sits at its left.
        SpriteRenderer.drawClip(200, 50, 0, -3, 0, 6, 2, 20, (byte) 0, 0);
        SpriteRenderer.drawClip(200, 50, 10, -3, 0, 6, 2, 20, (byte) 1, 0);
        Play.frames(1);
        for (int trans = 0; trans < 4; trans++) {
            // Trans 0 shows red top-left, 1 green (mirrored), 2 blue (flipped) and 3 white (both).
            assertEquals(colors[trans], pixel(trans * 10, 0));
            assertEquals(colors[3 - trans], pixel(trans * 10 + 1, 1));
        }
        // Unmirrored, the six-pixel window puts the image at 53 to 54; mirrored, it sits at 51 to
        // 52, green then red.
        assertEquals(0, pixel(52, 0));
        assertEquals(0xFF0000, pixel(53, 0));
        assertEquals(0x00FF00, pixel(51, 10));
        assertEquals(0xFF0000, pixel(52, 10));
        assertEquals(0, pixel(53, 10));
    }

    @Test
    public void trigonometryOnWholeDegreesOfAnySign() {
        // Results are 16.16 fixed point with 65536 as 1.0, and angles wrap by 360, so -690 becomes
        // 30.
        assertEquals(65536, SpriteRenderer.cos(0));
        assertEquals(-65536, SpriteRenderer.sin(270));
        assertEquals(-65536, SpriteRenderer.sin(-90));
        assertEquals(65536, SpriteRenderer.sin(450));
        assertEquals(32768, SpriteRenderer.cos(-300));
        assertEquals(SpriteRenderer.sin(30), SpriteRenderer.sin(-690));
        // X comes first: (0, -5) points down the negative y axis, giving 270.
        assertEquals(270, SpriteRenderer.atan2(0, -5));
        assertEquals(180, SpriteRenderer.atan2(-5, 0));
        assertEquals(45, SpriteRenderer.atan2(3, 3));
        assertEquals(135, SpriteRenderer.atan2(-3, 3));
        assertEquals(225, SpriteRenderer.atan2(-3, -3));
        assertEquals(315, SpriteRenderer.atan2(3, -3));
        assertEquals(30, SpriteRenderer.atan2(1000, 577));
        // Results round down, so one less than 1100 squared gives 1099, and negatives give 0.
        assertEquals(1100, SpriteRenderer.sqrt(1210000));
        assertEquals(1099, SpriteRenderer.sqrt(1209999));
        assertEquals(0, SpriteRenderer.sqrt(-4));
    }
}
