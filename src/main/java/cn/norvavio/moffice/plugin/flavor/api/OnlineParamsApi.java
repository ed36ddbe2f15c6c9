package cn.norvavio.moffice.plugin.flavor.api;

import java.util.List;

/**
 * Parameters that the flavour may fetch online.
 */
public interface OnlineParamsApi {

    void init();

    /**
     * The packages of the external office apps that a document may be handed to.
     */
    List<String> getWpsPackageNames();
}
