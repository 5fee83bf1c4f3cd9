/*
 * Draws one month as a Sunday-first grid of day numbers, marks days with icons and outline shapes
 * for the event kinds found in a map the caller supplies, and turns taps and month steps into a
 * picked date. The caller hands over the map with setSpecialDate and turns each event kind on with
 * the setDraw methods. onDraw then asks hasSpecialDate about the event kinds for every day and
 * paints bitmaps, then shapes, then the number. displayCalendar holds the shown year and month;
 * drawing walks it day by day and leaves it on day 1 again. Icon bitmaps are static, loaded on
 * first use and recycled when the last attached instance detaches, and every pick goes through
 * setSelectedDate, which moves the shown month and tells the listener.
 */
package com.valletro.mwinner.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.model.EventIntent;
import app.theme.ResourceIdSets;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;

public class MarketPlusCalendarMiniView extends View {

    /** Told of the day picked: a tap on a day, a month step or setSelectedDate. */
    public interface CalendarEventListener {
        void onDateSelected(Calendar date);
    }

    /**
     * The first and last day the month calendar steps through: this year, and in December next
     * year too (the calendar pages show a second year then).
     */
    public static final Calendar minDate = Calendar.getInstance();
    public static final Calendar maxDate = Calendar.getInstance();

    static {
        // Only year, month, day, hour, minute and second are set, so the milliseconds keep
        // whatever getInstance gave.
        minDate.set(minDate.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        // The year gains one only when the current month is December, so maxDate is either the
        // last second of this year or of next year.
        maxDate.set(maxDate.get(Calendar.YEAR) + (maxDate.get(Calendar.MONTH) == Calendar.DECEMBER ? 1 : 0),
                Calendar.DECEMBER, 31, 23, 59, 59);
    }

    /**
     * Starts at the moment of construction, and stepMonth counts from this value, not from the
     * displayed month, until a date is picked.
     */
    private Calendar selectedDate = Calendar.getInstance();
    private CalendarEventListener calendarEventListener;

    /**
     * Index i is the colour for event kind i, the same number passed to hasSpecialDate and
     * setDrawFlag. Index 0 colours Sunday and type-0 day numbers, 1, 2 and 6 colour the circle,
     * polygon and triangle, and 3 to 5 colour the brackets. The ids are read once when the class
     * loads, so they keep the themeIndex of that moment, while the constructor reads themeIndex
     * again for each instance.
     */
    private static final int[] eventColorIds = new int[]{
            ResourceIdSets.holidayColors[Util.themeIndex], ResourceIdSets.cnHolidayColors[Util.themeIndex],
            ResourceIdSets.usHolidayColors[Util.themeIndex],
            ResourceIdSets.defaultColors[Util.themeIndex], ResourceIdSets.defaultColors[Util.themeIndex],
            ResourceIdSets.defaultColors[Util.themeIndex], ResourceIdSets.halfdayColors[Util.themeIndex],
            R.color.black, R.color.black,
            R.color.black, R.color.black,
            R.color.black, R.color.black
    };

    private final float baseStrokeWidth = 2.0f;
    /**
     * Index 0 is Sunday, matching the column dow - 1 that onDraw gives each day.
     */
    private final String[] weekHeaders = new String[7];
    /**
     * Refilled on every draw instead of being allocated per frame.
     */
    private Rect padding;
    /**
     * Reused for each day cell: holds the top-left corner of the cell being drawn.
     */
    private PointF cellPosition;

    /**
     * One flag per event kind, indexed like EventIntent.EVENT_CODES; all start false, so no marks
     * show until the setDraw methods turn kinds on.
     */
    private boolean[] drawEnabled;

    private TextPaint dayPaint;
    private TextPaint weekHeaderPaint;
    private int defaultColor;
    private int weekHeaderColor;
    private int gridColor;

    /**
     * Used as the stroke width of the two horizontal lines at the top of the view.
     */
    private int yearLineHeight;
    private int yearLine1MarginTop;
    private int yearLine2MarginTop;
    private int weekHeaderMarginTop;
    private int blockMarginTop;
    /**
     * Resolved from eventColorIds in the constructor, so both arrays have the same length and
     * order.
     */
    private int[] eventColors;

    /**
     * Shown year and month, with the day kept on 1 between calls: the constructor sets it, onDraw
     * rolls it back to 1, and onTouchEvent works on a clone. setDisplayYearAndMonth relies on
     * that, since changing the month from day 1 can never spill into the next month.
     */
    private Calendar displayCalendar;
    /**
     * Keyed year * 100 + zero-based month, then day of month, then event code. Held weakly, so the
     * view does not keep the map alive; once the caller drops it, hasSpecialDate finds nothing and
     * no marks are drawn.
     */
    private WeakReference<SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>>> specialDates;

    /**
     * The icon bitmaps are static, so all instances share them, scaled to the cell size of
     * whichever view drew them first.
     */
    private static Bitmap todayBitmap;

    private static Bitmap ipoStartBitmap;
    private static Bitmap ipoEndBitmap;
    private static Bitmap ipoInProgressBitmap;
    private static Bitmap ipoResultBitmap;
    private static Bitmap ipoFixedBitmap;
    private static Bitmap ipoListingBitmap;

    /**
     * Counts attached instances of this class across the process, so the shared bitmaps are
     * released only when it reaches zero.
     */
    private static int attachedViewCount;

    public MarketPlusCalendarMiniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sized to the number of event code groups, so every valid event kind has a flag.
        drawEnabled = new boolean[EventIntent.EVENT_CODES.length];
        padding = new Rect();
        cellPosition = new PointF();
        Resources res = context.getResources();
        // Day number colour; applyPaintStyle also uses it in place of a colour of -1.
        defaultColor = res.getColor(ResourceIdSets.defaultColors[Util.themeIndex]);

        weekHeaderColor = res.getColor(ResourceIdSets.weekHeaderColors[Util.themeIndex]);
        gridColor = res.getColor(ResourceIdSets.gridLineColors[Util.themeIndex]);
        yearLineHeight = res.getDimensionPixelOffset(R.dimen.calendar_year_line_height);
        yearLine1MarginTop = res.getDimensionPixelOffset(R.dimen.calendar_year_line_1_margin_top);
        yearLine2MarginTop = res.getDimensionPixelOffset(R.dimen.calendar_year_line_2_margin_top);
        weekHeaderMarginTop = res.getDimensionPixelOffset(R.dimen.calendar_year_week_header_margin_top);
        blockMarginTop = res.getDimensionPixelOffset(R.dimen.calendar_year_block_margin_top);


        weekHeaders[0] = res.getString(R.string.week_header_sunday);
        weekHeaders[1] = res.getString(R.string.week_header_monday);
        weekHeaders[2] = res.getString(R.string.week_header_tuesday);
        weekHeaders[3] = res.getString(R.string.week_header_wednesday);
        weekHeaders[4] = res.getString(R.string.week_header_thursday);
        weekHeaders[5] = res.getString(R.string.week_header_friday);
        weekHeaders[6] = res.getString(R.string.week_header_saturday);
        // Turns the resource ids into colour values once, so drawing does not read resources for
        // each day.
        eventColors = new int[eventColorIds.length];
        for (int i = 0; i < eventColorIds.length; i++) {
            eventColors[i] = res.getColor(eventColorIds[i]);
        }
        if (dayPaint == null) {
            dayPaint = new TextPaint();
            dayPaint.setTextAlign(Paint.Align.CENTER);
            dayPaint.setAntiAlias(true);
            dayPaint.density = res.getDisplayMetrics().density;
            dayPaint.setTextSize(res.getDimension(R.dimen.calendar_year_text_size));
        }
        if (weekHeaderPaint == null) {
            weekHeaderPaint = new TextPaint();
            weekHeaderPaint.setTextAlign(Paint.Align.CENTER);
            weekHeaderPaint.setAntiAlias(true);
            weekHeaderPaint.density = res.getDisplayMetrics().density;
            weekHeaderPaint.setTextSize(res.getDimension(R.dimen.calendar_year_week_header_text_size));
            weekHeaderPaint.setColor(weekHeaderColor);
        }
        // Week rules are set before any WEEK_OF_MONTH is read: Sunday starts a row, and a one-day
        // first week makes the row holding day 1 row 1 in every month.
        displayCalendar = Calendar.getInstance();
        displayCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
        displayCalendar.setMinimalDaysInFirstWeek(1);
        // Day 1 first, so the month set next cannot overflow; from day 31, setting February would
        // move the date into March.
        displayCalendar.set(Calendar.DAY_OF_MONTH, 1);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarMiniView);
        // Styleable index 0 gives the month; without the attribute the current month is kept.
        int month = a.getInt(0, displayCalendar.get(Calendar.MONTH));
        a.recycle();
        setDisplayMonth(month);
    }

    public int getDisplayYear() {
        return displayCalendar.get(Calendar.YEAR);
    }

    /**
     * The day stays on 1 (see displayCalendar), so any month is reached exactly. Only a redraw is
     * requested; the selection and the listener are not touched.
     */
    public void setDisplayYearAndMonth(int year, int month) {
        displayCalendar.set(Calendar.YEAR, year);
        displayCalendar.set(Calendar.MONTH, month);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with the decrement in onDetachedFromWindow.
        attachedViewCount++;
    }

    /**
     * When the last attached view detaches, recycles the shared bitmaps and clears them, so the
     * next draw loads and rescales them from resources again.
     */
    @Override
    protected void onDetachedFromWindow() {
        attachedViewCount--;
        // Other instances still draw with the shared bitmaps, so they are kept. The parent detach
        // still runs on this path too.
        if (attachedViewCount > 0) {
            super.onDetachedFromWindow();
            return;
        }
        if (todayBitmap != null) {
            todayBitmap.recycle();
            todayBitmap = null;
        }

        if (ipoStartBitmap != null) {
            ipoStartBitmap.recycle();
            ipoStartBitmap = null;
        }
        if (ipoEndBitmap != null) {
            ipoEndBitmap.recycle();
            ipoEndBitmap = null;
        }
        if (ipoInProgressBitmap != null) {
            ipoInProgressBitmap.recycle();
            ipoInProgressBitmap = null;
        }
        if (ipoResultBitmap != null) {
            ipoResultBitmap.recycle();
            ipoResultBitmap = null;
        }
        if (ipoFixedBitmap != null) {
            ipoFixedBitmap.recycle();
            ipoFixedBitmap = null;
        }
        if (ipoListingBitmap != null) {
            ipoListingBitmap.recycle();
            ipoListingBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellTextWidth, cellTextHeight, baseInCellTextPosX, baseInCellTextPosY;
        padding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        // Rows in the month with Sunday-first weeks. A 31-day month that starts on Saturday spans
        // 6 rows, and a 28-day February that starts on Sunday spans 4.
        int weekRowCount = displayCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
        // The area below blockMarginTop holds the day grid; the week headers and the two lines sit
        // above it.
        int blockHeight = getMeasuredHeight() - blockMarginTop;
        // Average cellHeight = (measured height - padding height) / Number of rows in a month
        float cellHeight = (blockHeight - (padding.top + padding.bottom)) / weekRowCount;
        int calendarWidth = getMeasuredWidth() - (padding.left + padding.right);
        // Both divisions are integer, so cells are whole pixels. Example: height 400,
        // blockMarginTop 40, no padding, 6 rows gives cellHeight 60, and width 700 gives cellWidth
        // 100.
        float cellWidth = calendarWidth / 7;
        Paint.FontMetrics fontMetrics = dayPaint.getFontMetrics();
        cellTextWidth = cellWidth;
        cellTextHeight = (fontMetrics.bottom - fontMetrics.top);
        baseInCellTextPosX = cellTextWidth / 2;
        // Baseline that centres the number vertically. Example: cellHeight 60, font top -20,
        // bottom 5, descent 4 gives 30 + 12.5 - 4 = 38.5.
        baseInCellTextPosY = cellHeight / 2 + cellTextHeight / 2 - fontMetrics.descent;

        // The year lines are drawn without anti-aliasing and with yearLineHeight as the stroke
        // width, then anti-aliasing is restored for the text and marks.
        dayPaint.setAntiAlias(false);
        applyFillStyle(dayPaint, gridColor, yearLineHeight);
        canvas.drawLine(0, yearLine1MarginTop, getMeasuredWidth(), yearLine1MarginTop, dayPaint);
        canvas.drawLine(0, yearLine2MarginTop, getMeasuredWidth(), yearLine2MarginTop, dayPaint);
        dayPaint.setAntiAlias(true);

        // Headers are centred at half a cell plus i cells, with weekHeaderMarginTop as the
        // baseline.
        for (int i = 0; i < weekHeaders.length; i++) {
            canvas.drawText(weekHeaders[i], baseInCellTextPosX + (i * cellWidth), weekHeaderMarginTop, weekHeaderPaint);
        }

        // Moves the origin down to the grid, so the day positions below are measured from its top.
        canvas.translate(0, blockMarginTop);
        displayCalendar.set(Calendar.DATE, 1);
        // roll changes only the day and wraps from the last day to 1 without touching the month,
        // so the loop visits each day once and stops back on day 1.
        do {
            int weekRow = displayCalendar.get(Calendar.WEEK_OF_MONTH);
            int dow = displayCalendar.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK is 1 for Sunday, so Sunday lands in column 0; WEEK_OF_MONTH starts at 1,
            // so the first row is at padding.top.
            cellPosition.set((dow - 1) * cellWidth + padding.left, (weekRow - 1) * cellHeight + padding.top);
            Calendar cTodayCalendar = Calendar.getInstance();

            // Today's bitmap is drawn before every other mark, so event icons and the day number
            // appear above it.
            if (cTodayCalendar.get(Calendar.YEAR) == displayCalendar.get(Calendar.YEAR) && cTodayCalendar.get(Calendar.DAY_OF_YEAR) == displayCalendar.get(Calendar.DAY_OF_YEAR)) {
                drawTodayBitmap(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }

            // IPO start
            if (hasSpecialDate(displayCalendar, 7)){
                    // Each IPO mark is a bitmap the size of the cell placed at its top-left
                    // corner, so when a day has several, the ones drawn later cover the earlier.
                    drawIpoStartBitmap(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }
            // IPO end
            if (hasSpecialDate(displayCalendar, 8)){
                drawIpoEndBitmap(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }
            // IPO in progress
            if (hasSpecialDate(displayCalendar, 11)){
                drawIpoInProgressBitmap(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }
            // IPO result
            if (hasSpecialDate(displayCalendar, 12)){
                drawIpoResultBitmap(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }
            // IPO fixed
            if (hasSpecialDate(displayCalendar, 9)){
                drawIpoFixedBitmap(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }
            // IPO listing
            if (hasSpecialDate(displayCalendar, 10)){
                drawIpoListingBitmap(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }

            // CN holiday
            if (hasSpecialDate(displayCalendar, 1)) {
                // The outline shapes come after the bitmaps, so they show on top of any icon in
                // the same cell.
                drawCircleMark(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }

            // CN event
            if (hasSpecialDate(displayCalendar, 3)) {
                drawCornerBracket(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }

            // US event
            if (hasSpecialDate(displayCalendar, 4)) {
                drawThirdCornerBracket(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }

            // EU event
            if (hasSpecialDate(displayCalendar, 5)) {
                drawSecondCornerBracket(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }

            // Half day
            if (hasSpecialDate(displayCalendar, 6)) {
                drawFilledTriangle(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }
            // US holiday
            if (hasSpecialDate(displayCalendar, 2)) {
                drawPolygonMark(canvas, dayPaint, cellPosition, cellWidth, cellHeight, cellTextHeight);
            }

            // Sundays and HK holidays use the holiday text color
            applyFillPaint(dayPaint, dow == Calendar.SUNDAY || hasSpecialDate(displayCalendar, 0) ? eventColors[0] : defaultColor);
            // The number is drawn last, above every mark. The colour call just above runs for
            // every day because the mark helpers leave dayPaint with their own colour, style and
            // stroke width.
            canvas.drawText("" + displayCalendar.get(Calendar.DAY_OF_MONTH), cellPosition.x + baseInCellTextPosX, cellPosition.y + baseInCellTextPosY, dayPaint);

            displayCalendar.roll(Calendar.DATE, 1);
        } while (displayCalendar.get(Calendar.DATE) != 1);
    }

    /**
     * True when the given kind is switched on and the map holds an event of one of that kind's
     * codes on this exact date. Example: day 5 of zero-based month 2 of year Y is looked up under
     * key Y * 100 + 2, then day 5, then each code in EVENT_CODES[type]. An event found there
     * counts only if its own date has the same year and day of year, and the first such event ends
     * the search. A cleared reference, a switched-off kind or an empty level gives false.
     */
    private boolean hasSpecialDate(Calendar calendar, int type) {
        if (specialDates == null || specialDates.get() == null || !drawEnabled[type]) {
            return false;
        }

        final int limit = EventIntent.EVENT_CODES[type].length;
        HashMap<Integer, HashMap<Integer, List<EventIntent>>> eventsHashMapMonth = specialDates.get()
                .get(calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH));
        if (eventsHashMapMonth != null) {
            HashMap<Integer, List<EventIntent>> eventsHashMapDay = eventsHashMapMonth
                    .get(calendar.get(Calendar.DATE));
            if (eventsHashMapDay != null) {
                for (int i = 0; i < limit; i++) {
                    List<EventIntent> events = eventsHashMapDay
                            .get(EventIntent.EVENT_CODES[type][i]);
                    if (events != null) {
                        for (EventIntent e : events) {
                            Calendar cEventCalendar = e.getEventDate();
                            if (cEventCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                                    && cEventCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Fill style with a fixed width of 2, used before each day number.
     */
    private void applyFillPaint(Paint paint, int color) {
        applyPaintStyle(paint, color, 2.0f, Paint.Style.FILL);
    }

    /**
     * Fill style with a caller-given width: the year lines use it for their thickness, the
     * triangle for its fill.
     */
    private void applyFillStyle(Paint paint, int color, float v) {
        applyPaintStyle(paint, color, v, Paint.Style.FILL);
    }


    /**
     * An L around the text box, with sizeToDraw the text height: from the lower-left corner across
     * the bottom edge and up the right edge, both edges pushed 2 pixels outward. Colour index 3.
     */
    private void drawCornerBracket(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        applyPaintStyle(paint, eventColors[3], 2, Paint.Style.STROKE);

        Path path = new Path();
        path.moveTo((cellPosition.x + cellWidth / 2) - sizeToDraw / 2, (cellPosition.y + cellHeight / 2) + sizeToDraw / 2 + 2);
        path.lineTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 2 + 2, (cellPosition.y + cellHeight / 2) + sizeToDraw / 2 + 2);
        path.lineTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 2 + 2, (cellPosition.y + cellHeight / 2) - sizeToDraw / 2);
        canvas.drawPath(path, paint);
    }

    /**
     * Outline circle centred in the cell with a radius of half the text height, 1 pixel wide,
     * colour index 1.
     */
    private void drawCircleMark(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        applyPaintStyle(paint, eventColors[1], 1, Paint.Style.STROKE);
        canvas.drawCircle(cellPosition.x + cellWidth / 2, cellPosition.y + cellHeight / 2, sizeToDraw / 2, paint);
    }

    /**
     * Same path as drawCornerBracket, stroked with colour index 4.
     */
    private void drawThirdCornerBracket(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        applyPaintStyle(paint, eventColors[4], 2, Paint.Style.STROKE);

        Path path = new Path();
        path.moveTo((cellPosition.x + cellWidth / 2) - sizeToDraw / 2, (cellPosition.y + cellHeight / 2) + sizeToDraw / 2 + 2);
        path.lineTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 2 + 2, (cellPosition.y + cellHeight / 2) + sizeToDraw / 2 + 2);
        path.lineTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 2 + 2, (cellPosition.y + cellHeight / 2) - sizeToDraw / 2);
        canvas.drawPath(path, paint);
    }

    /**
     * Same path as drawCornerBracket, stroked with colour index 5.
     */
    private void drawSecondCornerBracket(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        applyPaintStyle(paint, eventColors[5], 2, Paint.Style.STROKE);

        Path path = new Path();
        path.moveTo((cellPosition.x + cellWidth / 2) - sizeToDraw / 2, (cellPosition.y + cellHeight / 2) + sizeToDraw / 2 + 2);
        path.lineTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 2 + 2, (cellPosition.y + cellHeight / 2) + sizeToDraw / 2 + 2);
        path.lineTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 2 + 2, (cellPosition.y + cellHeight / 2) - sizeToDraw / 2);
        canvas.drawPath(path, paint);
    }

    /**
     * Filled right triangle in the lower-right quarter of a text-height square centred in the
     * cell, with corners at the right middle, the lower right and the bottom middle. Colour index
     * 6.
     */
    private void drawFilledTriangle(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        applyFillStyle(paint, eventColors[6], 1);
        Path path = new Path();
        path.moveTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 2, (cellPosition.y + cellHeight / 2));
        path.lineTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 2, (cellPosition.y + cellHeight / 2) + sizeToDraw / 2);
        path.lineTo((cellPosition.x + cellWidth / 2), (cellPosition.y + cellHeight / 2) + sizeToDraw / 2);
        path.close();
        canvas.drawPath(path, paint);
    }


    /**
     * Outline of a text-height square centred in the cell with its lower-right corner cut off
     * diagonally from a quarter above the bottom on the right edge to a quarter right of centre on
     * the bottom edge. Example: with s = 20 the cut removes 5 pixels along each edge. Colour index
     * 2, 1 pixel wide.
     */
    private void drawPolygonMark(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        applyPaintStyle(paint, eventColors[2], 1, Paint.Style.STROKE);
        Path path = new Path();
        path.moveTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 2, (cellPosition.y + cellHeight / 2) + sizeToDraw / 4);
        path.lineTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 2, (cellPosition.y + cellHeight / 2) - sizeToDraw / 2);
        path.lineTo((cellPosition.x + cellWidth / 2) - sizeToDraw / 2, (cellPosition.y + cellHeight / 2) - sizeToDraw / 2);
        path.lineTo((cellPosition.x + cellWidth / 2) - sizeToDraw / 2, (cellPosition.y + cellHeight / 2) + sizeToDraw / 2);
        path.lineTo((cellPosition.x + cellWidth / 2) + sizeToDraw / 4, (cellPosition.y + cellHeight / 2) + sizeToDraw / 2);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Loads the themed icon on first use and scales it to the current cell size, cut to whole
     * pixels. Because the bitmap is static, later draws and other instances reuse that first size
     * until onDetachedFromWindow clears it. sizeToDraw is not used, and the filter and dither
     * settings stay on dayPaint afterwards.
     */
    private void drawTodayBitmap(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if (todayBitmap == null) {
            todayBitmap = ((BitmapDrawable) getResources().getDrawable(ResourceIdSets.todayIcons[Util.themeIndex])).getBitmap();
            todayBitmap = Bitmap.createScaledBitmap(todayBitmap, (int)cellWidth, (int)cellHeight, false);

        }
        canvas.drawBitmap(todayBitmap, cellPosition.x, cellPosition.y, paint);
    }

    /**
     * Same load, scale and draw pattern as drawTodayBitmap, for its own icon set and static field;
     * the four methods below follow it too.
     */
    private void drawIpoStartBitmap(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if (ipoStartBitmap == null) {
            ipoStartBitmap = ((BitmapDrawable) getResources().getDrawable(ResourceIdSets.ipoStartIcons[Util.themeIndex])).getBitmap();
            ipoStartBitmap = Bitmap.createScaledBitmap(ipoStartBitmap, (int)cellWidth, (int)cellHeight, false);

        }
        canvas.drawBitmap(ipoStartBitmap, cellPosition.x, cellPosition.y, paint);
    }
    private void drawIpoEndBitmap(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if (ipoEndBitmap == null) {
            ipoEndBitmap = ((BitmapDrawable) getResources().getDrawable(ResourceIdSets.ipoEndIcons[Util.themeIndex])).getBitmap();
            ipoEndBitmap = Bitmap.createScaledBitmap(ipoEndBitmap, (int)cellWidth, (int)cellHeight, false);

        }
        canvas.drawBitmap(ipoEndBitmap, cellPosition.x, cellPosition.y, paint);
    }

    private void drawIpoInProgressBitmap(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if (ipoInProgressBitmap == null) {
            ipoInProgressBitmap = ((BitmapDrawable) getResources().getDrawable(ResourceIdSets.ipoInProgressIcons[Util.themeIndex])).getBitmap();
            ipoInProgressBitmap = Bitmap.createScaledBitmap(ipoInProgressBitmap, (int)cellWidth, (int)cellHeight, false);

        }
        canvas.drawBitmap(ipoInProgressBitmap, cellPosition.x, cellPosition.y, paint);
    }

    private void drawIpoResultBitmap(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if (ipoResultBitmap == null) {
            ipoResultBitmap = ((BitmapDrawable) getResources().getDrawable(ResourceIdSets.ipoResultIcons[Util.themeIndex])).getBitmap();
            ipoResultBitmap = Bitmap.createScaledBitmap(ipoResultBitmap, (int)cellWidth, (int)cellHeight, false);

        }
        canvas.drawBitmap(ipoResultBitmap, cellPosition.x, cellPosition.y, paint);
    }

    private void drawIpoFixedBitmap(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if (ipoFixedBitmap == null) {
            ipoFixedBitmap = ((BitmapDrawable) getResources().getDrawable(ResourceIdSets.ipoFixedIcons[Util.themeIndex])).getBitmap();
            ipoFixedBitmap = Bitmap.createScaledBitmap(ipoFixedBitmap, (int)cellWidth, (int)cellHeight, false);

        }
        canvas.drawBitmap(ipoFixedBitmap, cellPosition.x, cellPosition.y, paint);
    }

    private void drawIpoListingBitmap(Canvas canvas, Paint paint, PointF cellPosition, float cellWidth, float cellHeight, float sizeToDraw) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        if (ipoListingBitmap == null) {
            ipoListingBitmap = ((BitmapDrawable) getResources().getDrawable(ResourceIdSets.ipoListingIcons[Util.themeIndex])).getBitmap();
            ipoListingBitmap = Bitmap.createScaledBitmap(ipoListingBitmap, (int)cellWidth, (int)cellHeight, false);

        }
        canvas.drawBitmap(ipoListingBitmap, cellPosition.x, cellPosition.y, paint);
    }



    public void setDisplayMonth(Date date) {
        // Date.getYear() counts from 1900
        setDisplayYearAndMonth(date.getYear() + 1900, date.getMonth());
    }

    /**
     * Only the year and month are taken; the day and time of the given calendar are ignored.
     */
    public void setDisplayMonth(Calendar date) {
        setDisplayYearAndMonth(date.get(Calendar.YEAR), date.get(Calendar.MONTH));
    }

    public void setDisplayYear(int year) {
        setDisplayYearAndMonth(year, displayCalendar.get(Calendar.MONTH));
    }

    public void setDisplayMonth(int month) {
        setDisplayYearAndMonth(displayCalendar.get(Calendar.YEAR), month);
    }

    /**
     * The setDraw methods map each event kind to its index in drawEnabled and eventColors: 0 to 6
     * here, 7 to 12 for the IPO kinds further down.
     */
    public void setDrawHKHoliday(boolean draw) {
        setDrawFlag(0, draw);
    }

    public void setDrawCNHoliday(boolean draw) {
        setDrawFlag(1, draw);
    }

    public void setDrawUSHoliday(boolean draw) {
        setDrawFlag(2, draw);
    }

    public void setDrawCNEvent(boolean draw) {
        setDrawFlag(3, draw);
    }

    public void setDrawUSEvent(boolean draw) {
        setDrawFlag(4, draw);
    }

    public void setDrawEUEvent(boolean draw) {
        setDrawFlag(5, draw);
    }

    public void setDrawHalfday(boolean draw) {
        setDrawFlag(6, draw);
    }

    /**
     * Only the flag changes; no redraw is requested, so call refresh to show the change. The index
     * must be below the number of EVENT_CODES groups.
     */
    public void setDrawFlag(int index, boolean draw) {
        drawEnabled[index] = draw;
    }

    /**
     * Only a weak reference is kept, so the caller must hold the map for as long as marks should
     * show. No redraw is requested.
     */
    public void setSpecialDate(SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>> specialDates) {
        this.specialDates = new WeakReference<SortedMap<Integer, HashMap<Integer, HashMap<Integer, List<EventIntent>>>>>(specialDates);

    }

    /**
     * A colour of -1 is replaced by defaultColor; the stroke width and style stay on the paint for
     * whatever it draws next.
     */
    private void applyPaintStyle(Paint paint, int color, float stroke, Paint.Style style) {
        paint.setColor(color == -1 ? defaultColor : color);
        paint.setStrokeWidth(stroke);
        paint.setStyle(style);
    }

    public void setDrawIPOStart(boolean draw) {
        setDrawFlag(7, draw);
    }

    public void setDrawIPOEnd(boolean draw) {
        setDrawFlag(8, draw);
    }

    public void setDrawIPOFixed(boolean draw) {
        setDrawFlag(9, draw);
    }

    public void setDrawIPOListing(boolean draw) {
        setDrawFlag(10, draw);
    }

    public void setDrawIPOInProgress(boolean draw) {
        setDrawFlag(11, draw);
    }

    public void setDrawIPOResult(boolean draw) {
        setDrawFlag(12, draw);
    }


    /**
     * One listener at a time; a later call replaces the earlier one, and null stops notifications.
     */
    public void setCalendarEventListener(CalendarEventListener listener) {
        calendarEventListener = listener;
    }

    /**
     * Returns the stored instance itself, so changing it changes the selection and where stepMonth
     * starts.
     */
    public Calendar getSelectedDate() {
        return selectedDate;
    }

    /** Shows the date's month with the date picked and tells the listener. */
    public void setSelectedDate(Calendar date) {
        // Clones the argument so that later changes to the caller's object do not move the
        // selection. The listener receives this same clone, and is told even when the date equals
        // the current selection.
        Calendar picked = (Calendar) date.clone();
        selectedDate = picked;
        setDisplayMonth(picked);
        if (calendarEventListener != null) {
            calendarEventListener.onDateSelected(picked);
        }
    }

    public void showNextMonth() {
        stepMonth(1);
    }

    public void showPrevMonth() {
        stepMonth(-1);
    }

    private void stepMonth(int step) {
        // Works on a copy so that a step outside the range leaves selectedDate unchanged.
        Calendar date = (Calendar) selectedDate.clone();
        // The result is always the 1st of the new month, and setting day 1 before the add keeps a
        // 31st from spilling past a shorter month.
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MONTH, step);
        // Whole-month index year * 12 + month, so the limits compare months and not exact times.
        // Example: a step forward from December of maxDate's year gives (Y + 1) * 12 + 0, above Y
        // * 12 + 11, and is ignored.
        int months = date.get(Calendar.YEAR) * 12 + date.get(Calendar.MONTH);
        if ((step > 0 && months > maxDate.get(Calendar.YEAR) * 12 + maxDate.get(Calendar.MONTH))
                || (step < 0 && months < minDate.get(Calendar.YEAR) * 12 + minDate.get(Calendar.MONTH))) {
            return;
        }
        setSelectedDate(date);
    }

    public void refresh() {
        invalidate();
    }

    /** One label a month from minDate to maxDate, in the calendar_display_month_format pattern. */
    public ArrayList<String> buildMonthLabels(Context context) {
        // The pattern comes from resources and the formatter uses the default locale.
        SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.calendar_display_month_format));
        ArrayList<String> labels = new ArrayList<String>();
        // Works on a clone so the static minDate is left as it is.
        Calendar month = (Calendar) minDate.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // The 1st of December of maxDate's year is not after December 31, so it is included and
        // the loop stops at the following January: 12 labels, or 24 when maxDate is in the next
        // year.
        while (!month.after(maxDate)) {
            labels.add(format.format(month.getTime()));
            month.add(Calendar.MONTH, 1);
        }
        return labels;
    }

    /**
     * A tap picks the day drawn under it (the cells laid out as in onDraw). A month with a click
     * listener (a month of the year view) is clicked as a whole instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A view with a click listener keeps the platform's click handling instead of picking a
        // day.
        if (hasOnClickListeners()) {
            return super.onTouchEvent(event);
        }
        // Claiming the down event is what makes the matching up event arrive here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        // Moves, cancels and other actions get the default handling; only the up event picks a
        // day.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // A clone, so displayCalendar keeps its day and its Sunday-first week rules carry over to
        // the search below.
        Calendar day = (Calendar) displayCalendar.clone();
        day.set(Calendar.DATE, 1);
        int weekRowCount = day.getActualMaximum(Calendar.WEEK_OF_MONTH);
        // Same grid geometry as onDraw, including the integer division, so a tap maps to the cell
        // drawn under it.
        float cellHeight = (getMeasuredHeight() - blockMarginTop - (getPaddingTop() + getPaddingBottom())) / weekRowCount;
        float cellWidth = (getMeasuredWidth() - (getPaddingLeft() + getPaddingRight())) / 7;
        // Example: with cellWidth 100 and no padding, a tap at x = 250 gives column 2, which the
        // loop below matches to DAY_OF_WEEK 3, Tuesday.
        int row = (int) ((event.getY() - blockMarginTop - getPaddingTop()) / cellHeight);
        int column = (int) ((event.getX() - getPaddingLeft()) / cellWidth);
        int lastDay = day.getActualMaximum(Calendar.DATE);
        // Looks for the day drawn in that row and column. Empty cells before day 1 or after the
        // last day, and taps outside the grid, match nothing.
        for (int d = 1; d <= lastDay; d++) {
            day.set(Calendar.DATE, d);
            if (day.get(Calendar.WEEK_OF_MONTH) == row + 1 && day.get(Calendar.DAY_OF_WEEK) == column + 1) {
                setSelectedDate(day);
                return true;
            }
        }
        // The up event is claimed even when no day matched; the selection then stays as it was.
        return true;
    }
}
