/*
 * Provides static helpers over the Xen API client. They read pool properties, list a pool's hosts,
 * VMs, storage repositories and networks, and resolve records, devices, metrics and UUIDs for
 * given object references. getPoolEntities finds its connection through XenSessionHandler, while
 * the other helpers take a XenConnection or a raw Connection. getXenPoolProps and getPoolEntities
 * let exceptions propagate. Nearly all other helpers catch them and return null, an empty
 * collection or a partly filled one, so callers have to check results. The class also holds one
 * shared date format.
 */
package com.calvodex.opmanager.virtual.xen;

import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.HostMetrics;
import com.xensource.xenapi.Network;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.Pool;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;
import com.xensource.xenapi.VMMetrics;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class XenAPIUtil {
	
	/**
	 * Shared instance handed out by getXenDateFormat, with the pattern day-month-year then hours,
	 * minutes, seconds and milliseconds.
	 */
	public static SimpleDateFormat xenDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
	    
    /**
     * Uses the first record that the pool map yields. The Boolean fields are stored with put
     * rather than setProperty, so Properties.getProperty returns null for them and callers must
     * use get. A null connection yields only success set to false.
     */
    public static Properties getXenPoolProps (XenConnection connInfo)  throws Exception {
         Properties toRet = new Properties();
         if(connInfo != null) {
             Map<Pool,Pool.Record> poolRecords = Pool.getAllRecords(connInfo.getServerConnection());
             Pool.Record poolRec = poolRecords.values().iterator().next();
             toRet.setProperty("POOL_UUID",poolRec.uuid);
             toRet.setProperty("POOL_NAME",poolRec.nameLabel);
             toRet.put("HA_ENABLED",poolRec.haEnabled);
             toRet.put("VSWITCH_CONTROLLER",poolRec.vswitchController);
             toRet.put("WLB_ENABLED",poolRec.wlbEnabled);
             toRet.put("WLB_URL",poolRec.wlbUrl);
             toRet.put("MASTER_UUID",poolRec.master.getUuid(connInfo.getServerConnection()));
             toRet.setProperty("success","true");
         }
         else {
             toRet.setProperty("success","false");
         }
         return toRet;
    }
    
    /**
     * Returns an empty, immutable list when no connection exists for the given master. Otherwise
     * the list holds hosts, then VMs, then storage repositories, then networks, in set iteration
     * order within each group.
     */
    public static List getPoolEntities(String poolMaster) throws Exception {
        XenSessionHandler.getInstance();
        XenConnection connInfo = XenSessionHandler.getXenConnectionInfoIfExists(poolMaster);
        if(connInfo == null) {
            return Collections.EMPTY_LIST;
        }
        List toRet = new ArrayList();
        Set<Host> hostRefs = Host.getAll(connInfo.getServerConnection());
        toRet.addAll(new ArrayList(hostRefs));
        Set<VM> vmRefs = VM.getAll(connInfo.getServerConnection());
        toRet.addAll(new ArrayList(vmRefs));
        Set<SR> srRefs = SR.getAll(connInfo.getServerConnection());
        toRet.addAll(new ArrayList(srRefs));
                
        Set<Network> netRefs = Network.getAll(connInfo.getServerConnection());
        toRet.addAll(new ArrayList(netRefs));
       
        return toRet;
    }
    
    
    /**
     * This method and the next three are synchronized on the class, so these lookups run one at a
     * time across threads. Each returns null if the call fails.
     */
    public static synchronized Host getHostByUuid (Connection xenConnect, String uuid) {
        Host host = null;
        try {
            host = Host.getByUuid(xenConnect, uuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return host;
    }

    public static synchronized VM getVMByUuid (Connection xenConnect, String uuid) {
        VM vm = null;
        try {
            vm = VM.getByUuid(xenConnect, uuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vm;
    }
    
    public static synchronized Host.Record getHostRecord (Connection xenConnect, Host hostRef) {
        Host.Record hostRecord = null;
        try {
            hostRecord = hostRef.getRecord(xenConnect);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hostRecord;
    }
    
    public static synchronized VM.Record getVMRecord (Connection xenConnect, VM vmRef) {
        VM.Record vmRecord = null;
        try {
            vmRecord = vmRef.getRecord(xenConnect);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vmRecord;
    }
    
    /**
     * Returns null on failure, whereas getCpuRecordsForHost returns an empty map.
     */
    public static Set<HostCpu> getHostCPUs (Connection xenConnect, Host hostRef) {
        try {
           return hostRef.getHostCPUs(xenConnect);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * If one record fetch fails, the loop stops and the map keeps only the entries fetched before
     * the failure.
     */
    public static Map<VIF,VIF.Record> getVIFForVM(Connection xenConnect, VM vm) {
        Map<VIF,VIF.Record> vifRecMap = new HashMap<VIF,VIF.Record>();
        try {
            Set<VIF> vifSet = vm.getVIFs(xenConnect);
            for(VIF vif: vifSet) {
                VIF.Record vifRecord = vif.getRecord(xenConnect);
                vifRecMap.put(vif, vifRecord);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return vifRecMap;
    }
    
    /**
     * A VIF whose device cannot be read is skipped silently, and null device names are left out.
     */
    public static  List<String> getVirtualMachineVIFDevices (Connection xenConnect, VM vmRef) {
        List <String> vifList = new ArrayList<String>() ;
        try {
            Set<VIF> vifSet = vmRef.getVIFs(xenConnect);
            for(VIF vif : vifSet) {                
                try {
                    String dev = vif.getDevice(xenConnect);
                    if(dev!=null) {
                        vifList.add(dev);
                    }
                }
                catch (Exception e){ 
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return vifList;
    }
    
    
    /**
     * A VBD whose device cannot be read is skipped silently. Unlike the VIF variant, a null device
     * name is added as is.
     */
    public static  List<String> getVirtualMachineVBDDevices (Connection xenConnect, VM vmRef) {
        List <String> vbdDevList = new ArrayList<String>() ;
        try {
            Set<VBD> vbdSet = vmRef.getVBDs(xenConnect);
            for(VBD vbd : vbdSet) {
                try {
                    String vbdDev = vbd.getDevice(xenConnect);
                    vbdDevList.add(vbdDev);                    
                }
                catch (Exception e){ 
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return vbdDevList;
    }
    
    /**
     * Returns the filled map only when every CPU record is fetched. Any failure returns the shared
     * immutable Collections.EMPTY_MAP.
     */
    public static Map<HostCpu,HostCpu.Record> getCpuRecordsForHost (Connection xenConnect, Host hostRef) {
        Map<HostCpu,HostCpu.Record> cpuRecordMap = new HashMap<HostCpu,HostCpu.Record> ();
        try {
            Set<HostCpu> cpuSet = hostRef.getHostCPUs(xenConnect);
            for(HostCpu cpu : cpuSet) {
                HostCpu.Record cpuRecord = cpu.getRecord(xenConnect);
                cpuRecordMap.put(cpu,cpuRecord);
            }
            return cpuRecordMap;
        }
        catch (Exception e ) {
            e.printStackTrace();
        }
        return Collections.EMPTY_MAP;
    }
    
    /**
     * The Xen-specific exception types are caught before Exception, but all three branches just
     * print the trace and fall through to null. The record getters below follow the same pattern.
     */
    public static SR.Record getSRRecord (Connection xenConnect, SR srRef) {
        try {
            return srRef.getRecord(xenConnect);
        }
        catch (Types.BadServerResponse bsR) {
            bsR.printStackTrace();
        }
        catch (Types.XenAPIException xaE) {
            xaE.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static HostCpu.Record getHostCpuRecord (Connection xenConnect, HostCpu hostcpu) {
        try {
            return hostcpu.getRecord(xenConnect);
        }
        catch (Types.BadServerResponse bsR) {
            bsR.printStackTrace();
        }
        catch (Types.XenAPIException xaE) {
            xaE.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
     
    public static PIF.Record getPIFRecord (Connection xenConnect, PIF pifRef) {
        try {
            return pifRef.getRecord(xenConnect);
        }
        catch (Types.BadServerResponse bsR) {
            bsR.printStackTrace();
        }
        catch (Types.XenAPIException xaE) {
            xaE.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static VIF.Record getVIFRecord (Connection xenConnect, VIF vifRef) {
         try {
            return vifRef.getRecord(xenConnect);
        }
        catch (Types.BadServerResponse bsR) {
            bsR.printStackTrace();
        }
        catch (Types.XenAPIException xaE) {
            xaE.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static VDI.Record getVDIRecord (Connection xenConnect, VDI vdiRef) {
        try {
            return vdiRef.getRecord(xenConnect);
        }
        catch (Types.BadServerResponse bsR) {
            bsR.printStackTrace();
        }
        catch (Types.XenAPIException xaE) {
            xaE.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the other record getters, every failure is discarded without printing, and the method
     * returns null.
     */
    public static VMGuestMetrics.Record getVMGuestMetricsRecord(Connection xenConnect, VMGuestMetrics guestMetRef) {
        try {
            return guestMetRef.getRecord(xenConnect);
        } catch (Types.BadServerResponse response) {
        } catch (Types.XenAPIException e) {
        } catch (Exception e) {
        }
        return null;
    }
 
    
    public static Network.Record getNetworkRecord (Connection xenConnect, Network netRef) {
        try {
            return netRef.getRecord(xenConnect);
        }
        catch (Types.BadServerResponse bsR) {
            bsR.printStackTrace();
        }
        catch (Types.XenAPIException xaE) {
            xaE.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Follows the metrics reference held in the host record. A null record or metrics reference
     * raises an exception inside the try, which is swallowed, so the result is null.
     */
    public static Long getHostTotalMemory (Connection xenConnect, Host.Record hostRecord) {
        try {
            HostMetrics hostMetrics = hostRecord.metrics;
            return hostMetrics.getMemoryTotal(xenConnect);
        }
        catch (Exception e) {
        }
        return null;
    }
    
   
    /**
     * Returns null on any failure, with nothing logged.
     */
    public static Long getVMActualMemory (Connection xenConnect, VMMetrics vmMetRef) {
        try {
            return vmMetRef.getMemoryActual(xenConnect);
        }
        catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Converts the client's Date to a java.sql.Timestamp with the same millisecond value. It
     * returns null on failure, including when the start time is null.
     */
    public static Timestamp getVMStartTime (Connection xenConnect, VMMetrics vmMetRef) {
        try {
            return new Timestamp(vmMetRef.getStartTime(xenConnect).getTime());
        }
        catch (Exception e) {
           
        }
        return null;
    }

    
    /**
     * This UUID getter and the ones below return null on any failure.
     */
    public static String getHostUuid (Connection xenConnect, Host hostRef) {
        try {
            return hostRef.getUuid(xenConnect);
        }
        catch (Exception e) {
            return null;
        }
    }
    
     public static String getNetworkUuid (Connection xenConnect, Network netRef) {
        try {
            return netRef.getUuid(xenConnect);
        }
        catch (Exception e) {
            return null;
        }
    }
    
     public static String getPIFUuid (Connection xenConnect, PIF pifRef) {
        try {
            return pifRef.getUuid(xenConnect);
        }
        catch (Exception e) {
            return null;
        }
    }
     
     public static String getVIFUuid (Connection xenConnect, VIF vifRef) {
        try {
            return vifRef.getUuid(xenConnect);
        }
        catch (Exception e) {
            return null;
        }
    }
     
     /**
      * Needs two server calls, one for the PBD's host and one for that host's UUID. A failure in
      * either returns null.
      */
     public static String getPBDAttachedHostUuid (Connection xenConnect, PBD pbdRef) {
        try {
            Host h = pbdRef.getHost(xenConnect);
            return h.getUuid(xenConnect);
        }
        catch (Exception e) {
            return null;
        }
    }
     
          
     /**
      * Resolves the VM that the VBD belongs to, then that VM's UUID. A failure in either call
      * returns null.
      */
     public static String getVBDAttachedVMUuid (Connection xenConnect, VBD vbdRef) {
        try {
            VM vm = vbdRef.getVM(xenConnect);
            return vm.getUuid(xenConnect);
        }
        catch (Exception e) {
            return null;
        }
    }
     
    /**
     * Returns the shared instance rather than a copy.
     */
    public static SimpleDateFormat getXenDateFormat() {
        return xenDateFormat;
    }
     
}
