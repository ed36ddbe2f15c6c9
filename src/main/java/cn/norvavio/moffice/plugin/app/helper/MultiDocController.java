/*
 * Updates the shared record store on behalf of one document. addOrUpdateLabel first sets in-use
 * records whose processes are gone back to NORMAL, then, for a record becoming ACTIVATE, moves
 * every active record to BUSY before storing the new one. removeCurrRecord deletes the record for
 * the path given at construction.
 */
package cn.norvavio.moffice.plugin.app.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MultiDocController {
    private String mFilePath;

    private Context mContext;

    private MultiDocumentOperation mMultiDocument;

    public MultiDocController(Context context, String filePath) {
        this.mContext = context;
        this.mFilePath = filePath;
        this.mMultiDocument = MultiDocumentOperation.getInstance(context);
    }

    /**
     * 根据进程的存活来更新激活状态
     **/
    private void updateStatusByProcess(List<LabelRecord> list) {
        mMultiDocument.updateStatusByProcess(list);
    }

    /**
     * 新增记录，没有则添加，否则更新
     */
    public void addOrUpdateLabel(LabelRecord record) {
        // DM records are never stored.
        if (record.type == LabelRecord.ActivityType.DM)
            return;

        List<LabelRecord> records = DocumentServiceOperation.instance(mContext).readInUseRecord(true);
        updateStatusByProcess(records);
        // 将已经处于保持激活状态的置为后台.
        if (LabelRecord.Status.ACTIVATE == record.status) {
            ArrayList<LabelRecord> actList = new ArrayList<LabelRecord>();
            // false is enough here, since readInUseRecord(true) and the setStatus calls above have
            // just reloaded the cache.
            DocumentServiceOperation.instance(mContext).readRecordByStatus(LabelRecord.Status.ACTIVATE, actList, false);
            for (LabelRecord item : actList) {
                DocumentServiceOperation.instance(mContext).setStatus(item.filePath, LabelRecord.Status.BUSY);
            }
        }
        // Example: if this path is already stored as ACTIVATE, the loop first makes it BUSY and
        // this call then restores ACTIVATE together with the new fields; a changed pid kills the
        // old process.
        DocumentServiceOperation.instance(mContext).addOrUpdateLabelRecord(record, false);
    }

    /**
     * 删除当前文件的记录
     */
    public void removeCurrRecord() {
        if (mFilePath == null || mFilePath.length() == 0) {
            return;
        }
        DocumentServiceOperation.instance(mContext).deleteLabelRecord(mFilePath);
    }
}
