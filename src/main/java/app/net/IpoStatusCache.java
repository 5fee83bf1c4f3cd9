/*
 * Caches per-IPO status arrays from a JSON object keyed by IPO id and looks up one language's
 * status by array position, lowercasing ids both on load and lookup so they match regardless of
 * case.
 */
package app.net;

import com.valletro.mwinner.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpoStatusCache {
    private final Map<String, JSONArray> ipoStatusMap = new HashMap<>();
    private static IpoStatusCache instance;
    private static String logTag = "r0.a";

    public static IpoStatusCache getInstance() {
        if (instance == null) {
            instance = new IpoStatusCache();
        }
        return instance;
    }

    /**
     * Language 0 reads index 2, 1 reads index 1, any other value index 0; an unknown id or an
     * unreadable entry gives an empty string, and ipoId must not be null.
     */
    public String getStatus(String ipoId, int language) {
        String status = "";
        int index = 0;
        switch (language) {
            case 0:
                index = 2;
                break;
            case 1:
                index = 1;
                break;
        }

        try {
            JSONArray ipo = ipoStatusMap.get(ipoId.toLowerCase());
            if (ipo != null) {
                status = ipo.getString(index);
            }
        } catch (JSONException e) {
            Util.logException(e);
        }

        return status;
    }

    public void loadStatuses(String statuses) {
        // Cleared first, so after a parse failure only the entries stored before it remain.
        ipoStatusMap.clear();

        try {
            JSONObject jsonObject = new JSONObject(statuses);

            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray ipo = jsonObject.getJSONArray(key);
                ipoStatusMap.put(key.toLowerCase(), ipo);
            }

            Util.logInfo(logTag, "ipoStatusMap: " + ipoStatusMap.size());
        } catch (Exception e) {
            Util.logException(e);
        }

    }
}
