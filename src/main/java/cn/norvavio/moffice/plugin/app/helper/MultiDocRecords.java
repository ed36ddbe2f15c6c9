package cn.norvavio.moffice.plugin.app.helper;

import java.util.List;

/**
 * Where the open documents' records are kept.
 */
public interface MultiDocRecords {
    List<LabelRecord> getAllLabelRecord();

    void setAllLabelRecord(List<LabelRecord> list);
}
