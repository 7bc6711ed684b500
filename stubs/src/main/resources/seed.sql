-- Seed data of the platform stand-in (apps, clouds, users, languages, time zones, orgs).
-- Business clouds and apps (bos_devportal_bizcloud, bos_devportal_bizapp); type "2" is a productised app.
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fseq INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_meta_bizcloud_l (fpkid VARCHAR(80) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fbizcloudid VARCHAR(36), ftype VARCHAR(10), fseq INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_meta_bizapp_l (fpkid VARCHAR(80) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(255));
-- Apps of the gray upgrade (MetadataService.loadGrayAppInfoList).
CREATE TABLE IF NOT EXISTS t_meta_grayapp (fnumber VARCHAR(100) PRIMARY KEY, fname VARCHAR(255));
MERGE INTO t_meta_bizcloud KEY (fid) VALUES ('C_BOS', 'bos', 1), ('C_FI', 'fi', 2);
MERGE INTO t_meta_bizcloud_l KEY (fpkid) VALUES ('C_BOS_zh_CN', 'C_BOS', 'zh_CN', '基础服务云'), ('C_FI_zh_CN', 'C_FI', 'zh_CN', '财务云');
MERGE INTO t_meta_bizapp KEY (fid) VALUES ('A_BAS', 'bas', 'C_BOS', '0', 1), ('A_GL', 'gl', 'C_FI', '0', 2),
  ('A_AR', 'ar', 'C_FI', '1', 3), ('A_FIPROD', 'fi_prod', 'C_FI', '2', 4);
MERGE INTO t_meta_bizapp_l KEY (fpkid) VALUES ('A_BAS_zh_CN', 'A_BAS', 'zh_CN', '基础资料'), ('A_GL_zh_CN', 'A_GL', 'zh_CN', '总账'),
  ('A_AR_zh_CN', 'A_AR', 'zh_CN', '应收'), ('A_FIPROD_zh_CN', 'A_FIPROD', 'zh_CN', '财务产品化');
MERGE INTO t_meta_grayapp KEY (fnumber) VALUES ('hr_gray', '人力灰度应用');
-- Whether an app is deployed on this machine's executor, and enabled in system management ('0' = disabled).
ALTER TABLE t_meta_bizapp ADD COLUMN IF NOT EXISTS fdeployed CHAR(1) DEFAULT '1';
ALTER TABLE t_meta_bizapp ADD COLUMN IF NOT EXISTS fenable CHAR(1) DEFAULT '1';
UPDATE t_meta_bizapp SET fdeployed = '0' WHERE fnumber = 'ar';
UPDATE t_meta_bizapp SET fenable = '0' WHERE fnumber = 'fi_prod';
-- The schedule server's record of each detect task: the time (or instance) it reached at each step.
CREATE TABLE IF NOT EXISTS t_sch_detecttask (
  ftenantid VARCHAR(100), faccountid VARCHAR(100), ftaskid VARCHAR(36), fkey VARCHAR(50), fvalue VARCHAR(255),
  PRIMARY KEY (ftenantid, faccountid, ftaskid, fkey)
);
