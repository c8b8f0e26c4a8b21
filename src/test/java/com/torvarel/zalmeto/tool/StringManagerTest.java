package com.torvarel.zalmeto.tool;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringManagerTest {

	@Test
	public void chineseNumCountsOnlyChineseCharacters() {
		StringManager manager = new StringManager();
		assertEquals(0, manager.chineseNum("abc123_-"));
		assertEquals(3, manager.chineseNum("a大b白c用"));
		// Chinese punctuation is not counted.
		assertEquals(0, manager.chineseNum("，。～"));
	}

	@Test
	public void strtimeToLongGivesLocalSecondsSinceEpoch() {
		// The expected value is taken in the JVM's default zone, so the test holds in any zone.
		long expected = LocalDateTime.of(2031, 3, 4, 5, 6, 7).atZone(ZoneId.systemDefault()).toEpochSecond();
		assertEquals(expected, new StringManager().strtimeToLong("2031-03-04 05:06:07"));
	}
}
