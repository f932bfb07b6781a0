/*
 * Fetches a URL through the shared request helper and returns the response body re-serialized as a
 * compact JSON object string. It returns null when the request fails or the body is not a JSON
 * object.
 */
package de.rennemex.mlfbase.service.tasks;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Response;

import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;
import de.rennemex.mlfbase.utility.Logger;

public class ModuleGetDataTask {
	public String getData(String URL){
        Logger.Log("Service: Executing ModuleGetDataTask.execute() with URL: " + URL);
        JsonParser jsonParser = new JsonParser();

        Response response = RequestHelper.getInstance().getResponseFromUrl(URL);
        // No response or an error status gives null, whatever the body holds.
        if (response == null || !response.isSuccessful()) {
            Logger.LogError("Task failed.");
            return null;
        }

        JsonObject responseObject = null;
        try {
            // A body that parses to an array or a primitive makes getAsJsonObject throw, so that
            // case also returns null.
            responseObject = jsonParser.parse(response.body().charStream()).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return responseObject.toString();
	}
}
