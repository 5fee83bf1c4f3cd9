package app.render;

/**
 * The stroke styles of chart lines: plain, or dashed (reference lines such as the previous
 * close).
 */
public final class RenderDefaults {
    public static final int SOLID = 0;
    public static final int DASHED = 1;
    /** The stroke of a data line. */
    public static final int LINE_STROKE = SOLID;
    /** The stroke of a reference line. */
    public static final int REFERENCE_STROKE = DASHED;
    public static final int REFERENCE_LINE_STYLE = REFERENCE_STROKE;

    private RenderDefaults() {
    }
}
