/*
 * Shows live quotes for the futures contracts of one underlying index at a time, chosen from a
 * popup of index names. loadBinaryData builds the index list, the contracts per symbol and the
 * chart-enabled symbols from SDK data masters on first use. On every call it also replaces the two
 * controllers and then calls selectFuture. selectFuture puts one RealTimeFutureQuoteView per
 * contract in quoteContainer and asks quoteRefresher for those codes. The refresher's refresh
 * pairs each returned provider with the view at the same index and fills the header from a
 * trailing summary provider, while realTimeUpdater redraws each view's chart. onStop stops both
 * controllers, and onDestroyView releases them.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MWinnerApplication;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.RealTimeFutureQuoteView;
import com.valletro.struc.Market;

import app.anim.ViewManager;
import app.chart.ChartController;
import app.chart.FuturesController;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog2.RtFuturesDescriptionDialog;
import app.market.StockDataProvider;
import app.model.DefaultMarketIntent;
import app.model.PairedFlagIntent;
import app.model3.DataRecord;
import app.model3.ProductInfo;
import app.settings.Criteria;
import request.ChartRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
public class RealTimeFutureFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Its children are all RealTimeFutureQuoteView. Both refresh methods cast them, and the quote
	 * refresh matches child i with model i.
	 */
	private LinearLayout quoteContainer;
	private SearchHistoryIntent intent;

	private List<String> chartSymbols;
	private List<String> indexNames;
	/**
	 * Keyed by the futurecomminfo entry key. selectFuture looks contracts up with the string of
	 * the value stored under 30000, so the two must match. Each list is kept in ascending
	 * contract-month order.
	 */
	private Map<String, List<DefaultMarketIntent>> contractsBySymbol;
	private List<ProductInfo> futureList;
	private List<String> codes;

	private RtFuturesDescriptionDialog infoDialog;

	private TextView nameView, lastView, changeView;

	private ImageView arrowView;

	/**
	 * itemClickMode is set to 1 before the symbol popup opens, so onItemClick treats the chosen
	 * row as an index selection. selectedIndex indexes futureList and indexNames alike.
	 */
	private int itemClickMode, selectedIndex;

	private boolean isDataFlash;

	private FuturesController quoteRefresher;
	private ChartController realTimeUpdater;

	private void selectFuture(int index) {
		// Returns when the lists have not been built yet or the index is past the end.
		if (indexNames == null || index >= indexNames.size()) {
			return;
		}

		((MainActivity) getActivity()).setHeaderTitle(indexNames.get(index));

		String symbol = "" + futureList.get(index).getInt(30000);
		String marketId = "" + futureList.get(index).getInt(30001);
		int fixDP = futureList.get(index).getInt(30002);
		// A stored value of -1 means no precision is given, so two decimal places are used.
		if (fixDP == -1) {
			fixDP = 2;
		}
		boolean hasChart = futureList.get(index).getInt(30003) == 1;

		// Saving the symbol lets loadBinaryData pick the same future again later.
		intent.putExtra("rt_future_index_symbol", symbol);
		AppSettingsStore.saveFutureIndexSymbols(getActivity(), intent);

		List<DefaultMarketIntent> list = contractsBySymbol.get(symbol);

		List<String> chartCodes = new ArrayList<String>();
		// The codes list and the views are rebuilt together, so that the refresher's size check
		// compares against the current selection only.
		codes.clear();
		quoteContainer.removeAllViews();

		for (DefaultMarketIntent futureInfo : list) {
			RealTimeFutureQuoteView view = new RealTimeFutureQuoteView(getActivity());

			view.setQuoteData(realTimeUpdater, futureInfo.getStringExtra("chart_id"), futureInfo.getBooleanExtra("has_ahft", false));
			view.setTechChartId(futureInfo.getStringExtra("tech_chart_id"));
			view.setTimelineLabels(futureInfo.getStringArrayExtra("timeline_labels"));
			view.setHasChart(hasChart);

			view.setFixDP(fixDP);
			view.setShowFutureExpand(((MainActivity) getActivity())
					.getUserSession().getIntExtra("future_level", 0) > 1);
			quoteContainer.addView(view);
			view.setChildOnClickListener(this);

			if (hasChart) {
				// Only contracts of a chart-enabled index get a chart code, with the suffix added:
				// chart_id "123" becomes "123.HK".
				chartCodes.add(futureInfo.getStringExtra("chart_id") + ".HK");
			}
			codes.add(futureInfo.getStringExtra("code"));
		}

		// Codes are queried in view order, and refresh depends on that order to match providers to
		// views.
		quoteRefresher.queryFutures(codes, marketId);
		realTimeUpdater.loadCodes(chartCodes);

		((MainActivity) getActivity()).hideLoadingDialogOnUiThread();
		reportPage();

	}

	private void showSymbolMenu(View view) {

		if (indexNames == null) {
			return;
		}

		((MainActivity) getActivity())
				.showListPopup(view, "", indexNames, this, selectedIndex);
	}


	private void reportPage() {

		MainActivity activity = (MainActivity) getActivity();

		int language = activity.getAppSettings().getIntExtra("language", 0);
		String country = activity.getTrackingPrefix(false, language);

		activity.trackPage(country + "_rt_streaming_futures");
	}


	@Override
	protected void loadBinaryData() {
		super.loadBinaryData();

		Util.logMessage(className, "loadBinaryData");

		// The old updater is stopped and disposed first, so that two updaters never redraw the
		// same views.
		if (realTimeUpdater != null) {
			if (realTimeUpdater.isRunning()) {
				realTimeUpdater.stop();
			}
			realTimeUpdater.dispose();
			realTimeUpdater = null;
		}

		realTimeUpdater = new ChartController(getActivity()) {
			@Override
			public void refresh() {
				for(int i=0;i<quoteContainer.getChildCount();i++){
					RealTimeFutureQuoteView v = (RealTimeFutureQuoteView) quoteContainer.getChildAt(i);
					v.updateChart();
				}
			}
		};
		realTimeUpdater.setChartType(Criteria.UpdateMode.LIVEUPDATE);
		realTimeUpdater.setCustomDate(ChartRequest.BASE_DATE);
		
		realTimeUpdater.start();
		realTimeUpdater.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
		realTimeUpdater.getViewManager().flushViews();

		// On a reload the lists already exist, and only selectedIndex is looked up again from the
		// saved symbol. If no entry matches, the previous index is kept.
		if (futureList != null) {
			String symbol = intent.getStringExtra("rt_future_index_symbol");
			for (int i = 0; i < futureList.size(); i++) {
				if (("" + futureList.get(i).getInt(30000)).equals(symbol)) {
					selectedIndex = i;
					break;
				}
			}

			quoteContainer.scrollTo(0, 0);

		} else {
			futureList = new ArrayList<ProductInfo>();
			contractsBySymbol = new HashMap<String, List<DefaultMarketIntent>>();

			final Market market = Market.HK;
			Map<CharSequence, DataRecord> list = ((MWinnerApplication) getActivity()
					.getApplication()).getSdk().<DataRecord>getDataMaster("futurecomminfo", market).getEntries();

			Map<CharSequence, DataRecord> future_to_marketIds = ((MWinnerApplication) getActivity()
					.getApplication()).getSdk().<DataRecord>getDataMaster("futuremapping", market).getEntries();

			Map<CharSequence, DataRecord> ahft_mapping = ((MWinnerApplication) getActivity()
					.getApplication()).getSdk().<DataRecord>getDataMaster("ahftmappinginfo", market).getEntries();

		
			// maps the language setting to the index of the localized name
			int language = intent.getIntExtra("language", 0);
			// For example, language 1 gives langIndex 3. Any language other than 0, 1 or 2 leaves
			// index 0.
			int langIndex = 0;
			switch (language) {
				case 0:
					langIndex = 1;
					break;
				case 1:
					langIndex = 3;
					break;
				case 2:
					langIndex = 2;
					break;
			}

			indexNames = new ArrayList<String>();

			String symbol = intent.getStringExtra("rt_future_index_symbol");

			// indexNames is filled in the same order as futureList, so a popup row position is
			// also a futureList index.
			Iterator<CharSequence> iter = list.keySet().iterator();
			int i = 0;
			while (iter.hasNext()) {
				CharSequence futureSymbol = iter.next();
				ProductInfo info = (ProductInfo) list.get(futureSymbol);
				futureList.add(info);
				contractsBySymbol.put(futureSymbol.toString(), new ArrayList<DefaultMarketIntent>());

				indexNames.add(futureList.get(i).getString(langIndex));
				if (("" + futureList.get(i).getInt(30000)).equals(symbol)) {
					selectedIndex = i;
				}
				i++;
			}

			iter = future_to_marketIds.keySet().iterator();
			while (iter.hasNext()) {
				ProductInfo info = (ProductInfo) future_to_marketIds.get(iter.next());
				String futureSymbol = "" + info.getInt(30000);
				// Mapping rows whose symbol has no futurecomminfo entry are skipped.
				if (contractsBySymbol.containsKey(futureSymbol)) {
					List<DefaultMarketIntent> contracts = contractsBySymbol.get(futureSymbol);
					DefaultMarketIntent future = new DefaultMarketIntent();
					future.putExtra("contract_month", info.getInt(30002));
					future.putExtra("code", ""+info.getInt(30001));

					future.putExtra("tech_chart_id", ""+info.getInt(30003));

					// When the code has an ahft mapping, info is swapped for that record. The code
					// and tech_chart_id above come from the original row, but chart_id and
					// timeline_labels below come from the swapped record.
					if (ahft_mapping.containsKey("" + info.getInt(30001))) {
						info = (ProductInfo) ahft_mapping.get("" + info.getInt(30001));
						future.putExtra("has_ahft", true);
					} else {
						future.putExtra("has_ahft", false);
					}
					future.putExtra("chart_id", ""+info.getInt(30001));
					// An empty or missing label string leaves timeline_labels unset.
					if (info.getString(1) != null && info.getString(1).length() > 0) {
						future.putExtra("timeline_labels", info.getString(1).split(";"));
					}

					// keep the contracts ordered by contract month
					int index;
					// Each contract is inserted before the first one with a later month, so equal
					// months keep their arrival order. For example, existing months 3 and 6 with a
					// new 4 give index 1, which results in 3, 4, 6.
					for (index = 0; index < contracts.size(); index++) {
						DefaultMarketIntent contract = contracts.get(index);
						if (future.getIntExtra("contract_month", -1) < contract.getIntExtra("contract_month", -1)) {
							break;
						}
					}

					contracts.add(index, future);
				}
			}

			chartSymbols = new ArrayList<String>();

			Map<CharSequence, DataRecord> chart_list = ((MWinnerApplication) getActivity()
					.getApplication()).getSdk().<DataRecord>getDataMaster("futurechartinfo", Market.HK).getEntries();


			iter = chart_list.keySet().iterator();
			while (iter.hasNext()) {
				ProductInfo info = (ProductInfo) chart_list.get(iter.next());
				// onClick only opens the technical chart for ids in this list.
				chartSymbols.add("" + info.getInt(30000));
			}


		}


		if (quoteRefresher != null) {
			if (quoteRefresher.isRunning()) {
				quoteRefresher.stop();
			}
			quoteRefresher.destroy();
			quoteRefresher = null;
		}

		quoteRefresher = new FuturesController(getActivity()) {

			@Override
			public void refresh() {

				// Updates that arrive while the fragment is off screen or going away are dropped.
				if (!isAdded() || !isResumed() || isRemoving() || isDetached()) {
					return;
				}

				// one model per contract plus a trailing summary model
				if (models.size() != quoteContainer.getChildCount() + 1) {
					return;
				}

				// Read again on every refresh, so a change to the setting takes effect without a
				// reload.
				isDataFlash = intent.getIntExtra("data_update_mode", 1) == 1;

				for (int i = 0; i < quoteContainer.getChildCount(); i++) {

					StockDataProvider provider =  models.get(i);
					RealTimeFutureQuoteView v = (RealTimeFutureQuoteView) quoteContainer.getChildAt(i);
					v.setFutureIndex(provider);
					v.setIsDataFlash(isDataFlash);
				}

				int language = intent.getIntExtra("language", 0);
				int langIndex = 0;
				switch (language) {
					case 0:
						langIndex = 1;
						break;
					case 1:
						langIndex = 3;
						break;
					case 2:
						langIndex = 2;
						break;
				}

				// The last model is the summary for the whole index and is not bound to any view.
				final StockDataProvider summaryProvider = (StockDataProvider) models.get(models.size() - 1);
				// A last value of zero is treated as no data, and both texts are blanked.
				if (summaryProvider.getFloat(100009) == 0) {
					lastView.setText("");
					changeView.setText("");
				} else {
					lastView.setText(Util.formatNumberSigned(summaryProvider.getFloat(100009), 1, true, 2));
					changeView.setText(Util.formatNumberWithGroupFlag(summaryProvider.getFloat(100010), 1, true, 2, true)
							+ "(" + Util.formatNumberSigned(Math.abs(summaryProvider.getFloat(100011)), 1, true, 2) + "%" + ")");
				}

				if (summaryProvider.getString(langIndex) != null) {
					if (summaryProvider.getString(langIndex).trim().length() != 0) {
						nameView.setText(summaryProvider.getString(langIndex));
					} else {
						// When no localized summary name is available, the menu name is shown with
						// the description suffix removed.
						nameView.setText(indexNames.get(selectedIndex).replace(getString(R.string.future_desp_suffix), ""));
					}
				} else {
					nameView.setText(indexNames.get(selectedIndex).replace(getString(R.string.future_desp_suffix), ""));
				}

				float chg = summaryProvider.getFloat(100010);
				Util.applyChangeColor(getResources(), lastView, chg);
				Util.applyChangeColor(getResources(), changeView, chg);

				// When Util.signMultiplier is 1, a fall shows a red down arrow and a rise a green
				// up arrow. Otherwise the colours are swapped. No change clears the arrow.
				if (chg < 0) {
					if (Util.signMultiplier == 1) {
						arrowView.setImageDrawable(getResources().getDrawable(R.drawable.quote_arrow_red_down));
					} else {
						arrowView.setImageDrawable(getResources().getDrawable(R.drawable.quote_arrow_green_down));
					}
				} else if (chg > 0) {
					if (Util.signMultiplier == 1) {
						arrowView.setImageDrawable(getResources().getDrawable(R.drawable.quote_arrow_green_up));
					} else {
						arrowView.setImageDrawable(getResources().getDrawable(R.drawable.quote_arrow_red_up));
					}
				} else {
					arrowView.setImageDrawable(null);
				}

			}

		};

		quoteRefresher.start();

		quoteRefresher.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
		quoteRefresher.getViewManager().flushViews();

		// Runs last because selectFuture hands work to both controllers created above.
		selectFuture(selectedIndex);
	}


	@Override
	protected PairedFlagIntent createRequest(int eventCode) {
		return null;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_real_time_futures, container, false);

		quoteContainer = (LinearLayout) view.findViewById(R.id.layout_rt_future);
		nameView = (TextView) view.findViewById(R.id.text_view_future_name);
		lastView = (TextView) view.findViewById(R.id.text_view_future_last);
		changeView = (TextView) view.findViewById(R.id.text_view_future_chg);
		arrowView = (ImageView) view.findViewById(R.id.image_view_arrow);

		return view;
	}

	@Override
	protected void initViews(View view) {
		// selectFuture clears and refills this list, so it has to exist before the first
		// selection.
		codes = new ArrayList<String>();
	}


	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);

		// Reads the app settings before the view is built, and refresh and selectFuture read from
		// them later.
		intent = ((MainActivity) getActivity()).getAppSettings();
		isDataFlash = intent.getIntExtra("data_update_mode", 1) == 1;

	}

	@Override
	public void onEventClick(int eventCode, View view) {
		switch (eventCode) {
			case 42:
				itemClickMode = 1;
				showSymbolMenu(view);
				break;
			default: 
				super.onEventClick(eventCode, view);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_info:
			case R.id.button_info_cover:
				// A single dialog instance is reused across clicks.
				if (infoDialog == null) {
					infoDialog = new RtFuturesDescriptionDialog();
				}
				infoDialog.show(getActivity().getSupportFragmentManager(), infoDialog.getClass().getCanonicalName());
				break;
			case R.id.layout_chart:
				// The chart id is stored as a tag under the clicked view's own id. A missing id,
				// "0", or an id not in chartSymbols shows a one-button notice instead.
				String id = (String) view.getTag(view.getId());

				if (id == null || id.equalsIgnoreCase("0") || !chartSymbols
						.contains(id)) {
					dialog = Util.buildOneButtonDialog(
							getActivity(),
							getString(R.string.rt_futures_tech_chart_support),
							getString(R.string.confirm),
							null);

					dialog.show();

					return;
				}

				// The id is saved into the chart settings before the chart page opens, so that the
				// page can read it from there.
				TeletextIntent intent = ((MainActivity) getActivity()).getChartSettings();
				intent.putExtra("from_page", 63);
				intent.putExtra("stock_id_futures",id);
				AppSettingsStore.saveStockIds((MainActivity) getActivity(), intent);
				((MainActivity) getActivity()).openPage(64);

				break;
		}
	}

	@Override
	protected void bindListeners(View view) {}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The controllers are released together with the view, and loadBinaryData builds new ones.
		if (quoteRefresher != null) {
			quoteRefresher.destroy();
			quoteRefresher = null;
		}

		if (realTimeUpdater != null) {
			realTimeUpdater.dispose();
			realTimeUpdater = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Mode 1 selects the index at the tapped row position, and mode 2 only closes the popup.
		switch (itemClickMode) {
			case 1:
				selectedIndex = position;
				selectFuture(selectedIndex);
				break;
			case 2:
				((MainActivity) getActivity()).dismissPopup();
				break;
		}
	}


	@Override
	public void onStop() {
		super.onStop();

		// Only stopped here. loadBinaryData disposes them and builds new ones.
		if (quoteRefresher != null && quoteRefresher.isRunning()) {
			quoteRefresher.stop();
		}

		if (realTimeUpdater != null && realTimeUpdater.isRunning()) {
			realTimeUpdater.stop();
		}

	}

}
