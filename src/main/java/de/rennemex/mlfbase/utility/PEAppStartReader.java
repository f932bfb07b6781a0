/*
 * Lazily parses the cached app-start JSON once and reads the user guid and app name from its
 * "result" object, falling back to defaults when anything is missing.
 */
package de.rennemex.mlfbase.utility;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.persistance.FilePersister;

public class PEAppStartReader {

    private static volatile PEAppStartReader instance;
    private JsonObject configObject;

    /**
     * The instance is assigned before the parse. If parsing throws, later calls skip the parse,
     * and both getters fall back to their defaults.
     */
    private static PEAppStartReader getInstance() {
        if (instance == null) {
            synchronized (PEAppStartReader.class) {
                if (instance == null) {
                    instance = new PEAppStartReader();
                    instance.configObject = (JsonObject) new JsonParser().parse(FilePersister.getInstance().readString("CACHE_APPSTART"));
                }
            }
        }
        return instance;
    }

    public static String getUserGuid() {
        // Any failure, including a missing cache or key, yields the literal "Cache".
        String userGuid = "Cache";
        try {
            userGuid = getInstance().configObject.get("result").getAsJsonObject().get("UserGuid").getAsString();
        } catch (Exception runException) {
        }
        return userGuid;
    }

    public static String getAppName() {
        String appName = "";
        try {
            appName = getInstance().configObject.get("result").getAsJsonObject().get("AppName").getAsString();
        } catch (Exception runException) {
            // Falls back to the name held on the App object.
            appName = App.getInstance().AppName;
        }
        return appName;
    }
}
