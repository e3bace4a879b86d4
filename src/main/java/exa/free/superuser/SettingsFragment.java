/*
 * Shows two switches bound to the GlobalPreferences file that AppListFragment reads when it loads
 * its list: ShowSystemApps and ShowLauncherApps, both defaulting to true. Each toggle is written
 * at once, and the new filter takes effect on the list's next load.
 */
package exa.free.superuser;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

public class SettingsFragment extends Fragment {
    Switch systemAppsSwitch, launcherAppsSwitch;
    Context context;
    SharedPreferences globalPrefs;
    SharedPreferences.Editor globalEditor;
    boolean showSystemApps, showLauncherApps, termsAgreed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Inflate the layout
        View layout = inflater.inflate(R.layout.settings, container, false);
        context = getActivity().getApplicationContext();
        systemAppsSwitch = layout.findViewById(R.id.switch1);
        launcherAppsSwitch = layout.findViewById(R.id.switch2);
        globalPrefs=context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        globalEditor=globalPrefs.edit();
        showSystemApps=globalPrefs.getBoolean("ShowSystemApps", true);
        showLauncherApps=globalPrefs.getBoolean("ShowLauncherApps", true);
        termsAgreed=globalPrefs.getBoolean("TermsAgreed", false);
        // Until TermsAgreed is stored, the system-apps switch is disabled and relabelled, so
        // ShowSystemApps cannot be changed from this screen.
        if(termsAgreed){
            systemAppsSwitch.setChecked(showSystemApps);
        } else{
            systemAppsSwitch.setEnabled(false);
            systemAppsSwitch.setText(R.string.not_available);
        }
        // Both switches are set before their listeners are attached, so these initial setChecked
        // calls write nothing back.
        launcherAppsSwitch.setChecked(showLauncherApps);
        systemAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the switch state straight through; apply saves the change asynchronously.
                if(isChecked){
                    globalEditor.putBoolean("ShowSystemApps", true);
                    globalEditor.apply();
                } else {
                    globalEditor.putBoolean("ShowSystemApps", false);
                    globalEditor.apply();
                }
            }
        });
        launcherAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new launcher filter applies to the next list load, which happens when
                // AppListFragment resumes.
                if(isChecked){
                    globalEditor.putBoolean("ShowLauncherApps", true);
                    globalEditor.apply();
                } else {
                    globalEditor.putBoolean("ShowLauncherApps", false);
                    globalEditor.apply();
                }
            }
        });
        return layout;
    }
}
