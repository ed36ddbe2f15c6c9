/*
 * Plain holders for dynamically delivered configuration: a send URL string, transport limits,
 * upload conditions and per-event rules. All fields are public and mutable, with no validation.
 */
package com.velberia.support.stat.logic.model;

import java.util.Set;

public class DynamicParam {

    /**
     * EventSender posts to urls as a single string and never splits it.
     */
    public static class SendUrl {
        public String urls;
    }

    public static class TransportControl {
        /**
         * EventSender uses splitSize as its page size only when it is greater than zero; zero or a
         * negative value keeps its default of 80.
         */
        public int splitSize;
        public int gzipSize;

        /**
         * The output ends with a line break, for example {gzip=0,split=80} followed by a newline.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(32);
            builder.append("{gzip=").append(gzipSize).append(",");
            builder.append("split=").append(splitSize).append("}\n");
            return builder.toString();
        }
    }

    public static class UploadConditions {
        public int timeInterval;
        public int cumulative;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(32);
            builder.append("{timeInterval=").append(timeInterval).append(",");
            builder.append("cumulative=").append(cumulative).append("}\n");
            return builder.toString();
        }
    }

    public static class Event {
        public String name;
        /**
         * EventSender uses the whole string as both a grouping key and the post URL. A null or
         * empty value keeps the event on the main URL.
         */
        public String sendUrls;
        public boolean sendTimely;
        public boolean disable;
        public Set<String> encryptAttrs;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(64);
            builder.append("{name=").append(name).append(",");
            builder.append("url=").append(sendUrls).append(",");
            builder.append("send-timely=").append(sendTimely).append(",");
            builder.append("disable=").append(disable).append(",");
            // A null set is printed as an empty string.
            builder.append("encrypts=").append(encryptAttrs == null ? "" : encryptAttrs.toString()).append(",");
            builder.append("}\n");
            return builder.toString();
        }
    }
}
