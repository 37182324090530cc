/* Stand-in for the host framework's PrinterDiscoveryFilter: reads a printer's MIB states when it is
   discovered. Discovery is the host's engine and is not rebuilt here: nothing is read, the printer
   keeps the states it has. */
package test;

import com.adventnet.snmp.beans.SnmpTarget;

public class PrinterDiscoveryFilter
{
    private static final PrinterDiscoveryFilter INSTANCE = new PrinterDiscoveryFilter();

    public static PrinterDiscoveryFilter getInstance()
    {
        return INSTANCE;
    }

    public void queryAndSetPropertiesForPrinter(Printer printer, SnmpTarget target)
    {
    }
}
