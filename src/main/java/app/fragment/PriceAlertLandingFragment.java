/*
 * Shows the details of one triggered price alert taken from the fragment arguments: symbol, name,
 * price, condition and time. The text colour comes from a settings string, and the condition picks
 * a label and an arrow icon. Each button first sends a back key to MainActivity. Then it either
 * opens the quote page for the alert symbol, opens page 95 on the tab stored in
 * "price_alert_tab_id", or does nothing more.
 */
package app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

public class PriceAlertLandingFragment extends BaseFragment implements View.OnClickListener {
	
	
	private SearchHistoryIntent settings;
	
	private View landingLayout;
	private TextView symbolView;
	private TextView nameView;
	private ImageView arrowView;
	private TextView condView;
	private TextView priceView;
	private TextView timeLabelView;
	private TextView timeView;
	private Button checkQuoteButton;
	private Button recordButton;
	private Button settingButton;
	private Button closeButton;
	
	/**
	 * Start as empty strings. If the bundle lacks a key, onPreCreateView overwrites the field with
	 * null.
	 */
	private String alertSymbol = "";
    private String alertName = "";
    private String alertPrice = "";
    private String alertCond = "";
    private String alertTime = "";
	
	private void applyTextColor() {
		// An empty colour setting means white. Any other value goes through Color.parseColor,
		// which throws for a string it cannot parse.
		if ("".equals(settings.getStringExtra("price_alert_landing_text_color"))) {
			symbolView.setTextColor(Color.WHITE);
			nameView.setTextColor(Color.WHITE);
			condView.setTextColor(Color.WHITE);
			priceView.setTextColor(Color.WHITE);
			timeLabelView.setTextColor(Color.WHITE);
			timeView.setTextColor(Color.WHITE);
		} else {
			int color = Color.parseColor(settings.getStringExtra("price_alert_landing_text_color"));
			symbolView.setTextColor(color);
			nameView.setTextColor(color);
			condView.setTextColor(color);
			priceView.setTextColor(color);
			timeLabelView.setTextColor(color);
			timeView.setTextColor(color);
		}
	}
	
