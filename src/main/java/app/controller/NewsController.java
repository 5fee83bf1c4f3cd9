/*
 * Fills in news request messages before they are sent and copies their settings onto the news
 * models that come back. Before the cache lookup, onPrepareRequest sets a cache type chosen by UI
 * channel. When an access controller exists, it also sets source ids for the app's current locale.
 * After the lookup, onMessagesReceived copies the message's source id list and cache type onto
 * each NewsInfoModel received. Both steps act only on AACachedNewsMessage criteria and log an
 * error for anything else.
 */
package app.controller;

import app.chart3.NewsTimedInfo;
import app.core.AccessController2;
import app.core.AppHolder;
import i18n.Locales;
import app.model3.AbstractModel;
import app.settings.Criteria;

import com.valletro.comp.model.NewsInfoModel;
import com.valletro.dataManager.MDFSession;
import com.valletro.message.AACachedNewsMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Controller for news requests: sets the cache type and source ids of the message
 * and passes them on to the received news models.
 */
public class NewsController extends DataRequestController {

    /**
     * Source ids per locale, used whole for channel 19; a locale with no entry gives null.
     */
    private Map<Locale, short[]> sourceIdsByLocale = new HashMap<>();

    /**
     * Required data manager.
     *
     * @param dataManager the data manager
     * @param protocol the protocol resolver
     */
    public NewsController(MDFSession dataManager, ProtocolResolver protocol) {
        super(dataManager, protocol);
        sourceIdsByLocale.put(Locales.CHINESE, new short[]{3, 13, 18, 26});
        sourceIdsByLocale.put(Locales.ENGLISH, new short[]{1, 11, 17, 25});
        sourceIdsByLocale.put(Locales.JAPANESE, new short[]{15, 27});
    }

    /**
     * Picks one element by locale: index 0 for English, 1 for Chinese, 2 for Japanese, and null
     * for any other locale. Locales are compared by reference, so an equal but distinct Locale
     * instance also gives null. The array needs at least three elements for the Japanese case.
     */
    private short[] pickSourceIds(short[] sourceIds, Locale locale) {
        if (locale == Locales.ENGLISH) {
            return new short[]{sourceIds[0]};
        } else if (locale == Locales.CHINESE) {
            return new short[]{sourceIds[1]};
        } else if (locale == Locales.JAPANESE) {
            return new short[]{sourceIds[2]};
        }
        return null;
    }

    private boolean isNewsMessage(Criteria criteria) {
        boolean newsMessage = criteria instanceof AACachedNewsMessage;
        if (!newsMessage) {
            logMessage("ERROR", "Invalid news message for requesting security based news");
        }
        return newsMessage;
    }

    @Override
    public void onMessagesReceived(Criteria criteria, int uiChannel, AbstractModel[] models) {
        super.onMessagesReceived(criteria, uiChannel, models);
        if (!isNewsMessage(criteria)) {
            return;
        }
        if (models == null) {
            return;
        }
        AACachedNewsMessage message = (AACachedNewsMessage) criteria;

        for (AbstractModel abstractModel : models) {
            // Null entries and models that are not NewsInfoModel are skipped.
            if (abstractModel == null || !((Object) abstractModel instanceof NewsInfoModel)) {
                continue;
            }
            // A failure on one model is printed and the loop goes on with the next model.
            try {
                NewsInfoModel newsInfoModel = (NewsInfoModel) (Object) abstractModel;
                NewsTimedInfo newsChartInfo = newsInfoModel.getChartInfo();
                newsChartInfo.setSources(message.getSourceIDList());
                newsInfoModel.setCacheType(message.getCacheType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Update the cache type and data source of this message.
     */
    @Override
    public void onPrepareRequest(Criteria criteria, int uiChannel) {
        if (!isNewsMessage(criteria)) {
            return;
        }
        AACachedNewsMessage message = (AACachedNewsMessage) criteria;

        Locale currentLocale = AppHolder.currentApp().getLocale();
        AccessController2 acm = AppHolder.currentApp().getAccessController();
        // Channel 4 gives cache type 523 with one time-field source, 19 gives 522 with all sources
        // for the locale, and 21 gives 521 with one date-field source. Channel 25 gives 524 and
        // leaves the sources as they were. Any other channel leaves the message unchanged.
        switch (uiChannel) {
            case 4:
                message.setCacheType(523);
                // Update data source
                if (acm != null) {
                    // For an English locale this sets the single source
                    // NewsTimedInfo.timeFieldIds[0].
                    message.setSourceID(pickSourceIds(NewsTimedInfo.timeFieldIds, currentLocale));
                }
                break;
            case 19:
                message.setCacheType(522);
                // Update data source
                if (acm != null) {
                    message.setSourceID(sourceIdsByLocale.get(currentLocale));
                }
                break;
            case 21:
                message.setCacheType(521);
                // Update data source of the message
                if (acm != null) {
                    message.setSourceID(pickSourceIds(NewsTimedInfo.dateFieldIds, currentLocale));
                }
                break;
            case 25:
                message.setCacheType(524);
                break;
        }
    }

    /**
     * Always true, so the base class flushes the channel after every request, even when the models
     * are unchanged.
     */
    @Override
    protected boolean shouldRequestUpdate() {
        return true;
    }
}
