/*
 * Stand-in for the platform library's JdbcTemplate (com.uangel.platform), which no registry
 * serves: plain JDBC over a DataSource, every SQLException rethrown as DataAccessException.
 */
package com.uangel.platform.jdbc;

import com.uangel.platform.jdbc.exception.DataAccessException;
import com.uangel.platform.jdbc.exception.EmptyResultDataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class JdbcTemplate {
	private DataSource dataSource;

	public JdbcTemplate(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> query(String sql, List<Object> params, RowMapper rowMapper) {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			ResultSet rs = prepare(conn, sql, params).executeQuery();
			List<T> rows = new ArrayList<T>();
			while (rs.next()) {
				rows.add((T) rowMapper.mapRow(rs, rows.size()));
			}
			return rows;
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		} finally {
			close(conn);
		}
	}

	public Object queryForObject(String sql, List<Object> params, RowMapper rowMapper) {
		List<Object> rows = query(sql, params, rowMapper);
		if (rows.isEmpty()) {
			throw new EmptyResultDataAccessException("No row for [" + sql + "]");
		}
		return rows.get(0);
	}

	public int update(String sql, List<Object> params) {
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			return prepare(conn, sql, params).executeUpdate();
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		} finally {
			close(conn);
		}
	}

	public void execute(String sql) {
		update(sql, new ArrayList<Object>());
	}

	private PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	private void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}
}
