package app.ui;

import android.view.Window;

/** Tints the status bar of a window. */
public class StatusBarTint {

    private final Window window;

    public StatusBarTint(Window window) {
        this.window = window;
    }

    public void setColor(int color) {
        window.setStatusBarColor(color);
    }
}
