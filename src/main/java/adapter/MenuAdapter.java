/*
 * Fills a list with one row per enabled test type, showing that type's icon and display string.
 * The items are fixed when the adapter is built from TestType.getEnabledTestTypes. getView either
 * reuses a recycled row or inflates the given layout, which must contain ivMenuIcon and
 * tvMenuText.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alveren.aina.production.R;

import device.protocol.TestType;

/**
 * The enabled test types, in TestType.getEnabledTestTypes order, each with its icon and name.
 */
public class MenuAdapter extends ArrayAdapter<TestType> {
    private final int layout;

    public MenuAdapter(Context context, int layout) {
        super(context, layout, TestType.getEnabledTestTypes(context));
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it stands; the icon and text are both set again below, so
        // nothing from its previous item stays visible.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        TestType testType = getItem(position);
        ((ImageView) view.findViewById(R.id.ivMenuIcon)).setImageResource(testType.getIconDrawableRes());
        ((TextView) view.findViewById(R.id.tvMenuText)).setText(testType.getDisplayStringRes());
        return view;
    }
}
