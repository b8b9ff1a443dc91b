/*
 * Checks that TermCollector keeps only the first maxTerms terms while counting all of them. It
 * also checks that its state starts over when the stream is reset on new input.
 */
package com.talsatra.lucene;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.junit.Test;

public class TermCollectorTest {

	/**
	 * Runs the full TokenStream cycle: reset, incrementToken until false, end, close. The close is
	 * needed before setReader can give the tokenizer new input.
	 */
	private static void consume(final TermCollector collector) throws IOException {
		collector.reset();
		while (collector.incrementToken()) {
		}
		collector.end();
		collector.close();
	}

	@Test
	public void keepsAtMostMaxTermsCountsAllAndStartsAgainOnReset() throws IOException {
		Tokenizer tokenizer = new WhitespaceTokenizer(new StringReader("a b c d"));
		TermCollector collector = new TermCollector(tokenizer, 2);
		consume(collector);
		assertEquals(Arrays.asList("a", "b"), collector.getTerms());
		// Four tokens were seen but only two were kept.
		assertEquals(4, collector.getTotalNumTerms());

		tokenizer.setReader(new StringReader("x"));
		consume(collector);
		assertEquals(Arrays.asList("x"), collector.getTerms());
		// The count covers only the second run, so reset cleared both the list and the total.
		assertEquals(1, collector.getTotalNumTerms());
	}
}
