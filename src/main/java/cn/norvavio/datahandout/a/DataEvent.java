package cn.norvavio.datahandout.a;

/**
 * An event received by DataEventBroadcast: its type and its data.
 */
public class a_2<T> {
    private final int type;
    private final T data;

    public a_2(int type, T data) {
        this.type = type;
        this.data = data;
    }
}
