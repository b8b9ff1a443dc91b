/*
 * Wraps another analyzer so each token stream it builds ends in a term-collecting filter; when
 * that stream ends, the filter writes the collected terms and their total count to the given log4j
 * logger. Analysis itself is done by the delegate, and only the end of its chain is wrapped.
 */
package com.talsatra.lucene;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;
import org.apache.lucene.analysis.TokenStream;

/**
 * Lucene {@link AnalyzerWrapper} that logs the analyzed terms at INFO level
 * when the wrapped token stream ends.
 */
public class LoggingAnalyzerWrapper extends AnalyzerWrapper {

    private final Analyzer delegate;
    private final Logger logger;
    private final Level targetLevel = Level.INFO;
    /**
     * Cap on how many terms are listed in each log line; the count in the line still covers every
     * term counted.
     */
    private final int maxNumTermsToLog;

    public LoggingAnalyzerWrapper(final Analyzer delegate, final Logger logger) {
        this(delegate, logger, 32);
    }

    public LoggingAnalyzerWrapper(final Analyzer delegate, final Logger logger, final int maxNumTermsToLog) {
        // Uses the delegate's reuse strategy, so wrapped components are cached per field or shared
        // in the same way the delegate's own would be.
        super(delegate.getReuseStrategy());
        this.delegate = delegate;
        this.logger = logger;
        this.maxNumTermsToLog = maxNumTermsToLog;
    }

    @Override
    protected Analyzer getWrappedAnalyzer(final String fieldName) {
        return this.delegate;
    }

    @Override
    protected TokenStreamComponents wrapComponents(final String fieldName, final TokenStreamComponents components) {
        final TokenStream stream = new TermLogger(components.getTokenStream(), this.maxNumTermsToLog);

        // Keeps the delegate's tokenizer as the source, so a new reader still reaches the start of
        // the chain, with the logging filter as the final stream.
        return new TokenStreamComponents(components.getTokenizer(), stream);
    }

    private class TermLogger extends TermCollector {
        public TermLogger(final TokenStream tokenStream, final int maxTerms) {
            super(tokenStream, maxTerms);
        }

        @Override
        public void end() throws IOException {
            // Ends the wrapped stream first, so the collector's list and count are complete before
            // they are logged.
            super.end();

            if (LoggingAnalyzerWrapper.this.logger.isEnabledFor(targetLevel)) {
                final List<String> terms = getTerms();

                final StringBuilder sb = new StringBuilder();
                sb.append("Terms (").append(getTotalNumTerms()).append("): ");
                sb.append("[");
                sb.append(Joiner.on("] [").join(terms));
                sb.append("]");

                // With a cap of 2 and five terms counted, the line reads "Terms (5): [x] [y] ...";
                // with no terms it reads "Terms (0): []".
                if (getTotalNumTerms() > terms.size()) {
                    sb.append(" ...");
                }

                LoggingAnalyzerWrapper.this.logger.log(targetLevel, sb.toString());
            }
        }
    }

    @Override
    public String toString() {
        return "LoggingAnalyzerWrapper["
                + "logger=" + this.logger.getName()
                + ", maxNumTermsToLog=" + this.maxNumTermsToLog
                + ", analyzer=" + this.delegate
                + "]";
    }
}
