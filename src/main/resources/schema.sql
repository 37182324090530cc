-- The program's tables: the columns that its code reads and writes, their keys, nothing more.
-- Applied by the schema loader at the start and before the tests (CREATE ... IF NOT EXISTS).

-- Failover node status (persistence stand-in, com.adventnet.persistence.fos.DBUtil)
CREATE TABLE IF NOT EXISTS FOSNodeDetails (
    IP VARCHAR(100) PRIMARY KEY,
    STATUS VARCHAR(50)
);
