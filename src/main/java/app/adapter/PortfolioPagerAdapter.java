/*
 * Feeds a ViewPager with pages that each hold a BounceListView, a header bound from the current
 * portfolio and one shared ListAdapter. The caller sets the portfolio and page count and then
 * notifies the pager. Because getItemPosition answers POSITION_NONE for every page, the ViewPager
 * drops and rebuilds all pages on each notification, so every header picks up the latest
 * portfolio.
 */
package app.adapter;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valletro.cms.R;
import com.valletro.mwinner.view.BounceListView;

import app.fragment.PortfolioDetailsFragment;
import app.model.Portfolio2;

/**
 * Every page shows the same list adapter (the holdings or the news of the Portfolio Anywhere
 * details), with a header bound from the current portfolio. No pages exist until setPageCount is
 * called.
 */
public class PortfolioPagerAdapter extends PagerAdapter {

	private int pageCount;
	private AdapterView.OnItemClickListener itemClickListener;
	private ListAdapter adapter;
	private Portfolio2 portfolio;
	private BounceListView.RefreshListener refreshListener;
	/**
	 * This field stays null until the pager reports a current page, which is why finishRefresh
	 * checks for null.
	 */
	private BounceListView listView;

	public PortfolioPagerAdapter(ListAdapter adapter, AdapterView.OnItemClickListener itemClickListener, BounceListView.RefreshListener refreshListener) {
		this.adapter = adapter;
		this.itemClickListener = itemClickListener;
		pageCount = 0;
		this.refreshListener = refreshListener;
	}

	/**
	 * Removes the page view that instantiateItem added; that view is also the page's key object.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View layout = inflater.inflate(R.layout.portfolio_anywhere_detail_page, null);
		// Only the list of the visible page is kept, by setPrimaryItem, and finishRefresh acts on
		// that one.
		BounceListView listView = (BounceListView) layout.findViewById(R.ViewIds.bounce_list_view);
		listView.setOnItemClickListener(itemClickListener);

		// add header for all lists
		View vwListHeader = inflater.inflate(R.layout.list_item_portfolio_details_header, null);
		// The header is bound only when the page is created, so a later setPortfolio shows only
		// once the pages are rebuilt.
		PortfolioDetailsFragment.bindPortfolioHeader(container.getContext(), vwListHeader, portfolio, true);
		listView.addHeaderView(vwListHeader);

		// Every page gets the same adapter instance, so all pages show the same rows and change
		// together.
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(refreshListener);

		((ViewPager) container).addView(layout);
		return layout;

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// Returning null keeps no page state across a restore, and restoreState ignores whatever
		// it is given.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		if (null != object) {
			listView = (BounceListView) ((View) object).findViewById(R.ViewIds.bounce_list_view);
		}
	}

	public void setPortfolio(Portfolio2 portfolio) {
		this.portfolio = portfolio;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void finishRefresh() {
		if (null != listView && listView.isRefreshing()) {
			listView.setRefreshing(false);
		}
	}
}
