/*
 * Maps a reply's function code to the empty response object that the reply's rows are parsed into.
 * One shared instance serves every caller, but each call builds a new object, so no parsed state
 * is carried from one reply to the next. Several codes share one class: 502, 503 and 531 all give
 * a WithdrawalResultResponse. Any code not listed gives a plain BaseResponse.
 */
package app.protocol;

import api.LoginResponse;
import api.OtpResponse;
import api.TwoFactorResponse;
import app.api.AccountSummaryResponse;
import app.api.BalanceResponse2;
import app.api.BankAccountListResponse;
import app.api.EStatementListResponse;
import app.api.ExchangeRateResponse;
import app.api.IpoListResponse;
import app.api.OrderStatusResponse;
import app.api.PersonalInfoResponse;
import app.api.QuoteResponse;
import app.api.Response;
import app.api.WithdrawalResultResponse;
import app.api.WithdrawalTypeListResponse;
import app.broker.HoldingsResponse;
import app.ipo.IpoHistoryResponse;
import app.net.HeaderListAdapter;
import app.network.TokenResponse;
import q2.BalanceResponse;
import q2.BaseResponse;
import q2.BatchResponse;
import q2.CurrencyRateResponse;
import q2.DialogUtils;
import q2.HoldingResponse;
import q2.OrderListResponse;
import response.HkidrRecordResponse;
import response.HkidrResultResponse;
import response.ImageNoticeResponse;

/** Makes the response that a reply to a function code is parsed into. */
public class ResponseFactory {
    /**
     * Created eagerly during class initialisation, so getInstance needs no locking.
     */
    private static final ResponseFactory instance = new ResponseFactory();

    public static ResponseFactory getInstance() {
        return instance;
    }

    /**
     * Takes a short, so callers cast the code. Example: createResponse((short) 525) returns an
     * OrderResponse, whose getters read the row by column, while createResponse((short) 600)
     * matches no case and returns a BaseResponse.
     */
    public BaseResponse createResponse(short messageId) {
        switch (messageId) {
            case 501: return new OrderStatusResponse();
            case 502: case 503: case 531: case 533: case 535: case 536: case 537: case 538: case 543:
                return new WithdrawalResultResponse();
            case 504: return new OrderListResponse();
            case 505: return new OrderTransactionsResponse();
            case 507: return new BalanceResponse2();
            case 509: return new HoldingsResponse();
            case 519: return new BalanceResponse();
            case 523: return new HoldingResponse();
            case 525: return new OrderResponse();
            case 526: return new CurrencyRateResponse();
            case 527: case 558: return new IpoListResponse();
            // These classes, like every type returned here, are BaseResponse subtypes, as the
            // return type requires.
            case 528: return new HeaderListAdapter();
            case 529: case 554: return new ExchangeRateResponse();
            case 530: return new DialogUtils();
            case 532: return new IpoHistoryResponse();
            case 539: return new Response();
            case 540: return new PersonalInfoResponse();
            case 542: return new EStatementListResponse();
            case 545: return new WithdrawalTypeListResponse();
            case 546: return new BankAccountListResponse();
            case 547: return new LoginResponse();
            case 548: return new TwoFactorResponse();
            case 549: return new OtpResponse();
            case 551: return new BatchResponse();
            case 552: return new QuoteResponse();
            case 553: return new AccountSummaryResponse();
            case 556: return new TokenResponse();
            case 557: return new ImageNoticeResponse();
            case 562: return new HkidrRecordResponse();
            case 563: return new HkidrResultResponse();
            // Unknown codes fall back to the base type rather than to null, so callers need no
            // null check.
            default: return new BaseResponse();
        }
    }
}
