package com.adventnet.me.opmanager.service.tpiservice.opmimplementation;

import com.google.api.client.util.store.AbstractDataStoreFactory;
import com.google.api.client.util.store.DataStore;

import java.io.IOException;
import java.io.Serializable;

/**
 * Hands out the data store kept in the TPI settings table, whatever id is asked for.
 */
public class OPMDatastoreFactory extends AbstractDataStoreFactory {

    @Override
    protected <V extends Serializable> DataStore<V> createDataStore(String id) throws IOException
    {
        // The id is ignored: every id gets a store over the same data.
        return new OPMDatastore();
    }
}
