/*
 * Shows a paged list of news headlines, grouped under date headers, for either one news category
 * or one stock code, and loads more pages as the user scrolls or taps the footer. In stock mode,
 * fetchNewsData first asks for the newest item (high part 300). Its response sets latestItem and
 * latestDate and then calls fetchNewsPage. In category mode fetchNewsPage runs directly.
 * onResponse merges each page into newsList, rebuilds the date sections and updates the footer
 * text. The list, the paging counters, the selection and the scroll position go into appSettings
 * in onPause and come back in onPreCreateView and onResume, so returning to the page rebuilds from
 * the kept list instead of refetching.
 */
package app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.SectionedListAdapter2;
import app.cms.ui.QuoteSection;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.dialog.StockInputDialogFragment;
import app.model.HeadlineIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import java.util.ArrayList;
import java.util.Date;

/**
 * Paged headline list for one category or one stock code. Paging, scroll and selection state
 * survive pause and resume through appSettings.
 */
public class NewsHeadlineFragment extends BaseFragment implements
		OnItemClickListener, OnClickListener, StockInputDialogFragment.SelectionListener,OnScrollListener{

	/**
	 * Settings store shared with the rest of the activity. Other pages write the category, the
	 * stock code and the refresh flag here, and this fragment writes its paging state back.
	 */
	private SearchHistoryIntent appSettings;
	private BounceListView listView;
	private TextView searchInput;
	private View footerView;
	/**
	 * The list the adapter's QuoteSection was built with. It is reassigned only together with the
	 * adapter, so onResponse must change it in place for the adapter to see new items.
	 */
	private ArrayList<HeadlineIntent> newsList;
	private SectionedListAdapter2<HeadlineIntent, String> adapter;
	private String title;
	/**
	 * Stops onScroll from requesting another page while one is pending. Every response path resets
	 * it to false.
	 */
	private boolean isLoading=false;
	private String categoryId;
	/**
	 * 1-based number of the page last requested. It is raised before a fetch and lowered again
	 * when a page request fails, so the same page can be retried.
	 */
	private int pageNo;
	private int   selectedPosition;
	private int lastVisibleIndex;
	/**
	 * Page count taken from the response header's "total". A value of 0 makes the footer show that
	 * there is no more news.
	 */
	private int totalPages;
	private String companyCode;
	/**
	 * Code in use before the last onCodeSelected. It is restored once when the new code yields no
	 * news, then set to null so only one step back is possible.
	 */
	private String previousCompanyCode;
	private boolean isCompanyNews;
	private String selectedNewsId;
	
	/**
	 * Formatted date of the newest item. The section whose header equals it gets ";;" and that
	 * item's news_indicator appended.
	 */
	private String latestDate;
	private HeadlineIntent latestItem;
	
	@Override
	protected PairedFlagIntent createRequest(int requestCode) {

		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction("NewsHeadlineFragment");
		request.putExtra("language", appSettings.getIntExtra("language", 2));
		switch (requestCode) {

		case 1:
		
			request.setHighPart(300);
			break;

		case 0:

			request.setHighPart(76);
			request.putExtra("page_size", 10);
			if(((MainActivity)getActivity()).hasFullAccess()){
				
				request.putExtra("quality", 0);
			}else{
				
				request.putExtra("quality", 2);
			}
			
			break;
		}

		return request;
	}

	@Override
	public boolean onCodeSelected(int code) {
		
		// Keeps the current code so that a lookup with no news can restore it.
		previousCompanyCode =companyCode;
		
		// Math.abs drops the sign and the width is 6 or 5 depending on Util.isInvalidIndex.
		// fetchNewsData rebuilds the sign from the market type.
		companyCode = Util.formatNumberNoGrouping(Math.abs(code), Util.isInvalidIndex(code) ? 6 : 5, false);
		searchInput.setText(companyCode);
		pageNo = 1;
		fetchNewsData();
		
		appSettings.putExtra("news_headline_company_code", companyCode);
		
		return true;
	}
	@Override
	public boolean onKeywordSelected(String keyword) {
		// Keyword picks are not handled; returning false tells the dialog so.
		return false;
	}
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_news_headline, container, false);

		listView = (BounceListView) rootView.findViewById(ViewIds.bounce_list_view);
		
		// searchInput is looked up only in stock mode and stays null otherwise; bindListeners
		// checks for null before using it.
		if(isCompanyNews)
			searchInput = (TextView) rootView.findViewById(ViewIds.text_view_input);
		
		return rootView;
	}

	@Override
	protected void initViews(View rootView) {
		
		LayoutInflater inflater =
				LayoutInflater.from(getActivity());
		// The footer is added as the list's last row, and onItemClick treats a tap on the last
		// position as "load more".
		footerView =
				inflater.inflate(R.layout.list_item_news_headline_footer, null);
		
		listView.addFooterView(footerView);
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		
		super.onPreCreateView(savedInstanceState);
		
		MainActivity mainActivity = (MainActivity) getActivity();
		appSettings = mainActivity.getAppSettings();
		setPageIndex(appSettings.getIntExtra("page_type", 1));
		if (adapter == null || appSettings.getBooleanExtra("refresh_news_data", true) || 
				!categoryId.equalsIgnoreCase(appSettings.getStringExtra("news_headline_category_id")) || 
				(appSettings.getBooleanExtra("company_news", false) && !appSettings.getStringExtra("news_headline_company_code").equalsIgnoreCase(companyCode))) {
			
			// Cleared so the next creation reuses the list unless the menu sets the flag again.
			appSettings.putExtra("refresh_news_data", false);
			newsList = new ArrayList<HeadlineIntent>();
			adapter = new SectionedListAdapter2<HeadlineIntent, String>(
					mainActivity, new QuoteSection(mainActivity, newsList, appSettings), R.layout.list_item_news_headline_header);
			
		}

		// Assigns isCompanyNews and branches on it in one step. Stock mode fixes categoryId to
		// "stock".
		if (isCompanyNews = appSettings.getBooleanExtra("company_news", false)) {

			companyCode = appSettings.getStringExtra("news_headline_company_code");
			categoryId = "stock";
			title = getString(R.string.news_company_news);
			
		} else {
			
			categoryId = appSettings.getStringExtra("news_headline_category_id");

			title = getString(appSettings.getIntExtra("news_headline_title", 0));
			companyCode = "";
			// The stored title resource id defaults to 0; an empty title falls back to the general
			// news title.
			if (title == null || title.equals(""))
				title = getString(R.string.page_title_news);
		}
		
		Util.logMessage("NewsHeadlineFragment", "mIsCompanyNews:::::::::::|||||| "+isCompanyNews);

	}

	@Override
	public void onReceiveEvent(int eventType) {

		switch (eventType) {
			// Event 1 restarts from page 1 and reloads, including the newest-item request in stock
			// mode. BaseFragment handles all other events.
			case 1:
				
				pageNo = 1;

				fetchNewsData();
				break;

			default:
	
				super.onReceiveEvent(eventType);
				break;
		}
	}

	@Override
	protected void bindListeners(View rootView) {

		((MainActivity)getActivity()).setHeaderTitle(title);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		listView.setOnRefreshListener(this);
		listView.setOnScrollListener(this);

		if (isCompanyNews) {
			if (searchInput != null) {
				searchInput.setVisibility(View.VISIBLE);
				searchInput.setText(companyCode);
				searchInput.setOnClickListener(this);
			}
		}
	}


	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		
		String category;

		 // Maps the mode and categoryId to a name for onPopupDismissed. In stock mode the name
		 // depends on whether the last page was 81 and on Util.isNotHkCode. Unlisted category ids
		 // use the same name as "61".
		 if (isCompanyNews){
			 if(appSettings.getIntExtra("last_access_page", -1)!=81) {
				 
				 if(companyCode==null || !Util.isNotHkCode(companyCode))
					 category = "aafn11";
				 else
					 category = "Ashare_news5";
			 }
			 else
				 category = "Ashare_news5";
		 }
	 else if(categoryId.equals("71"))
		category = "aafn12";
	 else if(categoryId.equals("mostread"))
		category = "aafn13";
	 else if (categoryId.equals("61"))
		 category="aafn1";
	 else if (categoryId.equals("65"))
		  category="aafn2";
	 else if (categoryId.equals("64"))
		  category="aafn3";
     else if (categoryId.equals("66"))
		  category="aafn4";
     else if (categoryId.equals("68"))
		  category="aafn6";
     else if (categoryId.equals("101"))
		  category="aafn7";
     else if (categoryId.equals("102"))
		  category="aafn8";
     else if (categoryId.equals("103"))	  
    	 category = "aafn9";
     else if (categoryId.equals("104"))	
		  category="aafn10";
     else if(categoryId.equals("86"))	
    	 category = "aamm1";
     else if(categoryId.equals("88"))	
    	 category = "aamm2";
     else if(categoryId.equals("87"))	
    	 category = "aamm3";
     else if(categoryId.equals("89"))	
    	 category = "aamm4";
     else if(categoryId.equals("90"))
    	 category = "aamm5";
     else if(categoryId.equals("all"))
    	 category = "Ashare_news1";
     else if(categoryId.equals("2"))
    	 category = "Ashare_news2";
     else if(categoryId.equals("3"))
    	 category = "Ashare_news3";
     else if(categoryId.equals("ind"))
    	 category = "Ashare_news6";
     else if(categoryId.equals("16"))
    	 category = "Ashare_news7";
     else if(categoryId.equals("17"))
    	 category = "Ashare_news8";
     else if(categoryId.equals("18"))
    	 category = "Ashare_news9";
     else if(categoryId.equals("19"))
    	 category = "Ashare_news10";
     else if(categoryId.equals("20"))
    	 category = "Ashare_news11";
     else if(categoryId.equals("21"))
    	 category = "Ashare_news12";
     else if(categoryId.equals("23"))
    	 category = "Ashare_news13";
     else if(categoryId.equals("24"))
    	 category = "Ashare_news14";
     else if(categoryId.equals("25"))
    	 category = "Ashare_news15";
     else if(categoryId.equals("26"))
    	 category = "Ashare_news16";
     else if(categoryId.equals("27"))
    	 category = "Ashare_news17";
     else
    	 category = "aafn1";

		int langId=0;
		
		MainActivity mainActivity = (MainActivity) getActivity();
		// Language defaults to 0 here.
		langId=mainActivity.getAppSettings().getIntExtra("language", 0);

     // The prefix from getPlaceholderText depends on access level and language.
     String fullCategory=mainActivity.getPlaceholderText(mainActivity.hasFullAccess(), langId)+category;
     
	 if("mostread".equals(categoryId)){
		 
  		fullCategory=mainActivity.getPlaceholderText(mainActivity.hasFullAccess(), langId)+category;
	 }
	 
	 mainActivity.onPopupDismissed(fullCategory);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case (ViewIds.text_view_input):
			
			int pageIndex=appSettings.getIntExtra("last_access_page", -1);
			int stockInputFlag;
			
			 // Pages 81, 72 and 73 open the stock picker with flag 6, all others with 5. The
			 // picked code comes back through onCodeSelected.
			 if(pageIndex==81||
					    pageIndex==72||
					    pageIndex==73){
				  
				    stockInputFlag=6;
			 }else{
				 
				  stockInputFlag=5;
			 }
			((MainActivity) getActivity()).showSelectionDialog((TextView) view, this, stockInputFlag, false);
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		MainActivity mainActivity = (MainActivity) getActivity();
		
		int count = listView.getCount();
		
		// The last position is the footer row.
		if (position == count - 1) { //click to load more
			
			// A tap on the last page does nothing.
			if(pageNo >= totalPages)
				return;
									
			pageNo = pageNo+1;
	
			// Goes straight to fetchNewsPage, so later pages do not repeat the newest-item
			// request.
			fetchNewsPage();
			
		} else {
			
			// Headers are subtracted so the position matches the adapter's own indexing.
			position -= listView.getHeaderViewsCount();

			HeadlineIntent item = (HeadlineIntent) adapter.getItem(position);
			selectedNewsId = item.getStringExtra("news_id");
			// Saves the index within newsList rather than the list row, because section headers
			// shift row positions.
			selectedPosition=newsList.indexOf(item);
			
			appSettings.putExtra("display_headline_box", true);
			
			int flag=0;//0=HK 1=SH
			// HK is chosen only when the last page was not 81 and the code is an HK code; every
			// other case is SH.
			if(appSettings.getIntExtra("last_access_page", -1)!=81 && !Util.isNotHkCode(companyCode))
				flag=0;
			else
				flag=1;
			 appSettings.putExtra("news_content_source_id", item.getStringExtra("source_id"));
			 appSettings.putExtra("temp_news_market_id", flag==1?"SH":"HK");	
			 // page_type is stored so onPreCreateView restores it when the user returns from page
			 // 33.
			 appSettings.putExtra("page_type", getPageIndex());
			 mainActivity.openPage(33);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Everything written here is read back in onResume and onPreCreateView.
		appSettings.putExtra("news_headline_last_visit", lastVisibleIndex);
		appSettings.putExtra("news_headline_list", newsList);
		appSettings.putExtra("news_content_page_no", pageNo);
		appSettings.putExtra("news_content_news_id", selectedNewsId);
		appSettings.putExtra("news_headline_category_id", categoryId);

		appSettings.putExtra("news_content_position", selectedPosition);
		appSettings.putExtra("new_total_page", totalPages);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Defaults are page 1 and 0 total pages.
		pageNo = appSettings.getIntExtra("news_content_page_no", 1);
		totalPages = appSettings.getIntExtra("new_total_page", 0);
		// With nothing loaded, the footer is hidden until a response arrives.
		if (newsList.size() == 0) {
			
			this.footerView.setVisibility(View.INVISIBLE);
			
			// In stock mode with no code yet, the picker opens instead of fetching. Page 81 uses
			// flag 6, others 5.
			if(isCompanyNews && companyCode.equals("")){
				
				int inputFlag;
				if(appSettings.getIntExtra("last_access_page", -1)==81)
					inputFlag=6;
				else
					inputFlag=5;
				((MainActivity) getActivity()).showSelectionDialog(searchInput, this, inputFlag, false);
			}
			else
				fetchNewsData();
		}
		else{
			// Rebuilds the date sections from the kept list without any network call.
			adapter.clearSections();
			// Starting from epoch time means the first item opens a section unless its formatted
			// date equals the epoch's.
			Date date = new Date(0);
			
			for(int i = 0; i < newsList.size(); i++) {
				
				HeadlineIntent item = newsList.get(i);
				Date currDate = new Date(item.getLongExtra("date_time", 0));
				
				// A new section starts whenever an item's formatted time differs from the previous
				// item's. For example, items dated A, A, B give sections at indexes 0 and 2.
				if(!DateFormats.dateTimeFormat.format(currDate).equals(DateFormats.dateTimeFormat.format(date))) {
					
					String currDateFormat = DateFormats.dateTimeFormat.format(currDate);
					
					if(isCompanyNews && latestItem != null && currDateFormat.equalsIgnoreCase(latestDate))	
						currDateFormat += ";;"+latestItem.getIntExtra("news_indicator", 0);						
					
					adapter.addSection(i, currDateFormat);		
					date = currDate;
				}
			}
			
			footerView.setVisibility(View.VISIBLE);
			
			// A stored total of 0 is treated as no more pages.
			if(totalPages == 0 || pageNo>=totalPages)
				((TextView)footerView.findViewById(ViewIds.text_view_more_news)).setText(R.string.news_no_more);
			else
				((TextView)footerView.findViewById(ViewIds.text_view_more_news)).setText(R.string.news_more_news);
			
			adapter.notifyDataSetChanged();
		}
	}

	private void fetchNewsData() {
		
		// In stock mode the newest-item request goes first, and its response triggers the page
		// request.
		if(isCompanyNews) {

			PairedFlagIntent request = getRequest(1);

			 // Codes in the SZA market are sent negative. Integer.parseInt throws
			 // NumberFormatException unless companyCode is numeric.
			 int code = Util.getMarketType(companyCode) == AppUrls.MarketCode.SZA ? -Integer.parseInt(companyCode) : Integer.parseInt(companyCode);
		     request.putExtra("code_list", new int[] {code});
            ((MainActivity)getActivity()).sendRequest(request, this);
		}
		else
			fetchNewsPage();
	}
	
	private void fetchNewsPage() {
		 
		 Util.logMessage("NewsHeadlineFragment", "obtain News Data"+pageNo);
		 MainActivity mainActivity = (MainActivity) getActivity();
		 // Page requests start from getRequest(0) and add the page number, the category and its
		 // source tag.
		 PairedFlagIntent request = getRequest(0);
		 request.putExtra("page_no", pageNo);
		 request.putExtra("category_id", categoryId);
		 request.putExtra("source_id", Util.getSourceTag(categoryId));
		
		 boolean isSh;
		 // is_sh is true after page 81, or when a non-null code is not an HK code; otherwise it is
		 // false.
		 if(appSettings.getIntExtra("last_access_page", -1)==81)
		  {
			   isSh=true;
		 }else if(companyCode!=null)
		  {
      		if(Util.isNotHkCode(companyCode))
      			    isSh=true;
    	   else
      			    isSh=false;
		  } 
		 else
		 {
      		isSh=false;
      	} 
		 request.putExtra("is_sh", isSh);
		
		if (isCompanyNews) {
			   
			  // Without a code nothing is sent. The refresh indicator and isLoading are reset by a
			  // Runnable posted to the thread's looper rather than inline.
			  if(companyCode.equalsIgnoreCase("")){
					
					new Handler().post(new Runnable() {
			
						@Override
						public void run() {
							if (listView.isRefreshing())
								listView.setRefreshing(false);	
							isLoading = false;
						}
					});
					
				return;
			  }
			
			  int codeInt=Util.parseIntOrMin(companyCode);
        		
			  // Negated for SZA codes as in fetchNewsData. Stock mode then overrides category_id
			  // and source_id set above.
			  request.putExtra("code", Util.getMarketType(companyCode) == AppUrls.MarketCode.SZA ? -codeInt : codeInt);
        	  request.putExtra("category_id", "stock");
        	  request.putExtra("source_id", "aafndzh");
        	  if(Util.isNotHkCode(companyCode))
        	  request.putExtra("market_id",  "SH");
        	  else
        	  request.putExtra("market_id",  "HK");		
				
		}
		else {
			// Category mode removes code and market_id so only category extras are sent.
			request.removeExtra("code");
			request.removeExtra("market_id");
		}
		 
		 mainActivity.sendRequest(request, this);
		 mainActivity.showLoadingDialogOnUiThread();
		 
		 // Reports the tracking name after the request is sent and the loading dialog is shown.
		 onRequestPrepared(request);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Stored by onPause as the scroll position.
		lastVisibleIndex = firstVisibleItem;
		
		// Fires when the last row becomes visible with more than 2 rows and no load pending. For
		// example, first 5 plus 7 visible equals a total of 12, which loads the next page.
		if(!isLoading && totalItemCount > 2 &&firstVisibleItem + visibleItemCount == totalItemCount) {

			// pageNo never goes past totalPages, so no page beyond the last is requested.
			if(pageNo>= totalPages){
				
				return;
			}
			isLoading = true;
            pageNo = pageNo+1;
			fetchNewsPage();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
	}
	
    //response
	@Override
	public void onResponse(Response response) {
		
		((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
		// The response carries its request, and the request's high part tells a newest-item reply
		// (300) from a page reply.
		PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
		
		// Status 6 on a stock page request means no news for the picked code. The dialog is shown
		// and the previous code is restored once.
		if (isCompanyNews && request.getHighPart() != 300
				&& response.getIntExtra("status", 5) == 6) {
				
			dialog= Util.buildOneButtonDialog(getActivity(), 
					getResources().getString(R.string.news_no_related_news),getResources().getString(R.string.ok) , null);
			dialog.show();
			
			if(previousCompanyCode!=null){
				
				companyCode =previousCompanyCode;
				previousCompanyCode =null;
				
				// Any exception while restoring falls back to clearing the input text.
				try {
					
					searchInput.setText(companyCode);
					appSettings.putExtra("news_headline_company_code", companyCode);
					
				} catch (Exception e) {
					
					searchInput.setText("");
				}
				
			}
			
			if (listView.isRefreshing()){
				
				  listView.setRefreshing(false);
			}
			
			 isLoading = false;
			
			return;
		}
		
		if (response.getIntExtra("status", 5) != 0)
		{
			// If the newest-item request fails, the page still loads, just without the newest-date
			// marker.
			if (isCompanyNews && request.getHighPart() == 300) {
				
				latestItem = null;
				latestDate = "";
				fetchNewsPage();
				getRequest(1);
			} else {
				// A failed page request rolls pageNo back, never below 1.
				if (pageNo > 1)
					pageNo = pageNo - 1;
				if (listView.isRefreshing())
					listView.setRefreshing(false);
				isLoading = false;
			}
			
			return;
		}

		if (request.getHighPart() == 300) {

			latestItem = null;
			latestDate = "";
			// The first body item becomes latestItem, and its formatted date is what section
			// headers are compared against.
			if(response.getParcelableArrayListExtra("body").size() > 0) {

				latestItem = (HeadlineIntent) response.getParcelableArrayListExtra("body").get(0);
				latestDate = DateFormats.dateTimeFormat.format(new Date(latestItem.getLongExtra("date_time", 0)));
			}
			fetchNewsPage();
			getRequest(1);
			return;		
		}
		
		ResponseHeader headitem = (ResponseHeader) response.getParcelableExtra("header");
		
        // totalPages is refreshed from each successful page response.
        totalPages = headitem.getIntExtra("total", 0);
            
           ArrayList<HeadlineIntent> tempNewsList = response.getParcelableArrayListExtra("body");
           // An empty page in stock mode is handled like status 6.
           if(isCompanyNews && tempNewsList.isEmpty()) {
        	   
        	   dialog= Util.buildOneButtonDialog(getActivity(), 
						getResources().getString(R.string.news_no_related_news),getResources().getString(R.string.ok), null);
			   dialog.show();
			   
			   if(previousCompanyCode != null) {
					
				   companyCode = previousCompanyCode;
				   previousCompanyCode = null;
					
					try {
						
						searchInput.setText(companyCode);
						appSettings.putExtra("news_headline_company_code", companyCode);
						
					} catch (Exception e) {
						
						searchInput.setText("");
					}
					
				} 
				
				if (listView.isRefreshing()){
					
					listView.setRefreshing(false);
				}
				
			 isLoading = false;			   
           }
           else {

				this.footerView.setVisibility(View.VISIBLE);
				
				// The footer reads "no more" once pageNo reaches totalPages.
				if(pageNo>= totalPages){
					
					((TextView)footerView.findViewById(ViewIds.text_view_more_news)).setText(R.string.news_no_more);
				}
				else
				{
				   ((TextView)footerView.findViewById(ViewIds.text_view_more_news)).setText(R.string.news_more_news);
				}

				// Page 1 replaces the list, and later pages append to it.
				if (pageNo == 1) {
					newsList.clear();

				}

				// Append only items not already listed (same news id and source id)
				for (int i=0; i < tempNewsList.size(); i++) {
					
					HeadlineIntent item = tempNewsList.get(i);
					boolean found=false;

					// A repeat is an item with the same news_id and source_id. If the comparison
					// throws, for example on a missing id, only that item is left out. Each new
					// item is checked against the whole list.
					try {
					 for (int j=0; j < newsList.size(); j++)
					 {
						if (item.getStringExtra("news_id").equals(newsList.get(j).getStringExtra("news_id")) 
								&& item.getStringExtra("source_id").equals(newsList.get(j).getStringExtra("source_id"))) 
						{
							found = true;
							break;
						}
					 }
						
						if (!found)
							newsList.add(item);
					} catch (Exception e) {

					}
					
				}

				// Sections are rebuilt over the full list the same way as in onResume, now with
				// the newest-date marker applied.
				Date date = new Date(0);
				
				adapter.clearSections();
				
				for(int i = 0; i < newsList.size(); i++) {
					
					HeadlineIntent item = newsList.get(i);
					Date currDate = new Date(item.getLongExtra("date_time", 0));
					
					if(!DateFormats.dateTimeFormat.format(currDate).equals(DateFormats.dateTimeFormat.format(date))) {
						
						String currDateFormat = DateFormats.dateTimeFormat.format(currDate);
						
						if(isCompanyNews && latestItem != null && currDateFormat.equalsIgnoreCase(latestDate))	
							currDateFormat += ";;"+latestItem.getIntExtra("news_indicator", 0);
						
						adapter.addSection(i, currDateFormat);		
						date = currDate;
					}
				}


				adapter.notifyDataSetChanged();

				// The input is refreshed only in stock mode with a non-empty code.
				if (companyCode != null && !companyCode.equals("") && isCompanyNews)   

					searchInput.setText(companyCode);

				if (listView.isRefreshing())
					listView.setRefreshing(false);
				isLoading = false;
        	   
           }
	}
}
