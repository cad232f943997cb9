/*
 * Maps a JDBC column to the form its values take in a block. The JDBC type code chooses the case,
 * and the lowercased type name refines it for spatial, GeoJSON and zoned time columns that drivers
 * report under generic codes. UNKNOWN is left for the caller to handle.
 */
package com.elverel.data;

import java.sql.Types;
import java.util.Locale;

/**
 * How the values of a column are written into a block.
 */
public enum ProtobufType {
	BOOL, LONG, DOUBLE, STRING, CHAR, TIMESTAMP, TIMESTAMP_TZ, DATE, TIME, TIME_TZ, DECIMAL,
	ORACLE_SPATIAL, WKB, SQLSERVER_SPATIAL, GEOJSON, UNKNOWN;

	// The JDBC codes of SQL Server's geometry and geography in its driver.
	private static final int SQLSERVER_GEOMETRY = -157;
	private static final int SQLSERVER_GEOGRAPHY = -158;

	/**
	 * The type of a column, from its JDBC type and, for spatial columns and (with
	 * bindTimestampTZFromTypename) times with a time zone, its type name. UNKNOWN when none fits.
	 */
	public static ProtobufType fromSQLType(int jdbcType, String typeName, int precision,
			boolean bindTimestampTZFromTypename) {
		// A null name becomes empty, so no name test matches it. Lowercasing with Locale.ROOT
		// keeps the matches the same under any default locale.
		String name = typeName == null ? "" : typeName.toLowerCase(Locale.ROOT);
		boolean spatial = name.equals("geometry") || name.equals("geography");
		// A text column named geometry or geography counts as GeoJSON too, so a CHAR named
		// geometry gives GEOJSON.
		boolean geojson = spatial || name.equals("geojson");
		// Without the flag, type names never make a time zoned. TIMESTAMP named timestamptz stays
		// TIMESTAMP; with the flag it becomes TIMESTAMP_TZ, and so does datetimeoffset, through
		// "offset".
		boolean zoned = bindTimestampTZFromTypename
				&& (name.contains("tz") || name.contains("time zone") || name.contains("offset"));
		switch (jdbcType) {
		case Types.BOOLEAN:
			return BOOL;
		case Types.BIT:
			// a BIT of more than one bit is no boolean
			return precision <= 1 ? BOOL : STRING;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return LONG;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return DOUBLE;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return DECIMAL;
		case Types.CHAR:
		case Types.NCHAR:
			return geojson ? GEOJSON : CHAR;
		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return geojson ? GEOJSON : STRING;
		case Types.DATE:
			return DATE;
		case Types.TIME:
			return zoned ? TIME_TZ : TIME;
		case Types.TIME_WITH_TIMEZONE:
			return TIME_TZ;
		case Types.TIMESTAMP:
			return zoned ? TIMESTAMP_TZ : TIMESTAMP;
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return TIMESTAMP_TZ;
		// The name test uses endsWith, so a schema prefix such as MDSYS. is allowed; any other
		// STRUCT is UNKNOWN.
		case Types.STRUCT:
			// Oracle's MDSYS.SDO_GEOMETRY
			return name.endsWith("sdo_geometry") ? ORACLE_SPATIAL : UNKNOWN;
		case SQLSERVER_GEOMETRY:
		case SQLSERVER_GEOGRAPHY:
			return SQLSERVER_SPATIAL;
		// Binary and OTHER columns count as spatial only by their name, and other binary data
		// stays UNKNOWN.
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
		case Types.OTHER:
			// PostGIS and H2 geometries
			return spatial ? WKB : UNKNOWN;
		default:
			return UNKNOWN;
		}
	}
}
