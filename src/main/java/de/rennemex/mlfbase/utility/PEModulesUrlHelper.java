/*
 * Builds portal service URLs by appending query parameters to a configured base URL with
 * Uri.Builder, which encodes each value. Image and poster URLs become "" when the service URL or
 * the guid is missing, so callers can treat "" as no picture. Article URLs always carry module,
 * user and app and add guid, number, ean and category only when they are given.
 */
package de.rennemex.mlfbase.utility;

import android.net.Uri;

/**
 * Baut die URLs der Portal-Dienste (Artikel, Bilder, Plakate).
 */
public class PEModulesUrlHelper {

	/**
	 * @return die Bild-URL oder "", wenn es kein Bild gibt
	 */
	public static String getImageUrlForPEImageService(String imageServiceUrl, String imageGuid, int width, int height) {
		if (imageServiceUrl == null || imageGuid == null || imageGuid.isEmpty()) {
			return "";
		}
		// Example: base "img", guid "abc", 600 by 600 gives "img?guid=abc&w=600&h=600".
		return Uri.parse(imageServiceUrl).buildUpon().appendQueryParameter("guid", imageGuid)
				.appendQueryParameter("w", String.valueOf(width)).appendQueryParameter("h", String.valueOf(height)).toString();
	}

	public static String getImageUrlForPEPosterService(String posterServiceUrl, String articleGuid, String vorlage) {
		if (posterServiceUrl == null || articleGuid == null || articleGuid.isEmpty()) {
			return "";
		}
		Uri.Builder builder = Uri.parse(posterServiceUrl).buildUpon().appendQueryParameter("guid", articleGuid);
		// Without a template the service is called with the guid only.
		if (vorlage != null) {
			builder.appendQueryParameter("template", vorlage);
		}
		return builder.toString();
	}

	/**
	 * Ohne articleGuid, articleNumber und ean liefert der Dienst alle Artikel des Moduls, sonst den einen Artikel.
	 */
	public static String GetArticle(String articleServiceUrl, String articleGuid, String articleNumber, String ean,
			String userGuid, String appName, String moduleName, String category) {
		Uri.Builder builder = Uri.parse(articleServiceUrl).buildUpon();
		if (articleGuid != null) {
			builder.appendQueryParameter("guid", articleGuid);
		}
		if (articleNumber != null) {
			builder.appendQueryParameter("number", articleNumber);
		}
		if (ean != null) {
			builder.appendQueryParameter("ean", ean);
		}
		// The module is always sent, between the optional article keys and the category.
		builder.appendQueryParameter("module", moduleName);
		if (category != null) {
			builder.appendQueryParameter("category", category);
		}
		return builder.appendQueryParameter("user", userGuid).appendQueryParameter("app", appName).toString();
	}
}
