/*
 * Shows a reorderable list of currency amounts converted against one chosen base currency. It also
 * lets the user change the amount through a numpad. Settings loaded in onPreCreateView give the
 * base currency, the amount and the display order, and onResume fetches fresh rates through
 * requestRates. When there is no network, the last rates saved by onResponse are reused. Tapping a
 * row makes it the base, opens the numpad and stretches the list above it; confirming the numpad
 * saves the settings and fetches again. Dragging a row rewrites the saved order.
 */
package app.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls.IndexSequence;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.TouchInterceptor;

import adapter.CurrencyListAdapter;
import app.data.SearchHistoryIntent;
import app.dialog2.NumpadDialog;
import app.model.ForexItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model.ResponseHeader;

import java.util.ArrayList;
import java.util.Iterator;

public class CurrencyConverterFragment extends BaseFragment implements View.OnClickListener, TouchInterceptor.DropListener, NumpadDialog.NumpadListener
{
	/**
	 * Labels from the currency_label array resource; a currency id is used as an index into this
	 * array.
	 */
	private String[] currencyLabels;
	/**
	 * Currency ids in display order; populateItems and the first successful response both build
	 * rows in this order.
	 */
	private int[] order;
	/**
	 * Id of the base currency; populateItems and onResponse give that row show_bullet.
	 */
	private int againstIndex;
	private float amountValue;

	private TouchInterceptor listView;
	private TextView lastUpdateText;
	/**
	 * Numpad height, cached on the first row tap; while it is null, setListExpanded does nothing.
	 */
	private Integer headerOffset = null;

	private CurrencyListAdapter adapter;
	/**
	 * The same list instance is handed to the adapter, so it is changed in place and each change
	 * is followed by notifyDataSetChanged.
	 */
	private ArrayList<ForexItem> currencyItems;
	private SearchHistoryIntent settings;

	/**
	 * Rescales every rate relative to the one at index, so that entry becomes 1.0; e.g. {2.0, 0.5,
	 * 1.0} with index 1 gives {4.0, 1.0, 2.0}.
	 */
	private double[] normalizeRates(int index, double[] rates)
	{
		double[] result = new double[rates.length];

		for (int i = 0; i < rates.length; i++)
		{
			result[i] = rates[i] / rates[index];
		}

		return result;
	}

	/**
	 * Builds one rate per slot of IndexSequence.indexSequence by finding the row whose id matches
	 * that slot. It strips thousands separators and divides by the amount, so "7,800.5" with
	 * amount 1000 gives 7.8005. Slots with no matching row or no value stay 0.0.
	 */
	private double[] collectRates()
	{
		double[] rates = new double[currencyItems.size()];
		for (int i = 0; i < rates.length; i++)
		{
			for (ForexItem currencyItem : currencyItems)
			{
				if (currencyItem.getIntExtra("id", 0) == IndexSequence.indexSequence[i])
				{
					String valueString = currencyItem.getStringExtra("value");

					if (valueString != null)
					{
						rates[i] = (Double.parseDouble(valueString.replaceAll(",", "")) / amountValue);
					}
					break;
				}
			}
		}

		return rates;
	}

	/**
	 * Reads the ids of the rows as they now appear, so a drag is captured as the new order.
	 */
	private int[] collectOrder()
	{
		int[] order = new int[currencyItems.size()];
		for (int i = 0; i < currencyItems.size(); i++)
		{
			order[i] = currencyItems.get(i).getIntExtra("id", 0);
		}
		return order;
	}

	private void requestRates()
	{
		// The "from" label and the "value" amount sent here identify the base currency and the
		// amount for the rates request.
		MainActivity activity = (MainActivity) getActivity();
		if (Util.isNetworkConnected(getActivity()))
		{
			PairedFlagIntent request = getFirstRequest();
			request.putExtra("from", currencyLabels[againstIndex]);
			request.putExtra("value", amountValue + "");
			activity.sendRequest(request, this);
			activity.showLoadingDialogOnUiThread();
			onRequestPrepared(request);

		}
		else
		{
			// Offline: fall back to the last saved rates
			Util.buildOneButtonDialog(activity, getString(R.string.network_error), getString(R.string.confirm), null).show();
			// The saved rates are stored per indexSequence slot and are rescaled here to the
			// current base before being shown.
			populateItems(normalizeRates(againstIndex, settings.getDoubleArrayExtra("currency_converter_last_exchange_rate")));
		}
	}

	/**
	 * Walks every row; the flags are chosen separately so onDismiss can drop the highlight but
	 * keep the base bullet.
	 */
	private void clearFlags(boolean resetClicked, boolean resetShowBullet)
	{
		for (Iterator<ForexItem> iterator = currencyItems.iterator(); iterator.hasNext();)
		{
			ForexItem currencyItem = (ForexItem) iterator.next();
			if (resetClicked)
			{
				currencyItem.putExtra("is_clicked", false);
			}

			if (resetShowBullet)
			{
				currencyItem.putExtra("show_bullet", false);
			}
		}
	}

