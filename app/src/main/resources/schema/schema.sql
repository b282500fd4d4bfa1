-- The program's schemas (constant/DatabaseSchema); tables come with the DAOs that use them.
CREATE DATABASE IF NOT EXISTS credits DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS consumer_crecord DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS developer_app DEFAULT CHARACTER SET utf8mb4;

-- Shared data layer (dao/impl/*DAOImpl, notifycenter/dao/impl/NotifyQueueDAOImpl)
CREATE TABLE IF NOT EXISTS developer_app.app (
  id bigint NOT NULL AUTO_INCREMENT,
  developer_id bigint DEFAULT NULL,
  credits_consume_notify_url varchar(512) DEFAULT NULL,
  record_notify_url varchar(512) DEFAULT NULL,
  app_key varchar(64) DEFAULT NULL,
  secret_code varchar(128) DEFAULT NULL,
  app_switch bigint DEFAULT NULL,
  subject int DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS developer_app.http_message (
  id bigint NOT NULL AUTO_INCREMENT,
  app_id bigint DEFAULT NULL,
  biz_type varchar(64) DEFAULT NULL,
  biz_params text,
  number int NOT NULL DEFAULT 0,
  next_time datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  KEY idx_biz_type_next_time (biz_type, next_time)
);
CREATE TABLE IF NOT EXISTS developer_app.notify_queue (
  id bigint NOT NULL AUTO_INCREMENT,
  app_id bigint DEFAULT NULL,
  relation_type varchar(64) DEFAULT NULL,
  relation_id varchar(128) DEFAULT NULL,
  talrevex_order_num varchar(128) DEFAULT NULL,
  developer_biz_id varchar(128) DEFAULT NULL,
  partner_user_id varchar(128) DEFAULT NULL,
  result tinyint(1) DEFAULT NULL,
  error4developer varchar(512) DEFAULT NULL,
  transfer text,
  notify_type int DEFAULT NULL,
  times int NOT NULL DEFAULT 0,
  next_time datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
  finished tinyint(1) NOT NULL DEFAULT 0,
  gmt_create datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
  gmt_modified datetime NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  KEY idx_finished_next_time (finished, next_time)
);
CREATE TABLE IF NOT EXISTS developer_app.saas_dev_free (
  id bigint NOT NULL AUTO_INCREMENT,
  developer_id bigint NOT NULL,
  PRIMARY KEY (id),
  KEY idx_developer_id (developer_id)
);
CREATE TABLE IF NOT EXISTS consumer_crecord.consumer_credits_log (
  id bigint NOT NULL AUTO_INCREMENT,
  consumer_id bigint DEFAULT NULL,
  app_id bigint DEFAULT NULL,
  order_num varchar(128) DEFAULT NULL,
  biz_type varchar(64) DEFAULT NULL,
  credits bigint DEFAULT NULL,
  description varchar(512) DEFAULT NULL,
  change_type int DEFAULT NULL,
  log_status int DEFAULT NULL,
  order_time datetime DEFAULT NULL,
  developer_biz_id varchar(128) DEFAULT NULL,
  biz_id varchar(128) DEFAULT NULL,
  relation_type varchar(64) DEFAULT NULL,
  relation_id varchar(128) DEFAULT NULL,
  PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS credits.thirdparty_relation (
  id bigint NOT NULL AUTO_INCREMENT,
  order_num varchar(128) NOT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_order_num (order_num)
);
CREATE TABLE IF NOT EXISTS credits.message_unique_check (
  id bigint NOT NULL AUTO_INCREMENT,
  biz_id varchar(128) NOT NULL,
  type varchar(64) NOT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_biz_id_type (biz_id, type)
);
CREATE TABLE IF NOT EXISTS credits.app_new_extra (
  app_id bigint NOT NULL,
  consume_virtual_card varchar(32) DEFAULT NULL,
  consume_virtual_card_notify varchar(32) DEFAULT NULL,
  deliver_object_order_notify varchar(32) DEFAULT NULL,
  access_account varchar(32) DEFAULT NULL,
  postsale_notify varchar(32) DEFAULT NULL,
  PRIMARY KEY (app_id)
);

-- Reconciliation records (dao/custom/ReconciliationRecordDao), one per app, order and log type
CREATE TABLE IF NOT EXISTS credits.tb_reconciliation_record (
  id BIGINT NOT NULL AUTO_INCREMENT,
  app_id BIGINT NOT NULL,
  order_num VARCHAR(64) DEFAULT NULL,
  partner_user_id VARCHAR(128) DEFAULT NULL,
  log_type TINYINT DEFAULT NULL COMMENT 'ReconciliationLogTypeEnum: 1 sub credits, 2 add credits',
  send_time DATETIME DEFAULT NULL,
  opt_id VARCHAR(64) DEFAULT NULL,
  opt_type VARCHAR(64) DEFAULT NULL,
  credits BIGINT DEFAULT NULL,
  response_status TINYINT DEFAULT NULL COMMENT 'ReconciliationRespStatusEnum: 1 success, 2 fail',
  response_body VARCHAR(255) DEFAULT NULL,
  gmt_create DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  gmt_modified DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  UNIQUE KEY uk_app_order_type (app_id, order_num, log_type),
  KEY idx_uid (partner_user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- The alipay batch transfer log (biz/alipay AlipayBatchLogDAOImpl)
CREATE TABLE IF NOT EXISTS credits.alipay_batch_log (
  id bigint NOT NULL AUTO_INCREMENT,
  batch_no varchar(64) DEFAULT NULL,
  all_order_nums text,
  request_url mediumtext,
  response text,
  gmt_create datetime DEFAULT NULL,
  gmt_modified datetime DEFAULT NULL,
  PRIMARY KEY (id)
);

-- Virtual suppliers (dao/custom/impl/VirtualSupplierProcessingOrderLogDaoImpl): supplier orders still in
-- process, re-queried by service/virtualsupplierprocess/VirtualSupplierProcessingOrderRepeatQueryJob
CREATE TABLE IF NOT EXISTS credits.virtual_supplier_processing_order_log (
  id bigint NOT NULL AUTO_INCREMENT,
  app_id bigint NOT NULL,
  consumer_id bigint DEFAULT NULL,
  order_id bigint DEFAULT NULL,
  order_num varchar(64) DEFAULT NULL,
  supplier_order_id bigint DEFAULT NULL,
  supplier_name varchar(64) DEFAULT NULL,
  http_url varchar(1024) DEFAULT NULL,
  mq_info varchar(512) DEFAULT NULL,
  has_query_times int NOT NULL DEFAULT 0,
  latest_query_time datetime DEFAULT NULL,
  process_status tinyint NOT NULL DEFAULT 0,
  gmt_create datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
  gmt_modified datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  KEY idx_app_status (app_id, process_status)
);

-- Livat deductions that an order failure gives back (dao/custom/impl/LivatRollbackRecordDAOImpl;
-- record_status: LivatRollbackRecordStatusEnum)
CREATE TABLE IF NOT EXISTS credits.livat_rollback_record (
  id bigint NOT NULL AUTO_INCREMENT,
  app_id bigint DEFAULT NULL,
  partner_user_id varchar(64) DEFAULT NULL,
  order_num varchar(128) DEFAULT NULL,
  credits bigint DEFAULT NULL,
  record_status tinyint DEFAULT NULL,
  rollback_message varchar(512) DEFAULT NULL,
  gmt_create datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
  gmt_modified datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  KEY idx_order_num (order_num)
);
-- The partner credits requests of ZHCreditsApi (dao/custom/impl/ZHCreditsLogDAOImpl; log_type:
-- LogTypeEnum, log_status: LogStatusEnum)
CREATE TABLE IF NOT EXISTS credits.zh_credits_log (
  id bigint NOT NULL AUTO_INCREMENT,
  app_id bigint DEFAULT NULL,
  cid bigint DEFAULT NULL,
  uid varchar(64) DEFAULT NULL,
  credits bigint DEFAULT NULL,
  order_num varchar(128) DEFAULT NULL,
  request_sn varchar(64) NOT NULL,
  last_request_sn varchar(64) DEFAULT NULL,
  log_type tinyint NOT NULL,
  log_status tinyint NOT NULL,
  remarks varchar(512) DEFAULT NULL,
  response_info text,
  gmt_create datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
  gmt_modified datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (id),
  UNIQUE KEY uk_request_sn (request_sn),
  KEY idx_order_type (order_num, log_type)
);
-- The consumer center's data that its stand-in (stubs/ RemoteConsumerExtraServiceImpl) reads: each consumer's
-- extra JSON, e.g. {"uid":..} (HsbcTool) or {"unionOpenIds":{"<union app id>":"<openId>"},"mobile":..} (UnionCommonApi)
CREATE DATABASE IF NOT EXISTS consumer_center DEFAULT CHARACTER SET utf8mb4;
CREATE TABLE IF NOT EXISTS consumer_center.consumer_extra (
  consumer_id bigint NOT NULL,
  json text,
  PRIMARY KEY (consumer_id)
);
