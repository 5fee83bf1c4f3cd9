/*
 * Lets the user rename a portfolio, view or delete its holdings, and open a page to add a stock.
 * Arguments come from the fragment or, if absent, from a bundle stored in the app settings, and
 * onDestroy stores them back under the same key. createRequest maps types 1, 2 and 3 to rename,
 * delete and detail requests. onResponse dispatches on the high part echoed in the response's
 * request. A successful rename goes back, a successful delete reloads the details, and the detail
 * reply replaces the portfolioItems list that the adapter displays.
 */
package app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.adapter.HoldingsAdapter;
import app.data.SearchHistoryIntent;
import app.model.AccountInfo;
import app.model.Holding;
import app.model.PairedFlagIntent;
import app.model.Portfolio2;
import app.model.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class EditPortfolioFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Page number from the arguments; page 1 always gets quality 0 in requestDetails.
     */
    private int pageNo;
    private int quality;
    private String portfolioName;
    private ListView listView;
    private EditText nameInput;
    private LinearLayout addPortfolioLayout;

    /**
     * List shared with HoldingsAdapter; onResponse changes its contents in place, and the adapter
     * picks them up after notifyDataSetChanged.
     */
    private ArrayList<Holding> portfolioItems;
    private int portfolioId;
    /**
     * Index into portfolioItems, which is the list position minus the header row.
     */
    private int selectedPosition;

    private HoldingsAdapter adapter;
    /**
     * Holding chosen in the item menu; the delete confirmation reads this field when OK is
     * pressed.
     */
    private Holding selectedItem;
    private AlertDialog menuDialog;
    private AccountInfo session;
    private Bundle arguments;
    private SearchHistoryIntent preferences;

    public EditPortfolioFragment() {
    }

    /**
     * Sends a delete (type 2) with the portfolio id, the holding's symbol as code and its seq_id,
     * each defaulting to 0 when absent.
     */
    private void deleteStock(Holding item) {
        int code = item.getIntExtra("symbol", 0);
        PairedFlagIntent request = createRequest(2);
        request.putExtra("portfolio_id", portfolioId);
        request.putExtra("code", code);
        request.putExtra("seq_id", item.getIntExtra("seq_id", 0));
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * Quality is 0 for users with full access or for page 1, otherwise 2; for example, a user
     * without full access on page 3 sends quality 2.
     */
    private void requestDetails() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity.hasFullAccess() || pageNo == 1) {
            quality = 0;
        } else {
            quality = 2;
        }
        PairedFlagIntent request = createRequest(3);
        request.putExtra("portfolio_id", portfolioId);
        request.putExtra("page_no", pageNo);// page no. for get portfolio
        request.putExtra("quality", quality);
        activity.sendRequest(request, this);
    }

    /**
     * portfolioName has already been URL-encoded by onReceiveEvent when this runs.
     */
    private void requestRename() {
        PairedFlagIntent request = createRequest(1);
        request.putExtra("portfolio_id", portfolioId);
        request.putExtra("portfolio_name", portfolioName);
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    @Override
    public void onResponse(Response response) {
        // A missing status counts as 5, so only status 0 proceeds.
        if (response.getIntExtra("status", 5) != 0) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        // The response carries its originating request, and that request's high part selects the
        // branch below.
        int action = ((PairedFlagIntent) response
                .getParcelableExtra("request")).getHighPart();
        switch (action) {
        case 212:
            // Rename and delete both report success as body "1"; any other body is ignored.
            if (response.getStringExtra("body").equals("1")) {
                // success
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
            break;
        case 228:
            if (response.getStringExtra("body").equals("1")) {
                // success
                requestDetails();
            }
            break;
        case 236:
            if (response.getIntExtra("status", 5) != 0) {
                return;
            }
            Portfolio2 data = response.getParcelableExtra("body");
            ArrayList<Holding> items = data
                    .getParcelableArrayListExtra("DETAILS");

            // clear and addAll keep the same list object the adapter holds.
            portfolioItems.clear();
            portfolioItems.addAll(items);
            adapter.notifyDataSetChanged();
            break;
        }
    }

    /**
     * All three types add member_id. Type 3 also sends the saved language (default 2) and a page
     * size of 20. Any other type gets only the action name.
     */
    @Override
    protected PairedFlagIntent createRequest(int type) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);
        switch (type) {
        case 1:
            request.setHighPart(212);
            request.putExtra("member_id", session.getStringExtra("member_id"));
            break;
        case 2:
            request.setHighPart(228);
            request.putExtra("member_id", session.getStringExtra("member_id"));
            break;
        case 3:
            request.setHighPart(236);
            request.putExtra("language", preferences.getIntExtra("language",
                    2));
            request.putExtra("member_id", session.getStringExtra("member_id"));
            request.putExtra("page_size", 20);
            break;
        }
        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(
                R.layout.fragment_portfolio_anywhere_edit_portfolio, container,
                false);
        listView = (ListView) root
                .findViewById(R.id.list_view_edit_portfolio);
        addPortfolioLayout = (LinearLayout) root
                .findViewById(R.id.linear_layout_add_portfolio);

        // The header holds the name input and takes list position 0, so item positions are offset
        // by one.
        View head = inflater.inflate(R.layout.list_item_portfolio_edit_header,
                null);
        nameInput = (EditText) head.findViewById(R.id.edit_text_input);

        listView.addHeaderView(head);
        return root;
    }

    /**
     * Without arguments the fields fall back to an empty list, id 0, an empty name and page 0.
     */
    @Override
    protected void initViews(View root) {
        selectedPosition = 0;
        if (arguments != null) {
            portfolioItems = arguments.getParcelableArrayList("list");
            portfolioId = arguments.getInt("id");
            portfolioName = arguments.getString("name");
            pageNo = arguments.getInt("page_no");
        } else {
            portfolioItems = new ArrayList<Holding>();
            portfolioId = 0;
            portfolioName = "";
            pageNo = 0;
        }
        adapter = new HoldingsAdapter(getActivity(),
                portfolioItems, R.layout.list_item_portfolio_edit);
    }

    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        preferences = activity.getAppSettings();
        arguments = getArguments();
        // When the fragment has no arguments, the bundle saved by onDestroy under
        // pa_edit_portfolio is used instead, and it may itself be null.
        if (arguments == null) {
            arguments = preferences.getBundleExtra("pa_edit_portfolio");// read
                                                                        // from
                                                                        // preferences
        }
        session = activity.getUserSession();
    }

    @Override
    public void onReceiveEvent(int eventCode) {
        // Event 26 renames: the trimmed name is URL-encoded as UTF-8, falling back to the raw
        // trimmed text if encoding throws. Every event, 26 included, is then passed to the base
        // class.
        if (eventCode == 26) {
            // rename portfolio with the new name
            try {
                portfolioName = URLEncoder.encode(nameInput.getText()
                        .toString().trim(), "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                portfolioName = nameInput.getText().toString().trim();
            }
            requestRename();
        }
        super.onReceiveEvent(eventCode);
    }

    @Override
    protected void bindListeners(View root) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        addPortfolioLayout.setOnClickListener(this);
        nameInput.setText(portfolioName);
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        switch (view.getId()) {
        // Opens page 44 with this portfolio's id.
        case R.id.linear_layout_add_portfolio:
            Bundle bd = new Bundle();
            bd.putInt("portfolio_id", portfolioId);
            activity.openPageWithBundle(44, bd);
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stores the current arguments so that a later instance created without arguments can
        // restore them in onPreCreateView.
        preferences.putExtra("pa_edit_portfolio", arguments);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
            long id) {
        // Position 0 is the header. For example, tapping position 3 selects portfolioItems index 2
        // and opens a menu titled with its desp.
        if (position != 0) {
            selectedPosition = position - 1;
            menuDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(
                            portfolioItems
                                    .get(selectedPosition)
                                    .getStringExtra("desp"))
                    .setItems(
                            getResources().getStringArray(
                                    R.array.portfolio_anywhere_menu), this)
                    .create();
            menuDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The item menu is dismissed on pause so it is not left showing.
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        selectedItem = portfolioItems.get(selectedPosition);
        // which indexes the portfolio_anywhere_menu array: 0 opens the view page and 1 asks to
        // delete; any other index only dismisses the menu.
        if (which == 0) {
            // view
            Bundle extras = new Bundle();
            // The "pa" and "id" keys match those that AddPortfolioStockFragment.initViews reads.
            extras.putParcelable("pa", selectedItem);
            extras.putInt("id", portfolioId);
            MainActivity activity = (MainActivity) getActivity();
            activity.openPageWithBundle(47, extras);
        } else if (which == 1) {
            // delete
            String message = getString(R.string.portfolio_confirm_delete_stock);
            // The symbol is appended in angle brackets, formatted with width 5 and no grouping.
            message += "<"
                    + Util.formatNumberNoGrouping(selectedItem.getIntExtra("symbol", 0), 5,
                            false)
                    + ">";
            this.dialog = Util.buildConfirmDialog(getActivity(), message,
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // selectedItem is read when OK is pressed, not when the dialog was
                            // built.
                            deleteStock(selectedItem);
                        }
                    }, getString(R.string.cancel), null);
            this.dialog.show();
        }
    }

}
