/*
 * Static helpers for the rest of the app: network checks and HTTP fetches, market-code
 * classification, number and price text formatting, XML settings files, theme-aware colours and
 * dialogs, and the buy/sell bubble that opens the trading page. Most formatting methods are thin
 * wrappers that choose a digit count and then end in formatNumber or formatNumberCore. The count
 * is either a fixed argument or comes from the value's size through getMagnitudeDigits,
 * getAmountDigits or getPriceSmallDigits. The static fields timeOffset, signMultiplier and
 * themeIndex are shared state read by many methods, so changing one changes clock reads, up/down
 * colouring or every theme-indexed resource lookup at once. XML settings move in one order:
 * setXmlNode builds or edits a document under a single root element, saveXmlFile writes it into
 * the CMS folder on external storage, and loadXmlFile reads it back through parseXml.
 */
package com.valletro.mwinner;

import com.daasuu.bl.BubbleLayout;
import com.daasuu.bl.BubblePopupHelper;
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
import app.model3.DataRecord;
import app.model3.ProductInfo;
import app.model4.PlainIntentE;
import app.flags.Flags;
import app.core2.AesHexCipher;
import app.model.PairedFlagIntent;
import app.model.MarketStatusIntent;
import app.data.SearchHistoryIntent;
import app.theme.ResourceIdSets;
import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.util.ParseUtils;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenizerFactory;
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
import app.config.NetUtil;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import app.dialog.CmsResultDialogFragment;
import app.dialog.DisclaimerDialog2;
import app.dialog.ConfirmDialog;
import app.dialog.DisclaimerDialog;
import app.dialog.DisclaimerDialog3;
import app.dialog.ReminderDialog;
import app.dialog.MessageDialog;
import app.spread.SpreadManager;



@SuppressWarnings("deprecation")
public class Util
{
	/**
	 * Milliseconds added to the device clock by currentTimeWithOffset; zero leaves the device time
	 * as it is.
	 */
	public static long timeOffset = 0;
	/**
	 * Factor applied to a change value before its sign picks the colour in setChangeColor and
	 * setColorFromText. With 1 a rise uses the up colour; with -1 the up and down colours trade
	 * places, e.g. +0.5 becomes -0.5 and is shown in the down colour.
	 */
	public static int signMultiplier = 1;
	/**
	 * Index into the per-theme arrays in ResourceIdSets and IconIds and the source of the chart
	 * style number; it must stay below the length of those arrays or the lookups throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int themeIndex = 0;
	public static int fontSize = 2;

	public static boolean enabled;

	/**
	 * Evaluated once when the class loads; saveXmlFile, loadXmlFile and deleteCacheFile all
	 * resolve their file names inside this folder.
	 */
	private static final String cmsRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CMS";

	/**
	 * Content type of the JSON body that sendHttpRequest posts when it is given a username and
	 * password pair.
	 */
	public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

	// Logging hooks; intentionally empty.
	public static void logMessage(String tag, String msg)
	{
	}

	/**
	 * Like logMessage, this hook and the others up to logExceptionWithTag have empty bodies, so
	 * every call through them, including logException from catch blocks, leaves no trace.
	 */
	public static void logWarning(String tag, String msg)
	{
	}

	public static void logInfo(String tag, String msg)
	{
	}

	public static void logTrace(String tag, String msg)
	{
	}

	public static void logException(Exception e)
	{
	}

	public static void logExceptionWithTag(String tag, String msg, Exception e)
	{
	}

