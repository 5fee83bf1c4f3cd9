/*
 * Base fragment that fixes the order of view setup, keeps one request per request type, and routes
 * numbered events into network requests for the hosting MainActivity. onCreateView runs the hooks
 * in a fixed order: onPreCreateView, createView, initViews, bindListeners, then onAfterCreateView.
 * getRequest builds requests lazily through createRequest and caches them. onReceiveEvent(1),
 * which reload and the auto-refresh loop both use, sends the current request when canRequest
 * allows it. Successful responses of selected request kinds are passed through fillPerfInfo, which
 * fills zero price-range fields from stored performance records.
 */
package app.fragment;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model3.DataRecord;
import app.model3.ProductInfo;

import com.valletro.cms.R;
import com.valletro.mwinner.MWinnerApplication;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.struc.Market;

import java.util.ArrayList;
import java.util.Map;

public abstract class BaseFragment extends Fragment implements TaskCallback, BounceListView.RefreshListener
{
	/**
	 * Canonical name of the runtime subclass, used as the log tag and stamped as the action on
	 * every cached request.
	 */
	public final String className = getClass().getCanonicalName();
	/**
	 * Cache of requests keyed by request type, so each type is built by createRequest at most once
	 * while that call returns non-null.
	 */
	private SparseArray<PairedFlagIntent> requests = new SparseArray<PairedFlagIntent>();
	/**
	 * Stays -1 until getRequest is first called, and then holds the type most recently passed to
	 * it.
	 */
	private int requestType = -1;
	/**
	 * Delay in milliseconds between auto-refresh runs.
	 */
	private int refreshInterval = 10000;
	protected boolean liveEnabled = false;

	public boolean refreshing = false;
	public SearchHistoryIntent extras;
	private int pageIndex = 1;
	protected Dialog dialog;

