package com.adventnet.me.opmanager.topodb;

/**
 * A device in the DomainController category. Its Active Directory roles (PDCEMULATOR,
 * RIDMASTER, ADSTOREFILE and the rest) are kept as properties of the object under the column names
 * of the DCObject table, where the AD reports read them.
 */
public class DCObject extends OpManagerObject {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the parent's clone; this class adds no fields of its own to copy.
     */
    public Object clone() {
        return super.clone();
    }
}
