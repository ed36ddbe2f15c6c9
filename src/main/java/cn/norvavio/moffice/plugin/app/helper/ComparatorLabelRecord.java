package cn.norvavio.moffice.plugin.app.helper;

import java.util.Comparator;

/**
 * Newest opened first, so the record opened longest ago sorts last.
 */
public class ComparatorLabelRecord implements Comparator<LabelRecord> {
    @Override
    public int compare(LabelRecord lhs, LabelRecord rhs) {
        return Long.compare(rhs.openTime.getTime(), lhs.openTime.getTime());
    }
}
