package cn.norvavio.datahandout.a;

/**
 * An event received by DataEventBroadcast: its type and its data.
 */
public class DataEvent<T> {
    private final int type;
    private final T data;

    public DataEvent(int type, T data) {
        this.type = type;
        this.data = data;
    }
}
