/*
 * Indexes each text argument as its own document under the key "texts", with a number starting at
 * 1. It then builds a phrase query from the phrase-mode terms of the phrase argument and prints up
 * to ten hits. Indexing uses index mode wrapped in LoggingAnalyzerWrapper, so the terms of each
 * text are logged. The query uses phrase mode, which keeps only grams. The writer is released
 * before the searcher is acquired, and the manager is closed in finally on every path.
 */
package com.talsatra.lucene.example;

import com.talsatra.lucene.AnalyzerDriver;
import com.talsatra.lucene.Documents;
import com.talsatra.lucene.IndexWriterManager;
import com.talsatra.lucene.LoggingAnalyzerWrapper;
import com.talsatra.lucene.LuceneManager;
import com.talsatra.lucene.ShinglesStandardAnalyzer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

/**
 * Indexes the given texts under one index key, then searches them for a phrase.
 * Usage: Example indexFolder phrase text [text ...]
 */
public class Example {

	public static void main(final String[] args) throws Exception {
		// An index folder, a phrase and at least one text are needed.
		if (args.length < 3) {
			System.err.println("Usage: Example <index folder> <phrase> <text> [<text> ...]");
			System.exit(1);
		}
		// BasicConfigurator sends log4j output to the console, and the INFO level lets the
		// wrapper's term logs through.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);

		AnalyzerDriver phraseDriver = new AnalyzerDriver(new ShinglesStandardAnalyzer(true));
		System.out.println("Phrase tokens:");
		phraseDriver.printTokensWithDetails(args[1], System.out);

		LuceneManager manager = new LuceneManager(args[0], Version.LUCENE_4_10_4,
				new LoggingAnalyzerWrapper(new ShinglesStandardAnalyzer(false), Logger.getLogger(Example.class)), true);
		try {
			manager.initialize("texts");

			IndexWriterManager writerManager = manager.getIndexWriterManager("texts");
			IndexWriter writer = writerManager.acquire();
			try {
				// Texts start at args[2] and are numbered i - 1, so the first text gets 1.
				for (int i = 2; i < args.length; i++) {
					Document doc = Documents.doc(new TextField("text", args[i], Field.Store.YES));
					Documents.addNumericField(doc, "number", i - 1, Field.Store.YES);
					writer.addDocument(doc);
				}
			} finally {
				// Releasing in finally lowers the writer count even if addDocument fails. With
				// true, the last release unlocks the index and makes the writes visible to the
				// search below.
				writerManager.release();
			}

			PhraseQuery query = new PhraseQuery();
			// Each add places its term at the next position, so a match needs the grams in
			// consecutive positions.
			for (String term : phraseDriver.getTerms(args[1])) {
				query.add(new Term("text", term));
			}
			SearcherManager searcherManager = manager.getSearcherManager("texts");
			IndexSearcher searcher = searcherManager.acquire();
			try {
				// The limit of 10 caps scoreDocs, while totalHits counts every match.
				TopDocs hits = searcher.search(query, 10);
				System.out.println("Hits: " + hits.totalHits);
				for (ScoreDoc hit : hits.scoreDocs) {
					Document doc = searcher.doc(hit.doc);
					System.out.println(Documents.selectIntegerFieldValue("number").apply(doc) + ": "
							+ Documents.selectStringFieldValue("text").apply(doc));
				}
			} finally {
				searcherManager.release(searcher);
			}
		} finally {
			manager.close();
		}
	}
}
