/*
 * Sends extra bid/ask messages to the session on top of the base request handling. After a
 * request's models arrive it sends a request message, and after a cancel is dispatched it sends a
 * cancel message. Both hooks act only on a ChartRequest with the "req.chart.bidAsk" flag set,
 * exactly one code and a nonzero period. The protocol id depends only on whether that period is
 * intraday.
 */
package app.controller;

import app.anim.ViewManager;
import app.model3.AbstractModel;
import app.period.PeriodType;
import app.settings.Criteria;

import com.valletro.dataManager.MDFSession;

import request.ChartRequest;

/**
 * Specified controller for handling bid ask request and cancelling request.
 */
public class BidAskController extends DataRequestController {

    /**
     * Required data manager.
     *
     * @param dataManager the data manager
     * @param protocol the protocol resolver
     */
    public BidAskController(MDFSession dataManager, ProtocolResolver protocol) {
        super(dataManager, protocol);
    }

    @Override
    public void onCancelled(Criteria criteria, ViewManager viewManager, int uiChannel) {
        if (!(criteria instanceof ChartRequest)) {
            return;
        }

        ChartRequest chartRequest = (ChartRequest) criteria;
        boolean isBidAsk = chartRequest.isFlagSet("req.chart.bidAsk");
        // Requests without the bid-ask flag, or with more or fewer than one code, get only the
        // base handling.
        if (!isBidAsk || chartRequest.codeArray.length != 1) {
            return;
        }
        int period = chartRequest.getPeriod();
        MDFSession dataManager = super.getDataManager();

        // A period of 0 sends nothing.
        if (period == 0) {
            return;
        }
        short protocolType;
        // Intraday periods use 0x4231 (16945); every other nonzero period uses 0x4244 (16964), the
        // same split as the request hook below.
        if (PeriodType.isIntraday(period)) {
            protocolType = 0x4231; // 16945
        } else {
            protocolType = 0x4244; // 16964
        }

        logMessage("CANCEL", "CHAN: " + uiChannel + " MSGID: " + protocolType + " MSG: " + criteria);
        // Like the base class's cancel path, the cancel goes out through onDispatch, while the
        // request hook uses onMessage with the same id.
        dataManager.onDispatch(protocolType, criteria);
    }

    @Override
    public void onMessagesReceived(Criteria criteria, int uiChannel, AbstractModel[] models) {
        // The base class calls this after the cache lookup, so this message goes out before the
        // base class sends its own onMessage for the same converted criteria.
        if (!(criteria instanceof ChartRequest)) {
            return;
        }

        ChartRequest chartRequest = (ChartRequest) criteria;
        boolean isBidAsk = chartRequest.isFlagSet("req.chart.bidAsk");
        if (!isBidAsk || chartRequest.codeArray.length != 1) {
            return;
        }
        int period = chartRequest.getPeriod();
        MDFSession dataManager = super.getDataManager();

        if (period == 0) {
            return;
        }
        short protocolType;

        if (PeriodType.isIntraday(period)) {
            protocolType = 0x4231; // 16945
        } else {
            protocolType = 0x4244; // 16964
        }

        logMessage("REQUEST", "CHAN: " + uiChannel + " MSGID: " + protocolType + " MSG: " + criteria);
        dataManager.onMessage(protocolType, criteria);
    }
}
