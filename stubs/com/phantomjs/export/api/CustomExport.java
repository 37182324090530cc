package com.phantomjs.export.api;

public class CustomExport {
}
