package app.order;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.streaming.StreamListener;

import com.valletro.cms.R;
import com.valletro.mwinner.view.AskQueueView;
import com.valletro.mwinner.view.BidQueueView;

public class OrderEntryFragment extends BaseTradingFragment implements View.OnClickListener,
        StockInputDialogFragment.SelectionListener, AdapterView.OnItemClickListener,
        NumberInputDialog.NumberInputListener, StreamListener {

    private String currentSymbol = "";

    private int accessLevel = 0;
    private int accessLevelSh = 0;
    private int accessLevelSz = 0;
    private int accessLevelUs = 0;

    private TextView balanceText;
    private TextView bidDelayText;
    private TextView askDelayText;
    private TextView quoteSourceText;
    private TextView advancedText;

    private BidQueueView bidQueueView;
    private AskQueueView askQueueView;

    private RelativeLayout nonStreamingMessageLayout;
    private RelativeLayout bottomPanel;
    private LinearLayout buttonRowLayout;

    private int focusedField;
    private int marketIndex;

    /**
     * Picks the access level for the selected market tab and shows or hides the quote and trading
     * panels. Levels 0 and 1 show the bottom panel and hide the button row, and any other level
     * swaps the two. If none of the three market checks matches, no view changes.
     */
    private void updateTabVisibility() {
        // Access level of the market tab currently selected
        int currentTabAccessLevel = 0;
        // Indexes 1 and 2 both read accessLevelSh, and 3 and 4 both read accessLevelSz. Any index
        // outside 0 to 5 is treated as level 0.
        switch (marketIndex) {
            case 0:
                currentTabAccessLevel = accessLevel;
                break;
            case 1:
                currentTabAccessLevel = accessLevelSh;
                break;
            case 2:
                currentTabAccessLevel = accessLevelSh;
                break;
            case 3:
                currentTabAccessLevel = accessLevelSz;
                break;
            case 4:
                currentTabAccessLevel = accessLevelSz;
                break;
            case 5:
                currentTabAccessLevel = accessLevelUs;
                break;
            default:
                currentTabAccessLevel = 0;
                break;
        }

        if (isHkMarket()) {
            bottomPanel.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.GONE : View.VISIBLE);
            // INVISIBLE rather than GONE keeps the row's layout space while it is hidden.
            buttonRowLayout.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.VISIBLE : View.INVISIBLE);

            // Level 0 hides both queues and shows the non-streaming message instead.
            bidQueueView.setVisibility(currentTabAccessLevel != 0 ? View.VISIBLE : View.GONE);
            askQueueView.setVisibility(currentTabAccessLevel != 0 ? View.VISIBLE : View.GONE);
            bidDelayText.setVisibility(View.GONE);
            askDelayText.setVisibility(View.GONE);

            nonStreamingMessageLayout.setVisibility(currentTabAccessLevel != 0 ? View.GONE : View.VISIBLE);

            String quoteSource = "";
            // Only level 3 gets a label. Every other level clears both texts.
            if (currentTabAccessLevel == 3) {
                quoteSource = getString(R.string.real_time);
                quoteSourceText.setText(quoteSource);
                advancedText.setText(quoteSource);
            } else {
                quoteSourceText.setText("");
                advancedText.setText("");
            }
        } else if (isUsMarket()) {
            bottomPanel.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.GONE : View.VISIBLE);
            buttonRowLayout.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.VISIBLE : View.INVISIBLE);

            // For US the message stays visible and the queues stay hidden at every level. Only the
            // delay texts depend on the level, and they show only at level 0.
            nonStreamingMessageLayout.setVisibility(View.VISIBLE);
            bidQueueView.setVisibility(View.GONE);
            askQueueView.setVisibility(View.GONE);
            bidDelayText.setVisibility(currentTabAccessLevel == 0 ? View.VISIBLE : View.GONE);
            askDelayText.setVisibility(currentTabAccessLevel != 0 ? View.GONE : View.VISIBLE);

            String quoteSource = "";
            if (currentTabAccessLevel == 3) {
                quoteSource = getString(R.string.cms_quote_streaming_us);
                quoteSourceText.setText(quoteSource);
                advancedText.setText(quoteSource);
            } else {
                quoteSourceText.setText("");
                advancedText.setText("");
            }
        } else if (isChinaMarket()) {
            bottomPanel.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.GONE : View.VISIBLE);
            buttonRowLayout.setVisibility(currentTabAccessLevel != 0 && currentTabAccessLevel != 1 ? View.VISIBLE : View.INVISIBLE);

            bidQueueView.setVisibility(currentTabAccessLevel != 0 ? View.VISIBLE : View.GONE);
            askQueueView.setVisibility(currentTabAccessLevel != 0 ? View.VISIBLE : View.GONE);
            bidDelayText.setVisibility(View.GONE);
            askDelayText.setVisibility(View.GONE);

            nonStreamingMessageLayout.setVisibility(currentTabAccessLevel != 0 ? View.GONE : View.VISIBLE);

            String quoteSource = "";
            if (currentTabAccessLevel == 3) {
                quoteSource = getString(R.string.real_time);
                quoteSourceText.setText(quoteSource);
                advancedText.setText(quoteSource);
            } else {
                // Unlike HK and US, China shows the delayed label at every level other than 3.
                quoteSource = getString(R.string.delay_quote);
                quoteSourceText.setText(quoteSource);
                advancedText.setText(quoteSource);
            }
        }
    }

}
