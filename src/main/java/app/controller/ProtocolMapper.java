/*
 * Maps a UI channel, and for some channels the request's contents, to the protocol id used to send
 * the request. Most channels map to a fixed id. Chart channels choose an id by the request's
 * period, and a few channels choose by a value read from the criteria. One group also changes the
 * criteria's ascending flag. Channels not listed give 0.
 */
package app.controller;

import app.period.PeriodType;
import app.settings.Criteria;

import request.ChartRequest;

/**
 * Protocol mapper for specified view.
 */
public class ProtocolMapper implements ProtocolResolver {

    /**
     * Get protocol type by UI channel and the given criteria.
     *
     * @param uiChannel the view channel
     * @return the protocol id, 0 for unknown channels
     */
    @Override
    public short resolveProtocol(int uiChannel, Criteria criteria) {
        // Channels 45 and 48 keep this start value, since their case changes nothing.
        short protocolId = 601;
        switch (uiChannel) {
            case 0:
            case 16:
            case 17:
                protocolId = 21;
                break;
            case 1:
            case 3:
            case 12:
            case 34:
            case 37:
                protocolId = 101;
                break;
            case 4:
            case 19:
            case 21:
            case 23:
            case 25:
            case 33:
            case 35:
            case 39:
            case 41:
                protocolId = 61;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            // Criteria must be a ChartRequest here. Period 0 gives 16980, periods up to 9 give
            // 17201, a date-based period gives 17220, and any other gives 17205. For example,
            // period 5 gives 17201.
            case 18: {
                ChartRequest chartRequest = (ChartRequest) criteria;
                int period = chartRequest.getPeriod();
                if (period == 0) {
                    return 16980;
                }
                if (period <= 9) {
                    return 17201;
                }
                if (PeriodType.isDateBased(chartRequest.period)) {
                    return 17220;
                }
                return 17205;
            }
            case 9:
            case 13:
            case 14:
            case 15:
                // 800 when replaceKey for "datasource" returns "NG", otherwise 1.
                protocolId = "NG".equals(criteria.replaceKey("datasource", "")) ? (short) 800 : (short) 1;
                break;
            case 10:
                protocolId = 41;
                break;
            case 11:
            case 22:
                protocolId = 91;
                break;
            case 20:
            case 26:
            case 27:
            case 28:
                protocolId = 11;
                break;
            case 24:
            case 31:
            case 32:
                // only an ascending request is sent, with ascending turned off
                if (criteria.isAscending()) {
                    criteria.setAscending(false);
                    protocolId = 32;
                    break;
                }
                // Other criteria on these channels give -1.
                protocolId = -1;
                break;
            case 29:
            case 40:
                protocolId = 64;
                break;
            case 36:
                protocolId = 56;
                break;
            case 42:
                protocolId = 71;
                break;
            case 43:
            case 44:
                // 0 gives 16980, up to 9 gives 21553, intraday gives 21557, date-based gives
                // 21572, and anything else gives -1.
                protocolId = selectByDataType((ChartRequest) criteria, (short) 16980, (short) 21553,
                        (short) 21557, (short) 21572);
                break;
            case 45:
            case 48:
                break;
            case 47:
                // Null criteria give 700; otherwise 700 only when replaceKey for "action" returns
                // "login", else 701.
                protocolId = criteria != null && !"login".equals(criteria.replaceKey("action", "login"))
                        ? (short) 701 : (short) 700;
                break;
            case 49:
                protocolId = 620;
                break;
            default:
                protocolId = 0;
                break;
        }
        return protocolId;
    }

    /**
     * Checks run in order: period 0, period up to 9, intraday, then date-based. The first match
     * wins, so period 5 returns the second argument even if it also counted as intraday. A period
     * matching none of these gives -1.
     */
    short selectByDataType(ChartRequest request, short none, short period, short type, short longTerm) {
        int periodId = request.getPeriod();
        if (periodId == 0) {
            return none;
        } else if (periodId <= 9) {
            return period;
        } else if (PeriodType.isIntraday(periodId)) {
            return type;
        } else if (PeriodType.isDateBased(periodId)) {
            return longTerm;
        } else {
            return -1;
        }
    }
}
