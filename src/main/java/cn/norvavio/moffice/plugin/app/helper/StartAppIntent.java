/*
 * Builds the Intent that opens a file in one of the app's document activities. getIntent copies
 * the host activity's extras, chooses an activity type from the file name through OfficeAssetsXml
 * and GuessOpenPattern, and asks getAppActivity for a class. A file whose record is still in use
 * returns to that record's activity; otherwise a free activity in an alive process is reused, or
 * one whose process is not running is chosen. Class and process names come from parallel per-type
 * LabelConstant arrays indexed by slot; dispose releases the OfficeAssetsXml.
 */
package cn.norvavio.moffice.plugin.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.norvavio.io.file.parser.textual.helper.GuessOpenPattern;
import cn.norvavio.io.file.parser.textual.helper.OpenType;
import cn.norvavio.moffice.plugin.app.parser.OfficeAssetsXml;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StartAppIntent {
    public static final String FILEPATH = "FILEPATH";

    // 复用文件已有进程时写入bundle的标记
    private static final String INTENT_START_ALIVE_PROCESS = "INTENT_START_ALIVE_PROCESS";

    private Context mContext;

    private OfficeAssetsXml mOfficeAssetsXml;

    public StartAppIntent(Context context) {
        this.mContext = context;
        mOfficeAssetsXml = new OfficeAssetsXml(context);
    }

    private void doStopActivityForLimit(List<LabelRecord> list, LabelRecord maxOpenRecord) {
        // Acts only when the in-use list of this type holds exactly 19 records; any other size
        // leaves every document running.
        if (19 == list.size()) {
            List<LabelRecord> actList = new ArrayList<LabelRecord>();
            // Candidates are ACTIVATE records of any type, read after a reload; BUSY records are
            // never stopped here.
            DocumentServiceOperation.instance(mContext).readRecordByStatus(LabelRecord.Status.ACTIVATE, actList);
            // 对保持激活的文件列表进行排序
            Collections.sort(actList, new ComparatorLabelRecord());
            LabelRecord lastRecord = null;
            // Walks from the end of the sorted list and takes the first record that is not the
            // file being opened; if only that file is active, nothing is stopped.
            for (int i = actList.size() - 1; i >= 0; i--) {
                LabelRecord item = actList.get(i);
                // 如果是当前要打开的文件,跳过
                if (maxOpenRecord != null && item.filePath.equals(maxOpenRecord.filePath)) {
                    continue;
                }
                lastRecord = item;
                break;
            }
            if (lastRecord != null) {
                // The record is set to NORMAL before the stop broadcast with flag 257; if its pid
                // is this process, no broadcast is sent but the status change remains.
                DocumentServiceOperation.instance(mContext).setStatus(lastRecord.filePath,
                        LabelRecord.Status.NORMAL);
                MultiDocumentOperation.getInstance(mContext).stopActivity(lastRecord, 257);
            }
        }
    }

    private String getAppActivity(Bundle bundle, String filePath, LabelRecord.ActivityType activityType) {
        String className = null;
        String[] classNameList = null;
        String[] processNameList = null;
        // infoList holds the alive processes whose names start with this type's prefix.
        List<ProcessInfo> infoList = MultiDocumentOperation.getInstance(mContext).updateStatusByProcess(activityType);
        // For each type the class and process arrays are parallel by slot, and className starts as
        // slot 0's class.
        if (activityType == LabelRecord.ActivityType.PPT) {
            classNameList = LabelConstant.PRESENTATION_LIST;
            processNameList = LabelConstant.PRESENTATION_PROCESS_NAME_LIST;
            className = "cn.norvavio.moffice.plugin.app.multiactivity.ppt.PPTActivity0";
        } else if (activityType == LabelRecord.ActivityType.WRITER) {
            classNameList = LabelConstant.WRITER_LIST;
            processNameList = LabelConstant.WRITER_PROCESS_NAME_LIST;
            className = "cn.norvavio.moffice.plugin.app.multiactivity.writer.WriterActivity0";
        } else if (activityType == LabelRecord.ActivityType.ET) {
            classNameList = LabelConstant.SPREADSHEET_LIST;
            processNameList = LabelConstant.SPREADSHEET_PROCESS_NAME_LIST;
            className = "cn.norvavio.moffice.plugin.app.multiactivity.excel.ExcelActivity0";
        } else if (activityType == LabelRecord.ActivityType.PDF) {
            classNameList = LabelConstant.PDF_LIST;
            processNameList = LabelConstant.PDF_PROCESS_NAME_LIST;
            className = "cn.norvavio.moffice.plugin.app.multiactivity.pdf.PDFActivity0";
        }

        List<LabelRecord> inUseList = new ArrayList<LabelRecord>();
        DocumentServiceOperation operation = DocumentServiceOperation.instance(mContext);
        operation.readInUseRecord(activityType, inUseList);// 读取正在使用的activity列表

        // getLabelRecord matches the path ignoring case.
        LabelRecord record = operation.getLabelRecord(filePath);// 判断文件是否存在已打开的activity
        boolean hasRecord = false;
        // A new activity is picked when the file has no record or its record is NORMAL; any other
        // status means the file is still open and its recorded activity is reused.
        if (record == null || record.status == LabelRecord.Status.NORMAL || bundle == null) {
            // 复用activity
            String packageName = mContext.getPackageName();
            // Takes the first alive process whose slot activity is not named by an in-use record,
            // passing over names ending in ":presentation"; for example, with alive slots 0 and 3
            // where slot 0 is in use, slot 3's class is chosen.
            for (int i = 0; i < infoList.size(); i++) {
                ProcessInfo item = infoList.get(i);
                className = getStartActivityNameByProcessName(classNameList, processNameList,
                        item.name, packageName);
                if (!isInUseListHaveProcessName(inUseList, className) && !item.name.endsWith(":presentation")) {
                    hasRecord = true;
                    // A process name that matches no slot gives a null class, which passes the
                    // in-use check and falls back to slot 0.
                    if (className == null) {
                        className = classNameList[0];
                    }
                    break;
                }
            }

            // When every alive process is taken, the first slot without a running process is used.
            if (hasRecord == false) {
                // 开启新的激活activity
                className = getNoReuseProcessActivityName(classNameList, processNameList, infoList,
                        packageName);
            }
            // Runs on every fresh pick; record may be null here.
            doStopActivityForLimit(inUseList, record);
        } else {
            // 如果按文件存在的activity
            className = record.getName();
            // Flags in the bundle that an already open record's activity is being reused;
            // getIntent strips this flag from inherited extras.
            bundle.putBoolean(INTENT_START_ALIVE_PROCESS, true);
        }
        return className;
    }

    /**
     * 该进程名字不存在已经创建的进程列表中（即未被创建），返回对应的activity，若都已存在，返回默认activity
     */
    private String getNoReuseProcessActivityName(String[] classNameList, String[] processNameList,
                                                 List<ProcessInfo> infoList, String packageName) {
        // With no alive process, slot 0 is used.
        if (infoList.size() == 0) {
            return classNameList[0];
        }
        // Checks slots 0 to 19 in order, so both arrays need at least 20 entries; the full name is
        // packageName followed directly by the entry, and if all 20 are alive, slot 0 is returned.
        for (int i = 0; i < 20; i++) {
            if (!isProcessListHaveActivityProcessName(infoList, packageName + processNameList[i])) {
                return classNameList[i];
            }
        }
        return classNameList[0];
    }

    /**
     * 根据进程名获得对应的activity
     */
    private String getStartActivityNameByProcessName(String[] classNameList, String[] processNameList,
                                                     String processName, String packageName) {
        // Exact match against packageName followed directly by the entry; null when none of slots
        // 0 to 19 matches.
        for (int i = 0; i < 20; i++) {
            if ((packageName + processNameList[i]).equals(processName)) {
                return classNameList[i];
            }
        }
        return null;
    }

    private boolean isInUseListHaveProcessName(List<LabelRecord> inUseList, String className) {
        if (className == null) {
            return false;
        }
        for (int i = 0; i < inUseList.size(); i++) {
            LabelRecord record = inUseList.get(i);
            // Compares each in-use record's activity name with the class name.
            if (record.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    private boolean isProcessListHaveActivityProcessName(List<ProcessInfo> processList, String processName) {
        for (int i = 0; i < processList.size(); i++) {
            ProcessInfo item = processList.get(i);
            if (item.name.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    public void dispose() {
        if (mOfficeAssetsXml != null) {
            mOfficeAssetsXml.dispose();
        }
    }

    public Intent getIntent(String filePath) {
        Intent intent = new Intent();
        if (mContext instanceof Activity) {
            // Extras of the calling activity's own start intent are carried into the new intent.
            Intent activityIntent = ((Activity) mContext).getIntent();
            intent.putExtras(activityIntent);
            // The reuse flag belongs to this activity's own start, not to the file opened now.
            intent.removeExtra(INTENT_START_ALIVE_PROCESS);
        }
        // getExtras returns a copy, so bundle changes reach the intent only through the putExtras
        // call below; a missing bundle is replaced by an empty one.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        LabelRecord.ActivityType activityType = getSupportedFileActivityType(filePath);

        // The type is null only for a null path; the intent then carries no class and only the
        // copied extras.
        if (activityType != null) {
            String className = getAppActivity(bundle, filePath, activityType);
            intent.setClassName(mContext, className);
            bundle.putString(FILEPATH, filePath);

            if (CustomAppConfig.isBuildReleaseSDK() && !TextUtils.isEmpty(CustomAppConfig.getDebugAppkey())) {
                intent.putExtra("WPS_LITE_APP_KEY", CustomAppConfig.getDebugAppkey());
            }

            if (CustomAppConfig.isAutoMergeAssets()) {
                intent.putExtra("WPS_LOAD_DEX_CUSTOM_PATH", "assets/wps_lite/dex/");
            }

            // Merges the bundle, with FILEPATH and any reuse flag, into the intent.
            intent.putExtras(bundle);
        }

        return intent;
    }

    /***
     * 文件类型
     *
     * @param filePath 文件路径
     * @return
     */
    public LabelRecord.ActivityType getSupportedFileActivityType(String filePath) {
        if (filePath == null) {
            return null;
        }
        // WRITER is the result when no check below matches.
        LabelRecord.ActivityType type = LabelRecord.ActivityType.WRITER;

        // Compatible types use the guessed open type: WORD or WEB give WRITER, ET gives ET, and
        // any other guess keeps WRITER.
        if (mOfficeAssetsXml.isCompSupportedFileTypes(filePath)) {
            //do process compatible types(doc/xls/ppt)
            GuessOpenPattern pattern = new GuessOpenPattern();
            OpenType pathType = pattern.guessOpenType(filePath);
            if (pathType == OpenType.WORD || OpenType.WEB == pathType) {
                type = LabelRecord.ActivityType.WRITER;
            } else if (pathType == OpenType.ET) {
                type = LabelRecord.ActivityType.ET;
            }
        } else if (mOfficeAssetsXml.isWriterSupportedFileType(filePath)) {
            type = LabelRecord.ActivityType.WRITER;
        } else if (mOfficeAssetsXml.isSpreadsheetSupportedFileTypes(filePath)) {
            type = LabelRecord.ActivityType.ET;
        } else if (mOfficeAssetsXml.isPresentationSupportedFileTypes(filePath)) {
            type = LabelRecord.ActivityType.PPT;
        } else if (mOfficeAssetsXml.isPDFSupportedFileTypes(filePath)) {
            type = LabelRecord.ActivityType.PDF;
        }
        return type;
    }

}
