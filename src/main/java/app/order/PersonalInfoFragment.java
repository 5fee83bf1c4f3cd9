/*
 * Shows a client's personal details and bank accounts by chaining two requests. bindListeners
 * calls loadPersonalInfo, which shows the loading dialog and sends request 540. On success,
 * personalInfoListener fills the text fields and then calls loadBankAccounts for request 546.
 * bankListener copies each account row into a PlainIntentB, and displayBankAccounts sorts them by
 * bank name, groups them into bankGroups and adds one section per bank. The loading dialog stays
 * up across both requests and is taken down by displayBankAccounts or by the error paths.
 */
package app.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.view.ExpandableHeightListView;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import app.core2.AbstractRequestCallback;
import app.model.PairedFlagIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.config.DateFormats;
import app.cms.ui.BankAccountAdapter;
import app.model4.PlainIntentB;
import app.model4.PlainIntentE;

import app.api.BankAccountListResponse;
import app.api.PersonalInfoResponse;
import q2.Request;

/**
 * Personal information detail page
 */
public class PersonalInfoFragment extends BaseTradingFragment {
	private AutoResizeTextView engNameText, chineseNameText;
	private TextView addressText, telText, officeText, mobileText, faxText,
			emailText;
	LinearLayout bankInfoLayout;

	/**
	 * Flat account list; keys "aa0" to "aa3" hold the account number, bank name, account name and
	 * account type read from each response row.
	 */
	private ArrayList<PlainIntentB> bankAccounts;
	/**
	 * Maps a bank name to its accounts, in the descending name order in which the grouping loop
	 * inserts them.
	 */
	Map<String, ArrayList<PlainIntentB>> bankGroups;

