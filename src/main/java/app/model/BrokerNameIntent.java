/*
 * Translates a broker id to a display name using two parallel string lists stored as extras. The
 * input comes back unchanged when it is not in the id list.
 */
package app.model;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Extended Intent, provides supporting for broker name mapping.
 */
public class BrokerNameIntent extends Intent {

    public String mapBrokerName(String name) {
        ArrayList<String> brokerIds = getStringArrayListExtra("broker_id_list");
        int index = brokerIds.indexOf(name);
        if (index < 0) {
            return name;
        }
        ArrayList<String> brokerNames = getStringArrayListExtra("broker_name_list");
        // The name list must share the id list's order and be at least as long.
        return brokerNames.get(index);
    }
}
