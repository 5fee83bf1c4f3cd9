package app.download;

import android.content.Context;
import android.util.SparseArray;

import app.config.TaskCallback;
import app.model.PairedFlagIntent;

/**
 * Request id (the high part of a request's flags) -> the download task that answers it, for the
 * request dispatcher. Where one id is served by two tasks, the first whose validateRequest
 * accepts the request's extras answers it. Id 16 (the streaming feed) goes to the one
 * StreamingDownloadTask, which keeps its connection between requests.
 */
public final class TaskTable {

    /** Builds the task for one request; the download tasks' constructors fit it. */
    public interface TaskFactory {
        HttpRequestTask create(Context context, PairedFlagIntent request, TaskCallback callback,
                TaskCallback errorCallback);
    }

    private static final SparseArray<TaskFactory[]> TASKS = new SparseArray<TaskFactory[]>();

    private static StreamingDownloadTask streaming;

    static {
        put(4, LoginDownloadTask::new);
        put(12, ForexTask::new);
        put(20, AdrListTask::new);
        put(24, AhDownloadTask::new);
        put(28, CommoditiesDownloadTask::new);
        put(32, CorporateEventDownloadTask::new);
        put(36, DividendHistoryDownloadTask::new);
        put(40, LivePickDownloadTask::new);
        put(44, SponsorPerformanceDownloadTask::new);
        put(48, TradingPlatformDownloadTask::new);
        put(52, UsQuoteDownloadTask::new);
        put(56, DynamicQuoteTask2::new, MarketQuoteDownloadTask::new);
        // the constituents of an industry (64) or index (168), the ETFs (72, with their NAV)
        put(64, typed(1, DynamicQuoteTask::new));
        put(72, typed(3, DynamicQuoteTask::new));
        put(76, NewsHeadlineDownloadTask::new);
        put(92, FinancialArticleDownloadTask::new);
        put(96, FinancialArticleContentDownloadTask::new);
        put(100, FrontIndexTask::new);
        put(104, Top20Task::new);
        put(108, StockSearchDownloadTask::new);
        put(112, IndexDownloadTask::new);
        put(120, CurrentIpoDownloadTask::new);
        put(124, UpcomingIpoTask::new);
        put(128, ListedIpoDownloadTask::new);
        put(136, DynamicQuoteTask::new, QuoteDownloadTask::new);
        put(140, AccountActivationTask::new);
        put(144, GetAlertSettingDownloadTask::new);
        put(148, SetAlertSettingDownloadTask::new);
        put(152, (c, r, cb, err) -> new VersionCheckTask(c, r, 1, cb, err));
        put(160, RelatedQuoteTask::new);
        put(164, StockDetailsDownloadTask::new);
        put(168, typed(1, DynamicQuoteTask::new));
        put(172, MarketQuoteDownloadTask::new);
        put(176, RelatedWarrantTask::new);
        put(184, DynamicQuoteDownloadTask::new, IndexDownloadTask::new);
        put(188, ShortSellingDownloadTask::new);
        put(192, ForexIndexTask::new);
        put(196, AaCloudRestoreDownloadTask::new);
        put(200, typed(1, PortfolioTask2::new));
        put(204, ForexIndexListTask::new);
        put(208, typed(1, ManagePortfolioDownloadTask::new));
        put(212, typed(2, ManagePortfolioDownloadTask::new));
        put(216, typed(3, ManagePortfolioDownloadTask::new));
        put(220, typed(4, ManagePortfolioDownloadTask::new));
        put(224, typed(5, ManagePortfolioDownloadTask::new));
        put(228, typed(6, ManagePortfolioDownloadTask::new));
        put(232, SpreadDownloadTask::new);
        put(236, typed(3, PortfolioTask2::new));
        put(240, typed(4, PortfolioTask2::new));
        put(244, typed(2, PortfolioTask2::new));
        put(248, AssociateStockTask2::new);
        put(252, typed(1, ShortSellingDownloadTask::new));
        put(256, ServerTimeDownloadTask::new);
        put(260, SetBoundDeviceDownloadTask::new);
        put(264, CancelTradingEventTask::new);
        put(268, SetAlertSettingTask::new);
        put(272, BrokerListTask::new);
        put(276, FuturesIndexListTask::new);
        put(280, FuturesIndexDownloadTask::new);
        put(288, FuturesSearchTask::new);
        put(292, CommentaryLoader::new);
        put(296, CommentaryDownloadTask::new);
        put(300, NewsIndicatorDownloadTask::new);
        put(304, StockListTask::new);
        put(308, BasicQuoteDownloadTask::new, AssociateStockTask2::new);
        put(312, BasicQuoteDownloadTask::new, AssociateStockTask2::new);
        put(316, AShareWatchListDownloadTask::new);
        put(320, AShareIndexConstituentListDownloadTask::new);
        put(328, AShareDetailedQuoteDownloadTask::new);
        put(332, DetailedQuoteDownloadTask::new);
        put(336, Top20DownloadTask::new);
        put(340, QuotaBalanceTask::new);
        put(344, DividendHistoryTask::new);
        put(348, DynamicQuoteTask::new, QuoteDownloadTask::new);
        put(352, DelayQuoteTask::new);
        put(356, ForexDownloadTask::new);
        put(360, AADeviceIdDownloadTask::new);
        put(364, PriceAlertConfigDownloadTask::new);
        put(368, SetPriceAlertDownloadTask::new);
        put(372, PriceAlertCounterTask::new);
        put(376, PriceAlertHistoryTask::new);
        put(380, PriceAlertSummaryTask::new);
        put(384, PriceAlertSyncTask::new);
        put(388, BoundDeviceTask::new);
        put(392, SetBoundDeviceDownloadTask::new);
        put(396, IndexQuoteDownloadTask::new);
        put(400, UsShareWatchListTask::new);
        put(404, CloudBackupDownloadTask::new);
        put(408, AaCloudRestoreDownloadTask::new);
        put(412, AACloudBackupDownloadTask2::new);
        put(416, EnterpriseLoginDownloadTask::new);
        put(420, SnapshotQuoteDownloadTask::new);
        put(428, DynamicQuoteDownloadTask::new);
        put(432, AccountSetupDownloadTask::new);
        put(436, ManageWatchListTask::new);
        put(444, EipoInfoTask::new);
        put(800, SnapshotQuoteUsDownloadTask::new);
        put(804, IndexQuoteDownloadTask::new);
        put(812, CheckDtdcDownloadTask::new);
    }

