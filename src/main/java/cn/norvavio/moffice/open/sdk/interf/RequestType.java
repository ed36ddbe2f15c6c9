/*
 * The HTTP methods a Request can name; GET is its default.
 */
package cn.norvavio.moffice.open.sdk.interf;

public enum RequestType {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD
}
