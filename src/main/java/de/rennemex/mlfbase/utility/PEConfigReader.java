/*
 * Loads the cached config JSON into a process-wide instance, hands out per-feature sections as
 * ConfigModule objects and precomputes menu lists from the App section. A rebuild reads the cache,
 * sets kiosk mode, then fills allModules and the two icon lists. In kiosk mode, reads of App go to
 * the Kiosk section. Menu entries come from the parallel comma lists MainMenuFeatureTypes and
 * MainMenuFeatures; camera features are dropped on devices without a back camera, and WebApp
 * entries whose section has Visible false are dropped.
 */
package de.rennemex.mlfbase.utility;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PEConfigReader {

    /**
     * Replaced by getInstance(true); the static lists below are reassigned, not cleared, on each
     * rebuild.
     */
    public static PEConfigReader instance = null;
    /**
     * First-level section names, in menu order, whose section defines IconDashboard; the next list
     * needs both Icon and Title.
     */
    public static List<String> firstLevelModulesWithDashboardIcons = new ArrayList<>();
    public static List<String> firstLevelModulesWithTableIcons = new ArrayList<>();
    /**
     * First-level entries come first. After them, each first-level submenu's children are
     * appended, with nested submenus expanded depth-first.
     */
    public static List<ACKFeaturePair> allModules = new ArrayList<>();
    private JsonObject configObject;

    public boolean UseKiosk = false;

    /**
     * A missing or unparseable cache, or a root that is not an object (a failed cast), leaves
     * configObject null instead of throwing.
     */
    public PEConfigReader() {
        try {
            configObject = (JsonObject) new JsonParser().parse(FilePersister.getInstance().readString("CACHE_CONFIG"));
        } catch (Exception runException) {
            configObject = null;
        }
    }

    public static PEConfigReader getInstance(boolean reload) {
        // The new instance is assigned before the kiosk check and list building. Those steps call
        // getInstance(false), which must see this instance and not start another rebuild.
        if (instance == null || reload) {
            instance = new PEConfigReader();
            // Without a readable config there is nothing to build; getModule returns null.
            if (instance.configObject == null) return instance;
            // The stored preference wins. Without one the Settings entry decides, and it must exist,
            // or getModule returns null and this line throws.
            if (App.preferences.getBoolean(App.KioskEnabledKey, false)) {
                App.getInstance().kioskModeActive = true;
                instance.UseKiosk = true;
            } else {
                if (!App.preferences.contains(App.KioskEnabledKey) && PEConfigReader.getModule(Feature.Settings).getBool("KioskModeDefaultValue")){
                    App.getInstance().kioskModeActive = true;
                    instance.UseKiosk = true;
                }
            }
            // The App section must exist here, because getModule(Feature.App) returning null makes
            // these builders throw out of getInstance.
            instance.getAllModulesRecursively();
            instance.getAllFirstLevelModulesWithDashboardIcons();
            instance.getAllFirstLevelModulesWithTableIcons();
        }
        return instance;
    }

    private Feature getMainFeature() {
        Feature main = Feature.App;
        PEConfigReader cr = PEConfigReader.getInstance(false);
        if (cr.UseKiosk) {
            main = Feature.Kiosk;
        }
        return main;
    }

    /**
     * Returns a fresh ConfigModule on every call. It returns null when the config failed to load
     * or has no section named after the feature. For example, with UseKiosk true,
     * getModule(Feature.App) reads the "Kiosk" section.
     */
    public static ConfigModule getModule(Feature feature) {
        Feature feat = feature;
        if (PEConfigReader.getInstance(false).UseKiosk) {
            Logger.LogDebug("KioskMode used--");
        } else {
            Logger.LogDebug("Normal mode (App) used--");
        }
        if ((feature == Feature.App) && (PEConfigReader.getInstance(false).UseKiosk)) {
            feat = Feature.Kiosk;
        }
        if ((PEConfigReader.getInstance(false).configObject == null) || (PEConfigReader.getInstance(false).configObject.get(feat.name()) == null)) {
            return null;
        } else {
            Logger.LogDebug("PEConfigReader: Reading config for feature " + feat.name());
            return new ConfigModule(PEConfigReader.getInstance(false).configObject.get(feat.name()).getAsJsonObject());
        }
    }

    /**
     * Same lookup by raw section name, such as entries of MainMenuFeatures or Subfeatures, which
     * need not match any Feature constant. It has no null checks, so an unknown name or an
     * unloaded config throws instead of returning null.
     */
    public static ConfigModule getModuleByString(String featureName) {
        String feat = featureName;
        if (featureName.equals("App") && (PEConfigReader.getInstance(false).UseKiosk)) {
            feat = "Kiosk";
        }
        Logger.LogDebug("PEConfigReader: Reading config for feature " + feat);
        return new ConfigModule(PEConfigReader.getInstance(false).configObject.get(feat).getAsJsonObject());
    }

    public static int getNumberOfDashboardFirstLevelItems() {
        PEConfigReader cr = PEConfigReader.getInstance(false);
        List<String> ret = new ArrayList<>();
        int i = 0;
        // i tracks the position in MainMenuFeatureTypes so the WebApp check can read the matching
        // MainMenuFeatures entry, which is why every continue increments it first.
        for (String item : cr.getModule(Feature.App).getStringList("MainMenuFeatureTypes")) {
            if ((!App.hasBackFacingCamera()) && (item.equals(Feature.Barcode_Poster.name()) || item.equals(Feature.Lens.name()))) {
                i++;
                continue;
            }

            if (item.equals(Feature.WebApp.name())) {
                String cfname = cr.getModule(Feature.App).getStringList("MainMenuFeatures").get(i);
                if (!PEConfigReader.getModuleByString(cfname).getBool("Visible")) {
                    i++;
                    continue;
                }
            }

            // An entry counts only if its type names a Feature. For example, types
            // "Offers,Lens,Foo" on a device without a back camera count 1.
            for (Feature f : Feature.values()) {
                if (item.equals(f.name())) {
                    ret.add(item);
                }
            }
            i++;
        }
        return ret.size();
    }

    public static List<String> getSubModuleItems(String mainKey){
        PEConfigReader cr = PEConfigReader.getInstance(false);

        // Returns the Subfeatures list as written, with no camera or visibility filtering.
        return cr.getModuleByString(mainKey).getStringList("Subfeatures");
    }

    /**
     * Rebuilds the three lists on the static instance without rereading the cache or the kiosk
     * state.
     */
    public void reinit() {
        instance.getAllModulesRecursively();
        instance.getAllFirstLevelModulesWithDashboardIcons();
        instance.getAllFirstLevelModulesWithTableIcons();
    }

    private void getAllModulesRecursively() {
        PEConfigReader cr = PEConfigReader.getInstance(false);
        // The copy-on-write list lets the loop at the end iterate a snapshot while
        // processSubmenuItems appends to the same list. Only first-level submenus start an
        // expansion there.
        List<ACKFeaturePair> ret = new CopyOnWriteArrayList<>();
        List<String> featureTypes = cr.getModule(Feature.App).getStringList("MainMenuFeatureTypes");
        List<String> featureNames = cr.getModule(Feature.App).getStringList("MainMenuFeatures");
        boolean hasCamera = App.hasBackFacingCamera();
        for (int i = 0; i < featureTypes.size(); i++) {
            if ((!hasCamera) && (featureTypes.get(i).equals(Feature.Barcode_Poster.name()) || featureTypes.get(i).equals(Feature.Lens.name()))) {
                continue;
            }

            if (featureTypes.get(i).equals(Feature.WebApp.name())) {
                String cfname = featureNames.get(i);
                if (!PEConfigReader.getModuleByString(cfname).getBool("Visible")) {
                    continue;
                }
            }

            boolean found = false;
            for (Feature f : Feature.values()) {
                if (featureTypes.get(i).equals(f.name())) {
                    found = true;
                    break;
                }
            }
            if (found) {
                ACKFeaturePair newItem = new ACKFeaturePair();
                try {
                    newItem.FeatureType = Feature.valueOf(featureTypes.get(i));
                    newItem.FeatureName = featureNames.get(i);
                    ret.add(newItem);
                } catch (Exception ex) {
                }
            }
        }
        if (featureTypes.contains("SubMenu")) {
            for (ACKFeaturePair item : ret) {
                if (item.FeatureType == Feature.SubMenu) {
                    // processSubmenuItems appends to and returns this same list, so ret stays the
                    // same object.
                    ret = processSubmenuItems(ret, item.FeatureName);
                }
            }
        }
        allModules = ret;
    }

    /**
     * Uses the same filtering and indexing as getNumberOfDashboardFirstLevelItems but returns
     * section names. Its size equals that count, and position k corresponds in both.
     */
    public static List<String> getAllFirstLevelModulesArray() {
        PEConfigReader cr = PEConfigReader.getInstance(false);
        List<String> ret = new ArrayList<>();
        int i = 0;
        for (String item : cr.getModule(Feature.App).getStringList("MainMenuFeatureTypes")) {
            if ((!App.hasBackFacingCamera()) && (item.equals(Feature.Barcode_Poster.name()) || item.equals(Feature.Lens.name()))) {
                i++;
                continue;
            }

            if (item.equals(Feature.WebApp.name())) {
                String cfname = cr.getModule(Feature.App).getStringList("MainMenuFeatures").get(i);
                if (!PEConfigReader.getModuleByString(cfname).getBool("Visible")) {
                    i++;
                    continue;
                }
            }

            for (Feature f : Feature.values()) {
                if (item.equals(f.name())) {
                    ret.add(cr.getModule(Feature.App).getStringList("MainMenuFeatures").get(i));
                }
            }
            i++;
        }
        return ret;
    }

    private void getAllFirstLevelModulesWithDashboardIcons() {
        // getAllFirstLevelModulesArray is recomputed on each pass. Modules without IconDashboard
        // are left out, and any lookup failure skips the module instead of aborting the list.
        int total = getNumberOfDashboardFirstLevelItems();
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            try {
                String module = getAllFirstLevelModulesArray().get(i);
                if (PEConfigReader.getModuleByString(module).getString("IconDashboard") != null) {
                    ret.add(module);
                }
            } catch (Exception runException) {
                continue;
            }
        }
        firstLevelModulesWithDashboardIcons = ret;
    }

    private void getAllFirstLevelModulesWithTableIcons() {
        // Keeps a module only when both Icon and Title are defined; a missing section throws and
        // skips it.
        int total = getNumberOfDashboardFirstLevelItems();
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            try {
                String module = getAllFirstLevelModulesArray().get(i);
                if (PEConfigReader.getModuleByString(module).getString("Icon") != null) {
                    if (PEConfigReader.getModuleByString(module).getString("Title") != null) {
                        ret.add(module);
                    }
                }
            } catch (Exception runException) {
                continue;
            }
        }
        firstLevelModulesWithTableIcons = ret;
    }

    public static List<String> getDashboardIcons(int currentpage, Context context) {
        List<String> ret = new ArrayList<>();
        PEConfigReader.getInstance(false);
        int maxPerPage = PEConfigReader.getMaxItemsPerPage();
        getNumberOfDashboardFirstLevelItems();
        // Page p covers indexes p*max to p*max+max−1 of firstLevelModulesWithDashboardIcons. For
        // example, 3 rows by 4 columns gives 12 per page, so page 1 covers indexes 12 to 23.
        // Indexes past the end throw and are skipped, so the last page can be shorter.
        int from = currentpage * maxPerPage;
        int to = from + maxPerPage;
        for (int i = from; i < to; i++) {
            try {
                ret.add(PEConfigReader.getModuleByString(firstLevelModulesWithDashboardIcons.get(i)).getString("IconDashboard"));
            } catch (Exception runException) {
                continue;
            }
        }
        return ret;
    }

    /**
     * Read maximum number of items per page from config file.
     *
     * @return Maximum number of items per page as int.
     */
    public static int getMaxItemsPerPage() {
        // A missing MainMenuRows or MainMenuColumns reads as 0, which gives 0 items per page.
        return PEConfigReader.getModule(Feature.App).getInt("MainMenuRows")
                * PEConfigReader.getModule(Feature.App).getInt("MainMenuColumns");
    }

    /**
     * Appends to inputList and returns the same list. Only camera features and unknown type names
     * are skipped here, and a nested SubMenu is expanded right after its own entry.
     */
    private List<ACKFeaturePair> processSubmenuItems(List<ACKFeaturePair> inputList, String moduleName) {
        List<ACKFeaturePair> ret = inputList;
        List<String> featureTypes = PEConfigReader.getModuleByString(moduleName).getStringList("SubfeatureTypes");
        List<String> featureNames = PEConfigReader.getModuleByString(moduleName).getStringList("Subfeatures");
        boolean hasCamera = App.hasBackFacingCamera();
        for (int i = 0; i < featureTypes.size(); i++) {
            if ((!hasCamera) && (featureTypes.get(i).equals(Feature.Barcode_Poster.name()) || featureTypes.get(i).equals(Feature.Lens.name()))) {
                continue;
            }
            ACKFeaturePair newItem = new ACKFeaturePair();
            try {
                newItem.FeatureType = Feature.valueOf(featureTypes.get(i));
            } catch (Exception ex) {
                continue;
            }
            newItem.FeatureName = featureNames.get(i);
            ret.add(newItem);
            if (newItem.FeatureType == Feature.SubMenu) {
                ret = processSubmenuItems(ret, newItem.FeatureName);
            }
        }
        return ret;
    }

    /**
     * Pairs a feature type with the config section name it reads. As an inner class, each pair
     * also holds a reference to its enclosing PEConfigReader.
     */
    public class ACKFeaturePair {

        public String FeatureName;
        public Feature FeatureType;

    }
}
