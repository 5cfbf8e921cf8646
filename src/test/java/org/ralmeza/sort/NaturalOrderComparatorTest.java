/*
 * Checks the shared NaturalOrderComparator. Digit runs compare by value, equal values fall through
 * to later characters and then to leading zeros, and shorter strings sort first. Each pair is
 * tested in both orders to show that the comparison is antisymmetric.
 */
package org.ralmeza.sort;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NaturalOrderComparatorTest {
	private final NaturalOrderComparator comparator = NaturalOrderComparator.getInstance();

	private void assertBefore(final String first, final String second) {
		assertTrue(first + " before " + second, comparator.compare(first, second) < 0);
		assertTrue(second + " after " + first, comparator.compare(second, first) > 0);
	}

	@Test
	public void numbersCompareByValue() {
		assertBefore("a2", "a10");
		assertBefore("a10", "a20");
		assertBefore("id12345678901234567", "id12345678901234568");
	}

	@Test
	public void equalNumbersGoOnToTheNextCharacter() {
		assertBefore("a07b", "a7c");
		assertBefore("a7", "a07");
	}

	@Test
	public void shorterFirstAndWideCharactersBeforeNarrow() {
		assertBefore("ab", "abc");
		// U+4E00 has a higher code point than z, yet it sorts first.
		assertBefore("a\u4e00", "az");
	}
}
