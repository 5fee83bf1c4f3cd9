package app.chart.engine;

import android.os.Handler;
import android.os.Looper;

import app.chart.ChartController;
import app.chart3.StockChartInfo;
import app.model.AppInfoIntent;
import app.model3.AbstractModel;
import app.model3.PropertyEvent;
import app.settings.Criteria;

import com.valletro.dataManager.MdfUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The chart data of the China quote page: the chart controller's requests (channel 5) for one
 * symbol at a time at the period the page picks; the page's Callback hears on the UI thread when
 * the chart data has changed, and a request is busy until its chart is ready.
 */
public class ChartEngine extends ChartController {

	public interface Callback {
		void onChartDataReady();
	}

	private final Callback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean busy;
	private volatile boolean ready;

	public ChartEngine(Callback callback, AppInfoIntent appInfo) {
		super(null);
		this.callback = callback;
	}

	public void initialize() {
		start();
	}

	/** The symbol as the container names its chart: the page's "5.HK" is charted as "00005.HK". */
	public String formatSymbol(String input) {
		String code = normalizeCode(input.trim());
		int key = code.contains(".") ? MdfUtils.parseCode(code) : -1;
		return key < 0 ? code : MdfUtils.toCode(key).toString();
	}

	public void setUpdateMode(Criteria.UpdateMode mode) {
		setChartType(mode);
	}

	public void clearCache() {
		clear();
		ready = false;
	}

	public void requestData(String symbol) {
		busy = true;
		ready = false;
		loadCodes(new ArrayList<String>(Collections.singletonList(symbol)));
	}

	/** The symbol's chart, or null while it holds no records (the page then shows no chart). */
	public StockChartInfo getChartData(String symbol) {
		StockChartInfo info = getChartInfoByCode(symbol);
		return info == null || info.getRecordCount() == 0 ? null : info;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isReady() {
		return ready;
	}

	public void pause() {
		stop();
	}

	public void cancel() {
		destroy();
	}

	/** The channel keeps the models of earlier requests once released: the chart is a live one. */
	@Override
	public void modelPropertyInit(AbstractModel[] models) {
		ArrayList<AbstractModel> live = new ArrayList<AbstractModel>();
		for (AbstractModel model : models) {
			if (!model.isReleased()) {
				live.add(model);
			}
		}
		super.modelPropertyInit(live.toArray(new AbstractModel[0]));
	}

	/** The chart info properties ChartController refreshes on; _CI_READY ends the request. */
	@Override
	public void modelPropertyChange(PropertyEvent event) {
		super.modelPropertyChange(event); // the code has its chart (hasChartDataByCode)
		switch (event.getPropertyName()) {
			case "_CI_READY":
				busy = false;
				ready = true;
				break;
			case "_CI_AT":
			case "_CI_ATS":
			case "_CI_ITS":
			case "_CI_UT":
			case "_CI_UTS":
				break;
			default:
				return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onChartDataReady();
			}
		});
	}
}
