package com.valletro.dataManager;

import app.market.StockDataProvider;
import app.settings.Criteria;

import java.nio.ByteBuffer;

/**
 * The stock client used instead of the feed when the system property mdf.stock.simulator is 1:
 * each quote request moves the price of its codes one step (a tenth of a percent up, flat or
 * down in turn) and adds a board lot of volume, straight into the CommInfo table.
 */
public class MDFCommInfoSimulator extends MDFSimulatorBase {

    private final IMDFCacheEngine engine;
    private int step;

    public MDFCommInfoSimulator(IMDFCacheEngine engine) {
        this.engine = engine;
    }

    @Override
    public int[] collectValues(short msgId, Criteria request) {
        String[] codes = request == null ? null : request.getColumns();
        if (codes == null) {
            return null;
        }
        for (String code : codes) {
            StockDataProvider provider = engine.get(0, MdfUtils.parseCode(code), null);
            if (provider != null) {
                synchronized (provider) {
                    float last = provider.getFloat(100009);
                    if (last <= 0) {
                        last = 10f;
                    }
                    provider.setFloat(100009, last * (1f + 0.001f * (step % 3 - 1)));
                    provider.setLong(60005, provider.getLong(60005) + Math.max(1L, provider.getLong(60003)));
                }
            }
        }
        step++;
        return null;
    }

    @Override
    public int[] collectIndexes(short msgId, Criteria request) {
        return null;
    }

    @Override
    public short[] getCodes() {
        return QuoteMessageHandler.SUPPORTED_CODES;
    }

    @Override
    public void reset() {
        step = 0;
    }

    @Override
    public void handleStream(IMDFClient conn, IMDFCacheEngine imdfce, short rType, ByteBuffer bb, ByteBuffer out,
                             Criteria matching, BufferPool pool) {
    }

    @Override
    public byte handleRange(IMDFClient conn, IMDFCacheEngine imdfce, short rType, ByteBuffer bb, ByteBuffer out,
                            Criteria criteria, long fromIndex, long toIndex) {
        return 0;
    }
}
