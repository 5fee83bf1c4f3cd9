package com.valletro.mwinner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import app.model4.PlainIntentE;
import app.flags.Flags;
import app.core2.AesHexCipher;
import app.model3.DataRecord;
import app.model3.ProductInfo;
import app.dialog.CmsResultDialogFragment;
import app.dialog.ConfirmDialog;
import app.dialog.DisclaimerDialog;
import app.dialog.DisclaimerDialog2;
import app.dialog.DisclaimerDialog3;
import app.dialog.MessageDialog;
import app.dialog.ReminderDialog;
import app.model.PairedFlagIntent;
import app.model.MarketStatusIntent;
import app.data.SearchHistoryIntent;
import app.spread.SpreadManager;
import app.theme.ResourceIdSets;
import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.util.ParseUtils;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenizerFactory;
import com.daasuu.bl.BubbleLayout;
import com.daasuu.bl.b_2;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import okio.BufferedSource;
import org.apache.http.HttpHost;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// The rest of class Util: members that wait for MainActivity and the theme styles (issue 3),
// the dialogs (issues 8-13), SpreadManager (issue 7) and BubbleLayout (issue 4).
public class Util
{

	public static void openChartUrl(MainActivity activity, int languageIndex, String code, String url)
	{
		if (activity == null)
			return;

		String urlTag;
		if (url.startsWith(AppUrls.analysisChartsUrl))
			urlTag = "_moneyflow";
		else if (url.startsWith(AppUrls.miniChartUrl))
			urlTag = "_minichart";
		else
			urlTag = null;

		if (ParseUtils.isEmptyString(urlTag))
			return;

		activity.trackScreen(activity.getScreenName(activity.getCurrentScreen(), languageIndex) + code + urlTag);
	}

	public static Dialog buildStyledMessageDialog(Context context, String title, String msg,
	                                              int styledHintResource, int gravity, View.OnClickListener onClickListener)
	{

		Dialog dialog = new Dialog(context, R.style.AddPortfolioDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.popup_styled_message_box, null);

		View positiveButton = contentView.findViewById(R.ViewIds.button_popup_confirm);
		if (positiveButton != null) positiveButton.setOnClickListener(onClickListener);
		View negativeButton = contentView.findViewById(R.ViewIds.button_popup_cancel);
		if (negativeButton != null) negativeButton.setOnClickListener(onClickListener);

		TextView titleTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_title);
		if (titleTextView != null)
		{
			if (title != null)
			{
				titleTextView.setText(title);
			}
			else
			{
				titleTextView.setVisibility(View.GONE);
			}
		}

		TextView messageTextView = (TextView) contentView.findViewById(R.ViewIds.text_view_message);
		if (messageTextView != null)
		{
			if (msg != null)
			{
				messageTextView.setVisibility(View.VISIBLE);
				messageTextView.setMaxLines(Integer.MAX_VALUE);
				messageTextView.setText(msg);
				messageTextView.setGravity(gravity);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
				layoutParams.leftMargin = layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, contentView.getResources().getDisplayMetrics());
				messageTextView.setLayoutParams(layoutParams);
				if (styledHintResource != 0)
					messageTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, styledHintResource);
			}
			else
			{
				messageTextView.setVisibility(View.GONE);
			}
		}

		dialog.setContentView(contentView);
		return dialog;
	}}
