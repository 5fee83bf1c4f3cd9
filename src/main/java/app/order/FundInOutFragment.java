/*
 * Shows a web page for moving funds, and loads that page only after a chain of three server
 * requests succeeds. The page can also upload an image taken with the camera or picked from the
 * gallery. bindListeners sets up the WebView and starts the chain: request 554 fills the rate
 * fields, and its success sends balance request 507, which stores per-currency amounts and a
 * converted total. That success sends request 556 with those amounts, and the token in its reply
 * is put into one of three URLs, picked by the actionType given to the constructor. Any error
 * reply or failed request stops the chain and opens page 62, while file picking keeps the page's
 * callback in filePathCallback until onActivityResult or a refused permission answers it.
 */
package app.order;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.valletro.cms.R;
import app.config.DateFormats;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core2.AbstractRequestCallback;
import app.model.PairedFlagIntent;
import app.model4.PlainIntentE;
import app.api.ExchangeRateResponse;
import q2.Request;
import app.api.BalanceResponse2;
import app.network.TokenResponse;

public class FundInOutFragment extends BaseTradingFragment {
    /**
     * Set in createView and used by bindListeners and the open methods, so those must run after
     * createView.
     */
    WebView webView;

    /**
     * Native amounts per currency from the balance reply; zeroed in bindListeners so a currency
     * missing from the reply is sent as 0 in request 556.
     */
    double hkd = 0;
    double cny =0;
    double usd = 0;
    /**
     * Converted sum of all balance rows, written by balanceCallback just before requestTransfer
     * reads it.
     */
    double total = 0;


    /**
     * Defaults until rateCallback overwrites each one from a row of the rate reply whose code
     * matches ignoring case; a code absent from the reply keeps its default.
     */
    double hkdRate=1;
    double cnyRate=1.2;
    double usdRate=7.8;

    /**
     * Pending callback of the web page's file chooser; at most one is held, and each must be
     * answered once, with URIs or with null to cancel, and then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fund_in_out, container, false);
        webView = (WebView) view.findViewById(R.id.web_view);
        return view;
    }

    @Override
    protected void initViews(@NonNull View view) {

    }

    /**
     * Turns a chooser result into the URI array for filePathCallback, which must be non-null here.
     * Any result other than RESULT_OK answers null, cancelling the pick. No intent means the
     * camera wrote to cameraImageUri; otherwise every clip item is taken, but a non-null data
     * string then replaces them with that single URI.
     */
    @TargetApi(21)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if(requestCode != 10000){
            return ;
        }

        Uri[] results = null;

            if(resultCode == Activity.RESULT_OK){
                if(data ==null){
                    // If there is not data, then we may have taken a photo
                    results = new Uri[]{cameraImageUri};
                } else {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            results[i] = clipData.getItemAt(i).getUri();
                        }
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

        // Answered and then cleared, so the callback is never answered twice.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;

    }



    private ValueCallback<Uri> uploadCallback ;

