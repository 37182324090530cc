package com.adventnet.netflow.help;

public class HelpUtil {

    private static final HelpUtil INSTANCE = new HelpUtil();

    public static HelpUtil getInstance() {
        return INSTANCE;
    }
}
