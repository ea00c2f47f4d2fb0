/*
 * Exercises AinaContentProvider through the application's ContentResolver. TestResultRecord.save
 * writes a row keyed by the record's UUID, and the provider serves both the collection URI and row
 * URIs formed by appending that UUID. The first test shows that saving the same record twice
 * updates the row rather than inserting a second one. The second test runs selection queries,
 * updates and deletes on both URI forms, and checks the counts and the row left at the end.
 */
package com.alveren.aina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alveren.aina.provider.AinaContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import device.protocol.TestResultRecord;
import device.protocol.TestType;

@RunWith(RobolectricTestRunner.class)
public class ReadingsStoreTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Queries four columns, with column 0 the id that is compared with getUuid; an empty args
     * array is passed as null selection args.
     */
    private Cursor rows(Uri uri, String selection, String... args) {
        return resolver.query(uri, new String[] {"id", "value", "type", "date_recorded"},
                selection, args.length == 0 ? null : args, null);
    }

    /**
     * Appends the record's UUID to the collection URI, the per-row form the provider accepts.
     */
    private static Uri row(TestResultRecord record) {
        return Uri.withAppendedPath(AinaContentProvider.CONTENT_URI, record.getUuid());
    }

    @Test
    public void savingTheSameRecordAgainUpdatesItsRow() {
        TestResultRecord record = new TestResultRecord(new Date(), 6.4f, TestType.A1C2);
        // The first save inserts and returns the new row's URI; the second save returns null and
        // still leaves one row, so a URI comes back only on insert.
        Uri inserted = record.save(RuntimeEnvironment.getApplication());
        assertNotNull(inserted);
        assertNull(record.save(RuntimeEnvironment.getApplication()));
        try (Cursor c = rows(AinaContentProvider.CONTENT_URI, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(record.getUuid(), c.getString(0));
        }
        // the URI that the insert returned names the row
        try (Cursor c = rows(inserted, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void providerQueriesUpdatesAndDeletesByCollectionAndRowUri() {
        TestResultRecord glucose = new TestResultRecord(new Date(), 99f, TestType.BETACHEK);
        TestResultRecord hb = new TestResultRecord(new Date(), 14f, TestType.ACON_HB);
        TestResultRecord a1c = new TestResultRecord(new Date(), 6f, TestType.A1C2);
        for (TestResultRecord r : new TestResultRecord[] {glucose, hb, a1c}) {
            r.save(RuntimeEnvironment.getApplication());
        }
        // The type selection matches on the TestType id passed as a string, here picking the one
        // ACON_HB row.
        try (Cursor c = rows(AinaContentProvider.CONTENT_URI, "type = ?", String.valueOf(TestType.ACON_HB.getId()))) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = rows(row(glucose), null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(glucose.getUuid(), c.getString(0));
        }

        ContentValues value = new ContentValues();
        value.put("value", 7f);
        // One update goes by type selection and the other by row URI, and each reports one row
        // changed.
        assertEquals(1, resolver.update(AinaContentProvider.CONTENT_URI, value, "type = ?",
                new String[] {String.valueOf(TestType.A1C2.getId())}));
        value.put("value", 101f);
        assertEquals(1, resolver.update(row(glucose), value, null, null));
        // Two rows carry the new values, so both update paths reached their row.
        try (Cursor c = rows(AinaContentProvider.CONTENT_URI, "value IN (?, ?)", "7.0", "101.0")) {
            assertEquals(2, c.getCount());
        }

        // Glucose is deleted by row URI and ACON_HB by type, which leaves the A1C2 row as the only
        // one.
        assertEquals(1, resolver.delete(row(glucose), null, null));
        assertEquals(1, resolver.delete(AinaContentProvider.CONTENT_URI, "type = ?",
                new String[] {String.valueOf(TestType.ACON_HB.getId())}));
        try (Cursor c = rows(AinaContentProvider.CONTENT_URI, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(a1c.getUuid(), c.getString(0));
        }
    }
}
