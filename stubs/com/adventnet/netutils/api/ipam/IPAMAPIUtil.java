package com.adventnet.netutils.api.ipam;

public class IPAMAPIUtil {
}
