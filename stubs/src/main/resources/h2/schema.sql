-- Tables that the module's given SQL touches, created in the stand-in's in-memory H2 database.
CREATE TABLE IF NOT EXISTS t_hbpm_standposentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fadminorgid BIGINT, fisincludesuborg CHAR(1));
CREATE TABLE IF NOT EXISTS t_haos_adminorg (fid BIGINT PRIMARY KEY, fstructlongnumber VARCHAR(255), fiscurrentversion CHAR(1));
CREATE TABLE IF NOT EXISTS T_HRCS_HRCLOUD (FID VARCHAR(36) PRIMARY KEY, FINDEX INT);
CREATE ALIAS IF NOT EXISTS CHARINDEX FOR 'kd.bos.db.DB.charindex';
CREATE TABLE IF NOT EXISTS t_hrss_secondfilter (fentryid BIGINT PRIMARY KEY, flabeldefaultviewid VARCHAR(64));
CREATE TABLE IF NOT EXISTS t_hrcs_fttypeappscope (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid VARCHAR(36));