	private Handler handler = new Handler();
	/**
	 * Reloads and then reposts itself, so the loop runs until stopAutoRefresh removes the pending
	 * callback.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			reload();
			handler.postDelayed(refreshTask, refreshInterval);
		}
	};

	// Shanghai and Shenzhen symbols are mapped to numeric code ranges, Hong Kong symbols lose their suffix
	private String normalizeSymbol(String symbol) {
		// Example: "600000.SH" parses to 600000 and becomes "2600000", and "000001.SZ" parses to 1
		// and becomes "1000001".
		if(symbol.endsWith(".SH")) {
			return "" + (Integer.parseInt(symbol.replace(".SH", "")) + 2000000);
		} else if(symbol.endsWith(".SZ")) {
			return "" + (Integer.parseInt(symbol.replace(".SZ", "")) + 1000000);
		}

		// Any other symbol loses only its ".HK" text and is otherwise unchanged, for example
		// "700.HK" becomes "700".
		return symbol.replace(".HK", "");
	}

	@Override
	public void onResponse(Response response) {
		// A missing status reads as 5, so only an explicit 0 is processed.
		if (response.getIntExtra("status", 5) == 0) {
			// If the response has no request or body, the NullPointerException raised below is
			// caught and the response is ignored.
			try {
				PairedFlagIntent request = (PairedFlagIntent) response.getParcelableExtra("request");
				switch (request.getHighPart()) {
					case 16:
						// For this request kind the records are filled only when the request's
						// quality extra is 3 (a missing quality reads as 2).
						if (request.getIntExtra("quality", 2) == 3) {
							ArrayList<MarketStatusIntent> marketStatusIntents = response.getParcelableArrayListExtra("body");
							for (MarketStatusIntent marketStatusIntent : marketStatusIntents) {
								fillPerfInfo(marketStatusIntent);
							}
						}
						break;
					case 56:
					case 64:
					case 72:
					case 104:
					case 112:
					case 136:
					case 164:
					case 168:
					case 172:
					case 176:
					case 184:
					case 188:
						ArrayList<MarketStatusIntent> marketStatusIntents = response.getParcelableArrayListExtra("body");
						for (MarketStatusIntent marketStatusIntent : marketStatusIntents) {
							fillPerfInfo(marketStatusIntent);
						}
						break;
					default:
						break;
				}
			} catch (NullPointerException e) {
				// do nothing
			}
		}
	}

	// fills missing price range values from the performance record of the symbol
	protected void fillPerfInfo(MarketStatusIntent marketStatusIntent) {
		if(marketStatusIntent == null) {
			return;
		}

		// Performance records are looked up first in the HK data master, using the normalized
		// symbol as the key.
		Map perfInfo = ((MWinnerApplication) getActivity().getApplication()).getSdk().getDataMaster("perfInfo", Market.HK).getEntries();
		// When both extras are present, the NAV is converted into HKD. For example, etf_nav 10 at
		// a rate of 0.9 gives nav_hk 9.0. Otherwise the raw NAV is copied. nav_hk is written
		// before the record lookup, so it is set even when no record is found.
		if(marketStatusIntent.hasExtra("nav_currency") && marketStatusIntent.hasExtra("etf_nav")) {
			float rate = ((MainActivity) getActivity()).getCurrencyRate(marketStatusIntent.getStringExtra("nav_currency"), "HKD");
			marketStatusIntent.putExtra("nav_hk", marketStatusIntent.getFloatExtra("etf_nav", 0f) * rate);
		} else {
			marketStatusIntent.putExtra("nav_hk", marketStatusIntent.getFloatExtra("etf_nav", 0f));
		}
		// A string built from an int never contains ".", so ".HK" is always appended. For example,
		// code 700 becomes "700.HK", which normalizes to "700".
		String hkSymbol = "" + marketStatusIntent.getIntExtra("code", 0);
		if(!hkSymbol.contains(".")) {
			hkSymbol += ".HK";
		}
		// An explicit symbol extra takes precedence over the one derived from code.
		String symbol = marketStatusIntent.hasExtra("symbol") ? marketStatusIntent.getStringExtra("symbol") : hkSymbol;
		symbol = normalizeSymbol(symbol);

		ProductInfo dataRecord = (ProductInfo) perfInfo.get(symbol);

		// If the HK master has no match, the CN master is tried. If neither has the symbol, none
		// of the range fields are touched.
		if(dataRecord == null) {
			perfInfo = ((MWinnerApplication) getActivity().getApplication()).getSdk().getDataMaster("perfInfo", Market.CN).getEntries();
			dataRecord = (ProductInfo) perfInfo.get(symbol);
			
			if(dataRecord == null) {
				return;
			}
		}

		// Each field is filled only when it reads 0, which covers both an absent extra and a
		// stored zero, so non-zero values from the server are kept.
		if(marketStatusIntent.getFloatExtra("52_week_high", 0f) == 0f) {
			marketStatusIntent.putExtra("52_week_high", dataRecord.getFloat(100018));
		}
		if(marketStatusIntent.getFloatExtra("52_week_low", 0f) == 0f) {
			marketStatusIntent.putExtra("52_week_low", dataRecord.getFloat(100017));
		}
		if(marketStatusIntent.getFloatExtra("_1_month_high", 0f) == 0f) {
			marketStatusIntent.putExtra("_1_month_high", dataRecord.getFloat(100009));
		}
		if(marketStatusIntent.getFloatExtra("_1_month_low", 0f) == 0f) {
			marketStatusIntent.putExtra("_1_month_low", dataRecord.getFloat(100008));
		}
		if(marketStatusIntent.getFloatExtra("_2_month_high", 0f) == 0f) {
			marketStatusIntent.putExtra("_2_month_high", dataRecord.getFloat(100012));
		}
		if(marketStatusIntent.getFloatExtra("_2_month_low", 0f) == 0f) {
			marketStatusIntent.putExtra("_2_month_low", dataRecord.getFloat(100011));
		}
		if(marketStatusIntent.getFloatExtra("_3_month_high", 0f) == 0f) {
			marketStatusIntent.putExtra("_3_month_high", dataRecord.getFloat(100015));
		}
		if(marketStatusIntent.getFloatExtra("_3_month_low", 0f) == 0f) {
			marketStatusIntent.putExtra("_3_month_low", dataRecord.getFloat(100014));
		}
		if(marketStatusIntent.getFloatExtra("_1_week_high", 0f) == 0f) {
			marketStatusIntent.putExtra("_1_week_high", dataRecord.getFloat(100003));
		}
		if(marketStatusIntent.getFloatExtra("_1_week_low", 0f) == 0f) {
			marketStatusIntent.putExtra("_1_week_low", dataRecord.getFloat(100002));
		}
		if(marketStatusIntent.getFloatExtra("_2_week_high", 0f) == 0f) {
			marketStatusIntent.putExtra("_2_week_high", dataRecord.getFloat(100006));
		}
		if(marketStatusIntent.getFloatExtra("_2_week_low", 0f) == 0f) {
			marketStatusIntent.putExtra("_2_week_low", dataRecord.getFloat(100005));
		}
		if(marketStatusIntent.getFloatExtra("prev_close", 0f) == 0f) {
			marketStatusIntent.putExtra("prev_close", dataRecord.getFloat(100005));
		}
	}

	public int getRequestType() {
		return requestType;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getDefaultOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	protected abstract PairedFlagIntent createRequest(int type);

	protected void loadBinaryData() {
		// default nothing to do
	}

	public PairedFlagIntent getCurrentRequest() {
		return getRequest(requestType);
	}

	public PairedFlagIntent getFirstRequest() {
		return getRequest(0);
	}

	/**
	 * Returns the cached request for the type, or builds, tags and caches a new one.
	 */
	public PairedFlagIntent getRequest(int type) {
		PairedFlagIntent request = requests.get(type);
		// Updates the current type even when no request can be built, so getCurrentRequest then
		// looks up this type.
		requestType = type;

		if(request == null) {
			request = createRequest(type);
			// A null result is not cached, so createRequest is called again on the next lookup of
			// this type.
			if(request == null) {
				return request;
			}

			request.setAction(className);
			requests.put(type, request);
		}

		return request;
	}

	protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	protected void onPreCreateView(Bundle savedInstanceState) { }

	public boolean onKeyEvent(int keyCode, KeyEvent event) { return false; }

	protected abstract void initViews(View view);

	protected abstract void bindListeners(View view);

	protected void onAfterCreateView() { }

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Util.logMessage(className, "onCreateView....................");

		// The default orientation is forced only for fragment classes outside this list, and only
		// while the activity has not unlocked orientation.
		if (!(this instanceof app.fragment.TitleBarFragment) && !(this instanceof app.fragment.HomeMenuFragment)
			&& !(this instanceof app.fragment.LoginFragment) && !(this instanceof app.fragment.SettingFragment) && !(this instanceof app.fragment.WatchlistFragment)
			&& !(this instanceof AccountActivationFragment) && !(this instanceof TeletextQuoteFragment)
			&& !(this instanceof TeletextBrokersFragment) && !(this instanceof TeletextDualQuoteFragment)
			&& !(this instanceof TeletextFragment3)
			&& !((MainActivity) getActivity()).isOrientationUnlocked()) {
			getActivity().setRequestedOrientation(getDefaultOrientation());
		}
		// Subclasses can prepare state here before their view is inflated in createView.
		onPreCreateView(savedInstanceState);
		View view = createView(inflater, container, savedInstanceState);
		if(!MainActivity.IS_FN_NEW) {
			View layoutRoot = view.findViewById(R.id.layout_root);
			if (layoutRoot != null) {
				// The top margin is set by trying FrameLayout params first and then RelativeLayout
				// params. A failed cast falls through to the next attempt, and any other parent
				// layout is left unchanged.
				try {
					((FrameLayout.LayoutParams) layoutRoot.getLayoutParams()).topMargin = getResources().getDimensionPixelOffset(R.dimen.index_bar_height);
				} catch (Exception e1) {
					try {
						((RelativeLayout.LayoutParams) layoutRoot.getLayoutParams()).topMargin = getResources().getDimensionPixelOffset(R.dimen.index_bar_height);
					} catch (Exception e2) {
						// do nothing
					}
				}
			}
		}
		if (view.findViewById(R.id.layout_banner) != null) {
			view.findViewById(R.id.layout_banner).setVisibility(View.GONE);
		}
		// Settings are loaded before initViews so that subclasses can read extras there.
		extras = ((MainActivity) getActivity()).getAppSettings();
		initViews(view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// If the language setting is missing, 2 is used.
			Util.setAppLanguage(getActivity(), extras.getIntExtra("language", 2));
		}
		bindListeners(view);
		onAfterCreateView();
		return view;
	}

	@Override
	public void onPause() {
		Util.logMessage(className, "onPause....................");
		super.onPause();

		// Any open dialog is dismissed and cleared so that it does not outlive the paused
		// fragment.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		MainActivity activity = (MainActivity) getActivity();
		// Live mode follows the activity's started state each time the fragment resumes.
		liveEnabled = activity.isStarted();

		if(activity.isStarted()) {
			// loadBinaryData runs after 500 ms, and only if the fragment is still resumed and not
			// being removed by then.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isResumed() && !isRemoving()) {
						loadBinaryData();
					}
				}
			}, 500L);
		}
	}

	public void onReceiveEvent(int action) {
		Util.logMessage(className, "onReceiveEvent:" + action);
		MainActivity activity = (MainActivity) getActivity();
		switch (action) {
			case 1:
				PairedFlagIntent request = getCurrentRequest();

				// Before sending, the current request is given the app's current language, so a
				// cached request follows a language change.
				if (request != null && canRequest(request)) {
					if (((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 0) != request.getIntExtra("language", 0)) {
						request.putExtra("language", ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 0));
					}

					activity.sendRequest(request, this);
					onRequestPrepared(request);
				}
				return;
			case 19:
				loadBinaryData();
				return;
			case 22:
				// Event 22 behaves like the back key, passing a null KeyEvent.
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				return;
			default:
				return;
		}
	}

	public void onEventClick(int event, View view) {
		onReceiveEvent(event);
	}

	public void onRequestPrepared(PairedFlagIntent request) {}

	@Override
	public void reload()
	{
		// Pull-to-refresh and the auto-refresh loop both go through event 1.
		onReceiveEvent(1);
	}
	
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * The new interval takes effect when refreshTask next reposts itself.
	 */
	public void setRefreshInterval(int interval) {
		this.refreshInterval = interval;
	}

	public void startAutoRefresh() {
		refreshing = true;
		// Pending runs are removed first so that repeated starts do not create parallel loops. The
		// first reload runs immediately rather than after one interval.
		handler.removeCallbacks(refreshTask);
		handler.post(refreshTask);
	}
	
	public void stopAutoRefresh() {
		refreshing = false;
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public boolean canRequest(PairedFlagIntent request) {
		// Requests are sent only while the fragment is attached, resumed and not being removed.
		return isAdded() && isResumed() && !isRemoving() && !isDetached();
	}
}
