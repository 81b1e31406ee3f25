/*
 * A string-keyed map of event parameters that can nest further maps and be rendered as JSON
 * recursively.
 */
package com.cysadex.analytics;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsParams extends HashMap<String, Object> {
  public AnalyticsParams() {
  }

  public AnalyticsParams(int capacity) {
    super(capacity);
  }

  public AnalyticsParams(Object[] paramsList) {
    // Expects alternating keys and values: {"ID", 5, "Reason", "x"} gives ID→5 and Reason→"x".
    // Keys go through String.valueOf, a repeated key keeps its last value, and an odd length
    // throws ArrayIndexOutOfBoundsException.
    this(paramsList.length / 2);
    int numParams = paramsList.length;
    for (int i = 0; i < numParams; i += 2) {
      put(String.valueOf(paramsList[i]), paramsList[i+1]);
    }
  }

  public AnalyticsParams add(String name, Object value) {
    put(name, value);
    return this;
  }

  public JSONObject toJsonObject() throws org.json.JSONException {
    JSONObject json = new JSONObject();
    for (String key : keySet()) {
      Object parameter = get(key);
      if (parameter instanceof AnalyticsParams) {
        json.put(key, ((AnalyticsParams) parameter).toJsonObject());
      }
      else {
        json.put(key, parameter);
      }
    }
    return json;
  }

  @Override
  public String toString() {
    String ret = "";
    try {
      ret = toJsonObject().toString();
    }
    catch (JSONException e) {
    }
    return ret;
  }
}
