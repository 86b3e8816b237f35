/*
 * Equality and emptiness tests that accept null. Emptiness covers blank text and empty
 * collections, maps and arrays, and is used to pick the first value that holds something.
 */
package com.alrito.common.utilities;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class ObjectChecker {

	public static boolean areEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean areNotEqual(Object a, Object b) {
		return !areEqual(a, b);
	}

	/**
	 * True for null, an empty or blank string, an empty collection, map or array.
	 */
	public static boolean isEmptyOrNull(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence s) {
			return s.toString().isBlank();
		}
		if (o instanceof Collection<?> c) {
			return c.isEmpty();
		}
		if (o instanceof Map<?, ?> m) {
			return m.isEmpty();
		}
		// Any other object, such as a number or a non-empty array, counts as present.
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static String toStringOrEmpty(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * Example: (null, " ", "x") returns "x"; if every argument is empty, the result is null.
	 */
	public static Object getFirstNotEmptyObj(Object... objects) {
		for (Object o : objects) {
			if (!isEmptyOrNull(o)) {
				return o;
			}
		}
		return null;
	}
}
