/*
 * Lists two scaling modes: center crop and center inside.
 */
package app.scale;

public enum ScaleType {
    CENTER_CROP,
    CENTER_INSIDE
}
