-- Tables that the module's given SQL touches, created in the stand-in's in-memory H2 database.
CREATE TABLE IF NOT EXISTS t_hrss_secondfilter (fentryid BIGINT PRIMARY KEY, flabeldefaultviewid VARCHAR(64));
