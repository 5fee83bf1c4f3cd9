/*
 * Fetches app configuration from one of two version hosts, chosen at random on each call, and
 * parses the '|'-separated reply into an AppInfoIntent. The first six fields are always read in
 * order. Each later field is read only while tokens remain, so a shorter reply leaves the later
 * keys unset. Nested fields use ':' for ad patterns, ';' between the start and end session lists,
 * and ',' inside each list.
 */
package app.download;

import android.content.Context;

import java.security.SecureRandom;

import app.config.DateFormats;
import app.config.TaskCallback;
import app.model.AppInfoIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import com.valletro.mwinner.AppUrls;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenReader;
import com.valletro.util.TokenizerFactory;

public class VersionCheckTask extends HttpRequestTask {
	private static final String defaultVersionUrl = "http://" + AppUrls.chartHost + "/apps/getversion.ashx?platform=android";
	private static final String mirrorVersionUrl = "http://" + DateFormats.altVersionHost + "/apps/getversion.ashx?platform=android";

	public VersionCheckTask(Context context, PairedFlagIntent request, int appMode, TaskCallback onSuccess, TaskCallback onFailure) {
		// Unlike the other tasks, this constructor also passes appMode to the base task.
		super(context, request, appMode, onSuccess, onFailure);
	}

	@Override
	protected boolean validateRequest(PairedFlagIntent request) {
		// No extras are needed, because the URLs carry no request data.
		return true;
	}

	@Override
	protected String[] buildUrls(PairedFlagIntent request) {
		StringBuilder url = new StringBuilder();
		
		SecureRandom sr = new SecureRandom();
		// SecureRandom.nextInt(2) returns 0 or 1 with equal odds, so requests are split roughly
		// evenly between the two hosts.
		if(sr.nextInt(2) == 0){
			url.append(defaultVersionUrl);
		}
		else{
			url.append(mirrorVersionUrl);
		}
		
		String[] urls = { url.toString() };
		return urls;
	}

	@Override
	protected Response parseResponse(PairedFlagIntent request, String... strs) {
		Response m = new Response();
		m.putExtra("status", 0);
		TokenReader t = TokenizerFactory.createFor(strs[0], "|");
		AppInfoIntent appInfo = new AppInfoIntent();
		appInfo.putExtra("version_number", t.nextToken());
		appInfo.putExtra("ad_control", t.nextInt());
		appInfo.putExtra("hk_market_last_trading_date", t.nextToken());
		appInfo.putExtra("china_market_last_trading_date", t.nextToken());
		// Only an exact "T" means trading time; any other text, including "t", stores false.
		if ("T".equals(t.nextToken()))
			appInfo.putExtra("is_hk_market_trading_time", true);
		else
			appInfo.putExtra("is_hk_market_trading_time", false);
		appInfo.putExtra("banner_update_interval", t.nextInt());

		// Each optional field is identified only by its position, so it can appear only if every
		// field before it is present.
		if (t.hasMoreTokens())
			appInfo.putExtra("one_time_control", t.nextInt());
		
		if (t.hasMoreTokens()) {
		    Tokenizer tk = TokenizerFactory.createFor(t.nextToken(), ":");
			int count = tk.countTokens();
			int count2 = 0;
			// The array is sized from countTokens before reading, and the loop also stops when
			// tokens run out. For example, "3:5:7" gives adPatterns {3, 5, 7}.
			int[] adPatterns = new int[count];
			for (; count2 < count && tk.hasMoreTokens(); count2++) {
				adPatterns[count2] = tk.nextInt();
			}
			appInfo.putExtra("ad_patterns", adPatterns);
		}

		if (t.hasMoreTokens())
			appInfo.putExtra("issuer", t.nextToken());

		if (t.hasMoreTokens())
			appInfo.putExtra("issuer_hk_quote_stock_etf", t.nextInt());

		if (t.hasMoreTokens())
			appInfo.putExtra("issuer_hk_quote_warrant_cbbc", t.nextInt());
		
		if(t.hasMoreTokens()){
			// Start times come before the ';' and end times after it, each list comma-separated.
			// For example, "0930,1300;1200,1600" gives two starts and two ends.
			TokenReader tSession = TokenizerFactory.createFor(t.nextToken(), ";");
			if(tSession.hasMoreTokens()){
				Tokenizer tkSession = TokenizerFactory.createFor(tSession.nextToken(), ",");
				String starts[] = new String[tkSession.countTokens()];
				for(int i=0;i<starts.length
						;i++){
					starts[i]=tkSession.nextToken();
				}
				appInfo.putExtra("trading_start", starts);
			}
			if(tSession.hasMoreTokens()){
				Tokenizer tkSession = TokenizerFactory.createFor(tSession.nextToken(), ",");
				String ends[] = new String[tkSession.countTokens()];
				for(int i=0;i<ends.length
						;i++){
					ends[i]=tkSession.nextToken();
				}
				appInfo.putExtra("trading_end", ends);
			}
			
		}
		if(t.hasMoreTokens())
			appInfo.putExtra("show_sh_hk", !t.nextToken().equals("0"));

		if(t.hasMoreTokens()){
			String messageId = t.nextToken();
			// A message id of "0" is stored as null instead of the text "0".
			appInfo.putExtra("latest_notice_box_msg_id", "0".equals(messageId)? null: messageId);
		}
		
		if(t.hasMoreTokens())
			appInfo.putExtra("issuer_basic_quote_stock_etf", t.nextInt());

		if(t.hasMoreTokens())
			appInfo.putExtra("issuer_basic_quote_warrant_cbbc", t.nextInt());
		
		if(t.hasMoreTokens())
			appInfo.putExtra("location", t.nextToken());
		
		if(t.hasMoreTokens())
			appInfo.putExtra("location_check", !t.nextToken().equals("0"));
		
		if(t.hasMoreTokens())
			appInfo.putExtra("is_facebook_like_on", !t.nextToken().equals("0"));
		
		if(t.hasMoreTokens())
			appInfo.putExtra("is_price_alert_subscription_page_shown", !t.nextToken().equals("0"));
		
		m.putExtra("body", appInfo);
		return m;
	}

}
