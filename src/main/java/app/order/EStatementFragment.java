/*
 * Lists an account's e-statements and downloads a chosen one as a PDF. bindListeners selects the
 * daily tab and calls loadStatement, which sends request 542. statementListListener turns each
 * returned row into a PlainIntentD holding its date under "aa0", then groupItemsByPeriod sorts
 * them newest first and buckets them by year, and displayGroups inflates one list per year. A tap
 * stores the year key and row, checks write-storage permission, and downloadStatement sends
 * request 543. pdfListener then decodes and decrypts the report, writes it to the public Downloads
 * folder and opens it in a PDF viewer.
 */
package app.order;

import com.valletro.util.DesCodec;
import com.valletro.util.HexCodec;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.valletro.cms.R;
import com.valletro.cms.view.ExpandableHeightListView;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.MainActivity;

import app.core2.AbstractRequestCallback;
import app.core2.AppConfig;
import app.config.DateFormats;
import app.flags.Flags;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentE;
import app.model4.PlainIntentD;
import app.cms.ui.EStatementAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.api.EStatementListResponse;
import q2.Request;
import app.api.WithdrawalResultResponse;

public class EStatementFragment extends BaseTradingFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Shows the server's no-record message inline; it is cleared and hidden before every load and
	 * again when a list arrives.
	 */
	private TextView errorText;
	TextView dailyTab, monthlyTab;
	LinearLayout statementList, dailyMonthlyLayout;

	/**
	 * Flat list rebuilt from each list response; each item carries only the statement date string
	 * under "aa0".
	 */
	ArrayList<PlainIntentD> statementItems;
	/**
	 * Maps a year string to that year's statements, newest first; LinkedHashMap keeps insertion
	 * order, so years are shown in descending order.
	 */
	Map<String, ArrayList<PlainIntentD>> groupedItems;

	/**
	 * Row index and year key of the last tapped statement are kept in fields so the download can
	 * resume in onRequestPermissionsResult after the permission dialog.
	 */
	int selectedPosition = 0;
	String selectedKey = "";

	private AbstractRequestCallback statementListListener = new AbstractRequestCallback() {
		@Override
		public void handleError(Request request, Exception exception) {
			if (isAdded())
				showError(exception.getMessage(), "");
		}

		@Override
		public void onSuccess(Request request, Object response) {
			// Ignores other response types and replies that arrive when the fragment is no longer
			// added, since the code below needs getActivity().
			if (!(response instanceof EStatementListResponse) || !isAdded())
				return;

			if (((EStatementListResponse) response).hasError()) {
				// The no-record case goes to errorText instead of a message dialog; any other
				// error code is shown through showMessage.
				if (((EStatementListResponse) response).getErrorCode()
						.equals("Error.NoRecord")) {
					((MainActivity) getActivity()).setTextOnUiThread(
							errorText,
							((EStatementListResponse) response)
									.getErrorMessage());
				} else
					((MainActivity) getActivity()).showMessage(
							((EStatementListResponse) response)
									.getErrorMessage(),
							((EStatementListResponse) response)
									.getErrorCode());
			} else {
				if (isAdded()) {
					// Clearing the list, grouping and inflating views touch views, so they run on
					// the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							errorText.setVisibility(View.GONE);
							errorText.setText("");

							statementItems.clear();
							int size = ((EStatementListResponse) response)
									.getSize();
							// moveToRow positions the response on row i so getStatementDate reads
							// that row.
							for (int i = 0; i < size; i++) {
								((EStatementListResponse) response).moveToRow(i);
								PlainIntentD statement = new PlainIntentD();
								statement.putExtra("aa0",
										((EStatementListResponse) response)
												.getStatementDate());
								statementItems.add(statement);
							}

							// Sorts, groups and redraws; displayGroups also hides the loading
							// dialog shown by loadStatement.
							groupItemsByPeriod();
						}
					});
				}
			}

		}
	};

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_e_statement,
				container, false);

		dailyTab = (TextView) rootView.findViewById(R.ViewIds.text_view_e_statement_daily);
		monthlyTab = (TextView) rootView
				.findViewById(R.ViewIds.text_view_e_statement_monthly);
		statementList = (LinearLayout) rootView.findViewById(R.ViewIds.layout_e_statement_list);
		dailyMonthlyLayout = (LinearLayout) rootView
				.findViewById(R.ViewIds.layout_e_statement_daily_monthly);
		errorText = (TextView) rootView.findViewById(R.ViewIds.text_view_error);
		return rootView;
	}

	@Override
	protected void initViews(View inflatedView) {
		statementItems = new ArrayList<PlainIntentD>();
		groupedItems = new LinkedHashMap<String, ArrayList<PlainIntentD>>();
	}

	@Override
	protected void bindListeners(View inflatedView) {
		// Daily is selected before the first load, so the first request asks for "daily" and its
		// dates are parsed as yyyyMMdd.
		dailyTab.setSelected(true);
		dailyMonthlyLayout.setSelected(true);
		dailyTab.setOnClickListener(this);
		monthlyTab.setOnClickListener(this);

		dailyMonthlyLayout.setSelected(true);
		dailyTab.setSelected(true);
		monthlyTab.setSelected(false);

		// Request Function: 542
		// Action: Get CMS e-Statement list
		loadStatement();
	}

	@Override
	protected PairedFlagIntent createRequest(int position) {
		// Returns null; the requests here are built directly in loadStatement and
		// downloadStatement.
		return null;
	}

	public void loadStatement() {

		// displayGroups only appends views, so the previous year sections are removed before each
		// reload.
		if (statementList.getChildCount() != 0)
			statementList.removeAllViews();

		errorText.setVisibility(View.GONE);
		errorText.setText("");

		PlainIntentE account = (PlainIntentE) intentData
				.getParcelableExtra("aa01");
		// Without the account extra no request is sent and no loading dialog is shown.
		if (account == null)
			return;

		((MainActivity) getActivity()).showLoadingDialog();

		Request request = getApiClient().createRequest(
				statementListListener);
		request.addParam(0, account.getStringExtra("aa0"));
		request.addParam(2, AppUrls.languageCodes[intentData.getIntExtra("language", 0)]);
		// The type follows the tab selected at send time; onClick sets the tab state before
		// calling this, and groupItemsByPeriod reads the same state to pick its date pattern.
		request.addParam(627, monthlyTab.isSelected() ? "monthly" : "daily");
		request.addParam(54, account.getStringExtra("aa6"));

		sendRequestWithCheck((short) 542, request, false);
	}

	@Override
	public void onClick(View v) {
		// Each tab click sets both tab states and the shared layout's selected state, then reloads
		// the list for the new period.
		switch (v.getId()) {
		case R.ViewIds.text_view_e_statement_daily:
			dailyMonthlyLayout.setSelected(true);
			dailyTab.setSelected(true);
			monthlyTab.setSelected(false);
			loadStatement();
			break;
		case R.ViewIds.text_view_e_statement_monthly:
			dailyMonthlyLayout.setSelected(false);
			dailyTab.setSelected(false);
			monthlyTab.setSelected(true);
			loadStatement();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag is the year key that displayGroups set on this group's list, and position
		// indexes that group's list, so together they locate the statement in groupedItems.
		selectedKey = parent.getTag().toString();
		selectedPosition = position;
		// When permission is missing, the download waits for onRequestPermissionsResult, which
		// uses the stored key and position.
		if (requestStoragePermission())
			downloadStatement(groupedItems.get(selectedKey).get(
					selectedPosition));
	}

	/**
	 * Returns true only when write-storage permission is already granted; otherwise it asks for it
	 * with request code 101 and returns false.
	 */
	private boolean requestStoragePermission() {
		ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.CAMERA);
		int writePermission = ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		List<String> listPermissionsNeeded = new ArrayList<String>();

		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			requestPermissions(
					listPermissionsNeeded
							.toArray(new String[listPermissionsNeeded.size()]),
					101);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 101: {
			// The map starts with write storage marked granted and is then overwritten by the
			// dialog's results; an empty grantResults array leads to no download.
			Map<String, Integer> perms = new HashMap<String, Integer>();
			// Initial
			perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					PackageManager.PERMISSION_GRANTED);
			// Fill with results
			if (grantResults.length > 0) {
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// Check for WRITE_EXTERNAL_STORAGE

				if (perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					downloadStatement(groupedItems.get(selectedKey).get(
							selectedPosition));
				else if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
					requestStoragePermission();
			}
		}
		}
	}

	private AbstractRequestCallback pdfListener = new AbstractRequestCallback() {
		@Override
		public void handleError(Request request, Exception exception) {
			if (isAdded())
				showError(exception.getMessage(), "");
		}

		@Override
		public void onSuccess(Request request, Object response) {
			if (!(response instanceof WithdrawalResultResponse) || !isAdded())
				return;

			if (((WithdrawalResultResponse) response).hasError()) {
				((MainActivity) getActivity()).showMessage(
						((WithdrawalResultResponse) response)
								.getErrorMessage(),
						((WithdrawalResultResponse) response)
								.getErrorCode());
			} else {
				if (isAdded()) {
					// Writing the file and starting the viewer are posted to the UI thread.
					getActivity().runOnUiThread(() -> saveAndOpenPdf((WithdrawalResultResponse) response));
				}
			}
		}

		// Hides the loading dialog, then turns the hex report string into the PDF file and opens
		// it.
		private void saveAndOpenPdf(WithdrawalResultResponse response) {
			((MainActivity) getActivity()).hideLoadingDialog();
			String reportName = response.getReportData().toString();
			// The name uses the selected statement's date string, so "20240305" gives
			// example_e_statement_20240305.pdf; it is read from groupedItems, so the stored
			// selection must still exist there.
			final String filename = "example_e_statement_"
					+ groupedItems.get(selectedKey)
							.get(selectedPosition).getStringExtra("aa0")
					+ ".pdf"; //File name dependent on selection
			File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()); //Public downloads directory
			File file = new File(path, filename); //Getting a file within the dir
			// Stops without writing or opening anything when the name resolves outside the
			// Downloads directory.
			if (!isInsideDirectory(path, file))
				return;
			byte[] decoded = HexCodec.decodeHex(reportName.toCharArray()); //Decode hex string to bytes
			// Flags.DEBUG chooses which AppConfig value becomes the decryption key; its bytes come
			// from the platform default charset.
			String key = Flags.DEBUG
					? AppConfig.signingKey
					: AppConfig.signingSeed;
			// A failure while decrypting or writing is only logged, and the code then continues to
			// the viewer intent below.
			try { //try to save it to file above
				byte[] decrypted = DesCodec.decrypt(key.getBytes(), decoded); //Decrypt using the key above
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				out.write(decrypted); //The decrypted PDF file
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW); //Open the file in a PDF viewer
			// The file is shared through FileProvider under the authority of the package name plus
			// ".fileprovider", and the read grant lets the viewer app open it.
			intent.setDataAndType(FileProvider.getUriForFile(getContext(),
					getContext().getPackageName() + ".fileprovider", file), "application/pdf");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		}

		// Compares canonical paths, which resolve ".." and symbolic links, against the directory
		// path plus a separator, so a sibling such as Downloads2 does not count as inside
		// Downloads; an IOException counts as outside.
		private boolean isInsideDirectory(File dir, File file) {
			try {
				String base = dir.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	};

	/**
	 * Sends request 543 for one statement, identified by its "aa0" date string and the current tab
	 * type; pdfListener handles the reply.
	 */
	public void downloadStatement(final PlainIntentD statement) {
		PlainIntentE account = (PlainIntentE) intentData
				.getParcelableExtra("aa01");
		if (account == null)
			return;

		((MainActivity) getActivity()).showLoadingDialog();

		Request request = getApiClient().createRequest(pdfListener);
		request.addParam(0, account.getStringExtra("aa0"));
		// Unlike loadStatement, the language value comes from DateFormats.dateLanguageCodes,
		// indexed by the same "language" extra with default 0.
		request.addParam(2, DateFormats.dateLanguageCodes[intentData.getIntExtra("language", 0)]);
		request.addParam(54, account.getStringExtra("aa6"));
		// Stmt Ref
		request.addParam(628, statement.getStringExtra("aa0"));
		// Type
		request.addParam(627, monthlyTab.isSelected() ? "monthly" : "daily");
		request.addParam(629, "true");

		sendRequestWithCheck((short) 543, request, false);
	}

	/**
	 * Sorts statementItems newest first, groups consecutive items by year into groupedItems and
	 * then redraws; the pattern must match the period that the list was requested for.
	 */
	public void groupItemsByPeriod() {
		// "yyyyMMdd" for daily; "yyyyMM" for monthly
		final SimpleDateFormat sdf = new SimpleDateFormat(
				monthlyTab.isSelected() ? "yyyyMM" : "yyyyMMdd");

		int tempYear = 0;
		int year;
		groupedItems.clear();
		ArrayList<PlainIntentD> tempList = null;

		// sort the data in descending order
		Collections.sort(statementItems, new Comparator<PlainIntentD>() {

			@Override
			public int compare(PlainIntentD lhs, PlainIntentD rhs) {
				// Null items and unparsable dates compare as 0, so they get no defined position.
				if (lhs == null || rhs == null)
					return 0;
				int returnVal = 0;
				try {
					// rhs is parsed first and compared to lhs, which reverses the natural order:
					// 20240305 sorts before 20240101.
					Date d1 = sdf.parse(rhs.getStringExtra("aa0"));
					Date d2 = sdf.parse(lhs.getStringExtra("aa0"));
					returnVal = d1.compareTo(d2);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return returnVal;
			}
		});

		Calendar cal = Calendar.getInstance();
		// group e statements by year
		for (int i = 0; i < statementItems.size(); i++) {
			// A date that fails to parse leaves cal at the previous item's date, or at the current
			// time for the first item, so the item joins that year.
			try {
				cal.setTime(sdf.parse(statementItems.get(i)
						.getStringExtra("aa0")));
			} catch (Exception e) {
			}
			// Example with dates 20240305, 20240101, 20231220: the first two start and fill the
			// 2024 list; at the last item 2024 is stored, the year changes, and a new list gets
			// 20231220 and is stored as 2023, giving {"2024": 2 items, "2023": 1 item}.
			year = cal.get(Calendar.YEAR);

			// handle the last item
			if ((i == statementItems.size() - 1) && tempList != null)
				groupedItems.put("" + tempYear, tempList);

			if (tempYear != year) {
				if (tempList != null) {
					groupedItems.put("" + tempYear, tempList);
				}
				tempList = new ArrayList<PlainIntentD>();
				tempYear = year;

				// handle the last item
				if (i == statementItems.size() - 1) {
					tempList.add(statementItems.get(i));
					groupedItems.put("" + tempYear, tempList);
					break;
				}
			}
			// When the last item shares the current year, its list was already put into the map
			// above; it is the same object, so adding here still updates the stored group.
			tempList.add(statementItems.get(i));
		}
		displayGroups();
	}

	/**
	 * Appends one inflated section per year key, in map order, each with a year heading and a
	 * fully expanded list; the list's tag carries the key for onItemClick.
	 */
	public void displayGroups() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < groupedItems.size(); i++) {
			View view = inflater.inflate(R.layout.view_e_statement_list, null);
			((TextView) view
					.findViewById(R.ViewIds.text_view_e_statement_month_year))
					.setText(groupedItems.keySet().toArray()[i] + "");
			ExpandableHeightListView eList = (ExpandableHeightListView) view
					.findViewById(R.ViewIds.list_view_e_statement);

			EStatementAdapter adapter = new EStatementAdapter(getContext(),
					groupedItems.get(groupedItems.keySet().toArray()[i]), this);
			eList.setAdapter(adapter);
			eList.setExpanded(true);
			eList.setTag(groupedItems.keySet().toArray()[i]);
			eList.setOnItemClickListener(EStatementFragment.this);
			statementList.addView(view);
		}
		// The loading dialog from loadStatement is hidden only after all sections are added.
		if (((MainActivity) getActivity()).isDialogShowing())
			((MainActivity) getActivity()).hideLoadingDialog();
	}
}
