package cn.norvavio.comb.b.b;

/**
 * Holds the callback type that DataChangeBroadcast takes.
 */
public class DataChange {
    public interface Callback {
    }
}
