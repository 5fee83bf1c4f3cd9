/*
 * Screen that lists investment advice picks as a grid of rows. It switches between two ratings (5,
 * or 1 via event 17) and two models (5 or 8, chosen by the left and right tabs). Each tab change
 * calls updateTabs to restyle the tabs and then requestAdvice to send the cached type-0 request
 * with the current rating and model. onResponse splits the returned items into rows of `columns`
 * cells for AdviceAdapter. Tapping a cell opens a full-screen view whose URL is built from the
 * tapped symbol. Rating and model are saved to settings on pause and restored in onPreCreateView.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.AdviceAdapter;
import app.data.SearchHistoryIntent;
import app.model.LivePickItem;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.theme.ResourceIdSets;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;

import java.util.ArrayList;

public class InvestmentAdviceFragment extends BaseFragment
	implements View.OnClickListener {

	/**
	 * Indexed by the up_down_color setting, so 0 maps to ChgStyle 1 and 1 maps to ChgStyle 2.
	 */
	private static final int[] CHG_STYLES = {1, 2};
	private LinearLayout tabLeft;
	private LinearLayout tabRight;
	private ImageView imageLeft;
	private ImageView imageRight;
	private TextView textLeft;
	private TextView textRight;
	private BounceListView listView;
	
	private SearchHistoryIntent settings;
	private AdviceAdapter adapter;
	private int rating;
	private int modelId;
	private int columns;
	/**
	 * Rows shared with the adapter. Each array has `columns` slots, and the last row can end in
	 * null slots.
	 */
	private ArrayList<LivePickItem[]> rows;
	private ArrayList<LivePickItem> items;
	/**
	 * Symbol of the last tapped cell, which buildUrl reads.
	 */
	private int symbol;
	
	/**
	 * Builds the chart URL from the current language, rating, model and symbol, formatted with 5
	 * as the width argument.
	 */
	private String buildUrl() {
		String url = AppUrls.livePickChartUrl + "&language=" + AppUrls.languageCodes[settings.getIntExtra("language", 2)] + 
				"&rating=" + rating + "&model_id=" + modelId + "&symbol=" + Util.formatNumberNoGrouping(symbol, 5, false) + "&run_id=1" +
				"&ChgStyle=" + CHG_STYLES[settings.getIntExtra("up_down_color", 0)];
		// Tablets get an extra parameter appended to the URL.
		if(getString(R.string.is_tablet).equalsIgnoreCase("true")) {
			url += "&enableviewport=0";
		}
		return url;
	}
	
	private void requestAdvice() {
		// getFirstRequest also sets the base request type to 0. Rating and model are written into
		// the same cached request on every call.
		PairedFlagIntent request = getFirstRequest();
		request.putExtra("rating", rating);
		request.putExtra("model_id", modelId);
		MainActivity activity = (MainActivity) getActivity();
		activity.sendRequest(request, this);
		activity.showLoadingDialogOnUiThread();
		onRequestPrepared(request);
	}
	
	private void updateTabs() {
		MainActivity activity = (MainActivity) getActivity();
		// Rating 5 shows the bullish labels, and any other rating shows the bearish ones. The
		// background pair follows the sign multiplier, and the model decides which tab receives
		// which background.
		if (rating == 5) {
			
			activity.setHeaderTitle(activity.getResources().getString(R.string.investment_advice_bullish_signal));
			
			textLeft.setText(R.string.investment_advice_head_shoulders_bottom);
			textRight.setText(R.string.investment_advice_golden_cross);

			int leftBg = ResourceIdSets.idSet102[Util.themeIndex];
			int rightBg = ResourceIdSets.idSet103[Util.themeIndex];
			// With a sign multiplier of -1, the bullish and bearish background sets are swapped.
			if (Util.signMultiplier == -1) {
				leftBg = ResourceIdSets.idSet104[Util.themeIndex];
				rightBg = ResourceIdSets.idSet105[Util.themeIndex];
			}
			
			// Model 5 marks the left tab as selected. The other branch gives the right tab that
			// look, with the backgrounds reversed.
			if (modelId == 5) {
				tabLeft.setBackgroundResource(leftBg);
				tabRight.setBackgroundResource(rightBg);
				
				if (Util.signMultiplier == 1) {
					imageLeft.setImageResource(ResourceIdSets.idSet106[Util.themeIndex]);
				} else {
					imageLeft.setImageResource(ResourceIdSets.idSet107[Util.themeIndex]);
				}

				imageRight.setImageResource(ResourceIdSets.idSet109[Util.themeIndex]);

				// The selected tab's text is coloured as a change of +1 and the other tab gets the
				// neutral colour. The bearish branch below passes -1 instead.
				Util.setChangeColor(getResources(), textLeft, 1.0F, ResourceIdSets.idSet25[Util.themeIndex],
						ResourceIdSets.idSet26[Util.themeIndex], 0);
				textRight.setTextColor(getResources().getColor(ResourceIdSets.idSet27[Util.themeIndex]));
			} else {
				tabLeft.setBackgroundResource(rightBg);
				tabRight.setBackgroundResource(leftBg);

				imageLeft.setImageResource(ResourceIdSets.idSet108[Util.themeIndex]);

				if (Util.signMultiplier == 1) {
					imageRight.setImageResource(ResourceIdSets.idSet110[Util.themeIndex]);
				} else {
					imageRight.setImageResource(ResourceIdSets.idSet111[Util.themeIndex]);
				}
				
				textLeft.setTextColor(getResources().getColor(ResourceIdSets.idSet27[Util.themeIndex]));
				Util.setChangeColor(getResources(), textRight, 1.0F, ResourceIdSets.idSet25[Util.themeIndex],
						ResourceIdSets.idSet26[Util.themeIndex], 0);
			}
		} else {
			
			activity.setHeaderTitle(activity.getResources().getString(R.string.investment_advice_bearish_signal));
			
			textLeft.setText(R.string.investment_advice_head_shoulders_top);
			textRight.setText(R.string.investment_advice_death_cross);

			int leftBg = ResourceIdSets.idSet104[Util.themeIndex];
			int rightBg = ResourceIdSets.idSet105[Util.themeIndex];
			if (Util.signMultiplier == -1) {
				leftBg = ResourceIdSets.idSet102[Util.themeIndex];
				rightBg = ResourceIdSets.idSet103[Util.themeIndex];
			}
			
			if (modelId == 5) {
				tabLeft.setBackgroundResource(leftBg);
				tabRight.setBackgroundResource(rightBg);

				if (Util.signMultiplier == 1) {
					imageLeft.setImageResource(ResourceIdSets.idSet113[Util.themeIndex]);
				} else {
					imageLeft.setImageResource(ResourceIdSets.idSet114[Util.themeIndex]);
				}

				imageRight.setImageResource(ResourceIdSets.idSet115[Util.themeIndex]);

				Util.setChangeColor(getResources(), textLeft, -1.0F, ResourceIdSets.idSet25[Util.themeIndex],
						ResourceIdSets.idSet26[Util.themeIndex], 0);
				textRight.setTextColor(getResources().getColor(ResourceIdSets.idSet27[Util.themeIndex]));
			} else {
				tabLeft.setBackgroundResource(rightBg);
				tabRight.setBackgroundResource(leftBg);
				
				imageLeft.setImageResource(ResourceIdSets.idSet112[Util.themeIndex]);
				
				if (Util.signMultiplier == 1) {
					imageRight.setImageResource(ResourceIdSets.idSet116[Util.themeIndex]);
				} else {
					imageRight.setImageResource(ResourceIdSets.idSet117[Util.themeIndex]);
				}
				
				textLeft.setTextColor(getResources().getColor(ResourceIdSets.idSet27[Util.themeIndex]));
				Util.setChangeColor(getResources(), textRight, -1.0F, ResourceIdSets.idSet25[Util.themeIndex],
						ResourceIdSets.idSet26[Util.themeIndex], 0);
			}
		}
	}

	/**
	 * The base onResponse is not called, so fillPerfInfo is not applied here. The loading dialog
	 * is hidden whatever the status.
	 */
	@Override
	public void onResponse(Response response) {
		((MainActivity) getActivity()).hideLoadingDialogOnUiThread();

		// status 0 carries data, status 6 means an empty result
		if (response.getIntExtra("status", 5) == 0 ||
				response.getIntExtra("status", 5) == 6) {
			// Both statuses clear the old data, so status 6 leaves the list empty.
			rows.clear();
			items.clear();
			if (response.getIntExtra("status", 5) != 6) {
				ArrayList<LivePickItem> resultSet = response.getParcelableArrayListExtra("body");
				items.addAll(resultSet);

				if(items != null) {
					// Items fill rows left to right. For example, with 7 items and 3 columns the
					// rows are [a,b,c], [d,e,f] and [g,null,null].
					int i = 0;
					int j = 0;
					// split the items into rows of the current column count
					for(i = 0; i < items.size(); i++) {
						if(j == 0) {
							LivePickItem[] row = new LivePickItem[columns];
							rows.add(row);
						}
						rows.get(rows.size() - 1)[j] = items.get(i);
						j += 1;
						if(j == columns) {
							j = 0;
						}
					}
				}
			}

			// The adapter is told the rating so that it styles the rows to match.
			if (rating == 5) {
				adapter.setBullish(true);
			} else {
				adapter.setBullish(false);
			}

			adapter.notifyDataSetChanged();
			
			if (listView.isRefreshing()) {
				listView.setRefreshing(false);
			}
		} else if (listView.isRefreshing()) {
			// For any other status the previous rows stay on screen and only the refresh indicator
			// stops.
			listView.setRefreshing(false);
		}
	}

	@Override
	protected PairedFlagIntent createRequest(final int requestType) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);

		// Only type 0 is configured, with high part 40. Any other type returns a request that
		// carries only its action.
		switch(requestType) {
			case 0:
				request.setHighPart(40);
				request.putExtra("language", ((MainActivity) getActivity()).getAppSettings().getIntExtra("language", 2));
				break;
		}

		return request;
	}

	@Override
	protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_investment_advice, container, false);

		tabLeft = (LinearLayout) view.findViewById(R.id.linear_layout_tab_left);
		tabRight = (LinearLayout) view.findViewById(R.id.linear_layout_tab_right);
		imageLeft = (ImageView) view.findViewById(R.id.image_view_tab_left);
		imageRight = (ImageView) view.findViewById(R.id.image_view_tab_right);
		textLeft = (TextView) view.findViewById(R.id.text_view_tab_left);
		textRight = (TextView) view.findViewById(R.id.text_view_tab_right);
		listView = (BounceListView) view.findViewById(R.id.bounce_list_view);
		
		return view;
	}

	@Override
	protected void initViews(View view) {
		MainActivity activity = ((MainActivity) getActivity());
		symbol = 0;

		// The lists and adapter are created only once, so they survive view recreation and the new
		// list view is attached to the existing adapter.
		if (rows == null) {
			rows = new ArrayList<LivePickItem[]>();
			items = new ArrayList<LivePickItem>();
			adapter = new AdviceAdapter(getActivity(), rows, this);
		}

		listView.setAdapter(adapter);

		// Orientation 2 uses 4 columns, and anything else uses 3. A change in column count applies
		// to the rows built from the next response.
		if (activity.getOrientation() == 2) {
			columns = 4;
		} else {
			columns = 3;
		}
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity activity = (MainActivity) getActivity();

		settings = activity.getAppSettings();

		// Without stored values, both rating and model start at 5.
		rating = settings.getIntExtra("live_pick_rating", 5);
		modelId = settings.getIntExtra("live_pick_model_id", 5);
	}
	
	@Override
	public void onReceiveEvent(int action) {
		switch (action) {
			// Event 16 selects rating 5 and event 17 selects rating 1. All other events are
			// handled by the base class.
			case 16:
				rating = 5;
				updateTabs();
				requestAdvice();
				break;
			case 17:
				rating = 1;
				updateTabs();
				requestAdvice();
				break;
			default:
				super.onReceiveEvent(action);
				break;
		}		
	}
	
	@Override
	protected void bindListeners(View view) {
		tabLeft.setOnClickListener(this);
		tabRight.setOnClickListener(this);
		listView.setOnRefreshListener(this);
		updateTabs();
	}

	@Override
	public void onRequestPrepared(PairedFlagIntent request) {
		// Only the advice request (high part 40) triggers the popup call. Its suffix is chosen by
		// rating and model, in the same way as the tab labels.
		if (request.getHighPart() == 40) {
			String title = "";
			if (rating == 5) {
				if (modelId == 5) {
					title = "ia_headshouldersbottom";
				} else {
					title = "ia_goldencross";
				}
			} else {
				if (modelId == 5) {
					title = "ia_headshoulderstop";
				} else {
					title = "ia_deathcross";
				}
			}
			MainActivity activity = (MainActivity) getActivity();
			int language = activity.getAppSettings().getIntExtra("language", 0);
			// The suffix is appended to the placeholder text, which depends on full-access status
			// and language.
			activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), language) + title);
		}
	}
	
	@Override
	public void onClick(View v) {
		MainActivity activity = (MainActivity) getActivity();
		switch(v.getId()) {
			case R.id.linear_layout_tab_left:
				modelId = 5;
				updateTabs();
				requestAdvice();
				break;
			case R.id.linear_layout_tab_right:
				modelId = 8;
				updateTabs();
				requestAdvice();
				break;
			case R.id.relative_layout_live_pick_1:
			case R.id.relative_layout_live_pick_2:
			case R.id.relative_layout_live_pick_3:
			case R.id.relative_layout_live_pick_4:
				// The field is updated before buildUrl runs, so the URL carries the tapped symbol.
				// A symbol of 0 opens nothing.
				symbol = Integer.class.cast(v.getTag());
				if (symbol != 0) {
					Bundle args = new Bundle();
					args.putInt("source", 24);
					args.putInt("symbol", symbol);
					args.putString("message", buildUrl());
					if (rating == 5) {
						args.putString("main_title", activity.getString(R.string.investment_advice_bullish_signal));
						if (modelId == 5) {
							args.putString("sub_title", activity.getString(R.string.investment_advice_head_shoulders_bottom));
						} else {
							args.putString("sub_title", activity.getString(R.string.investment_advice_golden_cross));
						}
					} else {
						args.putString("main_title", activity.getString(R.string.investment_advice_bearish_signal));
						if (modelId == 5) {
							args.putString("sub_title", activity.getString(R.string.investment_advice_head_shoulders_top));
						} else {
							args.putString("sub_title", activity.getString(R.string.investment_advice_death_cross));
						}
					}
					// Opens the full-screen view with the chart URL and the title pair that
					// matches the current rating and model.
					activity.handleFullScreenRequest(61, args, 0);
				}
				break;
		}
	}

	@Override
	public void onPause() {
		MainActivity activity = (MainActivity) getActivity();
		// Rating and model are saved before super.onPause, so they are restored the next time
		// onPreCreateView runs.
		activity.getAppSettings().putExtra("live_pick_rating", rating);
		activity.getAppSettings().putExtra("live_pick_model_id", modelId);
		AppSettingsStore.saveLivePick(activity, activity.getAppSettings());
		super.onPause();//always execute at the end
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume refetches the advice after the base class has updated liveEnabled and
		// scheduled loadBinaryData.
		requestAdvice();
	}
	
	@Override
	public void reload() {
		// Pull-to-refresh sends the advice request directly, with the loading dialog, instead of
		// going through event 1.
		requestAdvice();
	}
}
