/*
 * Mutable holder of a page code and a dirty flag that starts false.
 */
package app.data;

public class PageState {
    public int code;
    public boolean dirty;

    public PageState(int code) {
        this.code = code;
        dirty = false;
    }
}
