package com.talsatra.lucene;

import com.google.common.base.Function;
import com.google.common.base.Functions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexableField;

/**
 * Utilities for working with Documents.
 * 
 */
public final class Documents {

	private Documents() {
	}

	/**
	 * Adds the given fields to the given document.
	 * @param doc the target document
	 * @param fields the fields to add to the document
	 * @return the target document with the given fields added
	 */
	public static Document addFields(final Document doc, final IndexableField ... fields) {
		// Arrays.asList wraps the varargs without copying, and fields are added in the given
		// order.
		return addFields(doc, Arrays.asList(fields));
	}

	/**
	 * Adds the given fields to the given document.
	 * @param doc the target document
	 * @param fields the fields to add to the document
	 * @return the target document with the given fields added
	 */
	public static Document addFields(final Document doc, final Collection<? extends IndexableField> fields) {
		// Documents may hold several fields of one name, so duplicates are added, not replaced.
		for (IndexableField f : fields) {
			doc.add(f);
		}
		return doc;
	}
	
	public static Document doc(final IndexableField ... fields) {
		return doc(Arrays.asList(fields));
	}
	
	/**
	 * Fields from the collection come first, then the additional ones, keeping both orders.
	 */
	public static Document doc(final Collection<? extends IndexableField> fields, final IndexableField... additionalFields) {
		Document doc = new Document();
		addFields(doc, fields);
		addFields(doc, additionalFields);
		return doc;
	}

	/**
	 * Numeric fields let you query numbers *directly* (unlike storing them as Strings).
	 * This means that the following conditions are required in order to do a proper numeric comparison the in
	 * IndexSearcher:
	 * - during indexing, call the same addNumericField method for all documents
	 * - use the same fieldName unless you don't care to compare across types of documents
	 * - the value type must remain the same across documents (no mixing random Longs and Integers)
	 * 
	 * @param doc the document to which the field should be added
	 * @param fieldName the name of the numeric field to add
	 * @param value the numeric value of the field
	 * @param store whether or not the document field should be stored
	 */
	public static void addNumericField(final Document doc, final String fieldName, final Number value, Field.Store store) {
		// The concrete field class follows the runtime type of value, so a null value fails here
		// and an unsupported Number type raises IllegalArgumentException.
		Field numericField = Fields.buildNumericField(fieldName, value, store);
		doc.add(numericField);
	}

	/**
	 * Adds a multi-valued field to the document.  Note the the values are *not* sorted in any particular order.
	 * 
	 * @param doc the document to which the field should be added
	 * @param fieldName the name of the field
	 * @param values the value of the field; if null or empty, the null token will be used instead
	 * @param nullToken the token that should be used as a stand-in when the field value is null/empty
	 * @param store whether or not the field should be stored
	 * @param analyzed whether or not the field should be analyzed (tokenized)
	 */
	public static void addMultiValuedField(final Document doc, final String fieldName, final Collection<String> values, final String nullToken, final Field.Store store, final Fields.Analyzed analyzed) {
		// Null or empty values still add one field holding nullToken, so the document always
		// carries this field name.
		List<Field> fields = Fields.buildMultiValuedField(fieldName, values, nullToken, store, analyzed);
		for (Field field : fields) {
			doc.add(field);
		}
	}
	
	/**
	 * A Function that picks out the value of a particular field with a given name from a Document
	 */
	private static class SelectStringFieldValue implements Function<Document,String> {
		private final String fieldName;
		
		public SelectStringFieldValue(final String fieldName) {
			this.fieldName = fieldName;
		}
		
		@Override
		public String apply(final Document input) {
			// Document.get returns the first value of the field, or null when the document has no
			// such field.
			return input.get(fieldName);
		}
	}
	
	/**
	 * Creates a Function that picks out the value of a particular field with a given name from a Document
	 */
	public static Function<Document,String> selectStringFieldValue(final String fieldName) {
		return new SelectStringFieldValue(fieldName);
	}
	
	/**
	 * Creates a Function that picks out the value of a particular field with a given name from a Document
	 */
	public static Function<Document,Long> selectLongFieldValue(final String fieldName) {
		// A missing field gives null, which Long.valueOf rejects with NumberFormatException, as
		// does any non-numeric text.
		return Functions.compose(toLong, new SelectStringFieldValue(fieldName));
	}
	
	/**
	 * Creates a Function that picks out the value of a particular field with a given name from a Document
	 */
	public static Function<Document,Integer> selectIntegerFieldValue(final String fieldName) {
		return Functions.compose(toInteger, new SelectStringFieldValue(fieldName));
	}

	/**
	 * A Function that picks out the values of a particular field with a given name from a Document
	 */
	private static class SelectStringFieldValues implements Function<Document,List<String>> {
		private final String fieldName;
		
		public SelectStringFieldValues(final String fieldName) {
			this.fieldName = fieldName;
		}
		
		@Override
		public List<String> apply(final Document input) {
			// getValues returns an empty array for a missing field, so the list is empty, never
			// null; the list is fixed-size.
			return Arrays.asList(input.getValues(fieldName));	
		}
	}
	
	/**
	 * Creates a Function that picks out the values of a particular field with a given name from a Document
	 */
	public static Function<Document,List<String>> selectStringFieldValues(final String fieldName) {
		return new SelectStringFieldValues(fieldName);
	}
	
	private static Function<String,Long> toLong = new Function<String,Long>() {
		@Override
		public Long apply(final String input) {
			return Long.valueOf(input);
		}
	};
	
	private static Function<String,Integer> toInteger = new Function<String,Integer>() {
		@Override
		public Integer apply(final String input) {
			return Integer.valueOf(input);
		}
	};
}
