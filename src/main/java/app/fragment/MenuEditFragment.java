/*
 * Lets the user choose which menu pages fill the home shortcut slots; the number of slots comes
 * from MainActivity.shortcutCount. onPreCreateView loads the saved page ids and builds the
 * per-category page lists plus a map of all pages keyed by category prefix. createView and
 * initViews attach the views and the grid adapter, and bindListeners needs all three of these done
 * before it builds the first preview and shows the first tab. Taps on grid cells and on preview
 * slots edit shortcutIds and shortcutItems together, and refreshPreview redraws the result.
 * Confirm saves the ids only when every slot is filled, while cancel leaves the screen without
 * writing them.
 */
package app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.MenuItemAdapter2;
import app.data.PageIntent;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class MenuEditFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Tabs and their count badges; refreshPreview shows a badge container only when at least one
     * shortcut belongs to that tab.
     */
    private View quoteTab, marketTab, toolTab, shhkTab;
    private TextView quoteCounter, marketCounter, toolCounter, shhkCounter;
    private View quoteCounterContainer, marketCounterContainer, toolCounterContainer, shhkCounterContainer;
    private GridView gridView;
    private MenuItemAdapter2 adapter;
    private LinearLayout previewContainer;
    private TextView statusText;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * Page lists per grid tab, filled by HomeFragment.buildMenuItems and trimmed by
     * filterIconItems; usItems is put into keyedItems but never shown as a tab.
     */
    private ArrayList<PageIntent> quoteItems;
    private ArrayList<PageIntent> marketItems;
    private ArrayList<PageIntent> tradeItems;
    private ArrayList<PageIntent> shhkItems;
    private ArrayList<PageIntent> usItems;
    /**
     * Backing list of the grid adapter; selectTab replaces its contents in place, so the adapter
     * keeps the same list object.
     */
    private ArrayList<PageIntent> displayedItems;
    /**
     * Every filtered page, keyed by category prefix and position, such as "Quote0" or "Trade2";
     * updateShortcutPreview uses the prefix to pick which tab counter an item adds to.
     */
    private Map<String, PageIntent> keyedItems;
    private SearchHistoryIntent settings;
    /**
     * Editable copy of the saved shortcut page ids in slot order; shortcutItems holds the matching
     * PageIntents.
     */
    private ArrayList<Integer> shortcutIds;
    private ArrayList<PageIntent> shortcutItems = new ArrayList<PageIntent>();

    /**
     * Keeps only items whose "show_icon" extra is true or absent and whose "menu_name" resource id
     * is non-zero. It rewrites the caller's list in place through the shared filteredItems scratch
     * list, so calls must not overlap.
     */
    private void filterIconItems(ArrayList<PageIntent> items) {
        filteredItems.clear();
        Iterator<PageIntent> it = items.iterator();
        while (it.hasNext()) {
            PageIntent i = it.next();
            if (i.getBooleanExtra("show_icon", true) && i.getIntExtra("menu_name", 0) != 0) {
                filteredItems.add(i);
            }
        }
        items.clear();
        items.addAll(filteredItems);
    }
    /**
     * Scratch buffer reused by every filterIconItems call; its contents mean nothing between
     * calls.
     */
    private ArrayList<PageIntent> filteredItems = new ArrayList<PageIntent>();

    /**
     * Builds a dialog from the styled message-box layout. Both popup buttons route to onClick,
     * which dismisses the fragment's dialog field, so the caller must store the result there. A
     * null title hides the title view and a null message hides the message view.
     */
    private Dialog createMessageDialog(SpannableString title, SpannableString message, int gravity) {
        Dialog dialog = new Dialog(getActivity(), R.style.AddPortfolioDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_styled_message_box, null);
        View confirmBtn = view.findViewById(R.id.button_popup_confirm);
        if (confirmBtn != null) {
            confirmBtn.setOnClickListener(this);
        }
        View cancelBtn = view.findViewById(R.id.button_popup_cancel);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(this);
        }
        TextView titleView = (TextView) view.findViewById(R.id.text_view_title);
        if (titleView != null) {
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        TextView messageView = (TextView) view.findViewById(R.id.text_view_message);
        if (messageView != null) {
            if (message != null) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setMaxLines(Integer.MAX_VALUE);
                messageView.setText(message);
                messageView.setGravity(gravity);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageView.getLayoutParams();
                // Converts 20dp to pixels for the current screen, e.g. 40px at density 2.0, and
                // uses that value for both side margins.
                params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, getActivity().getResources().getDisplayMetrics());
                params.leftMargin = params.rightMargin;
                messageView.setLayoutParams(params);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
        dialog.setContentView(view);
        return dialog;
    }

    /** Formats the string with up to three numbers and colours every digit in it. */
    private SpannableString formatWithColouredDigits(int resId, int... values) {
        // Missing values are passed as null format arguments, so the string behind resId must use
        // no more placeholders than the values given. Each character is then parsed on its own: a
        // digit parses and gets a one-character colour span from the current theme's colour set,
        // and anything else throws NumberFormatException and is skipped, so "12" gets two spans.
        int count = values.length;
        SpannableString ss = new SpannableString(getString(resId, count >= 1 ? Integer.valueOf(values[0]) : null,
                count >= 2 ? Integer.valueOf(values[1]) : null, count >= 3 ? Integer.valueOf(values[2]) : null));
        for (int i = 0; i < ss.length(); ++i) {
            try {
                Integer.parseInt(String.valueOf(ss.charAt(i)));
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(ResourceIdSets.idSet338[Util.themeIndex])), i, i + 1, 0);
            } catch (NumberFormatException e) {
            } catch (Exception e) {
                // Other failures, such as a failed resource lookup, are logged, and the loop goes
                // on with the next character.
                Util.logException(e);
            }
        }
        return ss;
    }

    /**
     * Rebuilds shortcutItems from shortcutIds, in id order, by scanning keyedItems for each id.
     * With resetIfExhausted false it only rebuilds the list. With true it also auto-fills a fifth
     * slot, inflates the preview row and shows counters; that suits only the first build, since it
     * appends to previewContainer without clearing it and never hides a counter.
     */
    private void updateShortcutPreview(boolean resetIfExhausted) {
        // With five slots but only four saved shortcuts, fill the last slot with the first unused default page
        if (resetIfExhausted && shortcutIds.size() == 4 && MainActivity.shortcutCount == 5) {
            // Candidate default pages in priority order. Four saved ids can cover at most four of
            // the five candidates, so at least one is left. For ids [0, 9, 5, 19] only 1 remains;
            // it becomes the fifth shortcut and is saved at once.
            ArrayList<Integer> options = new ArrayList<Integer>();
            options.add(0);
            options.add(1);
            options.add(9);
            options.add(19);
            options.add(5);
            for (int k = 0; k < shortcutIds.size(); ++k) {
                if (options.contains(shortcutIds.get(k))) {
                    options.remove(shortcutIds.get(k));
                }
            }
            shortcutIds.add(options.get(0));
            settings.putIntegerArrayListExtra("menu_shortcut", shortcutIds);
            AppSettingsStore.saveMenuShortcut(getActivity(), settings);
        }
        shortcutItems.clear();
        ArrayList<Integer> seen = new ArrayList<Integer>();
        int rows = 0, markets = 0, columns = 0, tiles = 0;
        for (int i = 0; i < shortcutIds.size(); ++i) {
            Iterator<Map.Entry<String, PageIntent>> it = keyedItems.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PageIntent> e = it.next();
                // Comparing Integer with int unboxes the Integer, so this compares values; an id
                // with no matching entry adds nothing.
                if (shortcutIds.get(i) != e.getValue().getIntExtra("page_id", -1)) {
                    continue;
                }
                // Duplicate ids and ids past the slot count are dropped, so shortcutItems never
                // grows beyond MainActivity.shortcutCount.
                if (seen.contains(e.getValue().getIntExtra("page_id", -1))) {
                    continue;
                }
                if (shortcutItems.size() >= MainActivity.shortcutCount) {
                    continue;
                }
                // As in filterIconItems, a missing "show_icon" counts as true here.
                if (!e.getValue().getBooleanExtra("show_icon", true)) {
                    continue;
                }
                seen.add(e.getValue().getIntExtra("page_id", -1));
                shortcutItems.add(e.getValue());
                // Counts by key prefix, so "US Stock" entries match no branch and count in no tab.
                // When several entries share a page id, the first one in HashMap iteration order
                // wins, and break ends the scan for this id.
                if (e.getKey().startsWith("Quote")) {
                    ++rows;
                } else if (e.getKey().startsWith("Market")) {
                    ++markets;
                } else if (e.getKey().startsWith("ShHkStock")) {
                    ++columns;
                } else if (e.getKey().startsWith("Trade")) {
                    ++tiles;
                }
                break;
            }
        }
        if (!resetIfExhausted) {
            return;
        }
        // Reached only on the first build. Each item gets a numbered slot, but no empty slots are
        // added for a short list, unlike in refreshPreview.
        LayoutInflater inf = LayoutInflater.from(getActivity());
        int index = 0;
        for (PageIntent item : shortcutItems) {
            // Marks the item so that onItemClick treats it as a shortcut; the view tag lets
            // onClick find the item to remove it.
            item.putExtra("shortcut", true);
            View v = inf.inflate(R.layout.menu_edit_preview_item, previewContainer, false);
            v.setTag(item);
            v.setBackgroundResource(0);
            v.setOnClickListener(this);
            ImageView iv = (ImageView) v.findViewById(R.id.image_view_shortcut_icon);
            iv.setImageResource(item.getIntExtra("shortcut_image", 0));
            iv.setEnabled(false);
            ((TextView) v.findViewById(R.id.text_view_menu_title)).setText(item.getIntExtra("menu_name", 0));
            ((TextView) v.findViewById(R.id.text_view_no)).setText((++index) + "");
            previewContainer.addView(v);
        }
        if (rows > 0) {
            quoteCounterContainer.setVisibility(View.VISIBLE);
            quoteCounter.setText(rows + "");
        }
        if (markets > 0) {
            marketCounterContainer.setVisibility(View.VISIBLE);
            marketCounter.setText(markets + "");
        }
        if (columns > 0) {
            shhkCounterContainer.setVisibility(View.VISIBLE);
            shhkCounter.setText(columns + "");
        }
        if (tiles > 0) {
            toolCounterContainer.setVisibility(View.VISIBLE);
            toolCounter.setText(tiles + "");
        }
    }

    /**
     * Index 0 to 3 maps to quote, market, SH/HK and trade; any other value leaves every tab
     * unselected and the grid empty.
     */
    private void selectTab(int index) {
        quoteTab.setSelected(false);
        marketTab.setSelected(false);
        shhkTab.setSelected(false);
        toolTab.setSelected(false);
        displayedItems.clear();
        switch (index) {
            case 0:
                quoteTab.setSelected(true);
                displayedItems.addAll(quoteItems);
                break;
            case 1:
                marketTab.setSelected(true);
                displayedItems.addAll(marketItems);
                break;
            case 2:
                shhkTab.setSelected(true);
                displayedItems.addAll(shhkItems);
                break;
            case 3:
                toolTab.setSelected(true);
                displayedItems.addAll(tradeItems);
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Redraws all shortcutCount preview slots from shortcutItems. Filled slots get the item as tag
     * and a click listener, and empty slots get only their number, so only filled slots respond to
     * taps.
     */
    private void refreshPreview() {
        LayoutInflater inf = LayoutInflater.from(getActivity());
        previewContainer.removeAllViews();
        int i = 0;
        while (i < MainActivity.shortcutCount) {
            View v = inf.inflate(R.layout.menu_edit_preview_item, previewContainer, false);
            if (i < shortcutItems.size()) {
                PageIntent item = shortcutItems.get(i);
                item.putExtra("shortcut", true);
                v.setTag(item);
                v.setBackgroundResource(0);
                v.setOnClickListener(this);
                ImageView iv = (ImageView) v.findViewById(R.id.image_view_shortcut_icon);
                iv.setImageResource(item.getIntExtra("shortcut_image", 0));
                iv.setEnabled(false);
                ((TextView) v.findViewById(R.id.text_view_menu_title)).setText(item.getIntExtra("menu_name", 0));
            }
            TextView tv = (TextView) v.findViewById(R.id.text_view_no);
            tv.setText((++i) + "");
            previewContainer.addView(v);
        }
        // Counts each shortcut under the first category list that contains it, using list
        // membership rather than the key prefix. Pages taken out of shhkItems in onPreCreateView
        // therefore add nothing to the SH/HK count here, and a zero count hides its badge.
        int a = 0, b = 0, c = 0, d = 0;
        Iterator<PageIntent> it = shortcutItems.iterator();
        while (it.hasNext()) {
            PageIntent item = it.next();
            if (quoteItems.contains(item)) {
                ++a;
            } else if (marketItems.contains(item)) {
                ++b;
            } else if (shhkItems.contains(item)) {
                ++c;
            } else if (tradeItems.contains(item)) {
                ++d;
            }
        }
        if (a > 0) {
            quoteCounterContainer.setVisibility(View.VISIBLE);
            quoteCounter.setText(a + "");
        } else {
            quoteCounterContainer.setVisibility(View.GONE);
        }
        if (b > 0) {
            marketCounterContainer.setVisibility(View.VISIBLE);
            marketCounter.setText(b + "");
        } else {
            marketCounterContainer.setVisibility(View.GONE);
        }
        if (c > 0) {
            shhkCounterContainer.setVisibility(View.VISIBLE);
            shhkCounter.setText(c + "");
        } else {
            shhkCounterContainer.setVisibility(View.GONE);
        }
        if (d > 0) {
            toolCounterContainer.setVisibility(View.VISIBLE);
            toolCounter.setText(d + "");
        } else {
            toolCounterContainer.setVisibility(View.GONE);
        }
        // Both messages get (slots, chosen, free), e.g. 5 slots with 3 chosen gives (5, 3, 2); the
        // first message is used only when every slot is filled.
        if (shortcutItems.size() == MainActivity.shortcutCount) {
            statusText.setText(formatWithColouredDigits(R.string.menu_edit_top_status_msg, MainActivity.shortcutCount, shortcutItems.size(), MainActivity.shortcutCount - shortcutItems.size()));
        } else {
            statusText.setText(formatWithColouredDigits(R.string.menu_edit_error_shortcut_number_top_status, MainActivity.shortcutCount, shortcutItems.size(), MainActivity.shortcutCount - shortcutItems.size()));
        }
    }

    /**
     * No request is created for any id.
     */
    @Override protected PairedFlagIntent createRequest(int id) { return null; }

    /**
     * Inflates the layout and caches every view the other methods use; no listeners or data are
     * attached here.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_menu_edit, container, false);
        previewContainer = (LinearLayout) v.findViewById(R.id.layout_shortcut_preview_container);
        statusText = (TextView) v.findViewById(R.id.text_view_status);
        quoteCounter = (TextView) v.findViewById(R.id.text_view_tab_quote_counter);
        marketCounter = (TextView) v.findViewById(R.id.text_view_tab_market_counter);
        shhkCounter = (TextView) v.findViewById(R.id.text_view_tab_shhk_counter);
        toolCounter = (TextView) v.findViewById(R.id.text_view_tab_tool_counter);
        quoteCounterContainer = v.findViewById(R.id.layout_tab_quote_counter_container);
        marketCounterContainer = v.findViewById(R.id.layout_tab_market_counter_container);
        shhkCounterContainer = v.findViewById(R.id.layout_tab_shhk_counter_container);
        toolCounterContainer = v.findViewById(R.id.layout_tab_tool_counter_container);
        quoteTab = v.findViewById(R.id.text_view_tab_quote);
        marketTab = v.findViewById(R.id.text_view_tab_market);
        shhkTab = v.findViewById(R.id.text_view_tab_shhk);
        toolTab = v.findViewById(R.id.text_view_tab_tool);
        gridView = (GridView) v.findViewById(R.id.grid_view);
        cancelButton = (Button) v.findViewById(R.id.button_cancel);
        confirmButton = (Button) v.findViewById(R.id.button_confirm);
        return v;
    }

    /**
     * Creates the grid's backing list and adapter; selectTab later fills this same list.
     */
    @Override protected void initViews(View view) {
        displayedItems = new ArrayList<PageIntent>();
        adapter = new MenuItemAdapter2(getActivity(), displayedItems);
    }

    /**
     * Loads the settings and copies the saved ids into a fresh list, so edits stay local until
     * confirm writes them back.
     */
    @Override protected void onPreCreateView(Bundle bundle) {
        super.onPreCreateView(bundle);
        settings = ((MainActivity) getActivity()).getAppSettings();
        shortcutIds = new ArrayList<Integer>();
        shortcutIds.addAll(settings.getIntegerArrayListExtra("menu_shortcut"));
        quoteItems = new ArrayList<PageIntent>();
        marketItems = new ArrayList<PageIntent>();
        shhkItems = new ArrayList<PageIntent>();
        usItems = new ArrayList<PageIntent>();
        tradeItems = new ArrayList<PageIntent>();
        keyedItems = new HashMap<String, PageIntent>();
        // Fills the five lists created just above; they are filtered before keying, so key
        // positions count only the items that are shown.
        HomeFragment.buildMenuItems((MainActivity) getActivity(), settings, ((MainActivity) getActivity()).hasFullAccess(),
                ((MainActivity) getActivity()).hasFullAccess(), settings.getIntExtra("one_time_control", 0),
                ((MainActivity) getActivity()).isLoggedIn(),
                quoteItems, marketItems, tradeItems, shhkItems, usItems);
        filterIconItems(quoteItems);
        filterIconItems(marketItems);
        filterIconItems(shhkItems);
        filterIconItems(usItems);
        filterIconItems(tradeItems);

        // Keys use each item's position after filtering, e.g. the third quote item becomes
        // "Quote2".
        int i = 0;
        while (i < quoteItems.size()) { keyedItems.put("Quote" + i, quoteItems.get(i)); ++i; }
        i = 0;
        while (i < marketItems.size()) { keyedItems.put("Market" + i, marketItems.get(i)); ++i; }
        i = 0;
        while (i < shhkItems.size()) { keyedItems.put("ShHkStock" + i, shhkItems.get(i)); ++i; }
        int n = 0;
        while (n < usItems.size()) { keyedItems.put("US Stock" + n, usItems.get(n)); ++n; }
        i = 0;
        while (i < tradeItems.size()) { keyedItems.put("Trade" + i, tradeItems.get(i)); ++i; }

        // Pages 0 and 84 are not offered in the SH/HK tab
        HashSet<PageIntent> remove = new HashSet<PageIntent>(2);
        // Collects the matches first and removes them afterwards, because removing from shhkItems
        // while its iterator runs would throw ConcurrentModificationException. This runs after
        // keying, so these pages stay in keyedItems and can still come back as shortcuts from
        // saved ids. An item without "page_id" reads as 0 and is removed as well.
        Iterator<PageIntent> iterator = shhkItems.iterator();
        while (iterator.hasNext()) {
            PageIntent item = iterator.next();
            int pageId = item.getIntExtra("page_id", 0);
            if (pageId == 0 || pageId == 84) {
                remove.add(item);
            }
        }
        Iterator<PageIntent> removeIterator = remove.iterator();
        while (removeIterator.hasNext()) {
            shhkItems.remove(removeIterator.next());
        }
    }

    /**
     * Needs the views from createView, the adapter from initViews and the lists from
     * onPreCreateView. updateShortcutPreview(true) sets the "shortcut" extra on the current
     * shortcuts before selectTab fills the grid.
     */
    @Override protected void bindListeners(View view) {
        updateShortcutPreview(true);
        selectTab(0);
        gridView.setNumColumns(4);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        toolTab.setOnClickListener(this);
        marketTab.setOnClickListener(this);
        shhkTab.setOnClickListener(this);
        quoteTab.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        statusText.setText(formatWithColouredDigits(R.string.menu_edit_top_status_msg, MainActivity.shortcutCount, shortcutItems.size(), MainActivity.shortcutCount - shortcutItems.size()));
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            // A filled preview slot: clears its mark, drops it from both shortcut lists, then
            // redraws the preview and the grid.
            case R.id.view_preview_item:
                PageIntent item = (PageIntent) v.getTag();
                item.putExtra("shortcut", false);
                shortcutItems.remove(item);
                // Integer.valueOf forces remove(Object); remove(int) would treat the page id as a
                // list index.
                shortcutIds.remove(Integer.valueOf(item.getIntExtra("page_id", 0)));
                refreshPreview();
                adapter.notifyDataSetChanged();
                break;
            case R.id.text_view_tab_quote:
                selectTab(0);
                break;
            case R.id.text_view_tab_shhk:
                selectTab(2);
                break;
            case R.id.text_view_tab_market:
                selectTab(1);
                break;
            case R.id.text_view_tab_tool:
                selectTab(3);
                break;
            // Both popup buttons only dismiss the dialog built by createMessageDialog.
            case R.id.button_popup_cancel:
            case R.id.button_popup_confirm:
                if (dialog != null) dialog.dismiss();
                break;
            case R.id.button_confirm:
                MainActivity activity = (MainActivity) getActivity();
                // Refuses to save until every slot is filled and shows the (chosen, free) counts,
                // e.g. (3, 2) for 3 of 5 slots; any dialog already open is dismissed first.
                if (shortcutItems.size() < MainActivity.shortcutCount) {
                    if (dialog != null) dialog.dismiss();
                    dialog = createMessageDialog(null, formatWithColouredDigits(R.string.menu_edit_error_shortcut_number, shortcutItems.size(), MainActivity.shortcutCount - shortcutItems.size()), Gravity.CENTER);
                    dialog.show();
                    break;
                }
                // Saves the ids, rebuilds the activity's menu, sends a back key and then opens the
                // first page of the saved "page_stack".
                settings.putExtra("menu_shortcut", shortcutIds);
                AppSettingsStore.saveMenuShortcut(activity, settings);
                activity.refreshMenuItems();
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                activity.openPage(settings.getIntegerArrayListExtra("page_stack").get(0));
                break;
            // Leaves without writing shortcutIds; only a fifth slot that updateShortcutPreview
            // filled on its own has already been saved.
            case R.id.button_cancel:
                ((MainActivity) getActivity()).openPage(settings.getIntegerArrayListExtra("page_stack").get(0));
                break;
        }
    }

    /**
     * Toggles a grid item. A tap on an unmarked item is ignored once every slot is full, and a
     * marked item is removed. Otherwise the conflict rules run and the page id is appended.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PageIntent item = (PageIntent) parent.getAdapter().getItem(position);
        if (!item.getBooleanExtra("shortcut", false) && shortcutItems.size() == MainActivity.shortcutCount) {
            return;
        }
        int pageId = item.getIntExtra("page_id", -1);
        // Removal edits both lists directly, while adding rebuilds shortcutItems through
        // updateShortcutPreview(false) so that it follows shortcutIds order.
        if (shortcutItems.contains(item)) {
            shortcutItems.remove(item);
            shortcutIds.remove(Integer.valueOf(item.getIntExtra("page_id", 0)));
            item.putExtra("shortcut", false);
        } else {
            // These page pairs may not both be shortcuts
            boolean blocked;
            // A blocked tap shows a message and changes nothing; an item without "page_id" reads
            // as -1 here and is never blocked.
            switch (pageId) {
                case 0: blocked = shortcutIds.contains(84); break;
                case 72: blocked = shortcutIds.contains(73); break;
                case 73: blocked = shortcutIds.contains(72); break;
                case 84: blocked = shortcutIds.contains(0); break;
                default: blocked = false; break;
            }
            if (blocked) {
                dialog = Util.buildOneButtonDialog(getActivity(), getString(R.string.main_menu_only_one_quote), getString(R.string.ok), null);
                dialog.show();
                return;
            }
            shortcutIds.add(Integer.valueOf(item.getIntExtra("page_id", 0)));
            item.putExtra("shortcut", true);
            updateShortcutPreview(false);
        }
        // Runs after either branch, so the slot numbers, counters, status text and grid all match
        // the new selection.
        refreshPreview();
        adapter.notifyDataSetChanged();
    }
}
