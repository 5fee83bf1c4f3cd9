/*
 * Drives a menu with a home button and a row of shortcut slots built from the first children of
 * the menu view group. onPreCreateView takes the activity's settings as pageState and has
 * HomeFragment fill five category lists. createView registers this fragment as the click listener
 * of every menu child, and bindListeners styles the home button and calls loadShortcuts, which
 * binds five PageIntents to the first five slots through a view tag. Clicks go through onClick to
 * onMenuItemClick, which writes page_stack and other entries into pageState, saves them, and opens
 * the page. updateSelectedItem disables the slot of the current page, and onFragmentChanged calls
 * it when the page changes.
 */
package app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.util.ArrayList;
import java.util.List;

import app.data.PageIntent;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

public class HomeMenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The activity's shared settings; this fragment both reads them and changes and saves them.
     */
    private SearchHistoryIntent pageState;
    private ViewGroup menu;
    /**
     * One entry per child of the menu; loadShortcuts fills the first five, so the menu must have
     * at least five children.
     */
    private View[] menuItems;
    private View editShortcutView;
    private Button btnHome;

    private List<PageIntent> menuItemsWatchLists;
    private List<PageIntent> menuItemsMarketInfo;
    private List<PageIntent> menuItemsPortfolioTransactions;
    private List<PageIntent> menuItemsNewsAndChart;
    private List<PageIntent> menuItemsOrderTrading;

    /**
     * The shortcuts bound to menuItems by index; enableShortcuts and updateSelectedItem loop over
     * its size.
     */
    private List<PageIntent> shortcutItemsItems = new ArrayList<PageIntent>();

    /**
     * Each call builds a new dialog. Its confirm, cancel and container views all send clicks to
     * onClick, and the null checks let a layout leave any of them out.
     */
    private Dialog createShortcutDialog() {
        Dialog dialog = new Dialog(getActivity(), R.style.AddPortfolioDialog);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_menu_edit_shortcut, null);

        View confirm = view.findViewById(R.id.button_popup_confirm);
        if (confirm != null) {
            confirm.setOnClickListener(this);
        }
        View cancel = view.findViewById(R.id.button_popup_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }
        View layout = view.findViewById(R.id.layout_container);
        if (layout != null) {
            layout.setOnClickListener(this);
        }
        dialog.setContentView(view);

        return dialog;
    }

    /**
     * No requests are made from this fragment.
     */
    @Override
    protected PairedFlagIntent createRequest(int index) {
        return null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // initialize view
        View view = inflater.inflate(R.layout.fragment_menu_hd, container, false);

        btnHome = (Button) view.findViewById(R.id.button_home_start);

        menu = (ViewGroup) view.findViewById(R.id.menu);
        // Sized to the menu's children, so every child gets this fragment as its click listener.
        menuItems = new View[menu.getChildCount()];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = menu.getChildAt(i);
            menuItems[i].setOnClickListener(this);
        }

        editShortcutView = view.findViewById(R.id.view_edit_shortcut);

        return view;
    }

    @Override
    protected void initViews(View view) {
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        pageState = ((MainActivity) getActivity()).getAppSettings();
        menuItemsWatchLists = new ArrayList<PageIntent>();
        menuItemsMarketInfo = new ArrayList<PageIntent>();
        menuItemsPortfolioTransactions = new ArrayList<PageIntent>();
        menuItemsNewsAndChart = new ArrayList<PageIntent>();
        menuItemsOrderTrading = new ArrayList<PageIntent>();

        // The five lists start empty and are filled by buildMenuItems, together with the access
        // flags, the one_time_control setting and the login state.
        HomeFragment.buildMenuItems((MainActivity) getActivity(), pageState,
                ((MainActivity) getActivity()).hasFullAccess(), ((MainActivity) getActivity()).hasFullAccess(),
                pageState.getIntExtra("one_time_control", 0),
                ((MainActivity) getActivity()).isLoggedIn(), menuItemsWatchLists, menuItemsMarketInfo, menuItemsOrderTrading,
                menuItemsPortfolioTransactions, menuItemsNewsAndChart);
    }

    @Override
    protected void bindListeners(View view) {
        // The home button background depends on the access level and is picked from the theme's
        // set by Util.themeIndex.
        if (((MainActivity) getActivity()).hasFullAccess()) {
            btnHome.setBackgroundResource(ResourceIdSets.homeButtonAltBackgrounds[Util.themeIndex]);
        } else {
            btnHome.setBackgroundResource(ResourceIdSets.homeButtonBackgrounds[Util.themeIndex]);
        }
        btnHome.setOnClickListener(this);
        // Only the first page_stack entry is checked; the home button shows as selected when it is
        // 62, the page the home button opens.
        int pageId = pageState.getIntegerArrayListExtra("page_stack").get(0);

        if (pageId == 62) {
            btnHome.setSelected(true);
        } else {
            btnHome.setSelected(false);
        }

        loadShortcuts();

        editShortcutView.setOnClickListener(this);
    }

    /**
     * Enables every bound slot, undoing the disabling done by updateSelectedItem.
     */
    public void enableShortcuts() {
        for (int i = 0; i < shortcutItemsItems.size(); i++) {
            menuItems[i].setEnabled(true);
            menuItems[i].findViewById(R.id.image_view_shortcut_icon).setEnabled(true);
            ((TextView) menuItems[i].findViewById(R.id.text_view_menu_title)).setEnabled(true);
        }
    }

    /**
     * Keeps the slots and the home button in step with the page now shown; only page 62 selects
     * the home button.
     */
    public void onFragmentChanged(int id) {
        Util.logMessage(className, "onChangeFragment: " + id);
        updateSelectedItem(id);
        if (id != 62) {
            btnHome.setSelected(false);
        } else {
            btnHome.setSelected(true);
        }
    }

    /**
     * A null item is ignored. A trading page while logged out opens the login screen for that
     * page. Page 110 gets an empty stack and tab 3 and opens at once, without saving
     * last_access_page. Any other page gets a stack of just 62, turns off display_rotate_box,
     * saves last_access_page, and then opens.
     */
    public void onMenuItemClick(PageIntent pageInfo) {
        if (pageInfo == null) return;

        Util.logMessage(className, "onMenuItemClick:" + pageInfo.getIntExtra("page_id", 0));

        MainActivity activity = (MainActivity) getActivity();
        if (activity.isTradingPage(pageInfo.getIntExtra("page_id", 0)) && !activity.isLoggedIn()) {
            activity.showLoginForPage(pageInfo.getIntExtra("page_id", 0), null, true);
        } else {
            ArrayList<Integer> pageStack = new ArrayList<Integer>();

            if (pageInfo
                    .getIntExtra("page_id", 0) == 110) {
                pageState.putExtra("page_stack", pageStack);
                pageState.putExtra("home_selected_tab", 3);
                AppSettingsStore.savePageStack(getActivity(), pageState);

                updateSelectedItem(pageInfo.getIntExtra("page_id", 0));
                activity.openPage(110);
                return;
            }

            // Each store call below saves pageState after the matching entry is changed.
            pageStack.add(62);
            pageState.putExtra("page_stack", pageStack);
            AppSettingsStore.savePageStack(getActivity(), pageState);

            pageState.putExtra("display_rotate_box", false);
            AppSettingsStore.saveDisplayRotateBox(getActivity(), pageState);

            pageState.putExtra("last_access_page",
                    pageInfo.getIntExtra("page_id", 0));
            AppSettingsStore.saveLastAccessPage(getActivity(), pageState);

            updateSelectedItem(pageInfo.getIntExtra("page_id", 0));

            activity.openPage(pageInfo.getIntExtra("page_id", 0));

            // These sorting resets happen after openPage and are not saved through
            // AppSettingsStore here.
            pageState.putExtra("related_warrants_sorting", 0);
            pageState.putExtra("related_cbbcs_sorting", 0);
        }
    }

    /**
     * Disables the slot whose stored page_id equals pageId and enables all the others. It relies
     * on loadShortcuts having tagged each bound slot with a PageIntent; the -1 default only
     * applies when an item has no page_id.
     */
    public void updateSelectedItem(int pageId) {
        for (int i = 0; i < shortcutItemsItems.size(); i++) {
            boolean selected = ((PageIntent) menuItems[i].getTag(R.string.tag_key_main_menu_item)).getIntExtra("page_id", -1) == pageId;

            menuItems[i].setEnabled(!selected);
            menuItems[i].findViewById(R.id.image_view_shortcut_icon).setEnabled(!selected);
            ((TextView) menuItems[i].findViewById(R.id.text_view_menu_title)).setEnabled(!selected);
        }
    }

    public void setMenuVisibility(int visibility) {
        menu.setVisibility(visibility);
        btnHome.setVisibility(visibility);
    }

    /**
     * Binds five fixed shortcuts in slot order, with page ids 116, 115, 0, 501 and 110. With full
     * access the third slot is teletext; without it, the third slot is the detailed quote. It then
     * marks the slot for the page on top of page_stack.
     */
    public void loadShortcuts() {
        ArrayList<Integer> shortcuts = pageState.getIntegerArrayListExtra("menu_shortcut");
        shortcutItemsItems.clear();
        MainActivity activity = (MainActivity) getActivity();
        PageIntent wl = new PageIntent(
                R.string.page_title_cms_new_my_watchlist,
                ResourceIdSets.watchlistMenuIcons[Util.themeIndex],
                ResourceIdSets.watchlistShortcutIcons[Util.themeIndex], false,
                116, false, false, true);

        PageIntent ls = new PageIntent(R.string.page_title_cms_new_latest_search,
                ResourceIdSets.latestSearchMenuIcons[Util.themeIndex],
                ResourceIdSets.latestSearchShortcutIcons[Util.themeIndex], false,
                115, false, false, true);

        PageIntent dq;
        if (activity.hasFullAccess()) {
            dq = new PageIntent(R.string.page_title_teletext,
                    ResourceIdSets.teletextMenuIcons[Util.themeIndex],
                    ResourceIdSets.teletextShortcutIcons[Util.themeIndex], false, 0);
        } else {
            dq = new PageIntent(R.string.menu_title_cms_detailed_quote,
                    ResourceIdSets.detailedQuoteMenuIcons[Util.themeIndex],
                    ResourceIdSets.detailedQuoteShortcutIcons[Util.themeIndex], false, 0, false, false, true, true);
        }

        PageIntent os = new PageIntent(R.string.menu_title_order_status,
                ResourceIdSets.orderStatusMenuIcons[Util.themeIndex],
                R.drawable.tab_order_status_selector, false,
                501);

        PageIntent my = new PageIntent(R.string.menu_title_cms_my,
                IconIds.drawableSetMy[Util.themeIndex],
                R.drawable.tab_my_selector_female, false,
                110, false, false, true);

        shortcutItemsItems.add(wl);
        shortcutItemsItems.add(ls);
        shortcutItemsItems.add(dq);
        shortcutItemsItems.add(os);
        shortcutItemsItems.add(my);

        // Every shortcut is flagged as a shortcut, and its title and icon come from its menu_name
        // and shortcut_image extras. It is stored as the slot's tag so that clicks and
        // updateSelectedItem can read it back.
        for (int i = 0; i < shortcutItemsItems.size(); i++) {
            shortcutItemsItems.get(i).putExtra("shortcut", true);
            ((TextView) menuItems[i].findViewById(R.id.text_view_menu_title)).setText(shortcutItemsItems.get(i).getIntExtra("menu_name", 0));
            ((ImageView) menuItems[i].findViewById(R.id.image_view_shortcut_icon)).setImageResource(shortcutItemsItems.get(i).getIntExtra("shortcut_image", 0));
            menuItems[i].setTag(R.string.tag_key_main_menu_item, shortcutItemsItems.get(i));
        }

        ArrayList<Integer> pageStack = pageState.getIntegerArrayListExtra("page_stack");
        // With full access, page 66 on top of the stack is marked as page 63 instead.
        if (pageStack.get(0) == 66
                && ((MainActivity) getActivity()).hasFullAccess()) {
            updateSelectedItem(63);
        } else {
            updateSelectedItem(pageStack.get(0));
        }
    }

    /**
     * The home button empties page_stack, sets home tab 10, saves, and opens page 62. The edit
     * view opens a new shortcut dialog. Confirm opens page 101 and closes the dialog, while the
     * container and cancel views only close it.
     */
    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        switch (v.getId()) {
            case R.id.button_home_start:

                ArrayList<Integer> temp = new ArrayList<Integer>();
                pageState.putExtra("page_stack", temp);
                pageState.putExtra("home_selected_tab", 10);
                AppSettingsStore.savePageStack(getActivity(), pageState);

                activity.openPage(62);
                break;
            case R.id.view_edit_shortcut:
                dialog = createShortcutDialog();
                dialog.show();
                break;
            case R.id.layout_home_shortcut:
                // Reads the PageIntent stored under the menu item tag key; a view without one
                // gives null, which onMenuItemClick ignores.
                PageIntent pageInfo = (PageIntent) v.getTag(R.string.tag_key_main_menu_item);
                onMenuItemClick(pageInfo);
                break;
            case R.id.layout_container:
            case R.id.button_popup_cancel:
                // The null check keeps a cancel click from failing when no dialog has been
                // created.
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case R.id.button_popup_confirm:
                ((MainActivity) getActivity())
                        .openPage(101);

                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
