/*
 * Draws a live bar spectrum of the audio output mix, with bars that fall gradually and peak
 * markers that fall more slowly. A Visualizer on session 0 is created the first time the view is
 * attached, enabled on every attach and disabled on detach; release() frees it, so the next attach
 * builds a new one. The capture callback stores the latest FFT bytes in mBytes and requests a
 * redraw, and onDraw turns each frequency bin into one vertical line. mPoints, mSpectrumDecaydb
 * and mDecaydb carry state from frame to frame so that bars sink step by step instead of dropping
 * at once.
 */
package com.android.utils.ui.spectrum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class SpectrumView extends View {

    private static final int DEFAULT_SPECTRUM_COLOR = Color.rgb(0, 128, 255);
    private static final int DEFAULT_SPECTRUM_DECAY_COLOR = Color.WHITE;

    private Visualizer mVisualizer = null;
    private byte[] mBytes;
    private float[] mPoints;
    /**
     * Per-bin y of the peak marker, which falls mDecayStep pixels per frame.
     */
    private float[] mDecaydb = null;
    private float mDecayStep = 4;
    /**
     * Per-bin y of the drawn bar top, which falls mSpectrumDecayStep pixels per frame; smaller y
     * means a taller bar.
     */
    private float[] mSpectrumDecaydb = null;
    private float mSpectrumDecayStep = 8;
    /**
     * Stays -1 until onSizeChanged runs, so these are only meaningful after the first layout.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    private int mColumnWidth = 5;
    private boolean mIsFFT = true;
    /**
     * True only while onDraw runs; the capture callback skips postInvalidate during that time.
     */
    private boolean mIsDrawing = false;

    private int mSpectrumColor = DEFAULT_SPECTRUM_COLOR;
    private int mSpectrumDecayColor = DEFAULT_SPECTRUM_DECAY_COLOR;
    private Paint mForePaint = null;

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mForePaint = new Paint();
        mForePaint.setStrokeWidth(4F);
        mForePaint.setAntiAlias(true);
        mForePaint.setColor(DEFAULT_SPECTRUM_COLOR);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Log.d("SpectrumView", "ABC XYZ onAttachedToWindow......");

        if (mVisualizer == null) {
            // Session 0 is the global output mix, and the capture size is set to the largest value
            // the platform allows.
            mVisualizer = new Visualizer(0);
            // Visualizer size: How many data points are collected.
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Spectrum data capture listener: Call back while data available.
            Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    mBytes = bytes;
                    mIsFFT = true;
                    if (!mIsDrawing) {
                        postInvalidate();
                    }
                }
            };
            // Requests FFT captures only (waveform false, fft true), at half the platform's
            // maximum capture rate.
            mVisualizer.setDataCaptureListener(captureListener,
                    Visualizer.getMaxCaptureRate() / 2, false, true);
        }
        // This sits outside the null check, so a view that is detached and then attached again
        // resumes capturing with the same Visualizer.
        mVisualizer.setEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Log.d("SpectrumView", "ABC XYZ onDetachedFromWindow......");

        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the first capture arrives.
        if (mBytes == null) {
            return;
        }

        mIsDrawing = true;
        if (!mIsFFT) {
            if (mPoints == null || mPoints.length < mBytes.length * 4) {
                mPoints = new float[mBytes.length * 4];
            }
            for (int i = 0; i < mBytes.length - 1; i++) {
                mPoints[i * 4] = mWidth * i / (mBytes.length - 1);
                mPoints[i * 4 + 1] = mHeight / 2
                        + ((byte) (mBytes[i] + 128)) * (mHeight / 2) / 128;
                mPoints[i * 4 + 2] = mWidth * (i + 1) / (mBytes.length - 1);
                mPoints[i * 4 + 3] = mHeight / 2
                        + ((byte) (mBytes[i + 1] + 128)) * (mHeight / 2) / 128;
            }
            canvas.drawLines(mPoints, mForePaint);
        } else {
            // n FFT bytes give n/2 bins, and the highest index written is (n/2-1)*4+3 = 2n-1, so
            // 2n floats fit; for n=1024 that is 2048 floats for 512 bins. The decay arrays start
            // at mHeight (empty bars) and are rebuilt only here, so they keep the height that
            // applied when they were allocated.
            if (mPoints == null || mPoints.length < mBytes.length * 2) {
                mPoints = new float[mBytes.length * 2];
                mDecaydb = new float[mBytes.length / 2];
                mSpectrumDecaydb = new float[mBytes.length / 2];
                for (int i = 0; i < mDecaydb.length; i++) {
                    mDecaydb[i] = mHeight;
                    mSpectrumDecaydb[i] = mHeight;
                }
            }

            // We don't draw the first data.
            mForePaint.setColor(mSpectrumDecayColor); // Draw spectrum decay columns first.
            // Bin 0 is skipped; its four slots stay 0.
            for (int i = 1; i < mBytes.length / 2; i++) {
                mPoints[i * 4] = i * mColumnWidth;
                mPoints[i * 4 + 1] = mHeight;
                mPoints[i * 4 + 2] = i * mColumnWidth;

                // Each bin is a signed real/imaginary byte pair, each in the range -128..127.
                int rfk = mBytes[2 * i];
                int ifk = mBytes[2 * i + 1];
                float magnitude = (rfk * rfk + ifk * ifk);
                // For rfk=3 and ifk=4, magnitude=25 and dbValue is about 13.98, which puts the bar
                // top 6*13.98, or about 84 px, above the bottom. A zero magnitude gives log10(0) =
                // -Infinity, so the y value becomes +Infinity and falls through to the decay
                // branch below.
                float dbValue = (float) (10 * Math.log10(magnitude));

                mPoints[i * 4 + 3] = mHeight - dbValue * 6;

                // If the new top is higher than the last top lowered by one step, the bar jumps to
                // it; otherwise the bar sinks 8 px, capped at the baseline mHeight. For example,
                // with a last top of 100 and a new top of 150, the test 150<108 fails and the bar
                // is drawn at 108.
                if (mPoints[i * 4 + 3] < mSpectrumDecaydb[i] + mSpectrumDecayStep) {
                    mSpectrumDecaydb[i] = mPoints[i * 4 + 3];
                } else {
                    mSpectrumDecaydb[i] += mSpectrumDecayStep;
                    if (mSpectrumDecaydb[i] > mHeight) {
                        mSpectrumDecaydb[i] = mHeight;
                    }
                    mPoints[i * 4 + 3] = mSpectrumDecaydb[i];
                }

                // The peak marker follows the drawn bar top by the same rule but with a 4 px step,
                // so after a peak it lags above the falling bar.
                if (mPoints[i * 4 + 3] < mDecaydb[i] + mDecayStep) {
                    mDecaydb[i] = mPoints[i * 4 + 3];
                } else {
                    mDecaydb[i] += mDecayStep;
                    if (mDecaydb[i] > mHeight) {
                        mDecaydb[i] = mHeight;
                    }
                }
                // Draws a 4 px segment just above the marker position, in the decay color, before
                // the bars so that the bars paint over it.
                canvas.drawLine(i * mColumnWidth, mDecaydb[i], i * mColumnWidth, mDecaydb[i] - 4,
                        mForePaint);
            }
            mForePaint.setColor(mSpectrumColor); // Then draw the actual spectrum part.
            canvas.drawLines(mPoints, mForePaint);
        }
        mIsDrawing = false;
    }

    public void setSpectrumColor(int spectrumColor) {
        mSpectrumColor = spectrumColor;
    }

    public void setSpectrumDecayColor(int spectrumDecayColor) {
        mSpectrumDecayColor = spectrumDecayColor;
    }

    /**
     * Changes only the paint's stroke width; the horizontal spacing of the bars is still
     * mColumnWidth.
     */
    public void setSpectrumColumnWidth(int spectrumColumnWidth) {
        mForePaint.setStrokeWidth(spectrumColumnWidth);
    }

    /**
     * Frees the Visualizer and clears the field, so a later onAttachedToWindow creates a new one.
     */
    public void release() {
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
    }
}
