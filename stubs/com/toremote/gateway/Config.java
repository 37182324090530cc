/* Stand-in for the remote-desktop gateway's settings: the recording directory. */
package com.toremote.gateway;

public class Config {
    private final String recDir;

    public Config(String recDir) {
        this.recDir = recDir;
    }

    public String getRecDir() {
        return recDir;
    }
}
