/*
 * Fills each row of an IPO application history list from the extras of a PlainIntentG item: symbol
 * with name, signed quantity, status text, application type, application number and a reformatted
 * application date. Status text is first looked up in IpoStatusCache using the raw status and the
 * category given to the constructor. Only when that lookup returns nothing does it fall back to
 * built-in string resources. In both routes an allotted status with a zero refund is shown as not
 * allotted. A recycled row view is reused when one is passed in, and every text field is rewritten
 * on each call.
 */
package app.cms.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model4.PlainIntentG;
import app.net.IpoStatusCache;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class IpoApplicationHistoryAdapter extends ArrayAdapter<PlainIntentG> {

  private LayoutInflater inflater;
  private Resources resources;
  /**
   * Passed with each raw status to IpoStatusCache.getStatus, so one status can map to different
   * cached text per category; the built-in fallback strings ignore it.
   */
  private int category = 0;

  public IpoApplicationHistoryAdapter(Context context, List<PlainIntentG> data, int type,
                                      View.OnClickListener clickListener) {
    super(context, 0, data);

    this.inflater = LayoutInflater.from(context);
    this.resources = context.getResources();
    this.category = type;
  }

  @Override
  public View getView(int position, View v, ViewGroup parent) {
    // Only a missing view is inflated; a passed-in view is a recycled row of this layout whose
    // seven text views are all set again below.
    if (v == null) {
      v = inflater.inflate(R.layout.list_item_ipo_application_history, parent, false);
    }

    PlainIntentG data = getItem(position);

    TextView marketView = (TextView) v.findViewById(R.id.text_view_ipo_application_history_market_hk);
    TextView symbolView = (TextView) v.findViewById(R.id.text_view_ipo_application_history_symbol);
    TextView qtyView = (TextView) v.findViewById(R.id.text_view_ipo_application_history_qty);
    TextView statusView = (TextView) v.findViewById(R.id.text_view_ipo_application_history_status);
    TextView applicationTypeView = (TextView) v.findViewById(R.id.text_view_ipo_application_history_app_type);
    TextView appNoView = (TextView) v.findViewById(R.id.text_view_ipo_application_history_order_no);
    TextView appDateView = (TextView) v.findViewById(R.id.text_view_ipo_application_history_app_date);

    String symbol = data.getStringExtra("aa0");
    String name = data.getStringExtra("aa1");
    double qty = data.getDoubleExtra("aa2", 0d);
    String status = data.getStringExtra("aa12");
    double refund = data.getDoubleExtra("aa7", 0d);
    String applicationType = data.getStringExtra("aa5");
    String application = data.getStringExtra("aa4");
    String applicationDate = data.getStringExtra("aa3");

    symbolView.setText(symbol + " " + name);
    qtyView.setText(Util.formatNumberSigned(qty, 1, true, 0));

    // Prefer the cached status text; otherwise fall back to the built-in strings
    String localStatus = IpoStatusCache.getInstance().getStatus(status, category);
    // On a cache hit only the allotted case is adjusted: a status of "allotted" in any case with
    // refund 0 is swapped for the cached "not_allotted" text, while a refund of 150 keeps the
    // cached allotted text.
    if (localStatus != null && !localStatus.isEmpty()) {
      if (status.equalsIgnoreCase("allotted")) {
        if (refund == 0) {
          localStatus = IpoStatusCache.getInstance().getStatus("not_allotted", category);
        }
      }
    } else if (status.equalsIgnoreCase("Accepted"))// IPO accepted
      localStatus = resources.getString(R.string.cms_ipo_history_status_accepted);
    else if (status.equalsIgnoreCase("Rejected"))// IPO rejected
      localStatus = resources.getString(R.string.cms_ipo_history_status_rejected);
    else if (status.equalsIgnoreCase("Processing"))
      localStatus = resources.getString(R.string.cms_ipo_history_status_processing);
    else if (status.equalsIgnoreCase("Opening"))// IPO Opening
      localStatus = resources.getString(R.string.cms_ipo_history_status_opening);
    else if (status.equalsIgnoreCase("Cancelled"))// IPO Cancelled
      localStatus = resources.getString(R.string.cms_ipo_history_status_cancelled);
    else if (status.equalsIgnoreCase("Allotted"))// IPO Allotted
      if (refund == 0f)// IPO not allotted
        localStatus = resources.getString(R.string.cms_ipo_history_status_not_allotted);
      else
        localStatus = resources.getString(R.string.cms_ipo_history_status_allotted);
    else if (status.equalsIgnoreCase("Invalid"))// IPO Invalid
      localStatus = resources.getString(R.string.cms_ipo_history_status_invalid);

    // If the cache gave nothing and the status matches none of the listed values, localStatus is
    // still the cache's null or empty result, and that is what the view receives.
    statusView.setText(localStatus);

    // The raw type code maps as "1" to the margin label and "2" to the cash label; any other code
    // blanks the column.
    switch (applicationType) {
    case "1":
      applicationType = resources.getString(R.string.cms_ipo_history_margin);
      break;
    case "2":
      applicationType = resources.getString(R.string.cms_ipo_history_cash);
      break;
    default:
      applicationType = "";
      break;
    }

    applicationTypeView.setText(applicationType);

    appNoView.setText(application);

    // The source text is parsed with a 14-digit year, month, day, hour, minute, second pattern,
    // and only the calendar part is written back with slashes. A ParseException blanks the date so
    // a recycled row never keeps an older date.
    try {
      SimpleDateFormat srcSdf = new SimpleDateFormat("yyyyMMddHHmmss");
      Date date = srcSdf.parse(applicationDate);
      appDateView.setText(new SimpleDateFormat("yyyy/MM/dd").format(date));
    } catch (ParseException e) {
      e.printStackTrace();
      appDateView.setText("");
    }

    return v;
  }
}
