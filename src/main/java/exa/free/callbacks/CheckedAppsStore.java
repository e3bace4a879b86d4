package exa.free.callbacks;

/**
 * Where the ticks of the app list are kept, keyed by package name.
 */
public interface CheckedAppsStore {
    /**
     * Ticks are keyed by package name; AppListAdapter adds on tick and removes on untick.
     */
    void addChecked(String pack);

    void removeChecked(String pack);

    boolean isChecked(String pack);
}
