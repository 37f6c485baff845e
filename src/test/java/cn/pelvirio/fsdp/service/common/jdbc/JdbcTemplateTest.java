/*
 * Drives JdbcTemplate against the MariaDB database from Example. One Spring context and template
 * are shared by all tests, and the config is reset and the 45 accounts rebuilt before each test,
 * so a test may change rows or settings without affecting the next. The static helpers count rows,
 * pull ids from beans or row maps and build page requests; DialectTest imports them too.
 */
package cn.pelvirio.fsdp.service.common.jdbc;

import static cn.pelvirio.example.Example.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

import cn.pelvirio.common.date.DateUtil;
import cn.pelvirio.common.domain.CommonDataDomain;
import cn.pelvirio.common.domain.PageDomain;
import cn.pelvirio.common.domain.PageParamDomain;
import cn.pelvirio.example.Example;
import cn.pelvirio.example.Example.Account;
import cn.pelvirio.jdbc.annotation.FieldType;

/**
 * Each job of JdbcTemplate on the MariaDB server named by Example.dataSource().
 */
class JdbcTemplateTest {
	/**
	 * Shared across tests; start creates them once and stop closes the context.
	 */
	static AnnotationConfigApplicationContext context;
	static JdbcTemplate jdbc;

	@BeforeAll
	static void start() throws Exception {
		context = Example.context(Example.dataSource());
		jdbc = (JdbcTemplate) context.getBean("fsdpJdbcTemplate");
		Example.createMonitorTable(jdbc);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@BeforeEach
	void accounts() {
		// Resetting the config undoes any test that switched monitoring on, shrank the page size
		// or excluded a table.
		jdbc.setConfig(config(false, 20));
		Example.createAccounts(jdbc);
	}

	static int count(String table) {
		// The argument is pasted after from, so it can carry a where clause, as in
		// count("t_account where balance = 0").
		return jdbc.getJdbcOperations().queryForObject("select count(*) from " + table, Integer.class);
	}

	static List<Integer> ids(List<?> rows) {
		// Accounts give their id; row maps give their id column, which is expected to come back as
		// an Integer for the int column.
		return rows.stream().map(r -> r instanceof Account a ? a.getId() : (Integer) ((Map<?, ?>) r).get("id"))
				.collect(Collectors.toList());
	}

	static Map<String, Object> map(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	/**
	 * A null size is kept null, so the configured default applies.
	 */
	static PageParamDomain page(int index, Integer size) {
		PageParamDomain ppd = new PageParamDomain();
		ppd.setPageindex(index);
		ppd.setRownumperpage(size);
		return ppd;
	}

	@Test
	void detectsMysqlOnMariadb() {
		assertTrue(jdbc.isMysql());
		assertFalse(jdbc.isOracle() || jdbc.isMssql() || jdbc.isSqlserv() || jdbc.isDb2());
	}

	@Test
	void configSetsPageSizeAndExclusion() {
		jdbc.setConfig(config(false, 7, "t_account"));
		// With a page size of 7 and no page request, the query returns the first seven accounts.
		assertEquals(7, jdbc.queryForPage("select * from t_account", Account.class, null).getDatalist().size());
		// t_account is on the exclusion list, so no history SQL is built and the update copies
		// nothing.
		assertNull(jdbc.getHisSql("update t_account set balance = 0 where id = 1"));
		jdbc.update("update t_account set balance = 0 where id = 1");
		assertEquals(0, count("t_account_his"));
	}

	@Test
	void hisSqlCopiesWhereClauseOrGivesNull() {
		// History SQL keeps the where clause as written, targets the table name plus _his and
		// appends uuid() and now(); leading spaces and an upper-case DELETE are accepted.
		assertEquals("insert into t_a_his select *,  uuid(), now() from t_a where id=:id",
				jdbc.getHisSql("update t_a set x=1 where id=:id"));
		assertEquals("insert into t_a_his select *,  uuid(), now() from t_a WHERE id=1",
				jdbc.getHisSql("  DELETE FROM t_a WHERE id=1"));
		// Null comes back for null input, a statement without a where clause, a select, and the
		// table name t_a_b_c.
		assertNull(jdbc.getHisSql(null));
		assertNull(jdbc.getHisSql("update t"));
		assertNull(jdbc.getHisSql("select * from t_a where id=1"));
		assertNull(jdbc.getHisSql("update t_a_b_c set x=1 where id=1"));
		assertNull(jdbc.getHisSql("delete from t_a"));
	}

	@Test
	void updateCopiesRowsBeforeChange() throws Exception {
		// One row per overload: a literal where clause, a bean, a map, a bean with an extra map,
		// and a map again; each is expected to copy the row before it changes.
		jdbc.update("update t_account set balance = 0 where id = 1");
		jdbc.update("update t_account set balance = :balance where id = :id", new Account(2, null, 0));
		jdbc.update("delete from t_account where id = :id", map("id", 3));
		jdbc.update("update t_account set balance = :balance where id = :id", new Account(4, null, 0), map("name", "x"));
		jdbc.update("update t_account set balance = 0 where id = :id", map("id", 5));
		List<CommonDataDomain> his = jdbc.query("select * from t_account_his order by id");
		assertEquals(List.of(1, 2, 3, 4, 5), ids(his));
		// History keeps the old balances 10 to 50, not the new zeroes.
		assertEquals(List.of(10, 20, 30, 40, 50), his.stream().map(r -> r.get("balance")).collect(Collectors.toList()));
		assertTrue(his.stream().allMatch(r -> r.get("hisid") != null && r.get("histime") != null));
		// Accounts 1, 2, 4 and 5 are now 0; account 3 was deleted.
		assertEquals(4, count("t_account where balance = 0"));
	}

	@Test
	void updateNohisWritesNoHistory() throws Exception {
		// Each of the four statements touches one row; with no history written, 45 accounts less
		// the deleted account 3 leaves 44.
		assertEquals(1, jdbc.updateNohis("update t_account set balance = 0 where id = 1"));
		assertEquals(1, jdbc.updateNohis("update t_account set balance = :balance where id = :id", new Account(2, null, 0)));
		assertEquals(1, jdbc.updateNohis("delete from t_account where id = :id", map("id", 3)));
		assertEquals(1, jdbc.updateNohis("update t_account set balance = :balance where id = :id", new Account(4, null, 0),
				null));
		assertEquals(0, count("t_account_his"));
		assertEquals(44, count("t_account"));
	}

	@Test
	void batchUpdateCopiesHistoryOnlyBelowFifty() {
		String sql = "update t_account set balance = :balance where id = :id";
		List<Account> two = List.of(new Account(1, null, 0), new Account(2, null, 0));
		List<Account> fifty = new ArrayList<Account>();
		for (int i = 1; i <= 50; i++) {
			fifty.add(new Account(i, null, -1));
		}
		jdbc.batchUpdate(sql, two);
		assertEquals(2, count("t_account_his"));
		// Fifty updates copy no history, and only ids 1 to 45 exist to be set to -1.
		jdbc.batchUpdate(sql, fifty);
		jdbc.batchUpdateNohis(sql, two);
		assertEquals(2, count("t_account_his"));
		// The no-history batch sets accounts 1 and 2 back to 0, leaving 43 at -1 while history
		// stays at 2 rows.
		assertEquals(43, count("t_account where balance = -1"));
	}

	@Test
	void toSqlParameterSourceReadsOwnFieldsThroughGetters() {
		Document doc = new Document();
		doc.setTitle("t");
		doc.setPages(12);
		doc.setBody(new byte[] { 1, 2 });
		MapSqlParameterSource in = jdbc.toSqlParameterSource(doc);
		assertEquals("t", in.getValue("title"));
		// pages carries FieldType, so the Integer 12 arrives as the text "12"; body, also marked,
		// is passed as the same byte array.
		assertEquals("12", in.getValue("pages"));
		assertSame(doc.getBody(), in.getValue("body"));
		// The static field, and name, which is inherited from Account, are both left out.
		assertFalse(in.hasValue("serialVersionUID") || in.hasValue("name"));
	}

	@Test
	void queryForObjectReadsBeanOrRow() throws Exception {
		String sql = "select * from t_account where id = :id";
		Account bean = new Account(5, null, 0);
		Object args = map("id", 5);
		List<Object> rows = new ArrayList<Object>();
		// Eight overloads fetch account 5: by bean class, as a row map, with a bean, with a map,
		// with both, or with a null bean and a map.
		rows.add(jdbc.<Account>queryForObject("select * from t_account where id = 5", Account.class));
		rows.add(jdbc.queryForObject("select * from t_account where id = 5"));
		rows.add(jdbc.<Account>queryForObject(sql, bean, Account.class));
		rows.add(jdbc.<Account>queryForObject(sql, args, Account.class));
		rows.add(jdbc.queryForObject(sql, bean));
		rows.add(jdbc.queryForObject(sql, args));
		rows.add(jdbc.<Account>queryForObject("select * from t_account where id = :id and balance > :min", bean,
				map("min", 0), Account.class));
		rows.add(jdbc.queryForObject(sql, null, map("id", 5)));
		assertEquals(List.of(5, 5, 5, 5, 5, 5, 5, 5), ids(rows));
		// Account 5 holds 5 * 10 = 50.
		assertEquals(50, ((Account) rows.get(0)).getBalance());
		assertEquals("account5", ((CommonDataDomain) rows.get(1)).get("name"));
	}

	@Test
	void queryReadsListsOfBeansOrRows() throws Exception {
		String sql = "select * from t_account where id > :id order by id";
		Account bean = new Account(43, null, 0);
		Object args = map("id", 43);
		List<List<?>> lists = new ArrayList<List<?>>();
		lists.add(jdbc.<Account>query("select * from t_account where id > 43 order by id", Account.class));
		lists.add(jdbc.query("select * from t_account where id > 43 order by id"));
		lists.add(jdbc.<Account>query(sql, bean, Account.class));
		lists.add(jdbc.<Account>query(sql, args, Account.class));
		lists.add(jdbc.query(sql, bean));
		lists.add(jdbc.query(sql, args));
		// A null extra map and a null bean are both expected to work.
		lists.add(jdbc.<Account>query(sql, bean, null, Account.class));
		lists.add(jdbc.query(sql, null, map("id", 43)));
		for (List<?> list : lists) {
			assertEquals(List.of(44, 45), ids(list));
		}
		// The ids greater than 43 are 44 and 45; the first balance is 44 * 10 = 440.
		assertEquals(440, ((Account) lists.get(0).get(0)).getBalance());
	}

	@Test
	void queryForPageLimitsAndCounts() throws Exception {
		String sql = "select * from t_account where id > :id order by id";
		PageDomain<Account> beans = jdbc.queryForPage("select * from t_account order by id", Account.class, page(3, 20));
		// 45 rows at 20 per page round up to 3 pages, the last holding ids 41 to 45.
		assertEquals(45, beans.getRowcount());
		assertEquals(3, beans.getPagecount());
		assertEquals(List.of(41, 42, 43, 44, 45), ids(beans.getDatalist()));
		PageDomain<CommonDataDomain> rows = jdbc.queryForPage(sql, map("id", 5), page(2, 20));
		// Ids 6 to 45 make 40 rows and 2 pages; page 2 starts at the 21st of them, id 26.
		assertEquals(40, rows.getRowcount());
		assertEquals(2, rows.getPagecount());
		assertEquals(26, ids(rows.getDatalist()).get(0));
		// Ids above 40 at 2 per page: page 1 holds 41 and 42.
		assertEquals(List.of(41, 42), ids(jdbc.queryForPage(sql, new Account(40, null, 0), null, Account.class,
				page(1, 2)).getDatalist()));
		assertEquals(List.of(44, 45), ids(jdbc.queryForPage(sql, null, map("id", 43), null).getDatalist()));
	}

	@Test
	void queryForPageNormalisesPageParameters() {
		String sql = "select * from t_account order by id";
		// A null page request still returns the first page.
		assertEquals(1, ids(jdbc.queryForPage(sql, (PageParamDomain) null).getDatalist()).get(0));
		PageParamDomain zero = page(0, null);
		PageDomain<CommonDataDomain> first = jdbc.queryForPage(sql, zero);
		// Page index 0 is raised to 1 and a null size is set to the configured 20, both written
		// back into the request object.
		assertEquals(1, zero.getPageindex());
		assertEquals(20, zero.getRownumperpage());
		assertEquals(20, first.getDatalist().size());
		// A size of 0 is treated like no size and gives 20 rows.
		assertEquals(20, jdbc.queryForPage(sql, page(1, 0)).getDatalist().size());
		PageDomain<CommonDataDomain> all = jdbc.queryForPage(sql, page(1, -1));
		// A negative size turns paging off: all 45 rows on a single page.
		assertEquals(45, all.getDatalist().size());
		assertEquals(1, all.getPagecount());
	}

	@Test
	void deprecatedRowMapperOverloadsWork() {
		Account bean = new Account(44, null, 0);
		// The RowMapper overloads return whatever the lambda builds, here the int balance of
		// account 44.
		assertEquals(440, (int) jdbc.queryForObject("select balance from t_account where id = 44",
				(rs, i) -> rs.getInt(1)));
		assertEquals(440, (int) jdbc.queryForObject("select balance from t_account where id = :id", bean,
				(rs, i) -> rs.getInt(1)));
		assertEquals(45, jdbc.query("select id from t_account", (rs, i) -> rs.getInt(1)).size());
		assertEquals(List.of(45), jdbc.query("select id from t_account where id > :id", bean, (rs, i) -> rs.getInt(1)));
		// The paged RowMapper overload yields page 3 of 3, ids 41 to 45.
		PageDomain<Integer> page = jdbc.queryForPage("select id from t_account order by id", (rs, i) -> rs.getInt(1),
				page(3, 20));
		assertEquals(List.of(41, 42, 43, 44, 45), page.getDatalist());
		assertEquals(3, page.getPagecount());
	}

	@Test
	void monitoringAddsOneRowPerStatementWhenOn() {
		String table = "tb_sys_monitorsql_" + DateUtil.getNowTime("yyMM");
		int before = count(table);
		// Monitoring is off after the per-test reset, so a query adds no row.
		jdbc.query("select * from t_account");
		assertEquals(before, count(table));
		jdbc.setConfig(config(true, 20));
		jdbc.update("update t_account set balance = 1 where id = 9");
		assertEquals(before + 1, count(table));
		// The monitored statement's text is stored as it was given.
		assertEquals("update t_account set balance = 1 where id = 9", jdbc.getJdbcOperations().queryForObject(
				"select sqlscript from " + table + " order by begintime desc limit 1", String.class));
	}

	/**
	 * Extends Account and declares a static field, so the test can check that neither inherited
	 * nor static fields reach toSqlParameterSource.
	 */
	public static class Document extends Account {
		private static final long serialVersionUID = 1L;
		private String title;
		@FieldType
		private Integer pages;
		@FieldType
		private byte[] body;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public Integer getPages() {
			return pages;
		}

		public void setPages(Integer pages) {
			this.pages = pages;
		}

		public byte[] getBody() {
			return body;
		}

		public void setBody(byte[] body) {
			this.body = body;
		}
	}
}