	private AbstractRequestCallback personalInfoListener = new AbstractRequestCallback() {
		@Override
		public void handleError(Request request, Exception exception) {
			// The message also hides the loading dialog.
			if (isAdded())
				((MainActivity) getActivity()).showMessage(exception.getMessage(), "");
		}

		@Override
		public void onSuccess(Request request, Object response) {
			if (!(response instanceof PersonalInfoResponse))
				return;

			if (((PersonalInfoResponse) response).hasError()) {
				if (isAdded())
					((MainActivity) getActivity()).showMessage(
						((PersonalInfoResponse) response)
								.getErrorMessage(),
						((PersonalInfoResponse) response)
								.getErrorCode());
			} else {
				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Each field shows "---" when the server value is the text "null" in
							// any letter case; the test calls a method on the value, so each
							// getter must return a non-null string.
							engNameText
									.setText(((PersonalInfoResponse) response).getEnglishName()
											.equalsIgnoreCase("null") ? "---"
											: ((PersonalInfoResponse) response)
													.getEnglishName());
							chineseNameText
									.setText(((PersonalInfoResponse) response).getChineseName()
											.equalsIgnoreCase("null") ? "---"
											: ((PersonalInfoResponse) response)
													.getChineseName());
							addressText
									.setText(((PersonalInfoResponse) response).getAddress()
											.equalsIgnoreCase("null") ? "---"
											: ((PersonalInfoResponse) response)
													.getAddress());
							telText
									.setText(((PersonalInfoResponse) response).getTelNumber()
											.equalsIgnoreCase("null") ? "---"
											: ((PersonalInfoResponse) response)
													.getTelNumber());
							officeText
									.setText(((PersonalInfoResponse) response).getOfficeNumber()
											.equalsIgnoreCase("null") ? "---"
											: ((PersonalInfoResponse) response)
													.getOfficeNumber());
							mobileText
									.setText(((PersonalInfoResponse) response).getMobileNumber()
											.equalsIgnoreCase("null") ? "---"
											: ((PersonalInfoResponse) response)
													.getMobileNumber());
							faxText
									.setText(((PersonalInfoResponse) response).getFaxNumber()
											.equalsIgnoreCase("null") ? "---"
											: ((PersonalInfoResponse) response)
													.getFaxNumber());
							// The email test is written with the condition negated but gives the
							// same result as the other fields.
							emailText
									.setText(!((PersonalInfoResponse) response).getEmail()
											.equalsIgnoreCase("null") ? ((PersonalInfoResponse) response)
											.getEmail() : "---");
						}
					});
					// The bank request is sent right after the UI update is posted, without
					// waiting for it; the loading dialog from loadPersonalInfo stays up until this
					// chain ends.
					loadBankAccounts();
				}
			}
		}
	};

	private AbstractRequestCallback bankListener = new AbstractRequestCallback() {
		@Override
		public void handleError(Request request, Exception exception) {
			// The message also hides the loading dialog.
			if (isAdded())
				((MainActivity) getActivity()).showMessage(exception.getMessage(), "");
		}

		@Override
		public void onSuccess(Request request, Object response) {
			if (!(response instanceof BankAccountListResponse))
				return;

			if (((BankAccountListResponse) response).hasError()) {
				// A bank-list error is not reported to the user; it only hides the loading dialog.
				if (((MainActivity) getActivity()).isDialogShowing())
					((MainActivity) getActivity()).hideLoadingDialog();
			} else {
				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bankAccounts.clear();
							int size = ((BankAccountListResponse) response)
									.getSize();
							// With no accounts a failure dialog is shown; displayBankAccounts
							// still runs and hides the loading dialog.
							if (size == 0)
								Util
										.showSuccessFailSimple(
												getChildFragmentManager(),
												getString(R.string.cms_dialog_withdrawal_no_account),
												false, null);
							else {
								for (int i = 0; i < size; i++) {
									((BankAccountListResponse) response).moveToRow(i);
									PlainIntentB bankAccount = new PlainIntentB();
									bankAccount.putExtra("aa0",
											((BankAccountListResponse) response).getAccountNumber());
									bankAccount.putExtra("aa1",
											((BankAccountListResponse) response).getBankName());
									bankAccount.putExtra("aa2",
											((BankAccountListResponse) response).getAccountName());
									bankAccount.putExtra("aa3",
											((BankAccountListResponse) response).getAccountType());
									bankAccounts.add(bankAccount);
								}
							}
							displayBankAccounts();
						}
					});
				}
			}
		}
	};

	/**
	 * Sends request 546 with the same account values as loadPersonalInfo but with language from
	 * AppUrls.languageCodes; it does not show a loading dialog itself, relying on the one already
	 * shown.
	 */
	private void loadBankAccounts() {
		PlainIntentE account = (PlainIntentE) intentData
				.getParcelableExtra("aa01");
		if (account == null)
			return;

		Request request = getApiClient().createRequest(
				bankListener);
		request.addParam(0, account.getStringExtra("aa0"));
		request.addParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
		request.addParam(54, account.getStringExtra("aa6"));

		sendRequestWithCheck((short) 546, request, false);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_personal_information,
				container, false);

		engNameText = (AutoResizeTextView) rootView
				.findViewById(R.ViewIds.text_view_personal_info_eng_name);
		chineseNameText = (AutoResizeTextView) rootView
				.findViewById(R.ViewIds.text_view_personal_info_chinese_name);
		addressText = (TextView) rootView.findViewById(R.ViewIds.text_view_personal_info_address);
		telText = (TextView) rootView.findViewById(R.ViewIds.text_view_personal_info_tel_number);
		officeText = (TextView) rootView
				.findViewById(R.ViewIds.text_view_personal_info_office_number);
		mobileText = (TextView) rootView
				.findViewById(R.ViewIds.text_view_personal_info_mobile_number);
		faxText = (TextView) rootView.findViewById(R.ViewIds.text_view_personal_info_fax_number);
		emailText = (TextView) rootView.findViewById(R.ViewIds.text_view_personal_info_email);
		bankInfoLayout = (LinearLayout) rootView.findViewById(R.ViewIds.layout_personal_info_bank_info);
		return rootView;
	}

	@Override
	protected void initViews(View inflatedView) {
		bankAccounts = new ArrayList<PlainIntentB>();
		bankGroups = new LinkedHashMap<String, ArrayList<PlainIntentB>>();
	}

	@Override
	protected void bindListeners(View inflatedView) {
		// Request Function: 540
		// Action: Get CMS client personal info
		loadPersonalInfo();
	}

	@Override
	protected PairedFlagIntent createRequest(int position) {
		// Returns null; both requests here are built by loadPersonalInfo and loadBankAccounts.
		return null;
	}

	public void loadPersonalInfo() {
		PlainIntentE account = (PlainIntentE) intentData
				.getParcelableExtra("aa01");
		// Without the account extra, no dialog is shown and nothing is loaded.
		if (account == null)
			return;

		((MainActivity) getActivity()).showLoadingDialog();

		Request request = getApiClient().createRequest(personalInfoListener);
		request.addParam(0, account.getStringExtra("aa0"));
		request.addParam(2,
				DateFormats.dateLanguageCodes[intentData.getIntExtra("language", 0)]);
		request.addParam(54, account.getStringExtra("aa6"));

		sendRequestWithCheck((short) 540, request, false);
	}

	/**
	 * Hides the loading dialog in both branches; only a non-empty list is sorted, grouped and
	 * drawn.
	 */
	public void displayBankAccounts() {
		if (bankAccounts.size() == 0) {
			if (((MainActivity) getActivity()).isDialogShowing())
				((MainActivity) getActivity()).hideLoadingDialog();
		} else {
			if (((MainActivity) getActivity()).isDialogShowing())
				((MainActivity) getActivity()).hideLoadingDialog();
			Collections.sort(bankAccounts, new Comparator<PlainIntentB>() {
				@Override
				public int compare(PlainIntentB lhs, PlainIntentB rhs) {
					if (lhs == null || rhs == null)
						return 0;
					// Comparing rhs to lhs sorts bank names in descending order, so equal names
					// end up next to each other for the grouping loop.
					return rhs.getStringExtra("aa1").compareTo(
							lhs.getStringExtra("aa1"));
				}
			});
			{
				String bankName = "";
				ArrayList<PlainIntentB> accounts = null;
				// Example with names C, B, B: C starts and fills a list; at index 1 C is stored
				// and B starts; at the last item the B list is stored, then gets its second
				// account through the shared reference, giving {C: 1, B: 2}.
				for (int i = 0; i < bankAccounts.size(); i++) {
					if ((i == bankAccounts.size() - 1) && accounts != null)
						bankGroups.put(bankName, accounts);
					if (!bankName.equals(bankAccounts.get(i).getStringExtra("aa1"))) {
						if (accounts != null)
							bankGroups.put(bankName, accounts);
						accounts = new ArrayList<PlainIntentB>();
						bankName = bankAccounts.get(i).getStringExtra("aa1");
						if (i == bankAccounts.size() - 1) {
							accounts.add(bankAccounts.get(i));
							bankGroups.put(bankName, accounts);
							break;
						}
					}
					accounts.add(bankAccounts.get(i));
				}
			}
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// One section per bank in map order, each with the bank name as heading and a fully
			// expanded list of its accounts.
			for (int i = 0; i < bankGroups.size(); i++) {
				View view = inflater.inflate(R.layout.view_personal_info_bank_info, null);
				((TextView) view
						.findViewById(R.ViewIds.text_view_personal_info_bank_name))
						.setText(bankGroups.keySet().toArray()[i] + "");
				ExpandableHeightListView eList = (ExpandableHeightListView) view
						.findViewById(R.ViewIds.list_view_personal_info_bank_list);
				BankAccountAdapter bAdapter = new BankAccountAdapter(getContext(),
						bankGroups.get(bankGroups.keySet().toArray()[i]));
				eList.setAdapter(bAdapter);
				eList.setExpanded(true);
				bAdapter.notifyDataSetChanged();
				bankInfoLayout.addView(view);
			}
		}
	}
}
