package com.talsatra.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class AnalyzerDriverTest {

	private final AnalyzerDriver driver = new AnalyzerDriver(new ShinglesStandardAnalyzer(false));

	private static String print(final AnalyzerDriver driver, final String text, final int mode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true);
		if (mode == 0)
			driver.printTerms(text, ps);
		else if (mode == 1)
			driver.printTokens(text, ps);
		else
			driver.printTokensWithDetails(text, ps);
		return out.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	public void analyzesAndPrintsTermsAndTokens() {
		assertEquals(Arrays.asList("king", "king_of", "of_england", "england"), driver.getTerms("King of England"));
		assertEquals(4, driver.getTokens("King of England").size());
		assertEquals("[king]\n[king_of]\n[of_england]\n[england]\n", print(driver, "King of England", 0));
		// king_of has increment 0 and stays on the line of king
		assertEquals("1: [king] [king_of] \n2: [of_england] \n3: [england] \n", print(driver, "King of England", 1));
		assertEquals("1: [the_king:0->8:gram] \n2: [king_of:4->11:gram] \n",
				print(new AnalyzerDriver(new ShinglesStandardAnalyzer(true)), "the king of", 2));
	}

	@Test
	public void emptyTextGivesNothingAndNullTextThrows() {
		assertTrue(driver.getTerms("").isEmpty());
		assertEquals("\n", print(driver, "", 1));
		assertThrows(NullPointerException.class, () -> driver.getTerms(null));
		assertThrows(NullPointerException.class, () -> driver.getTokens(null));
	}
}
