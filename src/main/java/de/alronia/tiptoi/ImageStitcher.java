/*
 * Collects the oid-*.png files of one directory, skipping any whose name contains "table", and
 * lays them out as a labelled grid on 1-bit black-and-white pages. The pages are written into that
 * directory as stitched.png, then stitched-2.png and so on. main checks the argument and the
 * directory, then passes the matching files to createAndWriteImage. That method reuses one page
 * image and one Graphics2D, clearing the page after each write. Tiles are placed in the order
 * listFiles returns them, which is not guaranteed to be sorted.
 */
package de.alronia.tiptoi;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageStitcher {
    private static final String IMAGE_FILENAME_SUFFIX = ".png";
    private static final String IMAGE_FILENAME_PREFIX = "oid-";

    private static final int PAGE_WIDTH = 10000;
    private static final int PAGE_HEIGHT = 14000;
    private static final int TILE_WIDTH = 1200;
    private static final int TILE_HEIGHT = 1200;
    // ten rows of four tiles fill a page
    private static final int TILES_PER_PAGE = 40;

    /**
     * Exactly one argument, the image directory, is accepted; any other count prints the usage and
     * returns.
     */
    public static void main(String[] args) throws IOException {
        if(args == null || args.length == 0) {
            System.out.println("Usage: ImageStitcher PathToImageDir");
            return;
        }
        if(args.length != 1) {
            System.out.println("Usage: ImageStitcher PathToImageDir");
            return;
        }
        File dir = new File(args[0]);
        if(! dir.exists() || ! dir.isDirectory()) {
            System.out.println("Error: " + dir.getAbsolutePath() + " is not a directory!");
            return;
        }
        File[] imageFiles = dir.listFiles(
                new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        // The "table" check runs first, so a name such as oid-table.png is
                        // rejected even though it matches the prefix and suffix.
                        if(pathname.getName().contains("table")) return false;
                        if(pathname.getName().startsWith(IMAGE_FILENAME_PREFIX) && pathname.getName().endsWith(IMAGE_FILENAME_SUFFIX)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
        );
        // listFiles returns null when the directory cannot be read.
        if(imageFiles == null || imageFiles.length == 0) {
            System.out.println("Error: Could not find images with name " + IMAGE_FILENAME_PREFIX + "*" + IMAGE_FILENAME_SUFFIX);
            return;
        }
        createAndWriteImage(dir, imageFiles);
    }

    private static void createAndWriteImage(File dir, File[] imageFiles) throws IOException {
        // TYPE_BYTE_BINARY stores one bit per pixel, so everything drawn ends up pure black or
        // white.
        BufferedImage page = new BufferedImage(PAGE_WIDTH, PAGE_HEIGHT,
                BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g2 = page.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0,0, PAGE_WIDTH, PAGE_HEIGHT);

        g2.setFont(new Font("SansSerif", Font.PLAIN, 60));
        g2.setColor(Color.BLACK);

        File outputfile = new File(dir, "stitched.png");
        for(int i=0; i<imageFiles.length;i++) {
            // A full page is written out, and the next tiles go onto a new page, stitched-2.png on.
            if(i > 0 && i % TILES_PER_PAGE == 0) {
                ImageIO.write(page, "png", outputfile);
                // The page number is derived from the index: at i=80 this gives 80/40+1=3, so the
                // file is stitched-3.png.
                outputfile = new File(dir, "stitched-" + (i / TILES_PER_PAGE + 1) + ".png");
                g2.setColor(Color.WHITE);
                g2.fillRect(0,0, PAGE_WIDTH, PAGE_HEIGHT);
                g2.setColor(Color.BLACK);
            }
            // The slot within the page gives the row and column: i=45 is slot 5, so y=1 and x=1. x
            // can use i directly because 40 is a multiple of 4.
            int y = (i % TILES_PER_PAGE) / 4;
            int x = i % 4;
            File imageFile = imageFiles[i];
            BufferedImage img = ImageIO.read(imageFile);
            System.out.println("Working on " + imageFile.getAbsolutePath() + "...");
            // A file that cannot be decoded is skipped, but its grid slot stays blank.
            if (img == null) {
                System.out.println("Error: Could not read image " + imageFile.getAbsolutePath() + "!");
                continue;
            }
            // Cells are 2000 wide and 1400 tall. For x=3, y=9 this gives px=6200 and py=12800, so
            // the tile reaches 7400 across and 14000 down, the page edge.
            int px = 200 + (x*2000);
            int py = 200 + (y*1400);
            g2.drawString(imageFile.getName(), px, py-100);
            // draw the tile four times, shifted by one pixel, to thicken it
            g2.drawImage(img, px, py, px+TILE_WIDTH, py+TILE_HEIGHT, 0, 0, TILE_WIDTH, TILE_HEIGHT, null);
            // Each copy takes the source rectangle 0..1200 at 1:1 scale, so only the top-left
            // 1200x1200 of a tile is drawn.
            g2.drawImage(img, px+1, py, px+1+TILE_WIDTH, py+TILE_HEIGHT, 0, 0, TILE_WIDTH, TILE_HEIGHT, null);
            g2.drawImage(img, px, py+1, px+TILE_WIDTH, py+1+TILE_HEIGHT, 0, 0, TILE_WIDTH, TILE_HEIGHT, null);
            g2.drawImage(img, px+1, py+1, px+1+TILE_WIDTH, py+1+TILE_HEIGHT, 0, 0, TILE_WIDTH, TILE_HEIGHT, null);
            img = null;
        }
        // The last page is written even if it is only partly filled.
        ImageIO.write(page, "png", outputfile);
    }
}
