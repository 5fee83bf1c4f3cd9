/*
 * Builds the news menu as a sectioned list: two groups of entries with a header each, or a single
 * group with one header when newsType is 81. A tap writes the chosen category id, the stock-mode
 * flag and reset values into appSettings, then opens page 6. The category id comes from
 * hkCategoryIds or ashareCategoryIds, indexed by the same adapter position. Event 50 switches
 * between the type-5 and type-81 menus, and each resume reports the menu name to onPopupDismissed.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.adapter.MenuItemAdapter;
import app.adapter.SectionHeaderAdapter;
import app.adapter.SectionedListAdapter;
import app.data.PageIntent;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

import java.util.ArrayList;
import java.util.List;

public class NewsMenuFragment extends BaseFragment implements OnItemClickListener {
	
	private ListView lv;
	/**
	 * Settings store that the headline page reads on creation.
	 */
	private SearchHistoryIntent appSettings;
	private ListAdapter adapter;	

	private List<PageIntent> topItems;
	private List<PageIntent> secondaryItems;
	
	/**
	 * 81 selects the A-share menu. Any other value, including 0 from the no-argument constructor,
	 * builds the two-group menu.
	 */
	private int newsType;
	
	// Category ids by list position; null entries are section header rows
	public static String[] hkCategoryIds ={
		
		null,
		
		"65",
		"66",
		"68",
		"64",
		
		null,
		"89",
		"86",
		"88",
		"87",
	};
	/**
	 * Same layout rule as hkCategoryIds for the type-81 menu. Index 4 repeats "all".
	 */
	public static String[] ashareCategoryIds ={
		
		null,
		
		"all",
		"2",
		"3",
		"all",
		
		null,
		"ind",
		"16",
		"17",
		"18",
		"19",
		"20",
		"21",
		"23",
		"24",
		"25",
		"26",
		"27",
	};

	@Override
	protected PairedFlagIntent createRequest(int requestCode) {
		
		// The menu sends no requests, so no request object is built.
		return null;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_news, container, false);
		
		lv = (ListView) rootView.findViewById(ViewIds.bounce_list_view);
		
		return rootView;
	}

	@Override
	protected void initViews(View rootView) {
		
		// Built only once; a recreated view reuses the existing adapter and lists.
		if (topItems == null) {
			
			topItems = new ArrayList<PageIntent>();
			if(newsType==81){
				
				topItems.add(new PageIntent(R.string.news_all_news, ResourceIdSets.allNewsIcons[Util.themeIndex], false,6));
				topItems.add(new PageIntent(R.string.news_china_market_top_news, ResourceIdSets.chinaMarketTopNewsIcons[Util.themeIndex], false,6));
				topItems.add(new PageIntent(R.string.news_china_economy, ResourceIdSets.chinaEconomyIcons[Util.themeIndex], false,6));
				topItems.add(new PageIntent(R.string.news_china_a_share_news, ResourceIdSets.chinaAShareNewsIcons[Util.themeIndex], false,6));
				
			}else{
			
				topItems.add(new PageIntent(R.string.news_latest_news, ResourceIdSets.latestNewsIcons[Util.themeIndex], false,6));
				topItems.add(new PageIntent(R.string.news_market_intelligence, ResourceIdSets.marketIntelligenceIcons[Util.themeIndex], false,6));
				topItems.add(new PageIntent(R.string.news_technical_analysis, ResourceIdSets.technicalAnalysisIcons[Util.themeIndex], false,6));
				topItems.add(new PageIntent(R.string.news_analysts_views, ResourceIdSets.analystsViewsIcons[Util.themeIndex], false,6));
			}
			
			secondaryItems = new ArrayList<PageIntent>();
			
			// The type-81 menu leaves the second group empty.
			if(newsType != 81){

				secondaryItems.add(new PageIntent(R.string.news_block_trade, ResourceIdSets.blockTradeIcons[Util.themeIndex], false,6));
				secondaryItems.add(new PageIntent(R.string.news_price_fluctuated, ResourceIdSets.priceFluctuatedIcons[Util.themeIndex], false,6));
				secondaryItems.add(new PageIntent(R.string.news_price_risen, ResourceIdSets.priceRisenIcons[Util.themeIndex], false,6));
				secondaryItems.add(new PageIntent(R.string.news_price_dropped, ResourceIdSets.priceDroppedIcons[Util.themeIndex], false,6));
			}
			
			MenuItemAdapter topMenuAdapter = new MenuItemAdapter(getActivity(), topItems);
			MenuItemAdapter secondaryAdapter = new MenuItemAdapter(getActivity(), secondaryItems);
			
			// Each sub-adapter becomes one section with a list_item_header row above it.
			adapter = new SectionedListAdapter(getActivity(), new ListAdapter[] {topMenuAdapter, secondaryAdapter}, R.layout.list_item_header);
			
			if(newsType==81){
				
				// Headers are added only when the adapter implements SectionHeaderAdapter. The
				// type-81 menu gets one header, the other menu two.
				if(adapter instanceof SectionHeaderAdapter){
					
					((SectionHeaderAdapter) adapter).addHeader(0, getString(R.string.news_china_hot_topics));
				}	
			}else{
				
				if (adapter instanceof SectionHeaderAdapter) {
					
					((SectionHeaderAdapter) adapter).addHeader(0, getString(R.string.news_aa_financial_news));
					((SectionHeaderAdapter) adapter).addHeader(1, getString(R.string.news_aa_market_move));
				}
			}
		}
	}
	
	/**
	 * Type 81 sets page index 2, which onItemClick stores as page_type.
	 */
	public NewsMenuFragment(int type){
		this.newsType=type;
		if(newsType==81){
			
			setPageIndex(2);
		}	
	}
	
	public NewsMenuFragment(){
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		
		super.onPreCreateView(savedInstanceState);
		
		appSettings = ((MainActivity) getActivity()).getAppSettings();
	}
	
	@Override
	public void onReceiveEvent(int eventType) {
		
		switch (eventType) {
		
		case 50:
			
			// Event 50 moves type 5 to page 81 and type 81 to page 5, recording the target as
			// last_access_page. Other types ignore the event.
			if(newsType == 5){
				
				appSettings.putExtra("last_access_page", 81);
				((MainActivity)getActivity()).openPage(81);
				
			}else if(newsType == 81){
				
				appSettings.putExtra("last_access_page", 5);
				((MainActivity)getActivity()).openPage(5);
			}
			
			break;

		default:
			
			super.onReceiveEvent(eventType);
			break;
		}
	}
	
	@Override
	protected void bindListeners(View rootView) {
		
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}
	
	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		
		int langId=0;
		
		MainActivity mainActivity = (MainActivity) getActivity();
		langId=mainActivity.getAppSettings().getIntExtra("language", 0);
		
		String category="";
		// The name reported depends only on whether newsType is 81.
		if(newsType==81){
			
			category="Ashare_news_menu";
		}else{
			
		   category="news_menu";
		}
		
		mainActivity.onPopupDismissed(mainActivity.getPlaceholderText(mainActivity.hasFullAccess(), langId)+category);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		MainActivity mainActivity = (MainActivity) getActivity();
		// The same position indexes the adapter and the category array, so array entries must line
		// up with adapter rows, header rows included.
		PageIntent item = (PageIntent) adapter.getItem(position);
		
		if(newsType!= 81){
		
			appSettings.putExtra("news_headline_category_id", hkCategoryIds[position]);
		}else{
			
			appSettings.putExtra("news_headline_category_id", ashareCategoryIds[position]);
		}

		// Entries whose label is company news or A-share news switch the headline page into stock
		// mode with an empty code, so it opens the stock picker on resume.
		if ((item.getIntExtra("menu_name", 0) == R.string.news_company_news)
				||(item.getIntExtra("menu_name", 0) == R.string.news_china_a_share_news)) {
			
			appSettings.putExtra("company_news", true);
			appSettings.putExtra("news_headline_company_code", "");
		}
		else
			appSettings.putExtra("company_news", false);

		// The refresh flag makes NewsHeadlineFragment drop its kept list and start again at page 1
		// with the scroll position reset.
		appSettings.putExtra("refresh_news_data", true);
		appSettings.putExtra("news_headline_last_visit", 0);
		appSettings.putExtra("news_headline_title", item.getIntExtra("menu_name", 0));
		appSettings.putExtra("news_content_page_no", 1);
		appSettings.putExtra("page_type", getPageIndex());
		
		mainActivity.openPage(6);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// onRequestPrepared does not use its argument, so null is passed.
		onRequestPrepared(null);
	}
}
