/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package cn.norvavio.moffice.open.sdk.interf;

public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }
}
