package com.adventnet.iam.xss;

public class XSSUtil {
}
