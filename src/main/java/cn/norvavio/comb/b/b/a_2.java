package cn.norvavio.comb.b.b;

/**
 * Holds the callback type that DataChangeBroadcast takes.
 */
public class a_2 {
    public interface a_3 {
    }
}
