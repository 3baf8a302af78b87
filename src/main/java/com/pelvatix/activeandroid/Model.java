/*
 * Base class of every stored object: one instance is one row of its class's table (see
 * TableInfo). save() inserts the row, or updates the row with the model's id, delete() removes
 * it, deepSave() also saves the referenced models and the elements of model lists (each element
 * gets this row's id as parent id, column _pid, and the name of the list field, column _pfield),
 * and loadFromCursor() fills the fields from a cursor row, loading referenced models by id. A
 * deep load (loadFromCursor(c, true), execute(true), executeSingle(true)) also fills each model
 * list with the rows saved into it and loads referenced models deeply; a plain load leaves the
 * lists as they are. The only instance state is the row id and the parent link, since Gson and
 * the XML parser reflect over models; a model has no public fields.
 */
package com.pelvatix.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class Model {

	private Long mId;
	private Long mParentId;
	// transient: Gson serialises models, and Model carries no state but the row id and parent id
	private transient String mParentField;

	// Rows being loaded on this thread, by table name and id, so a reference back to one of them
	// gets that instance instead of being loaded again
	private static final ThreadLocal<Map<String, Model>> sLoading = new ThreadLocal<Map<String, Model>>() {
		@Override
		protected Map<String, Model> initialValue() {
			return new HashMap<String, Model>();
		}
	};

	public Long getId() {
		return mId;
	}

	public void setId(Long id) {
		mId = id;
	}

	/** The _id of the row whose model list holds this one, if saved through deepSave. */
	public Long getParentId() {
		return mParentId;
	}

	/**
	 * Writes the row. A model with an id updates that row (or inserts it under that id when the
	 * row is gone); one without gets the id of the inserted row. An insert skipped by an ON
	 * CONFLICT IGNORE constraint leaves the id as it was. Referenced models are written as their
	 * ids and are not saved themselves.
	 */
	public void save() {
		TableInfo info = Cache.getTableInfo(getClass());
		SQLiteDatabase db = Cache.openDatabase();
		ContentValues values = new ContentValues();
		values.put("_pid", mParentId);
		values.put("_pfield", mParentField);
		for (Map.Entry<Field, String> column : info.getColumns().entrySet()) {
			Field field = column.getKey();
			putValue(values, column.getValue(), field.getType(), get(field));
		}
		if (mId != null) {
			if (db.update(info.getTableName(), values, "_id=?", new String[] { mId.toString() }) > 0) {
				return;
			}
			values.put("_id", mId);
		}
		long id = db.insert(info.getTableName(), null, values);
		if (id != -1) {
			mId = id;
		}
	}

	public void delete() {
		if (mId != null) {
			Cache.openDatabase().delete(Cache.getTableInfo(getClass()).getTableName(), "_id=?",
					new String[] { mId.toString() });
		}
	}

	/**
	 * Saves, in one transaction, the referenced models first (so their ids can be stored), then
	 * this row, then every element of the model lists with this row's id as parent id.
	 */
	public void deepSave() {
		TableInfo info = Cache.getTableInfo(getClass());
		ActiveAndroid.beginTransaction();
		try {
			for (Field field : info.getModelFields()) {
				Model model = (Model) get(field);
				if (model != null) {
					model.deepSave();
				}
			}
			save();
			for (Field field : info.getModelListFields()) {
				List<?> list = (List<?>) get(field);
				if (list == null) {
					continue;
				}
				for (Object element : list) {
					if (element != null) {
						((Model) element).mParentId = mId;
						((Model) element).mParentField = field.getName();
						((Model) element).deepSave();
					}
				}
			}
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Fills the fields from the cursor's current row. Columns are matched by name ignoring case
	 * (the first of equal names wins); fields without a column in the cursor keep their value,
	 * and so do primitive fields whose column is NULL. A deep load also loads the referenced
	 * models deeply and fills each model list with the rows deepSave put into it, in saved order.
	 */
	public void loadFromCursor(Cursor cursor, boolean deep) {
		String[] names = cursor.getColumnNames();
		Map<String, Integer> indexes = new HashMap<String, Integer>();
		for (int i = names.length - 1; i >= 0; i--) {
			indexes.put(names[i].toLowerCase(Locale.US), i);
		}
		Integer index = indexes.get("_id");
		if (index != null) {
			mId = cursor.isNull(index) ? null : cursor.getLong(index);
		}
		index = indexes.get("_pid");
		if (index != null) {
			mParentId = cursor.isNull(index) ? null : cursor.getLong(index);
		}
		index = indexes.get("_pfield");
		if (index != null) {
			mParentField = cursor.getString(index);
		}
		TableInfo info = Cache.getTableInfo(getClass());
		String key = mId != null ? info.getTableName() + ":" + mId : null;
		Map<String, Model> loading = sLoading.get();
		boolean registered = key != null && !loading.containsKey(key);
		if (registered) {
			loading.put(key, this);
		}
		try {
			for (Map.Entry<Field, String> column : info.getColumns().entrySet()) {
				Field field = column.getKey();
				index = indexes.get(column.getValue().toLowerCase(Locale.US));
				if (index == null) {
					continue;
				}
				Object value = readValue(cursor, index, field.getType(), deep);
				if (value != null || !field.getType().isPrimitive()) {
					try {
						field.set(this, value);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
			if (deep && mId != null) {
				for (Field field : info.getModelListFields()) {
					List<Model> list = new Select().from(info.getModelListType(field))
							.where("_pid=? and _pfield=?", mId, field.getName()).orderBy("_id").execute(true);
					try {
						field.set(this, list);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		} finally {
			if (registered) {
				loading.remove(key);
			}
		}
	}

	private Object get(Field field) {
		try {
			return field.get(this);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static void putValue(ContentValues values, String name, Class<?> type, Object value) {
		if (value == null) {
			values.putNull(name);
		} else if (value instanceof Model) {
			values.put(name, ((Model) value).getId());
		} else if (value instanceof Boolean) {
			values.put(name, (Boolean) value ? 1 : 0);
		} else if (value instanceof Date) {
			values.put(name, ((Date) value).getTime());
		} else if (value instanceof Integer) {
			values.put(name, (Integer) value);
		} else if (value instanceof Long) {
			values.put(name, (Long) value);
		} else if (value instanceof String) {
			values.put(name, (String) value);
		} else {
			TypeSerializer serializer = Cache.getSerializer(type);
			putValue(values, name, serializer.getSerializedType(), serializer.serialize(value));
		}
	}

	@SuppressWarnings("unchecked")
	private static Object readValue(Cursor cursor, int index, Class<?> type, boolean deep) {
		if (cursor.isNull(index)) {
			return null;
		} else if (type == String.class) {
			return cursor.getString(index);
		} else if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) != 0;
		} else if (type == Date.class) {
			return new Date(cursor.getLong(index));
		} else if (Model.class.isAssignableFrom(type)) {
			Model loading = sLoading.get().get(Cache.getTableInfo((Class<? extends Model>) type).getTableName()
					+ ":" + cursor.getLong(index));
			if (loading != null && type.isInstance(loading)) {
				return loading;
			}
			return new Select().from((Class<? extends Model>) type).where("_id=?", cursor.getLong(index))
					.executeSingle(deep);
		}
		TypeSerializer serializer = Cache.getSerializer(type);
		return serializer.deserialize(readValue(cursor, index, serializer.getSerializedType(), deep));
	}
}
