package com.adventnet.netutils.fw.i18n;

public class I18nUtil {
}
