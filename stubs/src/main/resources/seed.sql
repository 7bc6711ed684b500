-- Seed data of the platform stand-in (apps, clouds, users, languages, time zones, orgs): none yet.
SELECT 1;
-- Business apps: number, whether deployed on this machine's executor, enabled ('0' = disabled in system management).
CREATE TABLE IF NOT EXISTS t_meta_bizapp (
  fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fdeployed CHAR(1) DEFAULT '1', fenable CHAR(1) DEFAULT '1'
);
INSERT INTO t_meta_bizapp (fid, fnumber, fname, fdeployed, fenable) VALUES
  ('0BOS000000000001', 'bos', '基础服务', '1', '1'),
  ('0SCH000000000002', 'sch', '调度服务', '1', '1'),
  ('0FI0000000000003', 'fi', '财务云', '0', '1'),
  ('0HR0000000000004', 'hr', '人力云', '1', '0');
-- The schedule server's record of each detect task: the time (or instance) it reached at each step.
CREATE TABLE IF NOT EXISTS t_sch_detecttask (
  ftenantid VARCHAR(100), faccountid VARCHAR(100), ftaskid VARCHAR(36), fkey VARCHAR(50), fvalue VARCHAR(255),
  PRIMARY KEY (ftenantid, faccountid, ftaskid, fkey)
);
