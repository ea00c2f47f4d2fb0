/*
 * Holds one test reading with its recorded, created and updated dates, its type and a string id,
 * and writes it through the platform ContentResolver. save first calls touch, which stamps the
 * dates, assigns a random UUID when none exists and, from that, decides whether the record is new.
 * save then inserts a new record at the provider's content URI, or updates the row addressed by
 * that URI with the UUID appended. toContentValues maps the fields to the column names used by
 * both calls.
 */
package device.protocol;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.alveren.aina.provider.AinaContentProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class TestResultRecord {
    private Date dateCreated;
    private Date dateRecorded;
    private Date dateUpdated;

    private Float value;

    private String uuid;

    private TestType type;

    // Stores whether or not this record is persisted in a provider
    private boolean persisted;

    /**
     * Construct a test result record that has not been persisted
     */
    public TestResultRecord(Date dateRecorded, Float value, TestType type) {
        // Delegates to the full constructor, which sets persisted to true, so the next line must
        // run after it to mark the record as new.
        this(dateRecorded, value, type, null, null, null);

        persisted = false;
    }

    /**
     * Construct a test result record that has been persisted
     */
    public TestResultRecord(Date dateRecorded, Float value, TestType type, String uuid, Date dateCreated, Date dateUpdated) {
        this.dateRecorded = dateRecorded;
        this.dateCreated = dateCreated;
        this.dateUpdated = dateUpdated;

        this.value = value;
        this.uuid = uuid;
        this.type = type;

        persisted = true;
    }

    public ContentValues toContentValues() {

        ContentValues values = new ContentValues();

        // Dates are stored as text in this pattern with a fixed US locale, so the digits do not
        // follow the device locale. The three dates must be set here, and save sets the created
        // and updated dates by calling touch first.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        values.put("date_created", sdf.format(getDateCreated()));
        values.put("date_updated", sdf.format(getDateUpdated()));
        values.put("date_recorded", sdf.format(getDateRecorded()));

        values.put("value", getValue());
        values.put("type", getType().getId());
        values.put("id", getUuid());

        return values;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDateRecorded() {
        return dateRecorded;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public String getUuid() {
        return uuid;
    }

    public TestType getType() {
        return type;
    }

    public Float getValue() {
        return value;
    }

    public void touch(Context context) {
        if (dateCreated == null) {
            dateCreated = new Date();
            dateUpdated = new Date();
        }

        dateUpdated = new Date();

        // A missing UUID means the record was never stored, so it gets a new random one and will
        // be inserted. The UUID then stays, so a second save updates the same row.
        if (uuid == null) {
            persisted = false;
            uuid = UUID.randomUUID().toString();
        } else {
            persisted = true;
        }

    }

    public Uri save(Context context) {
        Uri resultUri = null;

        touch(context);

        ContentResolver resolver = context.getContentResolver();

        if (!persisted) {
            // Record does not exist in a database, so insert it
            resultUri = resolver.insert(AinaContentProvider.CONTENT_URI, toContentValues());
        } else {
            // Record already exists in a database, so update it
            Uri uri = Uri.withAppendedPath(AinaContentProvider.CONTENT_URI, getUuid());
            resolver.update(uri, toContentValues(), null, null);
        }

        // Holds the inserted row's URI only after an insert; an update leaves it null.
        return resultUri;
    }

}