    Uri cameraImageUri;
    /**
     * Puts every camera app, each told to write to a fresh file, next to a gallery pick of JPEG
     * images in one chooser; the result comes back to onActivityResult under request code 10000.
     */
    private void launchCamera(){
        // The file goes in the public Downloads directory, named from the current time in
        // milliseconds so each launch gets a new name.
        File imageStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS)
                , "");

        // Create camera captured image file path and name
        File file = new File(
                imageStorageDir + File.separator + "img_"
                        + System.currentTimeMillis() + ".jpg");
        // Kept in a field because a camera result may return with no intent, and then this URI is
        // the only record of where the picture went.
        cameraImageUri = Uri.fromFile(file);

        // Camera capture image intent
        final Intent captureIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        List<Intent> intents = new ArrayList<>();

        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent per camera activity found, each carrying EXTRA_OUTPUT so the app
        // saves the full image to cameraImageUri.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            intents.add(intent);
        }
        Intent gallerySelectionIntent = new Intent();
        gallerySelectionIntent.setType("image/jpeg");
        gallerySelectionIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent chooserIntent = Intent.createChooser(gallerySelectionIntent, getString(R.string.cms_choose_an_action));
        // The camera intents are listed beside the gallery choice; when no camera app is found,
        // the chooser offers only the gallery.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()])); // add captureIntent here
        startActivityForResult(chooserIntent, 10000);

    }


    /**
     * Returns true only when both camera and external storage read are already granted; otherwise
     * it asks for just the missing ones under code 10001 and returns false, leaving
     * onRequestPermissionsResult to go on.
     */
    private boolean ensurePermissions(){

        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int permission2= ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);


        List<String> perms =new ArrayList<>();
        if(permission!= PackageManager.PERMISSION_GRANTED){
            perms.add(Manifest.permission.CAMERA);
        }
        if(permission2!= PackageManager.PERMISSION_GRANTED){
            perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if(!perms.isEmpty()){
            requestPermissions(perms.toArray(new String[perms.size()]), 10001);
            return false;
        }
        return true;

    }



    @Override
    protected void bindListeners(@NonNull View view) {
        // Reset so amounts from an earlier pass are not resent when a currency no longer appears
        // in the balance reply.
        hkd = 0;
        cny =0;
        usd = 0;

        webView.setWebChromeClient( new WebChromeClient(){

            @TargetApi(21)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A callback still pending is answered with null first, since each must be
                // answered once before being dropped.
                if(FundInOutFragment.this.filePathCallback!=null){
                    FundInOutFragment.this.filePathCallback.onReceiveValue(null);
                    FundInOutFragment.this.filePathCallback= null;
                }
                FundInOutFragment.this.filePathCallback = filePathCallback;
                    // Without permissions the chooser waits for onRequestPermissionsResult;
                    // returning true tells the WebView that this method has taken the request
                    // either way.
                    if(ensurePermissions()){
                        launchCamera();
                    }

                return true;
            }
        });
        WebSettings wSet = webView.getSettings();
        wSet.setJavaScriptEnabled(true);
        wSet.setDomStorageEnabled(true);

        wSet.setLoadWithOverviewMode(true);
        wSet.setUseWideViewPort(false);
        wSet.setAllowFileAccess(true);
        // Every page load goes to the network instead of the cache.
        wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Starts the request chain; no page is loaded until its last step succeeds.
        requestAccountInfo();

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);



            if(requestCode==10000){
                // Nothing to answer, for example when the pending pick was already cancelled.
                if (uploadCallback == null && filePathCallback == null) return;
                // Get the the photo
                Uri imgFileUri = null;
                // Used only by the uploadCallback branch: the camera URI when no intent came back,
                // else the intent's data string, or null.
                if ((intent == null)) {
                    imgFileUri = cameraImageUri;
                } else {
                    String dataString = intent.getDataString();
                    imgFileUri = dataString != null ? Uri.parse(dataString) : null;
                }

                if(filePathCallback!=null){
                    handleFileChooserResult( requestCode,  resultCode,  intent);

                } else if(uploadCallback != null){
                    uploadCallback.onReceiveValue(imgFileUri);
                    uploadCallback = null;

                }



            }else if(requestCode==10001){
                // A RESULT_OK under code 10001 opens the chooser.
                if(resultCode==Activity.RESULT_OK){
                    launchCamera();
                }

            }



    }

    /**
     * Handles the answer to ensurePermissions: goes on to the chooser when both permissions are
     * granted, otherwise cancels the page's pending pick with null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("in fragment on request","Permission callback called-------");
        // grantResults is empty when the request was interrupted; then nothing here runs and the
        // callback stays pending.
        if(requestCode==10001 && grantResults.length >0 ){ // camera
            // Both start as granted because ensurePermissions asks only for missing ones, so a
            // permission left out of the request was already granted; the loop overwrites the rest
            // with their real results.
            Map<String, Integer> perms = new HashMap<String, Integer>();
// Initial
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);
            if(perms.get(Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED &&
                    perms.get(Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED ){
                // The chooser opens after 500 ms, posted to the looper of the thread that runs
                // this callback.
                new Handler().postDelayed(() -> {
                   openCamera();
                }, 500);
            } else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }


    }

    private void openCamera(){
        launchCamera();
    }

    @Override
    protected PairedFlagIntent createRequest(int selection) {
        return null;
    }
    /**
     * Last step of the chain: takes the token from the 556 reply and loads the page chosen by
     * actionType.
     */
    private AbstractRequestCallback submitCallback = new AbstractRequestCallback() {
        private void handleResponse(TokenResponse response, MainActivity activity) {
            // An error reply shows its message and opens page 62 instead of a web page; the other
            // two callbacks act the same way.
            if (response.hasError()) {
                showError(response.getErrorMessage(), response.getErrorCode());
                activity.openPage(62);
                return;
            }
            // 523 opens the EDDA page, 525 the fund trading page, anything else the dashboard
            switch (actionType){

                case 523:
                    openEddaHome(response.getToken());
                    break;
                case 525:
                    openFundTrading(response.getToken());
                    break;
                default:
                    openDashboard(response.getToken());

            }



        }

        @Override
        public void onSuccess(Request request, final Object result) {
            // Returns quietly once the fragment is detached, so a late reply does nothing.
            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }

            // A reply of any other type is ignored, and the chain stops there.
            if(result instanceof TokenResponse){

                final TokenResponse response = (TokenResponse) result;
                // Handled on the UI thread, since it goes on to touch the WebView.
                activity.runOnUiThread(() -> handleResponse(response, activity));
            }

        }

        @Override
        public void handleError(Request request, Exception exception) {
            handleRequestError(exception);
        }
    };


    /**
     * Middle step of the chain: reads the 507 balance rows, then sends requestTransfer.
     */
    private AbstractRequestCallback balanceCallback = new AbstractRequestCallback() {
        private void handleResponse(BalanceResponse2 response, MainActivity activity, Object result) {
            if (response.hasError()) {
                showError(response.getErrorMessage(), response.getErrorCode());
                activity.openPage(62);
                return;
            }
            // The same object as response, cast again from result.
            BalanceResponse2 response2 = (BalanceResponse2) result;

            // Local sum that hides the field until the loop ends; for example, rows USD 100 at
            // rate 7.8 and HKD 50 at rate 1 give 100*7.8 + 50*1 = 830.
            double total = 0;

            int size = response2.getSize();
            for(int i =0; i < size; i++){
                response2.moveToRow(i);



                total += response2.getAmount() * response2.getExchangeRate();
                // Only USD, CNY and HKD are kept per currency, matched case-sensitively, yet every
                // row adds to total; if a currency repeats, the last row's amount is the one kept.
                switch(response2.getCurrency()){
                    case "USD":
                        usd = response2.getAmount();
                        break;
                    case "CNY":
                        cny = response2.getAmount();
                        break;
                    case "HKD":
                        hkd = response2.getAmount();
                        break;
                    default:
                        break;
                }






            }
            FundInOutFragment.this.total = total ;
            // Called after the loop so request 556 carries the final amounts.
            requestTransfer();



        }

        @Override
        public void onSuccess(Request request, Object result) {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }

            if ( result instanceof BalanceResponse2) {
                final BalanceResponse2 response = (BalanceResponse2) result;
                activity.runOnUiThread(() -> handleResponse(response, activity, result));
            }


        }

        @Override
        public void handleError(Request request, Exception exception) {
            handleRequestError(exception);
        }
    };


    /**
     * First step of the chain: copies rates from the 554 reply into the rate fields, then sends
     * requestBalances.
     */
    private AbstractRequestCallback rateCallback = new AbstractRequestCallback() {
        private void handleResponse(ExchangeRateResponse response, MainActivity activity) {
            if (response.hasError()) {
                showError(response.getErrorMessage(), response.getErrorCode());
                activity.openPage(62);
                return;
            }
            int size = response.getSize();
            for(int i =0; i< size; i++){
                response.moveToRow(i);
                if(response.getCurrencyCode().equalsIgnoreCase("HKD")){

                    hkdRate = response.getExchangeRate();
                }
                if(response.getCurrencyCode().equalsIgnoreCase("CNY")){
                    cnyRate = response.getExchangeRate();
                }
                if(response.getCurrencyCode().equalsIgnoreCase("USD")){
                    usdRate = response.getExchangeRate();
                }
            }

            // Sent after the loop whether or not any known code was found.
            requestBalances();



        }

        @Override
        public void onSuccess(Request request, Object result) {
            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }

            if (result instanceof ExchangeRateResponse) {
                final ExchangeRateResponse response = (ExchangeRateResponse) result;
                activity.runOnUiThread(() -> handleResponse(response, activity));
            }

        }



        @Override
        public void handleError(Request request, Exception exception) {
            handleRequestError(exception);
        }
    };

    /**
     * A failed request of the chain ends it as an error reply does: the message (which also hides
     * the loading dialog), then page 62.
     */
    private void handleRequestError(Exception exception) {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showMessage(exception.getMessage(), "");
            activity.runOnUiThread(() -> activity.openPage(62));
        }
    }

    /**
     * With no account data in intentData the flow ends silently, before any dialog appears. The
     * loading dialog is shown only if none is up already, and the open methods hide it.
     */
    private void requestAccountInfo() {

        PlainIntentE data = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (data == null) {
            return;
        }
        if(!((MainActivity)getActivity()).isDialogShowing()){
            ((MainActivity)getActivity()).showLoadingDialog();
        }

        Request request = super.getApiClient().createRequest(rateCallback);
        // The language extra indexes LANGUAGE_CODES, so it must lie within that array; the open
        // methods map the same value to a locale.
        request.setParameter(2, DateFormats.LANGUAGE_CODES[intentData.getIntExtra("language", 0)]);
        request.setParameter(54, data.getStringExtra("aa6"));
        super.sendRequestWithCheck((short) 554, request, false);

    }

    /**
     * Reads the account extra again, since each step of the chain builds its request anew;
     * parameter 638 gets a fixed value only in this request.
     */
    private void requestBalances(){
        PlainIntentE data = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (data == null) {
            return;
        }


        Request request = super.getApiClient().createRequest(balanceCallback);
        request.setParameter(0, data.getStringExtra("aa0"));
        request.setParameter(2, DateFormats.LANGUAGE_CODES[intentData.getIntExtra("language", 0)]);
        request.setParameter(638, "NPROnly");
        request.setParameter(54, data.getStringExtra("aa6"));
        super.sendRequestWithCheck((short) 507, request, false);




    }

    /**
     * Sends the amounts gathered by balanceCallback as strings from String.valueOf, e.g. USD 100
     * as "100.0" and the total 830 as "830.0"; the reply goes to submitCallback.
     */
    private void requestTransfer(){
        PlainIntentE data = (PlainIntentE) intentData.getParcelableExtra("aa01");
        if (data == null) {
            return;
        }

        Request request = super.getApiClient().createRequest(submitCallback);

        request.setParameter(0, data.getStringExtra("aa0"));
        request.setParameter(2, DateFormats.LANGUAGE_CODES[intentData.getIntExtra("language", 0)]);

        request.setParameter(641, String.valueOf(hkd));
        request.setParameter(642, String.valueOf(usd));
        request.setParameter(643, String.valueOf(cny));
        request.setParameter(644, String.valueOf(total));

        request.setParameter(54, data.getStringExtra("aa6"));
        super.sendRequestWithCheck((short) 556, request, false);


    }
    /**
     * Hides the loading dialog, then builds and loads the EDDA page URL. Language extra 0, 1 and 2
     * map to en_US, zh_CN and zh_TW, and any other value leaves the locale empty. The token is
     * URL-encoded as UTF-8 so characters such as + or & cannot break the query.
     */
    public void openEddaHome(String token) {
        if(((MainActivity)getActivity()).isDialogShowing()){
            ((MainActivity)getActivity()).hideLoadingDialog();
        }

        try {
            String lang;
            int lan = intentData.getIntExtra("language", 0);
            switch (lan) {
                case 0:
                    lang = "en_US";
                    break;
                case 1:
                    lang = "zh_CN";
                    break;
                case 2:
                    lang = "zh_TW";
                    break;
                default:
                    lang = "";
                    break;
            }
            String url ="https://client.brokerage.example/fundio/#/eddaHome?locale="+ lang + "&mode=app&token="+ URLEncoder.encode(token, "UTF-8");
            // Only the part before &token= is logged, which keeps the token out of the log; the
            // literal always holds that marker, so indexOf never returns -1.
            Util.logMessage(TAG, url.substring(0, url.indexOf("&token=")));
            webView.loadUrl(url);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as openEddaHome, with the fund trading page path.
     */
    public void openFundTrading(String token) {
        if(((MainActivity)getActivity()).isDialogShowing()){
            ((MainActivity)getActivity()).hideLoadingDialog();
        }

        try {
            String lang;
            int lan = intentData.getIntExtra("language", 0);
            switch (lan) {
                case 0:
                    lang = "en_US";
                    break;
                case 1:
                    lang = "zh_CN";
                    break;
                case 2:
                    lang = "zh_TW";
                    break;
                default:
                    lang = "";
                    break;
            }
            String url ="https://client.brokerage.example/fund-trading/#/crpq?locale="+ lang + "&mode=app&token="+ URLEncoder.encode(token, "UTF-8");
            Util.logMessage(TAG, url.substring(0, url.indexOf("&token=")));
            webView.loadUrl(url);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as openEddaHome, with the dashboard path; used for every actionType except 523
     * and 525.
     */
    public void openDashboard(String token) {
        if(((MainActivity)getActivity()).isDialogShowing()){
            ((MainActivity)getActivity()).hideLoadingDialog();
        }

        try {
            String lang;
            int lan = intentData.getIntExtra("language", 0);
            switch (lan) {
                case 0:
                    lang = "en_US";
                    break;
                case 1:
                    lang = "zh_CN";
                    break;
                case 2:
                    lang = "zh_TW";
                    break;
                default:
                    lang = "";
                    break;
            }
            String url ="https://client.brokerage.example/fundio/#/Dashboard?locale="+ lang + "&mode=app&token="+ URLEncoder.encode(token, "UTF-8");
            Util.logMessage(TAG, url.substring(0, url.indexOf("&token=")));
            webView.loadUrl(url);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the page opened after request 556; the no-argument constructor leaves it at 0, which
     * leads to the dashboard.
     */
    private int actionType;

    public FundInOutFragment (){

    }
    /**
     * Sets actionType, e.g. 523 for the EDDA page or 525 for fund trading.
     */
    public FundInOutFragment ( int action){
        this.actionType = action;
    }
}
