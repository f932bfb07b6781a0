package de.rennemex.mlfbase.utility;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Bild-URLs der Artikel eines Moduls: ImageService des Moduls mit der Guid aus dem Feld ImageField, sonst der ArticleGuid.
 */
public class PEImageUrlGenerator {
	private static final int SIZE = 600;

	public static String getImageUrlForModelWithArticleGuid(Feature feature, String featureName, JsonObject item, String articleGuid) {
		ConfigModule module = PEConfigReader.getModuleByString(featureName);
		String field = module.getString("ImageField");
		String guid = articleGuid;
		if (field != null) {
			JsonElement value = item == null ? null : item.get(field);
			guid = value == null || value.isJsonNull() ? null : value.getAsString();
		}
		return PEModulesUrlHelper.getImageUrlForPEImageService(module.getString("ImageService"), guid, SIZE, SIZE);
	}

	/**
	 * @return eine URL je Artikel in der Reihenfolge von "articles", "" für Artikel ohne Bild
	 */
	public static List<String> getImageUrlsForModel(CacheModel model) {
		List<String> ret = new ArrayList<>();
		for (JsonElement element : new JsonParser().parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray()) {
			JsonObject item = element.getAsJsonObject();
			String guid = item.has("ArticleGuid") ? item.get("ArticleGuid").getAsString() : null;
			ret.add(getImageUrlForModelWithArticleGuid(Feature.valueOf(model.getFeatureType()), model.getFeatureName(), item, guid));
		}
		return ret;
	}
}
