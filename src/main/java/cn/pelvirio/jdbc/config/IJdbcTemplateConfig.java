package cn.pelvirio.jdbc.config;

/**
 * Settings that the library's caller implements and hands to JdbcTemplate.setConfig.
 */
public interface IJdbcTemplateConfig {
	/**
	 * Whether each statement's timing is written to tb_sys_monitorsql_<yyMM>.
	 */
	boolean jdbcMonitor();

	/**
	 * The page size used when a page request gives none.
	 */
	int getRownumperpage();

	/**
	 * Whether an UPDATE or DELETE on this table copies its rows into <table>_his first.
	 */
	boolean isBackup(String tablename);
}
