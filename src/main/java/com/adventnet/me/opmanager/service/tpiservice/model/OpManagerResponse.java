package com.adventnet.me.opmanager.service.tpiservice.model;

import org.apache.http.Header;
import org.apache.http.StatusLine;

/**
 * The reply of an integrated application to one HTTP call: status line, headers and body text.
 */
public class OpManagerResponse {

    private StatusLine statusLine;
    private Header[] headers;
    private String content;

    public OpManagerResponse(StatusLine statusLine, Header[] headers, String content) {
        this.statusLine = statusLine;
        // Null headers and content become an empty array and "", so the getters never return null
        // for them.
        this.headers = headers != null ? headers : new Header[0];
        this.content = content != null ? content : "";
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public int getStatusCode() {
        // -1 when there is no status line, which isSuccess counts as failure.
        return statusLine != null ? statusLine.getStatusCode() : -1;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccess() {
        int code = getStatusCode();
        return code >= 200 && code <= 299;
    }

    public String getContent() {
        return content;
    }

    public Header[] getHeaders() {
        return headers;
    }

    /**
     * The first header with this name, ignoring case, or null.
     */
    public String getHeader(String name) {
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }
}
