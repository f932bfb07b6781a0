/*
 * Static helpers over Gson trees: null-tolerant string reads, first-match lookup of items by
 * article guid or number, and filtering items by a validity window whose field names come from a
 * module's config.
 */
package de.rennemex.mlfbase.utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonUtils {

    public static JsonObject findItemInArray(JsonArray jsonArray){
        return new JsonObject();
    }

    /**
     * The field's text, or "" when the field name is null, the item lacks it or it holds JSON null.
     */
    public static String getString(JsonObject item, String field){
        return field != null && item.has(field) && !item.get(field).isJsonNull() ? item.get(field).getAsString() : "";
    }

    /**
     * Every element must be a JSON object or getAsJsonObject throws. Only the first match is
     * returned, and no match gives an empty JsonObject rather than null.
     */
    public static JsonObject findItemByArticleGuid(JsonArray jsonArray, String articleGuid){
        JsonObject ret = new JsonObject();

        for (JsonElement obj : jsonArray) {
            if(obj.getAsJsonObject().has("ArticleGuid") && obj.getAsJsonObject().get("ArticleGuid").getAsString().equals(articleGuid)){
                ret = obj.getAsJsonObject();
                break;
            }
        }

        return ret;
    }

    public static JsonObject findItemByArticleNumber(JsonArray jsonArray, String articleNumber){
        // Starts at null, so a miss returns null, unlike findItemByArticleGuid.
        JsonObject ret = null;

        for (JsonElement obj : jsonArray) {
            if(obj.getAsJsonObject().has("ArticleNumber") && obj.getAsJsonObject().get("ArticleNumber").getAsString().equals(articleNumber)){
                ret = obj.getAsJsonObject();
                break;
            }
        }

        return ret;
    }

    public static JsonArray cleanUpExpiredItems(JsonArray items, String moduleName, String configKeyValidBegin, String configKeyValidEnd){
        JsonArray ret = new JsonArray();

        for (JsonElement obj : items) {
            // The module config maps the two given keys to the item field names that hold the
            // dates. These lookups sit outside the try, so an item lacking either field ends the
            // whole call with an exception.
            String itemDateStart = obj.getAsJsonObject().get(PEConfigReader.getModuleByString(moduleName).getString(configKeyValidBegin)).getAsString();
            String itemDateEnd = obj.getAsJsonObject().get(PEConfigReader.getModuleByString(moduleName).getString(configKeyValidEnd)).getAsString();

            try {
                // Dates use "dd.MM.yyyy" in the default time zone, so each parses to local
                // midnight. An unparseable date drops only that item.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                Date parsedDate = dateFormat.parse(itemDateStart);
                Long itemDateStartStamp = parsedDate.getTime();
                Long itemDateEndStamp = dateFormat.parse(itemDateEnd).getTime();
                // The window is inclusive at both ends: an item is kept when start ≤ now ≤ end +
                // 86,400,000 − 1 ms.
                Long currentTime = System.currentTimeMillis();

                // The end date is valid until the last millisecond of that day
                if(itemDateStartStamp <= currentTime && ((itemDateEndStamp + 60 * 60 * 24 * 1000) - 1) >= currentTime){
                    //Add valid items to return list!
                    ret.add(obj);
                }

            }catch (Exception dex){
                // The failure is printed and the item is left out of the result; nothing is
                // rethrown.
                dex.printStackTrace();
            }

        }

        return ret;
    }
}
