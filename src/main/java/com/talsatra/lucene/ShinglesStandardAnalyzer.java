package com.talsatra.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.commongrams.CommonGramsFilter;
import org.apache.lucene.analysis.commongrams.CommonGramsQueryFilter;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;

/**
 * Filters {@link StandardTokenizer} with {@link StandardFilter},
 * {@link LowerCaseFilter}, {@link CommonGramsFilter} and {@link StopFilter}
 * for both phrase and query phrase
 */
public class ShinglesStandardAnalyzer extends StopwordAnalyzerBase {
    /**
     * Analyzer property describing if analyzer will analyze phrase-queries. If this
     * property is true then {@link CommonGramsQueryFilter} will be applied on top of
     * {@link CommonGramsFilter}; only {@link CommonGramsFilter} is applied otherwise.
     */
    private final boolean isForPhraseQueryAnalysis;

    /**
     * Analyzer property describing max single token length. Default: 255.
     */
    private final int maxTokenLength;

    /**
     * Constructs analyzer using the English stop word set.
     * @param isForPhraseQueryAnalysis
     *            - if this analyzer will be used for query phrase analysis
     */
    public ShinglesStandardAnalyzer(final boolean isForPhraseQueryAnalysis) {
        this(isForPhraseQueryAnalysis, StandardAnalyzer.DEFAULT_MAX_TOKEN_LENGTH);
    }

    /**
     * Constructs analyzer using the English stop word set.
     * @param isForPhraseQueryAnalysis
     *            - if this analyzer will be used for query phrase analysis
     * @param maxTokenLength
     *            - max single token length passed to {@link StandardTokenizer}
     */
    public ShinglesStandardAnalyzer(final boolean isForPhraseQueryAnalysis, final int maxTokenLength) {
        super(StopAnalyzer.ENGLISH_STOP_WORDS_SET);

        this.isForPhraseQueryAnalysis = isForPhraseQueryAnalysis;
        this.maxTokenLength = maxTokenLength;
    }

    /**
     * Creates {@link TokenStreamComponents} which tokenize text fields
     * using the lower-cased stop word set
     *
     * @param fieldName
     *            property name to tokenize
     * @param reader
     *            {@link Reader} to get text from
     * @return configured components with {@link StandardTokenizer}
     *         (basic) and four additional token filters:
     *         <ul>
     *         <li>Standard Filter - basic preprocessing.</li>
     *         <li>Lower Case Filter - for lowering case of token v.g. 'Usa' -
     *         'usa'.</li>
     *         <li>A shingle filter based on {@link CommonGramsFilter}, followed by
     *         {@link CommonGramsQueryFilter} depending on
     *         {@link ShinglesStandardAnalyzer#isForPhraseQueryAnalysis}.</li>
     *         <li>Stop Filter - removes stop words from the token stream.</li>
     *         </ul>
     */
    @Override
    protected TokenStreamComponents createComponents(final String fieldName, final Reader reader) {
        // The same tokenizer instance is reused across readers by the returned components.
        final StandardTokenizer src = new StandardTokenizer(reader);
        // Tokens longer than this limit are dropped by the tokenizer rather than passed on.
        src.setMaxTokenLength(this.maxTokenLength);

        TokenStream tok = new StandardFilter(src);
        tok = new LowerCaseFilter(tok);
        // The stop word set serves both to form common grams and to drop single stop words
        // afterwards, so the two steps always agree.
        // Common grams join a stop word with its neighbour, for example "the" and "king" give
        // "the_king", so phrases with stop words stay searchable.
        TokenStream shingleFilter = new CommonGramsFilter(tok, stopwords);
        if (this.isForPhraseQueryAnalysis) {
            // For phrase queries only the grams are kept where a stop word was joined, instead of
            // grams plus single words, so query positions match the indexed grams.
            shingleFilter = new CommonGramsQueryFilter((CommonGramsFilter) shingleFilter);
        }

        // add stop filter after shingling to remove the single stop words while keeping the grams
        tok = new StopFilter(shingleFilter, stopwords);

        return new TokenStreamComponents(src, tok) {
        @Override
        protected void setReader(final Reader reader) throws IOException {
            // The max length is applied again on each reader reset, since the reused tokenizer
            // must keep this analyzer's limit.
            src.setMaxTokenLength(ShinglesStandardAnalyzer.this.maxTokenLength);
            super.setReader(reader);
        }
        };
    }

    @Override
    public String toString() {
        return "ShinglesStandardAnalyzer["
        + "isForQueryAnalysis=" + this.isForPhraseQueryAnalysis
        + ", maxTokenLength=" + this.maxTokenLength
        + "]";
    }
}
