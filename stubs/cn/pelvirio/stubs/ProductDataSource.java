/*
 * Test stand-in for an Oracle, SQL Server or DB2 server, which cannot run here: a DataSource
 * that hands every call to an H2 in-memory database in the given compatibility mode, and answers
 * DatabaseMetaData.getDatabaseProductName() with the product name it is given.
 */
package cn.pelvirio.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.jdbc.datasource.DelegatingDataSource;

public class ProductDataSource extends DelegatingDataSource {
	private final String productName;

	public ProductDataSource(String productName, String h2Mode) {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:" + h2Mode + ";MODE=" + h2Mode + ";DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		setTargetDataSource(h2);
		this.productName = productName;
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection connection = super.getConnection();
		DatabaseMetaData metaData = connection.getMetaData();
		DatabaseMetaData named = wrap(DatabaseMetaData.class, metaData, "getDatabaseProductName", productName);
		return wrap(Connection.class, connection, "getMetaData", named);
	}

	/**
	 * A proxy of target that answers the one method with the given value and hands on every other call.
	 */
	private static <T> T wrap(Class<T> type, T target, String method, Object answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			if (m.getName().equals(method) && m.getParameterCount() == 0) {
				return answer;
			}
			try {
				return m.invoke(target, args);
			} catch (InvocationTargetException ex) {
				throw ex.getCause();
			}
		}));
	}
}
