package com.talsatra.lucene;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Sets up an Analyzer's TokenStream so we get output from it.
 */
public class AnalyzerDriver {
	
	private static final Logger LOG = Logger.getLogger(AnalyzerDriver.class);
	private final Analyzer analyzer;

	public AnalyzerDriver(final Analyzer analyzer) {
		this.analyzer = Preconditions.checkNotNull(analyzer, "The analyzer must not be null.");
	}
	
	public Analyzer getAnalyzer() {
		return analyzer;
	}

	/**
	 * Returns the terms produced by analyzing the input text.
	 * @param text the text to analyze
	 * @return list of terms extracted from the text
	 */
	public List<String> getTerms(final String text) {
		if (text == null)
			throw new NullPointerException("The text to analyze must not be null.");
		
	    TokenStream stream = null;
	    try {
	        // The field name is empty because only the analyzer's output is wanted here; analyzers
	        // that vary their chain per field will use whatever they do for "".
	        stream = analyzer.tokenStream("", new StringReader(text)); 
	        List<String> terms = new ArrayList<String>();
	        CharTermAttribute termAtt = stream.addAttribute(CharTermAttribute.class);
	        // Lucene requires reset() before the first incrementToken(); the attribute must be
	        // added first so the same instance is filled on every step.
	        stream.reset();
	        while (stream.incrementToken()){
	        	// Filters may leave zero-length terms behind; they are dropped so the result holds
	        	// only real terms, and an empty input gives an empty list.
	        	if (termAtt.length() > 0) {
	          		terms.add(getTermString(termAtt));
	        	}
	        }
	        // end() must follow the last incrementToken() and precede close() per the TokenStream
	        // contract.
	        stream.end();
	        return terms;
	    } catch (IOException e) {
	      // The IOException is not attached as the cause, so only the message reaches the caller.
	      throw new IllegalStateException(
	              "Could not extract tokens from text. analyzer=" + analyzer + ", text=" + text);
	    }
	    finally {
	        // Closing happens even on failure so the analyzer can reuse its stream; a close
	        // failure is only logged so it cannot hide the result or the first exception.
	        if (stream != null) {
	          try {
	              stream.close();
	          } catch (IOException e) {
	              LOG.error("Could not close TokenStream: " + stream, e);
	          }
	        }
	    }
	 }
	
	private String getTermString(final CharTermAttribute termAtt) {
	   // The term buffer is usually longer than the term, so only the first length() chars are
	   // copied; the attribute is reused per token, hence the copy.
	   return String.valueOf(termAtt.buffer(), 0, termAtt.length());
	}
	
	/**
	 * Returns the tokens produced by analyzing the input text.
	 * @param text the text to analyze
	 * @return list of tokens extracted from the text
	 */
	public List<Token> getTokens(final String text) {
		if (text == null)
			throw new NullPointerException("The text to analyze must not be null.");
		
		TokenStream stream = null;
		try {
			stream = analyzer.tokenStream("", new StringReader(text));
			stream.reset();
			CharTermAttribute termAtt = stream.addAttribute(CharTermAttribute.class);
			PositionIncrementAttribute posIncAtt = stream.addAttribute(PositionIncrementAttribute.class);
			OffsetAttribute offsetAtt = stream.addAttribute(OffsetAttribute.class);
			TypeAttribute typeAtt = stream.addAttribute(TypeAttribute.class);
			FlagsAttribute flagsAtt = stream.addAttribute(FlagsAttribute.class);
			PayloadAttribute payloadAtt = stream.addAttribute(PayloadAttribute.class);

			List<Token> tokens = new ArrayList<Token>();
			while (stream.incrementToken()) {
				// A fresh Token per step is needed because the attributes are overwritten on the
				// next incrementToken().
				Token token = new Token();
				token.copyBuffer(termAtt.buffer(), 0, termAtt.length());
				token.setPositionIncrement(posIncAtt.getPositionIncrement());
				token.setOffset(offsetAtt.startOffset(), offsetAtt.endOffset());
				token.setType(typeAtt.type());
				token.setFlags(flagsAtt.getFlags());
				// The payload reference is shared, not deep-copied, with whatever the stream last
				// set.
				token.setPayload(payloadAtt.getPayload());
				tokens.add(token);
			}
			stream.end();
			return tokens;
		} catch (IOException e) {
			throw new IllegalStateException("Could not extract tokens from text. analyzer=" + analyzer + ", text=" + text);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					LOG.error("Could not close TokenStream: " + stream, e);
				}
			}
		}
	}
	
	/**
	 * Prints the terms produced by the analysis of the input text.
	 * @param text the text to analyze
	 * @param ps the print stream to output to
	 */
	public void printTerms(final String text, final PrintStream ps) {
		List<String> terms = getTerms(text);
		for (String term : terms) {
			ps.println("[" + term + "]");
		}
	}

	/**
	 * Prints the tokens produced by the analysis of the input text.
	 * @param text the text to analyze
	 * @param ps the print stream to output to
	 */
	public void printTokens(final String text, final PrintStream ps) {
		printTokens(text, ps, false);
	}
	
	/**
	 * Prints the tokens produced by the analysis of the input text.  Includes
	 * token details.
	 * @param text the text to analyze
	 * @param ps the print stream to output to
	 */
	public void printTokensWithDetails(final String text, final PrintStream ps) {
		printTokens(text, ps, true);
	}
	
	/**
	 * Classic token dump including or not token details.
	 * @param text the text to analyze
	 * @param ps the print stream to output to
	 * @param includeDetails whether or not token details should be output
	 */
	public void printTokens(final String text, final PrintStream ps, boolean includeDetails) {
		List<Token> tokens = getTokens(text);
		
		int position = 0;
		// print tokens
		boolean isFirstToken = true;
		for (Token token : tokens) {
			int increment = token.getPositionIncrement();
			// Tokens with increment 0 (such as synonyms) stay on the current line, so each line
			// lists all tokens at one position; an increment of 2 skips a number, e.g. positions
			// 1, 3 after a removed stop word.
			if (increment > 0) {
				position += increment;
				// The first position needs no line break before it; every later one starts a new
				// line.
				if (isFirstToken) {
					// start the line without the \n
					isFirstToken = false;
				} else {
					ps.println();
				}
				ps.print(position + ": ");
			}
			
			if (includeDetails) {
				StringBuilder sb = new StringBuilder();
				sb.append("[")
					.append(getTermString(token))
					.append(":")
					.append(token.startOffset()).append("->").append(token.endOffset())
					.append(":").append(token.type())
					.append("] ");
				ps.print(sb.toString());
			} else {
				ps.print("[" + getTermString(token) + "] ");
			}
		}
		// Ends the last line; with no tokens this prints only an empty line.
		ps.println();
	}

	@Override
	public String toString() {
		return "AnalyzerDriver[" + analyzer + "]";
	}
}
