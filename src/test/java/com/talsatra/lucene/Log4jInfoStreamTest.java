/*
 * Checks that Log4jInfoStream passes Lucene info-stream messages to log4j loggers named
 * org.apache.lucene plus the component. It does this both for a writer managed by LuceneManager
 * and for direct calls. Components such as XYZ are logged on the parent org.apache.lucene logger
 * itself. Each test captures the parent logger's output in a StringWriter and restores the logger
 * settings afterwards.
 */
package com.talsatra.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.util.Version;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Log4jInfoStreamTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Logger parent = Logger.getLogger("org.apache.lucene");
	private final Logger iw = Logger.getLogger("org.apache.lucene.IW");
	private final StringWriter log = new StringWriter();

	@Before
	public void captureLog() {
		// The pattern writes level, logger name and message followed by a bar, so a whole log can
		// be compared as one string.
		parent.addAppender(new WriterAppender(new PatternLayout("%p %c %m|"), log));
		// Turning additivity off keeps messages away from root appenders; restoreLoggers turns it
		// back on.
		parent.setAdditivity(false);
		parent.setLevel(Level.INFO);
	}

	@After
	public void restoreLoggers() {
		parent.removeAllAppenders();
		parent.setAdditivity(true);
		// A null level makes the logger inherit again, so later tests start from the default.
		parent.setLevel(null);
		iw.setLevel(null);
	}

	@Test
	public void managedWritersLogOnComponentLoggers() throws IOException {
		iw.setLevel(Level.DEBUG);
		LuceneManager manager = new LuceneManager(folder.getRoot().getPath(), Version.LUCENE_4_10_4, new WhitespaceAnalyzer(), true);
		IndexWriterManager writerManager = manager.getIndexWriterManager("a");
		// Drops output written while the manager was set up, so only acquire, release and close
		// are checked.
		log.getBuffer().setLength(0);
		writerManager.acquire();
		writerManager.release();
		manager.close();
		assertTrue(log.toString(), log.toString().startsWith("DEBUG org.apache.lucene.IW "));
	}

	@Test
	public void unknownComponentsFallBackToTheParentLogger() {
		Log4jInfoStream stream = Log4jInfoStream.INSTANCE;
		iw.setLevel(Level.DEBUG);
		assertTrue(stream.isEnabled("IW"));
		// XYZ is disabled while the parent is at INFO, so the "hidden" message never reaches the
		// log.
		assertFalse(stream.isEnabled("XYZ"));
		stream.message("XYZ", "hidden");
		parent.setLevel(Level.DEBUG);
		// Swapping the levels shows that IW follows its own logger and XYZ follows the parent
		// logger.
		iw.setLevel(Level.INFO);
		assertFalse(stream.isEnabled("IW"));
		assertTrue(stream.isEnabled("XYZ"));
		stream.message("XYZ", "shown");
		// The message is logged under the parent logger with the component and a colon in front.
		assertEquals("DEBUG org.apache.lucene XYZ: shown|", log.toString());
	}
}
