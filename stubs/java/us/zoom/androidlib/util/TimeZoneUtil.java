/*
 * Stand-in for the Zoom SDK's time zone helper (not served by any registry here): lists the JVM's
 * time zones, each as a map holding its ID under "id".
 */
package us.zoom.androidlib.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneUtil {
    public static List<HashMap<String, Object>> getZones(Context context) {
        String[] ids = TimeZone.getAvailableIDs();
        List<HashMap<String, Object>> zones = new ArrayList<>(ids.length);
        for (String id : ids) {
            HashMap<String, Object> zone = new HashMap<>();
            zone.put("id", id);
            zones.add(zone);
        }
        return zones;
    }
}
