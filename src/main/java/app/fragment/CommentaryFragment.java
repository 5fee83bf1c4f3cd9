/*
 * Shows a paged list of commentary headlines grouped under date headers, with a footer row that
 * loads the next page. loadNextPage sends the current pageNo and then advances it, so once a page
 * arrives pageNo is one past it; onResponse relies on this to clear the list when page 1 arrives
 * and to decide whether the footer offers more. The next page is requested from a footer tap or
 * from scrolling to the end, and the loading flag keeps these from sending a second request while
 * one is pending. onPause stores paging state and the list in the shared settings, and onResume
 * shows them again instead of reloading when the list is not empty.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import app.adapter.CommentaryListAdapter;
import app.adapter.SectionedListAdapter2;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.model.CommentaryItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommentaryFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Shared app settings from MainActivity; it supplies the language and receives the saved
     * paging state in onPause.
     */
    private SearchHistoryIntent mSettings;
    /**
     * Holds headlines from every page loaded so far; onResponse clears it only when page 1
     * arrives, and it survives a rebuilt view because initViews creates it only when null.
     */
    private ArrayList<CommentaryItem> mHeadlineList;
    private SectionedListAdapter2<CommentaryItem, String> mAdapter;
    private BounceListView mListView;

    private View footerView;
    /**
     * Number of the next page to request, not the page on screen: after page 1 has loaded it is 2.
     */
    private int pageNo;
    private int totalPages;
    /**
     * Wrapped adapter position and id of the last tapped headline, saved with the paging state in
     * onPause.
     */
    private int position;
    private String commentaryId;
    /**
     * Set while a page request is pending so that repeated scroll or tap events send nothing more;
     * cleared when a response arrives.
     */
    private boolean loading = false;

    public CommentaryFragment() {
    }

    @Override
    protected PairedFlagIntent createRequest(int pIndex) {
        PairedFlagIntent r = new PairedFlagIntent();
        switch (pIndex) {
            case 0:
                r.setHighPart(292);
                break;

            default:
                return null;
        }

        r.putExtra("language", mSettings.getIntExtra("language", 2));
        return r;
    }

    private void loadNextPage() {
        // A pending request or a detached fragment sends nothing.
        if (loading) return;
        if (getActivity() == null) return;
        loading = true;
        ((MainActivity) getActivity()).showLoadingDialogOnUiThread();

        PairedFlagIntent request = getRequest(0);
        // Post-increment: the request carries the current page and pageNo moves on, so page 1
        // sends 1 and leaves pageNo at 2.
        request.putExtra("page_no", pageNo++);
        ((MainActivity) getActivity()).sendRequest(request, this);
        onRequestPrepared(request);
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        if (response.getIntExtra("status", 5) == 0) {
            ((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
            int key = ((PairedFlagIntent) response.getParcelableExtra("request")).getHighPart();
            switch (key) {
                case 292:

                    ArrayList<CommentaryItem> headlines = response.getParcelableArrayListExtra("body");
                    ResponseHeader header = response.getParcelableExtra("header");
                    // If "total" is missing it defaults to the page just loaded, so
                    // pageNo <= totalPages fails and paging stops.
                    totalPages = header.getIntExtra("total", pageNo - 1);

                    // pageNo is 2 only right after page 1, so a fresh load or restart replaces the
                    // old headlines while later pages append.
                    if (pageNo == 2) {
                        mHeadlineList.clear();
                    }
                    mHeadlineList.addAll(headlines);

                    // Sections are rebuilt over the whole list, not just the new page, so a day
                    // that spans two pages keeps a single header.
                    mAdapter.clearSections();
                    // add a date header wherever the day changes
                    Date before = new Date(0);
                    DateFormat df = DateFormats.dateFormat;
                    // A header starts at index i whenever the item's formatted day differs from
                    // the previous item's; for items dated Mon, Mon, Tue, headers go at 0 and 2.
                    // Because the loop starts from the epoch, an item without date_time gets no
                    // header of its own.
                    for (int i = 0; i < mHeadlineList.size(); i++) {
                        CommentaryItem hi = mHeadlineList.get(i);
                        Date after = new Date(hi.getLongExtra("date_time", 0));
                        if (!df.format(after).equals(df.format(before))) {
                            mAdapter.addSection(i, df.format(after));
                            before = after;
                        }
                    }

                    // Example: with totalPages 3, after page 3 loads pageNo is 4, so the footer
                    // reads no more; totalPages 0 always reads no more.
                    if (totalPages != 0 && pageNo <= totalPages) {
                        TextView view = (TextView) footerView.findViewById(R.id.text_view_more_news);
                        view.setText(R.string.news_more_news);
                    } else {
                        TextView view = (TextView) footerView.findViewById(R.id.text_view_more_news);
                        view.setText(R.string.news_no_more);
                    }

                    mAdapter.notifyDataSetChanged();
                    // Ends a pull-to-refresh spinner if one is showing.
                    if (mListView.isRefreshing()) {
                        mListView.setRefreshing(false);
                    }
                    loading = false;
                    break;
                default:
                    break;
            }
        } else {
            Util.logMessage(className, "error::::::::");
            loading = false;
        }
    }

    @Override
    protected View createView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View view;

        view = pInflater.inflate(R.layout.fragment_commentary, pContainer, false);
        mListView = (BounceListView) view.findViewById(R.id.list_view);

        return view;
    }

    @Override
    protected void initViews(View pView) {
        // The footer is added on every call, while the list and adapter are created only once and
        // so outlive a recreated view.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_commentary_headline_footer, null);
        mListView.addFooterView(footerView);
        if (mHeadlineList == null) {
            mHeadlineList = new ArrayList<CommentaryItem>();
            // The headline adapter is wrapped by the sectioned adapter, which inserts the date
            // header rows among its items.
            CommentaryListAdapter firstAdapter = new CommentaryListAdapter(getActivity(), mHeadlineList, mSettings);
            mAdapter = new SectionedListAdapter2<CommentaryItem, String>(getActivity(), firstAdapter);
        }

    }

    @Override
    protected void onPreCreateView(Bundle pSavedInstanceState) {
        mSettings = ((MainActivity) getActivity()).getAppSettings();
    }

    @Override
    public void onReceiveEvent(int event) {
        switch (event) {
            case 1:
                // Event 1 restarts from page 1; the response then clears the old list because
                // pageNo will be 2.
                pageNo = 1;
                loadNextPage();
                break;

            default:
                super.onReceiveEvent(event);
                break;
        }
    }

    @Override
    protected void bindListeners(View pView) {
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setOnRefreshListener(this);
    }

    @Override
    public void onRequestPrepared(PairedFlagIntent pRequest) {
        MainActivity act = (MainActivity) getActivity();
        if (act == null) return;
        int lang = act.getAppSettings().getIntExtra("language", 0);
        // Builds a string from the activity's placeholder text for the current access level and
        // language plus "commentary" and passes it to onPopupDismissed.
        act.onPopupDismissed(act.getPlaceholderText(act.hasFullAccess(), lang) + "commentary");
    }

    @Override
    public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
        MainActivity act = (MainActivity) getActivity();
        int size = pParent.getCount();
        // the last row is the "more" footer
        if (pPosition == size - 1) {
            // Tapping the footer loads nothing once pageNo has passed totalPages.
            if (pageNo > totalPages) return;
            loadNextPage();
            return;
        }

        // Header view rows are subtracted before asking the sectioned adapter, whose positions
        // include the date rows; toWrappedPosition turns that into the index in the headline list.
        pPosition = pPosition - mListView.getHeaderViewsCount();
        CommentaryItem hl = (CommentaryItem) mAdapter.getItem(pPosition);
        position = mAdapter.toWrappedPosition(pPosition);
        commentaryId = hl.getStringExtra("commentary_id");
        act.openPage(69);
    }

    @Override
    public void onPause() {
        // Saved so onResume can show the list again with its paging state and no reload; the
        // selected id and position are stored with them.
        mSettings.putExtra("commentary_page_no", pageNo);
        mSettings.putExtra("commentary_total_page_count", totalPages);
        mSettings.putExtra("commentary_id", commentaryId);
        mSettings.putExtra("commentary_position", position);
        mSettings.putParcelableArrayListExtra("commentary_headline_list", mHeadlineList);

        super.onPause();
    }

    @Override
    public void onResume() {
        MainActivity act = (MainActivity) getActivity();
        // An empty list means nothing has loaded yet, so loading starts from page 1; otherwise the
        // kept list is shown again with the saved paging values.
        if (mHeadlineList.size() == 0) {
            pageNo = 1;
            act.showLoadingDialogOnUiThread();
            loadNextPage();
        } else {
            pageNo = mSettings.getIntExtra("commentary_page_no", 1);
            totalPages = mSettings.getIntExtra("commentary_total_page_count", 0);

            // The same date-section and footer rebuild as in onResponse, run over the kept list.
            mAdapter.clearSections();
            Date before = new Date(0);
            DateFormat df = DateFormats.dateFormat;
            for (int i = 0; i < mHeadlineList.size(); i++) {
                CommentaryItem hi = mHeadlineList.get(i);
                Date after = new Date(hi.getLongExtra("date_time", 0));
                if (!df.format(after).equals(df.format(before))) {
                    mAdapter.addSection(i, df.format(after));
                    before = after;
                }
            }

            if (totalPages != 0 && pageNo <= totalPages) {
                TextView view = (TextView) footerView.findViewById(R.id.text_view_more_news);
                view.setText(R.string.news_more_news);
            } else {
                TextView view = (TextView) footerView.findViewById(R.id.text_view_more_news);
                view.setText(R.string.news_no_more);
            }

            mAdapter.notifyDataSetChanged();
            if (mListView.isRefreshing()) {
                mListView.setRefreshing(false);
            }
        }

        super.onResume();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row, the footer counted in totalItemCount, is visible; a list of two
        // rows or fewer never triggers it.
        boolean loadMore = totalItemCount > 2 && firstVisibleItem + visibleItemCount == totalItemCount;
        if (loadMore) {
            // Stops once pageNo passes totalPages; while a request is pending, the loading flag in
            // loadNextPage blocks repeats.
            if (pageNo > totalPages) return;
            loadNextPage();
        }
    }

    @Override
    public void onStop() {
        // The headline adapter is the first one wrapped by the sectioned adapter, and it is
        // released each time the fragment stops.
        CommentaryListAdapter firstAdapter = (CommentaryListAdapter) mAdapter.getAdapterFor(0);
        firstAdapter.release();
        super.onStop();
    }
}
