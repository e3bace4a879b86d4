/*
 * Lists installed applications, lets the user tick the ones to remove, and uninstalls the ticked
 * packages, with a terms dialog and an interstitial ad along the way. onResume starts
 * LoadAppsTask, which clears the ticked set and builds an AppListAdapter off the main thread. It
 * picks one of four package filters from the ShowSystemApps and ShowLauncherApps preferences and
 * from a.a.a.b.a_2.a(), and on completion it installs the adapter and may show the terms dialog.
 * The ticked set lives in the CheckedApplications preferences, keyed by package name. List taps
 * and the CheckedAppsStore methods write it, and UninstallTask reads it and reloads the list when
 * it finishes.
 */
package exa.free.superuser;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import exa.free.callbacks.CheckedAppsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListFragment extends Fragment implements CheckedAppsStore {
    /**
     * Holds the list the current adapter was built from; each getter below replaces it, and list
     * taps index into it by row position, so it must match the adapter's rows.
     */
    List<AppEntry> apps;
    AppListAdapter adapter;
    CheckBox termsCheckBox;
    Context context;
    /**
     * checkedPrefs holds one true entry per ticked package name; globalPrefs holds TermsAgreed,
     * ShowSystemApps and ShowLauncherApps, also read by SettingsFragment.
     */
    SharedPreferences checkedPrefs, globalPrefs;
    SharedPreferences.Editor checkedEditor, globalEditor;
    ListView listView;
    FloatingActionButton fab;
    /**
     * rooted is only ever set to true, by LoadAppsTask; showTerms is raised when TermsAgreed was
     * false at view creation; termsDialogShown keeps a second terms dialog from opening while one
     * is up.
     */
    boolean rooted = false, termsAgreed = false, showTerms = false, termsDialogShown = false;
    private InterstitialAd adView;

    private boolean isSystemApp(PackageInfo pkgInfo) {
        // Masks the application flags with FLAG_SYSTEM; any nonzero result counts the package as a
        // system app.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    //Load only user apps
    private List<AppEntry> getUserApps() {
        // Replaces the shared apps field rather than appending to it, so each call yields a fresh
        // list.
        apps = new ArrayList<>();

        List<PackageInfo> packs = context.getPackageManager().
                getInstalledPackages(0);
        final PackageItemInfo.DisplayNameComparator comparator = new
                PackageItemInfo.DisplayNameComparator(context.getPackageManager());
        // Sorts the packages by their display labels through the PackageManager, so rows appear in
        // label order rather than package-name order; compare only delegates to compareApps.
        Collections.sort(packs, new Comparator<PackageInfo>() {
            public int compareApps(PackageInfo pkg1, PackageInfo pkg2) {
                return comparator.compare(pkg1.applicationInfo, pkg2.applicationInfo);
            }

            public int compare(PackageInfo p1, PackageInfo p2) {
                return compareApps(p1, p2);
            }
        });
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // Keeps non-system packages and drops this app's own package, so this list never
            // offers the app itself for removal.
            if (!isSystemApp(p) && !(p.applicationInfo.packageName.equals(context.getPackageName()))) {
                // The label and icon are loaded once per kept package; these getters run inside
                // LoadAppsTask.doInBackground, off the main thread.
                String appName = p.applicationInfo.loadLabel(context.getPackageManager())
                        .toString();
                String packageName = p.applicationInfo.packageName;
                Drawable icon = p.applicationInfo.loadIcon(context.getPackageManager());
                apps.add(new AppEntry(appName, packageName, icon));
            }
        }
        return apps;
    }

    //Load only user apps that have launchers
    private List<AppEntry> getUserLauncherApps() {
        apps = new ArrayList<>();

        List<PackageInfo> packs = context.getPackageManager().
                getInstalledPackages(0);
        final PackageItemInfo.DisplayNameComparator comparator = new
                PackageItemInfo.DisplayNameComparator(context.getPackageManager());
        Collections.sort(packs, new Comparator<PackageInfo>() {
            public int compareApps(PackageInfo pkg1, PackageInfo pkg2) {
                return comparator.compare(pkg1.applicationInfo, pkg2.applicationInfo);
            }

            public int compare(PackageInfo p1, PackageInfo p2) {
                return compareApps(p1, p2);
            }
        });
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // The cheap system-flag test runs first, because hasLauncherIcon performs a full
            // launcher query for every package it is asked about.
            if (!isSystemApp(p)) {
                if (hasLauncherIcon(p.applicationInfo.packageName)) {
                    if (!(p.applicationInfo.packageName.equals(context.getPackageName()))) {
                        String appName = p.applicationInfo.loadLabel(context.getPackageManager())
                                .toString();
                        String packageName = p.applicationInfo.packageName;
                        Drawable icon = p.applicationInfo.loadIcon(context.getPackageManager());
                        apps.add(new AppEntry(appName, packageName, icon));
                    }
                }
            }
        }
        return apps;
    }

    //Load all apps
    private List<AppEntry> getAllApps() {
        // Includes system packages; only this app's own package is skipped.
        apps = new ArrayList<>();

        List<PackageInfo> packs = context.getPackageManager().
                getInstalledPackages(0);
        final PackageItemInfo.DisplayNameComparator comparator = new
                PackageItemInfo.DisplayNameComparator(context.getPackageManager());
        Collections.sort(packs, new Comparator<PackageInfo>() {
            public int compareApps(PackageInfo pkg1, PackageInfo pkg2) {
                return comparator.compare(pkg1.applicationInfo, pkg2.applicationInfo);
            }

            public int compare(PackageInfo p1, PackageInfo p2) {
                return compareApps(p1, p2);
            }
        });
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if (!(p.applicationInfo.packageName.equals(context.getPackageName()))) {
                String appName = p.applicationInfo.loadLabel(context.getPackageManager())
                        .toString();
                String packageName = p.applicationInfo.packageName;
                Drawable icon = p.applicationInfo.loadIcon(context.getPackageManager());
                apps.add(new AppEntry(appName, packageName, icon));
            }
        }
        return apps;
    }

    //Can be used to determine if an app can be launched
    private boolean hasLauncherIcon(String pack) {
        boolean hasIcon = false;
        final PackageManager manager = context.getPackageManager();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Queries every activity answering MAIN with CATEGORY_LAUNCHER and scans for one from the
        // given package, so a caller checking N packages runs N such queries.
        final List<ResolveInfo> launchers = manager.queryIntentActivities(launchIntent, 0);
        for (final ResolveInfo launcher : launchers) {
            String packageName = launcher.activityInfo.packageName;
            // The loop stops at the first match; a package with no launcher activity, or an
            // unknown name, yields false.
            if (pack.equals(packageName)) {
                hasIcon = true;
                break;
            }
        }
        return hasIcon;
    }

    //Load all apps (system apps included) that have a launcher
    private List<AppEntry> getLauncherApps() {
        // Keeps system and user packages alike if they expose a launcher activity; the own-package
        // test comes first, so this app's package skips the launcher query.
        apps = new ArrayList<>();

        List<PackageInfo> packs = context.getPackageManager().
                getInstalledPackages(0);
        final PackageItemInfo.DisplayNameComparator comparator = new
                PackageItemInfo.DisplayNameComparator(context.getPackageManager());
        Collections.sort(packs, new Comparator<PackageInfo>() {
            public int compareApps(PackageInfo pkg1, PackageInfo pkg2) {
                return comparator.compare(pkg1.applicationInfo, pkg2.applicationInfo);
            }

            public int compare(PackageInfo p1, PackageInfo p2) {
                return compareApps(p1, p2);
            }
        });
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if (!(p.applicationInfo.packageName.equals(context.getPackageName()))) {
                if (hasLauncherIcon(p.applicationInfo.packageName)) {
                    String appName = p.applicationInfo.loadLabel(context.getPackageManager())
                            .toString();
                    String packageName = p.applicationInfo.packageName;
                    Drawable icon = p.applicationInfo.loadIcon(context.getPackageManager());
                    apps.add(new AppEntry(appName, packageName, icon));
                }
            }
        }
        return apps;
    }

    //Load and show the terms' dialog
    protected void showTermsDialog() {
        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.su_notify, null);
        termsCheckBox = view.findViewById(R.id.checkBox);
        builder.setView(view);
        // Not cancelable, so the dialog closes only through Agree or Decline.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Agreeing lowers showTerms for this fragment and persists TermsAgreed, which this
                // fragment reads at the next view creation and which SettingsFragment needs to
                // enable its system-apps switch.
                showTerms = false;
                globalEditor.putBoolean("TermsAgreed", true);
                globalEditor.apply();
                termsDialogShown = false;
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Decline records nothing, so showTerms stays true and the dialog opens again
                // after the next list load on which rooted is true.
                android.support.v4.a.a_2.a(getActivity());
                termsDialogShown = false;
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Set right after show, so onAppListLoaded will not open a second copy while this one is
        // visible.
        termsDialogShown = true;
        // AlertDialog buttons exist only once the dialog has been shown, so Agree is disabled
        // after dialog.show(); until the box is ticked only Decline can be pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        termsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two buttons are kept mutually exclusive: ticking enables only Agree,
                // unticking enables only Decline.
                if (isChecked) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                }
            }
        });
    }

    @Override
    public void addChecked(String pack) {
        // Stores true; unticking deletes the key rather than writing false, so the key's presence
        // marks a package as ticked.
        checkedEditor.putBoolean(pack, true);
        checkedEditor.apply();
    }

    @Override
    public void removeChecked(String pack) {
        checkedEditor.remove(pack);
        checkedEditor.apply();
    }

    @Override
    public boolean isChecked(String pack) {
        // A missing key and a stored false both read as unticked.
        return (checkedPrefs.contains(pack) && checkedPrefs.getBoolean(pack, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Inflate the layout
        View layout = inflater.inflate(R.layout.dashboard, container, false);

        // The application context is used for the preferences, the package queries and the ad, so
        // none of them holds a reference to the activity.
        context = getActivity().getApplicationContext();

        adView = new InterstitialAd(context);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading starts when the view is built, before any button press, so the check in the
        // button handler can find an ad already loaded.
        adView.loadAd(adRequest);

        //Initialize the ListView
        listView = layout.findViewById(R.id.listView);
        //Initialize the FloatingActionButton
        fab = layout.findViewById(R.id.fab);

        //checkedPrefs is to know what apps user has checked to remove
        checkedPrefs = context.getSharedPreferences("CheckedApplications", Context.MODE_PRIVATE);
        globalPrefs = context.getSharedPreferences("GlobalPreferences", Context.MODE_PRIVATE);
        checkedEditor = checkedPrefs.edit();
        // One editor per preferences file is created here and shared by every handler and task in
        // the fragment.
        globalEditor = globalPrefs.edit();

        termsAgreed = globalPrefs.getBoolean("TermsAgreed", false);

        // showTerms is raised only here and lowered only by Agree; the dialog itself waits until a
        // LoadAppsTask finishes with rooted true.
        if (!termsAgreed) {
            showTerms = true;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the row's checkbox and mirrors the new state in checkedPrefs;
                // apps.get(position) relies on the adapter having been built from the current apps
                // list.
                CheckBox box = view.findViewById(R.id.checkBox);
                if (!box.isChecked()) {
                    box.setChecked(true);
                    //Save this application as being checked
                    checkedEditor.putBoolean(apps.get(position).getPackageName(), true);
                    checkedEditor.apply();
                } else {
                    box.setChecked(false);
                    //Remove this application as being checked
                    checkedEditor.remove(apps.get(position).getPackageName());
                    checkedEditor.apply();
                }
            }
        });

        //Registering listener for floating action button
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If adView.a() returns true, the ad is shown and the removal waits for the
                // listener below; otherwise UninstallTask starts at once.
                if (adView != null && adView.a()) {
                    adView.show();
                } else {
                    new UninstallTask().execute();
                }
            }
        });

        // The listener's c() callback requests a new ad and then starts UninstallTask, so after an
        // ad has been shown the removal is started from here.
        adView.setAdListener(new AdListener() {
            @Override
            public void c() {
                adView.loadAd(new AdRequest.Builder().build());
                new UninstallTask().execute();
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebuilds the list, so settings changed in SettingsFragment and finished
        // uninstalls show up when the user returns.
        new LoadAppsTask().execute();
    }

    /**
     * Shows a blocking progress dialog in onPreExecute, builds the adapter in doInBackground and
     * installs it in onPostExecute on the main thread.
     */
    private class LoadAppsTask extends AsyncTask<Void, Integer, Void> {
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        protected Void loadAppList(Void... voids) {
            //Clear the previous checked list
            checkedEditor.clear();
            checkedEditor.apply();
            boolean showSystemApps = globalPrefs.getBoolean("ShowSystemApps", true);
            boolean showLauncherApps = globalPrefs.getBoolean("ShowLauncherApps", true);
            // When a.a.a.b.a_2.a() returns true, rooted is set and both preferences choose the
            // getter: system and launcher gives getLauncherApps, system only gives getAllApps,
            // launcher only gives getUserLauncherApps, neither gives getUserApps. Otherwise
            // ShowSystemApps is ignored, and only the two user getters are used, chosen by
            // ShowLauncherApps.
            if (a.a.a.b.a_2.a()) {
                rooted = true;
                if (showSystemApps) {
                    if (showLauncherApps) {
                        adapter = new AppListAdapter(AppListFragment.this, getLauncherApps());
                    } else {
                        adapter = new AppListAdapter(AppListFragment.this, getAllApps());
                    }
                } else {
                    if (showLauncherApps) {
                        adapter = new AppListAdapter(AppListFragment.this, getUserLauncherApps());
                    } else {
                        adapter = new AppListAdapter(AppListFragment.this, getUserApps());
                    }
                }
            } else {
                if (showLauncherApps) {
                    adapter = new AppListAdapter(AppListFragment.this, getUserLauncherApps());
                } else {
                    adapter = new AppListAdapter(AppListFragment.this, getUserApps());
                }
            }
            return null;
        }

        protected void onAppListLoaded(Void result) {
            // The progress dialog closes while the fragment keeps its activity, even when it is no
            // longer visible. The list view is updated only when visible; onResume loads it again.
            if (getActivity() != null) {
                // The same SDK test as in onPreExecute picks which of the two dialog fields was
                // created; the other one is still null here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
            if (isVisible()) {
                listView.setAdapter(adapter);
                // The terms dialog appears only after a load in which rooted was set.
                if (rooted && showTerms && !termsDialogShown) {
                    showTermsDialog();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // From Android O onward, an AlertDialog built from the progress_bar layout stands in
            // for ProgressDialog; both forms are non-cancelable and show the working text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View layout = LayoutInflater.from(getActivity()).
                        inflate(R.layout.progress_bar, null);
                dialog.setView(layout);
                dialog.setCancelable(false);
                dialog.show();
                ((TextView) layout.findViewById(R.id.textView)).setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // doInBackground and onPostExecute only delegate, to loadAppList and onAppListLoaded.
            return loadAppList(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onAppListLoaded(result);
        }
    }

    /**
     * Same dialog pattern as LoadAppsTask; after the removals it starts a fresh LoadAppsTask when
     * the fragment is visible.
     */
    private class UninstallTask extends AsyncTask<Void, Integer, Void> {
        private AlertDialog.Builder dialogBuilder = null;
        private AlertDialog dialog = null;
        private ProgressDialog progressDialog = null;

        protected Void uninstallFlagged(Void... voids) {
            // If a.a.a.b.a_2.a() returns true, it is passed a "pm uninstall <package>" string for
            // each ticked package; otherwise the system uninstall screen is started once per
            // ticked package.
            if (a.a.a.b.a_2.a()) {
                // Walks every installed package and tests each against checkedPrefs, so a ticked
                // name that is no longer installed is skipped.
                List<PackageInfo> packageInfoList = context.getPackageManager().
                        getInstalledPackages(0);
                for (int i = 0; i < packageInfoList.size(); i++) {
                    PackageInfo p = packageInfoList.get(i);
                    //Flagged for removal
                    if (isChecked(p.applicationInfo.packageName)) {
                        a.a.a.b.a_2.a("pm uninstall " + p.applicationInfo.packageName);
                    }
                }
            } else {
                List<PackageInfo> packageInfoList = context.getPackageManager()
                        .getInstalledPackages(0);
                for (int i = 0; i < packageInfoList.size(); i++) {
                    PackageInfo p = packageInfoList.get(i);
                    //Flagged for removal
                    if (isChecked(p.applicationInfo.packageName)) {
                        // A package: URI names the target for ACTION_UNINSTALL_PACKAGE; with three
                        // ticked packages, three uninstall activities are started in turn.
                        Uri packageUri = Uri.parse("package:" + p.applicationInfo.packageName);
                        Intent uninstallIntent =
                                new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                        startActivity(uninstallIntent);
                    }
                }
            }
            return null;
        }

        protected void onUninstallDone(Void result) {
            if (getActivity() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.dismiss();
                } else {
                    progressDialog.dismiss();
                }
            }
            // Reloads only while visible; otherwise onResume reloads on return. Either reload also
            // clears the ticked set.
            if (isVisible()) {
                new LoadAppsTask().execute();
            }
        }

        @Override
        protected void onPreExecute() {
            // Same SDK split as LoadAppsTask.onPreExecute; onUninstallDone dismisses whichever
            // dialog this creates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialog = dialogBuilder.create();
                View layout = LayoutInflater.from(getActivity()).
                        inflate(R.layout.progress_bar, null);
                dialog.setView(layout);
                dialog.setCancelable(false);
                dialog.show();
                ((TextView) layout.findViewById(R.id.textView)).setText(R.string.working);
            } else {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return uninstallFlagged(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onUninstallDone(result);
        }
    }
}
