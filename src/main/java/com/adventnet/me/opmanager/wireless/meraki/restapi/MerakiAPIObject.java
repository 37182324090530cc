package com.adventnet.me.opmanager.wireless.meraki.restapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call to the Meraki dashboard API: which call, the API key it is made with and the values of
 * the blocks of its path.
 */
public class MerakiAPIObject {

    private final MerakiAPINames apiName;
    private final String apiKey;
    private final Map<String, String> urlBlockParams;

    public MerakiAPIObject(MerakiAPINames apiName, String apiKey) {
        this(apiName, apiKey, new HashMap<String, String>());
    }

    public MerakiAPIObject(MerakiAPINames apiName, String apiKey, Map<String, String> urlBlockParams) {
        this.apiName = apiName;
        this.apiKey = apiKey;
        // The caller's map is kept, not copied. Later changes to it change the URL.
        this.urlBlockParams = urlBlockParams == null ? new HashMap<String, String>() : urlBlockParams;
    }

    public MerakiAPINames getAPIName() {
        return apiName;
    }

    public String getAPIKey() {
        return apiKey;
    }

    /**
     * The URL of the call: the path with each {block} replaced by its encoded value, and the query.
     * Throws IllegalArgumentException when a block has no value.
     */
    public String getURL() {
        String path = apiName.getPath();
        StringBuilder url = new StringBuilder(MerakiConstants.API_BASE_URL);
        int i = 0;
        while (i < path.length()) {
            int open = path.indexOf('{', i);
            if (open < 0) {
                url.append(path.substring(i));
                break;
            }
            // Every "{" in a path needs a closing "}". Without one, close is -1 and substring
            // throws.
            int close = path.indexOf('}', open);
            url.append(path, i, open);
            String block = path.substring(open + 1, close);
            String value = urlBlockParams.get(block);
            if (value == null) {
                throw new IllegalArgumentException("No value for " + block + " of " + apiName);
            }
            try {
                // URLEncoder form-encodes, turning a space into "+". The replace keeps path values
                // valid, e.g. "a b/c" becomes "a%20b%2Fc".
                url.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            i = close + 1;
        }
        if (apiName.getQuery() != null) {
            url.append('?').append(apiName.getQuery());
        }
        return url.toString();
    }
}
