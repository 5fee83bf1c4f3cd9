/*
 * Encodes chart and indicator requests into outgoing buffers and decodes their responses. It
 * tracks each pending request as a ChartRequest in the base handler's working set.
 * handleIncremental writes the request body, registers the request with a 60 s timeout and binds
 * any progress monitor. handleFull reads the response header and finds that request by message id,
 * window id, indType and sid. It then checks the payload size, wraps the payload as a DataSet and
 * posts a task that merges it into the model's TimedChartInfo and notifies listeners. The byte
 * counts in getSizeFor, getResultSize and getLength must match what the encode and decode methods
 * write and read.
 */
package com.valletro.dataManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.dataview.AbstractSeries.FieldSpec;
import app.chart3.StockChartInfo;
import app.chart3.TimedChartInfo;
import app.core.App;
import app.core.AppHolder;
import app.feed.FeedSink;
import app.market.ChartInfoModel;
import app.period.PeriodType;
import app.settings.WorkingSetHandler.RefCountedValue;
import app.settings.Criteria;
import app.settings.Criteria.ProgressMonitor;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;
import com.valletro.util.BitFlags;
import com.valletro.util.DateUtils;
import trading.TradingProfile;

/**
 * Handles every id in msgIds. The base class's getValue, addValue, containsValue and
 * releaseValueForKey hold each pending ChartRequest keyed by message id, window id, indType and
 * sid, and the methods below add, look up and release those entries in that store.
 */
class ChartHandler extends AbstractStatusHandler {
   /**
    * getCodes returns this array itself. It has 18 entries, with 0x3DA and 0x3D7 each listed
    * twice. It holds every id tested by isChartMsg, isUpdateMsg and isErrorResponse, plus 0x3E7,
    * which handleFull answers with 2 without reading anything.
    */
   private static final short[] msgIds = new short[]{
      (short)17201, 
      (short)17205, 
      (short)17220, 
      (short)21553, 
      (short)21557, 
      (short)21572, 
      (short)20529, 
      (short)20533, 
      (short)20548, 
      (short)29745, 
      (short)29749, 
      (short)29764, 
      (short)0x3DA, 
      (short)0x3DA, 
      (short)0x3D7, 
      (short)0x3D7, 
      (short)0x3E7, 
      (short)17746
   };
   /**
    * Eighteen labels, the same count as msgIds.
    */
   private static final CharSequence[] requestNames = new CharSequence[]{
      "1Min Chart Snapshort", 
      "5Mins Chart Snapshort", 
      "Daily Chart Snapshort", 
      "1Min Indicator Snapshort", 
      "5Mins Indicator Snapshort", 
      "Daily Indicator Snapshort", 
      "1Min Chart Live Update", 
      "5Mins Chart Live Update", 
      "Daily Chart Live Update", 
      "1Min Indicator Live Update", 
      "5Mins Indicator Live Update", 
      "Daily Indicator Live Update", 
      "Patch Resp", 
      "Patch Response", 
      "Indicator Patch Request", 
      "Indicator Patch Response", 
      "Reserved", 
      "Error Response"
   };

   public ChartHandler() {
      super("ChartHandler");
   }

   /**
    * Every call renames the model and marks it propagated, even when the request has no listeners.
    * Code 2 marks the request loaded, 4 skipped, 8 failed and 16 cancelled. Any other code changes
    * only the model. handleFull passes 2 or 8 with an empty name. onTimeout passes 4 with
    * ERROR_TIMEOUT.
    */
   private void dispatchListeners(ChartInfoModel<TimedChartInfo> model, ChartHandler.ChartRequest request, CharSequence otherDesc, int code) {
      System.out.println(model + " true");
      model.setName(otherDesc);
      model.setPropagated(true);
      List<ProgressMonitor> listeners = request.listeners;
      if (listeners != null) {
         for(ProgressMonitor monitor : listeners) {
            switch(code) {
               case 2:
                  monitor.markLoaded(request);
                  break;
               case 4:
                  monitor.markSkipped(request, null);
                  break;
               case 8:
                  monitor.markFailed(request, null);
                  break;
               case 16:
                  monitor.markCancelled(request, null);
            }
         }
      }
   }

   /**
    * Returns 5 with nothing written unless the criteria are CacheSettings. Otherwise it writes 6
    * bytes, as getSizeFor expects.
    */
   private byte encodeRequestHeader(IMDFCacheEngine engine, short msgID, ByteBuffer buffer, Criteria criteria) {
      // Only the patch ids 0x3DA and 0x3D7 reach this method, both from handleIncremental.
      if (!(criteria instanceof CacheSettings)) {
         return 5;
      } else {
         buffer.put(this.nextSequence());
         CacheSettings settings = (CacheSettings)criteria;
         buffer.putInt(settings.getDate());
         // toMarketCode turns source 2, 0 and 1 into 0, 1 and 2 and keeps 6 and 8, so the server
         // gets its own market numbering. Any other source writes -1.
         buffer.put(this.toMarketCode(settings.getMarketSource()));
         return 1;
      }
   }

