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
	public static void showTradeBubble(Context context, View view, int code, boolean isDefaultMarketPosition)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		BubbleLayout bubbleLayout = (BubbleLayout) layoutInflater.inflate(R.layout.view_item_watch_list_buy_sell_bubble_pop_up, null);
		PopupWindow popupWindow = b_2.a(context, bubbleLayout);
		TextView buyTextView = (TextView) bubbleLayout.findViewById(R.ViewIds.text_view_bubble_pop_up_buy);
		TextView sellTextView = (TextView) bubbleLayout.findViewById(R.ViewIds.text_view_bubble_pop_up_sell);
		view.setBackgroundResource(IconIds.drawableSetAn[themeIndex]);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				resetBackground(view);
			}
		});
		View.OnClickListener tradeClickListener = clickedView -> onTradeBubbleClick(isDefaultMarketPosition, code, context, popupWindow, clickedView);
		buyTextView.setOnClickListener(tradeClickListener);
		sellTextView.setOnClickListener(tradeClickListener);
		int width = (int) context.getResources().getDimension(R.dimen.trading_bubble_pop_item_width);
		int height = (int) context.getResources().getDimension(R.dimen.trading_bubble_pop_item_height);

		int[] location = new int[2];
		view.getLocationInWindow(location);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, view.getMeasuredWidth() / 2 - width / 2, location[1] - height);
	}

	public static void showWatchBubble(Context context, View view, String code)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		BubbleLayout bubbleLayout = (BubbleLayout) layoutInflater.inflate(R.layout.view_item_watch_list_buy_sell_bubble_pop_up, null);
		PopupWindow popupWindow = b_2.a(context, bubbleLayout);
		TextView buyTextView = (TextView) bubbleLayout.findViewById(R.ViewIds.text_view_bubble_pop_up_buy);
		TextView sellTextView = (TextView) bubbleLayout.findViewById(R.ViewIds.text_view_bubble_pop_up_sell);

		view.setBackgroundResource(IconIds.drawableSetAn[themeIndex]);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				if (view != null)
					resetBackground(view);
			}
		});
		View.OnClickListener watchListBubbleClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("market_position", 5);
				bundle.putString("code", code);
				bundle.putBoolean("is_buy", clickedView.getId() == R.ViewIds.text_view_bubble_pop_up_buy);
				((MainActivity) context).executeCommand(503, bundle);
				popupWindow.dismiss();
			}
		};
		buyTextView.setOnClickListener(watchListBubbleClickListener);
		sellTextView.setOnClickListener(watchListBubbleClickListener);
		int width = (int) context.getResources().getDimension(R.dimen.trading_bubble_pop_item_width);
		int height = (int) context.getResources().getDimension(R.dimen.trading_bubble_pop_item_height);

		int[] location = new int[2];
		view.getLocationInWindow(location);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, view.getMeasuredWidth() / 2 - width / 2, location[1] - height);
	}

	public static void showInfoBubble(Context context, View view)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		BubbleLayout bubbleLayout = (BubbleLayout) layoutInflater.inflate(R.layout.view_item_watch_list_info_bubble_pop_up, null);
		PopupWindow popupWindow = b_2.a(context, bubbleLayout);
		int width = (int) context.getResources().getDimension(R.dimen.cms_watch_list_info_bubble_pop_width);

		int[] location = new int[2];
		view.getLocationInWindow(location);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - width - 20, location[1] + view.getHeight());
	}

	public static void showHkidrConsent(FragmentManager fragmentManager)
	{
		DisclaimerDialog3 dialog = new DisclaimerDialog3();
		dialog.show2(fragmentManager, "HKIDRConsentDialog");
	}

	public static boolean checkTradeLimit(boolean isBuy, String typedShare, String code)
	{
		if (SpreadManager.getInstance().isLoaded())
		{
			return SpreadManager.getInstance().isPriceValid(isBuy, code, Double.parseDouble(typedShare.replace(",", "")));
		}
		return true;
	}


	public static void sendLoginRequest(MainActivity activity, SearchHistoryIntent settings)
	{
		Intent account = (PlainIntentE) settings.getParcelableExtra("aa01");
		if (account != null)
		{
			PairedFlagIntent request = new PairedFlagIntent();
			request.setParts(416, 0);
			request.putExtra("language", settings.getIntExtra("language", 0));
			request.putExtra("user_id", account.getStringExtra("aa9"));
			request.putExtra("password", md5Hex(new String(account.getStringExtra("aa10")).trim()));
			activity.sendRequest(request, activity);
		}
	}

	private static void onTradeBubbleClick(boolean isDefaultMarketPosition, int code, Context context, PopupWindow popupWindow, View view)
	{
		Bundle bundle = new Bundle();
		int marketPosition = 0;
		if (!isDefaultMarketPosition) {
			marketPosition = getMarketType(String.format("%06d", Math.abs(code))) == AppUrls.MarketCode.SHA ? 1 : 0;
			marketPosition = getMarketType(String.format("%06d", Math.abs(code))) == AppUrls.MarketCode.SHB ? 2 : marketPosition;
			marketPosition = getMarketType(String.format("%06d", Math.abs(code))) == AppUrls.MarketCode.SZA ? 3 : marketPosition;
			marketPosition = getMarketType(String.format("%06d", Math.abs(code))) == AppUrls.MarketCode.SZB ? 4 : marketPosition;
		}
		bundle.putInt("market_position", marketPosition);
		bundle.putInt("code", code);
		bundle.putBoolean("is_buy", view.getId() == R.ViewIds.text_view_bubble_pop_up_buy);
		((MainActivity) context).executeCommand(503, bundle);
		popupWindow.dismiss();
	}

	public static void showConfirmDialogWithListener(FragmentManager fragmentManager, String title, String content, ConfirmDialog.ConfirmListener listener)
	{
		ConfirmDialog confirmDialog = new ConfirmDialog();
		confirmDialog.setTextsAndHideCancel(title, "", content, true);
		confirmDialog.setListener(listener);
		confirmDialog.show2(fragmentManager, "ConfirmDialog");
	}

	public static void showConfirmDialogWithCallback(FragmentManager fragmentManager, String title, String alt, String content, ConfirmDialog.ConfirmListener listener)
	{
		ConfirmDialog confirmDialog = new ConfirmDialog();
		confirmDialog.setTexts(title, alt, content);
		confirmDialog.setListener(listener);
		confirmDialog.show2(fragmentManager, "ConfirmDialog");
	}

	public static void showPlaceOrderReminder(FragmentManager fragmentManager)
	{
		ReminderDialog reminderDialog = new ReminderDialog();
		reminderDialog.show2(fragmentManager, "PlaceOrderReminderDialog");
	}

	public static void showPopupMessage(FragmentManager fragmentManager, String title, String listName)
	{
		MessageDialog messageDialog = new MessageDialog();
		messageDialog.setContent(title, listName);
		messageDialog.show2(fragmentManager, "PopupMessageDialog");
	}




	public static void showDisclaimerDialog(FragmentManager fragmentManager)
	{
		DisclaimerDialog dialog = new DisclaimerDialog();
		dialog.show2(fragmentManager, "DisclaimerAgreementDialog");
	}

	public static void showLoginDisclaimer(MainActivity activity, SearchHistoryIntent settings, FragmentManager fragmentManager)
	{
		if (settings.getBooleanExtra("skip_login_disclaimer", false))
		{
			activity.proceedAfterDisclaimer();
		}
		else
		{
			showDisclaimerDialog(fragmentManager);
		}
	}}
