package exa.free.superuser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import exa.free.callbacks.CheckedAppsStore;

import java.util.List;

/**
 * Shows each app's icon and name with a CheckBox whose tick is kept in the CheckedAppsStore.
 */
public class AppListAdapter extends BaseAdapter {
    private final CheckedAppsStore store;
    private final List<AppEntry> apps;

    public AppListAdapter(CheckedAppsStore store, List<AppEntry> apps) {
        this.store = store;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppEntry getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is rebuilt or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row handed back by ListView is reused; inflating only when there is none keeps
        // scrolling from creating a view per app.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_row, parent, false);
        }
        final AppEntry app = apps.get(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(app.getIcon());
        ((TextView) row.findViewById(R.id.name)).setText(app.getName());
        CheckBox box = row.findViewById(R.id.checkBox);
        // A recycled row still has the listener of the app it showed before, so it is removed
        // before the box is set to this app's state.
        box.setOnCheckedChangeListener(null);
        // No listener is attached at this point, so setting the box writes nothing to the store.
        box.setChecked(store.isChecked(app.getPackageName()));
        // The new listener captures this row's app, so a later tick goes to the app the row now
        // shows.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    store.addChecked(app.getPackageName());
                } else {
                    store.removeChecked(app.getPackageName());
                }
            }
        });
        return row;
    }
}
