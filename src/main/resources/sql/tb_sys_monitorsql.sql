-- MySQL DDL of the monthly monitoring table: replace {yyMM} with the two-digit year and month.
CREATE TABLE IF NOT EXISTS tb_sys_monitorsql_{yyMM} (
	monitorid VARCHAR(36) NOT NULL PRIMARY KEY,
	begintime DATETIME(3) NOT NULL,
	endtime DATETIME(3) NOT NULL,
	cost INT NOT NULL,
	sqlscript TEXT
)
