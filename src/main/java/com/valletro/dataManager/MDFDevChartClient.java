/*
 * Routes chart requests one code at a time. Each code in a ChartRequest gets its own duplicate
 * request, narrowed to that code and sent to the client whose configured instance matches the
 * message ID and the code's market. The clients list runs one ahead of instances: position ii+1
 * serves instances[ii], and position 0 also goes to the wrapper base. Non-chart requests are
 * dropped with null. Start and stop reach every client.
 */
package com.valletro.dataManager;

import app.settings.Criteria;
import java.util.List;
import request.ChartRequest;
import request.StockRequest;

public class MDFDevChartClient extends MDFClientWrapper {

    private List<IMDFClient> clients;
    private List<EntryListBase.Entry2> instances;

    public MDFDevChartClient(List<EntryListBase.Entry2> instances, List<IMDFClient> clients) {
        // clients must be non-empty, since get(0) throws on an empty list.
        super(clients.get(0));
        this.clients = clients;
        this.instances = instances;
    }

    @Override
    public int[] collectValues(short msgID, Criteria req) {
        if (!(req instanceof ChartRequest)) {
            return null;
        }

        String[] aCodes = req.getColumns();
        int size = aCodes.length;
        int iInstance = instances.size();
        for (int i = 0; i < size; i++) {
            // One duplicate per code, so each outgoing request carries a single code after
            // replaceCode.
            StockRequest chartRequest = (ChartRequest) req.duplicate();

            int marketID = MdfUtils.parseCode(aCodes[i]);
            chartRequest.replaceCode(aCodes[i], true);
            int instance = -1;

            // the last matching instance wins; index 0 of clients is the fallback client
            for (int ii = 0; ii < iInstance; ii++) {
                if (instances.get(ii).matches(msgID, marketID)) {
                    instance = ii;
                }
            }

            // Example: with two instances where only instances[1] matches, instance is 1 and
            // clients.get(2) receives the request. With no match, instance stays -1 and
            // clients.get(0) receives it.
            clients.get(instance + 1).collectValues(msgID, chartRequest);
        }

        return null;

    }

    @Override
    public int[] collectIndexes(short msgID, Criteria req) {
        if (!(req instanceof ChartRequest)) {
            return null;
        }

        String[] aCodes = req.getColumns();
        int size = aCodes.length;
        int iInstance = instances.size();
        for (int i = 0; i < size; i++) {
            StockRequest chartRequest = (ChartRequest) req.duplicate();

            int marketID = MdfUtils.parseCode(aCodes[i]);
            chartRequest.replaceCode(aCodes[i], true);
            int instance = -1;

            // Uses the same last-match selection as collectValues.
            for (int ii = 0; ii < iInstance; ii++) {
                if (instances.get(ii).matches(msgID, marketID)) {
                    instance = ii;
                }
            }

            // Same routing as collectValues, sent as collectIndexes.
            clients.get(instance + 1).collectIndexes(msgID, chartRequest);
        }

        return null;
    }

    @Override
    public void start() {
        // Unlike the collect methods, lifecycle calls reach the fallback and every instance client
        // alike.
        for (IMDFClient client : clients) {
            client.start();
        }
    }

    @Override
    public void stop() {
        for (IMDFClient client : clients) {
            client.stop();
        }
    }

}
