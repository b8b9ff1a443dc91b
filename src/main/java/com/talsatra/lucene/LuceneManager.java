/*
 * Opens and caches three objects per index key: a file-system directory, an index-writer manager
 * and a searcher manager. Each is created lazily, and all three maps are guarded by the instance
 * lock. Every index lives in a subdirectory of the base path named after its key, and an empty
 * index is created there before a writer or searcher manager is built if none exists yet.
 * dropIndex closes one key's objects and overwrites its index with an empty one. close shuts down
 * every cached searcher manager, then every writer manager, then every directory, and marks the
 * instance unusable.
 */
package com.talsatra.lucene;

import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

public class LuceneManager implements Closeable {

    private static final Logger LOG = Logger.getLogger(LuceneManager.class);

    private final String searchIndexDirPath;
    private final Version luceneVersion;
    private final Analyzer luceneAnalyzer;

    // mapping of index key to Directory
    @VisibleForTesting
    final Map<String, FSDirectory> directories = new HashMap<>();

    // mapping of index key to IndexWriterManager
    @VisibleForTesting
    final Map<String, IndexWriterManager> indexWriterManagers = new HashMap<>();

    // mapping of index key to SearcherManager
    @VisibleForTesting
    final Map<String, SearcherManager> searcherManagers = new HashMap<>();

    /**
     * When true, each cached searcher manager is refreshed as it is handed out, and the same flag
     * is passed to every writer manager.
     */
    private final boolean unlockSearchIndexWhenUnused;

    /**
     * Written only in close and read under the instance lock, so every thread sees the closed
     * state.
     */
    private boolean isClosed;

    /**
     * Manages access to Lucene search indexes.
     * <p>
     * Any code that uses this class MUST call {@link #close()}.
     */
    public LuceneManager(
        final String searchIndexDirectoryPath,
        final Version luceneVersion,
        final Analyzer luceneAnalyzer,
        final boolean unlockSearchIndexWhenUnused) {

        this.searchIndexDirPath = searchIndexDirectoryPath;
        this.luceneVersion = luceneVersion;
        this.luceneAnalyzer = luceneAnalyzer;
        this.unlockSearchIndexWhenUnused = unlockSearchIndexWhenUnused;
        this.isClosed = false;
    }

    private void checkNotClosed() {
        // The lock makes the read of the flag visible across threads; Java locks are reentrant, so
        // callers that already hold it do not deadlock.
        synchronized (this) {
            if (this.isClosed) {
                throw new IllegalStateException("Attempt to use LuceneManager after already closed: " + this);
            }
        }
    }

    /**
     * Fails early if the index for the key can't be opened or locked, by building its writer and
     * searcher managers and using each once; both stay cached afterwards.
     */
    public void initialize(final String indexKey) throws IOException {
        synchronized (this) {
            checkNotClosed();

            // just cause creating an IndexWriter on the search index (if none exists) to check for lock errors
            final IndexWriterManager iwm = getIndexWriterManager(indexKey);
            // One acquire and release is enough to open the writer, which takes the write lock if
            // no writer is open yet.
            iwm.acquire();
            iwm.release();

            // create SearcherManager to check for lock errors
            final SearcherManager sm = getSearcherManager(indexKey);
            final IndexSearcher is = sm.acquire();
            sm.release(is);
        }
    }

