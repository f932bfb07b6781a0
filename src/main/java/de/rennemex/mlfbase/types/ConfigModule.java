/*
 * Wraps one feature's JSON config section and reads typed values from it by key.
 */
package de.rennemex.mlfbase.types;

import android.graphics.Color;

import com.google.gson.JsonObject;

import de.rennemex.mlfbase.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public class ConfigModule {
    private JsonObject configObject;

    public ConfigModule(JsonObject configObjectIn) {
        if (configObjectIn == null) {
            Logger.LogError("Parameter configObject is empty (null)");
        }
        configObject = configObjectIn;
    }

    public boolean getBool(String param) {
        return configObject.get(param).getAsBoolean();
    }

    public String getString(String param) {
        Logger.LogDebug("PEConfigReader : Reading param " + param);
        // Returns the trimmed text, or logs a warning and returns null when the key is absent.
        if ((configObject.get(param) != null) && (configObject.get(param).getAsString().trim() != null)) {
            return configObject.get(param).getAsString().trim();
        } else {
            Logger.LogWarning("PEConfigReader : Parameter " + param + " is not defined in config");
            return null;
        }
    }

    public List<String> getStringList(String param) {
        List<String> ret = new ArrayList<>();
        // Splits on bare commas without trimming, so "a, b" gives "a" and " b", and an empty value
        // gives one empty element.
        for (String part : configObject.get(param).getAsString().split(",")) {
            ret.add(part);
        }
        return ret;
    }

    public int getInt(String param) {
        int retVal = 0;
        // An absent key gives 0 rather than an exception.
        if (configObject.has(param)) {
            retVal = configObject.get(param).getAsInt();
        }
        return retVal;
    }

    public float getFloat(String param) {
        return configObject.get(param).getAsFloat();
    }

    public int getColorAsInt(String param) {
        // The value holds "r,g,b,a" with each channel as a fraction from 0 to 1, scaled by 255 and
        // truncated. For example, "1,0.5,0,1" gives a=255, r=255, g=127, b=0.
        String[] colorstrarr = configObject.get(param).getAsString().split(",");

        int a = (int) (Float.parseFloat(colorstrarr[3]) * 255);
        int r = (int) (Float.parseFloat(colorstrarr[0]) * 255);
        int g = (int) (Float.parseFloat(colorstrarr[1]) * 255);
        int b = (int) (Float.parseFloat(colorstrarr[2]) * 255);
        return Color.argb(a, r, g, b);
    }

    public int getAlphaFromColor(String param) {
        String[] colorstrarr = configObject.get(param).getAsString().split(",");
        // Reads only the fourth component, so "0,0,0,0.5" gives 127.
        return (int) (255 * Float.parseFloat(colorstrarr[3]));
    }
}
