/*
 * Builds one document through the Documents helpers and writes it to a fresh index in a temporary
 * folder through LuceneManager. It then reads the stored copy back through a searcher and checks
 * each selector on it. The writer is released before the searcher is acquired; that order is what
 * makes the added document visible to the search.
 */
package com.talsatra.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void buildsDocumentsAndReadsStoredValuesBack() throws Exception {
		// The list and the extra field are both added, so the id field holds two values, "first"
		// then "second".
		Document doc = Documents.doc(Collections.singletonList(new StringField("id", "first", Store.YES)),
				new StringField("id", "second", Store.YES));
		Documents.addFields(doc, new StringField("name", "Ann", Store.YES));
		Documents.addNumericField(doc, "long", 12345678901L, Store.YES);
		Documents.addNumericField(doc, "int", 42, Store.YES);
		Documents.addMultiValuedField(doc, "tag", Arrays.asList("x", "y"), "_null_", Store.YES, Fields.Analyzed.NO);

		// With true, as IndexWriterManagerTest shows, the last release unlocks the index.
		LuceneManager manager = new LuceneManager(folder.getRoot().getPath(), Version.LUCENE_4_10_4, new WhitespaceAnalyzer(), true);
		try {
			IndexWriterManager writerManager = manager.getIndexWriterManager("docs");
			IndexWriter writer = writerManager.acquire();
			writer.addDocument(doc);
			writerManager.release();

			SearcherManager searcherManager = manager.getSearcherManager("docs");
			IndexSearcher searcher = searcherManager.acquire();
			// Document 0 is the only document in the new index.
			Document stored = searcher.doc(0);
			searcherManager.release(searcher);

			// When a field has several values, the single-value selector gives the first one.
			assertEquals("first", Documents.selectStringFieldValue("id").apply(stored));
			assertEquals(Arrays.asList("first", "second"), Documents.selectStringFieldValues("id").apply(stored));
			assertEquals("Ann", Fields.selectStringValue().apply(stored.getField("name")));
			assertEquals(Long.valueOf(12345678901L), Documents.selectLongFieldValue("long").apply(stored));
			assertEquals(Integer.valueOf(42), Documents.selectIntegerFieldValue("int").apply(stored));
			assertEquals(42, Fields.selectNumericValue().apply(stored.getField("int")));
			// Each list element is stored as its own value of the same field. The placeholder is
			// not used because the list is non-empty.
			assertEquals(Arrays.asList("x", "y"), Documents.selectStringFieldValues("tag").apply(stored));
			// A missing field gives an empty list rather than null.
			assertTrue(Documents.selectStringFieldValues("missing").apply(stored).isEmpty());
		} finally {
			// Closing in finally releases the index even when an assertion fails.
			manager.close();
		}
	}
}
