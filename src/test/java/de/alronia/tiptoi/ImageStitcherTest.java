/*
 * Tests the ImageStitcher command-line tool. Each test fills a temporary folder with PNG tiles,
 * runs main with standard output captured, and reads back the pages it writes. Every test tile is
 * transparent apart from one black pixel. The checks therefore look for black pixels inside fixed
 * slot regions of a 10000 by 14000 page, and search the captured text for the expected errors.
 */
package de.alronia.tiptoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageStitcherTest {
    private static final int BLACK = 0xFF000000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Swaps System.out for an in-memory buffer only while main runs, and restores it in finally so
     * a throwing main cannot leave later output captured; returns all printed text.
     */
    private static String run(String... args) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            ImageStitcher.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    // a transparent tile with one opaque black pixel at (10, 10)
    private void tile(String name) throws IOException {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(10, 10, BLACK);
        ImageIO.write(img, "png", new File(tmp.getRoot(), name));
    }

    /**
     * Returns true at the first pixel in the w by h rectangle at (x, y) that equals opaque black
     * exactly.
     */
    private static boolean inked(BufferedImage page, int x, int y, int w, int h) {
        for(int j=y; j<y+h; j++) {
            for(int i=x; i<x+w; i++) {
                if(page.getRGB(i, j) == BLACK) return true;
            }
        }
        return false;
    }

    // the label above the tile, or the tile itself, of slot i
    private static boolean slotInked(BufferedImage page, int i) {
        // Slots lie four to a row, 2000 px apart across and 1400 px down. For example, slot 5 is
        // column 1, row 1, so its tile starts at (2200, 1600) and the checked region covers y 1400
        // to 2800, including the 200 px label band.
        int px = 200 + (i % 4) * 2000;
        int py = 200 + (i / 4) * 1400;
        return inked(page, px, py - 200, 1200, 1400);
    }

    @Test
    public void stitchesReadableTilesOntoOnePage() throws IOException {
        tile("oid-1.png");
        tile("oid-2.png");
        tile("oid-table.png");
        tile("other.png");
        File broken = tmp.newFile("oid-broken.png");
        Files.writeString(broken.toPath(), "not an image");

        String out = run(tmp.getRoot().getPath());

        assertTrue(out.contains("Error: Could not read image " + broken.getAbsolutePath() + "!"));
        BufferedImage page = ImageIO.read(new File(tmp.getRoot(), "stitched.png"));
        assertEquals(10000, page.getWidth());
        assertEquals(14000, page.getHeight());
        // A pixel size of one bit means the page is stored as pure black and white.
        assertEquals(1, page.getColorModel().getPixelSize());
        // the files are worked on in slot order, which the folder listing sets
        int brokenSlot = Arrays.asList(out.split("\\R")).indexOf("Working on " + broken.getAbsolutePath() + "...");
        for(int i=0; i<3; i++) {
            int px = 200 + i * 2000;
            assertEquals(i != brokenSlot, slotInked(page, i));
            if(i == brokenSlot) continue;
            assertTrue(inked(page, px, 0, 1200, 200));
            // The tile's pixel at (10, 10) appears as a 2 by 2 block at (px + 10, 210) to (px +
            // 11, 211), so tiles are drawn at double scale.
            assertEquals(BLACK, page.getRGB(px + 10, 210));
            assertEquals(BLACK, page.getRGB(px + 11, 210));
            assertEquals(BLACK, page.getRGB(px + 10, 211));
            assertEquals(BLACK, page.getRGB(px + 11, 211));
            // Below the block, the rest of the tile region stays blank.
            assertFalse(inked(page, px, 212, 1200, 1188));
        }
        // Slots 3 and 4 stay empty because oid-table.png and other.png are skipped.
        assertFalse(slotInked(page, 3));
        assertFalse(slotInked(page, 4));
    }

    @Test
    public void putsTilesBeyondFortyOnANewPage() throws IOException {
        // Forty-one tiles fill all 40 slots of the first page and put the last tile in slot 0 of
        // stitched-2.png.
        for(int i=0; i<41; i++) tile("oid-" + i + ".png");

        run(tmp.getRoot().getPath());

        assertTrue(slotInked(ImageIO.read(new File(tmp.getRoot(), "stitched.png")), 39));
        BufferedImage page = ImageIO.read(new File(tmp.getRoot(), "stitched-2.png"));
        assertTrue(slotInked(page, 0));
        assertFalse(slotInked(page, 1));
    }

    @Test
    public void refusesWrongCalls() throws IOException {
        String usage = "Usage: ImageStitcher PathToImageDir";
        // Both no argument and two arguments print the usage line.
        assertTrue(run().contains(usage));
        assertTrue(run("a", "b").contains(usage));

        File file = tmp.newFile("oid-a.png");
        assertTrue(run(file.getPath()).contains("Error: " + file.getAbsolutePath() + " is not a directory!"));

        File dir = tmp.newFolder("dir");
        tmp.newFile("dir/oid-table.png");
        tmp.newFile("dir/other.png");
        // With only oid-table.png and other.png in the folder, no images match, and no page is
        // written.
        assertTrue(run(dir.getPath()).contains("Error: Could not find images with name oid-*.png"));
        assertFalse(new File(dir, "stitched.png").exists());
    }
}