	/**
	 * Answers true as soon as any network the platform reports is in the CONNECTED state, not only
	 * the active one; a missing connectivity service or a null list both give false.
	 */
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null)
			return false;

		NetworkInfo[] infos = cm.getAllNetworkInfo();

		if (infos != null)
		{
			for (int i = 0; i < infos.length; i++)
			{
				if (infos[i].getState() == NetworkInfo.State.CONNECTED)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Yields "wifi" when the active network is Wi-Fi, otherwise the extra info the platform
	 * attaches to that network. It gives an empty string when there is no active network, when
	 * that extra info is null, or when any step throws.
	 */
	public static String getNetworkType(Context context)
	{
		String strNetworkType = "";
		try
		{
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();// 添加WiFi网络类型
			if (null != networkInfo)
			{
				strNetworkType = networkInfo.getTypeName().toLowerCase().equals("wifi") ? "wifi" : networkInfo.getExtraInfo();
				if (null == strNetworkType)
				{
					strNetworkType = "";
				}
			}
		}
		catch (Exception e)
		{
		}
		return strNetworkType;
	}

	/**
	 * Device time in milliseconds shifted by timeOffset, e.g. a timeOffset of -2000 gives a time
	 * two seconds behind the device clock.
	 */
	public static long currentTimeWithOffset()
	{
		return System.currentTimeMillis() + timeOffset;
	}

	/**
	 * Blocking GET that returns the response body as text, so it must run off the main thread.
	 * Errors are not caught: connection failures and timeouts surface as IOException, and
	 * BasicResponseHandler throws for any status of 300 or above.
	 */
	public static String httpGetString(Context context, String url) throws IOException
	{
		logMessage("Util", url);

		boolean isProxy = false;
		String proxyHost = null;
		int proxyPort = -1;
		// Anything but Wi-Fi enables the proxy path, including the empty string returned when
		// there is no network. The proxy is applied below only if the system reports a non-empty
		// default host, and a negative default port becomes 80.
		if (!getNetworkType(context).equals("wifi"))
		{
			isProxy = true;
			proxyHost = android.net.Proxy.getDefaultHost();
			proxyPort = android.net.Proxy.getDefaultPort();
			if (proxyPort < 0)
			{
				proxyPort = 80;
			}
		}

		HttpParams params = new BasicHttpParams();
		// Only the socket read timeout is set, so 25 seconds without data while reading fails the
		// call; no connect timeout is configured here.
		HttpConnectionParams.setSoTimeout(params, 25 * 1000);

		AbstractHttpClient httpclient = new DefaultHttpClient(params);

		if (isProxy && proxyHost != null && proxyHost.length() > 0)
		{
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		// the data host setting sends the request to this machine (NetUtil.DATA_HOST)
		HttpGet get = new HttpGet(NetUtil.localUrl(url));
		// The request goes to the URL rewritten by NetUtil.localUrl; when NetUtil reports a
		// forwarded host for the original URL, that host is sent in X-Forwarded-Host.
		if (NetUtil.forwardedHost(url) != null)
		{
			get.setHeader("X-Forwarded-Host", NetUtil.forwardedHost(url));
		}
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		return httpclient.execute(get, responseHandler);
	}

	/**
	 * A plain GET through sendHttpRequest with no credentials; the callback runs on OkHttp's
	 * threads, not the caller's.
	 */
	public static void httpGetAsync(String url, Callback callback)
	{
		sendHttpRequest(url, null, callback);
	}

	/**
	 * Enqueues the request on OkHttp's threads and returns at once; results arrive in callback. A
	 * null credentials array gives a plain GET. A first element equal to "Authorization" in any
	 * case adds that header with the second element as its value; any other pair is posted as the
	 * JSON body with username and password. A non-null array needs at least two elements. If
	 * building the request throws, the exception goes only to the empty logException and callback
	 * is never invoked.
	 */
	public static void sendHttpRequest(String url, String[] credentials, Callback callback)
	{
		try
		{
			// Both clients use a 10-second connect timeout; when Flags.DEBUG is set, the client
			// also accepts any host name during the TLS handshake.
			OkHttpClient client = Flags.DEBUG
					? new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).hostnameVerifier(new HostnameVerifier()
					{
						@Override
						public boolean verify(String hostname, SSLSession session)
						{
							return true;
						}
					}).build()
					: new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).build();
			// the data host setting sends the request to this machine (NetUtil.DATA_HOST)
			Request.Builder builder = new Request.Builder().get().url(NetUtil.localUrl(url));
			if (NetUtil.forwardedHost(url) != null)
			{
				builder.header("X-Forwarded-Host", NetUtil.forwardedHost(url));
			}
			if (credentials != null)
			{
				if (credentials[0].equalsIgnoreCase("Authorization"))
				{
					builder = builder.get().addHeader(credentials[0], credentials[1]);
				}
				else
				{
					JSONObject body = new JSONObject();
					body.put("username", credentials[0]);
					body.put("password", credentials[1]);
					builder = builder.post(RequestBody.create(jsonMediaType, body.toString()));
				}
			}
			client.newCall(builder.build()).enqueue(callback);
		}
		catch (Exception e)
		{
			logException(e);
		}
	}

	/**
	 * Returns the whole body as UTF-8 text, or an empty string if anything fails, including a
	 * response with no body. request(Long.MAX_VALUE) pulls the entire body into the source's
	 * buffer. Reading from a clone leaves that buffer intact, so the body can still be read
	 * afterwards.
	 */
	public static String readResponseBody(Response response)
	{
		String body;
		try
		{
			BufferedSource source = response.body().source();
			source.request(Long.MAX_VALUE);
			body = source.getBuffer().clone().readString(Charset.forName("UTF-8"));
		}
		catch (Exception e)
		{
			logException(e);
			body = "";
		}
		return body;
	}

	/**
	 * The hosts in AppUrls are stored encrypted and their key is not part of this program: the
	 * text is returned as it is, so they stay hidden. The requests reach the data host through the
	 * data.host setting (NetUtil.DATA_HOST).
	 */
	public static String decrypt(String text)
	{
		return text;
	}

	/**
	 * Returns the hex text produced by AesHexCipher.encryptAes, or an empty string when that call
	 * throws; callers should treat an empty result as a failure.
	 */
	public static String encryptText(String text)
	{
		String encrypted;
		try
		{
			encrypted = AesHexCipher.encryptAes("YOUR_ENCRYPTION_KEY", text);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			encrypted = "";
		}
		return encrypted;
	}

	/**
	 * Classifies a stock code by shape. Blank or null gives NA, and any text that is not a plain
	 * decimal number gives US. Numbers go by their length in characters, sign and point included:
	 * under six is HK, exactly six goes by the first digit, longer is NA. Examples: "AAPL" is US,
	 * "700" and "-1234" are HK, "600000" is SHA, "900901" SHB, "100100" SZA, "200200" SZB.
	 */
	public static AppUrls.MarketCode getMarketType(String code) {
		if (code == null || code.trim().equals(""))
			return AppUrls.MarketCode.NA;

		code = code.trim();

		if (!code.matches("-?\\d+(\\.\\d+)?")) // not numeric
			return AppUrls.MarketCode.US;

		try
		{
			Double.parseDouble(code);

			if (code.length() < 6)
				return AppUrls.MarketCode.HK;
			else if (code.length() == 6) {
				if (code.startsWith("6") || code.startsWith("5")) {
					return AppUrls.MarketCode.SHA;
				}
				else if (code.startsWith("9")) {
					return AppUrls.MarketCode.SHB;
				}
				else if (code.startsWith("1")) {
					return AppUrls.MarketCode.SZA;
				}
				else if (code.startsWith("2")) {
					return AppUrls.MarketCode.SZB;
				}
				// A six-digit code whose first digit is none of 5, 6, 9, 1 or 2, such as "000001",
				// lands here as SZA.
				return AppUrls.MarketCode.SZA;
			} else {
				return AppUrls.MarketCode.NA;
			}
		}
		catch (Exception e)
		{
		}
		return AppUrls.MarketCode.NA;
	}

	/**
	 * True only for a non-null intent whose "exchange" extra exists and is not "hk" in any case;
	 * an intent without that extra counts as Hong Kong.
	 */
	public static boolean isNonHkExchange(MarketStatusIntent intent)
	{
		return intent != null && intent.getStringExtra("exchange") != null
				&& !intent.getStringExtra("exchange").equalsIgnoreCase("hk");
	}

	/**
	 * With a dot, the code counts as non-HK unless it contains "HK" case-sensitively, so "0700.HK"
	 * is false and "AAPL.US" true. Without a dot, six or more characters after trimming or a
	 * leading minus make it non-HK, so "00700" is false and "600000" true; null is false.
	 */
	@Deprecated
	public static boolean isNotHkCode(String code)
	{
		if (code != null && code.contains("."))
		{
			return !code.contains("HK");
		}
		else
		{
			return (code != null && (code.trim().length() >= 6 || code.startsWith("-")));
		}
	}

	/**
	 * Valid indexes run from 0 to 99999 inclusive; anything outside, e.g. -1 or 100000, is
	 * reported invalid.
	 */
	public static boolean isInvalidIndex(int index)
	{
		return (index < 0 || index >= 100000);
	}

	/**
	 * True only for 73, 75, 76, 77, 78, 80, 106 and 107; every other value, including 74 and 79
	 * between them, is false.
	 */
	public static boolean isMarketSpecificCode(int code)
	{
		switch (code)
		{
			case 73:
				return true;
			case 75:
				return true;
			case 76:
				return true;
			case 77:
				return true;
			case 78:
				return true;
			case 80:
				return true;
			case 106:
				return true;
			case 107:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Compares the JVM os.name property with exactly "qnx"; a null property or any other spelling
	 * or case gives false.
	 */
	public static boolean isQnxOs()
	{
		if ("qnx".equals(System.getProperty("os.name")))
			return true;

		return false;
	}

	/**
	 * Same grouping as getSourceTag below: "86" to "90" give "AAMM", the listed ids give "dzh",
	 * and all others, null included, give "AAFN". "22" is absent from the dzh list in both, and
	 * the two lists have to be kept in step when one changes.
	 */
	public static String getDataSource(String marketId)
	{
		if ("86".equals(marketId) || "88".equals(marketId) || "87".equals(marketId) || "89".equals(marketId) || "90".equals(marketId))
		{
			return "AAMM";
		}
		if ("all".equals(marketId) || "2".equals(marketId) || "3".equals(marketId) || "ind".equals(marketId) || "16".equals(marketId)
				|| "17".equals(marketId) || "18".equals(marketId) || "19".equals(marketId) || "20".equals(marketId) || "21".equals(marketId)
				|| "23".equals(marketId) || "24".equals(marketId) || "25".equals(marketId) || "26".equals(marketId) || "27".equals(marketId))
		{
			return "dzh";
		}
		return "AAFN";
	}

	/**
	 * Parses with fromFormat, then reuses the same formatter with toFormat applied, both in the
	 * default locale. An invalid pattern or unparseable text returns the input unchanged; parsing
	 * reads from the start and ignores trailing text it does not need.
	 */
	public static String reformatDate(String dateString, String fromFormat, String toFormat)
	{
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(fromFormat);
			Date date = sdf.parse(dateString);
			sdf.applyPattern(toFormat);
			return sdf.format(date);
		}
		catch (Exception e)
		{
			// keep the original string on parse failure
		}
		return dateString;
	}

	/**
	 * Three digits for values strictly between -100 and 100, two otherwise; NaN fails both
	 * comparisons and so gets 3.
	 */
	public static int getPriceDecimalDigits(double value)
	{
		return (!(value >= 100) && !(value <= -100)) ? 3 : 2;
	}

	/**
	 * The thousand tests are covered by the hundred tests, so this returns 2 for any magnitude of
	 * 100 or more and 3 otherwise, the same as getPriceDecimalDigits; e.g. 99.9 gives 3 and -250
	 * gives 2.
	 */
	public static int getPriceSmallDigits(double value)
	{
		return (value >= 1000 || value <= -1000 || value >= 100 || value <= -100) ? 2 : 3;
	}

	public static int getAmountDigits(double value)
	{
		// Fewer decimals as the value grows: 150000 gives 0, 25000 gives 1, 2500 gives 2, and
		// anything below 1000, every negative value included, gives 3.
		return value >= 100000 ? 0 : value >= 10000 && value < 100000 ? 1 : value >= 1000 && value < 10000 ? 2 : 3;
	}

	public static int getMagnitudeDigits(double value)
	{
		// Magnitude 1000 or more gives 1, 100 or more gives 2, and a non-zero magnitude below
		// 0.001 gets enough digits to reach its first significant one; zero, NaN and the rest give
		// 3. Example: 0.00042 has log10 about -3.38, whose absolute value rounds up to 4, so it
		// prints as 0.0004.
		return (value >= 1000 || value <= -1000) ? 1 : (value >= 100 || value <= -100) ? 2 : ((value < 0.001 && value > 0.0) || (value > -0.001 && value < 0.0)) ? (int) Math.ceil(Math.abs(Math.log10(Math.abs(value)))) : 3;
	}

	/**
	 * The value is first rounded to maxFloatDigits with Math.round, which sends halves toward
	 * positive infinity. If truncate is on and the rounded value lies inside the range, whose
	 * bounds may come in either order and are both inclusive, truncateString replaces it. Example:
	 * 1234.5678 with grouping and 2 digits prints "1,234.57"; with truncate on and bounds 0 and 0,
	 * 0.004 rounds to 0 and prints truncateString.
	 */
	public static String formatNumber(double value, boolean showSign, int leading, boolean grouping, int floatDigits, int maxFloatDigits, boolean truncate, double truncateValueMin, double truncateValueMax, String truncateString)
	{
		NumberFormat df = NumberFormat.getInstance(Locale.US);
		df.setGroupingUsed(grouping);
		df.setMinimumIntegerDigits(leading);
		df.setMinimumFractionDigits(floatDigits);
		df.setMaximumFractionDigits(maxFloatDigits);
		// Math.round returns a long, so a value whose scaled size passes the long range saturates
		// at Long.MAX_VALUE or Long.MIN_VALUE before dividing back.
		double result = Math.round(value * Math.pow(10, maxFloatDigits)) / Math.pow(10, maxFloatDigits);
		if (truncate && result >= Math.min(truncateValueMin, truncateValueMax) && result <= Math.max(truncateValueMin, truncateValueMax))
		{
			return truncateString;
		}
		// Only a positive rounded result gets "+"; negatives take their "-" from NumberFormat and
		// zero gets no sign.
		String prefix = (showSign && result > 0) ? "+" : "";
		return prefix + df.format(result);
	}

	/**
	 * Same steps as formatNumber; in this file only formatNumberAuto routes here, so a change to
	 * one body is not seen by the callers of the other.
	 */
	public static String formatNumberCore(double value, boolean showSign, int leading, boolean grouping, int floatDigits, int maxFloatDigits, boolean truncate, double truncateValueMin, double truncateValueMax, String truncateString)
	{
		NumberFormat df = NumberFormat.getInstance(Locale.US);
		df.setGroupingUsed(grouping);
		df.setMinimumIntegerDigits(leading);
		df.setMinimumFractionDigits(floatDigits);
		df.setMaximumFractionDigits(maxFloatDigits);
		double result = Math.round(value * Math.pow(10, maxFloatDigits)) / Math.pow(10, maxFloatDigits);
		if (truncate && result >= Math.min(truncateValueMin, truncateValueMax) && result <= Math.max(truncateValueMin, truncateValueMax))
		{
			return truncateString;
		}
		String prefix = (showSign && result > 0) ? "+" : "";
		return prefix + df.format(result);
	}

	/**
	 * Turns floatDigits into a minimum and maximum decimal count before formatNumber. Zero or more
	 * fixes both at that count; -1 sets both to getMagnitudeDigits(value); -2 keeps that maximum
	 * with a minimum of 0, so trailing zeros drop. Example: 12.5 with -1 gets 3 digits and prints
	 * "12.500"; with -2 it prints "12.5".
	 */
	public static String formatNumberWithDigits(double value, boolean showSign, int leading, boolean grouping, int floatDigits, boolean truncate, double truncateValueMin, double truncateValueMax, String truncateString)
	{
		int defMaxFloatDigits = floatDigits < 0 ? getMagnitudeDigits(value) : floatDigits;
		int defFloatDigits = floatDigits == -2 ? 0 : floatDigits == -1 ? defMaxFloatDigits : floatDigits;
		return formatNumber(value, showSign, leading, grouping, defFloatDigits, defMaxFloatDigits, truncate, truncateValueMin, truncateValueMax, truncateString);
	}

	/**
	 * No truncation; note that the sign flag is the last argument here but the second in
	 * formatNumberWithDigits.
	 */
	public static String formatNumberWithGroupFlag(double value, int leading, boolean grouping, int floatDigits, boolean showSign)
	{
		return formatNumberWithDigits(value, showSign, leading, grouping, floatDigits, false, 0, 0, "");
	}

	/**
	 * Integer truncate bounds widen to double; output has at least one integer digit and no
	 * grouping.
	 */
	public static String formatNumberWithRange(double value, int maxFloatDigits, boolean truncate, int truncateValueMin, int truncateValueMax, String truncateString)
	{
		return formatNumberWithDigits(value, false, 1, false, maxFloatDigits, truncate, truncateValueMin, truncateValueMax, truncateString);
	}

	/**
	 * The truncation bounds are fixed at 0 and 0, so with truncate on only values that round to
	 * exactly zero are replaced.
	 */
	public static String formatNumberWithFlags(double value, int leading, boolean grouping, int floatDigits, boolean truncate, String truncateString)
	{
		return formatNumberWithDigits(value, false, leading, grouping, floatDigits, truncate, 0, 0, truncateString);
	}

	/**
	 * Like formatNumberWithFlags but with caller-chosen double bounds for the truncation range.
	 */
	public static String formatNumberWithDoubles(double value, int leading, boolean grouping, int floatDigits, boolean truncate, double truncateValueMin, double truncateValueMax, String truncateString)
	{
		return formatNumberWithDigits(value, false, leading, grouping, floatDigits, truncate, truncateValueMin, truncateValueMax, truncateString);
	}

	/**
	 * floatDigits is fixed at 0, so the value is rounded to a whole number, e.g. 1234.6 prints
	 * "1,235" with grouping on; grouping follows the argument.
	 */
	public static String formatNumberNoGrouping(double value, int leading, boolean grouping)
	{
		return formatNumberWithDigits(value, false, leading, grouping, 0, false, 0, 0, "");
	}

	/**
	 * Routes through formatNumberTrimmed, so a negative maxFloatDigits takes its digits from
	 * getAmountDigits rather than from the value's magnitude.
	 */
	public static String formatNumberMinDigits(double value, int leading, boolean grouping, int maxFloatDigits)
	{
		return formatNumberTrimmed(value, false, leading, grouping, maxFloatDigits, false, 0, 0, "");
	}

	/**
	 * One minimum integer digit and no grouping; showSign adds "+" to positive results.
	 */
	public static String formatNumberPlain(double value, boolean showSign, int maxFloatDigits)
	{
		return formatNumberWithDigits(value, showSign, 1, false, maxFloatDigits, false, 0, 0, "");
	}

	/**
	 * Same as formatNumberPlain with the sign always off.
	 */
	public static String formatNumberFixed(double value, int maxFloatDigits)
	{
		return formatNumberWithDigits(value, false, 1, false, maxFloatDigits, false, 0, 0, "");
	}

	public static String formatNumberFull(double value, int leading, boolean grouping, int floatDigits, boolean showSign, boolean truncate, String truncateString)
	{
		return formatNumberWithDigits(value, showSign, leading, grouping, floatDigits, truncate, 0, 0, truncateString);
	}

	public static String formatNumberDigits(double value, boolean showSign, int maxFloatDigits, boolean truncate, String truncateString)
	{
		return formatNumberWithDigits(value, showSign, 1, false, maxFloatDigits, truncate, 0, 0, truncateString);
	}

	/**
	 * Two decimals from 100 upward in magnitude, three below, with grouping: 1234.5 prints
	 * "1,234.50" and 12.3 prints "12.300".
	 */
	public static String formatDefault(double value)
	{
		int digits = getPriceSmallDigits(value);
		return formatNumberWithDigits(value, false, 1, true, digits, false, 0, 0, "");
	}

	/**
	 * showSign is always false here; the arguments after value are leading digits, grouping and
	 * floatDigits in that order.
	 */
	public static String formatNumberSigned(double value, int leading, boolean grouping, int floatDigits)
	{
		return formatNumberWithDigits(value, false, leading, grouping, floatDigits, false, 0, 0, "");
	}

	public static String formatNumberSimple(double value, int maxFloatDigits, boolean truncate, String truncateString)
	{
		return formatNumberWithDigits(value, false, 1, false, maxFloatDigits, truncate, 0, 0, truncateString);
	}

	/**
	 * Goes through formatNumberAuto and therefore through formatNumberCore, not formatNumber.
	 */
	public static String formatNumberRounded(double value, int leading, boolean grouping, int floatDigits)
	{
		return formatNumberAuto(value, false, leading, grouping, floatDigits, false, 0, 0, "");
	}

	/**
	 * Digit count follows the value's size with grouping on: 1500 prints "1,500.0", 250 prints
	 * "250.00", 0.00042 prints "0.0004".
	 */
	public static String formatNumberAutoDigits(double value)
	{
		int digits = getMagnitudeDigits(value);
		return formatNumberWithDigits(value, false, 1, true, digits, false, 0, 0, "");
	}

	/**
	 * Same digit rules as formatNumberWithDigits, but the result comes from formatNumberCore.
	 */
	public static String formatNumberAuto(double value, boolean showSign, int leading, boolean grouping, int floatDigits, boolean truncate, double truncateValueMin, double truncateValueMax, String truncateString)
	{
		int defMaxFloatDigits = floatDigits < 0 ? getMagnitudeDigits(value) : floatDigits;
		int defFloatDigits = floatDigits == -2 ? 0 : floatDigits == -1 ? defMaxFloatDigits : floatDigits;
		return formatNumberCore(value, showSign, leading, grouping, defFloatDigits, defMaxFloatDigits, truncate, truncateValueMin, truncateValueMax, truncateString);
	}

	/**
	 * Negative floatDigits draw on getAmountDigits, which drops decimals as amounts grow: with
	 * grouping off, 25000 and -1 get 1 digit and print "25000.0", while 150000 gets 0 and prints
	 * "150000".
	 */
	public static String formatNumberTrimmed(double value, boolean showSign, int leading, boolean grouping, int floatDigits, boolean truncate, double truncateValueMin, double truncateValueMax, String truncateString)
	{
		int defMaxFloatDigits = floatDigits < 0 ? getAmountDigits(value) : floatDigits;
		int defFloatDigits = floatDigits == -2 ? 0 : floatDigits == -1 ? defMaxFloatDigits : floatDigits;
		return formatNumber(value, showSign, leading, grouping, defFloatDigits, defMaxFloatDigits, truncate, truncateValueMin, truncateValueMax, truncateString);
	}

	/**
	 * Builds a DecimalFormat pattern of "#,##0" plus a point and that many zeros, so 2 gives
	 * "#,##0.00" and 1234.5 prints "1,234.50" in an English locale; 0 gives a whole number.
	 * DecimalFormat rounds half-even and uses the default locale's symbols.
	 */
	public static String formatWithDecimals(double value, int decimals)
	{
		String suffix;
		if (decimals == 0)
		{
			suffix = "";
		}
		else
		{
			suffix = ".";
		}
		if (decimals != 0)
		{
			for (int i = 0; i < decimals; i++)
			{
				suffix = suffix + "0";
			}
		}
		return new DecimalFormat("#,##0" + suffix).format(value);
	}

	/** A code from a quote reply as the app keeps it: US codes without their ".US" suffix, as the US list task keeps them. */
	public static String normalizeCode(String code)
	{
		// replace strips every ".US" occurrence, not only a trailing one; a null code throws
		// NullPointerException.
		return code.replace(".US", "");
	}

	/**
	 * Masks all but the last four digits. The tail is collected backwards until four digit tokens
	 * are seen, keeping any separators met on the way, and token 0 never joins the tail. Each
	 * digit left in the head becomes "* " and other characters stay. Example with one token per
	 * character: "12345678" gives tail "5678" and head "1234", so the result is "* * * * 5678".
	 */
	public static String formatMaskedNumbers(String number)
	{
		String maskedNumbers = "";
		String[] tokens = number.split("");
		StringBuilder nonMaskedNumbers = new StringBuilder();
		// keep the tail up to the last four digits
		int count = 0;
		for (int i = tokens.length - 1; i > 0 && count != 4; i--)
		{
			if (tokens[i].matches("-?\\d+(\\.\\d+)?"))
			{
				count++;
			}
			nonMaskedNumbers.insert(0, tokens[i]);
		}

		// mask the digits in the remaining head
		for (int i = 0; i < tokens.length - nonMaskedNumbers.length(); i++)
		{
			// The head length is the token count minus the tail's character count, which lines up
			// only while each token is a single character.
			maskedNumbers += tokens[i].matches("-?\\d+(\\.\\d+)?") ? "* " : tokens[i];
		}

		return maskedNumbers + nonMaskedNumbers.toString();
	}

	/**
	 * Maps a currency code, in any case, to its localized name; RMB and CNY share one name, null
	 * falls back to the HKD name, and an unknown code is returned as given.
	 */
	public static String getCurrencyName(Context context, String currency)
	{
		if (currency == null)
			return context.getString(R.string.currency_hkd);

		if (currency.equalsIgnoreCase("HKD"))
		{
			return context.getString(R.string.currency_hkd);
		}
		else if (currency.equalsIgnoreCase("RMB") || currency.equalsIgnoreCase("CNY"))
		{
			return context.getString(R.string.currency_rmb);
		}
		else if (currency.equalsIgnoreCase("CAD"))
		{
			return context.getString(R.string.currency_cad);
		}
		else if (currency.equalsIgnoreCase("USD"))
		{
			return context.getString(R.string.currency_usd);
		}
		else if (currency.equalsIgnoreCase("GBP"))
		{
			return context.getString(R.string.currency_gbp);
		}
		else if (currency.equalsIgnoreCase("JPY"))
		{
			return context.getString(R.string.currency_jpy);
		}
		else if (currency.equalsIgnoreCase("EUR"))
		{
			return context.getString(R.string.currency_eur);
		}
		else
		{
			return currency;
		}
	}

	/**
	 * Checks a fixed list of system and data directories for a file named binaryName and stops at
	 * the first hit; each path ends with a slash so the name is simply appended.
	 */
	public static boolean checkSuBinary(String binaryName)
	{
		String[] paths = {
				"/sbin/",
				"/system/bin/",
				"/system/xbin/",
				"/data/local/xbin/",
				"/data/local/bin/",
				"/system/sd/xbin/",
				"/system/bin/failsafe/",
				"/data/local/"
		};

		boolean binaryIsFound = false;

		for (int i = 0; i < paths.length; i++)
		{
			String path = paths[i];
			if (new File(path + binaryName).exists())
			{
				binaryIsFound = true;
				break;
			}
		}

		return binaryIsFound;
	}

	/**
	 * True when a file named "su" exists in any of the directories checked by checkSuBinary.
	 */
	public static boolean isRooted()
	{
		return checkSuBinary("su");
	}

	/**
	 * Whether the Play Store app (com.android.vending) is missing on this device: Play links then
	 * open in the in-app browser.
	 */
	public static boolean isPlayStoreUnavailable() {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which leads to the true branch.
			MWinnerApplication.getInstance().getPackageManager().getPackageInfo("com.android.vending", 0);
			return false;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	/**
	 * Empty text, "0" and anything that parses to zero, e.g. "0.00", give an empty string. Text
	 * that does not parse yields NaN, passes this test and reaches formatPriceString, whose
	 * parseDouble then throws NumberFormatException.
	 */
	public static String formatPriceIfNonZero(String s) {
		if (!TextUtils.isEmpty(s) && !"0".equals(s) && Double.compare(Util.parseDoubleOrNaN(s), 0.0d) != 0) {
			return formatPriceString(s);
		}
		return "";
	}
	/**
	 * Same zero filter as formatPriceIfNonZero, feeding formatLargeNumber instead.
	 */
	public static String formatIfNonZero(String s, Context context) {
		if (!TextUtils.isEmpty(s) && !"0".equals(s) && Double.compare(Util.parseDoubleOrNaN(s), 0.0d) != 0) {
			return formatLargeNumber(s, context);
		}
		return "";
	}
	/**
	 * Scales a non-negative amount to billion, million or thousand units with up to three
	 * decimals, truncated, then appends the localized unit word. From 100 to 999 it keeps up to
	 * two decimals, and below 100 up to three with a leading zero. Example: "1234567" gives
	 * 1.234567, truncated to "1.234" plus the million word. Empty text and negative values give
	 * ""; non-numeric text throws NumberFormatException.
	 */
	public static String formatLargeNumber(String val, Context context)
	{
		String value;
		if (val.isEmpty())
			return "";
		double doubleVal = Double.parseDouble(val);

		if (doubleVal >= 0)
		{
			// billion
			double axis = doubleVal / (1000000 * 1000);
			if (axis >= 1)
			{
				value = context.getString(R.string.billion);
				val = String.valueOf(axis);

				val = formatDecimalRoundDown(val, "#.###") + value;
			}
			else
			{
				// million
				axis = doubleVal / (1000 * 1000);
				if (axis >= 1)
				{
					value = context.getString(R.string.million);
					val = String.valueOf(axis);

					val = formatDecimalRoundDown(val, "#.###") + value;
				}
				else
				{
					// thousand
					axis = doubleVal / (1000);
					if (axis >= 1)
					{
						value = context.getString(R.string.thousand);
						val = String.valueOf(axis);
						val = formatDecimalRoundDown(val, "#.###") + value;
					}
					else if (doubleVal / (100) >= 1)
					{
						val = formatDecimalRoundDown(String.valueOf(doubleVal), "#.##");
						return val;
					}
					else
					{
						val = formatDecimalRoundDown(String.valueOf(doubleVal), "0.###");
						return val;

					}
				}
			}
			return val;
		}
		return "";
	}

	/**
	 * Truncates toward zero by magnitude. 1000 or more keeps no decimals and no grouping
	 * ("1234.99" gives "1234"), 100 to 999 keeps two ("123.456" gives "123.45"), and anything
	 * smaller keeps three ("5.6789" gives "5.678"). Empty text gives ""; text that does not parse
	 * throws NumberFormatException.
	 */
	public static String formatPriceString(String val)
	{
		if (val.isEmpty())
			return "";
		double doubleVal = Double.parseDouble(val);

		if (doubleVal >= 1000 || doubleVal <= -1000)
		{
			val = formatDecimalRoundDown(String.valueOf(doubleVal), "#");
		}
		else if ((doubleVal >= 100 && doubleVal < 1000) || (doubleVal <= -100 && doubleVal > -1000))
		{
			val = formatDecimalRoundDown(String.valueOf(doubleVal), "0.00");
		}
		else if (doubleVal < 100 || doubleVal > -100)
		{
			// The test guarding this line holds for every number, so it acts as the final else;
			// only "NaN" skips all three branches and is returned as the original text.
			val = formatDecimalRoundDown(String.valueOf(doubleVal), "0.000");
		}
		return val;
	}

	/**
	 * RoundingMode.DOWN cuts extra digits toward zero. The 1e-8 added first lifts a value that
	 * sits a hair under a boundary back over it: 1.2999999999 from earlier arithmetic becomes
	 * 1.3000000099 and prints "1.30" with "0.00" instead of "1.29". Text that does not parse
	 * counts as zero.
	 */
	public static String formatDecimalRoundDown(String valueStr, String format)
	{
		DecimalFormat df = new DecimalFormat(format);
		df.setRoundingMode(RoundingMode.DOWN);
		return df.format(Util.parseDoubleZero(valueStr) + 0.00000001);
	}

	/**
	 * Null or unparseable text gives 0, so a real zero and a failure look the same;
	 * parseDoubleOrNaN keeps them apart.
	 */
	public static double parseDoubleZero(String val)
	{
		double doubleVal = 0;
		try
		{
			doubleVal = Double.parseDouble(val);
		}
		catch (Exception e)
		{
			doubleVal = 0;
		}
		return doubleVal;
	}

	public static double parseDoubleOrNaN(String val)
	{
		return parseDoubleOr(val, Double.NaN);
	}

	/**
	 * Any failure, null text included, returns defValue.
	 */
	public static double parseDoubleOr(String val, double defValue)
	{
		try {
			return Double.parseDouble(val);
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * Strips every comma first, so "1,234.5" parses as 1234.5; null or unparseable text gives NaN.
	 */
	public static double parseDoubleSafe(String val)
	{
		double doubleVal = Double.NaN;
		try
		{
			final String noCommas = val.replaceAll(",", "");

			doubleVal = Double.parseDouble(noCommas);
		}
		catch (Exception e)
		{
		}
		return doubleVal;
	}

	/**
	 * No comma stripping here, unlike parseDoubleSafe; null or unparseable text gives NaN.
	 */
	@SuppressWarnings("unused")
	public static float parseFloatOrNaN(String val) {
		float result = Float.NaN;
		try {
			result = Float.parseFloat(val);
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Commas are removed as in parseDoubleSafe, but any failure, including a decimal such as "1.5"
	 * or a value beyond the int range, gives 0.
	 */
	public static int parseIntSafe(String val)
	{
		int intValue = 0;
		try
		{
			final String noCommas = val.replaceAll(",", "");
			intValue = Integer.parseInt(noCommas);
		}
		catch (Exception e)
		{
		}
		return intValue;
	}

	/**
	 * Integer.MIN_VALUE marks a failure, so callers can tell it from a real 0; the text must
	 * contain no commas or decimal point.
	 */
	public static int parseIntOrMin(String val) {
		int intValue = Integer.MIN_VALUE;
		try
		{
			intValue = Integer.parseInt(val);
		}
		catch (Exception ignored)
		{
		}
		return intValue;
	}

	/**
	 * Long counterpart of parseIntOrMin, with Long.MIN_VALUE as the failure mark.
	 */
	@SuppressWarnings("unused")
	public static long parseLongOrMin(String val) {
		long intValue = Long.MIN_VALUE;
		try
		{
			intValue = Long.parseLong(val);
		}
		catch (Exception ignored)
		{
		}
		return intValue;
	}

	/**
	 * Index 1 selects simplified Chinese, 2 the Taiwan locale, any other value English. It updates
	 * the JVM default, the default locale list on Android N and later, and the resources of both
	 * the given context and the application. Strings loaded through either afterwards use the new
	 * locale.
	 */
	public static void setAppLanguage(Context context, int langIndex)
	{
		Locale locale;
		switch (langIndex)
		{
			case 1:
				locale = Locale.SIMPLIFIED_CHINESE;
				break;
			case 2:
				locale = Locale.TAIWAN;
				break;
			default:
				locale = Locale.ENGLISH;
				break;
		}

		Locale.setDefault(locale);
		Configuration config = new Configuration();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			LocaleList locales = new LocaleList(new Locale[]{locale});

			LocaleList.setDefault(locales);
			config.setLocales(locales);
			config.setLocale(locale);
		}
		else
		{
			config.locale = locale;
		}

		final Resources resources = context.getResources();
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		resources.updateConfiguration(config, metrics);
		context.getApplicationContext().getResources().updateConfiguration(config, metrics);
	}

	// 0 = English, 1 = simplified Chinese, 2 = other Chinese
	public static int getDefaultLanguageIndex()
	{
		// Reads the JVM default, which setAppLanguage overwrites, so after that call this reflects
		// the app's choice rather than the device setting. Chinese with country CN, or on Android
		// N and later with the Hans script, gives 1; other Chinese such as zh_TW or zh_HK gives 2.
		Locale current = Locale.getDefault();
		if (current == null)
			return 0;
		if (current.getLanguage().equalsIgnoreCase("zh"))
		{
			if (current.getCountry().equalsIgnoreCase("cn"))
				return 1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				final String script = "hans";
				if (script.equalsIgnoreCase(current.getScript()))
					return 1;
			}
			return 2;
		}
		return 0;
	}

	/**
	 * Returns the MD5 digest as 32 upper-case hex characters, or null if the digest cannot be
	 * created. The text is encoded with the platform default charset; getBytes runs before the
	 * try, so a null message throws NullPointerException.
	 */
	public static String md5Hex(String message)
	{
		MessageDigest md;
		byte[] digest = message.getBytes();
		try
		{
			md = MessageDigest.getInstance("MD5");
			md.update(digest);
			digest = md.digest();
			return bytesToHex(digest);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Writes each byte as two upper-case hex digits, high half first; masking with 0xFF turns a
	 * negative byte such as -1 into 255, giving "FF". Null input gives null and an empty array an
	 * empty string.
	 */
	public static String bytesToHex(byte[] bytes)
	{
		if (bytes == null)
			return null;

		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++)
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4]; // v / 16
			hexChars[j * 2 + 1] = hexArray[v & 0x0F]; // v % 16
		}
		return new String(hexChars);
	}

	/**
	 * Rounds in two steps: the binary double is first cut to 16 significant digits (DECIMAL64),
	 * then set to floatDigit places half-even. Example: 2.675 is stored just below 2.675, the
	 * first step restores 2.675000000000000, and half-even then gives 2.68 because 7 is odd; from
	 * the stored value alone it would be 2.67.
	 */
	public static BigDecimal roundToBigDecimal(double raw, int floatDigit)
	{
		return new BigDecimal(raw, MathContext.DECIMAL64).setScale(floatDigit, RoundingMode.HALF_EVEN);
	}

	/**
	 * Moves a price onto the tick grid; BigDecimal.valueOf goes through the double's shortest
	 * decimal text, so 0.05 stays exactly 0.05. Off the grid, the price drops to the grid point
	 * toward zero, or goes one tick above it when isIncrement. On the grid, it moves a full tick
	 * up or down. With tick 0.05: 10.03 gives 10.05 up and 10.00 down; 10.05 gives 10.10 up and
	 * 10.00 down. A zero tick or NaN throws inside the try and returns 0.
	 */
	public static double roundToTickSize(double rawPrice, double tickSize, boolean isIncrement)
	{
		try
		{
			BigDecimal price = BigDecimal.valueOf(rawPrice);
			BigDecimal tick = BigDecimal.valueOf(tickSize);
			BigDecimal remainder = price.remainder(tick);
			BigDecimal quotient = price.subtract(remainder);

			if (remainder.doubleValue() != 0)
			{
				if (isIncrement)
				{
					quotient = quotient.add(tick);
				}
			}
			else
			{
				if (isIncrement)
				{
					quotient = price.add(tick);
				}
				else
				{
					quotient = price.subtract(tick);
				}
			}
			return quotient.doubleValue();

		}
		catch (Exception e)
		{

		}
		return 0;
	}

	/**
	 * Both texts go through parseDoubleSafe, so commas are allowed and unparseable text becomes
	 * NaN, which makes roundToTickSize return 0.
	 */
	public static double roundToTickSizeText(String price, String tickSize, boolean isIncrement)
	{
		return roundToTickSize(parseDoubleSafe(price), parseDoubleSafe(tickSize), isIncrement);
	}
	/**
	 * The up, down and flat colour ids come from idSet5, idSet6 and idSet3 at the current
	 * themeIndex.
	 */
	public static void applyChangeColor(Resources res, TextView textView, float value)
	{
		setChangeColor(res, textView, value, ResourceIdSets.idSet5[themeIndex], ResourceIdSets.idSet6[themeIndex], ResourceIdSets.idSet3[themeIndex]);
	}
	/**
	 * NaN and zero use the flat colour; otherwise the sign of value times signMultiplier picks up
	 * or down, so with multiplier -1 a value of 0.5 is coloured as a fall.
	 */
	public static void setChangeColor(Resources res, TextView textView, float value, int idUp, int idDown, int idFlat)
	{
		if (Float.isNaN(value))
		{
			textView.setTextColor(res.getColor(idFlat));
			return;
		}
		if (value * Util.signMultiplier > 0)
		{
			textView.setTextColor(res.getColor(idUp));
		}
		else if (value * Util.signMultiplier < 0)
		{
			textView.setTextColor(res.getColor(idDown));
		}
		else
		{
			textView.setTextColor(res.getColor(idFlat));
		}
	}

	/**
	 * An empty string leaves the colour as it is. Text that Float.parseFloat rejects, such as
	 * "1,234" with a grouping comma, stays at 0 and shows the flat colour.
	 */
	public static void setColorFromText(Resources res, TextView textView, String changeDollar)
	{
		if (!changeDollar.isEmpty())
		{

			int upId = ResourceIdSets.idSet5[themeIndex];
			int downId = ResourceIdSets.idSet6[themeIndex];
			int flatId = ResourceIdSets.idSet3[themeIndex];

			float changeFloat = 0;

			try
			{
				changeFloat = Float.parseFloat(changeDollar);
			}
			catch (Exception e)
			{
				logException(e);
			}

			if (changeFloat * Util.signMultiplier > 0)
			{
				textView.setTextColor(res.getColor(upId));
			}
			else if (changeFloat * Util.signMultiplier < 0)
			{
				textView.setTextColor(res.getColor(downId));
			}
			else
			{
				textView.setTextColor(res.getColor(flatId));
			}
		}
	}

	/**
	 * Returns false for mailto, sms and tel links, for the Play store web host and for URLs ending
	 * in .mp4 or .3gp; true otherwise. The URL is decoded first, which also turns "+" into a
	 * space. If a "__"-separated token starts with "oadest=", the rest of that token replaces the
	 * whole URL, and "telprompt:" becomes "tel:". The extension test looks at the original
	 * argument. Malformed percent escapes make URLDecoder throw IllegalArgumentException, which is
	 * not caught.
	 */
	public static boolean isSafeUrl(String urlString) {
		String decodeUrl = "";
		try {
			decodeUrl = URLDecoder.decode(urlString, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		Tokenizer tk = TokenizerFactory.createFor(decodeUrl, "__");
		int tokenCount = tk.countTokens();
		for (int i = 0; i < tokenCount; i++) {
			String urlTmp = tk.nextToken();
			if (urlTmp.startsWith("oadest=")) {
				decodeUrl = urlTmp.replaceFirst("oadest=", "");
				break;
			}
		}
		if (decodeUrl.startsWith("telprompt:")) {
			decodeUrl = decodeUrl.replace("telprompt:", "tel:");
		}
		logMessage("Util", "url:" + urlString);
		logMessage("Util", "decodedUrl:" + decodeUrl);
		Uri uri = Uri.parse(decodeUrl);
		boolean isSafe = true;
		if ((uri.getScheme() != null && uri.getScheme().equals("mailto")) ||
				(uri.getScheme() != null && uri.getScheme().equals("sms")) ||
				(uri.getScheme() != null && uri.getScheme().equals("tel")) ||
				(uri.getHost() != null && uri.getHost().equals("play.google.com")) ||
				urlString.toLowerCase().endsWith(".mp4") ||
				urlString.toLowerCase().endsWith(".3gp")) {
			isSafe = false;
		}
		return isSafe;
	}

	public static Bitmap downloadBitmap(String url)
	{
		return downloadBitmapWithOptions(url, null);
	}

	/**
	 * Blocking download on the calling thread, so it must not run on the main thread. The stream
	 * is closed by try-with-resources; null comes back when the download fails or BitmapFactory
	 * cannot decode the data, and null options mean default decoding.
	 */
	public static Bitmap downloadBitmapWithOptions(String url, BitmapFactory.Options options)
	{
		Bitmap bitmap = null;
		try
		{
			logMessage("Util", "getNetworkBitmap: " + url);
			try (InputStream is = new URL(url).openStream())
			{
				bitmap = BitmapFactory.decodeStream(is, null, options);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Same pattern for a Drawable: blocking, stream always closed, null on any failure.
	 */
	public static Drawable downloadDrawable(String urlString)
	{
		try
		{
			logMessage("Util", "getNetworkDrawable: " + urlString);
			try (InputStream inputStream = new URL(urlString).openStream())
			{
				return Drawable.createFromStream(inputStream, null);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the bitmap to one fixed file in the app cache, so each call overwrites the previous
	 * image. The data is JPEG at quality 50 even though the name ends in .png, and the file is
	 * made readable by all before its file Uri is returned. A null bitmap or a write error gives
	 * null.
	 */
	public static Uri saveBitmapForShare(Context context, Bitmap bitmap)
	{
		File imageFile = new File(context.getCacheDir(), "share.png");
		Log.e("Util", "getImageUri:" + imageFile.getAbsolutePath());
		try (FileOutputStream stream = new FileOutputStream(imageFile))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
			stream.flush();
			imageFile.setReadable(true, false);
		}
		catch (Exception e)
		{
			logException(e);
			return null;
		}
		return Uri.fromFile(imageFile);
	}

	/**
	 * Shrinks the text size in 5% steps until the text fits the width inside the paddings, then
	 * applies the result in pixels; originalSize is in pixels too. The view must already be
	 * measured, as a zero width returns without change. Text that fits at originalSize gets that
	 * size set again, undoing any earlier shrink. Example: 230 px of text at 20 px in 200 px needs
	 * three steps (0.95 cubed is about 0.857), ending near 17.1 px if width scales with size.
	 */
	public static void shrinkTextToFit(TextView textView, float originalSize)
	{
		if (textView == null)
		{
			return;
		}

		String text = textView.getText().toString();

		if (text == null || text.equals(""))
		{
			return;
		}
		float initTextSize = originalSize;// 原始字體大小
		float reductionStep = 0.95f;// 縮小的比例
		int viewWidth = textView.getMeasuredWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
		if (viewWidth <= 0)
		{
			return;
		}
		Paint paint = new TextPaint(textView.getPaint());
		float textSize = initTextSize;
		paint.setTextSize(textSize);
		// 獲取當前字體長度
		float textWidth = paint.measureText(text, 0, text.length());

		while (textWidth > viewWidth)// 判斷是否超過長度,超過就需要縮小
		{
			textSize *= reductionStep;
			paint.setTextSize(textSize);// 設置新的字體
			textWidth = paint.measureText(text, 0, text.length());// 獲取新的字體長度
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * Hides the soft keyboard for the window holding edittext; flag 0 requests no special hiding
	 * behaviour.
	 */
	@SuppressWarnings("unused")
	public static void hideKeyboard(Context ctx, EditText edittext)
	{
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
	}

	/**
	 * isActive() without a view reports whether any view in the app is active in the input method,
	 * which is not the same as the keyboard being on screen.
	 */
	public static boolean isKeyboardActive(Context context)
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm.isActive())
			return true;

		return false;
	}
	/**
	 * 1 maps to 0, 2 to 1, and every other value, 0 included, to 4.
	 */
	public static int mapSortOrder(int sortOrder){
		switch(sortOrder){
			case 1: return 0;
			case 2: return 1;
			default: return 4;
		}
	}

	// Removes built-in JavaScript interfaces from the WebView
	public static void removeJsInterfaces(WebView webview){
		webview.removeJavascriptInterface("searchBoxJavaBridge_");
		webview.removeJavascriptInterface("accessibility");
		webview.removeJavascriptInterface("accessibilityTraversal");
	}

	/**
	 * Only builds the path; the directory is not created here.
	 */
	public static String getNewsPhotoCacheDir(Context context)
	{
		return context.getCacheDir().getPath() + File.separator + "news_photos_cache";
	}

	/**
	 * Example: newsId "a.b", index 2 and suffix "_s" give ".../news_photos_cache/a_b_2_s.jpg",
	 * with every dot in the id turned into an underscore.
	 */
	public static String buildPhotoCachePath(Context context, String newsId, int index, String suffix)
	{
		return getNewsPhotoCacheDir(context) + File.separator + newsId.replace(".", "_") + "_" + index + suffix + ".jpg";
	}

	/**
	 * Casts the cached entry to DataRecord and returns its object stored under 210000 as a list. A
	 * missing key gives null and an entry of another type throws ClassCastException. The list cast
	 * is unchecked, so wrong element types surface only when the elements are used.
	 */
	@SuppressWarnings("unchecked")
	public static List<DataRecord> getListFromMap(Map<CharSequence, Object> portfolioCache, CharSequence key) {
		ProductInfo info = (DataRecord) portfolioCache.get(key);
		if(info == null){
			return null;
		}
		return (List<DataRecord>) info.getObject(210000);
	}

	/**
	 * Theme 0 uses style 3, theme 1 style 4, theme 2 style 6, theme 3 style 5, and any other index
	 * falls back to 3. The code is zero-padded to five digits, e.g. 700 becomes "00700", while
	 * longer codes keep all digits. The language extra, default 0, indexes AppUrls.languageCodes
	 * and must be within its length.
	 */
	public static String buildMiniChartUrl(boolean isDelayed, SearchHistoryIntent settings, int code)
	{
		int theme = themeIndex;
		int style = 3;
		if (theme != 0)
		{
			if (theme == 1)
				style = 4;
			else if (theme == 2)
				style = 6;
			else if (theme == 3)
				style = 5;
		}
		return AppUrls.miniChartUrl + "?symbol=" + String.format(Locale.getDefault(), "%05d", code)
				+ "&style=" + style
				+ "&lang=" + AppUrls.languageCodes[settings.getIntExtra("language", 0)]
				+ "&real=" + (isDelayed ? "0" : "1");
	}

	/**
	 * Same theme-to-style, symbol and language rules as buildMiniChartUrl, with type=both added
	 * and the style parameter placed after lang.
	 */
	public static String buildMoneyFlowUrl(boolean isDelayed, SearchHistoryIntent settings, int code)
	{
		int theme = themeIndex;
		int style = 3;
		if (theme != 0)
		{
			if (theme == 1)
				style = 4;
			else if (theme == 2)
				style = 6;
			else if (theme == 3)
				style = 5;
		}
		return AppUrls.analysisChartsUrl + "?symbol=" + String.format(Locale.getDefault(), "%05d", code)
				+ "&type=both"
				+ "&lang=" + AppUrls.languageCodes[settings.getIntExtra("language", 0)]
				+ "&style=" + style
				+ "&real=" + (isDelayed ? "0" : "1");
	}

	/**
	 * Joins semicolon-separated fields with the Android ID and the OS release; "{0}" and "{1}"
	 * stay in the text as written, since this method does not fill them.
	 */
	public static String buildDeviceInfo(String appInfo, Context context)
	{
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String osVersion;
		try
		{
			osVersion = Build.VERSION.RELEASE;
		}
		catch (Exception e)
		{
			logException(e);
			osVersion = "";
		}
		return "MA;IIP={0};IPORT=NA;LIP={1};MAC=NA;GUID=" + androidId + ";RMPN=NA;UMPN=NA;ICCID=NA;OSV=Android" + osVersion
				+ ";IMSI=NA;@CMSHK;" + appInfo + ";AAAOS_v3.8.0";
	}

	/**
	 * Restores the theme's drawableSetAm background after a bubble closes; a null view is ignored.
	 */
	private static void resetBackground(View view)
	{
		if (view != null)
			view.setBackgroundResource(IconIds.drawableSetAm[themeIndex]);
	}

	/**
	 * Returns its argument unchanged; identityText below does the same.
	 */
	public static String passThrough(String localizedTitle)
	{
		return localizedTitle;
	}

	public static String identityText(String localizedTitle)
	{
		return localizedTitle;
	}

	/**
	 * Puts tagKey directly under the root element, since no path keys are passed on.
	 */
	public static org.w3c.dom.Document setXmlValue(org.w3c.dom.Document doc, String tagKey, String value)
	{
		return setXmlNode(doc, tagKey, value);
	}

	/**
	 * Walks from the first "root" element through the first element named by each key in turn.
	 * getElementsByTagName searches all descendants, not only direct children, so a key may match
	 * at any depth. Returns the text of the final element's first child, or "" when the document,
	 * any step or that child is missing. Example: keys "user", "id" on
	 * <root><user><id>42</id></user></root> give "42".
	 */
	public static String getXmlText(org.w3c.dom.Document doc, String... keys)
	{
		if (doc == null)
		{ return ""; }

		org.w3c.dom.Element elem = (org.w3c.dom.Element) doc.getElementsByTagName("root").item(0);

		// access child
		for (int i = 0; i < keys.length; i++)
		{
			if (elem == null)
			{ return ""; }

			elem = (org.w3c.dom.Element) elem.getElementsByTagName(keys[i]).item(0);
		}

		if (elem != null)
		{ return elem.getFirstChild() != null ? elem.getFirstChild().getTextContent() : ""; }
		else
		{ return ""; }
	}

	/**
	 * Ensures the path root/keys.../tagKey exists and sets its text. A blank tagKey returns doc as
	 * given, even null; a null doc starts a new empty document, and null comes back only if no
	 * parser can be configured. Each non-empty key reuses the first matching descendant or appends
	 * a new child, and empty keys are skipped. A null value creates the element but leaves its
	 * text alone. Example: setXmlNode(null, "id", "42", "user") yields
	 * <root><user><id>42</id></user></root>.
	 */
	public static org.w3c.dom.Document setXmlNode(org.w3c.dom.Document doc, String tagKey, String value, String... keys)
	{
		if (tagKey == null || tagKey.trim().length() == 0)
		{ return doc; }

		if (doc == null)
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.newDocument();
			}
			catch (ParserConfigurationException e)
			{
				logMessage("Util", "xml build failed");
				e.printStackTrace();
				return null;
			}
		}

		Element elem = (Element) doc.getElementsByTagName("root").item(0);

		// A document that already holds a different top element cannot take a second one, so
		// appending root there throws a DOMException.
		if (elem == null)
		{
			elem = doc.createElement("root");
			doc.appendChild(elem);
		}

		// access child dynamically
		Element parent = elem;
		for (int i = 0; i < keys.length; i++)
		{
			String key = keys[i];
			if (key.length() == 0)
				continue;

			elem = (Element) parent.getElementsByTagName(key).item(0);

			if (elem == null)
			{
				elem = doc.createElement(key);
				parent.appendChild(elem);
			}

			parent = elem;
		}

		Element subElem = (Element) elem.getElementsByTagName(tagKey).item(0);

		if (subElem == null)
		{
			subElem = doc.createElement(tagKey);
			elem.appendChild(subElem);
		}

		// When the element already has children, only the first child's value is replaced; if that
		// child is an element rather than text, DOM ignores the new value.
		if (value != null)
		{
			if (subElem.getChildNodes().getLength() == 0)
			{
				subElem.appendChild(doc.createTextNode(value));
			}
			else
			{
				subElem.getChildNodes().item(0).setNodeValue(value);
			}
		}

		return doc;
	}

	/**
	 * Writes doc's top element as UTF-8 XML into the CMS folder, creating the folder if needed. An
	 * existing file is deleted first, so a failed write afterwards leaves no file at all. False
	 * comes back when the folder or old file cannot be handled or the transform fails. A null doc
	 * throws NullPointerException, which none of the catches handle.
	 */
	public static boolean saveXmlFile(String fileName, org.w3c.dom.Document doc)
	{
		File folder = new File(cmsRootPath);

		if (!folder.exists())
		{
			if (!folder.mkdirs())
			{
				logMessage("Util", "external root file failed");
				return false;
			}
		}

		File fileCache = new File(folder, fileName);
		if (fileCache.exists())
		{
			if (!fileCache.delete())
			{
				return false;
			}
		}

		try (FileOutputStream fileStream = new FileOutputStream(fileCache))
		{
			// No indent property is set; loadXmlFile reads back only the first line, so the saved
			// document must fit on one line for a round trip.
			Properties oFormatProps = new Properties();
			oFormatProps.setProperty(OutputKeys.MEDIA_TYPE, "xml");
			oFormatProps.setProperty(OutputKeys.VERSION, "1.0");
			oFormatProps.setProperty(OutputKeys.ENCODING, "utf-8"); // set
																	// encoding
																	// here
			oFormatProps.setProperty(OutputKeys.METHOD, "xml");

			DOMSource doms = new DOMSource(doc.getDocumentElement());
			StreamResult sr = new StreamResult(fileStream);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperties(oFormatProps);
			transformer.transform(doms, sr);
			return true;

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (TransformerConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (TransformerFactoryConfigurationError e)
		{
			e.printStackTrace();
		}
		catch (TransformerException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads only the first line of the file and parses it; a missing or unreadable file, an empty
	 * file or a parse failure gives null.
	 */
	public static org.w3c.dom.Document loadXmlFile(String fileName)
	{
		File fileCache = new File(cmsRootPath + "/" + fileName);

		if (fileCache.exists() && fileCache.canRead())
		{
			org.w3c.dom.Document doc = null;
			try
			{

				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileCache), "UTF8"));
				String line = reader.readLine();
				reader.close();
				doc = Util.parseXml(line);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return doc;
		}

		return null;
	}

	/**
	 * False when the file is missing or cannot be deleted.
	 */
	public static boolean deleteCacheFile(String fileNameCache)
	{
		File fileCache = new File(cmsRootPath + "/" + fileNameCache);

		if (fileCache.exists())
		{
			return fileCache.delete();
		}

		return false;
	}

	/**
	 * Null or blank text gives null. The text is encoded to UTF-8 bytes before parsing; parse and
	 * read errors return null, and a parser configuration error leaves doc null as well, so every
	 * failure ends as null.
	 */
	public static org.w3c.dom.Document parseXml(String xmlUtf8String)
	{
		if (xmlUtf8String == null || xmlUtf8String.trim().length() == 0)
		{ return null; }

		org.w3c.dom.Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();

			doc = builder.parse(new ByteArrayInputStream(xmlUtf8String.getBytes("UTF-8")));
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		return doc;
	}

	/**
	 * This builder and the next three create a cancelable dialog without showing it, so the caller
	 * must call show(); a null click listener still lets its button dismiss the dialog.
	 */
	public static AlertDialog buildTwoButtonDialog(Context context, String title, String msg,
			int iconId, String positiveText, DialogInterface.OnClickListener positiveClickListener,
			String negativeText, DialogInterface.OnClickListener negativeClickListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setIcon(iconId);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton(positiveText, positiveClickListener);
		builder.setNegativeButton(negativeText, negativeClickListener);
		return builder.create();
	}

	public static AlertDialog buildConfirmDialog(Context context, String msg,
	                                             String positiveText, DialogInterface.OnClickListener listener,
	                                             String negativeText, DialogInterface.OnClickListener negListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton(positiveText, listener);
		builder.setNegativeButton(negativeText, negListener);
		return builder.create();
	}

	public static AlertDialog buildOneButtonDialog(Context context, String msg, String positiveText, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton(positiveText, listener);
		return builder.create();
	}

	public static AlertDialog buildTitledDialog(Context context, String title, String msg,
	                                            String positiveText, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton(positiveText, listener);

		return builder.create();
	}

	/**
	 * The URL prefix picks the tag: the analysis-charts base gives "_moneyflow", the mini-chart
	 * base "_minichart", and any other URL is ignored. The analysis base is tested first, which
	 * matters only if one base is a prefix of the other. A null url throws NullPointerException; a
	 * null activity returns early.
	 */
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

		if (TextUtils.isEmpty(urlTag))
			return;

		activity.onPopupDismissed(activity.getPlaceholderText(activity.hasFullAccess(), languageIndex) + code + urlTag);
	}

	/**
	 * Builds the styled message dialog without showing it. Both buttons share onClickListener,
	 * which must tell them apart by view id. A null title or message hides that view. A message
	 * gets 20 dp side margins, which requires its parent to be a LinearLayout, and a non-zero
	 * styledHintResource is drawn below the text.
	 */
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
	}

	/**
	 * Empty, like the other logging hooks.
	 */
	public static void logExceptionWithMessage(String tag, Exception e)
	{
	}

	/**
	 * Locale.equals compares language, country and variant, so only a configuration locale of
	 * plain English, as setAppLanguage sets it, uses billion, million and thousand. Every other
	 * locale, English with a region included, uses yi (1e8), qianwan (1e7), baiwan (1e6), wan
	 * (1e4) and qian (1e3). Negative values and values below 1000 are formatted unscaled. Example:
	 * 2500000 gives 2.5 with the million word in English and 2.5 with the baiwan word otherwise.
	 */
	public static String formatMoneyLocalized(double value, boolean showSign, int maxFloatDigits, Context context)
	{
		Configuration config = context.getResources().getConfiguration();
		if (config.locale.equals(Locale.ENGLISH))
		{
			// billion
			double axis = value / (1000000 * 1000);
			if (axis >= 1)
			{
				// 10e8 is 1e9, the same divisor as the test above; likewise 10e5 is 1e6 and 10e2
				// is 1e3 in the branches below.
				return formatNumberSigned(value / (10e8), 1, showSign, maxFloatDigits) + context.getString(R.string.billion);

			}
			else
			{
				// million
				axis = value / (1000 * 1000);
				if (axis >= 1)
				{
					return formatNumberSigned(value / (10e5), 1, showSign, maxFloatDigits) + context.getString(R.string.million);
				}
				else
				{
					// thousand
					axis = value / (1000);
					if (axis >= 1)
					{
						return formatNumberSigned(value / (10e2), 1, showSign, maxFloatDigits) + context.getString(R.string.thousand);
					}
				}
			}
		}
		else
		{
			// yi (1e8)
			double axis = value / (1000000 * 100);
			if (axis >= 1)
			{
				// 10e7 is 1e8; the later branches divide by 10e6 (1e7), 10e5 (1e6), 10e3 (1e4) and
				// 10e2 (1e3), each matching its own test.
				return formatNumberSigned(value / (10e7), 1, showSign, maxFloatDigits) + context.getString(R.string.yi);

			}
			else
			{
				// qianwan (1e7)
				axis = value / (10 * 1000 * 1000);
				if (axis >= 1)
				{
					return formatNumberSigned(value / (10e6), 1, showSign, maxFloatDigits) + context.getString(R.string.qianwan);
				}
				else
				{
					// baiwan (1e6)
					axis = value / (1000 * 1000);
					if (axis >= 1)
					{
						return formatNumberSigned(value / (10e5), 1, showSign, maxFloatDigits) + context.getString(R.string.baiwan);
					}
					else
					{
						// wan (1e4)
						axis = value / (10000);
						if (axis >= 1)
						{
							return formatNumberSigned(value / (10e3), 1, showSign, maxFloatDigits) + context.getString(R.string.wan);
						}
						else
						{
							// qian (1e3)
							axis = value / (1000);
							if (axis >= 1)
							{
								return formatNumberSigned(value / (10e2), 1, showSign, maxFloatDigits) + context.getString(R.string.qian);
							}
						}
					}
				}
			}
		}

		return formatNumberSigned(value, 1, showSign, maxFloatDigits);
	}

	/**
	 * 1e9 and up get "B" with up to three decimals, 1e6 "M" with three, 1e3 "K" with one, and
	 * smaller values up to one decimal with no suffix. Minimum integer digits is 0, so a value
	 * below 1 prints without a leading zero, e.g. 0.5 as ".5". Example: 1234567 rounds to 1.235
	 * and prints "1.235M". Negative values are not scaled.
	 */
	public static String formatVolumeShort(double value)
	{
		// billion
		double axis = value / (1000000 * 1000);
		if (axis >= 1)
		{
			return formatNumber(value / (10e8), false, 0, true, 0, 3, false, 0, 0, "") + "B";

		}
		else
		{
			// million
			axis = value / (1000 * 1000);
			if (axis >= 1)
			{
				return formatNumber(value / (10e5), false, 0, true, 0, 3, false, 0, 0, "") + "M";
			}
			else
			{
				// thousand
				axis = value / (1000);
				if (axis >= 1)
				{
					return formatNumber(value / (10e2), false, 0, true, 0, 1, false, 0, 0, "") + "K";
				}
			}
		}
		return formatNumber(value, false, 0, true, 0, 1, false, 0, 0, "");
	}


	/**
	 * Shows the agreement dialog under a fixed tag, by which FragmentManager.findFragmentByTag can
	 * find it.
	 */
	public static void showEipoDisclaimer(FragmentManager fragmentManager)
	{
		DisclaimerDialog2 dialog = new DisclaimerDialog2();
		dialog.show(fragmentManager, "EIPODisclaimerAgreementDialog");
	}

	/**
	 * Only 0 to 3 change the theme; other values leave it as is. setTheme must run before the
	 * context inflates its views for them to use the theme.
	 */
	public static void applyTheme(Context context, int theme)
	{
		switch (theme)
		{
			case 0:
				context.setTheme(R.style.Theme_Default);
				break;
			case 1:
				context.setTheme(R.style.Theme_Dark);
				break;
			case 2:
				context.setTheme(R.style.Theme_Female);
				break;
			case 3:
				context.setTheme(R.style.Theme_Male);
				break;
			default:
				break;
		}
	}

	/**
	 * The text goes into the title slot of showConfirmDialogText, with the alt and content slots
	 * left empty.
	 */
	public static void showConfirmDialog(FragmentManager fragmentManager, String content)
	{
		Util.showConfirmDialogText(fragmentManager, content, "", "");
	}

	/**
	 * The message is set before show(); the close listener is attached only when one is given.
	 */
	public static void showSuccessFailSimple(FragmentManager fragmentManager, String message, boolean isSuccess, CmsResultDialogFragment.CloseListener listener)
	{
		final CmsResultDialogFragment resultDialog = new CmsResultDialogFragment();
		resultDialog.showMessage(message, isSuccess);

		if (listener != null)
			resultDialog.setCloseListener(listener);

		resultDialog.show(fragmentManager, "SuccessFailDialog");
	}

	/**
	 * An empty resultCode skips the sub message; a null one throws NullPointerException at equals.
	 */
	public static void showSuccessFailDialogWithCode(FragmentManager fragmentManager, String title, String resultCode, boolean isSuccess, String alt, int code, CmsResultDialogFragment.CloseListener listener)
	{
		final CmsResultDialogFragment resultDialog = new CmsResultDialogFragment();
		resultDialog.showMessageWithLeftButton(title, isSuccess, alt, code);

		if (!resultCode.equals(""))
			resultDialog.setSubMessage(resultCode);

		if (listener != null)
			resultDialog.setCloseListener(listener);

		resultDialog.show(fragmentManager, "SuccessFailDialog");
	}

	/**
	 * Unlike showSuccessFailDialogWithCode, the sub message is always set here, even when
	 * resultCode is empty.
	 */
	public static void showSuccessFailDialog(FragmentManager fragmentManager, String title, String resultCode, boolean isSuccess, CmsResultDialogFragment.CloseListener listener)
	{
		final CmsResultDialogFragment resultDialog = new CmsResultDialogFragment();
		resultDialog.showMessage(title, isSuccess);

		resultDialog.setSubMessage(resultCode);

		if (listener != null)
			resultDialog.setCloseListener(listener);

		resultDialog.show(fragmentManager, "SuccessFailDialog");
	}

	/**
	 * The listener goes to showResult and, when non-null, is also set as the close listener.
	 */
	public static void showSuccessFailDialogWithUrl(FragmentManager fragmentManager, String title, boolean isSuccess, String url, CmsResultDialogFragment.CloseListener listener)
	{
		final CmsResultDialogFragment resultDialog = new CmsResultDialogFragment();
		resultDialog.showResult(title, isSuccess, url, listener);
		if (listener != null)
			resultDialog.setCloseListener(listener);

		resultDialog.show(fragmentManager, "SuccessFailDialog");
	}


	public static void showConfirmDialogText(FragmentManager fragmentManager, String title, String alt, String content)
	{
		ConfirmDialog confirmDialog = new ConfirmDialog();
		confirmDialog.setTexts(title, alt, content);
		confirmDialog.show(fragmentManager, "ConfirmDialog");
	}

	/**
	 * The news source of a headline category: the market-move categories (86 to 90) are "AAMM",
	 * the A-share categories (all, 2, 3, ind, 16 to 27) "dzh", the others "AAFN". The headline
	 * screen tracks the same groups (aamm, Ashare_news, aafn).
	 */
	public static String getSourceTag(String categoryId)
	{
		// A switch on a null String throws NullPointerException, so null is mapped to "AAFN"
		// first.
		if (categoryId == null)
			return "AAFN";
		switch (categoryId)
		{
			case "86": case "87": case "88": case "89": case "90":
				return "AAMM";
			case "all": case "2": case "3": case "ind": case "16": case "17": case "18": case "19":
			case "20": case "21": case "23": case "24": case "25": case "26": case "27":
				return "dzh";
			default:
				return "AAFN";
		}
	}

	/**
	 * A screen counts as a tablet when its long side is less than 1.5 times its short side, e.g.
	 * 2048x1536 at about 1.33, or when the is_tablet string resource reads "true"; 1920x1200 at
	 * 1.6 passes only through the resource.
	 */
	public static boolean isTabletDevice(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		Display display = manager.getDefaultDisplay();
		display.getMetrics(metrics);
		return (float) Math.max(metrics.heightPixels, metrics.widthPixels) / Math.min(metrics.heightPixels, metrics.widthPixels) < 1.5 || context.getString(R.string.is_tablet).equals("true");
	}

	/**
	 * Shows a buy/sell bubble above view and gives view the theme's drawableSetAn background until
	 * the popup closes, when resetBackground restores it. Both labels share one listener, and
	 * onTradeBubbleClick tells buy from sell by view id. The x offset uses only the view's
	 * measured width, not its left edge, and y places the bubble's height above the view's top.
	 */
	public static void showTradeBubble(Context context, View view, int code, boolean isDefaultMarketPosition)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		BubbleLayout bubbleLayout = (BubbleLayout) layoutInflater.inflate(R.layout.view_item_watch_list_buy_sell_bubble_pop_up, null);
		PopupWindow popupWindow = BubblePopupHelper.create(context, bubbleLayout);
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

	/**
	 * Same bubble for a code given as text: market_position is fixed at 5 and the code goes into
	 * the bundle as a String. The context must be a MainActivity, because the click handler casts
	 * it to open page 503.
	 */
	public static void showWatchBubble(Context context, View view, String code)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		BubbleLayout bubbleLayout = (BubbleLayout) layoutInflater.inflate(R.layout.view_item_watch_list_buy_sell_bubble_pop_up, null);
		PopupWindow popupWindow = BubblePopupHelper.create(context, bubbleLayout);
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
				((MainActivity) context).openPageWithBundle(503, bundle);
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

	/**
	 * Places the info bubble to the left of view, 20 px clear of its left edge, with its top at
	 * the view's bottom; it has no click handling of its own.
	 */
	public static void showInfoBubble(Context context, View view)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		BubbleLayout bubbleLayout = (BubbleLayout) layoutInflater.inflate(R.layout.view_item_watch_list_info_bubble_pop_up, null);
		PopupWindow popupWindow = BubblePopupHelper.create(context, bubbleLayout);
		int width = (int) context.getResources().getDimension(R.dimen.cms_watch_list_info_bubble_pop_width);

		int[] location = new int[2];
		view.getLocationInWindow(location);
		popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - width - 20, location[1] + view.getHeight());
	}

	/**
	 * With the default-market flag the position stays 0. Otherwise the absolute code is padded to
	 * six digits and classified: 600000 gives 1 (SHA), 900001 gives 2 (SHB), 200001 gives 4 (SZB).
	 * Codes such as 1 or 700 pad to "000001" or "000700" and give 3 (SZA) through the fallback,
	 * and seven or more digits are NA and stay 0. Each line overwrites the position only on a
	 * match.
	 */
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
		((MainActivity) context).openPageWithBundle(503, bundle);
		popupWindow.dismiss();
	}


	public static void showHkidrConsent(FragmentManager fragmentManager)
	{
		DisclaimerDialog3 dialog = new DisclaimerDialog3();
		dialog.show(fragmentManager, "HKIDRConsentDialog");
	}

	/**
	 * Every entry passes while the spread table is not loaded. Otherwise commas are stripped from
	 * typedShare before parsing; text that still does not parse throws NumberFormatException,
	 * which is not caught here.
	 */
	public static boolean checkTradeLimit(boolean isBuy, String typedShare, String code)
	{
		if (SpreadManager.getInstance().isLoaded())
		{
			return SpreadManager.getInstance().isPriceValid(isBuy, code, Double.parseDouble(typedShare.replace(",", "")));
		}
		return true;
	}

	/**
	 * Does nothing unless settings hold a parcelable under "aa01". The request carries the
	 * language extra, the "aa9" value as user_id and the MD5 hex of the trimmed "aa10" value as
	 * password. A missing "aa10" makes new String(null) throw NullPointerException.
	 */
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

	/**
	 * Passes an empty alt text and true to setTextsAndHideCancel, then attaches the listener
	 * before showing.
	 */
	public static void showConfirmDialogWithListener(FragmentManager fragmentManager, String title, String content, ConfirmDialog.ConfirmListener listener)
	{
		ConfirmDialog confirmDialog = new ConfirmDialog();
		confirmDialog.setTextsAndHideCancel(title, "", content, true);
		confirmDialog.setListener(listener);
		confirmDialog.show(fragmentManager, "ConfirmDialog");
	}

	public static void showConfirmDialogWithCallback(FragmentManager fragmentManager, String title, String alt, String content, ConfirmDialog.ConfirmListener listener)
	{
		ConfirmDialog confirmDialog = new ConfirmDialog();
		confirmDialog.setTexts(title, alt, content);
		confirmDialog.setListener(listener);
		confirmDialog.show(fragmentManager, "ConfirmDialog");
	}

	public static void showPlaceOrderReminder(FragmentManager fragmentManager)
	{
		ReminderDialog reminderDialog = new ReminderDialog();
		reminderDialog.show(fragmentManager, "PlaceOrderReminderDialog");
	}

	public static void showPopupMessage(FragmentManager fragmentManager, String title, String listName)
	{
		MessageDialog messageDialog = new MessageDialog();
		messageDialog.setContent(title, listName);
		messageDialog.show(fragmentManager, "PopupMessageDialog");
	}



	public static void showDisclaimerDialog(FragmentManager fragmentManager)
	{
		DisclaimerDialog dialog = new DisclaimerDialog();
		dialog.show(fragmentManager, "DisclaimerAgreementDialog");
	}

	/**
	 * A true "skip_login_disclaimer" extra goes straight to startHkidRegistration; a false or
	 * missing one shows the disclaimer dialog instead.
	 */
	public static void showLoginDisclaimer(MainActivity activity, SearchHistoryIntent settings, FragmentManager fragmentManager)
	{
		if (settings.getBooleanExtra("skip_login_disclaimer", false))
		{
			activity.startHkidRegistration();
		}
		else
		{
			showDisclaimerDialog(fragmentManager);
		}
	}}
