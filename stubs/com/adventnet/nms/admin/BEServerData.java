package com.adventnet.nms.admin;

public class BEServerData {
}
