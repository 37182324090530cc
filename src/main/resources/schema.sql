-- The program's tables: the columns that its code reads and writes, their keys, nothing more.
-- Applied by the schema loader at the start and before the tests (CREATE ... IF NOT EXISTS).

-- server packages (alert): notes of alarms; RecentAlertNotes lists those of the current cycle
CREATE TABLE IF NOT EXISTS AlertNotes (NOTEID BIGSERIAL PRIMARY KEY, ENTITY VARCHAR(250) NOT NULL, WHO VARCHAR(100), NOTES TEXT, CREATETIME BIGINT, MODTIME BIGINT);
CREATE TABLE IF NOT EXISTS RecentAlertNotes (NOTEID BIGINT PRIMARY KEY, ENTITY VARCHAR(250) NOT NULL);

-- server packages (audit): hourly poll statistics per protocol
CREATE TABLE IF NOT EXISTS MonitorPerformanceStatistics (PROTOCOL VARCHAR(50) NOT NULL, TIME BIGINT NOT NULL, TOTALPOLLS BIGINT, AVGCOLLECTIONTIME BIGINT, AVGSTORETIME BIGINT, THRESHOLDEXCEEDED BIGINT, POLLRATE DOUBLE PRECISION, PRIMARY KEY (PROTOCOL, TIME));

-- server packages (dynamictables): the tables of each time-partitioned family; ENDTIME -1 while open
CREATE TABLE IF NOT EXISTS MetaTable (ID BIGSERIAL PRIMARY KEY, LOOKUPTABLENAME VARCHAR(100) NOT NULL, ARCHIVETABLENAME VARCHAR(150) NOT NULL, FROMTIME BIGINT NOT NULL, ENDTIME BIGINT NOT NULL DEFAULT -1, BUILDNUMBER BIGINT, PROBEID BIGINT, ARCHIVETIME BIGINT);
