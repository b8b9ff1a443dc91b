package com.talsatra.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * {@link TokenFilter} that collects terms as tokens are consumed.
 * <p>
 * The end of token stream can be detected by {@link #incrementToken()} returning false.
 * At that point, {@link #getTerms()} and {@link #getTotalNumTerms()} may be called to
 * access the terms gathered.
 */
public class TermCollector extends TokenFilter {

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    private final int maxTerms;

    private final List<String> terms = new ArrayList<>();

    private int totalNumTerms = 0;

    /**
     * Gathers a maximum of 10 terms.
     */
    public TermCollector(final TokenStream tokenStream) {
        this(tokenStream, 10);
    }

    /**
     * @param maxTermsToCollect the maximum number of terms to collect
     */
    public TermCollector(final TokenStream tokenStream, final int maxTermsToCollect) {
        super(tokenStream);
        this.maxTerms = maxTermsToCollect;
    }

    public int getMaxTerms() {
        return this.maxTerms;
    }

    public List<String> getTerms() {
        return this.terms;
    }

    public int getTotalNumTerms() {
        return this.totalNumTerms;
    }

    @Override
    public final boolean incrementToken() throws IOException {
        // The attribute holds the current token from the previous call, so on the first call it is
        // still empty and is skipped; an empty token is never counted.
        if (this.termAtt.length() > 0) {
            // Every token is counted even past the cap, so the total can exceed the number of
            // stored terms.
            this.totalNumTerms++;

            // Storage stops at maxTerms; a cap of zero or below stores nothing and only counts.
            if (this.terms.size() < this.maxTerms) {
                String term = String.valueOf(this.termAtt.buffer(), 0, this.termAtt.length());
                this.terms.add(term);
            }
        }

        // The token read here is recorded on the next call, so the last token counts only if
        // another call follows, normally the one returning false.
        return super.input.incrementToken();
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // Cleared on reset so a reused stream starts each value from zero instead of adding to the
        // last.
        this.terms.clear();
        this.totalNumTerms = 0;
    }

    @Override
    public String toString() {
        return "TermCollector["
                + "maxTerms=" + this.maxTerms
                + ", totalNumTerms=" + this.totalNumTerms
                + ", numTerms=" + this.terms.size()
                + "]";
    }
}
