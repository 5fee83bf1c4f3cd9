/*
 * Draws a grid of up to four text rows and can briefly highlight the top row with a bitmap. Each
 * row has a left-aligned label, a smaller note after it and three right-aligned columns. Callers
 * fill rows through setRow. Every draw recomputes row heights and baselines from the measured
 * size, while column positions stay as first set by onDraw or setTextX. flashRow starts the
 * highlight and a Handler-posted task ends it a second later. The listener gets the column
 * positions on every draw.
 */
package com.valletro.mwinner.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.lang.ref.WeakReference;
import java.util.EventListener;

import app.theme.ResourceIdSets;

public class TradeItemView extends View {
    
    /**
     * Receives the column x positions each time the view draws; the array passed is the view's own
     * columnX.
     */
    public static interface TradeItemViewEventListener extends EventListener {
        public void onColumnsChanged(int[] columns);
    }
    
    private Paint textPaint = null;
    private Paint strokePaint = null;
    /**
     * Anchor x of each column: index 0 is the left edge for left-aligned text, indices 1 to 3 are
     * right edges for right-aligned text.
     */
    private int[] columnX = null;
    private int[] baselineY = new int[4];
    private int lineOffset = 0;
    private int maxLine = 4;
    /**
     * Length above which column 1 is drawn at the mid text size; any value of 0 or below, like the
     * default -1, turns this off.
     */
    private int maxTextLength = -1;
    /**
     * Selects the flash colors: 1 gives red for flash type 1 and blue for type 2, any other value
     * swaps them.
     */
    private int upDown = 0;
    /**
     * Four rows of five strings; entries 0 to 3 are the columns and entry 4 is the small note
     * drawn after column 0.
     */
    private String[][] rowValues = new String[][] { { "0", "0", "0", "0", "" }, { "0", "0", "0", "0", "" }, { "0", "0", "0", "0", "" }, { "0", "0", "0", "0", "" } };
    private int textColor = android.graphics.Color.BLACK;
    private boolean flashing = false;
    private int flashType = 0;
    private Handler handler = new Handler();
    private Runnable clearFlashTask = new Runnable() {
        @Override
        public void run() {
            flashing = false;
            invalidate();
        }
    };
    private TradeItemViewEventListener eventListener;
    private int colorGray;
    private int colorRed;
    private int colorGreen;
    private int colorBlue;
    private int colorYellow;
    private int colorWhite;
    private WeakReference<Context> contextRef;
    private int rowHeight;
    private Bitmap flashBitmap;

