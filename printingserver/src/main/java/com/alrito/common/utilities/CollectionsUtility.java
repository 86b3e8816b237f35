/*
 * List helpers that accept null input or return a list the caller can resize.
 */
package com.alrito.common.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionsUtility {

	public static <T> T getFirst(List<T> list) {
		// A null first element and an empty list both give null.
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public static <T> List<T> asList(T[] array) {
		return new ArrayList<>(Arrays.asList(array));
	}
}
