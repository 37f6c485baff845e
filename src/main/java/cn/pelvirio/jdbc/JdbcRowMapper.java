package cn.pelvirio.jdbc;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

/**
 * Maps each column to the property of the same name, underscores and case ignored.
 */
public class JdbcRowMapper<T> extends BeanPropertyRowMapper<T> {
	@SuppressWarnings("unchecked")
	public JdbcRowMapper(Class<?> mappedClass) {
		super((Class<T>) mappedClass);
	}
}