	/**
	 * Persists the rates with the server's last-update text, for requestRates to reuse when
	 * offline.
	 */
	private void saveRates(double[] rates, String time)
	{
		settings.putExtra("currency_converter_last_exchange_rate", rates);
		settings.putExtra("currency_converter_last_update", time);
		AppSettingsStore.saveCurrencyConverterRate(getActivity(), settings);
	}

	private void saveSettings()
	{
		// The order is read back from the rows first, so whatever arrangement is on screen is what
		// gets persisted.
		this.order = collectOrder();
		settings.putExtra("currency_converter_against", this.againstIndex);
		settings.putExtra("currency_converter_order", this.order);
		settings.putExtra("currency_converter_value", this.amountValue);
		AppSettingsStore.saveCurrencyConverterSettings(getActivity(), settings);
	}

	/**
	 * Discards the current rows and rebuilds one per label, looking up each rate by currency id.
	 * Unlike onResponse, it passes the real amount to the adapter rather than NaN.
	 */
	private void populateItems(double[] rates)
	{
		currencyItems.clear();
		for (int i = 0; i < currencyLabels.length; i++)
		{
			String currencyLabel = currencyLabels[order[i]];
			ForexItem currencyItemIntent = new ForexItem();

			currencyItemIntent.putExtra("id", this.order[i]);
			currencyItemIntent.putExtra("symbol", currencyLabel);
			currencyItemIntent.putExtra("value", "" + rates[this.order[i]]);
			if (againstIndex == this.order[i])
			{
				currencyItemIntent.putExtra("show_bullet", true);
			}
			currencyItems.add(currencyItemIntent);
		}

		adapter.setAmount(amountValue);
		adapter.notifyDataSetChanged();
		lastUpdateText.setText(settings.getStringExtra("currency_converter_last_update"));
	}

	/**
	 * Switches the list between a fixed height that ends at the numpad's top edge and a
	 * weight-based height that fills the layout.
	 */
	private void setListExpanded(final int position, boolean isExpanded)
	{
		if (headerOffset == null)
		{
			return;
		}

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();

		if (isExpanded)
		{
			// Let the list fill the space above the numpad
			int[] location = new int[2];
			listView.getLocationInWindow(location);

			int y = location[1];
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Screen height minus numpad height minus the list's top edge; e.g. 1920 − 800 − 300
			// gives 820 pixels. Weight 0 lets this fixed height apply.
			lp.height = size.y - headerOffset - y;
			lp.weight = 0;
		}
		else
		{
			lp.height = 0;
			lp.weight = 1;
		}

		listView.setLayoutParams(lp);
		listView.requestLayout();

		// Selection is posted so it runs after the layout pass requested above; -1 means keep the
		// scroll position.
		if (position != -1)
		{
			listView.post(new Runnable()
			{
				@Override
				public void run()
				{
					listView.setSelection(position);
				}
			});
		}
	}

	@Override
	public void onResponse(Response response)
	{
		MainActivity activity = (MainActivity) getActivity();
		// The loading dialog is hidden for every status, although only status 0 changes the data;
		// 5 is the fallback when no status is present.
		activity.hideLoadingDialogOnUiThread();

		switch (response.getIntExtra("status", 5))
		{
			case 0 :
				ResponseHeader header = (ResponseHeader) response.getParcelableExtra("header");
				lastUpdateText.setText(header.getStringExtra("last_update"));
				ArrayList<ForexItem> resultCurrencyItems = response.getParcelableArrayListExtra("body");
				// On the first load the rows are taken from the response in the saved order,
				// matching symbols without regard to case. Currencies the response lacks get no
				// row.
				if (currencyItems.size() == 0)
				{
					for (int i = 0; i < currencyLabels.length; i++)
					{
						String currencyLabel = currencyLabels[order[i]];

						for (ForexItem currencyItem : resultCurrencyItems)
						{
							String symbol = currencyItem.getStringExtra("symbol");
							if (symbol != null && symbol.equalsIgnoreCase(currencyLabel))
							{
								currencyItem.putExtra("id", this.order[i]);
								if (againstIndex == this.order[i])
								{
									currencyItem.putExtra("show_bullet", true);
								}
								currencyItems.add(currencyItem);
								break;
							}
						}
					}
				}
				else
				{
					// Later loads keep the existing rows and their order and only copy new values
					// in, matching symbols exactly.
					for (ForexItem currencyItem : currencyItems)
					{
						for (ForexItem resultCurrencyItem : resultCurrencyItems)
						{
							if (currencyItem.getStringExtra("symbol").equals(resultCurrencyItem.getStringExtra("symbol")) == true)
							{
								currencyItem.putExtra("value", resultCurrencyItem.getStringExtra("value"));
								break;
							}
						}
					}
				}

				adapter.setAmount(Double.NaN);
				adapter.notifyDataSetChanged();

				// Every successful load is persisted so the offline path in requestRates has data.
				saveRates(collectRates(), header.getStringExtra("last_update"));
				break;
		}
	}

