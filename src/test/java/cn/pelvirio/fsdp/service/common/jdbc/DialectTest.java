/*
 * Points JdbcTemplate at H2 databases that report other product names, and checks product
 * detection, paging and history copying for each.
 */
package cn.pelvirio.fsdp.service.common.jdbc;

import static cn.pelvirio.fsdp.service.common.jdbc.JdbcTemplateTest.ids;
import static cn.pelvirio.fsdp.service.common.jdbc.JdbcTemplateTest.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.Test;

import cn.pelvirio.common.domain.CommonDataDomain;
import cn.pelvirio.common.domain.PageDomain;
import cn.pelvirio.common.domain.PageParamDomain;
import cn.pelvirio.example.Example;
import cn.pelvirio.example.Example.Account;
import cn.pelvirio.stubs.ProductDataSource;

/**
 * The Oracle, SQL Server and DB2 branches, run on H2 behind the ProductDataSource stand-in.
 */
class DialectTest {
	static final String ALL = "select * from t_account order by id";

	/**
	 * A new template for each test, with the 45 accounts reloaded so that the page and history
	 * checks start from known rows.
	 */
	static JdbcTemplate accounts(DataSource dataSource) {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		Example.createAccounts(jdbc);
		return jdbc;
	}

	/**
	 * Account 1 starts at 10; after the update, the single history row must hold that old 10 along
	 * with a generated hisid and histime.
	 */
	static void assertHistoryOfAccountOne(JdbcTemplate jdbc) {
		assertEquals(1, jdbc.update("update t_account set balance = :balance where id = :id", new Account(1, null, 0)));
		CommonDataDomain his = jdbc.queryForObject("select * from t_account_his");
		assertEquals(10, his.get("balance"));
		assertNotNull(his.get("hisid"));
		assertNotNull(his.get("histime"));
	}

	@Test
	void oraclePagesByRownumAndCopiesHistory() {
		JdbcTemplate jdbc = accounts(new ProductDataSource("Oracle", "Oracle"));
		assertTrue(jdbc.isOracle());
		// 45 rows at 20 per page: page 3 is the last five, ids 41 to 45.
		assertEquals(List.of(41, 42, 43, 44, 45), ids(jdbc.queryForPage(ALL, Account.class, page(3, 20)).getDatalist()));
		assertHistoryOfAccountOne(jdbc);
	}

	@Test
	void sqlServerPagesByPrimaryKeyRewritesSelectsAndCopiesHistory() {
		JdbcTemplate jdbc = accounts(new ProductDataSource("Microsoft SQL Server", "MSSQLServer"));
		assertTrue(jdbc.isSqlserv());
		PageParamDomain ppd = page(3, 20);
		// On SQL Server, paging numbers the rows, so primarykey supplies the sort list used for
		// that numbering.
		ppd.setPrimarykey("id");
		PageDomain<Account> third = jdbc.queryForPage(ALL, Account.class, ppd);
		assertEquals(List.of(41, 42, 43, 44, 45), ids(third.getDatalist()));
		assertEquals(3, third.getPagecount());
		PageParamDomain first = page(1, 2);
		// Sorting by balance descending, page 1 of size 2 holds accounts 45 and 44; the ids are
		// sorted because only which rows come back is checked.
		first.setPrimarykey("RET.[balance] DESC, id");
		assertEquals(List.of(44, 45), ids(jdbc.queryForPage(ALL, first).getDatalist()).stream().sorted().toList());
		// A statement separator and a NULLS LAST clause in the sort list are both expected to be
		// rejected.
		for (String bad : new String[] { "id; drop table t", "id desc nulls last" }) {
			first.setPrimarykey(bad);
			assertThrows(IllegalArgumentException.class, () -> jdbc.queryForPage(ALL, first));
		}
		// The rewrite that inserts top 100 percent after select is expected to reach even text
		// inside a string literal.
		assertEquals("select  top 100 percent 1", jdbc.queryForObject("select 'select 1' as s").get("s"));
		assertHistoryOfAccountOne(jdbc);
	}

	@Test
	void db2PagesWithRowNumberAndBuildsItsHistorySql() {
		JdbcTemplate jdbc = accounts(new ProductDataSource("DB2/LINUXX8664", "DB2"));
		assertTrue(jdbc.isDb2());
		assertEquals(List.of(41, 42, 43, 44, 45), ids(jdbc.queryForPage(ALL, Account.class, page(3, 20)).getDatalist()));
		// The DB2 history SQL aliases the table as x and builds hisid from random hex.
		assertEquals("insert into t_a_his select x.*,  CONCAT(hex(RAND()), hex(RAND())) as hisid,"
				+ " CURRENT TIMESTAMP as histime from t_a x where id=:id", jdbc.getHisSql("update t_a set x=1 where id=:id"));
	}

	@Test
	void unknownProductIsMssqlPagesNothingAndReturnsItsConnections() {
		// Plain H2 reports its own product name, which the template treats as the mssql case.
		JdbcConnectionPool h2 = JdbcConnectionPool.create("jdbc:h2:mem:plain;DB_CLOSE_DELAY=-1", "", "");
		JdbcTemplate jdbc = accounts(h2);
		assertTrue(jdbc.isMssql());
		// No connection stays checked out after the setup statements.
		assertEquals(0, h2.getActiveConnections());
		PageDomain<CommonDataDomain> page = jdbc.queryForPage(ALL, page(1, 20));
		assertEquals(45, page.getDatalist().size());
		// The mssql case does not limit rows: page 1 of size 20 returns all 45 rows while still
		// counting 3 pages.
		assertEquals(3, page.getPagecount());
	}
}
