/*
 * Holds maxLine rows of two texts each, with a highlight flag and a flash flag per row, and draws
 * them as equal-height bands: the first text left-aligned, the second right-aligned. Every setter
 * passes its input through value, so each row holds exactly two non-null strings, cut to
 * maxTextLength when that is 0 or more. The many row method names all lead to setRow, getRow,
 * highlightRow and setFlash. Subclasses supply the text colour and may override onRowTapped, which
 * onTouchEvent calls on release with the row and the half of the width touched.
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
 * The common part of the bid and ask queues: maxLine rows of two texts (price or volume, and
 * order count) drawn in two columns. A row can be highlighted (the user's own price) or flash
 * once when its values change. Texts longer than maxTextLength (-1: no limit) are cut. The
 * callers name the row operations several ways (setRow / setRowValues / setLine / setItem /
 * setItemTexts, getRow / getRowValues / getItem / getItemTexts / getQueueRow, highlightRow /
 * setRowHighlighted, setFlash / setItemFlash); all of them act on the same rows.
 */
public abstract class QueueView extends View {

    /**
     * How long a flashed row keeps its flash colour before it is cleared.
     */
    static final long FLASH_MILLIS = 500L;

    private int maxLine = 5;
    private int maxTextLength = -1;
    private String[][] rows = new String[0][];
    private boolean[] highlighted = new boolean[0];
    private boolean[] flashing = new boolean[0];
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();

    protected QueueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(getResources().getDimension(R.dimen.widgets_queue_text_size));
        // Builds the row and flag arrays for the default five rows, each with two empty texts.
        setMaxLine(maxLine);
    }

    /** The colour of this queue's texts. */
    protected abstract int getTextColorRes();

    public int getMaxLine() {
        return maxLine;
    }

    public void setMaxLine(int maxLine) {
        // Resizing keeps rows and highlights below the new count, fills added rows with empty
        // texts and clears every flash; going from 5 to 3 rows keeps rows 0-2 and drops 3-4.
        String[][] newRows = new String[maxLine][];
        boolean[] newHighlighted = new boolean[maxLine];
        for (int i = 0; i < maxLine; i++) {
            newRows[i] = i < rows.length ? rows[i] : new String[]{"", ""};
            newHighlighted[i] = i < highlighted.length && highlighted[i];
        }
        this.maxLine = maxLine;
        rows = newRows;
        highlighted = newHighlighted;
        // A pending flash reset still holds the old array, so it can't clear a flash in this one.
        flashing = new boolean[maxLine];
        invalidate();
    }

    public void setMaxTextLength(int maxTextLength) {
        this.maxTextLength = maxTextLength;
        for (int i = 0; i < maxLine; i++) {
            // Re-cuts the stored texts to the new limit; text already cut by a smaller limit stays
            // cut when the limit grows.
            rows[i] = new String[]{value(rows[i], 0), value(rows[i], 1)};
        }
        invalidate();
    }

    public void setRow(int row, String[] values) {
        // Rows outside 0..maxLine-1 are ignored, and values past the second are dropped.
        if (row >= 0 && row < maxLine) {
            rows[row] = new String[]{value(values, 0), value(values, 1)};
            invalidate();
        }
    }

    public String[] getRow(int row) {
        // There is no range check, so row must lie in 0..maxLine-1. The clone keeps callers from
        // changing the drawn texts.
        return rows[row].clone();
    }

    public void setRowValues(int row, String[] values) {
        setRow(row, values);
    }

    public void setLine(int row, String[] values) {
        setRow(row, values);
    }

    public void setItem(int row, String[] values) {
        setRow(row, values);
    }

    public void setItemTexts(int row, String[] values) {
        setRow(row, values);
    }

    public String[] getRowValues(int row) {
        return getRow(row);
    }

    public String[] getItem(int row) {
        return getRow(row);
    }

    public String[] getItemTexts(int row) {
        return getRow(row);
    }

    public String[] getQueueRow(int row) {
        return getRow(row);
    }

    public void highlightRow(int row, boolean highlight) {
        if (row >= 0 && row < maxLine) {
            highlighted[row] = highlight;
            invalidate();
        }
    }

    public void setRowHighlighted(int row, boolean highlight) {
        highlightRow(row, highlight);
    }

    public void setFlash(final int row, boolean flash) {
        if (row < 0 || row >= maxLine) {
            return;
        }
        // The delayed reset captures this array rather than the field, so after setMaxLine it
        // clears only the old array's slot.
        final boolean[] current = flashing;
        current[row] = flash;
        invalidate();
        // Only a true flash schedules a reset after FLASH_MILLIS. Passing false clears the flash
        // at once, and an earlier pending reset still runs.
        if (flash) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    current[row] = false;
                    invalidate();
                }
            }, FLASH_MILLIS);
        }
    }

    public void setItemFlash(int row, boolean flash) {
        setFlash(row, flash);
    }

    private String value(String[] values, int index) {
        // A null array, a missing index or a null entry all become an empty string; with
        // maxTextLength 3, "12345" becomes "123".
        String text = values != null && index < values.length && values[index] != null ? values[index] : "";
        return maxTextLength >= 0 && text.length() > maxTextLength ? text.substring(0, maxTextLength) : text;
    }

    /** The row under a touch, or -1. */
    protected int rowAt(float y) {
        if (getHeight() <= 0 || y < 0) {
            return -1;
        }
        // Rows split the height evenly. With height 100 and five rows, y 45 gives (int)(225 / 100)
        // = 2, while y 100 gives 5, past the last row, so -1.
        int row = (int) (y * maxLine / getHeight());
        return row < maxLine ? row : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Claiming the down event is what lets the matching up event arrive here.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int row = rowAt(event.getY());
            if (row >= 0) {
                // The left half of the width is column 0, the right half column 1.
                onRowTapped(row, event.getX() < getWidth() / 2f ? 0 : 1);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Called when the user taps a row; column 0 or 1. */
    protected void onRowTapped(int row, int column) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no rows there is nothing to draw, and the row height below would divide by zero.
        if (maxLine == 0) {
            return;
        }
        float rowHeight = getHeight() / (float) maxLine;
        // Text sits a quarter of a row height in from each side.
        float padding = rowHeight / 4;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        for (int i = 0; i < maxLine; i++) {
            float top = i * rowHeight;
            // When a row is both flashing and highlighted, the flash colour is used.
            if (flashing[i] || highlighted[i]) {
                fillPaint.setColor(getResources().getColor(flashing[i]
                        ? R.color.widgets_queue_flash : R.color.widgets_queue_highlight));
                canvas.drawRect(0, top, getWidth(), top + rowHeight, fillPaint);
            }
            // Ascent is negative, so (rowHeight - ascent - descent) / 2 places the baseline so
            // that the text box is centred vertically in the row.
            float baseline = top + (rowHeight - metrics.ascent - metrics.descent) / 2;
            textPaint.setColor(getResources().getColor(getTextColorRes()));
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(rows[i][0], padding, baseline, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(rows[i][1], getWidth() - padding, baseline, textPaint);
        }
    }
}
