/*
 * Loads every stored reading of one test type from the content provider when it is constructed,
 * and keeps each one as a ready-made pair of date text and value text. A per-type preference
 * chooses the value format: either the primary reading format, or the alternate format applied
 * after TestType.convertReadingToAltUnit. getView only copies the pair into the row's two text
 * views, so a changed preference shows only in a newly built adapter.
 */
package adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alveren.aina.production.R;
import com.alveren.aina.provider.AinaContentProvider;

import java.util.Locale;

import device.protocol.TestType;

/**
 * The stored readings of one test type, oldest first: date recorded and the value in the unit
 * that Settings chose for the type.
 */
public class ReadingsAdapter extends ArrayAdapter<String[]> {
    private final int layout;

    public ReadingsAdapter(Context context, int layout, TestType testType) {
        super(context, layout);
        this.layout = layout;
        // The key comes from the lowercased constant name, so a constant FOO reads alt_unit_foo; a
        // missing key means the primary unit.
        boolean altUnit = context.getSharedPreferences("Aina", Context.MODE_PRIVATE)
                .getBoolean("alt_unit_" + testType.name().toLowerCase(), false);
        // Index 0 of each row is the date, 1 the value and 2 the type, matching the reads in the
        // loop; no sort order is given.
        Cursor cursor = context.getContentResolver().query(AinaContentProvider.CONTENT_URI,
                new String[] {"date_recorded", "value", "type"}, "type = ?",
                new String[] {String.valueOf(testType.getId())}, null);
        while (cursor.moveToNext()) {
            // The format comes from the type stored in the row, which the selection already limits
            // to testType's id.
            TestType storedType = TestType.getTestTypefromId(cursor.getInt(2));
            add(new String[] {cursor.getString(0), altUnit
                    ? String.format(Locale.US, context.getString(storedType.getAltReadingFormatRes()),
                            TestType.convertReadingToAltUnit(cursor.getFloat(1), storedType))
                    : String.format(Locale.US, context.getString(storedType.getReadingFormatRes()), cursor.getFloat(1))});
        }
        cursor.close();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ((TextView) view.findViewById(R.id.tvReadingDate)).setText(getItem(position)[0]);
        ((TextView) view.findViewById(R.id.tvReadingValue)).setText(getItem(position)[1]);
        return view;
    }
}
