/*
 * Process-wide single shared holder for one pod JSON object; getter and setter lock the instance,
 * so callers can also lock it to combine steps.
 */
package com.valrero.logiscope;

import org.json.JSONObject;

public class DataHolder {
    private final static DataHolder holder = new DataHolder();
    private JSONObject podData;

    public synchronized JSONObject getPodData() {

        return this.podData;
    }

    public synchronized void setPodData(JSONObject object) {

        this.podData = object;
    }

    public static DataHolder getInstance() {

        return holder;
    }
}
