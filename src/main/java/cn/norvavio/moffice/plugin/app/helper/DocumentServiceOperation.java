/*
 * Keeps an in-memory list of open-document records and mirrors it to storage through
 * MultiDocRecords, backed by a lazily created MultiDocRecordsDataModel. One process-wide instance
 * owns the cache, and its public methods other than the two delegating overloads are synchronized
 * on it. Most methods reload the cache from storage first; the shouldReadRecord flag lets a caller
 * reuse a cache it has just loaded. Every change rewrites the whole list, records are keyed by
 * filePath, and a status of ACTIVATE or BUSY marks a record as in use.
 */
package cn.norvavio.moffice.plugin.app.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentServiceOperation {
    /**
     * volatile lets the double-checked locking in instance publish a fully constructed object.
     */
    private static volatile DocumentServiceOperation sInstance;

    private List<LabelRecord> mLabelRecords;

    private MultiDocRecords mPersistence;
    private Context mContext;

    private DocumentServiceOperation(Context context) {
        this.mContext = context;
        // The cache starts empty; nothing is read from storage until a method calls
        // initLabelRecords.
        this.mLabelRecords = new ArrayList<LabelRecord>();
    }

    private List<LabelRecord> getAllLabelRecord() {
        // The data model is created on first read or write, using the application context kept at
        // construction.
        if (mPersistence == null) {
            mPersistence = new MultiDocRecordsDataModel(mContext);
        }
        return mPersistence.getAllLabelRecord();
    }

    private List<LabelRecord> initLabelRecords() {
        // The cache is replaced by a fresh list from storage rather than merged, so in-memory
        // changes not yet saved are dropped; a null result becomes an empty list so callers can
        // iterate without a check.
        mLabelRecords = getAllLabelRecord();
        if (mLabelRecords == null) {
            mLabelRecords = new ArrayList<LabelRecord>();
        }
        return mLabelRecords;
    }

    public static DocumentServiceOperation instance(Context context) {
        if (sInstance == null) {
            synchronized (DocumentServiceOperation.class) {
                if (sInstance == null) {
                    // The application context is stored, so the singleton holds no Activity; the
                    // first caller's context serves for the rest of the process.
                    sInstance = new DocumentServiceOperation(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private List<LabelRecord> readByStatus(LabelRecord.Status status, LabelRecord.Status exStatus) {
        // Returns null when the cache is empty but an empty list when records exist and none
        // match, so callers must handle both.
        if (mLabelRecords == null || mLabelRecords.size() == 0) {
            return null;
        }
        List<LabelRecord> list = new ArrayList<LabelRecord>();
        for (int i = 0; i < mLabelRecords.size(); i++) {
            LabelRecord record = mLabelRecords.get(i);
            if (record == null) {
                continue;
            }
            // The second status lets one pass select two states, for example ACTIVATE and BUSY for
            // in-use records.
            if (record.status == status || record.status == exStatus) {
                list.add(record);
            }
        }
        return list;
    }

    private void replaceRecord(LabelRecord record, LabelRecord oldRecord) {
        // When the document is now served by a different process, the process in the old entry is
        // killed before its pid is overwritten; an equal pid leaves the process running.
        if (oldRecord.getPid() != record.getPid()) {
            android.os.Process.killProcess(oldRecord.getPid());
        }
        // Fields are copied onto the stored object so its position in the list stays the same;
        // filePath is not copied because both already match.
        oldRecord.editMode = record.editMode;
        oldRecord.openTime = record.openTime;
        oldRecord.status = record.status;
        oldRecord.tid = record.tid;
        oldRecord.type = record.type;
        oldRecord.setName(record.getName());
        oldRecord.setPid(record.getPid());
        oldRecord.needDeleteWhenLogout = record.needDeleteWhenLogout;
        oldRecord.isConverting = record.isConverting;
    }

    private void saveLabelRecords() {
        setAllLabelRecord(mLabelRecords);
    }

    private void setAllLabelRecord(List<LabelRecord> records) {
        if (mPersistence == null) {
            mPersistence = new MultiDocRecordsDataModel(mContext);
        }
        mPersistence.setAllLabelRecord(records);
    }

    /**
     * The path match is exact and case-sensitive, unlike getLabelRecord. openTime is always reset
     * to now. With shouldReadRecord false, the current cache is used without reloading.
     */
    public synchronized void addOrUpdateLabelRecord(LabelRecord record, boolean shouldReadRecord) {
        if (record == null || (record.filePath == null) || record.filePath.length() == 0) {
            return;
        }
        if (shouldReadRecord) {
            initLabelRecords();
        }
        record.openTime = new Date();
        for (int i = 0; i < mLabelRecords.size(); i++) {
            LabelRecord item = mLabelRecords.get(i);
            if (item == null) {
                continue;
            }
            // At most one record per path is kept: the first match is updated, saved, and the
            // method returns.
            if (item.filePath.equals(record.filePath)) {
                replaceRecord(record, item);
                saveLabelRecords();
                return;
            }
        }
        // With no match the record is appended and the whole list is saved.
        mLabelRecords.add(record);
        saveLabelRecords();
    }

    public boolean deleteLabelRecord(String filePath) {
        return deleteLabelRecord(filePath, false);
    }

    public synchronized boolean deleteLabelRecord(String filePath, boolean shouldReadRecord) {
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        // The flag is not consulted here; the cache is always reloaded, so the delete works on
        // stored data and removes only the first record with exactly this path.
        initLabelRecords();
        for (int i = 0; i < mLabelRecords.size(); i++) {
            LabelRecord record = mLabelRecords.get(i);
            if (record == null) {
                continue;
            }
            if (record.filePath.equals(filePath)) {
                mLabelRecords.remove(i);
                saveLabelRecords();
                return true;
            }
        }
        // 不存在
        return false;
    }

    public synchronized LabelRecord getLabelRecord(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return null;
        }

        // A NullPointerException raised while reloading or searching is turned into a null result.
        try {
            initLabelRecords();

            for (int i = 0; i < mLabelRecords.size(); i++) {
                LabelRecord record = mLabelRecords.get(i);
                if (record == null) {
                    continue;
                }
                // The match ignores case, so "A.doc" finds a record stored as "a.doc".
                if (record.filePath.equalsIgnoreCase(filePath)) {
                    return record;
                }
            }
        } catch (NullPointerException ex) {
            return null;
        }
        return null;
    }

    public synchronized List<LabelRecord> readInUseRecord(boolean shouldReadRecord) {
        if (shouldReadRecord) {
            initLabelRecords();
        }
        // Records with status ACTIVATE or BUSY; null when the cache is empty.
        return readByStatus(LabelRecord.Status.ACTIVATE, LabelRecord.Status.BUSY);
    }

    public synchronized void readInUseRecord(LabelRecord.ActivityType type, List<LabelRecord> list) {
        // Always reloads, then appends to the caller's list without clearing it, filtering by both
        // activity type and in-use status.
        initLabelRecords();
        for (int i = 0; i < mLabelRecords.size(); i++) {
            LabelRecord record = mLabelRecords.get(i);
            if (record == null) {
                continue;
            }
            if (record.type == type && (record.status == LabelRecord.Status.ACTIVATE || record.status == LabelRecord.Status.BUSY)) {
                list.add(record);
            }
        }
    }

    public void readRecordByStatus(LabelRecord.Status status, List<LabelRecord> list) {
        readRecordByStatus(status, list, true);
    }

    public synchronized void readRecordByStatus(LabelRecord.Status status, List<LabelRecord> list, boolean shouldReadRecord) {
        // With shouldReadRecord false the current cache is filtered as is, and matches are
        // appended to the caller's list.
        if (shouldReadRecord) {
            initLabelRecords();
        }
        if (mLabelRecords == null) {
            return;
        }

        for (int i = 0; i < mLabelRecords.size(); i++) {
            LabelRecord record = mLabelRecords.get(i);
            if (record == null) {
                continue;
            }
            if (record.status == status) {
                list.add(record);
            }
        }

    }

    public synchronized boolean setStatus(String filePath, LabelRecord.Status status) {
        // The records are reloaded from storage before the size check, so an empty store
        // returns false.
        if (initLabelRecords().size() == 0) {
            return false;
        }
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        for (int i = 0; i < mLabelRecords.size(); i++) {
            LabelRecord record = mLabelRecords.get(i);
            if (record == null) {
                continue;
            }
            if (record.filePath.equals(filePath)) {
                // Example: BUSY set to NORMAL changes the status and saves; NORMAL set to NORMAL
                // saves nothing yet still returns true; ACTIVATE set to ACTIVATE saves because
                // openTime is refreshed.
                boolean shouldSave = false;
                if (record.status != status) {
                    shouldSave = true;
                    record.status = status;
                }
                // 如果要设置成纯激活状态，需要修改启动时间
                if (status == LabelRecord.Status.ACTIVATE) {
                    shouldSave = true;
                    record.openTime = new Date();
                }

                if (shouldSave) {
                    saveLabelRecords();
                }
                return true;
            }
        }
        // False when no record has exactly this path.
        return false;
    }
}
