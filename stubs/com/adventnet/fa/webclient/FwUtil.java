package com.adventnet.fa.webclient;

public class FwUtil {
}
