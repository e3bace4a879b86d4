/*
 * Holds one app's label, package name and icon, fixed at construction; the adapter shows the icon
 * and label in a row and uses the package name as the key for its tick.
 */
package exa.free.superuser;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the list shows it.
 */
public class AppEntry {
    private final String name;
    private final String packageName;
    private final Drawable icon;

    public AppEntry(String name, String packageName, Drawable icon) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
