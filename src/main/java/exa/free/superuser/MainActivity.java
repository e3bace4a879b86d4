package exa.free.superuser;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Shows the app list; the action bar's Settings item puts the settings in its place until Back.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the list itself; adding another here would
        // stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new AppListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.settings) {
            return super.onOptionsItemSelected(item);
        }
        // Replace plus addToBackStack lets Back pop to the list instead of leaving the activity.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .addToBackStack(null)
                .commit();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back leaves the settings for the list, which reloads in its onResume.
        if (!getFragmentManager().popBackStackImmediate()) {
            // Nothing was left to pop, so Back closes the activity as usual.
            super.onBackPressed();
        }
    }
}
