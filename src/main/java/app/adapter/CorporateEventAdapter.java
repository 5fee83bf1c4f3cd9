/*
 * Builds each row of a corporate event list from a CorporateEvent, reading its values by key:
 * event_date, event_type, name, symbol and the fields of each event type. getView first hides
 * every optional block. When grouping is on, it picks a rounded background from the event dates of
 * the neighbouring rows. It then shows the header parts chosen by displayMode and reveals the one
 * detail block that matches the event type. displayMode, groupByDate and selectedPosition are read
 * only inside getView, so a change to them shows only on rows drawn afterwards.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.config.DateFormats;
import app.model.CorporateEvent;
import app.theme.ResourceIdSets;

import java.util.Date;
import java.util.List;

public class CorporateEventAdapter extends ArrayAdapter<CorporateEvent> {

	/**
	 * One listener is shared by the code view of every row; it tells rows apart through the symbol
	 * tag set at the end of getView.
	 */
	private View.OnClickListener symbolClickListener;
	/**
	 * Mode 0 shows the type label, security name, header and code. Mode 1 puts the name in the
	 * label and shows the code. Mode 2 shows the type label without the code. Mode 3, like any
	 * other value, leaves the security block, header and code hidden.
	 */
	private int displayMode;
	private boolean groupByDate;
	/**
	 * The row just above this position gets the last-style backgrounds; the value 1 gives every
	 * row the lastBottom background. It starts at 0, which matches no row.
	 */
	private int selectedPosition;

	public CorporateEventAdapter(Context context, List<CorporateEvent> events, View.OnClickListener symbolClickListener) {
		super(context, 0, events);
		this.symbolClickListener = symbolClickListener;
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void setGroupByDate(boolean flag) {
		this.groupByDate = flag;
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {

		// Get the data item for this position
		CorporateEvent event = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_corporate_event, parent, false);
		}
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.ViewIds.linear_layout_corporate_event);
		LinearLayout llResult = (LinearLayout) convertView.findViewById(R.ViewIds.linear_layout_corporate_event_result);
		LinearLayout llDividend = (LinearLayout) convertView.findViewById(R.ViewIds.linear_layout_corporate_event_dividend);
		LinearLayout llCapRaised = (LinearLayout) convertView.findViewById(R.ViewIds.linear_layout_corporate_event_cap_raised);
		LinearLayout llSplitMerge = (LinearLayout) convertView.findViewById(R.ViewIds.linear_layout_corporate_event_split_merge);
		LinearLayout llSecurity = (LinearLayout) convertView.findViewById(R.ViewIds.linear_layout_corporate_event_security);
		LinearLayout llHeader = (LinearLayout) convertView.findViewById(R.ViewIds.linear_layout_corporate_event_header);
		TextView tvCode = (TextView) convertView.findViewById(R.ViewIds.text_view_code);

		// Populate the data into the template view using the data object
		llResult.setVisibility(View.GONE);
		// These GONE calls reset every optional block, because a recycled convertView keeps the
		// visibility it had for its previous event; the branches below show only what this event
		// needs.
		llDividend.setVisibility(View.GONE);
		llCapRaised.setVisibility(View.GONE);
		llSplitMerge.setVisibility(View.GONE);
		llSecurity.setVisibility(View.GONE);
		llHeader.setVisibility(View.GONE);
		tvCode.setVisibility(View.GONE);

		// Rows that share a date form a visual group: the strings DateFormats.dateFormat gives for
		// this row and its neighbours choose the top, middle, bottom or single background, indexed
		// by Util.themeIndex. Example with dates A, A, A, B, C and no selection: rows 0 to 3 get
		// top, middle, bottom, single.
		if (groupByDate) {
			// With selectedPosition 1 the neighbour checks are skipped entirely.
			if (selectedPosition == 1) {
				ll.setBackgroundResource(ResourceIdSets.lastBottomBackgroundIds[Util.themeIndex]);
			} else {
				// first item in list
				if (position == 0) {
					// A missing event_date defaults to 0L, so all undated rows format to the same
					// string and group together.
					String dateStr0 = DateFormats.dateFormat.format(new Date(event.getLongExtra("event_date", 0L)));
					CorporateEvent event1 = getItem(position + 1);
					String dateStr1 = DateFormats.dateFormat.format(new Date(event1.getLongExtra("event_date", 0L)));
					if (dateStr0.equals(dateStr1)) {
						ll.setBackgroundResource(ResourceIdSets.topBackgroundIds[Util.themeIndex]);
					} else {
						ll.setBackgroundResource(ResourceIdSets.singleBackgroundIds[Util.themeIndex]);
					}
				}
				// middle item in list but is not selected element
				else if (position >= 1 && position + 1 != selectedPosition) {

					String dateStr0 = DateFormats.dateFormat.format(new Date(getItem(position - 1).getLongExtra("event_date", 0L)));
					String dateStr1 = DateFormats.dateFormat.format(new Date(event.getLongExtra("event_date", 0L)));
					String dateStr2 = DateFormats.dateFormat.format(new Date(getItem(position + 1).getLongExtra("event_date", 0L)));
					if (dateStr1.equals(dateStr0)) {
						if (dateStr1.equals(dateStr2)) {
							ll.setBackgroundResource(ResourceIdSets.middleBackgroundIds[Util.themeIndex]);
						} else {
							ll.setBackgroundResource(ResourceIdSets.bottomBackgroundIds[Util.themeIndex]);
						}
					} else {
						if (dateStr1.equals(dateStr2)) {
							ll.setBackgroundResource(ResourceIdSets.topBackgroundIds[Util.themeIndex]);
						} else {
							ll.setBackgroundResource(ResourceIdSets.singleBackgroundIds[Util.themeIndex]);
						}
					}
				}
				// item is the one that is before the selected one
				else if (position + 1 == selectedPosition) {

					String dateStr0 = DateFormats.dateFormat.format(new Date(getItem(position - 1).getLongExtra("event_date", 0L)));
					String dateStr1 = DateFormats.dateFormat.format(new Date(event.getLongExtra("event_date", 0L)));
					if (!dateStr1.equals(dateStr0)) {
						ll.setBackgroundResource(ResourceIdSets.lastSingleBackgroundIds[Util.themeIndex]);
					} else {
						ll.setBackgroundResource(ResourceIdSets.lastBottomBackgroundIds[Util.themeIndex]);
					}
				}
			}
		} else {
			// Ungrouped lists give every row the same background.
			ll.setBackgroundResource(ResourceIdSets.ungroupedBackgroundIds[Util.themeIndex]);
		}

		// Padding is set after the background because setting a background drawable can replace
		// the view's padding with the drawable's own; the same dimension is used on all four
		// sides.
		ll.setPadding(convertView.getResources().getDimensionPixelSize(R.dimen.corporate_event_list_item_padding),
				convertView.getResources().getDimensionPixelSize(R.dimen.corporate_event_list_item_padding),
				convertView.getResources().getDimensionPixelSize(R.dimen.corporate_event_list_item_padding),
				convertView.getResources().getDimensionPixelSize(R.dimen.corporate_event_list_item_padding));

		// event_type picks both the header label and the detail block. RA, DA, CR and SSSM are the
		// only codes handled, and any other code gets no detail block.
		String orignalString = event.getStringExtra("event_type");

		TextView tvResult = (TextView) convertView.findViewById(R.ViewIds.text_view_type);
		// Modes 0 and 2 map types to labels and colours the same way; they differ only in which
		// security and code views are shown afterwards.
		if (displayMode == 0) {
			if (orignalString.equals("RA")) {
				tvResult.setText(R.string.corporate_event_result);
				tvResult.setTextColor(convertView.getResources().getColor(ResourceIdSets.resultColorIds[Util.themeIndex]));
			} else if (orignalString.equals("DA")) {
				tvResult.setText(R.string.corporate_event_dividend);
				tvResult.setTextColor(convertView.getResources().getColor(ResourceIdSets.dividendColorIds[Util.themeIndex]));
			} else if (orignalString.equals("CR")) {
				tvResult.setText(R.string.corporate_event_cap_raised);
				tvResult.setTextColor(convertView.getResources().getColor(ResourceIdSets.capRaisedColorIds[Util.themeIndex]));
			} else if (orignalString.equals("SSSM")) {
				tvResult.setText(R.string.corporate_event_split_merge);
				tvResult.setTextColor(convertView.getResources().getColor(ResourceIdSets.splitMergeColorIds[Util.themeIndex]));
			}
			llSecurity.setVisibility(View.VISIBLE);
			llHeader.setVisibility(View.VISIBLE);
			tvCode.setVisibility(View.VISIBLE);
			TextView tvSecurity = (TextView) convertView.findViewById(R.ViewIds.text_view_security);
			tvSecurity.setText(event.getStringExtra("name"));
		} else if (displayMode == 1) {
			// Mode 1 uses the security name in place of the type label, in the name colour.
			tvResult.setText(event.getStringExtra("name"));
			tvResult.setTextColor(convertView.getResources().getColor(ResourceIdSets.nameColorIds[Util.themeIndex]));
			llSecurity.setVisibility(View.GONE);
			llHeader.setVisibility(View.VISIBLE);
			tvCode.setVisibility(View.VISIBLE);
		} else if (displayMode == 2) {
			if (orignalString.equals("RA")) {
				tvResult.setText(R.string.corporate_event_result);
				tvResult.setTextColor(convertView.getResources().getColor(ResourceIdSets.resultColorIds[Util.themeIndex]));
			} else if (orignalString.equals("DA")) {
				tvResult.setText(R.string.corporate_event_dividend);
				tvResult.setTextColor(convertView.getResources().getColor(ResourceIdSets.dividendColorIds[Util.themeIndex]));
			} else if (orignalString.equals("CR")) {
				tvResult.setText(R.string.corporate_event_cap_raised);
				tvResult.setTextColor(convertView.getResources().getColor(ResourceIdSets.capRaisedColorIds[Util.themeIndex]));
			} else if (orignalString.equals("SSSM")) {
				tvResult.setText(R.string.corporate_event_split_merge);
				tvResult.setTextColor(convertView.getResources().getColor(ResourceIdSets.splitMergeColorIds[Util.themeIndex]));
			}
			llSecurity.setVisibility(View.GONE);
			llHeader.setVisibility(View.VISIBLE);
			tvCode.setVisibility(View.GONE);
		} else if (displayMode == 3) {
			llSecurity.setVisibility(View.GONE);
			llHeader.setVisibility(View.GONE);
		}

		// Exactly one detail block becomes visible, the one that matches the type label above.
		if (orignalString.equals("RA")) {
			llResult.setVisibility(View.VISIBLE);
			TextView tvPeriod = (TextView) convertView.findViewById(R.ViewIds.text_view_period);
			tvPeriod.setText(event.getStringExtra("period"));
		} else if (orignalString.equals("DA")) {
			llDividend.setVisibility(View.VISIBLE);
			TextView tvParticular = (TextView) convertView.findViewById(R.ViewIds.text_view_particular);
			tvParticular.setText(event.getStringExtra("details"));
			TextView tvCloseDate = (TextView) convertView.findViewById(R.ViewIds.text_view_book_close);
			tvCloseDate.setText(event.getStringExtra("close_date"));
			TextView tvExDate = (TextView) convertView.findViewById(R.ViewIds.text_view_ex_date);
			// An ex_date or pay_date of 0L means no date and shows N/A; any other value is taken
			// as epoch milliseconds and formatted with DateFormats.displayFormat.
			if (event.getLongExtra("ex_date", 0L) == 0L) {
				tvExDate.setText("N/A");
			} else {
				tvExDate.setText(DateFormats.displayFormat.format(new Date(event.getLongExtra("ex_date", 0L))));
			}
			TextView tvPayable = (TextView) convertView.findViewById(R.ViewIds.text_view_payable);
			if (event.getLongExtra("pay_date", 0L) == 0L) {
				tvPayable.setText("N/A");
			} else {
				tvPayable.setText(DateFormats.displayFormat.format(new Date(event.getLongExtra("pay_date", 0L))));
			}
		} else if (orignalString.equals("CR")) {
			llCapRaised.setVisibility(View.VISIBLE);
			TextView tvMethod = (TextView) convertView.findViewById(R.ViewIds.text_view_method);
			tvMethod.setText(event.getStringExtra("fund_raising_particular"));
			TextView tvPrice = (TextView) convertView.findViewById(R.ViewIds.text_view_placing_price);
			tvPrice.setText(Util.formatNumberFixed(event.getFloatExtra("place_price", 0f), 3));
			TextView tvRaised = (TextView) convertView.findViewById(R.ViewIds.text_view_total_raised);
			tvRaised.setText(event.getStringExtra("fund_raising_method"));
			TextView tvExisting = (TextView) convertView.findViewById(R.ViewIds.text_view_existing_dilu);
			// The float is concatenated as Java prints it, so an exist_pct of 12.5 shows as 12.5%
			// and 10 shows as 10.0%.
			tvExisting.setText(event.getFloatExtra("exist_pct", 0f) + "%");
			TextView tvEnlarged = (TextView) convertView.findViewById(R.ViewIds.text_view_enlarged_dilu);
			tvEnlarged.setText(event.getFloatExtra("enlarged_pct", 0f) + "%");
		} else if (orignalString.equals("SSSM")) {
			llSplitMerge.setVisibility(View.VISIBLE);
			TextView tvDetails = (TextView) convertView.findViewById(R.ViewIds.text_view_details);
			tvDetails.setText(event.getStringExtra("details"));
		}

		// A missing symbol defaults to 0. The tag holds the plain decimal form, so symbol 5 gives
		// the tag "5", while the visible text comes from Util.formatNumberNoGrouping with the
		// arguments 5 and false.
		int symbol = event.getIntExtra("symbol", 0);
		tvCode.setText(Util.formatNumberNoGrouping(symbol, 5, false));
		tvCode.setTag(String.valueOf(symbol));
		tvCode.setOnClickListener(symbolClickListener);

		// Return the completed view to render on screen
		return convertView;
	}

	public void setSelectedPosition(int i) {
		this.selectedPosition = i;
	}
}
