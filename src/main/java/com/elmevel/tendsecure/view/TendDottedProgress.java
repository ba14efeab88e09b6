/*
 * Animates DOT_COUNT dots on the UI thread by posting a runnable that advances mActiveDot and
 * redraws every STEP_DELAY_MS, rescheduling itself until removeCallbacks stops it. startProgress
 * and stopProgress both cancel pending steps before they change the index, and detaching from the
 * window cancels them too. onMeasure asks for two dot widths per dot, and onDraw spreads the dots
 * evenly over the padded width.
 */
package com.elmevel.tendsecure.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots in which one dot at a time is highlighted, moving left to right and starting over,
 * while the progress runs. Stopped, all dots are dim.
 */
public class TendDottedProgress extends View {

    private static final int DOT_COUNT = 5;
    private static final long STEP_DELAY_MS = 300;
    private static final int DEFAULT_DOT_SIZE_DP = 10;
    private static final int ACTIVE_COLOR = Color.GRAY;
    private static final int INACTIVE_COLOR = Color.LTGRAY;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted dot, or -1 when the progress is stopped.
     */
    private int mActiveDot = -1;

    private final Runnable mStepRunnable = new Runnable() {
        @Override
        public void run() {
            // The index wraps after the last dot: with five dots, index 4 becomes 0.
            mActiveDot = (mActiveDot + 1) % DOT_COUNT;
            invalidate();
            postDelayed(this, STEP_DELAY_MS);
        }
    };

    public TendDottedProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TendDottedProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TendDottedProgress(Context context) {
        super(context);
    }

    public void startProgress() {
        // Removing first keeps a single chain of steps; otherwise two calls to startProgress would
        // advance the dot twice per delay.
        removeCallbacks(mStepRunnable);
        mActiveDot = 0;
        invalidate();
        postDelayed(mStepRunnable, STEP_DELAY_MS);
    }

    public void stopProgress() {
        removeCallbacks(mStepRunnable);
        // -1 matches no index in onDraw, so every dot is drawn dim.
        mActiveDot = -1;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mStepRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dotSize = Math.round(DEFAULT_DOT_SIZE_DP * getResources().getDisplayMetrics().density);
        // Two dot widths per dot leave a gap the size of a dot. At density 3.0 the dot is 30 px
        // and the wanted width is 300 px plus padding.
        int desiredWidth = getPaddingLeft() + getPaddingRight() + dotSize * DOT_COUNT * 2;
        int desiredHeight = getPaddingTop() + getPaddingBottom() + dotSize;
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Each dot is centred in its own slot, and is half as wide as the slot.
        float slotWidth = width / (float) DOT_COUNT;
        // A slot 60 px wide gives a radius of 15. If the content height is under 30 px, the height
        // caps the radius so the dot fits vertically.
        float radius = Math.min(slotWidth / 4f, height / 2f);
        float centerY = getPaddingTop() + height / 2f;

        for (int i = 0; i < DOT_COUNT; i++) {
            mPaint.setColor(i == mActiveDot ? ACTIVE_COLOR : INACTIVE_COLOR);
            float centerX = getPaddingLeft() + slotWidth * (i + 0.5f);
            canvas.drawCircle(centerX, centerY, radius, mPaint);
        }
    }
}
