/*
 * Scans QR codes with the camera and returns the first decoded text to the caller as an
 * ACTION_VIEW intent with RESULT_OK. The camera starts in onResume with this activity as result
 * handler, and stops in onPause and onStop. The view finder is replaced with
 * AnimatedViewfinderView, which draws a square frame, a pulsing cross-shaped laser at the frame's
 * center and a hint text below the frame.
 */
package com.dalsano.android.mobile2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import java.util.Arrays;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeScannerActivity extends LocalizedActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;

    @Override
    public void handleResult(Result rawResult) {
        String value = rawResult.getText();

        // Uri.parse does not validate, so any decoded text, URL or not, comes back as the intent
        // data.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
        setResult(RESULT_OK, intent);
        scannerView.setResultHandler(null);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overriding createViewFinder is how the scanner view gets the animated view finder.
        scannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinder(Context context) {
                AnimatedViewfinderView viewfinder = new AnimatedViewfinderView(context);
                viewfinder.setSquareViewFinder(true);
                viewfinder.setLaserEnabled(true);
                viewfinder.setBorderStrokeWidth(12);
                return viewfinder;
            }
        };
        scannerView.setKeepScreenOn(true);
        scannerView.setSquareViewFinder(true);
        scannerView.setFormats(Arrays.asList(BarcodeFormat.QR_CODE));

        // Drawing behind a transparent status bar needs API 21 or later, so older devices keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scannerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(scannerView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause and onStop check this field for null before stopping the camera.
        scannerView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The handler is registered again on each resume before the camera starts.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    private static class AnimatedViewfinderView extends ViewFinderView {
        /**
         * Alpha steps rising from 0 to 255 and back over eight frames; at one frame per 80 ms, one
         * pulse takes 640 ms.
         */
        private static final int[] ALPHA_PATTERN = {0x00, 0x40, 0x80, 0xc0, 0xff, 0xc0, 0x80, 0x40};

        private final Paint paint;
        private int patternIndex;

        AnimatedViewfinderView(Context context) {
            super(context);
            paint = new Paint();

            initPaint();
        }

        private void initPaint() {
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            int textSize = 16; // sp
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    textSize,
                    getResources().getDisplayMetrics()));
        }

        private void drawScanHint(Rect frame, Canvas canvas) {
            String text = getResources().getString(R.string.qr_scan_hint);
            // The text baseline sits below the frame by one text height plus 20 px.
            float offset = frame.bottom + paint.getTextSize() + 20.0f;
            float textWidth = paint.measureText(text);
            float textX = canvas.getWidth() * 0.5f - textWidth * 0.5f;
            // Text wider than the canvas gives a negative centered x: on a 1080 px canvas, 1200 px
            // of text gives 540 - 600 = -60, so the text starts at frame.left instead.
            if (textX < 0) {
                textX = frame.left;
            }
            canvas.drawText(text, textX, offset, paint);
        }

        @Override
        public void drawLaser(Canvas canvas) {
            Rect frame = getFramingRect();
            // x and y are the frame's center; either coordinate under 60 is set to 0.
            float size = frame.height();
            float x = frame.width() * 0.5f + frame.left;
            float y = size * 0.5f + frame.top;
            if (x < 60) {
                x = 0;
            }
            if (y < 60) {
                y = 0;
            }

            // pulse the inherited laser paint
            mLaserPaint.setAlpha(ALPHA_PATTERN[patternIndex]);
            // Moves to the next alpha each frame and wraps after the eighth.
            patternIndex = (patternIndex + 1) % ALPHA_PATTERN.length;
            // A 120 by 11 px horizontal bar and an 11 by 120 px vertical bar form the cross.
            canvas.drawRect(x - 60, y - 5, x + 60, y + 6, mLaserPaint);
            canvas.drawRect(x - 5, y - 60, x + 6, y + 60, mLaserPaint);

            // Schedules a redraw after 80 ms of only the frame and a 10 px margin, which keeps the
            // animation going.
            postInvalidateDelayed(80,
                    frame.left - 10,
                    frame.top - 10,
                    frame.right + 10,
                    frame.bottom + 10);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Rect frame = getFramingRect();
            if (frame != null) {
                drawScanHint(frame, canvas);
            }
        }
    }
}
