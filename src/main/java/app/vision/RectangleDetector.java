/*
 * Finds the corners of a black region in a black/white BitMatrix. Starting from a small box around
 * a given point, detect pushes each side outward while its border line contains black, and repeats
 * passes until a full pass moves no side for black. It then walks short diagonals in from each
 * corner of that box to pick the nearest black pixel, and shifts those four points by one pixel
 * before returning them. A side that reaches the image edge, a search that never meets black, or a
 * corner search that finds nothing ends in NotFoundException.
 */
package app.vision;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.common.detector.MathUtils;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

/**
 * RectangleDetector 從起始範圍向外擴展，尋找被白色包圍的黑色區域，並回傳其四個角。
 */
public final class RectangleDetector {
  /**
   * Holds the starting box, inclusive on all sides; detect copies these values into locals, so the
   * same object can run detection again.
   */
  private final BitMatrix image;
  private final int left;
  private final int right;
  private final int top;
  private final int bottom;
  private final int height;
  private final int width;

  /**
   * @param image black/white 影像 檢測
   * @throws NotFoundException if 初始搜尋範圍超出影像
   */
  public RectangleDetector(BitMatrix image) throws NotFoundException {
    // Defaults to a 10-pixel starting box centred on (getWidth()/2, getHeight()/2), the same values stored as
    // width and height.
    this(image, 10, image.getWidth()/2, image.getHeight()/2);
  }

  /**
   * @param image 要检测的黑白图像
   * @param initSize 初始搜尋範圍的邊長
   * @param startX 矩形范围内的任意 x 值
   * @param startY 矩形范围内的任意 y 值
   * @throws NotFoundException if 初始搜尋範圍超出影像
   */
  public RectangleDetector(BitMatrix image, int initSize, int startX, int startY) throws NotFoundException {
    this.image = image;
    this.height = image.getHeight();
    this.width = image.getWidth();
    // Integer halving: initSize 10 at (50,40) gives left 45, right 55, top 35, bottom 45, and an
    // odd size such as 11 gives the same box.
    int halfsize = initSize / 2;
    this.left = startX - halfsize;
    this.right = startX + halfsize;
    this.top = startY - halfsize;
    this.bottom = startY + halfsize;

    // The whole starting box must lie inside the image: a start of (3,40) with initSize 10 gives
    // left -2 and throws.
    if (this.top < 0 || this.left < 0 || this.bottom >= height || this.right >= width) {
      throw NotFoundException.getNotFoundInstance();
    }
  }

  /**
   * Takes the corners as br, bl, tr, tl but returns them as tl, bl, tr, br. Every coordinate moves
   * by one pixel, and the signs depend on whether the bottom-right x lies left of the image's
   * horizontal centre: with width 100, a brX of 40 takes the first set of shifts and a brX of 60
   * the second.
   */
  private ResultPoint[] expandCorners(
    ResultPoint br,
    ResultPoint bl,
    ResultPoint tr,
    ResultPoint tl
  ) {
    float brX = br.getX();
    float brY = br.getY();
    float blX = bl.getX();
    float blY = bl.getY();
    float trX = tr.getX();
    float trY = tr.getY();
    float tlX = tl.getX();
    float tlY = tl.getY();

    if (brX < (float)this.width/2) {
      return new ResultPoint[] {
        new ResultPoint(tlX-1, tlY+1), // top left
        new ResultPoint(blX+1, blY+1), // bottom left
        new ResultPoint(trX-1, trY-1), // top right
        new ResultPoint(brX+1, brY-1),  // bottom right
      };
    }
    else {
      return new ResultPoint[]{
        new ResultPoint(tlX+1, tlY+1), // top left
        new ResultPoint(blX+1, blY-1), // bottom left
        new ResultPoint(trX-1, trY+1), // top right
        new ResultPoint(brX-1, brY-1), // bottom right
      };
    }
  }

