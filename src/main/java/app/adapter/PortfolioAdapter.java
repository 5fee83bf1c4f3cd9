/*
 * Lists portfolios by name, each row with a delete button that shows only in edit mode.
 * ArrayAdapter inflates or reuses the row, and getView then sets its text to the portfolio name
 * and wires the button.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valletro.cms.R;

import app.model.Portfolio2;

import java.util.List;

public class PortfolioAdapter extends ArrayAdapter<Portfolio2> {

	private View.OnClickListener deleteListener;
	private boolean editable;

	public PortfolioAdapter(Context context, List<Portfolio2> objects, View.OnClickListener deleteListener) {
		super(context, R.layout.list_item_portfolio_anywhere, R.ViewIds.text_view_name, objects);
		this.deleteListener = deleteListener;
	}

	/**
	 * @param editable the editable to set
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Portfolio2 portfolio2 = getItem(position);
		String portfolioName = portfolio2.getStringExtra("name");
		int portfolioId = portfolio2.getIntExtra("id", 0);

		// The bundle tag gives deleteListener the portfolio's name and id (0 when absent), so one
		// listener serves every row.
		Bundle bundle = new Bundle();
		bundle.putString("name", portfolioName);
		bundle.putInt("id", portfolioId);

		TextView textView = (TextView) view.findViewById(R.ViewIds.text_view_name);
		textView.setText(portfolioName);

		Button button = (Button) view.findViewById(R.ViewIds.button_delete);
		// editable is read per row, so changing it affects only rows built afterwards.
		if (editable) {
			button.setVisibility(View.VISIBLE);
			button.setTag(bundle);
			button.setOnClickListener(deleteListener);
		} else {
			button.setVisibility(View.GONE);
		}
		return view;
	}
}
