/*
 * Uploads stored analytics events in the background. send() queues a job on a single worker
 * thread; when custom event sending is allowed, the job runs doSendEventsData under a static lock.
 * That method reads general and count records page by page from their DAOs and groups each page by
 * app version. It takes the _sv and _dw_p values out of the record params and uses
 * checkSpecialSend to split off events that are configured with their own URLs. sendTo then posts
 * each group and deletes the records only after a successful post. The loop ends when both stores
 * come back empty, after repeated failures, or on any throwable.
 */
package com.velberia.support.stat.logic.event;

import com.velberia.support.stat.EventType;
import com.velberia.support.stat.StatAgent;
import com.velberia.support.stat.config.FrequentAgent;
import com.velberia.support.stat.logic.ApiManager;
import com.velberia.support.stat.logic.UrlExpressionSender;
import com.velberia.support.stat.logic.model.DynamicParam;
import com.velberia.support.stat.logic.model.EventRecord;
import com.velberia.support.stat.logic.model.dao.EventCountDao;
import com.velberia.support.stat.logic.model.dao.EventGeneralDao;
import com.velberia.support.stat.utils.LogUtil;
import com.velberia.support.stat.utils.PreUtils;
import com.velberia.support.stat.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventSender {

    /**
     * Static monitor that serializes doSendEventsData, so a direct call through the protected
     * method cannot overlap a run on the executor.
     */
    private final static Object LOCK = new Object();
    /**
     * One worker thread, so queued send() jobs run one after another and never in parallel.
     */
    private final static ExecutorService service = Executors.newSingleThreadExecutor();

    /**
     * Holder class: by Java class initialization rules, the singleton is created only when
     * getInstance first touches this class.
     */
    static final class InstanceHolder {
        private static EventSender sInstance = new EventSender();
    }

    private EventSender() {

    }

    private static EventSender getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * Returns at once and the upload runs later on the worker thread. Exceptions thrown inside the
     * job are logged there; the outer catch only covers a failure to submit the task.
     */
    public static void send() {
        try {
            service.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When custom event sending is disallowed, the job does nothing and no
                        // last-send time is written.
                        if (StatAgent.isAllowCustomEventSend()) {
                            EventSender.getInstance().doSendEventsData();
                        }
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e("send data error:{}", e.getMessage());
        }
    }

    /**
     * Mutates allEvents: each record whose name has a configured Event with non-empty sendUrls is
     * removed from it and filed under that sendUrls string, so records with the same string share
     * one list. Returns null when the config map or the input is empty, and an empty map when no
     * record matched. The version arguments are not used here.
     */
    private HashMap<String, ArrayList<EventRecord>> checkSpecialSend(List<EventRecord> allEvents,
                                                                     String appVersion, String sdkVersion, String dwVersion) {
        HashMap<String, ArrayList<EventRecord>> eventsToSpecialUrl = null;
        if (!Utils.isEmpty(FrequentAgent.mEvents) && !Utils.isEmpty(allEvents)) {
            Map<String, DynamicParam.Event> events = FrequentAgent.mEvents;
            eventsToSpecialUrl = new HashMap<>();
            Iterator<EventRecord> itr = allEvents.iterator();

            EventRecord record;
            DynamicParam.Event event = null;
            String sendUrls;
            ArrayList<EventRecord> itemList;

            // events configured with their own urls are moved out of allEvents and grouped by url
            while (itr.hasNext()) {
                record = itr.next();
                if (events.containsKey(record.mEventName)) {
                    event = events.get(record.mEventName);
                    sendUrls = event.sendUrls;
                    if (!Utils.isEmpty(sendUrls)) {
                        itemList = eventsToSpecialUrl.get(sendUrls);
                        if (itemList == null) {
                            itemList = new ArrayList<>();
                            eventsToSpecialUrl.put(sendUrls, itemList);
                        }
                        itemList.add(record);
                        itr.remove();
                    }
                }
            }
        }

        return eventsToSpecialUrl;
    }

    /**
     * Splits the records by type and deletes each kind through its own DAO; types other than COUNT
     * and GENERAL are ignored. An empty group counts as deleted, so the result is false only if a
     * DAO delete that actually ran reports failure.
     */
    private boolean deleteRecords(List<EventRecord> allEvents) {
        List<EventRecord> gList = new ArrayList<>();
        List<EventRecord> cList = new ArrayList<>();
        for (EventRecord record : allEvents) {
            if (record.mEventType == EventType.COUNT) {
                cList.add(record);
            } else if (record.mEventType == EventType.GENERAL) {
                gList.add(record);
            }
        }

        boolean generalDeleted = true;
        boolean countDeleted = true;

        if (!Utils.isEmpty(gList)) {
            generalDeleted = EventGeneralDao.getInstance().delete(gList);
        }

        if (!Utils.isEmpty(cList)) {
            countDeleted = EventCountDao.getInstance().delete(cList);
        }

        return generalDeleted && countDeleted;
    }

    /**
     * Posts one batch and deletes it locally only after the post succeeds, so a failed post leaves
     * the records stored. A null or empty list returns true without any network call. A successful
     * post followed by a failed delete returns false.
     */
    private boolean sendTo(List<EventRecord> allEvents, String appVersion, String sdkVersion, String dwVersion, String sendUrl) {
        Boolean result = false;
        int dataSize = allEvents == null ? 0 : allEvents.size();
        if (dataSize != 0) {
            String events = EventSendBodyBuilder.buildSendBody(allEvents, appVersion, sdkVersion);
            UrlExpressionSender sender = new UrlExpressionSender(sendUrl);
            result = sender.send(events, dataSize, dwVersion);
            LogUtil.d("send data({}) result is: {}", dataSize, result);

            if (result) {
                result = deleteRecords(allEvents);
                LogUtil.d("deleted data({}) result is: {}", dataSize, result);
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Runs a whole upload cycle while holding LOCK, so a second caller blocks until the current
     * cycle ends.
     */
    protected void doSendEventsData() {
        synchronized (LOCK) {
            LogUtil.d("======>>> EventSender doSendEventsData LOCK exec start......");
            // Called before any FrequentAgent config is read below, so the page size, URLs and
            // per-event rules reflect any dynamic parameters fetched here.
            ApiManager.checkRequestDynamicParamsIfNecessary();

            boolean isDebug = FrequentAgent.mConf != null && FrequentAgent.mConf.getDebug();
            boolean sendOrNot = true, hasMorePackage = true;
            // Each DAO query returns at most 80 records unless transport control gives a positive
            // splitSize. maxRetryCount allows one page with failures before the loop gives up.
            int pgSize = 80, maxRetryCount = 1;
            Map<String, List<EventRecord>> gMap, cMap;
            Set<String> keys;

            if (FrequentAgent.mTransportControl != null && FrequentAgent.mTransportControl.splitSize > 0) {
                pgSize = FrequentAgent.mTransportControl.splitSize;
                LogUtil.d("dynamic transport control is: {}", FrequentAgent.mTransportControl);
            }

            while (hasMorePackage) {
                try {
                    gMap = EventGeneralDao.getInstance().getEventGeneralList(pgSize);
                    cMap = EventCountDao.getInstance().getEventCountList(pgSize);
                    // The loop ends normally once both DAOs return empty maps.
                    hasMorePackage = !(gMap.isEmpty() && cMap.isEmpty());
                    LogUtil.d(">ready send gMap({})&cMap({}) package, hasMorePackage={}, pageSize={}",
                            gMap.size(), cMap.size(), hasMorePackage, pgSize);

                    if (hasMorePackage) {
                        // Union of the app versions from both maps. For example, gMap {2.1: 3
                        // records} and cMap {2.1: 2, 2.0: 1} give keys {2.1, 2.0}, which means two
                        // main posts of 5 and 1 records.
                        keys = new HashSet<>();
                        if (gMap.size() > 0) {
                            keys.addAll(gMap.keySet());
                        }
                        if (cMap.size() > 0) {
                            keys.addAll(cMap.keySet());
                        }

                        LogUtil.d("send msg size is {}", String.valueOf(keys.size()));
                        // Reset for each page, so only failures within this page count toward the
                        // retry budget.
                        sendOrNot = true;

                        for (String appVersion : keys) {
                            LogUtil.d("app version: {}", appVersion);
                            List<EventRecord> gEventsData = gMap.get(appVersion);
                            List<EventRecord> cEventsData = cMap.get(appVersion);

                            int gSize = gEventsData == null ? 0 : gEventsData.size();
                            int cSize = cEventsData == null ? 0 : cEventsData.size();
                            List<EventRecord> allEvents = new ArrayList<>(gSize + cSize);

                            if (gEventsData != null && gEventsData.size() > 0) {
                                allEvents.addAll(gEventsData);
                            }

                            if (cEventsData != null && cEventsData.size() > 0) {
                                allEvents.addAll(cEventsData);
                            }

                            // Sorted by _event_index in ascending order, so the version values
                            // picked up below come from the highest-index record that carries
                            // them.
                            Collections.sort(allEvents);
                            Iterator<EventRecord> itr = allEvents.iterator();
                            EventRecord record;
                            // Fallback versions, used when no record in this group carries _sv or
                            // _dw_p.
                            String sdkVersion = "1.7.0", dwVersion = "1.0";

                            // Strips both version keys from every record's params before the body
                            // is built. Each later record's value overwrites the earlier one.
                            while (itr.hasNext()) {
                                record = itr.next();
                                if (record.mOriginParams.containsKey("_sv")) {
                                    sdkVersion = (String) record.mOriginParams.get("_sv");
                                    record.mOriginParams.remove("_sv");
                                }

                                if (record.mOriginParams.containsKey("_dw_p")) {
                                    dwVersion = (String) record.mOriginParams.get("_dw_p");
                                    record.mOriginParams.remove("_dw_p");
                                }
                            }

                            HashMap<String, ArrayList<EventRecord>> otherUrlEvents = null;
                            // In debug mode no events are split off, so the whole group goes to
                            // the debug URL.
                            if (!isDebug && !Utils.isEmpty(FrequentAgent.mEvents)) {
                                otherUrlEvents = checkSpecialSend(allEvents, appVersion, sdkVersion, dwVersion);
                            }

                            // The main post uses the debug URL in debug mode and otherwise the
                            // configured urls string; with no configured URL it uses a fixed
                            // default. By this point allEvents no longer holds the records moved
                            // out by checkSpecialSend.
                            if (FrequentAgent.mSendUrl != null) {
                                String sendUrl;
                                if (isDebug) {
                                    sendUrl = FrequentAgent.mConf.getDebugUrl();
                                } else {
                                    sendUrl = FrequentAgent.mSendUrl.urls;
                                }

                                LogUtil.d("sended use if allEvents({}), sendUrl={}", allEvents.size(), sendUrl);

                                if (!sendTo(allEvents, appVersion, sdkVersion, dwVersion, sendUrl)) {
                                    sendOrNot = false;
                                }
                            } else {
                                String sendUrl = "(https://collector.example)";
                                if (isDebug) {
                                    sendUrl = FrequentAgent.mConf.getDebugUrl();
                                }

                                LogUtil.d("sended use else allEvents({}), sendUrl={}", allEvents.size(), sendUrl);

                                if (!sendTo(allEvents, appVersion, sdkVersion, dwVersion, sendUrl)) {
                                    sendOrNot = false;
                                }
                            }

                            // Each special URL gets its own post with the same versions, and any
                            // failure marks the page as not fully sent.
                            if (!Utils.isEmpty(otherUrlEvents)) {
                                for (Map.Entry<String, ArrayList<EventRecord>> entry : otherUrlEvents.entrySet()) {
                                    String url = entry.getKey();
                                    ArrayList<EventRecord> rds = entry.getValue();
                                    LogUtil.d("send special records({}), urls={}", rds.size(), url);
                                    if (!sendTo(rds, appVersion, sdkVersion, dwVersion, url)) {
                                        sendOrNot = false;
                                    }
                                }
                            }
                        }

                        // maxRetryCount starts at 1. The first page with a failure drops it to 0
                        // and the loop continues; the second drops it to -1 and stops the loop.
                        // The count is never restored during a cycle.
                        if (!sendOrNot) {
                            maxRetryCount--;
                            if (maxRetryCount < 0) {
                                LogUtil.e("send non full success and retry no count, break.");
                                hasMorePackage = false;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any error, including one from a DAO or from building the body, abandons the
                    // rest of this cycle without a retry.
                    LogUtil.e("send data exception.", e);
                    break;
                }
            }

            // Written at the end of every cycle, whether or not sending succeeded and also after a
            // break.
            PreUtils.putLong("stat_last_send_events_time", FrequentAgent.regulateTime());
            LogUtil.d("======>>> EventSender doSendEventsData LOCK exec end......");
        }
    }

    /**
     * True only for the fixed names listed, with case-sensitive matching. An empty name returns
     * false before the switch is reached.
     */
    public static boolean isSystemEvent(String eventName) {
        if (Utils.isEmpty(eventName)) {
            return false;
        }

        switch (eventName) {
            case "_device_registry":
            case "_page_view":
            case "_exception_log":
            case "_apps":
            case "_app_start":
            case "_app_end":
            case "_app_start_special":
                return true;
        }

        return false;
    }

    /**
     * Builds a new list in input order and leaves allEvents unchanged.
     */
    public List<EventRecord> getSystemEvents(List<EventRecord> allEvents) {
        List<EventRecord> systemEvents = new ArrayList<>();
        for (EventRecord record : allEvents) {
            if (isSystemEvent(record.mEventName)) {
                systemEvents.add(record);
            }
        }

        return systemEvents;
    }
}
