/*
 * Stand-in for the host platform's BizMetricsServiceHelper: enabled, and keeps the recorded metrics in
 * memory (records(), stand-in only); emptied by Host.reset().
 */
package kd.bos.ext.bd.metrics;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.stub.Host;

public class BizMetricsServiceHelper {

    private static final List<Map<String, Object>> RECORDS = new CopyOnWriteArrayList<>();

    static {
        Host.onReset(RECORDS::clear);
    }

    public static boolean isEnable() {
        return true;
    }

    public static void record(String app, String form, String number, Date bizDate, Map<String, String> labels,
            double value) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("app", app);
        r.put("form", form);
        r.put("number", number);
        r.put("bizdate", bizDate);
        r.put("labels", labels == null ? null : new LinkedHashMap<>(labels));
        r.put("value", value);
        RECORDS.add(r);
    }

    public static List<Map<String, Object>> records() {
        return new ArrayList<>(RECORDS);
    }
}
