package com.calvodex.ads.fw.service;

public class ADSFService {
}
