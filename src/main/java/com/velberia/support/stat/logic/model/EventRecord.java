/*
 * Holds one stored analytics event and converts its params between a JSON string and a map.
 * transOriginParams turns JSON into a map whose values are strings, lists of string maps, or
 * string maps; getJsonParam writes those three shapes back to JSON and skips any other. compareTo
 * orders records by the _event_index param, which EventSender relies on when it sorts a batch.
 * wrapToEventParcel tags each new record with _sv and _dw_p values that EventSender later reads
 * and strips.
 */
package com.velberia.support.stat.logic.model;

import com.velberia.support.stat.EventParcel;
import com.velberia.support.stat.EventType;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.utils.AndroidUtils;
import com.velberia.support.stat.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRecord implements Comparable<EventRecord> {
    public int mEventId;
    public EventType mEventType = EventType.GENERAL;
    public String mEventLogicId;
    public String mEventName;
    /**
     * Resolved whenever a record is constructed; a null context is passed if the config is not yet
     * set.
     */
    public String mAppVersion = AndroidUtils.getVersionName(FrequentAgent.mConf == null ? null : FrequentAgent.mConf.getContext());
    public String mSessionId;
    @SuppressWarnings("unchecked")
    public Map<String, Object> mOriginParams = new HashMap();
    public long mEventTime;

    public boolean mSendTimely;
    @Deprecated
    public List<Long> mFlowTimes;
    public int mEventCount;

    /**
     * Elements that are not objects, and empty objects, become empty maps and are skipped, so the
     * result can be shorter than the array. A null array gives an empty list.
     */
    private List<Map<String, String>> parseToList(JSONArray array) {
        ArrayList<Map<String, String>> list = new ArrayList<>();
        if (array != null && array.length() > 0) {
            int sz = array.length();
            Map<String, String> map;
            for (int i = 0; i < sz; i++) {
                map = parseToMap(array.optJSONObject(i));
                if (!Utils.isEmpty(map)) {
                    list.add(map);
                }
            }
        }

        return list;
    }

    /**
     * Goes one level deep only: every value, nested or not, is stored as its optString text.
     */
    private Map<String, String> parseToMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            Iterator<String> itr = object.keys();
            String key;
            while (itr.hasNext()) {
                key = itr.next();
                map.put(key, object.optString(key));
            }
        }

        return map;
    }


    /**
     * Null results, which come from empty maps, are skipped.
     */
    private JSONArray transJSONArray(List<Map<String, String>> list) {
        JSONArray array = new JSONArray();
        if (!Utils.isEmpty(list)) {
            JSONObject object;
            for (Map<String, String> map : list) {
                object = transJSONObject(map);
                if (object != null) {
                    array.put(object);
                }
            }
        }

        return array;
    }

    /**
     * Returns null for an empty map. An entry whose put throws is logged and left out.
     */
    private JSONObject transJSONObject(Map<String, String> map) {
        if (!Utils.isEmpty(map)) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    object.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return object;
        }

        return null;
    }

    @Override
    // 升序排列
    public int compareTo(EventRecord o) {
        // A missing _event_index counts as 0, so a record without one sorts before any positive
        // index and compares equal to another record without one. A non-numeric value throws
        // NumberFormatException out of the sort. For example, indexes 5 and 12 give -1.
        long current = 0, next = 0;
        if (mOriginParams.containsKey("_event_index")) {
            current = Long.valueOf(mOriginParams.get("_event_index").toString());
        }

        if (o.mOriginParams.containsKey("_event_index")) {
            next = Long.valueOf(o.mOriginParams.get("_event_index").toString());
        }

        if (current > next) {
            return 1;
        } else if (current < next) {
            return -1;
        }

        return 0;
    }

    /**
     * Values of any other type, such as numbers, are skipped. An empty nested map turns into null,
     * and org.json's put with a null value removes the key, so such keys are missing from the
     * result.
     */
    public JSONObject getJsonParam() {
        JSONObject object = new JSONObject();
        if (!Utils.isEmpty(mOriginParams)) {
            for (Map.Entry<String, Object> entry : mOriginParams.entrySet()) {
                try {
                    Object obj;
                    String key;
                    Object value = entry.getValue();

                    if (value instanceof String) {
                        obj = value;
                        key = entry.getKey();
                    } else if (value instanceof List) {
                        obj = transJSONArray((List<Map<String, String>>) value);
                        key = entry.getKey();
                    } else if (value instanceof Map) {
                        obj = transJSONObject((Map<String, String>) value);
                        key = entry.getKey();
                    } else {
                        continue;
                    }
                    object.put(key, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return object;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("\n{\n");
        builder.append("evnetType = ").append(mEventType.getValue()).append("\n");
        builder.append("eventName = ").append(mEventName).append("\n");
        builder.append("eventTime = ").append(mEventTime).append("\n");
        builder.append("eventSession = ").append(mSessionId).append("\n");
        builder.append("eventId = ").append(mEventLogicId).append("\n");
        builder.append("eventSendTimely = ").append(mSendTimely).append("\n");
        builder.append("eventParams = [");
        builder.append(mOriginParams == null ? "" : mOriginParams.toString()).append("]\n}");
        return builder.toString();
    }

    /**
     * A parse failure is only logged and produces an empty map.
     */
    public Map<String, Object> transOriginParams(String params) {
        JSONObject object = null;
        try {
            object = new JSONObject(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, Object> map = new HashMap<>();
        if (object != null) {
            Object obj;
            Iterator<String> itr = object.keys();
            String key;
            while (itr.hasNext()) {
                key = itr.next();
                obj = object.opt(key);
                if (obj instanceof String) {
                    map.put(key, obj);
                } else if (obj instanceof JSONArray) {
                    List<Map<String, String>> list = parseToList((JSONArray) obj);
                    if (!Utils.isEmpty(list)) {
                        map.put(key, list);
                    }
                } else if (obj instanceof JSONObject) {
                    Map<String, String> subMap = parseToMap((JSONObject) obj);
                    if (!Utils.isEmpty(subMap)) {
                        map.put(key, subMap);
                    }
                }

                // Numbers, booleans and empty arrays or objects land here and are stored as their
                // optString text. For example, {"n":3,"l":[]} gives n="3" and l="[]".
                if (!map.containsKey(key)) {
                    map.put(key, object.optString(key));
                }
            }
        }

        return map;
    }

    /**
     * Copies only the name, type and params; id, session and time keep their defaults. The _sv and
     * _dw_p entries are put into the params map taken from the parcel, and EventSender reads and
     * removes them before sending.
     */
    public static EventRecord wrapToEventParcel(EventParcel parcel) {
        EventRecord record = new EventRecord();
        record.mEventName = parcel.getEventName();
        record.mEventType = parcel.getEventType();
        record.mOriginParams = parcel.getParams();
        record.mOriginParams.put("_sv", "1.7.0");
        record.mOriginParams.put("_dw_p", "1.0");

        return record;
    }
}
