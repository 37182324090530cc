package com.adventnet.netutils.spm;

public class SPMCsvModifyAction {
}
