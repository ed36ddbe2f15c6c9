package cn.norvavio.moffice.plugin.app.helper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The record of one open document: its file, the slot activity (class name) and process showing
 * it, and whether that slot is in front (ACTIVATE), in the background (BUSY) or free (NORMAL).
 */
public class LabelRecord {

    public enum ActivityType {
        WRITER, ET, PPT, PDF, DM
    }

    public enum Status {
        NORMAL, ACTIVATE, BUSY
    }

    public enum EditMode {
        ORIGINAL, MODIFY
    }

    public String filePath;
    public ActivityType type;
    public Status status;
    public EditMode editMode;
    public Date openTime;
    public int tid;
    public boolean needDeleteWhenLogout;
    public boolean isConverting;
    private String name;
    private int pid;

    public LabelRecord() {
    }

    /**
     * A document just opened in this process's slot activity, in front.
     */
    public LabelRecord(String filePath, ActivityType type, String name) {
        this.filePath = filePath;
        this.type = type;
        this.name = name;
        this.pid = android.os.Process.myPid();
        this.tid = android.os.Process.myTid();
        this.status = Status.ACTIVATE;
        this.editMode = EditMode.ORIGINAL;
        this.openTime = new Date();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    /**
     * Enum fields missing from the JSON stay null, which the data model treats as a broken record.
     */
    public LabelRecord decode(JSONObject json) {
        filePath = json.optString("filePath", null);
        type = json.has("type") ? ActivityType.valueOf(json.optString("type")) : null;
        status = json.has("status") ? Status.valueOf(json.optString("status")) : null;
        editMode = json.has("editMode") ? EditMode.valueOf(json.optString("editMode")) : null;
        openTime = new Date(json.optLong("openTime"));
        tid = json.optInt("tid");
        needDeleteWhenLogout = json.optBoolean("needDeleteWhenLogout");
        isConverting = json.optBoolean("isConverting");
        name = json.optString("name", null);
        pid = json.optInt("pid");
        return this;
    }

    /**
     * Returns null if the record cannot be written.
     */
    public JSONObject encode() {
        try {
            JSONObject json = new JSONObject();
            json.put("filePath", filePath);
            json.put("type", type == null ? null : type.name());
            json.put("status", status == null ? null : status.name());
            json.put("editMode", editMode == null ? null : editMode.name());
            json.put("openTime", openTime == null ? 0 : openTime.getTime());
            json.put("tid", tid);
            json.put("needDeleteWhenLogout", needDeleteWhenLogout);
            json.put("isConverting", isConverting);
            json.put("name", name);
            json.put("pid", pid);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
