/* Stand-in for the persistence framework's PersistencePreprocessor: a hook run before the persistence
 * layer starts, told of each stage of its start (metadata, personalities, ready). */
package com.adventnet.persistence;

public interface PersistencePreprocessor
{
    void initialize() throws PersistenceException;

    void preMetaDataFetch() throws PersistenceException;

    void postMetaDataFetch() throws PersistenceException;

    void prePersonalityFetch() throws PersistenceException;

    void postPersonalityFetch() throws PersistenceException;

    void preReady() throws PersistenceException;

    void postReady() throws PersistenceException;
}
