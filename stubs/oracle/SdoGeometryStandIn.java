package oracle;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Struct;

/**
 * Stand-in for Oracle's JDBC driver, which can't be had here (a test stand-in, not the driver):
 * builds the java.sql.Struct and java.sql.Array that the driver returns from getObject for an
 * MDSYS.SDO_GEOMETRY value, numbers as BigDecimal. They answer only getSQLTypeName,
 * getAttributes and getArray.
 */
public final class SdoGeometryStandIn {
	private SdoGeometryStandIn() {
	}

	/** An SDO_GEOMETRY; point, elemInfo and ordinates may each be null. */
	public static Struct geometry(int gtype, Struct point, double[] elemInfo, double[] ordinates) {
		// SDO_SRID is always null here, whereas the driver returns the stored SRID.
		return struct("MDSYS.SDO_GEOMETRY", BigDecimal.valueOf(gtype), null, point,
				elemInfo == null ? null : array(elemInfo), ordinates == null ? null : array(ordinates));
	}

	/** An SDO_POINT_TYPE; z may be null. */
	public static Struct point(double x, double y, Double z) {
		return struct("MDSYS.SDO_POINT_TYPE", BigDecimal.valueOf(x), BigDecimal.valueOf(y),
				z == null ? null : BigDecimal.valueOf(z));
	}

	private static Struct struct(String typeName, Object... attributes) {
		return (Struct) Proxy.newProxyInstance(Struct.class.getClassLoader(), new Class<?>[] {Struct.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getSQLTypeName":
						return typeName;
					case "getAttributes":
						return attributes.clone();
					default:
						// A proxy sends toString, equals and hashCode through this handler too, so
						// they throw here, unlike on driver objects.
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static Array array(double[] numbers) {
		BigDecimal[] values = new BigDecimal[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			values[i] = BigDecimal.valueOf(numbers[i]);
		}
		return (Array) Proxy.newProxyInstance(Array.class.getClassLoader(), new Class<?>[] {Array.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getArray") && args == null) {
						return values.clone();
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
