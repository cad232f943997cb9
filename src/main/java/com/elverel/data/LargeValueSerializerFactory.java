/*
 * Turns an Oracle geometry Struct into WKB bytes in two stages. toWKB first collects parts, each a
 * list of coordinate rings, either from SDO_POINT or from the SDO_ELEM_INFO triplets over
 * SDO_ORDINATES. It then writes them into one byte array through writeHeader and writePart.
 * newInstance wraps that array in an InputStreamSerializerAdapter, so it is served in chunks like
 * any other large value.
 */
package com.elverel.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes the serializer of an Oracle MDSYS.SDO_GEOMETRY value as Oracle's driver returns it from
 * getObject: a Struct of SDO_GTYPE, SDO_SRID, SDO_POINT (a Struct of X, Y, Z), SDO_ELEM_INFO and
 * SDO_ORDINATES (Arrays of numbers). The geometry is served as WKB, big-endian, with a Z
 * coordinate flagged by 0x80000000 as PostGIS and H2 flag it, so that it reaches the caller as a
 * WKB column does. Points, lines and polygons made of straight segments, and their multi forms,
 * in 2 and 3 dimensions, are encoded.
 */
public class LargeValueSerializerFactory {
	private static final int WKB_POINT = 1;
	private static final int WKB_POLYGON = 3;

	public static LargeValueSerializer newInstance(Object value) throws SQLException, IOException {
		return new InputStreamSerializerAdapter(new ByteArrayInputStream(toWKB((Struct) value)), false);
	}

	static byte[] toWKB(Struct geometry) throws SQLException, IOException {
		Object[] attributes = geometry.getAttributes();
		int gtype = ((Number) attributes[0]).intValue();
		// The thousands digit gives the dimension count: 2003 has 2 and 3001 has 3.
		int dims = gtype / 1000;
		// SDO_GTYPE's last two digits: 1 point, 2 line, 3 polygon, 5 to 7 their multi forms.
		int kind = gtype % 100;
		// Kinds 0 and 4, and anything above 7, are rejected before any element is read.
		if (kind == 0 || kind == 4 || kind > 7) {
			throw new SQLException("Unsupported SDO_GEOMETRY type: SDO_GTYPE " + gtype);
		}
		// Each part is a point, a line or a polygon, held as the coordinates of its rings.
		List<List<double[]>> parts = new ArrayList<>();
		if (attributes[3] == null) {
			// With no SDO_ELEM_INFO the geometry is the single point in SDO_POINT. Only its first
			// dims attributes are read, so a 2D point leaves Z out.
			parts.add(List.of(numbers(((Struct) attributes[2]).getAttributes(), dims)));
		} else {
			double[] info = numbers((Object[]) ((Array) attributes[3]).getArray(), -1);
			double[] ordinates = numbers((Object[]) ((Array) attributes[4]).getArray(), -1);
			// SDO_ELEM_INFO holds triplets: the element's first ordinate (from 1), its type and
			// its interpretation.
			for (int e = 0; e < info.length; e += 3) {
				int etype = (int) info[e + 1];
				int interpretation = (int) info[e + 2];
				// An element runs up to the next element's first ordinate, or to the end for the
				// last one. With info {1,1003,1, 11,2003,1} over 20 ordinates, the outer ring is
				// ordinates 0 to 9 and the hole is 10 to 19.
				double[] coordinates = Arrays.copyOfRange(ordinates, (int) info[e] - 1,
						e + 3 < info.length ? (int) info[e + 3] - 1 : ordinates.length);
				if (etype == 1) {
					// a point, or a cluster of points
					for (int p = 0; p < coordinates.length; p += dims) {
						// Each dims-sized slice becomes its own part, so a cluster of points gives
						// one part per point.
						parts.add(List.of(Arrays.copyOfRange(coordinates, p, p + dims)));
					}
				} else if ((etype == 2 || etype == 1003) && interpretation == 1) {
					// a line, or the exterior ring of a polygon
					parts.add(new ArrayList<>(List.of(coordinates)));
				} else if (etype == 2003 && interpretation == 1 && !parts.isEmpty()) {
					// a hole in the polygon before it
					parts.get(parts.size() - 1).add(coordinates);
				} else {
					// Any other combination, such as interpretation 2 on a line, ends here with
					// both numbers in the message.
					throw new SQLException("Unsupported SDO_GEOMETRY element: SDO_ETYPE " + etype
							+ ", SDO_INTERPRETATION " + interpretation);
				}
			}
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A multi kind writes one header and the part count, then each part as a full geometry
		// with its own header of single kind 1 to 3.
		if (kind > 4) {
			// WKB's multi types are 4 to 6
			writeHeader(out, kind - 1, dims);
			out.writeInt(parts.size());
			for (List<double[]> part : parts) {
				writePart(out, kind - 4, dims, part);
			}
		} else {
			// A single kind is written from the first part. The test polygon 2003 gives 1 + 4 + 4
			// + 2 × (4 + 5 × 16) = 177 bytes.
			writePart(out, kind, dims, parts.get(0));
		}
		return bytes.toByteArray();
	}

	private static void writeHeader(DataOutputStream out, int type, int dims) throws IOException {
		out.writeByte(0); // big-endian
		// Setting the top bit marks a 3D geometry, so a 3D point's type is written as 0x80000001.
		out.writeInt(dims == 3 ? type | 0x80000000 : type);
	}

	private static void writePart(DataOutputStream out, int type, int dims, List<double[]> rings)
			throws IOException {
		writeHeader(out, type, dims);
		// Only a polygon states its ring count. A line is one ring, and a point is one ring with
		// no count.
		if (type == WKB_POLYGON) {
			out.writeInt(rings.size());
		}
		for (double[] ring : rings) {
			if (type != WKB_POINT) {
				// This is the point count, not the ordinate count: 10 ordinates in 2D give 5.
				out.writeInt(ring.length / dims);
			}
			for (double coordinate : ring) {
				out.writeDouble(coordinate);
			}
		}
	}

	/** The first count numbers of values, or all of them when count is -1. */
	private static double[] numbers(Object[] values, int count) {
		double[] numbers = new double[count < 0 ? values.length : count];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = ((Number) values[i]).doubleValue();
		}
		return numbers;
	}
}
