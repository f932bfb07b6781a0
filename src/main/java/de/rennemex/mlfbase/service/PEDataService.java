/*
 * Downloads each module's articles from its ArticleService and caches them in the database, one
 * row per module and category. ACTION_GET_MODULE_DATA loads the single module named by MODULENAME;
 * ACTION_GET_ALL_DATA loads every configured module that has an ArticleService, then WhatsNew
 * (KioskWhatsNew in kiosk mode) twice, for the Banner and Splash categories. loadModule posts a
 * ModuleDataLoadEvent with the new row, or with null when the download gave nothing. Requests run
 * one after another on the IntentService worker thread.
 */
package de.rennemex.mlfbase.service;

import android.app.IntentService;
import android.content.Intent;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.service.tasks.ModuleGetDataTask;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEAppStartReader;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;

/**
 * Lädt die Artikel der Module vom Portal, legt je Modul (und Kategorie) genau eine CacheModel-Zeile ab und meldet sie
 * mit ModuleDataLoadEvent (model null, wenn das Laden fehlschlug).
 */
public class PEDataService extends IntentService {

	public PEDataService() {
		super("PEDataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Logger.Log("PEDataService: " + action);
		if ("de.rennemex.actions.ACTION_GET_MODULE_DATA".equals(action)) {
			String moduleName = intent.getStringExtra("MODULENAME");
			// The category comes from the module config; null means the row is stored and replaced
			// without a category.
			loadModule(intent.getStringExtra("MODULETYPE"), moduleName,
					PEConfigReader.getModuleByString(moduleName).getString("Category"));
		} else if ("de.rennemex.actions.ACTION_GET_ALL_DATA".equals(action)) {
			for (PEConfigReader.ACKFeaturePair pair : PEConfigReader.allModules) {
				ConfigModule module = PEConfigReader.getModuleByString(pair.FeatureName);
				if (module.getString("ArticleService") != null) {
					loadModule(pair.FeatureType.name(), pair.FeatureName, module.getString("Category"));
				}
			}
			// Kiosk mode reads another module, so WhatsNew data follows the mode that is active.
			String whatsNewName = App.getInstance().kioskModeActive ? "KioskWhatsNew" : "WhatsNew";
			if (PEConfigReader.getModuleByString(whatsNewName).getString("ArticleService") != null) {
				// Two calls with different categories leave two cache rows for the same module,
				// because loadModule only deletes rows of the same category.
				loadModule(Feature.WhatsNew.name(), whatsNewName, "Banner");
				loadModule(Feature.WhatsNew.name(), whatsNewName, "Splash");
			}
		}
	}

	private void loadModule(String featureType, String featureName, String category) {
		// Guid, number and ean are null, so the URL carries only the module, category, user and
		// app parameters.
		String url = PEModulesUrlHelper.GetArticle(PEConfigReader.getModuleByString(featureName).getString("ArticleService"),
				null, null, null, PEAppStartReader.getUserGuid(), PEAppStartReader.getAppName(), featureName, category);
		String data = new ModuleGetDataTask().getData(url);
		// On failure the old cached rows stay untouched; only the null event is sent.
		if (data == null) {
			BusProvider.getInstance().post(new ModuleDataLoadEvent(null));
			return;
		}
		CacheModelDao dao = App.getInstance().getDaoSession().getCacheModelDao();
		for (CacheModel old : dao.queryBuilder().where(CacheModelDao.Properties.FeatureType.eq(featureType),
				CacheModelDao.Properties.FeatureName.eq(featureName)).list()) {
			// Null-safe category match: a null category deletes only rows without one, and loading
			// "Banner" leaves the "Splash" row of the same module in place.
			if (category == null ? old.getCategory() == null : category.equals(old.getCategory())) {
				dao.delete(old);
			}
		}
		CacheModel model = new CacheModel(null, featureType, featureName, category, data);
		dao.insert(model);
		BusProvider.getInstance().post(new ModuleDataLoadEvent(model));
	}
}
