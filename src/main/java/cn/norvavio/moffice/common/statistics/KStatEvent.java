/*
 * Named statistics event with string parameters that can cross process boundaries as a Parcelable.
 * writeToParcel sends the name, the entry count and then each key/value pair, and the Parcel
 * constructor reads them back in that order, capping the count at 200. The Builder collects a name
 * and parameters and hands its map to the constructor.
 */
package cn.norvavio.moffice.common.statistics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * WPS Lite event model that allow to pass to {@link KStatAgent}.
 */
public class KStatEvent implements Parcelable {

    public static final Creator<KStatEvent> CREATOR = new Creator<KStatEvent>() {

        @Override
        public KStatEvent createFromParcel(Parcel source) {
            return new KStatEvent(source);
        }

        @Override
        public KStatEvent[] newArray(int size) {
            return new KStatEvent[size];
        }
    };

    /**
     * Upper bound on the parameter count read from a parcel, so a bad count cannot drive the read
     * loop or the map size too high.
     */
    private final int MAX_EVENT_PARAMS_COUNT = 200;

    /**
     * the name of event
     */
    private String name;

    /**
     * the params of event
     */
    private HashMap<String, String> params;

    public KStatEvent(Parcel source) {
        // 读取event的name
        name = source.readString();
        // The count is clamped to 0..200: a written size of 250 reads only the first 200 pairs,
        // and a negative size such as -1 reads none.
        int paramsLen = Math.min(source.readInt(), MAX_EVENT_PARAMS_COUNT);
        paramsLen = Math.max(0, paramsLen);
        params = new HashMap<>(paramsLen);
        for (int i = 0; i < paramsLen; i++) {
            // A repeated key keeps the value that was read last.
            params.put(source.readString(), source.readString());
        }
    }

    public KStatEvent(String name, HashMap<String, String> params) {
        this.name = name;
        // The map is kept as given, not copied, so later changes to it show in this event.
        this.params = params;
        // 不允许设置 null
        if (params == null) {
            this.params = new HashMap<>(0);
        }
    }

    /**
     * Returns a builder for creating a new {@link KStatEvent} instance.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "KStatEvent{" +
                "name='" + name + '\'' +
                ", params=" + (params == null ? "null" : params.toString()) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // event name
        dest.writeString(name);
        // The count is written before the pairs because the Parcel constructor uses it to know how
        // many pairs to read.
        dest.writeInt(params.size());

        for (Map.Entry<String, String> item : params.entrySet()) {
            dest.writeString(item.getKey());
            dest.writeString(item.getValue());

        }
    }

    public static class Builder {

        private String name;

        private final HashMap<String, String> params = new HashMap<>(5);

        public KStatEvent build() {
            // The builder's own map is handed over, so setParams calls after build() also change
            // events already built.
            return new KStatEvent(name, params);
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Builder setParams(Map<String, String> values) {
            params.putAll(values);
            return this;
        }
    }
}
