/*
 * Poll filter that prepares the WMI polled data of a DCObject: each WMI entry is put in the WMI
 * group, gets the graph ID from its policy's graph info and has thresholding set from that info.
 * The vector is modified in place and returned, and objects of other types pass through unchanged.
 * An exception is printed and stops the loop, leaving earlier entries already changed.
 */
package com.adventnet.me.opmanager.server.wmi;

import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.nms.poll.PollFilter;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;
import java.util.Vector;

public class DCPollingFilter implements PollFilter
{

    public Vector applyPollFilter(ManagedObject obj, Vector pdatasVect)
    {
        Vector pvector = pdatasVect;

        try
        {
            if(obj instanceof DCObject)
            {

                int size = pvector.size();;
                for( int i=0; i < size; i++)
                {

                        PolledData pd = (PolledData)pvector.get(i);
                        String protocol = pd.getProtocol();

                        if(protocol!=null && protocol.equals("WMI"))
                        {

                            CustomGraphInfoParser cgip = CustomGraphInfoParser.getInstance();
                            // Works on a copy of the parser's graph properties for the entry's
                            // policy name.
                            Properties graphProps = (Properties)(cgip.getSingleGraphInfo(pd.getPolicyName())).clone();

                            pd.setGroupName("WMI");

                            boolean isThreasholdEnabled = Boolean.valueOf(graphProps.getProperty("THRESHOLDENABLED")).booleanValue();
                            if(isThreasholdEnabled)
                            {
                                Properties thresProps = ThresholdSupport.getInstance().getThresholdObjectProps(graphProps.get("THRESHOLDNAME")+"");
                                // If the named threshold has no properties, the entry's threshold
                                // flag is left as it was.
                                if(thresProps != null)
                                {
                                    // Threshold name made of the current millis, a random number
                                    // in 10000..99999 and a trailing 1; for example, 1000 and
                                    // 54321 give "1000543211". A new threshold object is
                                    // registered under that name for this entry alone.
                                    String threshName =  String.valueOf(System.currentTimeMillis()) + String.valueOf(Math.round(Math.random()*89999.0+10000.0)) + "1";
                                    ThresholdSupport.getInstance().addThresholdObject(threshName,thresProps);

                                    Vector threshVec = new Vector();
                                    threshVec.addElement(threshName);
                                    pd.setThresholdNames(threshVec);
                                    pd.setThreshold(true);
                                }

                            }
                            else
                            {
                                pd.setThreshold(false);
                            }
                            // A missing GRAPHID raises an exception here, which ends processing of
                            // the remaining entries.
                            pd.setGraphID(graphProps.get(GraphConstants.GRAPHID).toString());
                        }
                }// end of for
            }
        }
        catch(Exception e)
        {
            System.out.println("Exception in DCPollingFilter: "+e);
            e.printStackTrace();
        }
        return pvector;
    }
}
