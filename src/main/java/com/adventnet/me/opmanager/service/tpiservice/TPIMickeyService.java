/*
 * Starts and stops the third-party integration services within the platform's Service lifecycle.
 * start() installs implementation helpers into TPIConstants, loads every stored service mapping
 * and builds a TPIService for each one through TPIServiceFactory. Each built service is passed to
 * the handler class named in its mapping and registered as a ProxyUtil property change listener.
 * start() then builds an Office365 service only if a conf file exists. Registered services are
 * kept in a static list so that stop() can unregister them after backing up queued tasks; stop()
 * therefore depends on start() having filled that list.
 */
package com.adventnet.me.opmanager.service.tpiservice;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.service.tpiservice.conf.CommonConfHandler;
import com.adventnet.me.opmanager.service.tpiservice.conf.ObjectInputStreamHandler;
import com.adventnet.me.opmanager.service.tpiservice.conf.TPIConfHandler;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDaoInterface;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIServiceMapDao;
import com.adventnet.me.opmanager.service.tpiservice.handler.Office365TPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.TPIHandlerInterface;
import com.adventnet.me.opmanager.service.tpiservice.i18n.I18NUtil;
import com.adventnet.me.opmanager.service.tpiservice.logging.DebugLogger;
import com.adventnet.me.opmanager.service.tpiservice.model.ProxyProps;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceFactoryModel;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceMap;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.queue.TPIQueueHandler;
import com.adventnet.me.opmanager.service.tpiservice.relationship.RelationshipDataStore;
import com.adventnet.me.opmanager.service.tpiservice.service.Office365Service;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIServiceFactory;
import com.adventnet.mfw.service.Service;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.start.checks.StartupLogUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TPIMickeyService implements Service{

    private static final Logger TPILOGOUT = Logger.getLogger("com.adventnet.opmanager.tpilogout");
    private static final Logger TPILOGERR = Logger.getLogger("com.adventnet.opmanager.tpilogerr");
    /**
     * Set by start() from TPIServiceMapDao and read only there to drive the build loop.
     */
    private static List<TPIServiceMap> tpiServiceMapList;
    /**
     * Static, so it outlives any instance; start() adds every service it registers with ProxyUtil,
     * and stop() unregisters each entry and then empties the list.
     */
    private static final List<TPIService> registeredServices = new ArrayList<TPIService>();

    public void create(DataObject obj) throws Exception {
    }

    public void start() throws Exception {        
	// Any exception that escapes the setup below is printed and swallowed, so start() still
	// returns normally; in that case the "[Started]" timing line is not logged.
	try{
		long startTime=System.currentTimeMillis();
        StartupLogUtil.getInstance().logMessage("TPIService", "[Start Method Called]");
        // The helper implementations are loaded by class name and stored statically in
        // TPIConstants before any service is built below.
        TPIConstants.setI18NUtil((I18NUtil)Class.forName("com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util.OPMI18NUtil").newInstance());
        TPIConstants.setCommonConfHandler((CommonConfHandler)Class.forName("com.adventnet.me.opmanager.service.tpiservice.opmimplementation.OPMCommonConfHandler").newInstance());
        TPIConstants.setXmlDocumentBuilder(XmlUtil.getSafeDocumentBuilder());
        TPIConstants.setObjectInputStreamHandler((ObjectInputStreamHandler)Class.forName("com.adventnet.me.opmanager.service.tpiservice.opmimplementation.OPMInputStreamHandler").newInstance());
        TPIConstants.setDebugLogger((DebugLogger)Class.forName("com.adventnet.me.opmanager.service.tpiservice.logging.TPIDebugLogger").newInstance());
        TPIConstants.setIsCachingEnabled(true);   
        tpiServiceMapList = TPIServiceMapDao.getInstance().getAllTPIServiceMappings(); 
        Iterator<TPIServiceMap> serviceMapIterator = tpiServiceMapList.iterator();
        Properties opmProxyProps = ProxyUtil.getInstance().getProxyProps();
        // proxyProps may be null; in that case the factory model's proxy is simply left unset (see
        // the check in the loop).
        ProxyProps proxyProps = (ProxyProps) TPIService.propsToProxyprops(opmProxyProps);

        // Stays empty until an SDPRESTAPI or SDPMSPRESTAPI mapping is reached in the loop, so the
        // SDPSERVLETAPI fallback picks up the REST class only if that mapping comes before it in
        // the list.
        String sdpServiceClassPath = "";
        String integratedProduct = "OpManager";
        // One DAO instance is shared by every service built in the loop.
        TPIDaoInterface dbHandlerInstance = (TPIDaoInterface)Class.forName("com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.TPIGenericDao").newInstance();

        // Restores tasks saved by backUpQueuedTasks() in stop() before any service is rebuilt.
        TPIQueueHandler.getInstance().retrieveBackedUpTasks();
        while(serviceMapIterator.hasNext()){
            // A fresh model is created for each mapping, so settings from one product never carry
            // over to the next.
            TPIServiceFactoryModel factoryModel = new TPIServiceFactoryModel();
            // Failures are caught per mapping: the error is logged and the loop moves on to the
            // next mapping.
            try{
                TPIServiceMap map = serviceMapIterator.next();                    
                // SDP REST mappings only supply the service class used for the SDP servlet fallback
                if(map.getProductName().equals("SDPRESTAPI") || map.getProductName().equals("SDPMSPRESTAPI")){
                    sdpServiceClassPath = map.getServiceClass();
                    continue;
                }
                
                factoryModel.setProductIdentifier(map.getProductName());
                factoryModel.setTpilogout(TPILOGOUT);
                factoryModel.setTpilogerr(TPILOGERR); 
                if(proxyProps != null){
                    factoryModel.setProxyProps(proxyProps);
                }
                factoryModel.setServiceClass(map.getServiceClass());
                // Looks up stored settings by product name; a null result means nothing is stored
                // for that product.
                TPISettings settings = TPIDao.getInstance().getTPISerivce(map.getProductName());
                if(settings != null){
                    factoryModel.setTpiSettings(settings);
                }else if(settings == null && (map.getProductName().equals("SDPSERVLETAPI"))){
                    TPISettings mspSettings =  TPIDao.getInstance().getTPISerivce("SDPMSPRESTAPI");
                    TPISettings restSettings =  TPIDao.getInstance().getTPISerivce("SDPRESTAPI");
                    if(mspSettings != null){
                        factoryModel.setServiceClass(sdpServiceClassPath);
                        factoryModel.setProductIdentifier("SDPMSPRESTAPI");
                        factoryModel.setTpiSettings(mspSettings);
                    }else if(restSettings != null){
                        factoryModel.setServiceClass(sdpServiceClassPath);
                        factoryModel.setProductIdentifier("SDPRESTAPI");
                        factoryModel.setTpiSettings(restSettings);
                    }else {
                        factoryModel.setServiceClass(sdpServiceClassPath);
                        factoryModel.setProductIdentifier("SDPRESTAPI");
                    }
                }
                // Each service gets its own conf handler and relationship store, while the DAO is
                // shared.
                factoryModel.setConfHandler((TPIConfHandler)Class.forName("com.adventnet.me.opmanager.service.tpiservice.opmimplementation.OPMConfHandler").newInstance());
                factoryModel.setIntegratedProduct(integratedProduct);
                factoryModel.setDbHandler(dbHandlerInstance);
                factoryModel.setRelationshipDataStore(new RelationshipDataStore());
                factoryModel.setDbHandler(dbHandlerInstance);                    
                // Order matters: the service is registered with ProxyUtil and added to the list
                // before the handler class is loaded. If loading the handler fails, the service is
                // still unregistered by stop().
                TPIService service = TPIServiceFactory.buildService(factoryModel);
                ProxyUtil.getInstance().addPropertyChangeListener(service);
                registeredServices.add(service);
                // The handler class comes from the mapping; setService is the only link created
                // here between the handler and its service.
                TPIHandlerInterface tpiHandler = (TPIHandlerInterface)Class.forName(map.getHandlerClass()).newInstance();
                tpiHandler.setService(service); 
            }catch(Exception e){
                TPILOGERR.log(Level.INFO, "An Exception occoured while building service "+e.getMessage());
            }
        }
        
        // Build Office365 service
        try {
            Office365TPIHandler.getInstance().setLogger(TPILOGOUT, TPILOGERR);
            TPISettings office365Model = new TPISettings("OFFICE365");
            TPIServiceFactoryModel factoryModel = new TPIServiceFactoryModel();
            factoryModel.setProductIdentifier(office365Model.getProductName());
            factoryModel.setTpilogout(TPILOGOUT);
            factoryModel.setTpilogerr(TPILOGERR);
            factoryModel.setServiceClass("com.adventnet.me.opmanager.service.tpiservice.service.Office365Service");
            factoryModel.setConfHandler((TPIConfHandler)Class.forName("com.adventnet.me.opmanager.service.tpiservice.opmimplementation.OPMConfHandler").newInstance());
            String filePath = PureUtils.rootDir + File.separator + "conf" + File.separator + "office365.txt";
            File confFile = new File(filePath);
            
            if (confFile.exists()) {
                // The file is decoded with the platform default charset. The marker is compared
                // after trimming, so a trailing newline does not make it count as a password.
                String content = new String(Files.readAllBytes(Paths.get(filePath))); 		
                // For non-empty content other than the marker, the untrimmed file content becomes
                // the password and the model is flagged true. For example, a file holding
                // "<None>\n" takes the else branch instead.
                if (!content.equals("") && !content.trim().equals("<None>")) {
                    office365Model.setPassword(content);            
                    factoryModel.setTpiSettings(office365Model);            
                    TPIService service = new Office365Service(factoryModel);
                    Office365TPIHandler.getInstance().setService(service);
                    Office365TPIHandler.getInstance().setServiceModel(office365Model, true);
                    // The override flag is set to true in both branches whenever the conf file
                    // exists.
                    Office365TPIHandler.mailServerOverride = true;                
                }
                else {
                    // Fall back to the stored Office365 settings
                    office365Model = TPIDao.getInstance().getTPISerivce(office365Model.getProductName());
                    factoryModel.setTpiSettings(office365Model);    
                    TPIService service = new Office365Service(factoryModel);
                    Office365TPIHandler.getInstance().setService(service);
                    Office365TPIHandler.getInstance().setServiceModel(office365Model, false);
                    Office365TPIHandler.mailServerOverride = true;
                }
                // Registration happens inside the exists check, so either branch's service is
                // added to the listener list and unregistered by stop().
                ProxyUtil.getInstance().addPropertyChangeListener(Office365TPIHandler.getInstance().getService());
                registeredServices.add(Office365TPIHandler.getInstance().getService());
            }
        } catch(Exception ex) {
            // Office365 failures are only printed, and the services already built from the
            // mappings remain registered.
            ex.printStackTrace();
        }
			StartupLogUtil.getInstance().logMessage("TPIService", "[Started]",System.currentTimeMillis()-startTime);
		}catch(Exception e){
			e.printStackTrace();
		}

    }

    public void stop() throws Exception {
        long stopTime=System.currentTimeMillis();
        StartupLogUtil.getInstance().logMessage("TPIService", "[Stop Method Called]"); 
        // The shutdown action is triggered before the queue is backed up, and the backup must run
        // before start() can restore those tasks.
        ITOMFosUtil.getInstance().immediateShutdownAction();
        TPIQueueHandler.getInstance().backUpQueuedTasks();
        // Each service registered at start is passed to removePropertyChangeListener.
        for (TPIService registeredService : registeredServices) {
            ProxyUtil.getInstance().removePropertyChangeListener(registeredService); 
        }
        // Clearing the list keeps a later start() from unregistering the same services twice.
        registeredServices.clear();
		StartupLogUtil.getInstance().logMessage("TPIService", "[Stopped]",System.currentTimeMillis()-stopTime);
    }

    public void destroy() throws Exception {
    }

}
