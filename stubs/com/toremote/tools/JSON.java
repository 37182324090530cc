package com.toremote.tools;

public class JSON {
}
