package com.phantomjs.export.api;

public class CustomExportUtil {
}
