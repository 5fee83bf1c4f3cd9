/*
 * Shows one existing portfolio holding for editing and sends the edited entry price, share count
 * and buy/sell side back to the server. onPreCreateView caches the arguments, session and
 * settings, and initViews takes the holding out of the arguments. createView and bindListeners
 * then fill the views from that holding. The Done click validates the fields before submitStock
 * builds the request. A successful response drops the first entry of the saved page stack and then
 * dispatches a back key to leave the page.
 */
package app.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.config.NetUtil;
import app.data.SearchHistoryIntent;
import app.dialog2.NumberInputDialog;
import app.model.AccountInfo;
import app.model.Holding;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.util.ArrayList;

public class AddPortfolioStockFragment extends BaseFragment implements
        View.OnClickListener, NumberInputDialog.NumberInputListener {

    /**
     * True for the buy side. initViews seeds it from the holding's "pos" string and the buy/sell
     * clicks flip it; submitStock sends it as pos 1 or 0.
     */
    private boolean isBuy;

    private int stockCode;
    private int portfolioId;

    private TextView descView;
    private TextView codeView;
    private TextView entryView;
    private TextView sharesView;
    private TextView doneView;

    private LinearLayout buyLayout;
    private LinearLayout sellLayout;
    private LinearLayout addStockLayout;
    private LinearLayout editStockLayout;

    /**
     * Holding passed under the "pa" argument; its seq_id is sent back with each submit, defaulting
     * to 0 when absent.
     */
    private Holding portfolioItem;
    private AccountInfo session;
    private Bundle arguments;
    private SearchHistoryIntent preferences;

    public AddPortfolioStockFragment() {
    }

    /**
     * Starts from the action 0 request, which already carries member_id, and adds the edited
     * values. Entry goes through NetUtil.parseFloatOrNaN, while share is parsed as a trimmed int.
     */
    private void submitStock() {
        PairedFlagIntent request = createRequest(0);
        request.putExtra("code", stockCode);
        request.putExtra("entry",
                NetUtil.parseFloatOrNaN(entryView.getText().toString()));
        request.putExtra("share",
                Integer.parseInt(sharesView.getText().toString().trim()));
        if (isBuy) {
            request.putExtra("pos", 1);
        } else {
            request.putExtra("pos", 0);
        }
        request.putExtra("portfolio_id", portfolioId);
        request.putExtra("seq_id", portfolioItem.getIntExtra("seq_id", 0));
        ((MainActivity) getActivity()).sendRequest(request, this);
    }

    /**
     * Returns true only when one of the two side layouts is selected and both the entry and shares
     * texts are non-empty. For example, buy selected, entry "1.250" and shares "" gives false.
     * Only emptiness is checked here, so a single space counts as filled.
     */
    private boolean isInputValid() {
        boolean valid = false;
        boolean isBuySelected = buyLayout.isSelected();
        boolean isSellSelected = sellLayout.isSelected();
        if (isBuySelected || isSellSelected) {
            String entryStr = entryView.getText().toString();
            if (entryStr.equals("")) {
                valid = false;
            } else {
                String sharesStr = sharesView.getText().toString();
                if (sharesStr.equals("")) {
                    valid = false;
                } else {
                    valid = true;
                }
            }
        } else {
            valid = false;
        }
        return valid;
    }

    @Override
    public void onResponse(Response response) {
        // A missing status reads as 5, so only an explicit status 0 continues.
        if (response.getIntExtra("status", 5) != 0) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        ArrayList<Integer> stack = preferences.getIntegerArrayListExtra(
                "page_stack");
        // remove(0) on an ArrayList<Integer> uses the int-index overload, dropping the first stack
        // entry rather than a stored value 0.
        stack.remove(0);
        preferences.putIntegerArrayListExtra("page_stack", stack);
        // The trimmed stack is saved before the back key is dispatched.
        AppSettingsStore.savePageStack(activity, preferences);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    /**
     * Only action 0 adds the fixed high part 224 and member_id; any other value returns a request
     * carrying just the action name.
     */
    @Override
    protected PairedFlagIntent createRequest(int action) {
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction(className);
        switch (action) {
        case 0:
            request.setHighPart(224);
            request.putExtra("member_id", session.getStringExtra("member_id"));
            break;
        }
        return request;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(
                R.layout.fragment_portfolio_anywhere_add_stock, container,
                false);
        descView = (TextView) root.findViewById(R.id.text_view_desp);
        codeView = (TextView) root.findViewById(R.id.text_view_code);
        entryView = (TextView) root.findViewById(R.id.text_view_entry);
        sharesView = (TextView) root.findViewById(R.id.text_view_shares);
        doneView = (TextView) root.findViewById(R.id.text_view_done);
        buyLayout = (LinearLayout) root
                .findViewById(R.id.linear_layout_portfolio_anywhere_buy);
        sellLayout = (LinearLayout) root
                .findViewById(R.id.linear_layout_portfolio_anywhere_sell);
        addStockLayout = (LinearLayout) root
                .findViewById(R.id.linear_layout_add_stock);
        editStockLayout = (LinearLayout) root
                .findViewById(R.id.linear_layout_edit_stock);
        return root;
    }

    /**
     * Without arguments portfolioItem stays null, yet bindListeners and submitStock read it
     * directly.
     */
    @Override
    protected void initViews(View root) {
        if (arguments != null) {
            portfolioItem = (Holding) arguments.getParcelable("pa");
            portfolioId = arguments.getInt("id");
            stockCode = portfolioItem.getIntExtra("symbol", 0);
            // pos is compared as the string "1"; any other string, such as "0", selects the sell
            // side.
            if (portfolioItem.getStringExtra("pos").equals("1")) {
                isBuy = true;
            } else {
                isBuy = false;
            }
        }

    }

    /**
     * Caches the fields that initViews, createRequest and onResponse read.
     */
    @Override
    protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        arguments = getArguments();
        session = activity.getUserSession();
        preferences = activity.getAppSettings();
    }

    @Override
    protected void bindListeners(View root) {
        // This fragment only shows the edit layout; the add layout is always hidden.
        addStockLayout.setVisibility(View.GONE);
        editStockLayout.setVisibility(View.VISIBLE);

        descView.setText(portfolioItem.getStringExtra("desp"));
        // The symbol is formatted with width 5 and no grouping, and the entry with 3 decimals,
        // both through Util helpers.
        codeView.setText(Util.formatNumberNoGrouping(portfolioItem.getIntExtra("symbol", 0),
                5, false));
        entryView.setText(Util.formatNumberFixed(
                portfolioItem.getFloatExtra("entry", 0), 3));
        sharesView.setText(String.valueOf(portfolioItem.getIntExtra("share", 0)));

        entryView.setOnClickListener(this);
        sharesView.setOnClickListener(this);
        buyLayout.setOnClickListener(this);
        sellLayout.setOnClickListener(this);
        doneView.setOnClickListener(this);
        // Exactly one side layout is selected, matching isBuy; isInputValid reads this selection
        // state.
        buyLayout.setSelected(isBuy);
        sellLayout.setSelected(!isBuy);
    }

    /**
     * Accepts every confirmed value by returning true; no field is updated here.
     */
    @Override
    public boolean onValueConfirmed(float value) {
        return true;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        switch (view.getId()) {
        // Each side click sets isBuy first and then derives both selected states from it, so the
        // two stay mutually exclusive.
        case R.id.linear_layout_portfolio_anywhere_buy:
            isBuy = true;
            buyLayout.setSelected(true);
            sellLayout.setSelected(!isBuy);
            break;
        case R.id.linear_layout_portfolio_anywhere_sell:
            isBuy = false;
            buyLayout.setSelected(false);
            sellLayout.setSelected(!isBuy);
            break;
        // Both number fields open the activity's number input dialog on the tapped TextView; the
        // flag is true for entry and false for shares.
        case R.id.text_view_entry:
            activity.showNumberInputDialog((TextView) view, this, true);
            break;
        case R.id.text_view_shares:
            activity.showNumberInputDialog((TextView) view, this, false);
            break;
        // Invalid input shows a one-button dialog, kept in the inherited dialog field, instead of
        // sending anything.
        case R.id.text_view_done:
            if (isInputValid()) {
                submitStock();
            } else {
                dialog = Util.buildOneButtonDialog(getActivity(),
                        getString(R.string.portfolio_invalid_value), 
                        getString(R.string.ok), null);
                dialog.show();
            }
            break;
        }
    }

}
