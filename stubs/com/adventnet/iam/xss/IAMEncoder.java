package com.adventnet.iam.xss;

public class IAMEncoder {
}
