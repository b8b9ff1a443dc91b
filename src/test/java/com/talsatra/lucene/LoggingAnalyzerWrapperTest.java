/*
 * Tests that LoggingAnalyzerWrapper logs each analysis at INFO as the total term count followed by
 * the terms. When there are more terms than maxTerms, the list is cut and ends with "...". Nothing
 * is logged when the logger is set above INFO.
 */
package com.talsatra.lucene;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

public class LoggingAnalyzerWrapperTest {

	private final Logger logger = Logger.getLogger(LoggingAnalyzerWrapperTest.class);
	private final StringWriter log = new StringWriter();

	@Before
	public void captureLog() {
		// Logger.getLogger returns the same logger in every test, so old appenders are removed
		// first to avoid duplicate output.
		logger.removeAllAppenders();
		logger.setAdditivity(false);
		logger.addAppender(new WriterAppender(new PatternLayout("%p %m|"), log));
	}

	private void analyze(final int maxTerms, final String text) {
		new AnalyzerDriver(new LoggingAnalyzerWrapper(new ShinglesStandardAnalyzer(false), logger, maxTerms)).getTerms(text);
	}

	@Test
	public void logsTermsAtInfoAndMarksCutLists() {
		logger.setLevel(Level.INFO);
		analyze(32, "King of England");
		analyze(2, "King of England");
		// With maxTerms 2 the count still reads 4, all terms seen, while only two terms are
		// listed.
		assertEquals("INFO Terms (4): [king] [king_of] [of_england] [england]|"
				+ "INFO Terms (4): [king] [king_of] ...|", log.toString());
	}

	@Test
	public void logsNothingAboveInfo() {
		logger.setLevel(Level.WARN);
		analyze(32, "King of England");
		assertEquals("", log.toString());
	}
}
