/*
 * Builds and holds one DAO for each of the four tables over a shared database. The constructor
 * clones the config of each DAO registered by DaoMaster, gives the clone an identity scope of the
 * requested type and creates the DAO with it. It then registers each DAO under its entity class.
 * clear empties those scopes, and the getters return the same DAO instances on every call.
 */
package de.rennemex.mlfbase;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

	private final DaoConfig cacheModelDaoConfig;
	private final DaoConfig pushModelDaoConfig;
	private final DaoConfig shoppingListModelDaoConfig;
	private final DaoConfig barcodePosterModelDaoConfig;

	private final CacheModelDao cacheModelDao;
	private final PushModelDao pushModelDao;
	private final ShoppingListModelDao shoppingListModelDao;
	private final BarcodePosterModelDao barcodePosterModelDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
			daoConfigMap) {
		super(db);

		// Cloning gives this session its own config and identity scope, so objects cached here are
		// not shared with another session from the same DaoMaster.
		cacheModelDaoConfig = daoConfigMap.get(CacheModelDao.class).clone();
		cacheModelDaoConfig.initIdentityScope(type);

		pushModelDaoConfig = daoConfigMap.get(PushModelDao.class).clone();
		pushModelDaoConfig.initIdentityScope(type);

		shoppingListModelDaoConfig = daoConfigMap.get(ShoppingListModelDao.class).clone();
		shoppingListModelDaoConfig.initIdentityScope(type);

		barcodePosterModelDaoConfig = daoConfigMap.get(BarcodePosterModelDao.class).clone();
		barcodePosterModelDaoConfig.initIdentityScope(type);

		// The DAOs are created only after every config has its identity scope, because each DAO
		// takes its config at construction.
		cacheModelDao = new CacheModelDao(cacheModelDaoConfig, this);
		pushModelDao = new PushModelDao(pushModelDaoConfig, this);
		shoppingListModelDao = new ShoppingListModelDao(shoppingListModelDaoConfig, this);
		barcodePosterModelDao = new BarcodePosterModelDao(barcodePosterModelDaoConfig, this);

		// Registering by entity class lets the generic methods of AbstractDaoSession find the
		// right DAO for a given object.
		registerDao(CacheModel.class, cacheModelDao);
		registerDao(PushModel.class, pushModelDao);
		registerDao(ShoppingListModel.class, shoppingListModelDao);
		registerDao(BarcodePosterModel.class, barcodePosterModelDao);
	}
	
	public void clear() {
		// Empties only the in-memory identity caches; the database rows stay, and the next load
		// builds new objects.
		cacheModelDaoConfig.getIdentityScope().clear();
		pushModelDaoConfig.getIdentityScope().clear();
		shoppingListModelDaoConfig.getIdentityScope().clear();
		barcodePosterModelDaoConfig.getIdentityScope().clear();
	}

	public CacheModelDao getCacheModelDao() {
		return cacheModelDao;
	}

	public PushModelDao getPushModelDao() {
		return pushModelDao;
	}

	public ShoppingListModelDao getShoppingListModelDao() {
		return shoppingListModelDao;
	}

	public BarcodePosterModelDao getBarcodePosterModelDao() {
		return barcodePosterModelDao;
	}

}
