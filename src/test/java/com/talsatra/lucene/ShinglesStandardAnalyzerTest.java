/*
 * Shows the two modes of ShinglesStandardAnalyzer on "The KING of England". Index mode gives
 * lowercased words and two-word grams but drops the single stop words "the" and "of". Phrase mode
 * gives only grams. A third test shows that words longer than the maximum token length are split.
 */
package com.talsatra.lucene;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ShinglesStandardAnalyzerTest {

	private static final String TEXT = "The KING of England";

	@Test
	public void indexModeKeepsGramsAndNonStopWords() {
		assertEquals(Arrays.asList("the_king", "king", "king_of", "of_england", "england"),
				new AnalyzerDriver(new ShinglesStandardAnalyzer(false)).getTerms(TEXT));
	}

	@Test
	public void phraseModeKeepsOnlyGramsWithStopWords() {
		assertEquals(Arrays.asList("the_king", "king_of", "of_england"),
				new AnalyzerDriver(new ShinglesStandardAnalyzer(true)).getTerms(TEXT));
	}

	@Test
	public void cutsTokensAtMaxTokenLength() {
		// With a maximum length of 5, "lengthy" is split into "lengt" and "hy".
		assertEquals(Arrays.asList("short", "lengt", "hy", "words"),
				new AnalyzerDriver(new ShinglesStandardAnalyzer(false, 5)).getTerms("short lengthy words"));
	}
}
