/*
 * Base for fragments with up to two tab panels, each wrapped in a BubblePopup built from a
 * container view and its toggle view. Subclasses call initTabs once their views exist. After that,
 * selectTab runs the subclass's prepareTab hook and then passes market data to that tab's
 * updateStock. resetTab clears the tab, hides it, deselects its toggle and then calls onTabReset.
 * When the view is destroyed, every tab that was created is reset, so onTabReset also fires at
 * that point.
 */
package app.fragment;

import android.os.Bundle;
import android.view.View;

import app.data.BubblePopup;
import app.data.SearchHistoryIntent;
import app.model.MarketStatusIntent;

import com.valletro.mwinner.MainActivity;

import java.util.ArrayList;

public abstract class TabbedFragment extends BaseFragment {
	/**
	 * Two slots, indexed 0 and 1. A slot stays null until initTabs receives a non-null container
	 * for it.
	 */
	private BubblePopup[] tabHolders;

	public TabbedFragment() {
		tabHolders = new BubblePopup[2];
	}

	protected void pushPage(int pageId, Bundle bundle) {
		// Replace the top entry of the page stack before opening the page
		ArrayList<Integer> pageStack = extras.getIntegerArrayListExtra("page_stack");
		// Needs a non-null, non-empty list under page_stack in extras, otherwise this call throws.
		pageStack.remove(0);
		pageStack.add(0, Integer.valueOf(0));
		((MainActivity) getActivity()).openPageWithBundle(pageId, bundle);
	}

	protected BubblePopup getTabHolder(int tabIndex) {
		return tabHolders[tabIndex];
	}

	/**
	 * A null container leaves that tab slot null. selectTab and resetTab on that index would then
	 * fail.
	 */
	protected void initTabs(View container1, View container2, View toggle1, View toggle2) {
		SearchHistoryIntent intent = ((MainActivity) getActivity()).getAppSettings();

		if (container1 != null) {
			tabHolders[0] = new BubblePopup(container1, toggle1, intent);
		}

		if (container2 != null) {
			tabHolders[1] = new BubblePopup(container2, toggle2, intent);
		}
	}

	protected boolean selectTab(int tabIndex, MarketStatusIntent market) {
		prepareTab(tabIndex);
		// Returns whatever updateStock reports for this tab. Any index other than 0 or 1 throws.
		return tabHolders[tabIndex].updateStock(market);
	}

	protected void resetTab(int tabIndex) {
		tabHolders[tabIndex].resetFlags();
		tabHolders[tabIndex].setVisibility(View.GONE);
		tabHolders[tabIndex].getToggleView().setSelected(false);
		onTabReset(tabIndex);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Null slots are skipped, because resetTab dereferences the holder without a check.
		for (int i = 0; i < tabHolders.length; i++) {
			if (tabHolders[i] != null) {
				resetTab(i);
			}
		}
	}

	protected abstract void prepareTab(int tabIndex);
	protected abstract void onTabReset(int tabIndex);
}