  /**
   * Scans from a to b inclusive along row fixed when horizontal, otherwise along column fixed. It
   * stops at the first position where image.get is true.
   */
  private boolean containsBlack(int a, int b, int fixed, boolean horizontal) {
    if (horizontal) {
      for (int x = a; x <= b; x++) {
        if (image.get(x, fixed)) {
          return true;
        }
      }
    }
    else {
      for (int y = a; y <= b; y++) {
        if (image.get(fixed, y)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Samples dist rounded points from a toward b, stopping before b itself, and returns the first
   * black one or null. On detect's diagonals of offset i the length is i times root two, so i = 1
   * gives dist 1 and only the start point is tested.
   */
  private ResultPoint getBlackPointOnSegment(float aX, float aY, float bX, float bY) {
    int dist = MathUtils.round(MathUtils.distance(aX, aY, bX, bY));
    float xStep = (bX - aX) / dist;
    float yStep = (bY - aY) / dist;
    for (int i = 0; i < dist; i++) {
      int x = MathUtils.round(aX + i * xStep);
      int y = MathUtils.round(aY + i * yStep);
      if (image.get(x, y)) {
        return new ResultPoint(x, y);
      }
    }
    return null;
  }

  /**
   * 尋找這個影像周圍的矩形。
   *
   * @return {@link ResultPoint}s describing the corners 的矩形。Points 的順序為 {topLeft, bottomLeft, topRight, and bottomRight} respectively.
   * @throws NotFoundException if 找不到矩形，或矩形超出影像邊界
   */
  public ResultPoint[] detect() throws NotFoundException {
    int left = this.left;
    int right = this.right;
    int top = this.top;
    int bottom = this.bottom;

    boolean sizeExceeded = false;
    // aBlackPointFoundOnBorder keeps the outer loop running; it starts true only so that the first
    // pass is entered.
    boolean aBlackPointFoundOnBorder = true;
    boolean atLeastOneBlackPointFoundOnBorder = false;

    // These per-side flags persist across passes: until a side has met black it keeps moving over
    // white lines, and after that it stops at the first all-white line.
    boolean atLeastOneBlackPointFoundOnRight = false;
    boolean atLeastOneBlackPointFoundOnBottom = false;
    boolean atLeastOneBlackPointFoundOnLeft = false;
    boolean atLeastOneBlackPointFoundOnTop = false;

    while (aBlackPointFoundOnBorder) {
      aBlackPointFoundOnBorder = false;

      // 右邊的border
      boolean rightBorderNotWhite = true;
      // ...直到找到white point..
      while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
        // The column tested spans the current top to bottom, which other sides may have widened
        // since the last pass, so a column that was white before can now contain black.
        rightBorderNotWhite = containsBlack(top, bottom, right, false);
        if (rightBorderNotWhite) {
          right++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnRight = true;
        }
        else if (!atLeastOneBlackPointFoundOnRight) {
          right++;
        }
      }

      // Reaching the image edge, whether while crossing black or while still seeking it, marks the
      // search as failed.
      if (right >= width) {
        sizeExceeded = true;
        break;
      }

      // 底border...
      boolean bottomBorderNotWhite = true;
      // ...直到找到white point..
      while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
        bottomBorderNotWhite = containsBlack(left, right, bottom, true);
        if (bottomBorderNotWhite) {
          bottom++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBottom = true;
        }
        else if (!atLeastOneBlackPointFoundOnBottom) {
          bottom++;
        }
      }

      if (bottom >= height) {
        sizeExceeded = true;
        break;
      }

      // 左邊的border...
      boolean leftBorderNotWhite = true;
      // ...直到找到white point..
      while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
        leftBorderNotWhite = containsBlack(top, bottom, left, false);
        if (leftBorderNotWhite) {
          left--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnLeft = true;
        }
        else if (!atLeastOneBlackPointFoundOnLeft) {
          left--;
        }
      }

      if (left < 0) {
        sizeExceeded = true;
        break;
      }

      // 頂部的border...
      boolean topBorderNotWhite = true;
      // ...直到找到white point..
      while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
        topBorderNotWhite = containsBlack(left, right, top, true);
        if (topBorderNotWhite) {
          top--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnTop = true;
        }
        else if (!atLeastOneBlackPointFoundOnTop) {
          top--;
        }
      }

      if (top < 0) {
        sizeExceeded = true;
        break;
      }

      // If any side moved for black in this pass, another pass runs, because that growth changes
      // the spans the other sides test.
      if (aBlackPointFoundOnBorder) {
        atLeastOneBlackPointFoundOnBorder = true;
      }

    }

    if (!sizeExceeded && atLeastOneBlackPointFoundOnBorder) {

      // The box width alone bounds the diagonal offsets for all four corners.
      int maxSize = right - left;

      // 從各角沿對角線向內尋找第一個黑點
      ResultPoint bottomLeft = null;
      // Each segment cuts the corner from (left, bottom-i) to (left+i, bottom). Growing i moves
      // the cut inward, so the first hit is the black pixel nearest that corner along these
      // diagonals.
      for (int i = 1; i < maxSize; i++) {
        bottomLeft = getBlackPointOnSegment(left, bottom - i, left + i, bottom);
        if (bottomLeft != null) {
          break;
        }
      }
      if (bottomLeft == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      ResultPoint topLeft = null;
      for (int i = 1; i < maxSize; i++) {
        topLeft = getBlackPointOnSegment(left, top + i, left + i, top);
        if (topLeft != null) {
          break;
        }
      }
      if (topLeft == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      ResultPoint topRight = null;
      for (int i = 1; i < maxSize; i++) {
        topRight = getBlackPointOnSegment(right, top + i, right - i, top);
        if (topRight != null) {
          break;
        }
      }
      if (topRight == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      ResultPoint bottomRight = null;
      for (int i = 1; i < maxSize; i++) {
        bottomRight = getBlackPointOnSegment(right, bottom - i, right - i, bottom);
        if (bottomRight != null) {
          break;
        }
      }
      if (bottomRight == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      // The arguments follow expandCorners' parameter order, so the result comes back as topLeft,
      // bottomLeft, topRight, bottomRight.
      return expandCorners(bottomRight, bottomLeft, topRight, topLeft);
    }
    else {
      throw NotFoundException.getNotFoundInstance();
    }
  }

}