    /**
     * Returns the cached searcher manager for the key, or builds one over the key's directory
     * after ensuring an index exists there, so the reader open can't fail on an empty directory.
     */
    public SearcherManager getSearcherManager(final String indexKey) throws IOException {
        checkNotClosed();

        synchronized (this) {
            SearcherManager sm = this.searcherManagers.get(indexKey);
            if (sm != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[" + indexKey + "] Got cached SearcherManager.");
                }

                // Picks up changes committed since the manager last reopened, so a reused manager
                // does not serve a stale view.
                if (this.unlockSearchIndexWhenUnused) {
                    sm.maybeRefresh();
                }

                return sm;
            }

            LOG.debug("[" + indexKey + "] No cached SearcherManager.");

            final Directory searchDir = getDirectory(indexKey);
            ensureIndexExists(indexKey, searchDir);

            LOG.debug("[" + indexKey + "] Creating new SearcherManager and adding to cache.");
            sm = new SearcherManager(searchDir, null);
            this.searcherManagers.put(indexKey, sm);
            return sm;
        }
    }

    public IndexWriterManager getIndexWriterManager(final String indexKey) throws IOException {
        checkNotClosed();

        synchronized (this) {
            IndexWriterManager iwm = this.indexWriterManagers.get(indexKey);
            if (iwm != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[" + indexKey + "] Got cached IndexWriterManager.");
                }
                return iwm;
            }

            LOG.debug("[" + indexKey + "] No cached IndexWriterManager.");

            // Shares the cached directory with the searcher manager of the same key, so both work
            // on one directory instance.
            final FSDirectory searchDir = getDirectory(indexKey);
            ensureIndexExists(indexKey, searchDir);

            LOG.debug("[" + indexKey + "] Creating new IndexWriterManager and adding to cache.");
            iwm =
                    new IndexWriterManager(
                            searchDir, this.luceneVersion, this.luceneAnalyzer, this.unlockSearchIndexWhenUnused);

            this.indexWriterManagers.put(indexKey, iwm);

            return iwm;
        }
    }

    private void ensureIndexExists(final String indexKey, final Directory searchDir)
            throws CorruptIndexException, LockObtainFailedException, IOException {

        LOG.debug("[" + indexKey + "] Checking if index exists.");

        // An index is taken to exist once a commit is present in the directory; a directory
        // without one gets an empty commit.
        if (!DirectoryReader.indexExists(searchDir)) {
            createEmptyIndex(indexKey, searchDir);
        }
    }

    /**
     * The CREATE open mode writes a fresh, empty commit, and any existing index in the directory
     * is replaced rather than appended to.
     */
    private void createEmptyIndex(final String indexKey, final Directory searchDir)
            throws CorruptIndexException, LockObtainFailedException, IOException {

        LOG.debug("[" + indexKey + "] Creating empty index.");

        final IndexWriterConfig iwc = new IndexWriterConfig(this.luceneVersion, this.luceneAnalyzer);
        iwc.setInfoStream(Log4jInfoStream.INSTANCE);
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

        final IndexWriter iw = new IndexWriter(searchDir, iwc);

        LOG.debug("[" + indexKey + "] Empty index created. Closing IndexWriter.");

        // Closing the writer commits the empty index and releases the write lock, so the writer
        // and searcher managers built next can open it.
        iw.close();
    }

    /**
     * Searchers and writers for the key are closed before the index is overwritten, so none of
     * them keeps a lock or reader open on it. The directory is closed and left out of the cache,
     * and the next use of the key opens a new one over the now-empty index.
     */
    public void dropIndex(final String indexKey) throws IOException {
        checkNotClosed();

        synchronized (this) {
            // get the searcher manager, if present for the index key
            SearcherManager sm = this.searcherManagers.remove(indexKey);
            if (sm != null) {
                LOG.debug("[" + indexKey + "] Closing SearcherManager.");
                sm.close();
            }

            // get the index writer manager, if present for the index key
            IndexWriterManager iwm = this.indexWriterManagers.remove(indexKey);
            if (iwm != null) {
                LOG.debug("[" + indexKey + "] Closing IndexWriterManager.");
                iwm.close();
            }

            // get the search directory, if present for the index key
            FSDirectory searchDirectory = this.directories.remove(indexKey);
            // A key that was never used still has its on-disk index emptied, through a directory
            // opened just for this call.
            if (searchDirectory == null) {
                // just in case we're not cached, we need to create the directory to make sure
                // we drop the index
                LOG.debug("[" + indexKey + "] Opening Directory.");
                final File indexDirFile = getDirectoryFile(indexKey);
                searchDirectory = openDirectory(indexDirFile);
            }
            try {
                createEmptyIndex(indexKey, searchDirectory);
            } finally {
                LOG.debug("[" + indexKey + "] Closing Directory.");
                // The directory is closed even when creating the empty index fails.
                searchDirectory.close();
            }
        }
    }

    /**
     * Only checks directories already cached, so an unknown key, or any key after close, reports
     * false without opening anything on disk.
     */
    public boolean isIndexLocked(final String indexKey) throws IOException {
        final Directory searchDir;
        synchronized (this) {
            // purposefully avoid getDirectory() since we're only looking for pre-existing directories
            searchDir = this.directories.get(indexKey);
        }

        if (searchDir == null) {
            return false;
        }

        return IndexWriter.isLocked(searchDir);
    }

    public void maybeRefreshSearcherManager(final String indexKey) throws IOException {
        checkNotClosed();

        // get the searcher manager for the key, only if it is present
        final SearcherManager sm;
        // Only the lookup is locked; the refresh runs outside the lock, so a slow reopen does not
        // block other callers.
        synchronized (this) {
            sm = this.searcherManagers.get(indexKey);
        }

        if (sm == null) {
            return;
        }

        sm.maybeRefresh();
    }

    /**
     * Closes any pending {@link IndexWriter}s and {@link SearcherManager}s and
     * then closes the underlying {@link Directory}. This must be the last method called
     * on this instance.
     */
    @Override
    public void close() throws CorruptIndexException, IOException {
        // Each entry is removed only after its close returns, so if a close throws, that entry and
        // any after it stay cached and the instance is not marked closed.
        synchronized (this) {
            // close down IndexWriters and SearcherManagers
            Iterator<Map.Entry<String, SearcherManager>> smIter = this.searcherManagers.entrySet().iterator();
            while (smIter.hasNext()) {
                Map.Entry<String, SearcherManager> entry = smIter.next();
                String indexKey = entry.getKey();
                SearcherManager mgr = entry.getValue();

                LOG.debug("[" + indexKey + "] Closing SearcherManager.");
                mgr.close();
                smIter.remove();
            }

            Iterator<Map.Entry<String, IndexWriterManager>> iwIter = this.indexWriterManagers.entrySet().iterator();
            while (iwIter.hasNext()) {
                Map.Entry<String, IndexWriterManager> entry = iwIter.next();
                String indexKey = entry.getKey();
                IndexWriterManager mgr = entry.getValue();

                LOG.debug("[" + indexKey + "] Closing IndexWriterManager.");
                mgr.close();
                iwIter.remove();
            }

            Iterator<Map.Entry<String, FSDirectory>> dirIter = this.directories.entrySet().iterator();
            while (dirIter.hasNext()) {
                Map.Entry<String, FSDirectory> entry = dirIter.next();
                String indexKey = entry.getKey();
                Directory dir = entry.getValue();

                LOG.debug("[" + indexKey + "] Closing Directory.");
                dir.close();
                dirIter.remove();
            }

            // From here on, every public method except isIndexLocked and toString throws
            // IllegalStateException.
            this.isClosed = true;
        }
    }

    /**
     * Returns the cached directory for the key, or opens and caches a new one; the lock keeps two
     * threads from opening the same key twice.
     */
    private FSDirectory getDirectory(final String indexKey) throws IOException {
        checkNotClosed();

        synchronized (this) {
            FSDirectory dir = this.directories.get(indexKey);
            if (dir != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[" + indexKey + "] Got cached Directory.");
                }
                return dir;
            }

            LOG.debug("[" + indexKey + "] No cached Directory.");

            final File indexDirFile = getDirectoryFile(indexKey);

            LOG.debug(
                    "[" + indexKey + "] Creating new Directory and adding to cache. indexDirPath="
                            + indexDirFile.getCanonicalPath());

            dir = openDirectory(indexDirFile);
            this.directories.put(indexKey, dir);
            return dir;
        }
    }

    /**
     * Returns a File instance to be used to create a {@link Directory}.
     */
    protected File getDirectoryFile(final String indexKey) {
        // For example, base path "/data/idx" and key "orders" give "/data/idx/orders".
        return new File(this.searchIndexDirPath, indexKey);
    }

    /**
     * Opens a Directory instance for the given directory File instance.
     */
    protected FSDirectory openDirectory(File indexDirFile) throws IOException {
        return FSDirectory.open(indexDirFile);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LuceneManager[");
        if (this.isClosed) {
            sb.append("CLOSED, ");
        }
        sb.append("searchIndexDirPath=").append(this.searchIndexDirPath);
        sb.append(", unlockSearchIndexWhenUnused=").append(this.unlockSearchIndexWhenUnused);
        sb.append("]");
        return sb.toString();
    }
}
