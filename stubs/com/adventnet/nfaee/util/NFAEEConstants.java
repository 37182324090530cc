package com.adventnet.nfaee.util;

public class NFAEEConstants {
}
