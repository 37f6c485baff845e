/*
 * Wires the library up the way a calling application does, then runs an update, a single-row
 * query, a list query and a paged query against the account table before reading back the timing
 * rows they produced. The Spring context must be refreshed and the config set before any statement
 * runs, and the monitoring and account tables must exist first. JdbcTemplateTest and DialectTest
 * reuse these helpers as their fixture.
 */
package cn.pelvirio.example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import cn.pelvirio.common.bean.BeanUtil;
import cn.pelvirio.common.date.DateUtil;
import cn.pelvirio.common.domain.PageDomain;
import cn.pelvirio.common.domain.PageParamDomain;
import cn.pelvirio.fsdp.service.common.jdbc.JdbcTemplate;
import cn.pelvirio.jdbc.config.IJdbcTemplateConfig;

/**
 * The caller's part: a DataSource for MariaDB on this machine, a Spring context holding BeanUtil
 * and the JdbcTemplate bean "fsdpJdbcTemplate", a config with monitoring on, then one call of each
 * kind. The connection is set by the system properties fsdp.url, fsdp.user and fsdp.password.
 */
public class Example {
	public static DataSource dataSource() {
		// Each of the three properties has a default, so the example runs without any of them
		// being set.
		return new DriverManagerDataSource(System.getProperty("fsdp.url", "jdbc:mysql://localhost:3306/fsdp"),
				System.getProperty("fsdp.user", "fsdp"), System.getProperty("fsdp.password", "fsdp"));
	}

	public static AnnotationConfigApplicationContext context(DataSource dataSource) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// BeanUtil is registered so that Spring hands it the context on refresh; refresh must come
		// before any getBean call.
		context.register(BeanUtil.class);
		context.registerBean("fsdpJdbcTemplate", JdbcTemplate.class, () -> new JdbcTemplate(dataSource));
		context.refresh();
		return context;
	}

	public static IJdbcTemplateConfig config(boolean monitor, int rownumperpage, String... nobackup) {
		return new IJdbcTemplateConfig() {
			public boolean jdbcMonitor() {
				return monitor;
			}

			public int getRownumperpage() {
				return rownumperpage;
			}

			// Every table is backed up except those named in nobackup, so config(false, 20) backs
			// up all of them.
			public boolean isBackup(String tablename) {
				return !Arrays.asList(nobackup).contains(tablename);
			}
		};
	}

	/**
	 * Creates this month's monitoring table from the shipped DDL.
	 */
	public static void createMonitorTable(JdbcTemplate jdbc) throws IOException {
		try (InputStream in = Example.class.getResourceAsStream("/sql/tb_sys_monitorsql.sql")) {
			// The DDL carries a {yyMM} placeholder, replaced by the current year and month so the
			// table name matches the one that main and the tests query.
			String ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			jdbc.getJdbcOperations().execute(ddl.replace("{yyMM}", DateUtil.getNowTime("yyMM")));
		}
	}

	/**
	 * Creates t_account with 45 rows, account i holding i * 10, and its empty history table.
	 */
	public static void createAccounts(JdbcTemplate jdbc) {
		// Dropping both tables first gives every run the same 45 rows and an empty history,
		// whatever an earlier run left behind.
		jdbc.getJdbcOperations().execute("drop table if exists t_account");
		jdbc.getJdbcOperations().execute("drop table if exists t_account_his");
		jdbc.getJdbcOperations().execute("create table t_account (id int primary key, name varchar(50), balance int)");
		// The history table repeats the account columns and adds hisid and histime, which the
		// history insert fills after copying the row's own columns.
		jdbc.getJdbcOperations().execute("create table t_account_his (id int, name varchar(50), balance int,"
				+ " hisid varchar(38), histime timestamp null)");
		List<Account> accounts = new ArrayList<Account>();
		for (int i = 1; i <= 45; i++) {
			accounts.add(new Account(i, "account" + i, i * 10));
		}
		// batchUpdateNohis keeps the setup inserts out of history; the named parameters are bound
		// from each Account's id, name and balance.
		jdbc.batchUpdateNohis("insert into t_account (id, name, balance) values (:id, :name, :balance)", accounts);
	}

	public static void main(String[] args) throws Exception {
		try (AnnotationConfigApplicationContext context = context(dataSource())) {
			JdbcTemplate jdbc = (JdbcTemplate) context.getBean("fsdpJdbcTemplate");
			// Monitoring is on, the default page size is 20, and no table is excluded from
			// history.
			jdbc.setConfig(config(true, 20));
			createMonitorTable(jdbc);
			createAccounts(jdbc);
			// Taken after setup, this moment limits the final monitoring query to the statements
			// that follow it.
			String since = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");

			// Account 7 goes from 70 to 75; t_account is not excluded, so the old row holding 70
			// is expected in t_account_his.
			jdbc.update("update t_account set balance = balance + :amount where id = :id",
					Map.of("id", 7, "amount", 5));
			System.out.println("account 7 now: " + jdbc.queryForObject("select * from t_account where id = 7"));
			System.out.println("account 7 history: " + jdbc.query("select id, name, balance from t_account_his"));

			// Balances run from 10 to 450, so accounts 41 to 45 hold more than 400.
			List<Account> rich = jdbc.query("select * from t_account where balance > :balance order by id",
					Map.of("balance", 400), Account.class);
			System.out.println("accounts over 400: " + rich);

			PageParamDomain ppd = new PageParamDomain();
			ppd.setPageindex(3);
			// No page size is set, so the configured 20 applies: 45 rows make 3 pages, and page 3
			// holds accounts 41 to 45.
			PageDomain<Account> page = jdbc.queryForPage("select * from t_account order by id", Account.class, ppd);
			System.out.println("page 3 of " + page.getPagecount() + " (" + page.getRowcount() + " rows): "
					+ page.getDatalist());

			System.out.println("monitoring rows:");
			// The lambda is a row callback, called once for each monitoring row in begintime
			// order.
			jdbc.getJdbcOperations().query("select cost, sqlscript from tb_sys_monitorsql_" + DateUtil.getNowTime("yyMM")
					+ " where begintime >= ? order by begintime", rs -> {
						System.out.println("  " + rs.getInt(1) + " ms  " + rs.getString(2));
					}, since);
		}
	}

	public static class Account {
		private int id;
		private String name;
		private int balance;

		/**
		 * The no-argument constructor and the setters let the bean row mapper build an Account
		 * from each row.
		 */
		public Account() {
		}

		public Account(int id, String name, int balance) {
			this.id = id;
			this.name = name;
			this.balance = balance;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getBalance() {
			return balance;
		}

		public void setBalance(int balance) {
			this.balance = balance;
		}

		@Override
		public String toString() {
			// Gives the name=balance form that main prints, for example account41=410.
			return name + "=" + balance;
		}
	}
}
