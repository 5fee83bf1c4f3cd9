/*
 * Handles the server control message codes. getSizeFor gives each code its byte count, and
 * handleIncremental and handleFull dispatch by code to small readers and writers. Those readers
 * and writers consume or produce exactly that many bytes, and some codes return fixed results
 * without touching the buffer. The timestamp message also sets the connection's clock and, when
 * enabled, feeds the raw values to the feed sink.
 */
package com.valletro.dataManager;

import app.feed.FeedSink;
import app.settings.Criteria;
import request.SymbolRequest;

import java.nio.ByteBuffer;

class ServerControlHandler extends ClientRequestHandler {
    /**
     * getCodes returns this array itself, so every caller shares the same instance.
     */
    private final short[] codes = {
            998, 997, 988,
            996, 995, 994, 993, 992
    };

    ServerControlHandler() {
        super("Control");
    }

    /**
     * Writes three bytes, the value 49 and then two 'A' characters, which matches the size of 3
     * that getSizeFor gives code 993.
     */
    private final byte writeRequest(short code, ByteBuffer output, SymbolRequest request) {
        output.put((byte) 49);
        String tag = request.label;
        tag.getBytes();
        output.put(new byte[]{'A', 'A'});
        return 1;
    }

    /**
     * Reads the single byte that getSizeFor allows for code 998. Only G, Z, D or R count as
     * success and return 1. Anything else is logged as a character and returns 2. The success log
     * prints the byte as a number, for example 71 for 'G'.
     */
    private final byte processControlResponse(short code, ByteBuffer input) {
        byte flag = input.get();
        if (flag != 'G' && flag != 'Z' && flag != 'D' && flag != 'R') {
            super.logMessage("Fail to process server control response :" + (char) flag);
            return 2;
        }

        super.logMessage("Processing server control response successfully : " + flag);
        return 1;
    }

    /**
     * Consumes two ints, the 8 bytes that getSizeFor gives code 996. Each int packs three fields
     * in decimal: the date as year*10000 + month*100 + day, and the time likewise as hour, minute
     * and second. For example, timePart 93005 gives hour 9, minute 30 and second 5.
     */
    private final byte processTimeStamp(IMDFClient conn, int id, short code, ByteBuffer input) {
        int datePart = input.getInt();
        int timePart = input.getInt();
        int year = datePart / 10000;
        int month = datePart / 100 % 100;
        int day = datePart % 100;
        int hour = timePart / 10000;
        int minute = timePart / 100 % 100;
        int second = timePart % 100;
        com.valletro.util.ClockRegistry.getClock(id).setTime(year, month, day, hour, minute, second);
        FeedSink sink = conn.getFeedSink();

        // The raw packed ints are forwarded only when the sink has parsed feed enabled.
        if (sink.isEnabled(FeedSink.PARSED_FEED)) {
            sink.onUpdate(code, new String[]{"date", "time"}, datePart, timePart);
        }

        return 1;
    }

    /**
     * Consumes the 4 bytes that getSizeFor gives code 995 and discards them.
     */
    private final byte skipInt(int id, short code, ByteBuffer input) {
        input.getInt();
        return 1;
    }

    @Override
    public final boolean isSupported(short code) {
        return true;
    }

    @Override
    public final int getResultSize(short code) {
        return 0;
    }

    /**
     * Every code maps to 997, whatever is passed in.
     */
    @Override
    public short mapCode(short code) {
        return 997;
    }

    /**
     * Codes 988 and 994, and any unknown code, get 0.
     */
    @Override
    public final int getSizeFor(short code, Criteria request) {
        switch (code) {
            case 992:
                return 21;
            case 993:
                return 3;
            case 995:
                return 4;
            case 996:
                return 8;
            case 997:
                return 7;
            case 998:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public byte handleIncremental(IMDFClient conn, IMDFCacheEngine engine, short code, ByteBuffer input, Criteria request) {
        // Only 993 writes anything, into the buffer passed as input. 988 returns 1 without
        // touching the buffer, and every other code returns 5.
        switch (code) {
            case 993:
                return writeRequest(code, input, (SymbolRequest) request);
            case 988:
                return 1;
            default:
                return 5;
        }
    }

    @Override
    public byte handleFull(IMDFClient conn, IMDFCacheEngine engine, short code, ByteBuffer output, ByteBuffer input, Criteria layout) {
        // 992, 993 and 997 return fixed values without reading input, and 994, 988 and unknown
        // codes return 0.
        switch (code) {
            case 992:
                return 21;
            case 993:
                return 10;
            case 995:
                return skipInt(conn.getClockId(), code, input);
            case 996:
                return processTimeStamp(conn, conn.getClockId(), code, input);
            case 997:
                return 7;
            case 998:
                return processControlResponse(code, input);
            default:
                return 0;
        }
    }

    @Override
    public boolean isOptional(short code) {
        return true;
    }

    @Override
    public short[] getCodes() {
        return codes;
    }
}
