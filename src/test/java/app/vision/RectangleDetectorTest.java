/*
 * Checks RectangleDetector on synthetic BitMatrix images. A filled block gives four corners near
 * its edges, and a blank matrix throws NotFoundException.
 */
package app.vision;

import static org.junit.Assert.assertEquals;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class RectangleDetectorTest {
    @Test
    public void findsCornersOfBlackRectangle() throws Exception {
        BitMatrix image = new BitMatrix(100, 80);
        // setRegion takes left, top, width and height, so 40 by 30 set pixels start at (30, 25).
        image.setRegion(30, 25, 40, 30);
        ResultPoint[] corners = new RectangleDetector(image).detect();
        // Black pixels span x 30..69 and y 25..54; order is top left, bottom left, top right, bottom right.
        float[][] expected = {{30, 25}, {30, 54}, {69, 25}, {69, 54}};
        for (int i = 0; i < 4; i++) {
            // The 1.5 pixel tolerance allows a corner found on either side of an edge.
            assertEquals(expected[i][0], corners[i].getX(), 1.5f);
            assertEquals(expected[i][1], corners[i].getY(), 1.5f);
        }
    }

    @Test(expected = NotFoundException.class)
    public void allWhiteImageHasNoRectangle() throws Exception {
        // No bit is set.
        new RectangleDetector(new BitMatrix(100, 80)).detect();
    }
}
