package com.me.opstor.license;

public class SANLicenseChecker {

    private static final SANLicenseChecker INSTANCE = new SANLicenseChecker();

    public static SANLicenseChecker getInstance() {
        return INSTANCE;
    }
}
