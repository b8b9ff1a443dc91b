/*
 * Unit tests for the static helpers in Fields, with no index involved. They check that the numeric
 * field class is chosen by the boxed type of the value. They check that multi-valued lists take a
 * placeholder for null or empty input and choose TextField or StringField from the Analyzed flag.
 * They also check the Guava Equivalence objects that compare fields and field types by their data.
 */
package com.talsatra.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Equivalence;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;
import org.junit.Test;

public class FieldsTest {

	@Test
	public void buildsNumericFieldByValueType() {
		assertTrue(Fields.buildNumericField("n", 1L, Store.YES) instanceof LongField);
		assertTrue(Fields.buildNumericField("n", 1, Store.YES) instanceof IntField);
		assertTrue(Fields.buildNumericField("n", 1.0d, Store.YES) instanceof DoubleField);
		assertTrue(Fields.buildNumericField("n", 1.0f, Store.YES) instanceof FloatField);
		// Short is not one of the four handled numeric types, so it is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> Fields.buildNumericField("n", (short) 1, Store.YES));
	}

	@Test
	public void buildsMultiValuedFields() {
		// Null and empty lists take the same path: one field that holds the placeholder value
		// "_null_".
		for (List<String> none : Arrays.asList(null, Collections.<String>emptyList())) {
			List<Field> fields = Fields.buildMultiValuedField("tag", none, "_null_", Store.YES, Fields.Analyzed.NO);
			assertEquals(1, fields.size());
			assertEquals("_null_", fields.get(0).stringValue());
		}
		// Analyzed.YES gives TextField and Analyzed.NO gives StringField, and the values keep
		// their list order.
		List<Field> fields = Fields.buildMultiValuedField("tag", Arrays.asList("a", "b"), "_null_", Store.YES, Fields.Analyzed.YES);
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(fields.get(0).stringValue(), fields.get(1).stringValue()));
		assertTrue(fields.get(0) instanceof TextField);
		assertTrue(Fields.buildMultiValuedField("tag", Arrays.asList("a"), "_null_", Store.YES, Fields.Analyzed.NO).get(0) instanceof StringField);
		// A null element inside the list is rejected, not swapped for the placeholder.
		assertThrows(IllegalArgumentException.class, () -> Fields.buildMultiValuedField("tag", Arrays.asList("a", null), "_null_", Store.YES, Fields.Analyzed.NO));
	}

	@Test
	public void comparesFieldsByTheirData() {
		Equivalence<IndexableField> equivalence = Fields.equalDataCheckForIndexableField();
		Field text = new TextField("f", "v", Store.YES);
		Field sameText = new TextField("f", "v", Store.YES);
		// Two separate instances with the same name, value and type count as equivalent, and their
		// hashes must match as the Equivalence contract requires.
		assertTrue(equivalence.equivalent(text, sameText));
		assertEquals(equivalence.hash(text), equivalence.hash(sameText));
		assertFalse(equivalence.equivalent(text, new TextField("f", "w", Store.YES)));
		// The name and value are the same, but StringField has a different field type, so the
		// fields are not equivalent.
		assertFalse(equivalence.equivalent(text, new StringField("f", "v", Store.YES)));

		assertTrue(Fields.equalDataCheckForIndexableFieldType().equivalent(text.fieldType(), sameText.fieldType()));
		// text was built with Store.YES, so its type differs from the not-stored TextField type.
		assertFalse(Fields.equalDataCheckForIndexableFieldType().equivalent(text.fieldType(), TextField.TYPE_NOT_STORED));
	}
}
