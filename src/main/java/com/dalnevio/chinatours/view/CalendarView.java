/*
 * Keeps the shown month as a Calendar at midnight of its first day, and derives every grid cell
 * from it through dayAt, so drawing and touch agree on which day sits in each cell. onDraw paints
 * the weekday header and 42 days, shading those between selectedStartDate and selectedEndDate.
 * onTouchEvent maps a lift to a cell, updates the two dates and redraws. clickLeftMonth and
 * clickRightMonth move the month and leave the selection as it is.
 */
package com.dalnevio.chinatours.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * A month grid the view draws itself: a row of weekday names over six weeks of seven days. A tap
 * selects one day, or with setSelectMore(true) the start and then the end of a range, and reports
 * the tapped day to the OnItemClickListener.
 */
public class CalendarView extends View {
    private static final String[] WEEKDAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * Seven rows: the weekday header plus six weeks. That is 42 cells, enough for 31 days plus up
     * to six leading days.
     */
    private static final int ROWS = 7;
    private static final int COLUMNS = 7;
    private static final int SELECTED = 0xFFFF8800;

    /** Midnight of the first day of the month shown. */
    private final Calendar month = Calendar.getInstance();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean selectMore;
    private Date selectedStartDate, selectedEndDate;
    private OnItemClickListener onItemClickListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every grid date is cloned from this, so all selected Dates fall at midnight and compare
        // day for day.
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** True selects a range of days, false a single day. */
    public void setSelectMore(boolean selectMore) {
        this.selectMore = selectMore;
    }

    /** The month shown, as "year-month" with the month from 1 to 12. */
    public String getYearAndmonth() {
        return month.get(Calendar.YEAR) + "-" + (month.get(Calendar.MONTH) + 1);
    }

    public String clickLeftMonth() {
        month.add(Calendar.MONTH, -1);
        invalidate();
        return getYearAndmonth();
    }

    public String clickRightMonth() {
        month.add(Calendar.MONTH, 1);
        invalidate();
        return getYearAndmonth();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /** The day in the given week (0 to 5) and column (0 is Sunday) of the grid. */
    private Calendar dayAt(int week, int column) {
        Calendar day = (Calendar) month.clone();
        // Steps back to the Sunday on or before the 1st, then forward by the cell's index. If the
        // 1st is a Wednesday, DAY_OF_WEEK is 4, so week 0 column 0 is the 1st minus 3 days and
        // week 0 column 3 is the 1st.
        day.add(Calendar.DAY_OF_MONTH, week * COLUMNS + column - (month.get(Calendar.DAY_OF_WEEK) - 1));
        return day;
    }

    private boolean isSelected(Date date) {
        if (selectedStartDate == null) {
            return false;
        }
        // With no end yet only the start day is shaded; the range includes both ends.
        Date end = selectedEndDate == null ? selectedStartDate : selectedEndDate;
        return !date.before(selectedStartDate) && !date.after(end);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / (float) COLUMNS;
        float cellHeight = getHeight() / (float) ROWS;
        paint.setTextSize(cellHeight * 0.4f);
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically in a cell; each week row adds its top to this.
        float baseline = cellHeight / 2 - (paint.descent() + paint.ascent()) / 2;
        for (int column = 0; column < COLUMNS; column++) {
            paint.setColor(Color.DKGRAY);
            canvas.drawText(WEEKDAYS[column], (column + 0.5f) * cellWidth, baseline, paint);
            for (int week = 0; week < ROWS - 1; week++) {
                Calendar day = dayAt(week, column);
                float top = (week + 1) * cellHeight;
                if (isSelected(day.getTime())) {
                    paint.setColor(SELECTED);
                    canvas.drawRect(column * cellWidth, top, (column + 1) * cellWidth, top + cellHeight, paint);
                    paint.setColor(Color.WHITE);
                } else {
                    // Leading and trailing days of the neighbouring months show in light gray.
                    paint.setColor(day.get(Calendar.MONTH) == month.get(Calendar.MONTH) ? Color.BLACK : Color.LTGRAY);
                }
                canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), (column + 0.5f) * cellWidth, top + baseline, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming the down and move events keeps the gesture coming to this view; only the lift
        // selects.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // On a 700 by 700 view, a lift at (350, 150) gives column 3 and row 1, which is week 0. A
        // y below 100 falls in the header, gives week -1 and is ignored.
        int column = (int) (event.getX() * COLUMNS / getWidth());
        int week = (int) (event.getY() * ROWS / getHeight()) - 1;
        if (week < 0 || week >= ROWS - 1 || column < 0 || column >= COLUMNS) {
            return true;
        }
        Date downDate = dayAt(week, column).getTime();
        // A fresh selection starts in single mode, when nothing is selected, or when a range is
        // already complete; in range mode the end is cleared to wait for the second tap.
        if (!selectMore || selectedStartDate == null || selectedEndDate != null) {
            selectedStartDate = downDate;
            selectedEndDate = selectMore ? null : downDate;
        } else if (downDate.before(selectedStartDate)) {
            selectedEndDate = selectedStartDate;
            selectedStartDate = downDate;
        } else {
            selectedEndDate = downDate;
        }
        invalidate();
        if (onItemClickListener != null) {
            // In range mode the first tap reports a null end.
            onItemClickListener.OnItemClick(selectedStartDate, selectedEndDate, downDate);
        }
        return true;
    }

    public interface OnItemClickListener {
        void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
    }
}
