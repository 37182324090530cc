-- The program's tables: the columns that its code reads and writes, their keys, nothing more.
-- Applied by the schema loader at the start and before the tests (CREATE ... IF NOT EXISTS).

-- Failover node status (persistence stand-in, com.adventnet.persistence.fos.DBUtil)
CREATE TABLE IF NOT EXISTS FOSNodeDetails (
    IP VARCHAR(100) PRIMARY KEY,
    STATUS VARCHAR(50)
-- SNMPv3 users and engines known to the SNMP API, read at start by OPMSnmpAPIUtil.loadSnmpEntry.
CREATE TABLE IF NOT EXISTS USMTABLE (
    HOST VARCHAR(255) NOT NULL,
    PORT VARCHAR(10),
    USERNAME VARCHAR(255) NOT NULL,
    ENGINENAME VARCHAR(255),
    ENGINEID VARCHAR(128),
    ENGINETIME VARCHAR(20),
    ENGINEBOOTS VARCHAR(20),
    USMLOCALTIME VARCHAR(20),
    LATESTRCVDENGTIME VARCHAR(20),
    SECURITYLEVEL VARCHAR(4),
    SECURITYNAME VARCHAR(255),
    AUTHPROTOCOL VARCHAR(4),
    AUTHPASSWORD VARCHAR(255),
    AUTHKEY VARCHAR(255),
    PRIVPROTOCOL VARCHAR(4),
    PRIVPASSWORD VARCHAR(255),
    PRIVKEY VARCHAR(255),
    PRIMARY KEY (HOST, USERNAME)
);
