/* Stand-in for the persistence framework's PersistencePreprocessor: a hook run before the persistence
 * layer starts. */
package com.adventnet.persistence;

public interface PersistencePreprocessor
{
}