    @TargetApi(11)
    public TradeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contextRef = new WeakReference<Context>(context);
        // turn off hardware acceleration
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TeletextItemView);
        // Reads index 1 of the TeletextItemView styleable as the row count, defaulting to 4;
        // recycle returns the pooled TypedArray.
        maxLine = a.getInt(1, 4);
        a.recycle();
        Resources r = context.getResources();
        textColor = r.getColor(ResourceIdSets.textColors[Util.themeIndex]);
        colorGray = r.getColor(ResourceIdSets.grayColors[Util.themeIndex]);
        colorRed = r.getColor(ResourceIdSets.redColors[Util.themeIndex]);
        colorGreen = r.getColor(ResourceIdSets.greenColors[Util.themeIndex]);
        colorBlue = r.getColor(ResourceIdSets.blueColors[Util.themeIndex]);
        colorYellow = r.getColor(ResourceIdSets.yellowColors[Util.themeIndex]);
        colorWhite = r.getColor(ResourceIdSets.whiteColors[Util.themeIndex]);
    }
    
    
    /**
     * Returns the stored array itself, so writes through it show at the next draw, without an
     * invalidate.
     */
    public String[] getRow(int index) {
        return rowValues[index];
    }

    /**
     * up becomes the flashing state and index the flash type; removing the pending clear first
     * restarts the one second timer, so repeated calls keep the flash on until a second after the
     * last one.
     */
    public void flashRow(int index, boolean up) {
        flashing = up;
        flashType = index;
        invalidate();
        handler.removeCallbacks(clearFlashTask);
        handler.postDelayed(clearFlashTask, 1000);
    }
    
    /**
     * A null row is replaced by five empty strings; otherwise the five stored entries are
     * overwritten in place and missing or null entries become empty, so {"9.5"} gives
     * {"9.5","","","",""}.
     */
    public void setRow(int index, String[] str) {
        if (str == null) {
            rowValues[index] = new String[] { "", "", "", "", "" };
        } else {
            for (int i = 0; i < rowValues[index].length; i++) {
                rowValues[index][i] = (str.length > i && str[i] != null)? str[i] : "";
            }
        }
        invalidate();
    }
    
    public int getMaxLine() {
        return maxLine;
    }
    
    public int getTextColor() {
        return textColor;
    }
    
    public TradeItemViewEventListener getTradeItemViewEventListener() {
        return eventListener;
    }
    
    public int getUpDownColor() {
        return upDown;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(clearFlashTask);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes are read from resources on each draw, while the paints are created only on the
        // first draw.
        float textSize = contextRef.get().getResources().getDimension(R.dimen.teletext_trade_item_text_size);
        float smallTextSize = contextRef.get().getResources().getDimension(R.dimen.teletext_trade_item_small_text_size);
        float midTextSize = contextRef.get().getResources().getDimension(R.dimen.teletext_trade_item_mid_text_size);
        float secondMargin = contextRef.get().getResources().getDimension(R.dimen.teletext_trade_item_second_margin);
        
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setTextSize(textSize);
            textPaint.setAntiAlias(true);
            textPaint.setColor(textColor);
        }
        
        if (strokePaint == null) {
            strokePaint = new Paint();
            // Density 160 is one pixel per dp, so this is a 1dp width in whole pixels, e.g.
            // density 320 gives 2.
            strokePaint.setStrokeWidth(1 * canvas.getDensity() / 160);
        }
        
        Rect bounds = new Rect();
        // The bounds of "A" at the main size give the cap height used to center text; bounds.top
        // is negative, being above the baseline.
        textPaint.getTextBounds("A", 0, 1, bounds);
        lineOffset = 2 * canvas.getDensity() / 160;
        if (columnX == null) {
            columnX = new int[4];
            columnX[0] = lineOffset;
            // Column 1 ends at 60% and column 2 at 90% of the width; with width 1000 and density
            // 320 the anchors are 4, 600, 900 and 996.
            columnX[1] = (int) (getMeasuredWidth() / 10d * 6d);
            columnX[2] = (int) (getMeasuredWidth() / 10d * 9d);
            columnX[3] = getMeasuredWidth() - lineOffset;
        }
        
        rowHeight = getMeasuredHeight() / maxLine;
        // Centers the cap height in each row: with height 200, maxLine 4 and bounds.top -20,
        // rowHeight is 50 and the first baseline is 50 - (30 >> 1) = 35, so the glyph spans 15 to
        // 35.
        baselineY[0] = rowHeight - ((rowHeight + bounds.top) >> 1);
        baselineY[1] = 2 * rowHeight - ((rowHeight + bounds.top) >> 1);
        baselineY[2] = 3 * rowHeight - ((rowHeight + bounds.top) >> 1);
        baselineY[3] = 4 * rowHeight - ((rowHeight + bounds.top) >> 1);
        
        if (eventListener != null) {
            eventListener.onColumnsChanged(columnX);
        }
        
        if (flashing) {
            // Type 0 uses the gray bitmap; types 1 and 2 pick red or blue from upDown in opposite
            // ways.
            if (flashType == 0) {
                flashBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.cms_teletext_bid_ask_gray_flash_female)).getBitmap();
            } else if (flashType == 1) {
                if (upDown == 1) {
                    flashBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.cms_teletext_bid_ask_red_flash_female)).getBitmap();
                } else {
                    flashBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.cms_teletext_bid_ask_blue_flash_female)).getBitmap();
                }
            } else if (flashType == 2) {
                if (upDown == 1) {
                    flashBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.cms_teletext_bid_ask_blue_flash_female)).getBitmap();
                } else {
                    flashBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.cms_teletext_bid_ask_red_flash_female)).getBitmap();
                }
            }
            // Stretched over the full width of the top row, from y 0 to rowHeight.
            canvas.drawBitmap(flashBitmap, null, new Rect(0, 0, getMeasuredWidth(), rowHeight), null);
        }

        // Reads rowValues and baselineY, which hold four rows, for indices 0 to maxLine - 1.
        for (int i = 0; i < maxLine; i++) {
            // Reset per row because the previous row left the paint right-aligned.
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(rowValues[i][0], columnX[0], baselineY[i], textPaint);
            // Measuring column 0 at the main size places the small note secondMargin past its
            // right end.
            textPaint.getTextBounds(rowValues[i][0], 0, rowValues[i][0].length(), bounds);
            textPaint.setTextSize(smallTextSize);
            canvas.drawText(rowValues[i][4], columnX[0] + bounds.right - bounds.left + secondMargin, baselineY[i], textPaint);
            if(maxTextLength > 0 && rowValues[i][1].length() > maxTextLength) {
                textPaint.setTextSize(midTextSize);
            } else {
                textPaint.setTextSize(textSize);
            }
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(rowValues[i][1], columnX[1], baselineY[i], textPaint);
            // Columns 2 and 3 use the main size even when column 1 was switched to mid size.
            textPaint.setTextSize(textSize);
            canvas.drawText(rowValues[i][2], columnX[2], baselineY[i], textPaint);
            canvas.drawText(rowValues[i][3], columnX[3], baselineY[i], textPaint);
        }

        super.onDraw(canvas);
    }
    
    /**
     * Does not invalidate; the new count applies at the next draw.
     */
    public void setMaxLine(int maxLine) {
        this.maxLine = maxLine;
    }
    
    public void setMaxTextLength(int maxTextLength) {
        this.maxTextLength = maxTextLength;
    }

    public void setTextColor(int color) {
        textColor = color;
        // the paint is created on first draw with the current text color
        if (textPaint != null) {
            textPaint.setColor(color);
        }
        invalidate();
    }
    
    /**
     * Takes effect only while no columns are set, before the first draw; the array is kept by
     * reference.
     */
    public void setTextX(int[] x) {
        if (columnX == null) {
            columnX = x;
        }
    }

    public void setTradeItemViewEventListener(TradeItemViewEventListener eventListener) { 
        this.eventListener = eventListener;
    }
    
    /**
     * No invalidate here, so the color choice shows at the next draw.
     */
    public void setUpDownColor(int upDown) {
        this.upDown = upDown;
    }

}
