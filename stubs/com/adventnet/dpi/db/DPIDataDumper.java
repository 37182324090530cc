package com.adventnet.dpi.db;

public class DPIDataDumper {
}
