/* Stand-in for the remote-management add-on's client for its central product API: the add-on and its central product are not installed here, so a call fails. */
package com.me.rmm.ads.api;

import java.io.IOException;
import java.util.Properties;

public class RestAPI {
    public Object execute(Long productID, Long apiID, Properties requestParams, Properties headers) throws IOException {
        throw new IOException("The remote-management add-on is not installed; no API of product " + productID + " can be called");
    }

    public Object execute(Long productID, Long apiID, Properties requestParams, Properties headers, boolean isPost, boolean isAsync) throws IOException {
        return execute(productID, apiID, requestParams, headers);
    }
}
