/* Stand-in for the storage add-on's device seed: the settings of one storage device type. */
package com.me.opstor.common;

import java.util.Properties;

public class SANSeed extends Properties {
}
