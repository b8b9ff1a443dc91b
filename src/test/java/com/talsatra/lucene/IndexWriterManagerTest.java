/*
 * Tests the acquire and release counting of IndexWriterManager, seen through
 * LuceneManager.isIndexLocked. With unlockWhenUnused true, the index stays locked until releases
 * equal acquires. With false, the writer stays open after release until close, and afterwards
 * acquire and release throw.
 */
package com.talsatra.lucene;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.util.Version;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexWriterManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by writerManager; each test must call that helper because closeManager dereferences this
	 * field.
	 */
	private LuceneManager manager;

	private IndexWriterManager writerManager(final boolean unlockWhenUnused) throws IOException {
		manager = new LuceneManager(folder.getRoot().getPath(), Version.LUCENE_4_10_4, new WhitespaceAnalyzer(), unlockWhenUnused);
		return manager.getIndexWriterManager("index");
	}

	@After
	public void closeManager() throws IOException {
		manager.close();
	}

	@Test
	public void lastReleaseUnlocksWhenUnused() throws IOException {
		IndexWriterManager writerManager = writerManager(true);
		// Two acquires and one release leave one holder, so the index is still locked.
		writerManager.acquire();
		writerManager.acquire();
		writerManager.release();
		assertTrue(manager.isIndexLocked("index"));
		writerManager.release();
		assertFalse(manager.isIndexLocked("index"));
	}

	@Test
	public void keepsWriterOpenUntilClose() throws IOException {
		IndexWriterManager writerManager = writerManager(false);
		writerManager.acquire();
		writerManager.release();
		assertTrue(manager.isIndexLocked("index"));
		// Only close frees the index when it is not unlocked on last release.
		writerManager.close();
		assertFalse(manager.isIndexLocked("index"));
		assertThrows(IllegalStateException.class, () -> writerManager.acquire());
		assertThrows(IllegalStateException.class, () -> writerManager.release());
	}
}
