/*
 * Maps CacheModel to CACHE_MODEL with five columns, all TEXT except the key. DaoMaster creates and
 * drops the table. AbstractDao uses bindValues to write, readKey and readEntity to read, and
 * updateKeyAfterInsert to give a new object its row id. The Properties ordinals, the column list,
 * the bind indexes and the cursor offsets all follow one order, and they must change together.
 */
package de.rennemex.mlfbase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CACHE_MODEL".
 */
public class CacheModelDao extends AbstractDao<CacheModel, Long> {

	public static final String TABLENAME = "CACHE_MODEL";

	/**
	 * Properties of entity CacheModel, for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Ordinals 0 to 4 are the cursor offsets used in readEntity; bind indexes are these plus
		 * one.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property FeatureType = new Property(1, String.class, "FeatureType", false, "FEATURE_TYPE");
		public final static Property FeatureName = new Property(2, String.class, "FeatureName", false, "FEATURE_NAME");
		public final static Property Category = new Property(3, String.class, "Category", false, "CATEGORY");
		public final static Property Value = new Property(4, String.class, "Value", false, "VALUE");
	};


	public CacheModelDao(DaoConfig config) {
		super(config);
	}
	
	public CacheModelDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true, an existing table is left as it is instead of causing an error.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// The "_id" INTEGER PRIMARY KEY column is the SQLite rowid, assigned automatically when id
		// is null at insert.
		db.execSQL("CREATE TABLE " + constraint + "\"CACHE_MODEL\" (" + //
				"\"_id\" INTEGER PRIMARY KEY ," + // 0: id
				"\"FEATURE_TYPE\" TEXT," + // 1: FeatureType
				"\"FEATURE_NAME\" TEXT," + // 2: FeatureName
				"\"CATEGORY\" TEXT," + // 3: Category
				"\"VALUE\" TEXT);"); // 4: Value
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CACHE_MODEL\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, CacheModel entity) {
		// Clears earlier bindings because null fields below are not bound; otherwise they would
		// keep the last entity's values.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// Bind indexes are 1-based: id at 1 through Value at 5.
			stmt.bindLong(1, id);
		}

		String FeatureType = entity.getFeatureType();
		if (FeatureType != null) {
			stmt.bindString(2, FeatureType);
		}

		String FeatureName = entity.getFeatureName();
		if (FeatureName != null) {
			stmt.bindString(3, FeatureName);
		}

		String Category = entity.getCategory();
		if (Category != null) {
			stmt.bindString(4, Category);
		}

		String Value = entity.getValue();
		if (Value != null) {
			// A null Value stays unbound and is stored as SQL NULL.
			stmt.bindString(5, Value);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// Reads the key at the given offset; a NULL _id gives a null key.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public CacheModel readEntity(Cursor cursor, int offset) {
		// isNull is checked before each get so that NULL columns arrive as null fields.
		CacheModel entity = new CacheModel( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // FeatureType
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // FeatureName
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Category
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // Value
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, CacheModel entity, int offset) {
		// Overwrites every field of the given entity from the cursor, in the same column order as
		// the constructor above.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setFeatureType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setFeatureName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setCategory(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setValue(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
	}

	@Override
	protected Long updateKeyAfterInsert(CacheModel entity, long rowId) {
		// Stores the row id from the insert in the entity so it can later be updated or deleted by
		// key.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(CacheModel entity) {
		// A null entity returns a null key.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		// True lets AbstractDao run updates for this entity.
		return true;
	}

}
