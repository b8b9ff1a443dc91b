/*
 * Tests the per-key index lifecycle of LuceneManager in a temporary folder: initialise, write
 * through IndexWriterManager, count documents through SearcherManager, refresh, drop and close.
 * The helpers acquire and release on each call, so every count shows the index as a search sees it
 * after the latest release.
 */
package com.talsatra.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LuceneManager newManager(final boolean unlockWhenUnused) {
		return new LuceneManager(folder.getRoot().getPath(), Version.LUCENE_4_10_4, new WhitespaceAnalyzer(), unlockWhenUnused);
	}

	private static void addDocument(final LuceneManager manager, final String key) throws IOException {
		IndexWriterManager writerManager = manager.getIndexWriterManager(key);
		// Each call adds a document with the same id and nothing removes the earlier one, so each
		// call adds one to the count.
		writerManager.acquire().addDocument(Documents.doc(new StringField("id", "1", Store.YES)));
		writerManager.release();
	}

	/**
	 * The searcher is released in finally so it is returned even if reading the count throws.
	 */
	private static int numDocs(final LuceneManager manager, final String key) throws IOException {
		SearcherManager searcherManager = manager.getSearcherManager(key);
		IndexSearcher searcher = searcherManager.acquire();
		try {
			return searcher.getIndexReader().numDocs();
		} finally {
			searcherManager.release(searcher);
		}
	}

	@Test
	public void searchesSeeReleasedWrites() throws IOException {
		LuceneManager manager = newManager(true);
		// Initialising first lets a search run before any write, giving a count of 0.
		manager.initialize("a");
		assertEquals(0, numDocs(manager, "a"));
		addDocument(manager, "a");
		addDocument(manager, "a");
		// With true, each release made its document visible to the next search, so two calls give
		// 2.
		assertEquals(2, numDocs(manager, "a"));
		manager.close();
	}

	@Test
	public void maybeRefreshShowsCommitsOfAnOpenWriter() throws IOException {
		// With false the writer stays open after release, so the added document is not yet
		// visible.
		LuceneManager manager = newManager(false);
		manager.initialize("a");
		addDocument(manager, "a");
		IndexWriter writer = manager.getIndexWriterManager("a").acquire();
		writer.commit();
		// Committing alone does not change what the searcher sees; the count stays 0 until the
		// refresh below.
		assertEquals(0, numDocs(manager, "a"));
		manager.maybeRefreshSearcherManager("a");
		assertEquals(1, numDocs(manager, "a"));
		manager.close();
	}

	@Test
	public void dropIndexEmptiesCachedAndUncachedIndexes() throws IOException {
		LuceneManager manager = newManager(true);
		addDocument(manager, "a");
		addDocument(manager, "b");
		// Index a has already been opened through this manager when it is dropped.
		manager.dropIndex("a");
		assertEquals(0, numDocs(manager, "a"));
		manager.close();

		// A new manager has not opened b before dropping it, which covers the uncached path.
		manager = newManager(true);
		manager.dropIndex("b");
		assertEquals(0, numDocs(manager, "b"));
		manager.close();
	}

	@Test
	public void throwsAfterClose() throws IOException {
		LuceneManager manager = newManager(true);
		manager.initialize("a");
		manager.close();
		// After close, every entry point throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> manager.initialize("a"));
		assertThrows(IllegalStateException.class, () -> manager.getIndexWriterManager("a"));
		assertThrows(IllegalStateException.class, () -> manager.getSearcherManager("a"));
		assertThrows(IllegalStateException.class, () -> manager.maybeRefreshSearcherManager("a"));
		assertThrows(IllegalStateException.class, () -> manager.dropIndex("a"));
	}
}
