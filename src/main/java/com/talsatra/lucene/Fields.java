package com.talsatra.lucene;

import com.google.common.base.Equivalence;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.IndexableFieldType;

/**
 * Utilities for working with Fields.
 * 
 */
public final class Fields {

	private Fields() {
	}

	/**
	 * Builds a field containing numeric data.  Numeric fields let you query numbers *directly* (unlike storing them as Strings).
	 * This means that the following conditions are required in order to do a proper numeric comparison the in
	 * IndexSearcher:
	 * <ul>
	 * <li>during indexing, call the same addNumericField method for all documents</li>
	 * <li>use the same fieldName unless you don't care to compare across types of documents</li>
	 * <li>the value type must remain the same across documents (no mixing random Longs and Integers)</li>
	 * </ul>
	 * @param fieldName the name of the numeric field to build
	 * @param value the numeric value of the field
	 * @param store whether or not the field value should be stored
	 * @return the numeric field matching the type of the value
	 */
	public static Field buildNumericField(final String fieldName, final Number value, Field.Store store) {
		// isAssignableFrom on the value's class only matches the exact boxed type here because
		// these wrapper classes are final, so, for example, a Short or BigDecimal falls through to
		// the error.
		Class<? extends Number> numericClass = value.getClass();
		if (numericClass.isAssignableFrom(Long.class)) {
			return new LongField(fieldName, (Long) value, store);
		} else if (numericClass.isAssignableFrom(Integer.class)) {
			return new IntField(fieldName, (Integer) value, store);
		} else if (numericClass.isAssignableFrom(Double.class)) {
			return new DoubleField(fieldName, (Double) value, store);
		} else if (numericClass.isAssignableFrom(Float.class)) {
			return new FloatField(fieldName, (Float) value, store);
		} else {
			throw new IllegalArgumentException("Numeric values of type " + numericClass + " are not supported."
					+ " fieldName=" + fieldName + ", value=" + value);
		}
	}
	
	/**
	 * Builds a multi-valued field.  Note the the values are *not* sorted in any particular order.
	 * 
	 * @param fieldName the name of the field
	 * @param values the value of the field, each entry in the collection will be added as a separate IndexableField instance; if null or
	 * 			empty then a single field with nullValueToken as the value will be produced
	 * @param nullValueToken the token that should be used as a stand-in when the field value is null/empty
	 * @param store whether or not the field value should be stored
	 * @param analyzed whether or not the field value should be analyzed (tokenized)
	 * @return the list of fields that were built (with one field per non-null entry in the Collection of values)
	 */
	public static List<Field> buildMultiValuedField(final String fieldName, final Collection<String> values, final String nullValueToken, final Field.Store store, final Analyzed analyzed) {
		// Checked up front so a null token fails even when values are present and it would go
		// unused.
		Preconditions.checkNotNull(nullValueToken);
		List<Field> fields = Lists.newArrayList();
		// null or empty values produce a single null marker field
		if (values == null || values.isEmpty()) {
			fields.add(getStringOrTextField(fieldName, nullValueToken, store, analyzed));
		} else {
			// The whole collection is checked before any field is built, so no partial list is
			// returned for bad input.
			if (Iterables.contains(values, null))
				throw new IllegalArgumentException("List of values contains a null: " + values);
			
			// One field per value in iteration order; duplicate values give duplicate fields.
			for (String value : values) {
				fields.add(getStringOrTextField(fieldName, value, store, analyzed));
			}
		}
		return fields;
	}
	
	/**
	 * Represents whether a field should be Analyzed (Tokenized) or not.
	 *
	 */
	public enum Analyzed {
		YES, NO;
	}

	private static Field getStringOrTextField(final String fieldName, final String value, final Field.Store store, final Analyzed analyzed) {
		// A null analyzed value throws NullPointerException at the switch.
		switch(analyzed) {
		case YES:
			return new TextField(fieldName, value, store);
		case NO:
			return new StringField(fieldName, value, store);
		default:
			// Only reachable if Analyzed gains a constant without a case here.
			throw new IllegalArgumentException(analyzed.name());
		}
	}

