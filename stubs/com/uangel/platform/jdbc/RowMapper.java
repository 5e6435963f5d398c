/*
 * Stand-in for the platform library's RowMapper (com.uangel.platform), which no registry serves.
 */
package com.uangel.platform.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowMapper {
	Object mapRow(ResultSet rs, int rowNum) throws SQLException;
}
