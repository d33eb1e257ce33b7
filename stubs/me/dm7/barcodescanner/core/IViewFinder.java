// Stand-in for the barcode scanner library's viewfinder interface (no registry serves that
// library): the overlay that ZXingScannerView lays over its camera preview.
package me.dm7.barcodescanner.core;

import android.graphics.Rect;

public interface IViewFinder {
    void setSquareViewFinder(boolean squareViewFinder);

    /** The area in which codes are looked for, or null before the view is laid out. */
    Rect getFramingRect();
}
