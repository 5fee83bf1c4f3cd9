/*
 * Intent subtype that carries menu page settings as extras. The shorter constructors chain to the
 * nine-argument one, which writes all nine extras; they default shortcutImage to 0, isNew and
 * realTime to false, showIcon to true and showDefault to false. The menuName-only and tradingQuota
 * constructors write only their own extras, and enableTeletext adds a flag and returns the same
 * object for chaining.
 */
package app.data;

import android.content.Intent;

public class PageIntent extends Intent {

    public PageIntent(int menuName) {
        putExtra("menu_name", menuName);
    }

    public PageIntent(int menuName, int menuImage, int shortcutImage, boolean shortcut, int pageId) {
        this(menuName, menuImage, shortcutImage, shortcut, pageId, false, false, true);
    }

    public PageIntent(int menuName, int menuImage, boolean shortcut, int pageId) {
        this(menuName, menuImage, 0, shortcut, pageId, false, false,true);
    }

    public PageIntent(int menuName, int menuImage, int shortcutImage, boolean shortcut, int pageId, boolean isNew, boolean realTime, boolean showIcon) {
        this(menuName, menuImage, shortcutImage, shortcut, pageId, isNew, realTime, showIcon, false);
    }

    public PageIntent(int menuName, int menuImage, int shortcutImage, boolean shortcut, int pageId, boolean isNew, boolean realTime, boolean showIcon, boolean showDefault) {
        putExtra("menu_name", menuName);
        putExtra("menu_image", menuImage);
        putExtra("shortcut_image", shortcutImage);
        putExtra("shortcut",shortcut);
        putExtra("page_id", pageId);
        putExtra("is_new", isNew);
        putExtra("real_time", realTime);
        putExtra("show_icon", showIcon);
        putExtra("show_default", showDefault);
    }

    public PageIntent(boolean tradingQuota, int pageId) {
        // Readers must use this exact key spelling to find the value.
        putExtra("is_tarding_quota", tradingQuota);
        putExtra("page_id", pageId);
    }

    public PageIntent enableTeletext() {
        putExtra("is_teletext", true);
        return this;
    }

    public PageIntent() {

    }
}