    private TaskTable() {
    }

    public static void put(int requestId, TaskFactory... factories) {
        TASKS.put(requestId, factories);
    }

    /**
     * The task reads which of its requests it runs from type_id, the screens name it by the
     * request id alone (Portfolio Anywhere: 200 the portfolios, 244 the summary, 236 the holdings,
     * 240 the news; 208 create, 212 rename, 216 delete, 220 add a holding, 224 edit it, 228
     * delete it): the id's type goes on the request unless it holds one.
     */
    private static TaskFactory typed(int typeId, TaskFactory factory) {
        return (context, request, callback, errorCallback) -> {
            if (!request.hasExtra("type_id")) {
                request.putExtra("type_id", typeId);
            }
            return factory.create(context, request, callback, errorCallback);
        };
    }

    public static TaskFactory[] get(int requestId) {
        return TASKS.get(requestId);
    }

    /**
     * The task for the request, not yet started: the first of the id's tasks that accepts the
     * request, else its first task (whose start then refuses the request). Null for an id that
     * no task serves.
     */
    public static HttpRequestTask create(Context context, PairedFlagIntent request, TaskCallback callback) {
        TaskFactory[] factories = TASKS.get(request.getHighPart());
        if (factories == null) {
            return null;
        }
        HttpRequestTask first = null;
        for (TaskFactory factory : factories) {
            HttpRequestTask task = factory.create(context, request, callback, callback);
            if (task.validateRequest(request)) {
                return task;
            }
            if (first == null) {
                first = task;
            }
        }
        return first;
    }

    /**
     * Starts the request's task; the answer comes to the callback on the UI thread.
     *
     * @throws IllegalArgumentException when no task serves the id or the request lacks an extra
     *         its task needs
     */
    public static DownloadTask request(Context context, PairedFlagIntent request, TaskCallback callback) {
        if (request.getHighPart() == 16) {
            synchronized (TaskTable.class) {
                if (streaming == null) {
                    streaming = new StreamingDownloadTask(context.getApplicationContext(), null);
                }
            }
            streaming.startJob(request, callback);
            return streaming;
        }
        HttpRequestTask task = create(context, request, callback);
        if (task == null) {
            throw new IllegalArgumentException("No task for request " + request.getHighPart());
        }
        task.start();
        return task;
    }
}
