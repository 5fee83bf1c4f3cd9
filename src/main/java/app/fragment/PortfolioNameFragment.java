/*
 * Collects a portfolio name and asks the server to create that portfolio for the logged-in member.
 * isNameValid checks and URL-encodes the name. submitPortfolio then sends request 0, which has
 * high part 208, with the name added. onResponse reads a numeric id from the reply body. The
 * trigger that started the submission decides what happens next: the add-stock button sets addMode
 * 0 and opens page 44 for the new portfolio, while event 35 sets addMode 1 and goes back.
 */
package app.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import app.model.AccountInfo;
import app.model.PairedFlagIntent;
import app.model.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Feature: Add portfolio
 * 
 */
public class PortfolioNameFragment extends BaseFragment
		implements OnClickListener {
	
	// Mode 0-Add stock to a Portfolio, 1-Add a portfolio
	private int addMode;
	
	/**
	 * Holds the URL-encoded name that submitPortfolio sends; every call to isNameValid refreshes
	 * it from the input field.
	 */
	private String portfolioName;
	private EditText nameInput;
	private LinearLayout addStockButton;
	private AccountInfo account;

	/**
	 * @return true if portfolio name is valid, false if not valid 
	 */
	private boolean isNameValid() {
		try {
			// The text is trimmed and then encoded as UTF-8, so "My Fund" becomes "My+Fund". If
			// encoding throws, the raw trimmed text is used instead.
			portfolioName = URLEncoder.encode(nameInput.getText().toString().trim(), "UTF-8");
		} catch(UnsupportedEncodingException e) {
			portfolioName = nameInput.getText().toString().trim();
		}
		
		// Blank or all-space input encodes to an empty string. That case shows a one-button hint
		// dialog and blocks the submission.
		if (portfolioName.equals("")) {
			dialog = Util.buildOneButtonDialog(getActivity(),
					getString(R.string.portfolio_edit_text_hint),
					getString(R.string.ok),
					null);
			dialog.show();
			return false;
		} else {
			return true;
		}
	}
		
	/**
	 * Submit the input data
	 */
	private void submitPortfolio() {
		// Request 0 from createRequest already carries the member id, so only the portfolio name
		// is added here.
		PairedFlagIntent r = getFirstRequest();
		
		r.putExtra("portfolio_name", portfolioName);
		((MainActivity) getActivity()).sendRequest(r, this);
	}
	
	@Override
	public void onResponse(Response r) {
		// A missing status reads as 5, so only an explicit 0 lets handling continue; any other
		// reply is dropped without a message.
		if (r.getIntExtra("status", 5) != 0) {
			return;
		}
		MainActivity mainActivity = (MainActivity) getActivity();
		String portfolioResult = r.getStringExtra("body").trim();
		int portfolioId = Integer.parseInt(portfolioResult);
		// Only a positive id counts as a created portfolio; zero or a negative value leaves the
		// screen unchanged.
		if (portfolioId > 0) {
			Bundle args = new Bundle();
			args.putInt("portfolio_id", portfolioId);
			switch (addMode) {
			case 0 :
				// Go to Add Stock Frag
				mainActivity.openPageWithBundle(44, args);
				break;
			case 1 :
				// Back to previous Frag
				mainActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				break;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#getRequest(int)
	 */
	@Override
	protected PairedFlagIntent createRequest(int index) {
		PairedFlagIntent request = new PairedFlagIntent();
		request.setAction(className);
		
		switch(index) {
		case 0 :
			request.setHighPart(208);
			// member_id comes from the session read in onPreCreateView, so this request can only
			// be built after that step.
			request.putExtra("member_id", account.getStringExtra("member_id"));
			break;
		}
		
		return request;
	}


	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#createView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_portfolio_anywhere_add_portfo, container, false);
		
		nameInput = (EditText) view.findViewById(ViewIds.edit_text_input);
		addStockButton = (LinearLayout) view.findViewById(ViewIds.linear_layout_add_stock);
		
		return view;
	}

	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#initViews(android.view.View)
	 */
	@Override
	protected void initViews(View view) {
		/*
		 * Do nothing
		 */
	}


	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#onPreCreateView(android.os.Bundle)
	 */
	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		MainActivity mainActivity = (MainActivity) getActivity();
		account = mainActivity.getUserSession();
	}


	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#onReceiveEvent(int)
	 */
	@Override
	public void onReceiveEvent(int event) {
		switch (event) {
		case 35 :
			if (isNameValid()) {
				// The mode is set after validation and before sending, so onResponse acts on
				// whichever trigger started the latest submission.
				addMode = 1;
				submitPortfolio();
			}
			break;
		}
		super.onReceiveEvent(event);
	}


	/* (non-Javadoc)
	 * @see app.fragment.BaseFragment#bindListeners(android.view.View)
	 */
	@Override
	protected void bindListeners(View view) {
		addStockButton.setOnClickListener(this);
		// Each binding starts with an empty name field.
		nameInput.setText("");
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case ViewIds.linear_layout_add_stock :
	            // add the stock to the portfolio
				if (isNameValid()) {
					addMode = 0;
					submitPortfolio();
				}
	            break;
		}
	}
	
	@Override
	public void onResume() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			try {
				// The flag is removed after use, so it clears the field only on the first resume
				// after it is set; any exception in this block is ignored.
				boolean isClear = bundle.getBoolean("is_clear_text", false);
				
				if (isClear) {
					nameInput.setText(("").trim());
					bundle.remove("is_clear_text");
				}
			} catch(Exception e) {
				
			}
		}
		super.onResume();
	}

}
