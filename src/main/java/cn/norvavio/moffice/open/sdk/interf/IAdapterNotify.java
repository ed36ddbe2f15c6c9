package cn.norvavio.moffice.open.sdk.interf;

/**
 * Told when an adapter's data changed.
 */
public interface IAdapterNotify {

    void adapterDataNotify();
}
