/*
 * Lists seven research categories and opens a page for the one that is tapped. initViews builds
 * the menu items from string resource IDs. bindListeners wraps them in MenuItemAdapter and
 * registers the click listener. onItemClick maps the tapped item's "menu_name" resource ID to a
 * category number and title and passes them in a Bundle to MainActivity.openPageWithBundle with
 * page code 104. The bundle keys "category" and "title" are the ones ResearchFragment reads in
 * bindListeners.
 */
package app.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.MenuItemAdapter;
import app.data.PageIntent;
import app.fragment.BaseFragment;
import app.model.PairedFlagIntent;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ResearchListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private MenuItemAdapter adapter;
    private List<PageIntent> menuItems;


    @Override
    protected PairedFlagIntent createRequest(int accordionId) {
        return null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_research_list, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        return view;
    }

    @Override
    protected void initViews(View view) {

        // The order of these adds is the order on screen, and it matches categories 1 to 7 in
        // onItemClick.
        menuItems = new ArrayList<PageIntent>();
        menuItems.add(new PageIntent(R.string.cms_research_equity_research_report));
        menuItems.add(new PageIntent(R.string.cms_research_macroeconomics));
        menuItems.add(new PageIntent(R.string.cms_research_investment_strategy));
        menuItems.add(new PageIntent(R.string.cms_research_industry));
        menuItems.add(new PageIntent(R.string.cms_research_company));
        menuItems.add(new PageIntent(R.string.cms_research_morning_express));
        menuItems.add(new PageIntent(R.string.cms_research_a_share_research));
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

    }

    @Override
    protected void bindListeners(View view) {
        // Created here, after initViews has filled menuItems; the adapter reads that list.
        adapter = new MenuItemAdapter(getActivity(), menuItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity act = (MainActivity) getActivity();
        PageIntent intent = adapter.getItem(position);

        Bundle bundle = new Bundle();
        // Keys on the resource ID stored under "menu_name". An ID that matches no case leaves the
        // bundle empty, and the page is still opened.
        switch (intent.getIntExtra("menu_name", 0)) {
            case R.string.cms_research_equity_research_report: {
                bundle.putInt("category", 1);
                bundle.putString("title", getString(R.string.cms_research_equity_research_report));
                break;
            }

            case R.string.cms_research_macroeconomics: {
                bundle.putInt("category", 2);
                bundle.putString("title", getString(R.string.cms_research_macroeconomics));
                break;
            }

            case R.string.cms_research_investment_strategy: {
                bundle.putInt("category", 3);
                bundle.putString("title", getString(R.string.cms_research_investment_strategy));
                break;
            }

            case R.string.cms_research_industry: {
                bundle.putInt("category", 4);
                bundle.putString("title", getString(R.string.cms_research_industry));
                break;
            }

            case R.string.cms_research_company: {
                bundle.putInt("category", 5);
                bundle.putString("title", getString(R.string.cms_research_company));

                break;
            }

            case R.string.cms_research_morning_express: {
                bundle.putInt("category", 6);
                bundle.putString("title", getString(R.string.cms_research_morning_express));
                break;
            }
            case R.string.cms_research_a_share_research: {
                // Category 7 is the only value here at or above 7, so ResearchFragment loads its
                // secure URL for it and ignores the language.
                bundle.putInt("category", 7);
                bundle.putString("title", getString(R.string.cms_research_a_share_research));
                break;
            }
        }
        // Called for every tap, with whatever the switch put in the bundle.
        act.openPageWithBundle(104, bundle);

    }

    @Override
    public void onResume() {
        super.onResume();

    }


}
