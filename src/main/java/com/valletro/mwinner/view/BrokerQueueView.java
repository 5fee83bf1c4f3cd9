/*
 * Draws a grid of maxLine rows by two columns of text cells and maps taps back to cells. Three
 * parallel arrays, texts, headers and highlighted, hold one entry per cell, indexed row * 2 +
 * column. setMaxLine rebuilds all three arrays and keeps their entries by index. Each item setter
 * changes one entry and redraws. onDraw paints the fills, shrinks text to fit its cell when auto
 * resize is on and centres it in the row, while onTouchEvent uses itemAt to find the cell under a
 * release.
 */
package com.valletro.mwinner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valletro.cms.R;

/**
 * The brokers queued at each price: 2 x maxLine items in two columns, read row by row. An item
 * is a price-level header ("[1]") or a broker number / name; headers and highlighted items are
 * drawn in their own colours. With auto resize on, a text too wide for its cell is drawn smaller.
 * A tapped broker item is reported to the listener as {row, column}.
 */
public class BrokerQueueView extends View {

    public interface BrokerQueueViewEventListener {
        void onItemEvent(int[] itemAndPosition);
    }

    private int maxLine = 10;
    /**
     * The arrays start empty, and the constructor's setMaxLine call then fills them with blank
     * cells.
     */
    private String[] texts = new String[0];
    private boolean[] headers = new boolean[0];
    private boolean[] highlighted = new boolean[0];
    private boolean autoResize = true;
    private BrokerQueueViewEventListener listener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();

    public BrokerQueueView(Context context) {
        this(context, null);
    }

    public BrokerQueueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes the arrays to the default 10 rows, giving 20 empty cells that are neither header
        // nor highlighted.
        setMaxLine(maxLine);
    }

    public int getMaxLine() {
        return maxLine;
    }

    public void setMaxLine(int maxLine) {
        // Cells are copied by index: growing from 10 to 12 rows keeps the first 20 cells and
        // blanks the 4 new ones, and shrinking drops the cells at the end.
        int count = maxLine * 2;
        String[] newTexts = new String[count];
        boolean[] newHeaders = new boolean[count];
        boolean[] newHighlighted = new boolean[count];
        for (int i = 0; i < count; i++) {
            newTexts[i] = i < texts.length ? texts[i] : "";
            newHeaders[i] = i < headers.length && headers[i];
            newHighlighted[i] = i < highlighted.length && highlighted[i];
        }
        // All three arrays are replaced together, so their lengths stay equal for onDraw and
        // onTouchEvent, which index them in step.
        this.maxLine = maxLine;
        texts = newTexts;
        headers = newHeaders;
        highlighted = newHighlighted;
        invalidate();
    }

    public void setItemText(int index, String text) {
        // An index out of range is ignored, and null is stored as an empty string, so measuring
        // and the length check in onTouchEvent never see null.
        if (index >= 0 && index < texts.length) {
            texts[index] = text == null ? "" : text;
            invalidate();
        }
    }

    public void setItemHeader(int index, boolean header) {
        if (index >= 0 && index < headers.length) {
            headers[index] = header;
            invalidate();
        }
    }

    public void setItemHighlighted(int index, boolean highlight) {
        if (index >= 0 && index < highlighted.length) {
            highlighted[index] = highlight;
            invalidate();
        }
    }

    public void setIsAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
        invalidate();
    }

    public void setBrokerQueueViewEventListener(BrokerQueueViewEventListener listener) {
        this.listener = listener;
    }

    /** The item under a point, or -1. */
    private int itemAt(float x, float y) {
        if (getWidth() <= 0 || getHeight() <= 0 || x < 0 || y < 0) {
            return -1;
        }
        // The row comes from the touch's share of the height: with height 400 and maxLine 10, y 95
        // gives 950 / 400 = row 2. A touch at or below the bottom gives a row of maxLine or more,
        // and itemAt returns -1.
        int row = (int) (y * maxLine / getHeight());
        int column = x < getWidth() / 2f ? 0 : 1;
        return row < maxLine ? row * 2 + column : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The down event is consumed so that the matching ACTION_UP reaches this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int index = itemAt(event.getX(), event.getY());
            // Only broker cells with text report. Index 5 is reported as {2, 1}. Any release
            // inside such a cell counts, wherever the press began.
            if (index >= 0 && !headers[index] && texts[index].length() > 0 && listener != null) {
                listener.onItemEvent(new int[]{index / 2, index % 2});
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty grid draws nothing, which also keeps a zero divisor out of rowHeight.
        if (maxLine == 0) {
            return;
        }
        float cellWidth = getWidth() / 2f;
        float rowHeight = getHeight() / (float) maxLine;
        // A quarter of the row height, used as the left inset and as the margin on each side when
        // fitting text.
        float padding = rowHeight / 4;
        float textSize = getResources().getDimension(R.dimen.widgets_queue_text_size);
        for (int i = 0; i < texts.length; i++) {
            float left = (i % 2) * cellWidth;
            float top = (i / 2) * rowHeight;
            // When a cell is both highlighted and a header, the highlight colour wins for the
            // fill.
            if (highlighted[i] || headers[i]) {
                fillPaint.setColor(getResources().getColor(highlighted[i]
                        ? R.color.widgets_queue_highlight : R.color.widgets_queue_header_background));
                canvas.drawRect(left, top, left + cellWidth, top + rowHeight, fillPaint);
            }
            // The size is reset for each cell, so shrinking one wide text does not carry over to
            // the next cell.
            textPaint.setTextSize(textSize);
            if (autoResize) {
                float width = textPaint.measureText(texts[i]);
                if (width > cellWidth - 2 * padding && width > 0) {
                    // Cell width 100, padding 10 and size 30 with a text measuring 120 wide give
                    // 30 * 80 / 120 = 20.
                    textPaint.setTextSize(textSize * (cellWidth - 2 * padding) / width);
                }
            }
            textPaint.setColor(getResources().getColor(headers[i]
                    ? R.color.widgets_queue_header_text : R.color.widgets_queue_broker_text));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative, so this baseline puts the midpoint between ascent and descent at
            // the row's middle, centring the text vertically.
            float baseline = top + (rowHeight - metrics.ascent - metrics.descent) / 2;
            canvas.drawText(texts[i], left + padding, baseline, textPaint);
        }
    }
}
