/*
 * Orders MediaContent entries by Name using case-sensitive String.compareTo.
 */
package com.wellarel.util;

import java.util.Comparator;

class NameComparator implements Comparator<MediaContent> {
	public int compare(MediaContent o1, MediaContent o2) {
		return o1.Name.compareTo(o2.Name);
	}
}