	/**
	 * Compares IndexableField instances based on each *one* of their data members, including their IndexableFieldType.
	 */
	private static final Equivalence<IndexableField> equalDataCheckForIndexableField =
		new Equivalence<IndexableField>() {
		@Override
		protected boolean doEquivalent(final IndexableField lhs, final IndexableField rhs) {
			// The class check makes, say, a TextField and a StringField with the same data
			// unequal.
			return
				// an equality *type* check
				Objects.equal(lhs.getClass(), rhs.getClass())
				// equality checks on the *data* of each field
				&& Objects.equal(lhs.name(),		rhs.name())
				&& lhs.boost() == 						rhs.boost()
				&& equalDataCheckForIndexableFieldType.equivalent(lhs.fieldType(), rhs.fieldType())
				&& Objects.equal(lhs.binaryValue(), 		rhs.binaryValue())
				&& Objects.equal(lhs.numericValue(), 		rhs.numericValue())
				&& Objects.equal(lhs.readerValue(), 		rhs.readerValue())
				&& Objects.equal(lhs.stringValue(), 		rhs.stringValue());

		}
		@Override
		protected int doHash(final IndexableField t) {
			final int prime = 31;
			int result = 1;
			result = prime * result + 	((t.name() == null) 		? 0 : t.name().hashCode());
			// floatToIntBits keeps the hash consistent for equal boosts; note 0.0f and -0.0f
			// compare == yet hash differently.
			result = prime * result + Float.floatToIntBits(t.boost());
			result = prime * result + 	equalDataCheckForIndexableFieldType.hash(t.fieldType());
			result = prime * result + 	((t.binaryValue() == null) 	? 0 : t.binaryValue().hashCode());
			result = prime * result + 	((t.numericValue() == null) ? 0 : t.numericValue().hashCode());
			result = prime * result + 	((t.readerValue() == null) 	? 0 : t.readerValue().hashCode());
			result = prime * result + 	((t.stringValue() == null) 	? 0 : t.stringValue().hashCode());
			return result;
		}
	};

	/**
	 * Compares IndexableField instances based on each *one* of their data members, including their IndexableFieldType.
	 */
	public static Equivalence<IndexableField> equalDataCheckForIndexableField() {
		return equalDataCheckForIndexableField;
	}

	/**
	 * Compares IndexableFieldType instances by each of their data members.
	 * Can be used to test that the field's analyzed / tokenized characteristics match or not.
	 */
	private static final Equivalence<IndexableFieldType> equalDataCheckForIndexableFieldType =
		new Equivalence<IndexableFieldType>() {
		@Override
		protected boolean doEquivalent(final IndexableFieldType lhs, final IndexableFieldType rhs) {
			// Every property that shapes indexing is compared, so two types differing only in term
			// vector settings are not equivalent.
			return
				// an equality *type* check
				Objects.equal(lhs.getClass(), rhs.getClass())
				// equality checks on the *data* of each field
				&& lhs.indexed() == 				rhs.indexed()
				&& lhs.stored() == 					rhs.stored()
				&& lhs.tokenized() == 				rhs.tokenized()
				&& lhs.storeTermVectors() == 		rhs.storeTermVectors()
				&& lhs.storeTermVectorOffsets() == 	rhs.storeTermVectorOffsets()
				&& lhs.storeTermVectorPositions() ==rhs.storeTermVectorPositions()
				&& lhs.storeTermVectorPayloads() == rhs.storeTermVectorPayloads()
				&& lhs.omitNorms() == 				rhs.omitNorms()
				&& Objects.equal(lhs.indexOptions(), rhs.indexOptions())
				&& Objects.equal(lhs.docValueType(), rhs.docValueType());
		}
		@Override
		protected int doHash(final IndexableFieldType t) {
			final int prime = 31;
			int result = 1;
			// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
			result = prime * result + (t.indexed() ? 			1231 : 1237);
			result = prime * result + (t.stored() ? 			1231 : 1237);
			result = prime * result + (t.tokenized() ? 			1231 : 1237);
			result = prime * result + (t.storeTermVectors() ? 	1231 : 1237);
			result = prime * result + (t.storeTermVectorOffsets() ? 1231 : 1237);
			result = prime * result + (t.storeTermVectorPositions() ? 1231 : 1237);
			result = prime * result + (t.storeTermVectorPayloads() ? 1231 : 1237);
			result = prime * result + (t.omitNorms() ? 			1231 : 1237);
			result = prime * result + ((t.indexOptions() == null) ? 0 : t.indexOptions().hashCode());
			result = prime * result + ((t.docValueType() == null) ? 0 : t.docValueType().hashCode());
			return result;
		}
	};

	/**
	 * Compares IndexableFieldType instances by each of their data members.
	 * Can be used to test that the field's analyzed / tokenized characteristics match or not.
	 */
	public static Equivalence<IndexableFieldType> equalDataCheckForIndexableFieldType() {
		return equalDataCheckForIndexableFieldType;
	}

	/**
	 * Extracts the String value of a Lucene Field.
	 */
	private static final Function<IndexableField,String> selectStringValue =
		new Function<IndexableField,String>() {
			@Override
			public String apply(final IndexableField input) {
				return input.stringValue();
			}
			};

			/**
			 * Extracts the String value of a Lucene Field.
			 */
			public static Function<IndexableField,String> selectStringValue() {
				return selectStringValue;
			}

			/**
			 * Extracts the Number value of a Lucene Field.
			 */
			private static final Function<IndexableField,Number> selectNumericValue = 
					new Function<IndexableField,Number>() {
				@Override
				public Number apply(final IndexableField input) {
					return input.numericValue();
				}
			};

			/**
			 * Extracts the Number value of a Lucene Field.
			 */
			public static Function<IndexableField,Number> selectNumericValue() {
				return selectNumericValue;
			}
}