   /**
    * Reads a patch reply for 0x3DA or 0x3D7 and records the patch limit date in the engine. It
    * then deletes the cached series of every listed sid for each period in the matching period
    * list, so later requests must fetch those series again. Any exception during parsing is
    * printed and yields 0.
    */
   private byte handlePatchResponse(IMDFCacheEngine engine, short msgID, ByteBuffer buffer) {
      try {
         byte cacheKey = buffer.get();
         int numRecord = buffer.getInt();
         // The inverse of toMarketCode: wire code 0 becomes 2, 1 becomes 0 and 2 becomes 1, while
         // 6 and 8 pass through. For example, a wire code of 1 is stored as market 0. Any other
         // code becomes -1, and the reply is rejected with 3 before anything is logged or deleted.
         int marketCode = buffer.get();
         if (marketCode == 0) {
            marketCode = 2;
         } else if (marketCode == 1) {
            marketCode = 0;
         } else if (marketCode == 2) {
            marketCode = 1;
         } else if (marketCode == 6) {
            marketCode = 6;
         } else if (marketCode == 8) {
            marketCode = 8;
         } else {
            marketCode = -1;
         }

         if (marketCode == -1) {
            return 3;
         }
         else {
            this.logEvent("PATCH DATE", numRecord + " Market ID:" + marketCode + " Win ID:" + cacheKey);
            // The int read as numRecord holds the patch date here, not a count. Zero yields 3 with
            // no limit set and nothing deleted.
            if (numRecord == 0) {
               return 3;
            }
            Calendar tmpCalendar = DateUtils.parseDate(numRecord);
            // The limit becomes the day after the received date, with month and year rollover
            // handled by Calendar.
            tmpCalendar.add(Calendar.DATE, 1);
            numRecord = DateUtils.toDateInt(tmpCalendar);
            String cacheTypeCode;
            byte[] list;
            // 0x3DA patches the "Market_" cache over the intraday periods, and 0x3D7 patches the
            // "Indicator_" cache over the daily periods. Any other id returns 3 before the engine
            // is touched.
            if (msgID == 0x3DA) {
               cacheTypeCode = "Market_";
               list = ChartConstants.intradayPeriods;
            } else if (msgID == 0x3D7) {
               cacheTypeCode = "Indicator_";
               list = ChartConstants.dailyPeriods;
            } else {
               return 3;
            }
            // The limit is stored before any deletion, so if the entry loop fails partway, the new
            // limit is still kept.
            engine.setPatchValue(cacheTypeCode, marketCode, numRecord);
            // Number of entries that follow. With 0x3DA each entry is a 4-byte sid. With 0x3D7
            // each is a sid plus a 4-byte type, so for example 3 entries use 12 or 24 bytes.
            int sizeEff = buffer.getInt();
            int L = list.length;
            for(int i = 0;
            i < sizeEff;
            ++i) {
               int sid = buffer.getInt();
               int type;
               if (msgID == 0x3DA) {
                  type = 0;
               } else {
                  type = buffer.getInt();
               }
               // A type of 0 is logged and passed to delete as null, the same convention
               // handleDelete uses for indType.
               this.logDetails("ADD_PATCH", "", msgID, (byte) 0, sid, type != 0 ? Integer.valueOf(type) : null, null);

               // One delete per period for this sid. With 3 sids and a 2-period list, the engine
               // receives 6 deletes.
               for(int j = 0;
               j < L;
               ++j) {
                  engine.delete(list[j], sid, type != 0 ? Integer.valueOf(type) : null);
               }
            }

            return 1;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return 0;
      }
   }

   /**
    * Maps four of the six ids in isChartMsg to the id in isUpdateMsg that shares its last digits:
    * 17201 to 20529, 17220 to 20548, 21553 to 29745 and 21572 to 29764. 17205 and 21557, like all
    * other ids, get -1. handleFull uses the result to mark the matching update request done.
    */
   static final short getPairedMsgId(short type) {
      if (type == 17201) {
         return 20529;
      } else if (type == 17220) {
         return 20548;
      } else if (type == 21553) {
         return 29745;
      } else {
         return (short)(type == 21572 ? 29764 : -1);
      }
   }

   /**
    * handleFull casts the request's byte sourceId to short before calling this. For 51 or 3 it
    * skips the data once the chart info has state bit 4 set.
    */
   static final boolean isSpecialSid(short sid) {
      return sid == 51 || sid == 3;
   }

   /**
    * The pair 21553/29745 that getPairedMsgId links.
    */
   static final boolean isTypeB(short msgId) {
      return msgId == 29745 || msgId == 21553;
   }

   /**
    * The pair 17201/20529 that getPairedMsgId links. Type A and type B ids trigger the trading-day
    * checks in the posted merge task.
    */
   static final boolean isTypeA(short msgId) {
      return msgId == 20529 || msgId == 17201;
   }

   /**
    * The six update ids. handleIncremental sends these with window id 0 and writes only 9 bytes
    * for them.
    */
   static final boolean isUpdateMsg(short msgId) {
      return msgId == 20529 || msgId == 20533 || msgId == 20548 || msgId == 29745 || msgId == 29749 || msgId == 29764;
   }

   /**
    * handleFull answers this id by marking the model with ERROR_RESPONSE instead of reading data.
    */
   static final boolean isErrorResponse(short msgId) {
      return msgId == 17746;
   }

   /**
    * The six chart ids. Only these carry date, numBlock and time fields, get a timeout and
    * progress listener, and release their working-set entry when data arrives.
    */
   static final boolean isChartMsg(short msgId) {
      return msgId == 17201 || msgId == 17205 || msgId == 17220 || msgId == 21553 || msgId == 21557 || msgId == 21572;
   }

   /**
    * Returns false for every id.
    */
   @Override
   public boolean isSupported(short msgId) {
      return false;
   }

   /**
    * Runs the base notifyProgress first, then adds the monitor stored in the criteria under
    * "cb.progress", if any. The request must be a ChartRequest, or the cast throws.
    */
   protected final void bindProgressCallback(IMDFClient client, IMDFCacheEngine engine, short msgID, Criteria settings, Object request) {
      super.notifyProgress(client, engine, msgID, settings, request);
      ProgressMonitor monitor = (ProgressMonitor)settings.getByKey("cb.progress");
      if (monitor != null) {
         ((ChartRequest) request).addListener(monitor);
      }

   }

   /**
    * Adds nothing to the base handling of range messages.
    */
   @Override
   public byte handleRange(IMDFClient client, IMDFCacheEngine engine, short msgId, ByteBuffer msgBuf, ByteBuffer buffer, Criteria objects, long startMillis, long endMillis) {
      return super.handleRange(client, engine, msgId, msgBuf, buffer, objects, startMillis, endMillis);
   }

   /**
    * Writes the body of an outgoing request and returns 1 when a request should be sent. It
    * returns 5 when nothing is written: the criteria are not a request.ChartRequest, the
    * attachment is not a ChartHandler.ChartRequest, an equal chart request is already pending, or
    * a live entry already covers this key.
    */
   @Override
   public byte handleIncremental(IMDFClient client, IMDFCacheEngine engine, short msgId, ByteBuffer buffer, Criteria criteria) {
      if (msgId == 0x3DA) {
         return this.encodeRequestHeader(engine, msgId, buffer, criteria);
      } else if (msgId == 0x3D7) {
         return this.encodeRequestHeader(engine, msgId, buffer, criteria);
      } else if (!(criteria instanceof request.ChartRequest)) {
         return 5;
      } else {
         request.ChartRequest query = (request.ChartRequest)criteria;
         // Update ids always use window id 0, so all updates for the same sid and indType share
         // one working-set key. Chart ids take a fresh sequence number each time.
         boolean isUpdate = isUpdateMsg(msgId);
         byte winID;
         if (isUpdate) {
            winID = 0;
         } else {
            winID = this.nextSequence();
         }

         Object attachment = query.getAttachment();
         if (attachment != null && attachment instanceof ChartHandler.ChartRequest) {
            ChartHandler.ChartRequest newRequest = (ChartHandler.ChartRequest)attachment;
            // The first column name gives the security id sent on the wire and used as the
            // working-set key.
            int sid = this.getIdByName(criteria.getColumns()[0]);
            boolean dataReload = criteria.isDataReload();
            RefCountedValue oldRequest = (RefCountedValue) this.getValue(msgId, winID, newRequest.indType, sid);
            // On a reload with no entry under this exact window id, any stored value for the
            // request is removed first. This lets the containsValue check below find no duplicate
            // and resend.
            if (dataReload && oldRequest == null && isChartMsg(msgId)) {
               this.removeWorkingSetValue(msgId, winID, null, newRequest);
            }

            // A chart request that equals one already stored for this sid and indType is not sent
            // again. ChartRequest.equals decides what counts as equal.
            if (oldRequest == null && isChartMsg(msgId) && this.containsValue(msgId, sid, newRequest.indType, newRequest)) {
               return 5;
            }

            // The request is stored before the body is written, so handleFull and onTimeout can
            // find it once the reply or timeout arrives.
            if (!this.isValidFlag((byte) 1)) {
               this.addValue(msgId, sid, newRequest.indType, winID, newRequest);
            }

            // An entry still held at least once means the data is pending or already here. No
            // bytes are written: a reload sets a pending update back to waiting, and a plain chart
            // request just marks the existing model propagated so its viewers refresh.
            if (oldRequest != null && oldRequest.getRefCount() >= 1) {
               if (criteria.isDataReload()) {
                  if (isUpdate) {
                     ChartHandler.ChartRequest currentRequest = (ChartHandler.ChartRequest) this.getValue(msgId, winID, newRequest.indType, sid);
                     if (currentRequest != null) {
                        currentRequest.setStatus(ChartHandler.ChartRequest.STATUS_WAITING);
                     }
                  }
               } else if (isChartMsg(msgId)) {
                  ChartInfoModel<TimedChartInfo> model = (ChartInfoModel)engine.get(newRequest.sourceId, sid, newRequest.context);
                  model.setPropagated(true);
               }

               return 5;
            } else {
               // Write order must match getSizeFor: window id and sid first, then the
               // chart-only fields, then indType last.
               buffer.put(winID);
               buffer.putInt(sid);
               if (isChartMsg(msgId)) {
                  buffer.putInt(newRequest.date);
                  buffer.putInt(newRequest.numBlock);
                  buffer.putInt(newRequest.startTime);
                  buffer.putInt(newRequest.endTime);
               }

               buffer.putInt(newRequest.indType);
               if (isChartMsg(msgId)) {
                  // Chart requests time out after 60000 ms, which leads to onTimeout. The progress
                  // monitor is bound only for these ids.
                  this.addTimeoutEntry(client, engine, msgId, new int[]{sid}, newRequest.indType, winID, newRequest, 60000L);
                  this.bindProgressCallback(client, engine, msgId, criteria, newRequest);
               }

               // The parsed feed receives all seven request fields for both chart and update ids.
               FeedSink sink = client.getFeedSink();
               if (sink.isEnabled(FeedSink.PARSED_FEED)) {
                  CharSequence[] names = new CharSequence[]{
                     "winID", 
                     "securityCode", 
                     "date", 
                     "numBlock", 
                     "startTime", 
                     "endTime", 
                     "indType"
                  };
                  Object[] values = new Object[]{winID, sid, newRequest.date, newRequest.numBlock, newRequest.startTime, newRequest.endTime, newRequest.indType};
                  sink.onHeader(msgId, names, values);
               }

               return 1;
            }
         } else {
            return 5;
         }
      }
   }

   /**
    * Patch replies have no fixed header. Other replies use the header handleFull reads: window id,
    * sid, record count and a 2-byte market code make 11 bytes, and secondary-type codes add the
    * 4-byte indType for 15.
    */
   @Override
   public int getResultSize(short msgID) {
      if (msgID == 0x3DA || msgID == 0x3D7) {
         return 0;
      } else {
         return IndicatorHelper.isSecondaryTypeCode(msgID) ? 15 : 11;
      }
   }

   /**
    * Decodes a reply. Patch ids go to handlePatchResponse. Other replies read their header from
    * buffer and their records from msgBuf, check them against the pending request, and post the
    * merge into the chart model to the app. On success the method returns 1 before that merge has
    * run.
    */
   @Override
   public byte handleFull(IMDFClient client, IMDFCacheEngine engine, short requestMsgId, ByteBuffer buffer, ByteBuffer msgBuf, Criteria criteria) {
      short retMsgID = requestMsgId;
      if (requestMsgId == 0x3DA) {
         return this.handlePatchResponse(engine, requestMsgId, msgBuf);
      } else if (requestMsgId == 0x3D7) {
         return this.handlePatchResponse(engine, requestMsgId, msgBuf);
      } else if (requestMsgId == 0x3E7) {
         return 2;
      } else if (buffer == null) {
         this.logEvent("NOHEADER", "No header found - msgID: " + requestMsgId);
         return 2;
      } else {
         // Read order must match getResultSize: window id, sid, record count, optional indType,
         // then the market code, which is later passed on as the chart flags.
         byte winID = this.readByte(buffer);
         int sid = buffer.getInt();
         int numRecord = buffer.getInt();
         int indType;
         if (IndicatorHelper.isSecondaryTypeCode(requestMsgId)) {
            indType = buffer.getInt();
         } else {
            indType = 0;
         }

         int sourceId = -1;
         short marketCode = buffer.getShort();
         boolean isError = isErrorResponse(requestMsgId);
         // Error responses are matched against the pending daily chart request
         short queryID = isError ? (short) 17220 : retMsgID;
         // The lookup key must match the one handleIncremental used. The window id from the reply
         // selects the request among those with the same message id, sid and indType.
         RefCountedValue oldRequest = (RefCountedValue) this.getValue(queryID, winID, indType, sid);
         if (oldRequest == null) {
            this.logDetails("NONEXIST", "Working Context Object does not exist", requestMsgId, winID, sid, indType, null);
            return 3;
         } else {
            ChartHandler.ChartRequest request = (ChartHandler.ChartRequest)oldRequest;
            sourceId = request.sourceId;
            ChartInfoModel<TimedChartInfo> model = (ChartInfoModel)engine.get(request.sourceId, sid, request.context);
            TimedChartInfo info = model.getInfo();
            if (isError) {
               this.logWithIds("ERROR_RESP", "Error response received", (short) 17220, winID, sid);
               model.setName(ChartConstants.ERROR_RESPONSE);
               model.setPropagated(true);
               return 2;
            } else {
               // recordSizeXTime is the byte step between record timestamps. recordSize, from
               // getGroupCount, is the byte count checked against the payload below. fieldFactor
               // is 4 for default type 2 and 8 otherwise.
               FieldSpec fieldSpec = info.getFieldSpec();
               int recordSizeXTime = fieldSpec.getRecordSize();
               int recordSize = fieldSpec.getGroupCount();
               int fieldFactor;
               if (fieldSpec.getDefaultType() == 2) {
                  fieldFactor = 4;
               } else {
                  fieldFactor = 8;
               }

               // For example, 3 records with a record size of 20 require exactly 60 bytes left in
               // msgBuf. Any other count marks the model ERROR_INVALID_DATA and returns 2 with the
               // request still stored.
               boolean isError1 = numRecord * recordSize != msgBuf.remaining();
               if (isError1) {
                  this.logWithIds("ERROR_DATA", "Error data received expected size: <" + numRecord * recordSize + "> actual <" + msgBuf.remaining() + ">", (short) 17220, winID, sid);
                  model.setName(ChartConstants.ERROR_INVALID_DATA);
                  model.setPropagated(true);
                  return 2;
               } else {
                  // The model lock is held while the block is built and the request state is
                  // updated. The posted task takes the same lock again when it merges.
                  synchronized(model.getLock()) {
                     // Sources 51 and 3 drop the reply with 3 once the chart info has state bit 4
                     // set. The request is not released here.
                     if (isSpecialSid((short) request.sourceId) && info.hasStateBit4()) {
                        return 3;
                     }

                     // With a record size of 20 and a factor of 4, the wrapper is built with a
                     // group size of 5. The negative constant is the limit value that the posted
                     // task restores after it trims the block.
                     DataSet block = DataSets.ByteBufferSeriesFactory.wrapFloatBuffer(msgBuf, 0, 0, recordSize / fieldFactor, recordSize / fieldFactor, -992365412,
                             Float.MIN_VALUE, Float.MAX_VALUE, null);
                     block.setKey("ChartContent");
                     block.setPaddingGroupDataType(0, (byte) 1);
                     Object indTypeInt = request.indType;
                     // An empty reply ends a chart request at once. Its entry is released, the
                     // paired update request is marked done, the status and range come from the
                     // request alone, and listeners are told it loaded. The method still returns
                     // 3.
                     if (numRecord <= 0) {
                        if (isChartMsg(requestMsgId)) {
                           this.releaseValueForKey(requestMsgId, winID, sid, request.indType);
                           short pairedMsgID = getPairedMsgId(requestMsgId);
                           if (pairedMsgID != -1) {
                              ChartRequest pairedRequest = (ChartRequest)this.getValue(pairedMsgID, (byte)0, indTypeInt, sid);
                              if (pairedRequest != null) {
                                 pairedRequest.setStatus(ChartRequest.STATUS_DONE);
                              }
                           }

                           this.updateChartStatus(info, request, marketCode);
                           this.updateChartRange(info, request, block, recordSizeXTime);
                           this.dispatchListeners(model, request, "", 2);
                        }

                        this.logWithIds("IGNORE", "ZEROTICK", requestMsgId, winID, sid);
                        this.logReceive(sourceId, requestMsgId, winID, sid, 0, marketCode, info.toString(), indType, request.maxSize);
                        return 3;
                     }

                     // Requests of type 2 skip this early status and range update. Their range is
                     // never updated for non-empty replies, since the posted task only merges
                     // their records.
                     if (request.type != 2) {
                        this.updateChartStatus(info, request, marketCode);
                        this.updateChartRange(info, request, block, recordSizeXTime);
                     }

                     // Everything the task needs is copied into final locals. The task runs later
                     // on the app's own scheduling, after this method has returned 1.
                     App app = AppHolder.currentApp();
                     final ChartRequest request1 = request;
                     final short msgId = retMsgID;
                     final ChartInfoModel<TimedChartInfo> model1 = model;
                     final short flags = marketCode;
                     final int numRecord1 = numRecord;
                     final int sid1 = sid;
                     final DataSet<?> block1 = block;
                     final int recordSizeXTime1 = recordSizeXTime;
                     app.post(new Runnable() {
                        @Override
                        public void run() {
                           // Any exception in the merge sets failed, so listeners of chart
                           // requests get code 8 instead of 2.
                           boolean failed = false;
                           try {
                              synchronized(model1.getLock()) {
                                 // The entry is released, and the paired update marked done, only
                                 // when the task runs. Until then a repeat chart request is still
                                 // answered by the duplicate checks in handleIncremental.
                                 ChartHandler.this.updateChartStatus(info, request1, flags);
                                 if (ChartHandler.isChartMsg(msgId)) {
                                    ChartHandler.this.releaseValueForKey(msgId, winID, sid1, indTypeInt);
                                    short pairedMsgID = ChartHandler.getPairedMsgId(msgId);
                                    if (pairedMsgID != -1) {
                                       ChartHandler.ChartRequest pairedRequest = (ChartHandler.ChartRequest)ChartHandler.this.getValue(pairedMsgID, (byte)0, indTypeInt, sid1);
                                       if (pairedRequest != null) {
                                          pairedRequest.setStatus(ChartHandler.ChartRequest.STATUS_DONE);
                                       }
                                    }
                                 }

                                 TradingProfile tradingProfile;
                                 // The chart's own data source gives the trading calendar. Without
                                 // one, the calendar comes from the sid.
                                 TradingProfile dataSource = info.getDataSource();
                                 if (dataSource != null) {
                                    tradingProfile = dataSource;
                                 } else {
                                    tradingProfile = MdfUtils.periodOf(sid1);
                                 }

                                 boolean isStockAlwaysCheck = ChartHandler.isTypeA(msgId) || ChartHandler.isTypeB(msgId);
                                 ChartHandler.ChartRequest request2 = request1;
                                 // A type 2 reply with one record updates the latest record in
                                 // place. The merge happens only after the request reached
                                 // STATUS_DONE; before that the record is ignored (flag 2).
                                 if (request2.type == 2 && numRecord1 == 1) {
                                    int resultflag = 0;
                                    if (request2.status == ChartHandler.ChartRequest.STATUS_DONE) {
                                       if (info.hasNoFlags() || info.getRecordCount() == 0) {
                                          if (isStockAlwaysCheck && !tradingProfile.isTradingDay(DateUtils.fromCompactDateTime(block1.getDatum2I((numRecord1 - 1) * recordSizeXTime1)))) {
                                             ;
                                          }

                                          resultflag = 0;
                                       } else {
                                          // Compares the pushed timestamp with the chart's last.
                                          // If last is 100, a push at 100 replaces the last
                                          // record, a push at 120 is added, and a push at 90 is
                                          // logged as CMP_TICK and ignored. When the last record
                                          // falls on a non-trading day, the views are cleared and
                                          // the push replaces that record.
                                          int ts = block1.getDatum2I(0);
                                          int last = info.getLastValue();
                                          if ((ChartHandler.isTypeA(msgId) || ChartHandler.isTypeB(msgId)) && !tradingProfile.isTradingDay(DateUtils.fromCompactDateTime(last))) {
                                             info.clearViews();
                                             resultflag = 1;
                                          } else if (ts == last) {
                                             resultflag = 1;
                                          } else if (ts > last) {
                                             resultflag = 0;
                                          } else {
                                             ChartHandler.this.logWithIds("CMP_TICK", "Last Tick TS " + last + " Push Tick TTS" + ts, msgId, winID, sid1);
                                             resultflag = 2;
                                          }
                                       }
                                    } else {
                                       resultflag = 2;
                                    }

                                    // Flag 0 adds the block as a new record, flag 1 overwrites the
                                    // last record, and flag 2 leaves the chart unchanged.
                                    if (resultflag == 0) {
                                       info.add(block1);
                                    } else if (resultflag == 1) {
                                       TimedChartInfo lastInfo = info;
                                       lastInfo.setRecord(lastInfo.getRecordCount() - 1, block1);
                                    }

                                    model1.setPropagated(true);
                                 } else {
                                    // All other replies refresh the range first. Window id 1 then
                                    // merges the block at the end of the chart; any other window
                                    // id adds older data.
                                    ChartHandler.this.updateChartRange(info, request2, block1, recordSizeXTime1);
                                    if (request1.winId == 1) {
                                       int resultFlag = 0;
                                       int last;
                                       // Here last holds the block's first timestamp and ts the
                                       // chart's last. With ts 100: a block starting at 120 is
                                       // extended whole, one starting at 100 replaces the last
                                       // record with its first record and extends with the rest,
                                       // and one starting at 90 is logged as DROP_TICK and
                                       // dropped.
                                       if (!info.hasNoFlags() && info.getRecordCount() != 0) {
                                          last = block1.getDatum2I(0);
                                          int ts = info.getLastValue();
                                          // If the chart's last record falls on a non-trading day
                                          // for a type A or B id, the views are cleared and the
                                          // block's first record replaces that record.
                                          if (isStockAlwaysCheck && !tradingProfile.isTradingDay(DateUtils.fromCompactDateTime(ts))) {
                                             info.clearViews();
                                             resultFlag = 2;
                                          } else if (ts == last) {
                                             int adjustTs = 0;
                                             if (block1.getLength() > recordSizeXTime1) {
                                                adjustTs = block1.getDatum2I(recordSizeXTime1);
                                             }

                                             ChartHandler.this.logWithIds("ADJUST_TICK", "Last Tick TS " + ts + " Push Tick TTS " + last + " Adjusst Tick TTS " + adjustTs, msgId, winID, sid1);
                                             resultFlag = 2;
                                          } else if (ts > last) {
                                             ChartHandler.this.logWithIds("DROP_TICK", "Last Tick TS " + ts + " Push Tick TTS" + last, msgId, winID, sid1);
                                             resultFlag = 1;
                                          } else {
                                             resultFlag = 0;
                                          }
                                       } else {
                                          resultFlag = 0;
                                       }

                                       if (resultFlag == 0) {
                                          if (block1.getLength() > 0) {
                                             info.extend(block1);
                                          }
                                       } else if (resultFlag != 1) {
                                          if (resultFlag == 2) {
                                             // The limit is first set to one record so only the
                                             // first record overwrites the last one. The offset is
                                             // then moved past that record and the limit restored,
                                             // so the remaining records extend the chart.
                                             block1.setLimit(recordSizeXTime1);
                                             info.setRecord(info.getRecordCount() - 1, block1);
                                             block1.setOffset(recordSizeXTime1);
                                             block1.setLimit(-992365412);
                                             if (block1.getLength() > 0) {
                                                info.extend(block1);
                                             }
                                          }
                                       }
                                    } else if (!info.hasNoFlags() && info.getRecordCount() != 0) {
                                       int firstValue = block1.getDatum2I((numRecord1 - 1) * recordSizeXTime1);
                                       if (info.getFirstValue() > firstValue) {
                                          info.append(block1);
                                       }
                                    } else {
                                       info.append(block1);
                                    }
                                 }

                                 // With both feeds on, chart ids pass the raw block. Otherwise one
                                 // value per field of the first record is sent, keyed by field
                                 // name and preceded by the sid. The first field is read as int,
                                 // type 3 as double and the rest as float, with the offset
                                 // advancing by each field's length.
                                 FeedSink sink = client.getFeedSink();
                                 if (sink.isEnabled(FeedSink.PARSED_FEED)) {
                                    if (ChartHandler.isChartMsg(msgId) && sink.isEnabled(FeedSink.SNAPSHOT_FEED)) {
                                       sink.onUpdate(msgId, new CharSequence[]{"data"}, block1);
                                    } else {
                                       int size = model1.getInfo().getFieldSpec().getFieldCount() + 1;
                                       CharSequence[] keys = new CharSequence[size];
                                       Object[] values = new Object[size];
                                       values[0] = sid1;
                                       keys[0] = "sid";
                                       int offset = 0;

                                       for(int index = 1; index < size; ++index) {
                                          keys[index] = model1.getInfo().getFieldSpec().getFieldName(index - 1);
                                          if (index == 1) {
                                             values[index] = block1.getDatum2I(offset);
                                          } else if (model1.getInfo().getFieldSpec().getFieldType(index - 1) == 3) {
                                             values[index] = block1.getDatum2D(offset);
                                          } else {
                                             values[index] = block1.getDatum2F(offset);
                                          }

                                          offset += model1.getInfo().getFieldSpec().getFieldLength(index - 1);
                                       }

                                       sink.onUpdate(msgId, keys, values);
                                    }
                                 }
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                              failed = true;
                           } finally {
                              // Reads each field of the first record; the values are not used
                              if (block1.getLength() >= recordSizeXTime1) {
                                 for(int index = 0; index < model1.getInfo().getFieldSpec().getFieldCount(); ++index) {
                                    byte fieldType = model1.getInfo().getFieldSpec().getFieldType(index);
                                    if (fieldType == 1) {
                                       block1.getDatum2I(index);
                                    } else if (fieldType == 3) {
                                       block1.getDatum2D(index);
                                    } else if (fieldType == 2) {
                                       block1.getDatum2F(index);
                                    }
                                 }
                              }

                              // Listeners are notified in the finally block, so chart requests
                              // report loaded or failed even when the merge threw.
                              if (ChartHandler.isChartMsg(msgId)) {
                                 ChartHandler.this.dispatchListeners(model1, request1, "", failed ? 8 : 2);
                              }
                           }
                        }
                     });
                     return 1;
                  }
               }
            }
         }
      }
   }

   /**
    * Returns 997 for every id.
    */
   @Override
   public short mapCode(short msgId) {
      return 997;
   }

   /**
    * Request body sizes, matching the writes. Patch headers are 1 + 4 + 1 = 6 bytes, chart
    * requests 25, and update requests 9. Any other id gives -1.
    */
   @Override
   public int getSizeFor(short msgID, Criteria settings) {
      if (msgID == 0x3DA) {
         return 6;
      } else if (msgID == 0x3D7) {
         return 6;
      } else if (isChartMsg(msgID)) {
         return 25;
      } else {
         return isUpdateMsg(msgID) ? 9 : -1;
      }
   }

   /**
    * Cancels a request with window id 0, which is the key update requests are stored under. If
    * nothing was released, 5 is returned and no bytes are written. An indType of 0 counts as no
    * indicator, both for the release and in the log.
    */
   @Override
   public byte handleDelete(IMDFClient client, IMDFCacheEngine engine, short msgID, ByteBuffer buffer, Criteria criteria) {
      String columnId = criteria.getColumns()[0];
      int sid = MdfUtils.parseCode(columnId);
      // Reads the "req.indicator" attribute of the first column, with 0 as the default.
      int indType = criteria.getIntAttributeAt(columnId, 0, "req.indicator", 0);
      if (!this.releaseValueForKey(msgID, (byte) 0, sid, indType != 0 ? Integer.valueOf(indType) : null)) {
         return 5;
      } else {
         buffer.putShort(msgID);
         buffer.putInt(sid);
         buffer.putInt(indType);
         this.logWithParam("CANCEL", "", msgID, (byte) 0, sid, indType != 0 ? Integer.valueOf(indType) : null);
         FeedSink sink = client.getFeedSink();
         if (sink.isEnabled(FeedSink.PARSED_FEED)) {
            CharSequence[] names = new CharSequence[]{"MSGID", "securityCode", "indType"};
            sink.onDelete(msgID, names, new Object[]{msgID, sid, indType});
         }

         return 1;
      }
   }

   /**
    * Only when the base handler reports 1 is the timed-out request's model renamed ERROR_TIMEOUT
    * and its listeners marked skipped. The base result is returned unchanged.
    */
   @Override
   public byte onTimeout(IMDFClient client, IMDFCacheEngine engine, short msgId, int sid, Object indType, byte winId, Object requestParam) {
      byte retState = super.onTimeout(client, engine, msgId, sid, indType, winId, requestParam);
      if (retState == 1) {
         ChartHandler.ChartRequest request = (ChartHandler.ChartRequest)requestParam;
         ChartInfoModel<TimedChartInfo> model = (ChartInfoModel) engine.get(request.sourceId, sid, request.context);
         this.dispatchListeners(model, request, ChartConstants.ERROR_TIMEOUT, 4);
      }

      return retState;
   }

   /**
    * Returns false for every id.
    */
   @Override
   public boolean isOptional(short msgId) {
      return false;
   }

   /**
    * Only the five sources 2, 0, 1, 6 and 8 have a code. Any other source returns -1, which
    * encodeRequestHeader still writes.
    */
   final byte toMarketCode(int source) {
      if (source == 2) {
         return 0;
      } else if (source == 0) {
         return 1;
      } else if (source == 1) {
         return 2;
      } else if (source == 6) {
         return 6;
      } else {
         return (byte)(source == 8 ? 8 : -1);
      }
   }

   /**
    * Reports when the pending request was created. The base handler's time is used only when no
    * request is stored under this key.
    */
   @Override
   public long getAccessTime(IMDFClient client, IMDFCacheEngine engine, short msgId, int sid, Object indType, byte winId) {
      RefCountedValue request = (RefCountedValue) this.getValue(msgId, winId, indType, sid);
      if (request == null) {
         return super.getAccessTime(client, engine, msgId, sid, indType, winId);
      } else {
         ChartHandler.ChartRequest chartRequest = (ChartHandler.ChartRequest)request;
         return chartRequest.timestamp;
      }
   }

   @Override
   public short[] getCodes() {
      return msgIds;
   }

   /**
    * Sets the chart's range from the request's ticks and, for intraday periods, widens it to the
    * block's first and last timestamps truncated to the minute. For example, request ticks
    * 100..200 with a truncated block range of 90..150 give a range of 90..200, while the
    * guaranteed range stays 100..200.
    */
   final void updateChartRange(TimedChartInfo chartInfo, ChartHandler.ChartRequest request, DataSet<?> block, int fieldSizeTime) {
      int startTime = request.minTick;
      int endTime = request.maxTick;
      int recordSizeXTime = block.getLength();
      int tmpMinTime;
      int tmpMaxTime;
      // A block shorter than one record, or a chart that is not intraday, uses MAX and MIN
      // sentinels. The min and max below then keep the request's ticks unchanged.
      if (recordSizeXTime != 0 && recordSizeXTime >= fieldSizeTime) {
         int minTick = block.getDatum2I(0);
         // The last record starts one record before the end. The offset is clamped at 0 so a block
         // holding exactly one record reads the same timestamp twice.
         int maxTick = block.getDatum2I(Math.max(0, recordSizeXTime - fieldSizeTime));
         if (PeriodType.isIntraday(chartInfo.getPeriod())) {
            tmpMinTime = DateUtils.truncateToMinute(minTick);
            tmpMaxTime = DateUtils.truncateToMinute(maxTick);
         } else {
            tmpMinTime = Integer.MAX_VALUE;
            tmpMaxTime = Integer.MIN_VALUE;
         }
      } else {
         tmpMinTime = Integer.MAX_VALUE;
         tmpMaxTime = Integer.MIN_VALUE;
      }

      chartInfo.setStartTime(Math.min(startTime, tmpMinTime));
      chartInfo.setEndTime(Math.max(endTime, tmpMaxTime));
      chartInfo.setGuaranteedStartTime(startTime);
      chartInfo.setGuaranteedEndTime(endTime);
      // For a StockChartInfo, setStartTime is then called again with the current time in
      // milliseconds.
      if (chartInfo instanceof StockChartInfo) {
         StockChartInfo stockInfo = (StockChartInfo)chartInfo;
         stockInfo.setStartTime(MdfUtils.now().getTimeInMillis());
      }

   }

   /**
    * The flags are always stored on the chart. Flag 8 only logs that the server has no data. Flag
    * 4 sets state bits to 4 for a request that isDone (numBlock below -1 in setAll) and to 2
    * otherwise.
    */
   final void updateChartStatus(TimedChartInfo chartInfo, ChartHandler.ChartRequest request, short flags) {
      if (BitFlags.hasFlag(flags, 8)) {
         this.logEvent("NOTAVAIL", "Data not available in server - sid: " + request.cacheKey);
      }

      if (BitFlags.hasFlag(flags, 4)) {
         chartInfo.setStateBits(!request.isDone() ? (byte) 2 : (byte) 4);
      }

      chartInfo.setFlags(flags);
   }

   /**
    * A non-null criteria value yields 0.
    */
   @Override
   public int getLength(short msgID, Criteria criteria) {
      // 10 equals the short plus two ints that handleDelete writes.
      return criteria.getValue() != null ? 0 : 10;
   }

   /**
    * Builds one RECV log line. handleFull passes the request's maxSize as reqType, so
    * describeStatus renders the market flags in light of whether the request was done (21) or not
    * (20).
    */
   final void logReceive(int sourceId, short msgId, byte winId, int sId, int numTick, short extra, String otherLogString, int indType, int reqType) {
      StringBuilder builder = new StringBuilder();
      builder.append("SRCID: ").append(sourceId).append(' ');
      builder.append("MSGID: ").append(msgId).append(' ');
      builder.append("WINID: ").append(winId).append(' ');
      builder.append("sid: ").append(sId).append(' ');
      builder.append("numTick: ").append(numTick);
      builder.append(" flag: ").append(AbstractStatusHandler.describeStatus(reqType, extra));
      builder.append(" indFlag: ").append(indType);
      if (otherLogString != null) {
         builder.append(" exMsg: ").append(otherLogString);
      }

      this.logEvent("RECV", builder.toString());
   }

   /**
    * A pending request kept in the working set. It also serves as its own user object and carries
    * the fields that are written to the wire, the range ticks, the status shared with the posted
    * merge task, and the progress listeners.
    */
   static class ChartRequest extends RefCountedValue {
      /**
       * handleFull sets paired update requests to STATUS_DONE. handleIncremental resets an update
       * to STATUS_WAITING on reload. The type 2 merge checks for STATUS_DONE.
       */
      static byte STATUS_DONE = 16;
      static byte STATUS_WAITING = 18;
      String cacheKey = "";
      short msgId = 0;
      byte state = 0;
      byte type = 0;
      int numBlock = 1;
      int date = 0;
      int minTick = 0;
      int maxTick = 0;
      int startTime = 0;
      int endTime = 0;
      byte sourceId = 0;
      byte winId = 1;
      int indType = 0;
      int maxSize = 20;
      transient byte status;
      Object context;
      long timestamp;
      List<ProgressMonitor> listeners;

      /**
       * Every request starts as STATUS_WAITING, with window id 1 and maxSize 20 from the field
       * defaults, until one of the set methods runs.
       */
      public ChartRequest() {
         super(null);
         this.status = STATUS_WAITING;
         this.context = null;
         // The request acts as its own user object. Its creation time is what getAccessTime
         // reports.
         this.setUserObject(this);
         this.timestamp = System.currentTimeMillis();
      }

      /**
       * Compares window id, source id, state, type, date, numBlock and the start and end times.
       * msgId, indType, ticks, context and listeners are not compared, so requests for different
       * indicators with the same window and times are equal.
       */
      @Override
      public boolean equals(Object obj) {
         if (obj != null && obj instanceof ChartHandler.ChartRequest) {
            ChartHandler.ChartRequest request = (ChartHandler.ChartRequest)obj;
            if (this.winId == request.winId && this.sourceId == request.sourceId && this.state == request.state && this.type == request.type && this.date == request.date && this.numBlock == request.numBlock && this.startTime == request.startTime && this.endTime == request.endTime) {
               return true;
            }
         }

         return false;
      }

      /**
       * Each call installs a new two-slot list that holds just this monitor. dispatchListeners
       * then walks that list.
       */
      void addListener(ProgressMonitor listener) {
         this.listeners = new ArrayList<>(2);
         this.listeners.add(listener);
      }

      /**
       * Every set method ends here and sets state to 1, so a filled request never equals a fresh
       * one whose state is still 0.
       */
      void setAll(byte winId, byte sid, byte type, int date, int minTick, int maxTick, int numBlock, int startTime, int endTime, Object context) {
         this.winId = winId;
         this.sourceId = sid;
         this.state = 1;
         this.type = type;
         this.date = date;
         this.minTick = minTick;
         this.maxTick = maxTick;
         this.numBlock = numBlock;
         this.startTime = startTime;
         this.endTime = endTime;
         this.context = context;
         // A numBlock below -1, for example -2, gives maxSize 21, and isDone is true only in that
         // case. Any other value, including -1, gives 20.
         this.maxSize = numBlock < -1 ? 21 : 20;
      }

      /**
       * Uses the same eight fields that equals compares, so equal requests hash alike.
       */
      @Override
      public int hashCode() {
         return (int)(long)((this.winId + 1) * (this.sourceId + 1) * (this.state + 1) ^ (this.type + 1) * (this.date + 1) * this.numBlock * (this.startTime + this.endTime));
      }

      /**
       * Uses one tick for both ends of the range. updateChartRange then starts from a single
       * point, which the block's timestamps can widen.
       */
      void setWithRange(byte winId, byte sid, byte type, int date, int tick, int numBlock, int startTime, int endTime, Object context) {
         this.setAll(winId, sid, type, date, tick, tick, numBlock, startTime, endTime, context);
      }

      /**
       * Passes tick 0 as both range ends.
       */
      void setBasic(byte winId, byte sid, byte type, int date, int numBlock, int startTime, int endTime, Object context) {
         this.setWithRange(winId, sid, type, date, 0, numBlock, startTime, endTime, context);
      }

      void setIndType(int indType) {
         this.indType = indType;
      }

      void setMsgId(short msgId) {
         this.msgId = msgId;
      }

      /**
       * True only when setAll saw a numBlock below -1. updateChartStatus uses this to choose state
       * bits 4 over 2.
       */
      boolean isDone() {
         return this.maxSize == 21;
      }

      /**
       * Synchronized because handleIncremental and handleFull can set the status of a request
       * while the posted merge task may be reading it.
       */
      final synchronized void setStatus(byte status) {
         this.status = status;
      }
   }
}
