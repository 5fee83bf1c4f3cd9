/*
 * Lists financial article headlines under two tabs and opens the chosen article in a separate
 * page. The tab id given to the constructor selects type 3 or 4. Clicking a tab switches the type
 * and reloads. Each successful response replaces the newsList shared with the adapter, in place.
 * onResume reloads the list for the current type each time the page resumes.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import app.cms.ui.QuoteSection;
import app.model.HeadlineIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.ArrayList;

public class FinancialArticleFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Type id sent with each load: 3 for the first tab and 4 for the second; it stays 0 when no
     * mapped tab id is given.
     */
    private int type;
    private View tabBar;
    private ListView listView;
    private TextView specialTab;
    private TextView peopleTab;

    private ArrayList<HeadlineIntent> newsList;
    private QuoteSection adapter;

    public FinancialArticleFragment() {
    }

    /**
     * Tab 34 maps to type 3 and 35 to type 4; any other tab id leaves type at 0.
     */
    public FinancialArticleFragment(int tab) {
        switch (tab) {
        case 34:
            type = 3;
            break;
        case 35:
            type = 4;
            break;
        }
    }

    private void loadNews() {
        PairedFlagIntent request = getFirstRequest();
        request.putExtra("type_id", type);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * Any type other than 3, including 0, highlights the second tab and its right-hand background.
     */
    private void updateTabs() {
        if (type == 3) {
            specialTab.setSelected(true);
            peopleTab.setSelected(false);
            tabBar.setBackgroundResource(R.drawable.fa_selected_left);
        } else {
            specialTab.setSelected(false);
            peopleTab.setSelected(true);
            tabBar.setBackgroundResource(R.drawable.fa_selected_right);
        }
    }

    @Override
    public void onResponse(Response response) {
        if (response.getIntExtra("status", 5) != 0) {
            return;
        }
        ArrayList<HeadlineIntent> items = response
                .getParcelableArrayListExtra("body");
        // The list object stays the one given to QuoteSection, so notifyDataSetChanged shows the
        // new items.
        newsList.clear();
        newsList.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Action 0 gets high part 92, the saved language (default 2), a page size of 10 and data_type
     * 2.
     */
    @Override
    protected PairedFlagIntent createRequest(int action) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);
        switch (action) {
        case 0:
            request.setHighPart(92);
            request.putExtra("language", ((MainActivity) getActivity())
                    .getAppSettings().getIntExtra("language", 2));
            request.putExtra("page_size", 10);
            request.putExtra("data_type", 2);
            break;
        }
        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup group,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_financial_article,
                group, false);
        listView = (ListView) root
                .findViewById(R.id.list_view_financial_article);
        specialTab = (TextView) root
                .findViewById(R.id.text_view_financial_special);
        peopleTab = (TextView) root
                .findViewById(R.id.text_view_financial_people);
        tabBar = root.findViewById(R.id.layout_fa_tab_bar);
        return root;
    }

    @Override
    protected void initViews(View root) {
        newsList = new ArrayList<HeadlineIntent>();
        adapter = new QuoteSection(getActivity(), newsList, null);
        listView.setAdapter(adapter);
    }

    @Override
    protected void bindListeners(View root) {
        specialTab.setOnClickListener(this);
        peopleTab.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        updateTabs();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.text_view_financial_special:
            type = 3;
            updateTabs();
            loadNews();
            break;
        case R.id.text_view_financial_people:
            type = 4;
            updateTabs();
            loadNews();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position,
            long id) {
        MainActivity activity = (MainActivity) getActivity();
        // position is used directly as the adapter index, since this list has no header row.
        HeadlineIntent item = (HeadlineIntent) adapter.getItem(position);
        Bundle extras = new Bundle();
        // Passes the news id, its position and the whole list; FinancialArticleContentFragment
        // reads these keys to let the user switch between articles.
        extras.putString("news_id", item.getStringExtra("news_id"));
        extras.putInt("news_position", position);
        extras.putParcelableArrayList("news_list", newsList);
        activity.openPageWithBundle(36, extras);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadNews();
    }

}
