/*
 * Stores a label's appearance in mutable fields with defaults, which the drawing code reads back
 * through getters. Each alias setter forwards to one main setter, so every attribute lives in a
 * single field and the last call wins. Text size comes from three places: the default of 20, the
 * constructor that takes a context, and setSize. Whichever of these runs last decides it.
 */
package app.series;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * How a label on a chart looks: its text and colours, an optional line across the chart at the
 * label's value, an icon or background, and offsets from the point it marks. The setters return
 * the style so they chain; where the chart classes use two names for one attribute both are
 * kept.
 */
public class LabelStyle {
    /**
     * Never null, because setText turns null into the empty string, so callers can measure or draw
     * it without a check.
     */
    private String text = "";
    private int textColor = 0xFF808080;
    /**
     * Used as is when no context or box size is given.
     */
    private float textSize = 20;
    private boolean bold;
    private boolean showText = true;
    private boolean showTextBox;
    private boolean showLine;
    /**
     * Has the same default as the text colour but is a separate field: setColor changes only the
     * text, not the line.
     */
    private int lineColor = 0xFF808080;
    private float lineWidth = 1;
    /**
     * Starts at 0, which is RenderDefaults.SOLID.
     */
    private int lineStroke;
    private float offsetX;
    private float offsetY;
    /**
     * Placed by its own offsets, iconOffsetX and iconOffsetY, not by the text offsets.
     */
    private Drawable icon;
    private float iconOffsetX;
    private float iconOffsetY;
    private Drawable background;
    private float backgroundOffset;
    private boolean drawOnTop;
    private boolean alignInside;
    /**
     * A label starts right-aligned, visible and floating until a setter turns these off.
     */
    private boolean alignRight = true;
    private boolean visible = true;
    private boolean floating = true;
    /**
     * Written only by setSize.
     */
    private float width;
    private float height;

    public LabelStyle() {
    }

    public LabelStyle(Context context) {
        // A null context keeps the default size.
        if (context != null) {
            // Scales with the user's font setting: a scaledDensity of 2 gives 20, the same as the
            // default.
            textSize = context.getResources().getDisplayMetrics().scaledDensity * 10;
        }
    }

    public LabelStyle setText(String t) {
        text = t == null ? "" : t;
        return this;
    }

    public String getText() {
        return text;
    }

    public LabelStyle setTextColor(int c) {
        textColor = c;
        return this;
    }

    public LabelStyle setColor(int c) {
        return setTextColor(c);
    }

    public int getTextColor() {
        return textColor;
    }

    public LabelStyle setBold(boolean b) {
        bold = b;
        return this;
    }

    public boolean isBold() {
        return bold;
    }

    /** The label's box; its height is also the text size. */
    public LabelStyle setSize(float w, float h) {
        width = w;
        height = h;
        // The text fills 80% of the box height, so a height of 25 gives 20.
        textSize = h * 0.8f;
        return this;
    }

    public LabelStyle setLabelSize(float w, float h) {
        return setSize(w, h);
    }

    public float getTextSize() {
        return textSize;
    }

    public float getWidth() {
        return width;
    }

    public LabelStyle setShowText(boolean s) {
        showText = s;
        return this;
    }

    public LabelStyle setTextVisible(boolean s) {
        return setShowText(s);
    }

    public boolean isShowText() {
        return showText;
    }

    public LabelStyle setShowTextBox(boolean s) {
        showTextBox = s;
        return this;
    }

    public boolean isShowTextBox() {
        return showTextBox;
    }

    public LabelStyle setShowLine(boolean s) {
        showLine = s;
        return this;
    }

    public LabelStyle setLineVisible(boolean s) {
        return setShowLine(s);
    }

    public boolean isShowLine() {
        return showLine;
    }

    public LabelStyle setLineColor(int c) {
        lineColor = c;
        return this;
    }

    public int getLineColor() {
        return lineColor;
    }

    public LabelStyle setLineWidth(float w) {
        lineWidth = w;
        return this;
    }

    public LabelStyle setLineWidth(int w) {
        // The cast selects the float overload; without it the call would resolve to this method
        // again and recurse without end.
        return setLineWidth((float) w);
    }

    public LabelStyle setStrokeWidth(float w) {
        return setLineWidth(w);
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /** One of the RenderDefaults strokes. */
    public LabelStyle setLineStroke(int s) {
        lineStroke = s;
        return this;
    }

    public LabelStyle setLineStyle(int s) {
        return setLineStroke(s);
    }

    public int getLineStroke() {
        return lineStroke;
    }

    public LabelStyle setXOffset(float x) {
        offsetX = x;
        return this;
    }

    public LabelStyle setOffsetX(float x) {
        return setXOffset(x);
    }

    public LabelStyle setLabelWidth(int w) {
        // Stores w as the x offset; the box width is set only by setSize.
        return setXOffset(w);
    }

    public float getXOffset() {
        return offsetX;
    }

    public LabelStyle setYOffset(float y) {
        offsetY = y;
        return this;
    }

    public LabelStyle setOffsetY(float y) {
        return setYOffset(y);
    }

    public LabelStyle setLabelOffsetY(int y) {
        // The int form of setYOffset, widened to float.
        return setYOffset(y);
    }

    public float getYOffset() {
        return offsetY;
    }

    public LabelStyle setIcon(Drawable d) {
        icon = d;
        return this;
    }

    public Drawable getIcon() {
        return icon;
    }

    public LabelStyle setIconXOffset(float x) {
        iconOffsetX = x;
        return this;
    }

    public float getIconXOffset() {
        return iconOffsetX;
    }

    public LabelStyle setIconYOffset(float y) {
        iconOffsetY = y;
        return this;
    }

    public LabelStyle setIconOffsetY(int y) {
        return setIconYOffset(y);
    }

    public float getIconYOffset() {
        return iconOffsetY;
    }

    public LabelStyle setBackground(Drawable d) {
        // Passing null clears the background, while setBackground(int) always stores a non-null
        // drawable.
        background = d;
        return this;
    }

    public LabelStyle setBackground(int color) {
        // Wraps the colour in a ColorDrawable, so getBackground returns a Drawable for either
        // setter.
        return setBackground(new ColorDrawable(color));
    }

    public Drawable getBackground() {
        return background;
    }

    public LabelStyle setBackgroundOffset(float o) {
        backgroundOffset = o;
        return this;
    }

    public float getBackgroundOffset() {
        return backgroundOffset;
    }

    /** Drawn above the series; the default (and setBehindSeries(true)) draws it behind them. */
    public LabelStyle setDrawOnTop(boolean t) {
        drawOnTop = t;
        return this;
    }

    public LabelStyle setBehindSeries(boolean b) {
        // The inverse of setDrawOnTop: passing true here stores false in drawOnTop.
        return setDrawOnTop(!b);
    }

    public boolean isDrawOnTop() {
        return drawOnTop;
    }

    /** Text inside the plot area rather than in the margin. */
    public LabelStyle setAlignInside(boolean a) {
        alignInside = a;
        return this;
    }

    public boolean isAlignInside() {
        return alignInside;
    }

    public LabelStyle setAlignRight(boolean a) {
        alignRight = a;
        return this;
    }

    public boolean isAlignRight() {
        return alignRight;
    }

    public LabelStyle setVisible(boolean v) {
        visible = v;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    /** A floating label follows its value; a fixed one stays at the plot edge. */
    public LabelStyle setFloating(boolean f) {
        floating = f;
        return this;
    }

    public boolean isFloating() {
        return floating;
    }
}
