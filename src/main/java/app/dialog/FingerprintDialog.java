/*
 * Runs a fingerprint prompt through RxFingerprint and reports the outcome to a
 * FingerprintListener. newInstance puts the mode, account id and key alias into arguments, and
 * onPreCreateView reads them back. Each onResume starts AES encryption in mode 0 or decryption in
 * mode 1. The result consumers share one retry counter: failures raise it, too many failures
 * report max retries, and success resets it and hands the encrypted or decrypted text to the
 * listener. Pausing dismisses the dialog, and dismissal drops the listener and disposes the
 * running subscription.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.fragment.BaseDialogFragment;
import app.model.PairedFlagIntent;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import com.mtramin.rxfingerprint.EncryptionMethod;
import com.mtramin.rxfingerprint.RxFingerprint;
import com.mtramin.rxfingerprint.RxFingerprintLogger;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import security.fingerprint.FingerprintDecryptionResult;
import security.fingerprint.FingerprintEncryptionResult;

public class FingerprintDialog extends BaseDialogFragment
        implements View.OnClickListener {
    public static final String TAG              = "o";
    private TextView          statusText;
    private TextView          titleText;
    /**
     * The live RxFingerprint subscription; onDismiss disposes it and sets it back to null.
     */
    private Disposable        subscription;
    /**
     * 0 selects encryption and 1 selects decryption in onResume; any other value is only logged.
     */
    private int               mode              = 0;
    private View              closeButton;
    private FingerprintListener listener;
    private String            accountId;
    private String            keyAlias;
    /**
     * Starts at 1, not 0, so the count passes 5 on the fifth failure; it is reset to 1 on success
     * and after max retries.
     */
    private int               retryCount        = 1;
    private boolean           authenticated     = false;

    /**
     * Decrypts with the AES key named by keyAlias and reports to the listener. A failed read
     * updates the retry count and prompt, and an authenticated read passes the decrypted text on
     * with accountId.
     */
    private void startDecryption() {
        subscription = RxFingerprint.decrypt(
            EncryptionMethod.AES,
            getActivity(),
            "ccba",
            keyAlias
            ).subscribe(new Consumer<FingerprintDecryptionResult>() {
                @Override
                public void accept(
                    FingerprintDecryptionResult fingerprintDecryptionResult) {
                    Util.logMessage(TAG,
                            "[decrypt] status: " + fingerprintDecryptionResult
                                    .getResult());
                    // Result values other than FAILED and AUTHENTICATED are only logged.
                    switch (fingerprintDecryptionResult.getResult()) {
                        case FAILED:
                            retryCount++;
                            // handleRetry runs before onRetry, so on the fifth failure the
                            // listener receives onMaxRetries and then onRetry.
                            handleRetry();
                            if (listener != null) {
                                listener.onRetry(FingerprintDialog.this);
                            }
                            break;
                        case AUTHENTICATED:
                            authenticated = true;
                            // A success clears the failures that came before it, so a later prompt
                            // starts counting at 1 again.
                            resetRetryCount();
                            if (listener != null) {
                                listener.onAuthenticated(
                                    FingerprintDialog.this,
                                    accountId,
                                    fingerprintDecryptionResult
                                            .getDecryptedText()
                                );
                            }
                            break;
                    }
                }
            }, new Consumer<Throwable>() {
                // Errors end the subscription; the listener receives only the error message, not
                // the Throwable.
                @Override public void accept(Throwable throwable) {
                    Util.logMessage(TAG, throwable
                            .getMessage());

                    // Both branches report the error the same way
                    if (RxFingerprint.keyInvalidated(throwable)) {
                        if (listener != null) {
                            listener.onError(FingerprintDialog.this, throwable
                                    .getMessage());
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(FingerprintDialog.this, throwable
                                    .getMessage());
                        }
                    }
                }
            }
            );
    }

    /**
     * Encrypts with the AES key named by keyAlias and mirrors startDecryption. On success it
     * passes the encrypted text, not a decrypted one, with accountId.
     */
    private void startEncryption() {
        subscription = RxFingerprint.encrypt(
            EncryptionMethod.AES,
            getActivity(),
            "ccba",
            keyAlias
            ).subscribe(new Consumer<FingerprintEncryptionResult>() {
                @Override
                public void accept(
                    FingerprintEncryptionResult fingerprintEncryptionResult) {
                    Util.logMessage(TAG,
                            "[encrypt] status: " + fingerprintEncryptionResult
                                    .getResult());
                    switch (fingerprintEncryptionResult.getResult()) {
                        case FAILED:
                            retryCount++;
                            handleRetry();
                            if (listener != null) {
                                listener.onRetry(FingerprintDialog.this);
                            }
                            break;
                        case AUTHENTICATED:
                            authenticated = true;
                            resetRetryCount();
                            if (listener != null) {
                                listener.onAuthenticated(
                                    FingerprintDialog.this,
                                    accountId,
                                    fingerprintEncryptionResult
                                            .getEncryptedText()
                                );
                            }
                            break;
                    }
                }
            }, new Consumer<Throwable>() {
                // Every encryption error goes to onError with the Throwable's message; there is no
                // key-invalidation check on this path.
                @Override public void accept(Throwable throwable) {
                    Util.logMessage(TAG, throwable
                            .getMessage());
                    if (listener != null) {
                        listener.onError(FingerprintDialog.this, throwable
                                .getMessage());
                    }
                }
            }
            );
    }

    /**
     * Synchronized on the dialog, so two calls cannot interleave. It reads retryCount after the
     * caller has already incremented it.
     */
    private synchronized void handleRetry() {
        Util.logTrace(TAG, "[handleRetry] Continue Count: " + retryCount);
        // Worked trace: the count starts at 1, and failures 1 to 4 raise it to 2 through 5, each
        // showing the retry title. Failure 5 raises it to 6, which is greater than 5, so max
        // retries is reported.
        if (retryCount > 5) {
            notifyMaxRetries();
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(getString(R.string.fingerprint_dialog_retry));
        }
    }

    private void notifyMaxRetries() {
        // The count is reset before the listener runs, so a new prompt started from onMaxRetries
        // begins at 1.
        resetRetryCount();
        if (listener != null) {
            listener.onMaxRetries(FingerprintDialog.this);
        }
    }

    /**
     * Arguments use keys "c", "a" and "b". onPreCreateView reads the same keys back, so they must
     * change together.
     */
    public static FingerprintDialog newInstance(int mode, String accountId,
    String keyAlias) {
        // Use this factory rather than the constructor, because onPreCreateView takes its mode,
        // account id and key alias only from these arguments.
        FingerprintDialog fragment = new FingerprintDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("c", mode);
        arguments.putString("a",
                accountId);
        arguments.putString("b",
                keyAlias);
        fragment.setArguments(arguments);

        return fragment;
    }

    private void resetRetryCount() {
        retryCount = 1;
    }

    @Override protected PairedFlagIntent createRequest(int eventCode) {
        return null;
    }

    @Override protected View createContentView(LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cms_dialog_fingerprint, container,
                false
        );

        titleText = (TextView) view.findViewById(R.id.text_view_title);
        statusText = (TextView) view.findViewById(R.id.text_view_status);
        closeButton = view.findViewById(R.id.button_close);

        return view;
    }

    @Override protected void bindListeners(View view) {

    }

    @Override protected void onPreCreateView(Bundle savedInstanceState) {
        super.onPreCreateView(savedInstanceState);

        // Without arguments the fields keep their defaults: mode 0, which means encryption, and
        // null account id and key alias.
        if (getArguments() != null) {
            mode = getArguments().getInt("c",
                    0
            );
            accountId = getArguments().getString("a");
            keyAlias = getArguments().getString("b");
        }
    }

    @Override protected void bindData(View view) {
        closeButton.setOnClickListener(this);

        // Not cancelable, so the dialog can be closed only by the close button, a result handled
        // by the listener, or the dismiss in onPause.
        setCancelable(false);

        // Sends RxFingerprint warnings to the trace log and errors to the message log; the
        // Throwable is not logged.
        RxFingerprint.registerLogger(new RxFingerprintLogger() {
            @Override public void warn(String s) {
                Util.logTrace(TAG, "[RxFingerprint]" + s);
            }

            @Override public void error(String s, Throwable throwable) {
                Util.logMessage(TAG, "[RxFingerprint] " + s);
            }
        }
        );
    }

    @Override public void onClick(View v) {
        if (R.id.button_close == v.getId()) {
            // listener must have been set through setListener before close is pressed; it is
            // notified before the dialog dismisses.
            listener.onClose(this);
            dismissAllowingStateLoss();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Clearing the listener here stops late results from reaching the caller after the dialog
        // is gone.
        listener = null;

        if (subscription != null) {
            // Disposing stops the fingerprint operation that onResume started.
            subscription.dispose();
            subscription = null;
        }
    }

    @Override public void onPause() {
        super.onPause();
        // Leaving the screen always dismisses the dialog, so a resumed activity never shows a
        // stale prompt.
        dismissAllowingStateLoss();
    }

    @Override public void onResume() {
        super.onResume();
        // Runs on every resume, so each time the dialog becomes visible the status text is set and
        // a new operation starts.
        switch (mode) {
            case 0:
                statusText.setText(R.string.fingerprint_dialog_msg);
                startEncryption();
                break;
            case 1:
                statusText.setText(R.string.fingerprint_dialog_login_msg);
                startDecryption();
                break;
            default:
                Util.logMessage(
                    TAG,
                    "[onSetView] Mode: [" + mode + "] ====ERROR=== Cannot Recognize"
                );
        }
    }

    /**
     * Set this before the dialog is shown; onDismiss clears it.
     */
    public void setListener(FingerprintListener listener) {
        this.listener = listener;

    }
    /**
     * Every callback receives this dialog, so the caller can dismiss it or tell several instances
     * apart.
     */
    public interface FingerprintListener {
        void onMaxRetries(DialogFragment fragment);

        void onClose(DialogFragment fragment);

        void onError(DialogFragment fragment, String message);

        void onRetry(DialogFragment fragment);

        void onAuthenticated(DialogFragment fragment, String accountId,
                String string);
    }
}
