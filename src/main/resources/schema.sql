-- The program's tables: the columns that its code reads and writes, their keys, nothing more.
-- Applied by the schema loader at the start and before the tests (CREATE ... IF NOT EXISTS).
-- Each statement ends on its own last line ("...);"), never on a line by itself: the file is merged
-- by union, which keeps a line that two branches both add only once.

-- Feed reader stand-in (com.adventnet.rss.db.DBPersistence): login settings and feed addresses of other products.
CREATE TABLE IF NOT EXISTS FEED_LOGIN_PARAMS (
    LOGIN_ID BIGSERIAL PRIMARY KEY,
    PRODUCT_NAME VARCHAR(100) NOT NULL UNIQUE,
    HOST VARCHAR(255),
    PORT INTEGER,
    PROTOCOL VARCHAR(10),
    USERNAME VARCHAR(100),
    PASSWORD VARCHAR(255),
    CONTEXT_PATH VARCHAR(255),
    ACTION_CLASS VARCHAR(255),
    LABEL_USER VARCHAR(100),
    LABEL_PASS VARCHAR(100),
    PROXY_ID BIGINT,
    LOGIN_URL VARCHAR(1000));
CREATE TABLE IF NOT EXISTS FEED_URL (
    FEED_ID BIGSERIAL PRIMARY KEY,
    LOGIN_ID BIGINT NOT NULL REFERENCES FEED_LOGIN_PARAMS(LOGIN_ID) ON DELETE CASCADE,
    FEED_NAME VARCHAR(100) NOT NULL,
    FEED_URL VARCHAR(2000),
    UNIQUE (LOGIN_ID, FEED_NAME));
-- Failover node status (persistence stand-in, com.adventnet.persistence.fos.DBUtil)
CREATE TABLE IF NOT EXISTS FOSNodeDetails (
    IP VARCHAR(100) PRIMARY KEY,
    STATUS VARCHAR(50));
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
    PRIMARY KEY (HOST, USERNAME));
