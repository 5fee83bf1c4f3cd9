/*
 * Builds the home page's positions list from a positions reply and then asks for the quotes of
 * those positions. A reply reaches one of two request callbacks, which do nothing if the fragment
 * has no activity and otherwise post the work to the UI thread, because it changes the shared
 * positions list and the views. Each loader clears positions, steps through the reply's rows, adds
 * one entry per row, and only then calls requestQuotes. An HkPositionsIntent with no rows skips
 * the loader and just redraws the summary from the emptied list.
 */
package app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.adapter.MenuAdapter;
import app.adapter.SectionedListAdapter2;
import app.cms.ui.StockSearchAdapter;
import app.config.NetUtil;
import app.core2.AbstractRequestCallback;
import app.data.PageIntent;
import app.data.SearchHistoryIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.QuotaResult;
import app.model.Response;
import app.model.StockQuoteIntent;
import app.model4.PlainIntentL;
import app.order.BaseTradingFragment;
import app.request.HkPositionsIntent;
import q2.Request;
import app.request.UsPositionsIntent;
import app.theme.ResourceIdSets;

public class HomeFragment extends BaseTradingFragment implements View.OnClickListener, MenuAdapter.MenuItemListener,
        AdapterView.OnItemClickListener, View.OnFocusChangeListener, TextWatcher, DialogInterface.OnClickListener {

    /**
     * The reply works as a cursor: setPosition(i) must come before the getters, so that getCode,
     * getQuantity and getMarket read row i. The market is written to both aa12 and aa14.
     */
    private void loadHkPositions(HkPositionsIntent positionsIntent) {
        positions.clear();
        for (int i = 0; i < positionsIntent.getSize(); i++) {
            positionsIntent.setPosition(i);
            PlainIntentL intent = new PlainIntentL();
            String code = positionsIntent.getCode();
            if (positionsIntent.getMarket().equalsIgnoreCase("mamk") ||
                    positionsIntent.getMarket().equalsIgnoreCase("shan") ||
                    positionsIntent.getMarket().equalsIgnoreCase("shen")) {
                // For the mamk, shan and shen markets, the code is read as an int, made positive
                // and zero-padded to six digits, so "600" becomes "000600" and "-5" becomes
                // "000005". A code that is not an int throws NumberFormatException here.
                code = String.format("%06d", Math.abs(Integer.parseInt(positionsIntent.getCode())));
            }
            intent.putExtra("aa1", code);
            intent.putExtra("aa2", positionsIntent.getQuantity());
            intent.putExtra("aa12", positionsIntent.getMarket());
            intent.putExtra("aa14", positionsIntent.getMarket());
            positions.add(intent);
        }
        // This runs only after every row has been added, so the quotes are requested for the full
        // list.
        requestQuotes();
    }

    /**
     * Follows the same steps as loadHkPositions, but also stores the cost value (aa9), the cost
     * (aa10) and a derived aa11. For aa14 it uses the row's currency instead of its market.
     */
    private void loadUsPositions(UsPositionsIntent positionsIntent) {
        positions.clear();
        for (int i = 0; i < positionsIntent.getSize(); i++) {
            positionsIntent.setPosition(i);
            PlainIntentL intent = new PlainIntentL();
            String code = positionsIntent.getCode();
            if (positionsIntent.getMarket().equalsIgnoreCase("mamk") ||
                    positionsIntent.getMarket().equalsIgnoreCase("shan") ||
                    positionsIntent.getMarket().equalsIgnoreCase("shen")) {
                code = String.format("%06d", Math.abs(Integer.parseInt(positionsIntent.getCode())));
            }
            intent.putExtra("aa1", code);
            intent.putExtra("aa2", positionsIntent.getQuantity());
            intent.putExtra("aa12", positionsIntent.getMarket());
            intent.putExtra("aa9", positionsIntent.getCostValue());
            intent.putExtra("aa10", positionsIntent.getCost());
            intent.putExtra("aa11", positionsIntent.getQuantity() - positionsIntent.getCost());
            // If the currency is null or empty, "HKD" is stored instead. For example, a row with
            // currency "" gets aa14 = "HKD", and a row with "USD" keeps "USD".
            intent.putExtra("aa14",
                    positionsIntent.getCurrency() != null && !positionsIntent.getCurrency().isEmpty() ?
                            positionsIntent.getCurrency() : "HKD");

            positions.add(intent);
        }
        requestQuotes();
    }

    /**
     * Acts only on an HkPositionsIntent; any other response is ignored. Errors go to an empty
     * handleError, so a failed request leaves positions as they were.
     */
    protected AbstractRequestCallback quoteCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, final Object response) {
            if (response instanceof HkPositionsIntent) {
                final HkPositionsIntent positionsIntent = (HkPositionsIntent) response;
                // Returns if the fragment has no activity, because runOnUiThread needs one.
                if (getActivity() == null) {
                    return;
                }
                // With no HK positions, the list is cleared and the summary is redrawn from it.
                // Work is posted to the UI
                // thread because it touches views and positions.
                if (positionsIntent.isEmpty()) {
                    // no positions, just refresh the summary
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            positions.clear();
                            updatePortfolioSummary();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadHkPositions(positionsIntent);
                        }
                    });
                }
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
        }
    };

    /**
     * Acts only on a UsPositionsIntent and has no special case for an empty reply. With no rows,
     * loadUsPositions still clears positions and calls requestQuotes on the empty list.
     */
    protected AbstractRequestCallback positionCallback = new AbstractRequestCallback() {

        @Override
        public void onSuccess(Request request, final Object response) {
            if (response instanceof UsPositionsIntent) {
                final UsPositionsIntent positionsIntent = (UsPositionsIntent) response;
                if (getActivity() == null) {
                    return;
                }
                // Posted to the UI thread, because loadUsPositions changes positions, which the
                // summary drawing also reads.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadUsPositions(positionsIntent);
                    }
                });
            }
        }

        @Override
        public void handleError(Request request, Exception e) {
        }
    };
}
