package com.adventnet.netutils.api.admin;

public class AdminAPIUtil {
}