	private void trackScreen() {
        MainActivity activity = (MainActivity) getActivity();
        int languageId = activity.getAppSettings().getIntExtra("language", 0);
        // Builds the page name from the prefix plus "pricealert_landing" and passes it to
        // onPopupDismissed.
        activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), languageId)
                + "pricealert_landing");
	}
	
	@Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_price_alert_landing, container, false);
		
		landingLayout = view.findViewById(R.id.layout_landing);
		symbolView = (TextView) view.findViewById(R.id.text_view_landing_symbol);
		nameView = (TextView) view.findViewById(R.id.text_view_landing_name);
		arrowView = (ImageView) view.findViewById(R.id.image_view_landing_arrow);
		condView = (TextView) view.findViewById(R.id.text_view_landing_cond);
		priceView = (TextView) view.findViewById(R.id.text_view_landing_price);
		timeLabelView = (TextView) view.findViewById(R.id.text_view_message_time_label);
		timeView = (TextView) view.findViewById(R.id.text_view_message_time);
		checkQuoteButton = (Button) view.findViewById(R.id.button_check_quote);
		recordButton = (Button) view.findViewById(R.id.button_record);
		settingButton = (Button) view.findViewById(R.id.button_setting);
		closeButton = (Button) view.findViewById(R.id.button_close);
		
		return view;
	}
    
    @Override
	protected void initViews(View view) {

	}
	
	@Override
    protected PairedFlagIntent createRequest(int index) {
    	
    	// This screen builds no request of its own and returns null.
    	return null;
    }
    
    @Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		MainActivity activity = ((MainActivity) getActivity());
		settings = activity.getAppSettings();
		
		Bundle bundle = getArguments();
        if (bundle != null) {
            // Update data for price alert noti msg
            alertSymbol = bundle.getString("symbol");
            alertName = bundle.getString("name");
            alertPrice = bundle.getString("price");
            alertCond = bundle.getString("cond");
            alertTime = bundle.getString("time");
            // Clearing the bundle means a later onPreCreateView reads null for every key instead
            // of the same alert again.
            bundle.clear();
        }
	}
    
    @Override
	protected void bindListeners(View view) {
    	
    	checkQuoteButton.setOnClickListener(this);
    	
    	applyTextColor();
    	
    	symbolView.setText(alertSymbol);
    	nameView.setText(alertName);
    	priceView.setText(alertPrice);
    	timeView.setText(alertTime);
    	// Condition "2" shows the greater-than label and a rise arrow, picked from one of two icon
    	// sets by Util.signMultiplier. "1" shows the less-than label and a fall arrow. Any other
    	// value leaves the label and the arrow as the layout has them.
    	if ("2".equals(alertCond)) {
            condView.setText(R.string.price_alert_greater_than);
            if (Util.signMultiplier == 1) {
            	arrowView.setImageResource(ResourceIdSets.riseArrowIconsAlt[Util.themeIndex]);
            } else {
            	arrowView.setImageResource(ResourceIdSets.riseArrowIcons[Util.themeIndex]);
            }
        } else if ("1".equals(alertCond)) {
            condView.setText(R.string.price_alert_less_than);
            if (Util.signMultiplier == 1) {
            	arrowView.setImageResource(ResourceIdSets.fallArrowIcons[Util.themeIndex]);
            } else {
            	arrowView.setImageResource(ResourceIdSets.fallArrowIcons[Util.themeIndex]);
            }
        }

        recordButton.setOnClickListener(this);
    	settingButton.setOnClickListener(this);
    	closeButton.setOnClickListener(this);
    	
    	trackScreen();
    	
    	// The landing layout is made visible only after every field is filled.
    	landingLayout.setVisibility(View.VISIBLE);
    }
    
    @Override
	public void onClick(View view) {
    	
    	MainActivity activity = (MainActivity) getActivity();
    	// Returns if the fragment is no longer attached, because every branch below needs the
    	// activity.
    	if (activity == null) {
    		return;
    	}
    	
		switch (view.getId()) {
        case R.id.button_check_quote:
            // Back to MainActivity
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            
            // alertSymbol must be numeric; a null or non-numeric value makes parseInt throw.
            settings.addLatestSearch(Integer.parseInt(alertSymbol));
            settings.putExtra("last_quote", Integer.parseInt(alertSymbol));
            AppSettingsStore.saveLatestSearch(activity, settings);
            
            // Same page choice as the quote rows elsewhere: type 1 opens 84 and 2 opens 0. Type 0
            // follows "last_access_quote", where 1 opens 84 and anything else opens 0.
            int quoteType = settings.getIntExtra("default_quote_type", 2);
			switch (quoteType) {
				case 1: {
					activity.openPage(84);
					break;
				}
				case 2: {
					activity.openPage(0);
					break;
				}
				case 0: {
					if (settings.getIntExtra("last_access_quote", 2) == 1) {
						activity.openPage(84);
					} else {
						activity.openPage(0);
					}
					break;
				}
			}
            break;

        case R.id.button_record:
        	// Back to MainActivity
        	activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        	
        	// The tab id is stored in the shared settings before page 95 opens: 1 here and 0 for
        	// the settings button.
        	settings.putExtra("price_alert_tab_id", 1);
        	activity.openPage(95);
        	
            break;

        case R.id.button_setting:
        	// Back to MainActivity
        	activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        	
        	settings.putExtra("price_alert_tab_id", 0);
        	activity.openPage(95);
        	
            break;

        case R.id.button_close:
        	// Back to MainActivity
        	activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        	
            break;

        default:
            break;
        }
	}
    
    @Override
	public void onDestroy() {
    	super.onDestroy();
    }

}
