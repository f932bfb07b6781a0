/*
 * Maps PushModel to PUSH_MODEL, with the two Boolean fields stored as INTEGER 1 or 0. DaoMaster
 * creates and drops the table. AbstractDao calls bindValues on writes, readKey and readEntity on
 * reads, and updateKeyAfterInsert after an insert. Column order is the same in Properties, the
 * CREATE statement, the bind indexes and the cursor offsets, and must stay aligned when a column
 * is added.
 */
package de.rennemex.mlfbase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PUSH_MODEL".
 */
public class PushModelDao extends AbstractDao<PushModel, Long> {

	public static final String TABLENAME = "PUSH_MODEL";

	/**
	 * Properties of entity PushModel, for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Ordinals 0 to 6 are the cursor offsets; the bind index is always the ordinal plus one.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property FeatureName = new Property(1, String.class, "FeatureName", false, "FEATURE_NAME");
		public final static Property Title = new Property(2, String.class, "Title", false, "TITLE");
		public final static Property Message = new Property(3, String.class, "Message", false, "MESSAGE");
		public final static Property DateTimeReceived = new Property(4, Long.class, "DateTimeReceived", false, "DATE_TIME_RECEIVED");
		public final static Property ModuleWithMarkOpened = new Property(5, Boolean.class, "ModuleWithMarkOpened", false, "MODULE_WITH_MARK_OPENED");
		public final static Property DialogOpened = new Property(6, Boolean.class, "DialogOpened", false, "DIALOG_OPENED");
	};


	public PushModelDao(DaoConfig config) {
		super(config);
	}
	
	public PushModelDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true, an existing table is left untouched instead of failing.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// "_id" INTEGER PRIMARY KEY is the SQLite rowid, filled in at insert when id is null.
		db.execSQL("CREATE TABLE " + constraint + "\"PUSH_MODEL\" (" + //
				"\"_id\" INTEGER PRIMARY KEY ," + // 0: id
				"\"FEATURE_NAME\" TEXT," + // 1: FeatureName
				"\"TITLE\" TEXT," + // 2: Title
				"\"MESSAGE\" TEXT," + // 3: Message
				"\"DATE_TIME_RECEIVED\" INTEGER," + // 4: DateTimeReceived
				"\"MODULE_WITH_MARK_OPENED\" INTEGER," + // 5: ModuleWithMarkOpened
				"\"DIALOG_OPENED\" INTEGER);"); // 6: DialogOpened
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PUSH_MODEL\"";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, PushModel entity) {
		// Null fields below are skipped, so clearing first keeps values from the last bound entity
		// from leaking into this row.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// Bind indexes are 1-based: id at 1, DialogOpened at 7.
			stmt.bindLong(1, id);
		}

		String FeatureName = entity.getFeatureName();
		if (FeatureName != null) {
			stmt.bindString(2, FeatureName);
		}

		String Title = entity.getTitle();
		if (Title != null) {
			stmt.bindString(3, Title);
		}

		String Message = entity.getMessage();
		if (Message != null) {
			stmt.bindString(4, Message);
		}

		Long DateTimeReceived = entity.getDateTimeReceived();
		if (DateTimeReceived != null) {
			// DateTimeReceived is stored as an INTEGER.
			stmt.bindLong(5, DateTimeReceived);
		}

		Boolean ModuleWithMarkOpened = entity.getModuleWithMarkOpened();
		if (ModuleWithMarkOpened != null) {
			// SQLite has no boolean type, so true is bound as 1 and false as 0; a null Boolean
			// stays SQL NULL.
			stmt.bindLong(6, ModuleWithMarkOpened ? 1L : 0L);
		}

		Boolean DialogOpened = entity.getDialogOpened();
		if (DialogOpened != null) {
			stmt.bindLong(7, DialogOpened ? 1L : 0L);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// Key read from the offset column; NULL gives a null key.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public PushModel readEntity(Cursor cursor, int offset) {
		// A Boolean column reads as true for any non-zero value, so 1 gives true and 0 gives
		// false, while NULL stays null.
		PushModel entity = new PushModel( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // FeatureName
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Title
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Message
			cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // DateTimeReceived
			cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // ModuleWithMarkOpened
			cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // DialogOpened
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, PushModel entity, int offset) {
		// Refills an existing entity in place with the same offsets and Boolean decoding as the
		// constructor-based readEntity above.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setFeatureName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setMessage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setDateTimeReceived(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
		entity.setModuleWithMarkOpened(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
		entity.setDialogOpened(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
	}

	@Override
	protected Long updateKeyAfterInsert(PushModel entity, long rowId) {
		// Copies the new row id into the entity so later updates and deletes can address its row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(PushModel entity) {
		// Returns a null key for a null entity.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		// True lets AbstractDao update rows of this entity.
		return true;
	}

}
