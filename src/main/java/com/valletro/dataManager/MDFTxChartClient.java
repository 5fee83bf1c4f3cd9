/*
 * Turns chart message requests into follow-up requests sent through the wrapped client, using
 * cached chart models to choose which record ranges to ask for. collectValues screens the ID with
 * mapCacheType. 16945 and 16964 go to handleQuoteRequest, which attaches per-code series nodes
 * typed by the request's period. 16980 goes to block fetching, followed by tick fetching for
 * non-ascending requests. 17236 passes the screen but reaches the default branch and sends
 * nothing. The cache engine is required at construction and the field is final.
 */
package com.valletro.dataManager;

import app.chart3.RedBoxTxInfo;
import app.market.ChartInfoModel;
import app.period.PeriodType;
import app.settings.Criteria;
import request.ChartRequest;

class MDFTxChartClient extends MDFClientWrapper {

    /**
     * Supplies the ChartInfoModel per code that sendBlocks reads and updates.
     */
    private final IMDFCacheEngine cacheEngine;

    public MDFTxChartClient(IMDFCacheEngine engine,  IMDFClient  client) {
        super(client);
        if(engine == null) {
            // Fails at construction, so sendBlocks never reads through a null engine.
            throw new NullPointerException("Missing 'cacheEngine' in the arguments");
        }
        
        this.cacheEngine = engine;
    }


    /**
     * Every handled ID maps to 21. Any other ID yields -1, which collectValues treats as not handled.
     */
    private short mapCacheType(short msgId) {
        short result = -1;
        switch(msgId) {
            case 16945: {
                result = 21;
                break;
            }
            case 16964: {
                result = 21;
                break;
            }
            case 16980: {
                result = 21;
                break;
            }
            case 17236: {
                result = 21;
                break;
            }
            default:
                break;
        }
        return result;
    }

    private void handleQuoteRequest(short msgId, Criteria request) {
        String[] codes = request.getColumns();
        ChartRequest chartReq = (ChartRequest) request;
        // The request with the series array attached is sent instead of the original.
        ChartRequest followup = (ChartRequest) request.copy();

        // The loop is sized from this codeArray but indexes getColumns() of the original, so both
        // must have the same length.
        int iNumCode = followup.codeArray.length;
        int period = chartReq.getPeriod();

        SeriesNode[] anSeries = new SeriesNode[iNumCode];
        for (int index = 0; index < iNumCode; index++) {
            int code = MdfUtils.parseCode(codes[index]);

            if (MdfUtils.isUnset(code)) {
                // An unset code leaves a null slot, which keeps anSeries aligned with the codes.
                continue;
            }

            byte cacheType = mapMarketCacheType(period);

            if (cacheType != -1) {
                anSeries[index] = new SeriesNode();
                anSeries[index].setTypedValues(msgId, cacheType, 1);
            }
        }
        followup.setAttachment(anSeries);

        // Goes to the base method, not this override, so the follow-up is not screened a second
        // time.
        super.collectValues(msgId, followup);
    }

