/*
 * Defines a table of HTTP API commands keyed by short message ids, all served by one
 * request-definition class that names request fields, picks a language bundle and rewrites error
 * text. Each id gets its own TransactionDef, registered with the base connector. For a call,
 * writeBody first chooses a resource bundle from the request's language value and then lets the
 * superclass write the body. parseResponse lets the superclass parse the reply and then uses that
 * same bundle to translate the error message. The bundle field links the two calls, so writeBody
 * must run on an instance before parseResponse.
 */
package app.transaction;

import app.core2.AppConfig;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import app.flags.Flags;

import app.http.AbstractApiRequest;
import app.http.BaseHttpConnector;
import app.http.HttpConnector;
import app.http.PayloadRequest;

import q2.BaseResponse;

import app.protocol.ResponseFactory;

/**
 * Connector whose only job is to fill its handler table at construction time; all request
 * behaviour lives in the nested TransactionDef.
 */
public final class TransactionTable extends BaseHttpConnector {
   /**
    * Each registration builds a new TransactionDef, so each message id has its own bundle field.
    * Every entry passes false for mapStatus, and every entry goes through the six-argument
    * constructor, so every command uses POST. Some command names appear under two ids:
    * getMultipleCashInfo (507, 526), changePassword (513, 536) and logout (512, 550).
    */
   public TransactionTable() {
      this.registerHandler((short)506, new TransactionTable.TransactionDef("getSpreadTable", 0, null, null, null, false));
      // This is one of four entries with a non-null formatDate pair (500, 505, 504, 547). The pair
      // holds a string and a date pattern and is passed to the superclass unchanged.
      this.registerHandler((short)500, new TransactionTable.TransactionDef("loginAuthen", 0, new int[]{0, 1, 2, -1, 7, 8, 9, 5, -1, 10}, new String[]{"2", "MM/dd/yyyy HH:mm:ss"}, null, false));
      this.registerHandler((short)501, new TransactionTable.TransactionDef("PlaceOrder", 0, null, null, null, false));
      this.registerHandler((short)502, new TransactionTable.TransactionDef("UpdateOrder", 0, null, null, null, false));
      this.registerHandler((short)503, new TransactionTable.TransactionDef("CancelOrder", 0, null, null, null, false));
      // Only 505 and 504 pass a decimalColumns array. Every other entry passes null there.
      this.registerHandler((short)505, new TransactionTable.TransactionDef("getOrderDetail", 1, new int[]{2, 3, 4, 5, 7, 6, -1, 8, -1, 0, -1, 9, 12, 10, 11}, new String[]{"11", "yyyyMMddHHmmss"}, new int[]{3, 4, 5}, false));
      this.registerHandler((short)512, new TransactionTable.TransactionDef("logout", 0, null, null, null, false));
      this.registerHandler((short)507, new TransactionTable.TransactionDef("getMultipleCashInfo", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18}, null, null, false));
      this.registerHandler((short)513, new TransactionTable.TransactionDef("changePassword", 0, null, null, null, false));
      this.registerHandler((short)504, new TransactionTable.TransactionDef("getTodayOrder", 1, new int[]{15, 0, 1, 14, 2, 3, 5, 7, 10, 9, 11, 13, 8, 6}, new String[]{"9", "yyyyMMddHHmmss"}, new int[]{5, 6, 11}, false));
      this.registerHandler((short)509, new TransactionTable.TransactionDef("getPosition", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, null, null, false));
      this.registerHandler((short)519, new TransactionTable.TransactionDef("preCheckOrder", 0, new int[]{0, 1, 2, 3, 4, 5, 6, 7}, null, null, false));
      // These column arrays contain -1 entries. The values are handed to the superclass as they
      // stand.
      this.registerHandler((short)524, new TransactionTable.TransactionDef("getStockAndPortfolioInfo", 3, new int[]{1, 2, -1, -1, 3, 4, 0, -1}, null, null, false));
      this.registerHandler((short)523, new TransactionTable.TransactionDef("getStockAndPositionInfo", 3, new int[]{1, 2, -1, -1, 3, -1, -1, 0}, null, null, false));
      this.registerHandler((short)525, new TransactionTable.TransactionDef("getTradeHistory", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}, null, null, false));
      this.registerHandler((short)526, new TransactionTable.TransactionDef("getMultipleCashInfo", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, null, null, false));
      this.registerHandler((short)527, new TransactionTable.TransactionDef("IPOMasterEnq", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, null, null, false));
      this.registerHandler((short)528, new TransactionTable.TransactionDef("getIpoQtyDetail", 0, null, null, null, false));
      this.registerHandler((short)529, new TransactionTable.TransactionDef("getIpoApplyDetail", 0, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}, null, null, false));
      this.registerHandler((short)530, new TransactionTable.TransactionDef("bankHistory", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, null, null, false));
      this.registerHandler((short)531, new TransactionTable.TransactionDef("IPOAdd", 0, null, null, null, false));
      this.registerHandler((short)532, new TransactionTable.TransactionDef("IPOEnq", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, null, null, false));
      this.registerHandler((short)533, new TransactionTable.TransactionDef("IPOUpdate", 0, null, null, null, false));
      this.registerHandler((short)534, new TransactionTable.TransactionDef("bankList", 1, new int[]{0, 1, 2}, null, null, false));
      this.registerHandler((short)535, new TransactionTable.TransactionDef("addBank", 0, null, null, null, false));
      this.registerHandler((short)536, new TransactionTable.TransactionDef("changePassword", 0, null, null, null, false));
      this.registerHandler((short)537, new TransactionTable.TransactionDef("changeLoginPwd", 0, null, null, null, false));
      this.registerHandler((short)538, new TransactionTable.TransactionDef("changeClientInfo", 0, null, null, null, false));
      this.registerHandler((short)539, new TransactionTable.TransactionDef("stockFlow", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, null, null, false));
      this.registerHandler((short)540, new TransactionTable.TransactionDef("personalInfo", 0, new int[]{0, 1, 2, 3, 4, 5, 6, 7}, null, null, false));
      this.registerHandler((short)541, new TransactionTable.TransactionDef("getPositionBeforeLogin", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7}, null, null, false));
      this.registerHandler((short)542, new TransactionTable.TransactionDef("estatementList", 1, new int[]{0}, null, null, false));
      this.registerHandler((short)543, new TransactionTable.TransactionDef("estatementDownload", 0, null, null, null, false));
      this.registerHandler((short)544, new TransactionTable.TransactionDef("mobileVersion.htm", 0, null, null, null, false));
      this.registerHandler((short)545, new TransactionTable.TransactionDef("bankDepositWithdrawalType", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7}, null, null, false));
      this.registerHandler((short)546, new TransactionTable.TransactionDef("personalBankInfo", 1, new int[]{0, 1, 2, 3, 4, 5, 6, 7}, null, null, false));
      this.registerHandler((short)547, new TransactionTable.TransactionDef("newLoginAuthen", 0, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23}, new String[]{"6", "MM/dd/yyyy HH:mm:ss"}, null, false));
      this.registerHandler((short)548, new TransactionTable.TransactionDef("2FALogin", 0, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, null, null, false));
      this.registerHandler((short)549, new TransactionTable.TransactionDef("GetOTP", 0, new int[]{0, 1, 2, 3, 4} , null, null, false));
      this.registerHandler((short)559, new TransactionTable.TransactionDef("resendQRCode", 1, new int[]{0,1,2}, null, null, false));
      this.registerHandler((short)560, new TransactionTable.TransactionDef("queryTwoFaEnrollment", 1, new int[]{0,1}, null, null, false));
      this.registerHandler((short)550, new TransactionTable.TransactionDef("logout", 0, null, null, null, false));
      this.registerHandler((short)551, new TransactionTable.TransactionDef("getMultipleStockInfo", 0, new int[]{0, 1}, null, null, false));
      this.registerHandler((short)552, new TransactionTable.TransactionDef("QuotePrice", 0, new int[]{0, 1, 2, 3, 4}, null, null, false));
      this.registerHandler((short)553, new TransactionTable.TransactionDef("getCashInfo", 0, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17}, null, null, false));
      this.registerHandler((short)554, new TransactionTable.TransactionDef("getExchangeRate", 1, new int[]{0, 1}, null, null, false));
      this.registerHandler((short)555, new TransactionTable.TransactionDef("postClientInfo", 0, null, null, null, false));
      this.registerHandler((short)556, new TransactionTable.TransactionDef("registerBSSToken", 0, null, null, null, false));
      this.registerHandler((short)557, new TransactionTable.TransactionDef("imageNotice", 1, new int[]{0, 1, 2, 3, 4, 5}, null, null, false));
      this.registerHandler((short)558, new TransactionTable.TransactionDef("getGreyMarketStockList", 1, new int[]{0, 1, 2, 3, 4}, null, null, false));
      this.registerHandler((short)561, new TransactionTable.TransactionDef("hkidr", 1, new int[]{0,1}, null, null, false));
      this.registerHandler((short)563, new TransactionTable.TransactionDef("hkidrct", 1, new int[]{0,1}, null, null, false));
      this.registerHandler((short)562, new TransactionTable.TransactionDef("hkidrRecord", 1, new int[]{0}, null, null, false));
   }

   /**
    * One request definition per message id. It supplies field names, the response template, the
    * language bundle for error text, row parsing and the cipher setup to AbstractApiRequest.
    */
   private static final class TransactionDef extends AbstractApiRequest {
      /**
       * Set by writeBody and read by parseResponse. It stays null until writeBody has run at least
       * once on this instance.
       */
      private ResourceBundle bundle;

      /**
       * Convenience constructor that fixes the HTTP method to "POST" and forwards every other
       * argument to the seven-argument constructor.
       */
      protected TransactionDef(String command, int responseType, int[] selColumns, String[] formatDate, int[] decimalColumns, boolean mapStatus) {
         this(command, "POST", responseType, selColumns, formatDate, decimalColumns, mapStatus);
      }

      @Override
      public BaseResponse getResponseTemplate(short messageId) {
         // The empty response object comes from the ResponseFactory singleton and is chosen only
         // by message id.
         return ResponseFactory.getInstance().createResponse(messageId);
      }

      @Override
      public byte writeBody(HttpConnector connector, short messageId, ByteBuffer buffer, PayloadRequest request) {
         // The value at request index 2 is matched without regard to case. "TC" or "tc" selects
         // Locale.TAIWAN, "SC" selects Locale.CHINESE, and any other value selects English.
         if (request.getValue(2).toString().equalsIgnoreCase("TC")) {
            this.bundle = ResourceBundle.getBundle("text/iasiaResource", Locale.TAIWAN);
         } else if (request.getValue(2).toString().equalsIgnoreCase("SC")) {
            this.bundle = ResourceBundle.getBundle("text/iasiaResource", Locale.CHINESE);
         } else {
            this.bundle = ResourceBundle.getBundle("text/iasiaResource", Locale.ENGLISH);
         }

         // The bundle is chosen before the body is written, so the response parsing that follows
         // sees the language of the same request.
         return super.writeBody(connector, messageId, buffer, request);
      }

      @Override
      public String getFieldName(short messageId, int fieldId) {
         // Cases fall through: a message type also takes the field names of the cases after it,
         // and finally the common names below the switch.
         switch(messageId) {
         // Example: message 505 with field 151 fails the 100 test, falls into case 502 and returns
         // "StockCode". Message 505 with field 100 stops here with "orderId", so it never reaches
         // "order_no".
         case 505:
            if (fieldId == 100) {
               return "orderId";
            }
         case 502:
            if (fieldId == 100) {
               return "order_no";
            }
            if (fieldId == 151) {
               return "StockCode";
            }
         case 503:
            if (fieldId == 100) {
               return "orderID";
            }
            if (fieldId == 151) {
               return "StockCode";
            }
         // These six ids share one entry point. Field 151 returns lower-case "stockCode", while
         // 502 and 503 return "StockCode" before they get here.
         case 523:
         case 524:
         case 528:
         case 529:
         case 531:
         case 533:
            if (fieldId == 151) {
               return "stockCode";
            }
         case 525:
            if (fieldId == 600) {
               return "FromDate";
            }
            if (fieldId == 601) {
               return "ToDate";
            }
         case 539:
            if (fieldId == 624) {
               return "FromDate";
            }
            if (fieldId == 625) {
               return "ToDate";
            }
         case 535:
            // When no inner case matches, the inner break leaves only this nested switch.
            // Execution then continues into case 541 rather than jumping to the common names.
            switch(fieldId) {
            // Because messages earlier in the chain fall through to here, the same id can mean
            // different things. Message 535 with field 631 gives "ImgFileName", while message 548
            // with field 631 gives "AuthenticationType" because case 548 is tested first.
            case 609:
               return "BankID";
            case 610:
               return "Type";
            case 611:
               return "BankType";
            case 612:
               return "Ccy";
            case 613:
               return "Amount";
            case 614:
               return "TransactionID";
            case 615:
               return "Remark";
            case 616:
               return "TradePwd";
            case 617:
               return "ForeignCcy";
            case 618:
               return "Img";
            case 631:
               return "ImgFileName";
            case 632:
               return "BankName";
            case 633:
               return "BankAcctName";
            case 634:
               return "WithdrawalAmountType";
            case 635:
               return "ChargesType";
            case 636:
               return "DepositDate";
            case 637:
               return "DepositTime";
            default:
               break;
            }
         case 541:
            if (fieldId == 626) {
               return "valueDate";
            }
         case 542:
         case 543:
            switch(fieldId) {
            case 627:
               return "stmtType";
            case 628:
               return "targetDate";
            case 629:
               return "fileEncrypt";
            case 630:
               return "edata";
            default:
               break;
            }
         case 548:
            if (fieldId == 631) {
               return "AuthenticationType";
            }
         case 549:
            if (fieldId == 632) {
               return "AccountID";
            }
            if (fieldId == 633) {
               return "AuthenticationType";
            }
         case 560:
            if (fieldId == 648) {
               return "AccountID";
            }
            if (fieldId == 649) {
               return "deviceModel";
            }
         case 559:
            // Field 0 already maps to "AccountID" in the common switch. This case returns the same
            // name earlier for messages 559 and the cases that fall into it.
            if (fieldId == 0) {
               return "AccountID";
            }
         case 551:
            if (fieldId == 634) {
               return "stockList";
            }
         case 552:
            switch(fieldId) {
            case 635:
               return "StockCode";
            case 636:
               return "CountryCode";
            case 637:
               return "ExchangeCode";
            default:
               break;
            }
         case 507:
            if (fieldId == 638) {
               return "mcmode";
            }
         case 555:
            if (fieldId == 640) {
               return "clientInfoAgg";
            }
         case 556:
            switch(fieldId) {
            case 641:
               return "ledgerBalanceHKD";
            case 642:
               return "ledgerBalanceUSD";
            case 643:
               return "ledgerBalanceCNY";
            case 644:
               return "ledgerBalanceHKDEquivalent";
            default:
               break;
            }
         case 557:
            if (fieldId == 645) {
               return "platform";
            }
         case 558:
            if (fieldId == 646) {
               return "fromDate";
            }
            if (fieldId == 647) {
               return "toDate";
            }
         // Ids with no case of their own, such as 500 or 501, go straight to the common names
         // below.
         default:
            break;
         }

         // Shared names for every message id. For example, message 523 with field 100 matches
         // nothing above or here and ends with null.
         switch(fieldId) {
         case 0:
            return "AccountID";
         case 1:
            return "password";
         case 2:
            return "lang";
         case 3:
            return "ExchangeCode";
         case 54:
            return "sessionId";
         case 163:
            return "TraceInfo";
         case 101:
            return "OrderPrice";
         case 102:
            return "OrderQty";
         case 300:
            return "oldLoginPwd";
         case 301:
            return "newLoginPwd";
         case 500:
            return "OrderType";
         case 501:
            return "OrderID";
         case 28:
            return "CountryCode";
         case 29:
            return "fromDate";
         case 30:
            return "toDate";
         case 31:
            return "remark";
         case 150:
            return "OrderSide";
         case 151:
            return "StockCode";
         case 152:
            return "HKEXOrderType";
         case 155:
            return "traderPW";
         case 156:
            return "newTraderPwd";
         case 157:
            return "oldTraderPwd";
         case 602:
            return "applicationType";
         case 603:
            return "financeAmount";
         case 604:
            return "financeRatio";
         case 605:
            return "applicationFee";
         case 606:
            return "applyQuantity";
         case 607:
            return "actionFlag";
         case 608:
            return "orderNo";
         case 619:
            return "oldLoginPwd";
         case 620:
            return "newLoginPwd";
         case 621:
            return "oldTraderPwd";
         case 622:
            return "newTraderPwd";
         case 623:
            return "useTradePW";
         default:
            // A null result means this definition has no name for the field.
            return null;
         }
      }

      /**
       * The status from the superclass is returned unchanged. This override only rewrites the
       * error message on the result, and only when the result reports an error.
       */
      @Override
      public byte parseResponse(HttpConnector connector, short messageId, ByteBuffer buffer, PayloadRequest request) {
         byte status = super.parseResponse(connector, messageId, buffer, request);
         if (request.getResult().hasError()) {
            translated: {
               BaseResponse response = request.getResult();
               // Login messages 500 and 547 are handled after the labelled block. Order messages
               // 501, 502, 503 and 519 are handled in the else branch. All other ids use the first
               // branch.
               if (messageId != 500 && messageId != 547) {
                  if (messageId != 501 && messageId != 502 && messageId != 503 && messageId != 519) {
                     String msg = response.getErrorMessage();

                     try {
                        // For general messages, a null error code clears the message to an empty
                        // string. A code found in the bundle replaces the server's message, and an
                        // unknown code keeps the server's message.
                        if (response.getErrorCode() == null) {
                           msg = "";
                        } else if (this.bundle.containsKey(response.getErrorCode())) {
                           msg = this.bundle.getString(response.getErrorCode());
                        }
                     } catch (MissingResourceException ignored) {
                     }

                     response.setError(response.getErrorCode(), msg, null);
                  } else {
                     // Order messages try up to three keys in turn: the first four characters of
                     // the return code, then the first four characters of the server message, then
                     // the full error code. The first key found in the bundle supplies the text.
                     // For example, a return code "ABCDEF" is looked up as "ABCD".
                     String error = response.getReturnCode();
                     String msg = response.getErrorMessage();
                     String backup = response.getErrorCode();

                     try {
                        // Shorter codes are used whole. A null return or message makes length()
                        // throw, and the broad catch below then leaves the server message in
                        // place.
                        if (error.length() > 4) {
                           error = error.substring(0, 4);
                        }

                        String msgKey = msg;
                        if (msgKey.length() > 4) {
                           msgKey = msgKey.substring(0, 4);
                        }

                        // The order of these tests sets the priority. A translation for the return
                        // code wins even when the message key or the error code also has an entry.
                        if (this.bundle.containsKey(error)) {
                           msg = this.bundle.getString(error);
                        } else if (this.bundle.containsKey(msgKey)) {
                           msg = this.bundle.getString(msgKey);
                        } else if (this.bundle.containsKey(backup)) {
                           msg = this.bundle.getString(backup);
                        }
                     } catch (Exception ignored) {
                     }

                     response.setError(response.getErrorCode(), msg, null);
                  }
                  // Leaves the labelled block so that the login handling below runs only for 500
                  // and 547.
                  break translated;
               }

               // For login messages, an unknown non-null error code replaces the message with the
               // code itself, instead of keeping the server text.
               String msg = response.getErrorMessage();

               try {
                  // A null code keeps the server message here, unlike the empty string used for
                  // general messages.
                  if (response.getErrorCode() == null) {
                     msg = response.getErrorMessage();
                  } else if (this.bundle.containsKey(response.getErrorCode())) {
                     msg = this.bundle.getString(response.getErrorCode());
                  } else {
                     msg = response.getErrorCode();
                  }
               } catch (MissingResourceException ignored) {
               }

               // Each branch writes its message back with the original error code, so only the
               // text changes.
               response.setError(response.getErrorCode(), msg, null);
            }
         }

         return status;
      }

      @Override
      protected Object[][] parseData(String responseStr) {
         // Tabs are turned into pipes first, so both characters act as separators. For example,
         // "a\tb|c" becomes "a|b|c" before it is split by "|" and trimmed to the selected columns.
         return super.selectColumns(super.parseSingleRow(responseStr.replaceAll("\t", "|"), "|"));
      }

      @Override
      public String encrypt(String text) {
         // The cipher name and key are set again on every call, just before the superclass
         // encrypts.
         this.setCipherName("BlowFishECB");
         // Flags.DEBUG decides which AppConfig value becomes the key, and so which key this
         // instance encrypts with.
         this.setParam("encryptionKey", Flags.DEBUG ? AppConfig.signingKey : AppConfig.signingSeed);
         return super.encrypt(text);
      }

      @Override
      public String nullToEmpty(Object data) {
         // Delegates unchanged to the superclass conversion.
         return super.nullToEmpty(data);
      }

      /**
       * Full constructor. Every value, including the HTTP method, is passed straight to
       * AbstractApiRequest.
       */
      protected TransactionDef(String command, String httpMethod, int responseType, int[] selColumns, String[] formatDate, int[] decimalColumns, boolean mapStatus) {
         super(command, httpMethod, responseType, selColumns, formatDate, decimalColumns, mapStatus);
      }
   }
}
