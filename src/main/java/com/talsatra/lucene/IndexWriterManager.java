package com.talsatra.lucene;

import java.io.Closeable;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

/**
 * Class to manage opening and closing IndexWriter instances according to the needs of the user.
 * It can be configured to keep the IndexWriter open until this {@link #close()} method is called,
 * or keep it open only when a user is making its data modifications.
 * 
 * When <code>unlockSearchIndexWhenUnused</code> is <code>true</code>, the IndexWriter is closed
 * as soon as the last user releases it, so it does not hold the lock on the Index while unused.
 * When <code>unlockSearchIndexWhenUnused</code> is <code>false</code>, the IndexWriter is kept
 * open until this class is closed.
 * 
 */
public class IndexWriterManager implements Closeable {
	
	private static final Logger LOG = Logger.getLogger(IndexWriterManager.class);
	
	private final Directory dir;
	private final String canonicalIndexDirPath;
	private final Version luceneVersion;
	private final Analyzer luceneAnalyzer;
	private final boolean unlockSearchIndexWhenUnused;
	
	// internal state
	private int referenceCount;
	private IndexWriter indexWriter;
	private boolean isClosed;
	
	/**
	 * Creates a new IndexWriterManager instance that will manage opening and closing of the internal IndexWriter.
	 * @param dir the directory that the IndexWriter's Index lives in
	 * @param luceneVersion the version of the Lucene API that the IndexWriter should use
	 * @param luceneAnalyzer the Analyzer that the IndexWriter should use when indexing
	 * @param unlockSearchIndexWhenUnused whether or not the writer should be closed after
	 * 			the initial open and usage is done (if true, the writer will be opened on demand
	 * 			and closed again after usage in order to keep it from holding onto a lock
	 * 			on the Index files); if false the IndexWriter will
	 * 			be opened on demand and will be kept open until this class is closed.
	 * @throws IOException
	 */
	IndexWriterManager(final FSDirectory dir, final Version luceneVersion, final Analyzer luceneAnalyzer, final boolean unlockSearchIndexWhenUnused) throws IOException {
		this.dir = dir;
		// Resolved once so every log line names the same real path regardless of how dir was
		// specified.
		this.canonicalIndexDirPath = dir.getDirectory().getCanonicalPath();
		this.luceneVersion = luceneVersion;
		this.luceneAnalyzer = luceneAnalyzer;
		this.unlockSearchIndexWhenUnused = unlockSearchIndexWhenUnused;

		// initial state
		referenceCount = 0;
		isClosed = false;
	}

	public boolean isUnlockSearchIndexWhenUnused() {
		return unlockSearchIndexWhenUnused;
	}

	/**
	 * Returns the underlying IndexWriter.  If it was previously closed, this will open it.
	 * Each call to {@link #acquire()} increments the reference count and, thus, should have
	 * a corresponding {@link #release()} call to undo it.
	 * 
	 * If the caller knows it is the one and only user and, therefore, wants to close the writer when they are done then
	 * they can simply use {@link #close()}.
	 * 
	 * @throws CorruptIndexException
	 * @throws LockObtainFailedException
	 * @throws IOException
	 */
	public synchronized IndexWriter acquire() throws CorruptIndexException, LockObtainFailedException, IOException {
		checkNotClosed();
		// The writer is opened lazily and reused; all acquirers share one instance.
		if (indexWriter == null) {
			// no writer; open a new one
			logMessage("Opening IndexWriter at " + canonicalIndexDirPath);
			IndexWriterConfig iwCfg = buildIndexWriterConfig(luceneVersion, luceneAnalyzer);
			// Opening takes the index write lock and can throw LockObtainFailedException if
			// another writer holds it; the count is only raised after success.
			indexWriter = new IndexWriter(dir, iwCfg);
			LOG.info("Opened IndexWriter at " + canonicalIndexDirPath);
		}
		referenceCount++;
		return indexWriter;
	}

	private static IndexWriterConfig buildIndexWriterConfig(final Version luceneVersion, final Analyzer luceneAnalyzer) {
		IndexWriterConfig iwCfg = new IndexWriterConfig(luceneVersion, luceneAnalyzer);
		// Log4j config hook
		iwCfg.setInfoStream(Log4jInfoStream.INSTANCE);
		return iwCfg;
	}

	/**
	 * To be invoked by a caller who has invoked {@link #acquire()} when it is done manipulating the Index.  If it
	 * is the last user then and the User wants the IndexWriter to be closed when unused, the IndexWriter
	 * will be closed.
	 * 
	 * @throws CorruptIndexException
	 * @throws IOException
	 */
	public synchronized void release() throws CorruptIndexException, IOException {
		checkNotClosed();
		// Extra release() calls never drive the count below zero.
		if (referenceCount > 0) {
			referenceCount--;
		}

		// When the flag is false the writer stays open through count zero and is closed only by
		// close().
		if (unlockSearchIndexWhenUnused && referenceCount == 0 && indexWriter != null) {
			// we are done with the writer; close it
			logMessage("Closing IndexWriter at " + canonicalIndexDirPath);
			indexWriter.close();
			indexWriter = null;
			LOG.info("Closed IndexWriter at " + canonicalIndexDirPath);
		}
	}
	
	/**
	 * Closes the IndexWriter.  Typically called *only* when your code is the one and only User of this IndexWriterManager
	 * and you want to close it when you are done; otherwise, the {@link #release()} method should be invoked instead.
	 * 
	 * @throws CorruptIndexException
	 * @throws IOException
	 */
	@Override
	public synchronized void close() throws CorruptIndexException, IOException {
		// Closes even with outstanding acquirers, who then hold a closed writer; only a warning is
		// logged.
		if (indexWriter != null) {
			// there's still an open IndexWriter; close it
			if (referenceCount > 0) 
				LOG.warn("Close invoked on IndexWriter that's still in use: " + canonicalIndexDirPath);
			logMessage("Closing IndexWriter at " + canonicalIndexDirPath);
			indexWriter.close();
			indexWriter = null;
			LOG.info("Closed IndexWriter at " + canonicalIndexDirPath);
		}
		// Set after the writer close, so if that close throws the manager stays usable; once set,
		// acquire and release throw, while repeated close is harmless.
		isClosed = true;
	}

	private void checkNotClosed() {
		if (isClosed)
			throw new IllegalStateException("Attempt to use IndexWriterManager after already closed: " + this);
	}	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("IndexWriterManager[");
		if (isClosed)
			sb.append("CLOSED, ");
		sb.append("dirPath=").append(canonicalIndexDirPath);
		sb.append(", dirClass=").append(dir.getClass().getName());
		sb.append(", unlockSearchIndexWhenUnused=").append(unlockSearchIndexWhenUnused);
		sb.append(", referenceCount=").append(referenceCount);
		sb.append(", indexWriter=").append(indexWriter);
		sb.append("]");
		return sb.toString();
	}

	private static void logMessage(final String message) {
		if (LOG.isDebugEnabled()) {
			// The StackTrace exception is never thrown; it only makes debug logs show which caller
			// opened or closed the writer.
			LOG.debug(message, new StackTrace());
		} else if (LOG.isInfoEnabled()) {
			LOG.info(message);
		}
	}

	private static class StackTrace extends Exception {
	}
}
