package cn.norvavio.moffice.open.sdk.interf;

/**
 * Dex loading offered by an adapter or by the host's configuration.
 */
public interface IDexLoadPlugin {
}
