/*
 * Finds which of the app's secondary processes are alive from ActivityManager's running process
 * list and uses that to correct the shared record store: in-use records whose pid is not alive are
 * set back to NORMAL. It also asks another document process to stop an activity by broadcasting a
 * stop intent. Process names are matched by a prefix built from the package name, so one prefix
 * can cover several processes of one kind. A single instance is created lazily and keeps the
 * application context.
 */
package cn.norvavio.moffice.plugin.app.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.norvavio.moffice.plugin.app.Define;

import com.plugin.AppBroadcasts;

import java.util.ArrayList;
import java.util.List;

public class MultiDocumentOperation {

    private Context mContext;

    private static MultiDocumentOperation sOperation;

    private MultiDocumentOperation(Context context) {
        mContext = context.getApplicationContext();
    }

    public static MultiDocumentOperation getInstance(Context context) {
        if (sOperation == null) {
            sOperation = new MultiDocumentOperation(context);
        }
        return sOperation;
    }

    private List<ProcessInfo> getMyAliveProcessNameList(LabelRecord.ActivityType type) {
        String processName;
        // Example: package "p" with WRITER gives prefix "p:writer", matching "p:writer" and any
        // longer name that starts with it; other types use "p:", which matches every process with
        // a colon suffix.
        switch (type) {
            case WRITER:
                processName = mContext.getPackageName() + ":" + "writer";
                break;
            case ET:
                processName = mContext.getPackageName() + ":" + "spreadsheet";
                break;
            case PPT:
                processName = mContext.getPackageName() + ":" + "presentation";
                break;
            case PDF:
                processName = mContext.getPackageName() + ":" + "pdfreader";
                break;
            default:
                processName = mContext.getPackageName() + ":";
                break;

        }
        return getProcessInfo(processName);
    }

    private List<ProcessInfo> getProcessInfo(String processName) {
        List<ProcessInfo> infoList = new ArrayList<ProcessInfo>();
        List<ActivityManager.RunningAppProcessInfo> processInfoList = getRunningAppProcesses();
        // getRunningAppProcesses can return null, which is treated as no alive process.
        if (processInfoList != null) {
            int size = processInfoList.size();
            ActivityManager.RunningAppProcessInfo item;
            for (int i = 0; i < size; i++) {
                item = processInfoList.get(i);
                // A prefix match, not equality.
                if (item.processName.startsWith(processName)) {
                    ProcessInfo info = new ProcessInfo();
                    info.id = item.pid;
                    info.name = item.processName;
                    infoList.add(info);
                }
            }
        }
        return infoList;
    }

    private List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        ActivityManager activityManager = (ActivityManager) mContext.getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        return activityManager.getRunningAppProcesses();
    }

    /**
     * 在进程列表是都存在inUseList里的进程
     *
     * @param processList
     * @param processId
     * @return 如果有则返回true，没有返回false
     */
    private boolean isProcessListHaveInUseList(List<ProcessInfo> processList, int processId) {
        if (processList == null || processList.size() == 0) {
            return false;
        }
        int size = processList.size();
        for (int i = 0; i < size; i++) {
            ProcessInfo item = processList.get(i);
            // Only the pid is compared; process names are ignored.
            if (item.id == processId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the target pid is this process. Otherwise it sends a "cn.norvavio.moffice.stop"
     * intent carrying the path, activity name, pid and flag as extras.
     */
    private void stopActivity(String filePath, String activityName, int killActivityPid, int flag) {
        if (killActivityPid == android.os.Process.myPid()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(Define.FILEPATH, filePath);
        bundle.putString("activityname", activityName);
        bundle.putInt("kill_activity_pid", killActivityPid);
        bundle.putInt("stopflag", flag);

        Intent intent = new Intent("cn.norvavio.moffice.stop");
        intent.putExtras(bundle);
        AppBroadcasts.sendBroadcast(mContext, intent);
    }

    public List<ProcessInfo> getMyAliveProcessNameList() {
        // The prefix excludes the main process, whose name is the bare package name, and matches
        // all others of the app.
        String processName = mContext.getPackageName() + ":";
        return getProcessInfo(processName);
    }

    public void stopActivity(LabelRecord record, int flag) {
        stopActivity(record.filePath, record.getName(), record.getPid(), flag);
    }

    public List<ProcessInfo> updateStatusByProcess(LabelRecord.ActivityType type) {
        List<LabelRecord> records = new ArrayList<LabelRecord>();
        // Reads the in-use records of this type, then returns the alive processes whose names
        // start with the type's prefix.
        DocumentServiceOperation.instance(mContext).readInUseRecord(type, records);
        List<ProcessInfo> infoList = getMyAliveProcessNameList(type);
        for (LabelRecord record : records) {
        }
        return infoList;
    }

    public void updateStatusByProcess(List<LabelRecord> records) {
        if (records == null) {
            return;
        }
        List<ProcessInfo> infoList = getMyAliveProcessNameList();
        for (LabelRecord record : records) {
            // A record whose pid is not among the alive secondary processes becomes NORMAL, so a
            // record held by the main process is always downgraded; each setStatus reloads the
            // store and saves only on a change.
            if (!isProcessListHaveInUseList(infoList, record.getPid())) {
                DocumentServiceOperation.instance(mContext).setStatus(record.filePath, LabelRecord.Status.NORMAL);
            }
        }
    }
}
