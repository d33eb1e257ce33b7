// Stand-in for the barcode scanner library's ZXing scanner view (no registry serves that
// library). There is no camera here: while the "camera" runs, the view decodes the image file
// named by the system property zxingscanner.image with real ZXing, as if it were the preview
// frame, and hands a found code to the result handler on the main thread.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import me.dm7.barcodescanner.core.IViewFinder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ZXingScannerView extends FrameLayout {
    /** System property naming the image file that the stand-in camera sees. */
    public static final String IMAGE_PROPERTY = "zxingscanner.image";

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final IViewFinder viewFinder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private ResultHandler resultHandler;
    private final Runnable decodeFrame = new Runnable() {
        @Override
        public void run() {
            decodeFrame();
        }
    };

    public ZXingScannerView(Context context) {
        super(context);
        viewFinder = createViewFinder(context);
        addView((View) viewFinder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected IViewFinder createViewFinder(Context context) {
        return new me.dm7.barcodescanner.core.ViewFinderView(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    public void setSquareViewFinder(boolean squareViewFinder) {
        viewFinder.setSquareViewFinder(squareViewFinder);
    }

    /** Starts the camera: the next frame is decoded on the main thread. */
    public void startCamera() {
        handler.removeCallbacks(decodeFrame);
        handler.post(decodeFrame);
    }

    /** Stops the camera: no frame is decoded until it starts again. */
    public void stopCamera() {
        handler.removeCallbacks(decodeFrame);
    }

    private void decodeFrame() {
        String path = System.getProperty(IMAGE_PROPERTY);
        Bitmap frame = path == null ? null : BitmapFactory.decodeFile(path);
        if (frame == null || resultHandler == null) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = new MultiFormatReader().decode(bitmap, hints);
            resultHandler.handleResult(result);
        } catch (NotFoundException e) {
            // No code in view: the camera keeps showing the same frame.
        }
    }
}
