/*
 * Checks that now returns a Date equal to one created right after it, comparing their millisecond
 * values.
 */
package com.renretec.linkserver.granulation;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class TimestampCreatorTests {

	TimestampCreator creator = new TimestampCreator();

	@Test
	public void testNow() {
		Date actualResult = creator.now();
		Assert.assertEquals(new Date(), actualResult);
	}
}
