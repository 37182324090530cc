/* Stand-in for the host framework's AlertFilterAPI: the filters run on alarms. None is configured
   here beyond those the program sets through EventFilterAPI. */
package com.adventnet.nms.alertdb;

import com.adventnet.nms.util.CommonModuleAPI;

public class AlertFilterAPI implements CommonModuleAPI
{
}
