/*
 * Test helper that fails through JUnit's Assert when any element of the expected collection is
 * absent from the actual one.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

public class CollectionComparator {

	private Collection expected;
	private Collection actual;

	public CollectionComparator(Collection expected, Collection actual) {
		this.expected = expected;
		this.actual = actual;
	}

	/**
	 * Membership uses actual.contains, so extra elements in actual and differing counts of
	 * duplicates do not fail; every missing element is gathered first, and one failure message
	 * lists them all.
	 */
	public void checkAreEqual() {
		final List missingElements = new LinkedList();
		for (Object each : expected) {
			if (!actual.contains(each)) {
				missingElements.add(each);
			}
		}
		if (!missingElements.isEmpty()) {
			Assert.fail("Missing elements: " + missingElements);
		}
	}

}
