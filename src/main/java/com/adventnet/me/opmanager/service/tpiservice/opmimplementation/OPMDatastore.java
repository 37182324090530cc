/*
 * Adapts integration settings kept by TPIDao to the Google client DataStore interface, storing
 * each value in a TPISettings row's apikey field. set and delete find rows by product name. set
 * Java-serializes the value and Base64-encodes it into apikey, persists the row with
 * updateTPIService and pushes the saved model into the live TPIService from TPIServiceFactory. get
 * reverses the encoding under a class filter, and delete blanks apikey through the same
 * persist-and-refresh steps. Each call reads TPIDao afresh and keeps no state of its own; clear
 * changes nothing.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation;

import com.adventnet.me.opmanager.service.tpiservice.dao.TPIDao;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIServiceFactory;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.DataStoreFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OPMDatastore implements DataStore {

    @Override
    public DataStoreFactory getDataStoreFactory()
    {
        // Each call returns a new factory object.
        return new OPMDatastoreFactory();
    }

    @Override
    public String getId()
    {
        return "TPIDATASTORE";
    }

    @Override
    public int size() throws IOException
    {

        // Counts every stored integration row, whether or not its apikey holds a value.
        return TPIDao.getInstance().getAllTPISerivces().size();
    }

    @Override
    public boolean isEmpty() throws IOException
    {
        // Empty when the list is null or has no rows; the list is fetched from TPIDao twice.
        return !(TPIDao.getInstance().getAllTPISerivces() != null && TPIDao.getInstance().getAllTPISerivces().size() != 0);
    }

    @Override
    public boolean containsKey(String s) throws IOException
    {
        // True when getTPISerivce returns a record for the key.
        return TPIDao.getInstance().getTPISerivce(s) != null;
    }

    @Override
    public boolean containsValue(Serializable serializable) throws IOException
    {
        Boolean returnFlag = false;
        List<TPISettings> tpiSettingsList = TPIDao.getInstance().getAllTPISerivces();
        for(TPISettings tpiSettings:tpiSettingsList){
            // Matches the raw stored apikey text against the value's toString(), not against its
            // encoded form. The loop keeps running after a match.
            if(tpiSettings.getApikey().equals(serializable.toString())){
                returnFlag = true;
            }
        }
        return returnFlag;
    }

    @Override
    public Set<String> keySet() throws IOException
    {
        Set<String> returnSet = null;
        List<TPISettings> tpiSettingsList = TPIDao.getInstance().getAllTPISerivces();
        if(tpiSettingsList!=null && tpiSettingsList.size()>0)
        {
            returnSet = new HashSet<String>();
        }
        for(TPISettings settings:tpiSettingsList)
        {
            // Keys are product names, the same field set and delete match on.
            returnSet.add(settings.getProductName());
        }
        return returnSet;
    }

    @Override
    public Collection values() throws IOException
    {
        Collection returnCollection = null;
        List<TPISettings> tpiSettingsList = TPIDao.getInstance().getAllTPISerivces();
        if(tpiSettingsList!=null && tpiSettingsList.size()>0)
        {
            returnCollection = new HashSet<>();
        }
        for(TPISettings settings:tpiSettingsList){
            // Values are the raw apikey strings as stored, not decoded. Because they go into a
            // HashSet, duplicate keys collapse into one entry.
            returnCollection.add(settings.getApikey());
        }
        return returnCollection;
    }

    @Override
    public Serializable get(String s) throws IOException
    {
        String apiKey = TPIDao.getInstance().getTPISerivce(s).getApikey();
        // A null or empty key, such as one cleared by delete, comes back unchanged.
        if(apiKey == null || apiKey.isEmpty())
        {
            return apiKey;
        }
        // Values written through set are Base64-encoded serialized objects; other apikeys are
        // returned as stored. Only the classes of a StoredCredential, the one value set is given,
        // are read, as in Office365TPIHandler.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(apiKey))))
        {
            // The filter admits the listed classes and rejects all others ("!*"). A rejected class
            // fails the read with an IOException, which lands in the fallback below.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.google.api.client.auth.oauth2.StoredCredential;java.util.concurrent.locks.*;java.lang.Long;java.lang.Number;java.lang.String;!*"));
            return (Serializable) in.readObject();
        }
        catch (IllegalArgumentException | IOException | ClassNotFoundException e)
        {
            // Text that is not Base64, not a serialization stream, or names an unknown class falls
            // back to the stored apikey text.
            return apiKey;
        }
    }

    @Override
    public DataStore set(String s, Serializable serializable) throws IOException
    {
        // Updates every row whose product name equals the key. If none matches, nothing is stored
        // and the store is still returned.
        List<TPISettings> tpiSettingsList = TPIDao.getInstance().getAllTPISerivces();
        for(TPISettings settings:tpiSettingsList)
        {
            if(settings.getProductName().equals(s))
            {
                String apiKey = null;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(byteArrayOutputStream))
                {
                    out.writeObject(serializable);
                    out.flush();
                    // Encoding happens after the flush so the byte array holds the complete
                    // stream.
                    apiKey = Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
                    settings.setApikey(apiKey);
                    try
                    {
                        // The first update persists the row. Its returned model then replaces the
                        // cached service's settings so in-memory state matches, and is saved
                        // again.
                        TPISettings returnModel = TPIDao.getInstance().updateTPIService(settings);
                        TPIService service = TPIServiceFactory.getService(returnModel.getProductIdentifier());
                        if(service!=null)
                        {
                            service.setTpiSettings(returnModel);
                            TPIDao.getInstance().updateTPIService(returnModel);
                        }
                    }
                    catch (TPIException tpiex)
                    {
                        // Update failures are printed and swallowed, so set returns normally even
                        // when nothing was saved.
                        tpiex.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        out.close();
                    }
                }

            }
        }
        return this;
    }

    @Override
    public DataStore clear() throws IOException
    {
        // Leaves every stored value in place.
        return this;
    }

    @Override
    public DataStore delete(String s) throws IOException
    {
        List<TPISettings> tpiSettingsList = TPIDao.getInstance().getAllTPISerivces();
        for(TPISettings settings:tpiSettingsList)
        {
            if(settings.getProductName().equals(s))
            {
                // Only the apikey is emptied; the integration row itself is kept.
                settings.setApikey("");
                try
                {
                    // Persist-then-refresh as in set; any exception is printed and swallowed.
                    TPISettings returnModel = TPIDao.getInstance().updateTPIService(settings);
                    TPIService service = TPIServiceFactory.getService(returnModel.getProductIdentifier());
                    if(service!=null)
                    {
                        service.setTpiSettings(returnModel);
                        TPIDao.getInstance().updateTPIService(returnModel);
                    }
                }
                catch (Exception tpiex)
                {
                    tpiex.printStackTrace();
                }
            }
        }
        return this;
    }
}
