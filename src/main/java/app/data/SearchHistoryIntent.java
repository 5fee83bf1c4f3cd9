/*
 * Keeps most-recent-first lists of searches and read items as extras on the Intent itself. Each
 * add method reads a list extra, moves the given entry to the front, removes any earlier copy so
 * it appears once, trims the list to a fixed cap and writes it back under the same key. The
 * integer-list and US-code methods also store a formatted last-update time based on
 * Util.currentTimeWithOffset, under a key for each list.
 */
package app.data;

import android.content.Intent;

import app.config.DateFormats;

import com.valletro.mwinner.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SearchHistoryIntent extends Intent {
    /**
     * Only these covType values are recorded; any other covType returns false without touching the
     * extras.
     */
    private static final List<String> ALLOWED_CODES = Arrays.asList("110000", "110010");

    /**
     * The entry joins covType and code with a comma, so ("110000", "A1") is stored as "110000,A1";
     * adding it again moves it back to index 0 instead of duplicating it.
     */
    public boolean addFutureLatestSearch(String covType, String code) {
        if (!ALLOWED_CODES.contains(covType))
            return false;
        // The "future_latest_search" extra must already be present; a missing list is not replaced
        // with an empty one here.
        ArrayList<String> futureSearchItems = getStringArrayListExtra("future_latest_search");
        String cc = covType + "," + code;
        int idx = futureSearchItems.indexOf(cc);
        if (idx != -1)
            futureSearchItems.remove(idx);
        futureSearchItems.add(0, cc);
        // Keeps the 20 newest entries: adding a 21st entry puts it at index 0 and drops the one
        // pushed to index 20.
        while (futureSearchItems.size() > 20)
            futureSearchItems.remove(20);

        putStringArrayListExtra("future_latest_search", futureSearchItems);
        return true;
    }

    /**
     * Indexes rejected by Util.isInvalidIndex are ignored; otherwise ic moves to the front of
     * "latest_search", the list is capped at 50 and its update time is refreshed.
     */
    public void addLatestSearch(int ic) {
        if (Util.isInvalidIndex(ic))
            return;

        // Retrieve latest search from intent
        ArrayList<Integer> latestSearchItems = getIntegerArrayListExtra("latest_search");
        if (latestSearchItems == null)
            latestSearchItems = new ArrayList<>();
        if (latestSearchItems.contains(ic))
            latestSearchItems.remove(Integer.valueOf(ic));
        latestSearchItems.add(0, ic);
        // With 50 entries, adding a new one gives 51 and removes the entry at index 50, the
        // oldest.
        while (latestSearchItems.size() > 50) {
            latestSearchItems.remove(50);
        }

        putIntegerArrayListExtra("latest_search", latestSearchItems);
        putExtra("latest_search_last_update_time", DateFormats.timestampFormat.format(new Date(Util.currentTimeWithOffset())));
    }

    /**
     * Same move-to-front and 50-entry cap as addLatestSearch, but on "latest_search_sh" with its
     * own update-time key.
     */
    public void addAShareLatestSearch(int ic) {
        if (!Util.isInvalidIndex(ic))
            return;

        // Retrieve latest search from intent
        ArrayList<Integer> latestSearchItems = getIntegerArrayListExtra("latest_search_sh");
        if (latestSearchItems == null)
            latestSearchItems = new ArrayList<>();
        if (latestSearchItems.contains(ic))
            latestSearchItems.remove(Integer.valueOf(ic));
        latestSearchItems.add(0, ic);
        while (latestSearchItems.size() > 50) {
            latestSearchItems.remove(50);
        }

        putIntegerArrayListExtra("latest_search_sh", latestSearchItems);
        putExtra("a_share_latest_search_last_update_time", DateFormats.timestampFormat.format(new Date(Util.currentTimeWithOffset())));
    }

    /**
     * String codes for "latest_search_us" get the same front insertion and 50-entry cap, with no
     * validity check on code.
     */
    public void addUsLatestSearch(String code) {
        ArrayList<String> latestSearchItems = getStringArrayListExtra("latest_search_us");
        if (latestSearchItems == null)
            latestSearchItems = new ArrayList<>();
        if (latestSearchItems.contains(code))
            latestSearchItems.remove(code);
        latestSearchItems.add(0, code);
        while (latestSearchItems.size() > 50) {
            latestSearchItems.remove(50);
        }

        putStringArrayListExtra("latest_search_us", latestSearchItems);
        putExtra("us_share_latest_search_last_update_time", DateFormats.timestampFormat.format(new Date(Util.currentTimeWithOffset())));
    }

    /**
     * Removes any earlier copy of id and appends it at the end, so each id appears once; the list
     * has no cap and the extra must already exist.
     */
    public boolean markCommentaryRead(String id) {
        ArrayList<String> readCommentary = getStringArrayListExtra("read_commentary");
        readCommentary.remove(id);
        readCommentary.add(id);
        putStringArrayListExtra("read_commentary", readCommentary);
        return true;
    }

    /**
     * articleId always ends up last in "read_news", and the list must already exist.
     */
    public boolean markNewsRead(String articleId) {
        ArrayList<String> readArticle = getStringArrayListExtra("read_news");
        int removeIndex = readArticle.indexOf(articleId);
        if (removeIndex != -1)
            readArticle.remove(removeIndex);
        else
            readArticle.remove(0);
        readArticle.add(articleId);
        putStringArrayListExtra("read_news", readArticle);
        return true;
    }

    /**
     * Shares "search_history" with addSearchHistory and stores the number as its decimal string,
     * so 700 and "700" count as the same entry in both methods.
     */
    public void addSearchHistoryCode(int numericCode) {
        ArrayList<String> searchHistory = getStringArrayListExtra("search_history");
        if (searchHistory == null)
            searchHistory = new ArrayList<>();
        if (searchHistory.contains(Integer.toString(numericCode)))
            searchHistory.remove(Integer.toString(numericCode));
        searchHistory.add(0, Integer.toString(numericCode));
        while (searchHistory.size() > 20)
            searchHistory.remove(20);
        putStringArrayListExtra("search_history", searchHistory);
    }

    public void addSearchHistory(String item) {
        ArrayList<String> searchHistory = getStringArrayListExtra("search_history");
        if (searchHistory == null)
            searchHistory = new ArrayList<>();
        if (searchHistory.contains(item))
            searchHistory.remove(item);
        searchHistory.add(0, item);
        while (searchHistory.size() > 20)
            searchHistory.remove(20);
        putStringArrayListExtra("search_history", searchHistory);
    }

    public void setBasicQuoteShortcutFirst() {
        ArrayList<Integer> menuShortcut = getIntegerArrayListExtra("menu_shortcut");
        Integer basicQuoteIndex = 84;
        if (menuShortcut.contains(basicQuoteIndex)) {
            menuShortcut.remove(menuShortcut.indexOf(basicQuoteIndex));
            menuShortcut.add(0);
            putExtra("is_menu_contain_basic_quote", true);
        }
        putIntegerArrayListExtra("menu_shortcut", menuShortcut);
    }

    /**
     * Reads the flag written by setBasicQuoteShortcutFirst; the flag is set to false at the end of
     * every call.
     */
    public void restoreBasicQuoteShortcut() {
        Integer basicQuoteIndex = 0;
        boolean isMenuContainBasicQuote = getBooleanExtra("is_menu_contain_basic_quote", false);
        ArrayList<Integer> menuShortcut = getIntegerArrayListExtra("menu_shortcut");
        if (isMenuContainBasicQuote && menuShortcut.contains(basicQuoteIndex)) {
            menuShortcut.remove(menuShortcut.indexOf(basicQuoteIndex));
            menuShortcut.add(84);
            putExtra("is_menu_contain_basic_quote", true);
        }
        putExtra("is_menu_contain_basic_quote", false);
    }
}