	@Override
	protected PairedFlagIntent createRequest(int requestCode)
	{
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction("CurrrencyConverterFragment");
		// High part 356 is the value that onRequestPrepared checks before recording a page view.
		request.setHighPart(356);
		request.putExtra("language", settings.getIntExtra("language", settings.getIntExtra("language", 0)));
		return request;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_currency_converter, container, false);
		listView = (TouchInterceptor) view.findViewById(R.ViewIds.touch_interceptor_list_view);
		lastUpdateText = (TextView) view.findViewById(R.ViewIds.text_view_time);
		return view;
	}

	@Override
	protected void initViews(View view)
	{
		currencyLabels = getResources().getStringArray(R.array.currency_label);
		// The rows and adapter are created only once, so they survive the view being rebuilt.
		if (currencyItems == null)
		{
			currencyItems = new ArrayList<ForexItem>();
			adapter = new CurrencyListAdapter(getActivity(), currencyItems, this);
		}
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState)
	{
		super.onPreCreateView(savedInstanceState);
		MainActivity activity = (MainActivity) getActivity();
		settings = activity.getAppSettings();
		this.againstIndex = settings.getIntExtra("currency_converter_against", 0);
		this.amountValue = settings.getFloatExtra("currency_converter_value", 1000);
		this.order = settings.getIntArrayExtra("currency_converter_order");
		// A stored order of the wrong length is ignored, so populateItems can index labels and
		// rates for every currency.
		if (this.order == null || this.order.length != IndexSequence.indexSequence.length)
		{
			this.order = IndexSequence.indexSequence;
		}
	}

	@Override
	public void onReceiveEvent(int eventId)
	{
		super.onReceiveEvent(eventId);
	}

	@Override
	protected void bindListeners(View view)
	{
		listView.setAdapter(adapter);
		listView.setDropListener(this);
	}

	@Override
	public void drop(int from, int to)
	{
		// Moves the row from one position to the other and saves, which rewrites the stored order
		// through collectOrder.
		ForexItem currency = currencyItems.remove(from);
		currencyItems.add(to, currency);
		adapter.notifyDataSetChanged();
		saveSettings();
	}

	@Override
	public boolean onValueConfirmed(float value)
	{
		// A new amount is saved before rates are fetched again, so the request carries the new
		// value.
		this.amountValue = value;
		saveSettings();
		requestRates();
		return true;
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request)
	{
		MainActivity activity = (MainActivity) getActivity();
		if (request.getHighPart() == 356)
		{
			int language = activity.getAppSettings().getIntExtra("language", 0);
			String url = activity.getTrackingPrefix(activity.hasFullAccess(), language) + "exchangetool";
			activity.trackPage(url);
		}
	}

	@Override
	public void onClick(View view)
	{
		MainActivity activity = (MainActivity) getActivity();
		switch (view.getId())
		{
			case R.ViewIds.image_view_flag :
			case R.ViewIds.layout_data_container :
				// The tag holds the row's adapter position; all other rows lose both flags so only
				// this one is highlighted and bulleted.
				int position = (Integer) view.getTag();
				clearFlags(true, true);
				currencyItems.get(position).putExtra("is_clicked", true);
				currencyItems.get(position).putExtra("show_bullet", true);
				adapter.notifyDataSetChanged();
				// Converts the position to an index among visible children; e.g. position 5 with
				// first visible 3 and one header gives child 3.
				int childIndex = position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
				TextView textView = (TextView) listView.getChildAt(childIndex).findViewById(R.ViewIds.text_view_integer_part);
				activity.showNumpadDialog(textView, this, true, false, null, 10);

				if (headerOffset == null)
				{
					headerOffset = activity.getNumpadHeight();
				}
				// List positions count headers, so the header count is added before scrolling the
				// tapped row into view.
				setListExpanded(position + listView.getHeaderViewsCount(), true);
				// The tapped currency becomes the base and is saved at once.
				this.againstIndex = currencyItems.get(position).getIntExtra("id", 0);
				saveSettings();
				break;
		}
	}

	@Override
	public void onDismiss()
	{
		// The 100 ms delay holds back the collapse briefly after the numpad is dismissed; the
		// bullet is kept so the base stays marked.
		listView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				clearFlags(true, false);
				adapter.notifyDataSetChanged();
				setListExpanded(-1, false);
			}
		}, 100);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		requestRates();
	}
}
