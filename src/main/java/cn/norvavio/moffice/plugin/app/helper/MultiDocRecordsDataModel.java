/*
 * Reads and writes the whole record list as one JSON array string held under a fixed name and key
 * in the SP persistence from PersistentsMgr. Reading decodes each object into a LabelRecord and
 * drops incomplete ones; writing encodes the records and replaces the stored string.
 */
package cn.norvavio.moffice.plugin.app.helper;

import android.content.Context;
import android.text.TextUtils;

import cn.norvavio.moffice.plugin.app.persistent.IPersistent;
import cn.norvavio.moffice.plugin.app.persistent.PersistentsMgr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiDocRecordsDataModel implements MultiDocRecords {

    private static final String LABLERECORD_DATAMODEL_FILENAME = "label_record_datamodel";

    private static final String LABLERECORD_DATAMODEL_KEY = "label_list";

    private IPersistent mPersistent;

    public MultiDocRecordsDataModel(Context context) {
        mPersistent = PersistentsMgr.get(PersistentsMgr.PersistentsType.SP);
    }

    @Override
    public List<LabelRecord> getAllLabelRecord() {
        List<LabelRecord> list = new ArrayList<LabelRecord>();
        String jsonString = mPersistent.getModelFromJsonString(LABLERECORD_DATAMODEL_FILENAME, LABLERECORD_DATAMODEL_KEY);
        List<LabelRecord> entities = new ArrayList<LabelRecord>();
        // A missing or empty string yields an empty list, never null.
        if (!TextUtils.isEmpty(jsonString)) {
            // On a parse failure the loop stops, the error is swallowed, and records decoded
            // before it are kept.
            try {
                JSONArray array = new JSONArray(jsonString);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    if (json != null) {
                        LabelRecord record = new LabelRecord().decode(json);
                        entities.add(record);
                    }
                }
            } catch (Exception e) {
            }
        }

        if (entities.size() > 0) {
            for (LabelRecord record : entities) {
                if (record == null)
                    continue;

                // Records lacking a path, type, status or edit mode are dropped, so callers can
                // rely on these four being set.
                if (TextUtils.isEmpty(record.filePath) || record.type == null || record.status == null || record.editMode == null) {
                    continue;
                }
                list.add(record);
            }
        }
        return list;
    }

    @Override
    public void setAllLabelRecord(List<LabelRecord> list) {
        if (list == null) {
            list = new ArrayList<LabelRecord>();
        }

        // A null or empty list is stored as an empty string, which getAllLabelRecord reads back as
        // an empty list.
        String jsonString = "";
        if (list != null && list.size() > 0) {
            JSONArray array = new JSONArray();
            for (LabelRecord record : list) {
                JSONObject obj = record.encode();
                // Records whose encode returns null are left out of the stored array.
                if (obj != null) {
                    array.put(obj);
                }
            }
            jsonString = array.toString();
        }
        mPersistent.putModelToJsonString(LABLERECORD_DATAMODEL_FILENAME, LABLERECORD_DATAMODEL_KEY, jsonString);
    }

}