    /**
     * For each code, asks for the block of records next to what the cached model already holds. An
     * ascending request goes backward (forward = 0); otherwise it goes forward (forward = 1).
     */
    private void sendBlocks(short cacheTypeId, short fetchMsgId, short cacheMsgId, ChartRequest request) {
        IMDFCacheEngine cache = cacheEngine;
        ChartInfoModel model = null;
        RedBoxTxInfo ti = null;

        int iItemCount = request.codeArray.length;
        boolean indexRequested = request.isAscending();

        for (int index = 0; index < iItemCount; index++) {

            int code = MdfUtils.parseCode(request.codeArray[index]);
            if (MdfUtils.isUnset(code)) {
                continue;
            }

            // The model must already be cached for this code. A null here fails on the next line.
            model = (ChartInfoModel) cache.get(cacheTypeId, code, null);
            // Cleared for each code. It becomes true again only when no fetch is needed, because
            // the minimum index stops it or the range is empty. It stays false when a fetch is
            // sent or the info has no flags or no records.
            model.setPropagated(false);

            ti = (RedBoxTxInfo) model.getInfo();
            // Locks the model so that reading and updating its info is one step relative to other
            // code holding the same lock.
            synchronized (model) {
                if ((ti.hasNoFlags() || ti.getRecordCount() == 0)) {
                    continue;
                } else {
                    int iFirst = 1;
                    int iLast = 1;
                    int forward = -1;
                    if (indexRequested) {
                        forward = 0;
                        int major = ti.getMinIndex();

                        // A minimum index of 0 or 1, or state bit 4 already set, stops the
                        // backward walk. Bit 4 is recorded and no fetch goes out.
                        if (major == 1 || major == 0 || ti.hasStateBit4()) {
                            ti.setStateBits((byte) 0x4);
                            model.setPropagated(true);
                            continue;
                        }

                        // Example: minIndex 300 with indicator type 100 gives iFirst 200 and iLast
                        // 299. minIndex 50 with 100 gives iFirst 1 and iLast 49.
                        iFirst = Math.max(1, ti.getMinIndex() - request.getIndicatorType());
                        iLast = ti.getMinIndex() - 1;
                    } else {
                        forward = 1;
                        // With maxIndex 500, iFirst is 501 and iLast is -1.
                        iFirst = Math.max(1, ti.getMaxIndex() + 1);
                        iLast = -1;
                    }

                    // iLast is -1 on the forward path, so only backward ranges can meet this
                    // check. It logs, marks the model propagated and sends no fetch.
                    if (iFirst > iLast && (iFirst != 1 && iLast != -1)) {
                        log("IGNORE", "First>Last" + iFirst + "," + iLast);
                        model.setPropagated(true);
                        continue;
                    }

                    SeriesNode an = new SeriesNode();
                    // index is the code's position in the original request, not in the single-code
                    // fetch built below.
                    an.setSeries((byte) forward, (byte) cacheTypeId, index, iFirst, iLast);
                    ChartRequest fetch = new ChartRequest();
                    fetch.setIndex(0);
                    fetch.setCode(request.codeArray[index]);
                    fetch.setAttachment(an);
                    fetch.setDataReload(request.isDataReload());
                    // Each remaining code gets its own single-code fetch, sent through the base
                    // under fetchMsgId.
                    super.collectValues(fetchMsgId, fetch);

                }
            }
        }
    }

    private void sendTicks(short msgId, short cacheMsgID, Criteria req) {
        ChartRequest request = (ChartRequest) req;
        String[] codes = req.getColumns();
        ChartRequest copy = (ChartRequest) req.copy();

        int codeCount = codes.length;
        int limit = -1;

        
        // Send Out Block Criteria
        sendBlocks((short) 63, (short) 32, (short) 31, request);

        // Fill in attachment before sending out the request
        for (int index = 0; index < codeCount; index++) {
            final int code = MdfUtils.parseCode(codes[index]);

            if (MdfUtils.isUnset(code)) {
                continue;
            }

            // Example: a code in market 9 with indicator type 500 asks for 250 ticks. A code in
            // another market with indicator type 20 asks for 20.
            limit = MdfUtils.marketIdOf(code) == 9 ? 250 : 40;
            SeriesNode an = new SeriesNode();
            an.setTypedValues(msgId, (byte) 63, Math.min(limit, request.getIndicatorType()));

            ChartRequest followup = new ChartRequest();
            followup.setIndex(0);
            followup.setCode(codes[index]);
            followup.setAttachment(an);
            followup.setDataReload(copy.isDataReload());

            // Coming from collectValues, cacheMsgID is the 21 that mapCacheType gave, so ticks go
            // out under 21 while the node keeps the original msgId. All block fetches come before
            // any tick request.
            super.collectValues(cacheMsgID, followup);
        }
    }

    private void sendDefaultBlocks(short msgID, short cacheMsgID, Criteria request) {
        // Uses the same fixed block IDs as the first step of sendTicks.
        sendBlocks((short) 63, (short) 32, (short) 31, (ChartRequest) request);
    }

    private byte mapMarketCacheType(int period) {
        // Checks daily, then weekly, then monthly. A period matching none yields -1, and
        // handleQuoteRequest leaves that code's slot null.
        byte result = -1;

        if (PeriodType.isDaily(period)) {
            result = 63;
        } else if (PeriodType.isWeekly(period)) {
            result = 50;
        } else if (PeriodType.isMonthly(period)) {
            result = 54;
        }

        return result;
    }

    @Override
    public int[] collectValues(short msgID, Criteria req) {
        short cacheType = mapCacheType(msgID);
        // IDs outside the four mapped ones return null without sending anything.
        if (cacheType != -1) {
            switch (msgID) {

                case 16945:
                case 16964:
                    handleQuoteRequest(msgID, req);
                    break;
                case 16980:
                    // An ascending request sends blocks only. Otherwise blocks are sent, followed by
                    // ticks.
                    if (req.isAscending()) {
                        sendDefaultBlocks(msgID, cacheType, req);
                    } else {
                        sendTicks(msgID, cacheType, req);
                    }

                    break;
                default:
                    break;
            }
        }

        return null;
    }
    
    
    void log(String tag, String msg){
        // Tags every message with TxClient.
        MdfUtils.logDebug("TxClient", tag, msg);
    }
}
