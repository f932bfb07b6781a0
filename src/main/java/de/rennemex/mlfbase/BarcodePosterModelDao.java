/*
 * Maps BarcodePosterModel to the BARCODE_POSTER_MODEL table. DaoMaster calls createTable and
 * dropTable. AbstractDao calls bindValues when writing, readKey and readEntity when reading, and
 * updateKeyAfterInsert after an insert. One column order is shared by the Properties ordinals, the
 * CREATE statement, the bind indexes and the cursor offsets, so a new column has to take the same
 * position in all four.
 */
package de.rennemex.mlfbase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "BARCODE_POSTER_MODEL".
 */
public class BarcodePosterModelDao extends AbstractDao<BarcodePosterModel, Long> {

	public static final String TABLENAME = "BARCODE_POSTER_MODEL";

	/**
	 * Properties of entity BarcodePosterModel, for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Ordinals 0 to 6 equal the cursor offsets used in readEntity; the bind index in
		 * bindValues is always the ordinal plus one.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property FeatureName = new Property(1, String.class, "FeatureName", false, "FEATURE_NAME");
		public final static Property ItemTitle = new Property(2, String.class, "ItemTitle", false, "ITEM_TITLE");
		public final static Property ScanDate = new Property(3, Long.class, "ScanDate", false, "SCAN_DATE");
		public final static Property ArticleNumber = new Property(4, String.class, "ArticleNumber", false, "ARTICLE_NUMBER");
		public final static Property ArticleGUID = new Property(5, String.class, "ArticleGUID", false, "ARTICLE_GUID");
		public final static Property URL = new Property(6, String.class, "URL", false, "URL");
	};


	public BarcodePosterModelDao(DaoConfig config) {
		super(config);
	}
	
	public BarcodePosterModelDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true, calling this on a database that already has the table does
		// nothing instead of throwing.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// "_id" INTEGER PRIMARY KEY is the SQLite rowid, so inserting with no id gives the row the
		// next free id.
		db.execSQL("CREATE TABLE " + constraint + "\"BARCODE_POSTER_MODEL\" (" + //
				"\"_id\" INTEGER PRIMARY KEY ," + // 0: id
				"\"FEATURE_NAME\" TEXT," + // 1: FeatureName
				"\"ITEM_TITLE\" TEXT," + // 2: ItemTitle
				"\"SCAN_DATE\" INTEGER," + // 3: ScanDate
				"\"ARTICLE_NUMBER\" TEXT," + // 4: ArticleNumber
				"\"ARTICLE_GUID\" TEXT," + // 5: ArticleGUID
				"\"URL\" TEXT);"); // 6: URL
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BARCODE_POSTER_MODEL\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, BarcodePosterModel entity) {
		// The statement is reused across entities; null fields below are skipped rather than
		// bound, so without clearing them they would keep the previous entity's value.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// SQLite bind indexes start at 1, so column 0 (id) binds at 1 and URL, column 6, binds
			// at 7.
			stmt.bindLong(1, id);
		}

		String FeatureName = entity.getFeatureName();
		if (FeatureName != null) {
			stmt.bindString(2, FeatureName);
		}

		String ItemTitle = entity.getItemTitle();
		if (ItemTitle != null) {
			stmt.bindString(3, ItemTitle);
		}

		Long ScanDate = entity.getScanDate();
		if (ScanDate != null) {
			// ScanDate is stored as an INTEGER count of milliseconds.
			stmt.bindLong(4, ScanDate);
		}

		String ArticleNumber = entity.getArticleNumber();
		if (ArticleNumber != null) {
			stmt.bindString(5, ArticleNumber);
		}

		String ArticleGUID = entity.getArticleGUID();
		if (ArticleGUID != null) {
			stmt.bindString(6, ArticleGUID);
		}

		String URL = entity.getURL();
		if (URL != null) {
			stmt.bindString(7, URL);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// The offset lets this read a cursor whose columns for this entity start later, e.g. after
		// another table's columns in a join.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public BarcodePosterModel readEntity(Cursor cursor, int offset) {
		// Each column is tested with isNull first so an SQL NULL becomes a Java null rather than
		// whatever getLong or getString would return for it.
		BarcodePosterModel entity = new BarcodePosterModel( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // FeatureName
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ItemTitle
			cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // ScanDate
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // ArticleNumber
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ArticleGUID
			cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // URL
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, BarcodePosterModel entity, int offset) {
		// Refills an existing entity in place, with the same offsets as the constructor-based
		// readEntity above.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setFeatureName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setItemTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setScanDate(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
		entity.setArticleNumber(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setArticleGUID(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setURL(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
	}

	@Override
	protected Long updateKeyAfterInsert(BarcodePosterModel entity, long rowId) {
		// Writes the new row id back so that later updates and deletes of this object find its
		// row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(BarcodePosterModel entity) {
		// A null entity yields a null key instead of throwing.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		// Returning true allows AbstractDao to update existing rows of this entity.
		return true;
	}

}
