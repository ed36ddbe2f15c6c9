package cn.norvavio.moffice.open.sdk.interf;

/**
 * Image loading offered by an adapter.
 */
public interface IImageLoader {
}
