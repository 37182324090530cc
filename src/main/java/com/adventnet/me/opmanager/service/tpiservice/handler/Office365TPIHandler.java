/*
 * Queues Office 365 mail and sends it on a background thread, using an OAuth client that
 * setServiceModel builds either by redeeming a grant token on first setup or by restoring a
 * serialized credential kept in the settings' API key. setService must run first, because every
 * path reads the static service. setServiceModel (re)starts the one consumer thread that drains
 * the shared static queue. The sendMail overloads only enqueue entries, optionally tagged with an
 * alert and filter action that receive any send failure. sendMailDirect sends synchronously
 * instead.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OauthClient;
import com.adventnet.me.opmanager.service.tpiservice.httpclient.OpManagerHTTPClient;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365Mail;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365Message;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365MessageAddress;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365MessageAttachment;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365MessageBody;
import com.adventnet.me.opmanager.service.tpiservice.model.office365.Office365MessageFileAttachment;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.Office365MailQueue;
import com.adventnet.me.opmanager.service.tpiservice.service.Office365Service;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeUtility;

public class Office365TPIHandler implements TPIHandlerInterface{

    /**
     * Default loggers; setLogger replaces both, and tpilogerr carries the warnings raised in
     * setServiceModel.
     */
    private static Logger tpilogout = Logger.getLogger(SDPODTPIHandler.class.getName());
    private static Logger tpilogerr = Logger.getLogger(SDPODTPIHandler.class.getName());
    private static LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");
    private static Office365TPIHandler handle;
    private static Office365Service service;
    
    /**
     * Lazily creates the shared handler; the re-check inside the lock makes threads racing on the
     * first call receive the same instance.
     */
    public static  Office365TPIHandler getInstance() {
        if (handle == null) {
            synchronized (Office365TPIHandler.class) {
                handle = (handle==null)?new Office365TPIHandler():handle;
            }
        }
        return handle;
    }
    
    public static Boolean mailServerOverride = false;
   
    /**
     * Loaded once at class initialization and shared by every OauthClient built in this class.
     */
    private static final String OAUTH_CLIENT_ID = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "office3651");
    private static final String OAUTH_CLIENT_SECRET = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "office3652");

    /**
     * Unbounded queue shared by every handler call and the consumer thread, so put does not wait
     * for capacity; entries are Office365MailQueue objects.
     */
    private static BlockingQueue mailQueue = new LinkedBlockingQueue();
    /**
     * Holds only the most recently started consumer, so setServiceModel can interrupt it before
     * starting another.
     */
    private static Thread mailConsumerThread;

    /**
     * Allow-list for restoring the stored credential: StoredCredential plus the lock, number and
     * string types its fields serialize as. resolveClass rejects any other class.
     */
    private static final Set<String> STORED_CREDENTIAL_CLASSES = new HashSet<>(Arrays.asList(
            StoredCredential.class.getName(),
            "java.util.concurrent.locks.ReentrantLock",
            "java.util.concurrent.locks.ReentrantLock$Sync",
            "java.util.concurrent.locks.ReentrantLock$NonfairSync",
            "java.util.concurrent.locks.ReentrantLock$FairSync",
            "java.util.concurrent.locks.AbstractQueuedSynchronizer",
            "java.util.concurrent.locks.AbstractOwnableSynchronizer",
            "java.lang.Long",
            "java.lang.Number",
            "java.lang.String"));
    
    /**
     * With init true and a model, redeems the grant token held in the password field and saves the
     * settings; otherwise it rebuilds the client from the Base64 API key. Either way it ends by
     * restarting the consumer, including when the model is null.
     */
    public void setServiceModel(TPISettings tpiServiceModel, Boolean init) throws Exception {
       if(init && tpiServiceModel != null)
        {
           OpManagerHTTPClient httpClient = service.getHttpClient();
           
           //Creating OAuthclient 
           OauthClient officeOauthTemp = new OauthClient.Builder(OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET, 
                    "https://login.microsoftonline.com/common/oauth2/v2.0/token", "https://login.microsoftonline.com/common/oauth2/v2.0/token", "OFFICETEMP")
                    .setScopes("offline_access user.read mail.send")
                    .setHTTPClient(httpClient.getHttpClient())
                    .setRedirectURI("https://www.vendor.example/network-monitoring/install-office365.html")
                    .setGrantToken(tpiServiceModel.getPassword())
                    .build();
           
            // Settings are saved and a client is published only when the exchange returns a
            // refresh token; otherwise the service keeps its previous client and settings.
            if(officeOauthTemp.getCredential().getRefreshToken() != null){
                //Insert Service details in DB
                 TPISettings office365ServiceModel = TPIDao.getInstance().addTPIService(tpiServiceModel);
                 // The settings returned by addTPIService, not the argument, become the service's
                 // settings.
                 service.setTpiSettings(office365ServiceModel); 
                 
                 //Creating OAuthclient
                 OauthClient office365OauthClient = new OauthClient.Builder(OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET, 
                        "https://login.microsoftonline.com/common/oauth2/v2.0/token", "https://login.microsoftonline.com/common/oauth2/v2.0/token", "OFFICE365")
                        .setScopes("offline_access user.read mail.send")
                        .setHTTPClient(httpClient.getHttpClient())
                        .setRedirectURI("https://www.vendor.example/network-monitoring/install-office365.html")
                        .setTokenRepsonse(officeOauthTemp.getTokenResponse())
                        .build();
                 
                 service.setO365OauthClient(office365OauthClient);
            }
             // Overwrites conf/office365.txt under PureUtils.rootDir with "<None>" whether or not
             // a refresh token came back; write errors are printed, not thrown.
             File file = new File(PureUtils.rootDir+File.separator+"conf"+File.separator+"office365.txt");
	     FileWriter fr = null;
	        try {
	            fr = new FileWriter(file);
	            fr.write("<None>");
	        } catch (IOException e) {
	            e.printStackTrace();
	        }finally{
	            //close resources
	            try {
	                if(fr != null)
	                    fr.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
        }
        else {
            try{
                // The API key holds a Base64-encoded, Java-serialized StoredCredential; a null key
                // or model leaves the OAuth client unchanged.
                if(tpiServiceModel != null && tpiServiceModel.getApikey() != null){
                    //Converting stored credential string to stored credential object
                    try (ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(tpiServiceModel.getApikey()))) {
                            @Override
                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                // Runs for every class descriptor in the stream, so any class
                                // outside the allow-list aborts reading with
                                // InvalidClassException, which the IOException handler below logs.
                                if (!STORED_CREDENTIAL_CLASSES.contains(desc.getName())) {
                                    throw new InvalidClassException(desc.getName(), "Unexpected class in stored credential");
                                }
                                return super.resolveClass(desc);
                            }
                        } ) {
                        StoredCredential storedCredential = (StoredCredential) objectInputStream.readObject();

                        objectInputStream.close();

                        //Assigning access and refresh token to token response
                        TokenResponse tokenResponse = new TokenResponse();
                        // StoredCredential supplies only the tokens, so scope and token type are
                        // filled in with fixed values matching the clients built on first setup.
                        tokenResponse.setAccessToken(storedCredential.getAccessToken());
                        tokenResponse.setRefreshToken(storedCredential.getRefreshToken());
                        tokenResponse.setScope("offline_access user.read mail.send");
                        tokenResponse.setTokenType("Bearer");

                        OpManagerHTTPClient httpClient = service.getHttpClient();
                        //Creating OAuthclient with the tokens retrieved
                        OauthClient office365OauthClient = new OauthClient.Builder(OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET, 
                           "https://login.microsoftonline.com/common/oauth2/v2.0/token", "https://login.microsoftonline.com/common/oauth2/v2.0/token", "OFFICE365")
                           .setScopes("offline_access user.read mail.send")
                           .setHTTPClient(httpClient.getHttpClient())
                           .setRedirectURI("https://www.vendor.example/network-monitoring/install-office365.html")
                           .setTokenRepsonse(tokenResponse)
                           .build();      
                           
                        // Refreshes at once so the restored access token is replaced before the
                        // client is published; if this throws an IOException, the warning below is
                        // logged and the service keeps its previous client.
                        office365OauthClient.getCredential().refreshToken();
                        service.setO365OauthClient(office365OauthClient);                
                    }
                    catch (IOException ioex) {
                        tpilogerr.log(Level.WARNING, "OFFICE365 :: Error while converting storedCredential string to object");
                        ioex.printStackTrace();
                    } catch (ClassNotFoundException cnfex) {
                        tpilogerr.log(Level.WARNING, "OFFICE365 :: StoredCredential class not found");
                        cnfex.printStackTrace();
                    }
                } 
            }
            catch(TPIException tpiex){
                // TPIException is logged with its code and identifier and swallowed, so the
                // consumer is still restarted.
                tpilogerr.log(Level.WARNING, "OFFICE365 :: "+tpiex.getMessage()+" :: "+tpiex.getErrorCode()+" :: "+tpiex.getErrorIdentifier() );
                tpiex.printStackTrace();
            }
        }
        // The old consumer is interrupted so that its blocking take() throws and its loop ends;
        // both consumers read the same queue, so entries already queued are not lost.
        if(mailConsumerThread != null ){
            mailConsumerThread.interrupt();
        }
        MailConsumer mailConsumer = new MailConsumer(mailQueue);
        mailConsumerThread = new Thread(mailConsumer);
        mailConsumerThread.start();
    }
    
    public Office365Service getService() {
        return service;
    }

    @Override
    public void setService(TPIService tpiService) {
        service = (Office365Service) tpiService;
    }

    @Override
    public void setLogger(Logger tpiLogout, Logger tpiLogerr) {
        tpilogout = tpiLogout;
        tpilogerr = tpiLogerr;
    }
    
    
    /**
     * Bypasses the queue: sends on the caller's thread and lets TPIException reach the caller.
     */
    public Boolean sendMailDirect(Office365Mail mail) throws TPIException{
       return service.sendMail(mail);
    }
    /**
     * Captures the service's current OAuth client in the entry. Returns false only if building or
     * queuing the entry throws, for example when put is interrupted.
     */
    public Boolean sendMail(Office365Mail mail){
        try{
            //Adding new MailQueue Object to the BlockingQueue
            Office365MailQueue office365MailQueue = new Office365MailQueue(this.service.getO365OauthClient(),mail);
            mailQueue.put(office365MailQueue);
            return true;
        }
        catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Converts raw addresses, bodies and a comma-separated attachment list into an Office365Mail
     * and queues it with the alert and action. mailFormat must be non-null, since equals is called
     * on it.
     */
    public Boolean sendMail(String[] toAddr,String[] ccAddr,String mailFormat,String message,String subject,String htmlMessage, String fileAttachment, Alert alert, FilterAction mailAction) throws TPIException {
         List<Office365MessageAddress> toAddresses = new ArrayList();
         if(toAddr!= null){
             for(String toAddress : toAddr){
                  Office365MessageAddress address = new Office365MessageAddress(toAddress);
                  toAddresses.add(address);
              }
         }
         List<Office365MessageAddress> ccAddresses = new ArrayList();
         if(ccAddr != null){
            for(String ccAddress : ccAddr){
                Office365MessageAddress address = new Office365MessageAddress(ccAddress);
                ccAddresses.add(address);
            }
         }
         Office365MessageBody messageBody = null;
         List<Office365MessageAttachment> fileAttachments = null;
         // HTML is used only when the format is not EMAIL_SMS and htmlMessage is present; for
         // example, EMAIL_SMS with HTML supplied still sends the plain message as text.
         if(!mailFormat.equals("EMAIL_SMS") && htmlMessage != null){
             messageBody = new Office365MessageBody("html",htmlMessage);
         }
         else{
             
             messageBody = new Office365MessageBody("text",message);
         }
         try{
             if(!mailFormat.equals("EMAIL_SMS") && fileAttachment != null){
                fileAttachments = new ArrayList<>();
                // Each comma-separated token is a file path; "a.log,b.pdf" yields two attachments
                // named a.log and b.pdf. EMAIL_SMS never carries attachments.
                StringTokenizer st = new StringTokenizer(fileAttachment,",");
                while(st.hasMoreTokens()){
                    String fileUrl = st.nextToken();
                    File file = new File(fileUrl);
                    // The file name is MIME-encoded as a word using UTF-8 and "B" (Base64)
                    // encoding so that non-ASCII names survive in the attachment header.
                    String fileName = MimeUtility.encodeWord(file.getName(), "UTF-8", "B");
                    Office365MessageFileAttachment attachment = new Office365MessageFileAttachment(fileName,file);
                    fileAttachments.add(attachment);
                }
             }
         }
         catch(UnsupportedEncodingException ex){
                // UnsupportedEncodingException is caught first because it is a subclass of
                // IOException; the later handler reports every other IOException as a missing
                // file.
                throw new TPIException("Problem while getting email attachment.","encoding_exception_in_attachment");
         }
         catch(IOException ioException){
             throw new TPIException("Cannot find email attachment file.","filenotfound_exception_in_attachment");
         }
         Office365Message office365Message = null;
         // An empty attachment string gives no tokens and an empty list, which falls through to
         // the constructor without attachments.
         if(fileAttachments != null && !fileAttachments.isEmpty()){
            office365Message = new Office365Message(toAddresses,ccAddresses, messageBody,subject,fileAttachments);
         }
         else{
             office365Message = new Office365Message(toAddresses,ccAddresses, messageBody,subject);
         }
         Office365Mail mail = new Office365Mail(office365Message,true);
         return this.sendMail(mail,alert,mailAction);
        
    }
    
    /**
     * Queues the mail with an alert and filter action; the consumer writes the failure message
     * into both if sending fails. Returns false only if building or queuing the entry throws.
     */
    public Boolean sendMail(Office365Mail mail, Alert alert, FilterAction mailAction){
        try{
            Office365MailQueue office365MailQueue = new Office365MailQueue(this.service.getO365OauthClient(),mail);
            office365MailQueue.setMailAlert(alert);
            office365MailQueue.setMailAction(mailAction);
            //Adding new MailQueue Object to the BlockingQueue
            mailQueue.put(office365MailQueue);
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Consumer that takes entries from the queue one at a time and sends each one through the
     * outer static service as it stands when the entry is dequeued.
     */
    static class MailConsumer implements Runnable {
    
        private final BlockingQueue queue;

        MailConsumer(BlockingQueue q) {
               queue = q;
        }

       @Override
       public void run() {
         try {
               // Runs until interrupted; take() blocks while the queue is empty.
               while (true) { 
                   sendMail(queue.take()); 
               }
         } catch (InterruptedException ex) {
                ex.printStackTrace();
         }
       }


        /**
         * Handles one entry so that a failure affects only that mail. The send failure is recorded
         * only when the entry has both an alert and an action; otherwise nothing is logged for it
         * here.
         */
        private void sendMail(Object mailObject) {
             try {   
                 Office365MailQueue office365MailQueue = (Office365MailQueue)mailObject;
                 try{
                             
                     service.sendMail(office365MailQueue.getMail());
                     notificationLogs.log(NmsUtil.GetString("Office 365 :: Email sent successfully"), 3);
                 }
                 catch(TPIException ex){
                    //catch for updating mail alert update
                    if(office365MailQueue.getMailAlert() != null && office365MailQueue.getMailAction() != null){
                        // The failure message goes into the alert notes and into the action's
                        // error log for that alert before the failure is logged to NOTIFLOGS.
                        office365MailQueue.getMailAlert().setNotes(ex.getMessage());
                        office365MailQueue.getMailAction().addErrorLog(office365MailQueue.getMailAlert(),ex.getMessage());
                        notificationLogs.fail(NmsUtil.GetString("Office 365 :: Unable to send email :: "+ex.getMessage()), ex); 
                    }
                 }
             } catch (Exception ex) {
                    // Any other exception, including a cast failure for a foreign queue entry, is
                    // printed, and the run loop goes on to the next entry.
                    ex.printStackTrace();
             }
        }

    }
}
