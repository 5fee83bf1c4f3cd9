/*
 * Collects an email address for account activation and reports the server's answer on the same
 * screen. onPreCreateView reads the shared settings and the message, name and password arguments.
 * createView finds the views, and bindListeners prefills the email field and wires the three
 * buttons. Confirm sends the request built from the current field text, and onResponse swaps the
 * form for a result message on some statuses.
 */
package app.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.model.Response;

public class AccountActivationFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Shared settings object from MainActivity; createRequest reads the language from it at send
	 * time.
	 */
	private SearchHistoryIntent settings;
	
	private EditText emailEdit;
	private Button cancelButton;
	private Button confirmButton;
	private Button exitButton;
	private TextView messageView;
	private View emailLayout;
	private View messageLayout;
	
	/**
	 * Arguments copied in onPreCreateView; each stays null when there is no bundle or its key is
	 * absent.
	 */
	private String message;
	private String userName;
	private String password;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_account_activation, container, false);
		
		// Taps on the root view also reach onClick, but the switch there acts only on the three
		// button ids.
		view.setOnClickListener(this);
		emailLayout = view.findViewById(R.id.layout_email);
		messageLayout = view.findViewById(R.id.layout_message);
		emailEdit = (EditText) view.findViewById(R.id.edit_text_email);
		cancelButton = (Button) view.findViewById(R.id.button_cancel);
		confirmButton = (Button) view.findViewById(R.id.button_confirm);
		exitButton = (Button) view.findViewById(R.id.button_exit);
		messageView = (TextView) view.findViewById(R.id.text_view_message);
		
		return view;
	}

	@Override
	protected void initViews(View view) {
	}

	@Override
	protected void onPreCreateView(Bundle savedInstanceState) {
		super.onPreCreateView(savedInstanceState);
		
		// Assumes the host activity is MainActivity; any other host fails the cast.
		MainActivity activity = (MainActivity) getActivity();

		settings = activity.getAppSettings();
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			message = bundle.getString("message");
			userName = bundle.getString("name");
			password = bundle.getString("password");
			Util.logMessage("AccountActivationFragment", message);
			Util.logMessage("AccountActivationFragment", userName);
		}
	}
	
	@Override
    protected PairedFlagIntent createRequest(int index) {
        // The index argument is ignored, so every call builds the same request shape. The email is
        // read from the field at call time, the language defaults to 2 when unset, and the user id
        // and password come from the fragment arguments.
        PairedFlagIntent request = new PairedFlagIntent();
        request.setAction("AccountActivationFragment");

        request.setHighPart(140);
        request.putExtra("language", settings.getIntExtra("language", 2));
        request.putExtra("email", emailEdit.getText().toString());
        request.putExtra("user_id", userName);
        request.putExtra("password", password);
        
        return request;
    }

	@Override
	protected void bindListeners(View view) {
		
		// Prefills the email field with the "message" argument. This relies on createView having
		// already assigned the view fields.
		emailEdit.setText(message);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		
		MainActivity activity = (MainActivity) getActivity();
		
		switch (view.getId()) {
		case R.id.button_cancel:
		case R.id.button_exit:
			// Cancel and exit both leave the screen as a back press would.
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			break;
		
		case R.id.button_confirm:
			PairedFlagIntent request = getFirstRequest();
			// Passing this fragment as the listener routes the reply to onResponse below.
			activity.sendRequest(request, this);
			break;
		}
	}

	@Override
	public void onResponse(Response response) {
		
		// Status 0, 3 and 4 swap the form for the message. A missing status reads as 5 and, like any
		// other failure, leaves the form as it is.
		switch (response.getIntExtra("status", 5)) {
		case 3:
		case 4:
		case 0: // Request OK
			emailLayout.setVisibility(View.GONE);
        	messageLayout.setVisibility(View.VISIBLE);
        	
        	// The status is read again with the same default: 4 selects the send-error text, 3 the
        	// system-error text, and 0 the success text.
        	if (response.getIntExtra("status", 5) == 4) {
        		messageView.setText(R.string.account_activation_message_send_error);
        	} else if (response.getIntExtra("status", 5) == 3) {
        		messageView.setText(R.string.account_activation_message_system_error);
        	} else {
        		messageView.setText(R.string.account_activation_message_success);	
        	}
			break;
		default: // Request Failed
			break;
		}
		
	}
}
