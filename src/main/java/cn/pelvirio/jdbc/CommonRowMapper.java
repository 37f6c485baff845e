package cn.pelvirio.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

import cn.pelvirio.common.domain.CommonDataDomain;

/**
 * Maps every column of a row to a CommonDataDomain, keyed by the column label in lower case.
 */
public class CommonRowMapper implements RowMapper<CommonDataDomain> {
	@Override
	public CommonDataDomain mapRow(ResultSet rs, int rowNum) throws SQLException {
		CommonDataDomain row = new CommonDataDomain();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			row.put(JdbcUtils.lookupColumnName(md, i).toLowerCase(), JdbcUtils.getResultSetValue(rs, i));
		}
		return row;
	}
}
