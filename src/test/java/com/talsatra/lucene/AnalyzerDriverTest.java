/*
 * Tests AnalyzerDriver on ShinglesStandardAnalyzer output. The first test turns the text into a
 * term list, a token list and three printed forms: one bracketed term per line, tokens grouped by
 * position, and tokens with offsets and type. The second test covers empty text and null text.
 */
package com.talsatra.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;

public class AnalyzerDriverTest {

	private final AnalyzerDriver driver = new AnalyzerDriver(new ShinglesStandardAnalyzer(false));

	private static String print(final Consumer<PrintStream> printer) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		printer.accept(new PrintStream(out, true));
		// Turns platform line separators into "\n" so the expected strings hold on any OS.
		return out.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	public void analyzesAndPrintsTermsAndTokens() {
		assertEquals(Arrays.asList("king", "king_of", "of_england", "england"), driver.getTerms("King of England"));
		assertEquals(4, driver.getTokens("King of England").size());
		assertEquals("[king]\n[king_of]\n[of_england]\n[england]\n", print(ps -> driver.printTerms("King of England", ps)));
		// king_of has increment 0 and stays on the line of king
		assertEquals("1: [king] [king_of] \n2: [of_england] \n3: [england] \n", print(ps -> driver.printTokens("King of England", ps)));
		// In phrase mode (true) only grams are kept. Each detail reads term:start->end:type, so
		// the_king covers characters 0 to 8 of "the king of".
		assertEquals("1: [the_king:0->8:gram] \n2: [king_of:4->11:gram] \n",
				print(ps -> new AnalyzerDriver(new ShinglesStandardAnalyzer(true)).printTokensWithDetails("the king of", ps)));
	}

	@Test
	public void emptyTextGivesNothingAndNullTextThrows() {
		assertTrue(driver.getTerms("").isEmpty());
		// Empty text yields no tokens but still prints one closing newline.
		assertEquals("\n", print(ps -> driver.printTokens("", ps)));
		assertThrows(NullPointerException.class, () -> driver.getTerms(null));
		assertThrows(NullPointerException.class, () -> driver.getTokens(null));
	}
}
