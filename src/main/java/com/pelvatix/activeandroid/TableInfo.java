/*
 * Describes the table of one model class: its name, its columns and the CREATE TABLE statement.
 * Every non-static, non-transient field of the class and of its Model superclasses is a column,
 * unless marked @Column(isTransient = true) or of a type with no column type (String[], a List of
 * non-models, ...), which is skipped. Columns are INTEGER for int, long, boolean (1/0), Date
 * (epoch millis) and model references (the referenced row's _id), TEXT for String, and the
 * serialized type's column type for fields handled by a TypeSerializer. List fields of models
 * are not columns: their elements are rows of their own table whose _pid is this row's _id and
 * whose _pfield is the list field's name.
 */
package com.pelvatix.activeandroid;

import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.annotation.Table;
import com.pelvatix.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TableInfo {

	private final String mTableName;
	private final Map<Field, String> mColumns = new LinkedHashMap<Field, String>();
	private final List<Field> mModelFields = new ArrayList<Field>();
	private final List<Field> mModelListFields = new ArrayList<Field>();
	private final String mCreateSql;

	TableInfo(Class<? extends Model> type) {
		Table table = type.getAnnotation(Table.class);
		mTableName = table != null && table.name().length() > 0 ? table.name()
				: type.getName().replace('.', '_').replace('$', '_');

		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
				.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT, _pid INTEGER, _pfield TEXT");
		// SQLite column names ignore case; a name met twice (a hidden superclass field) is kept once.
		Set<String> names = new HashSet<String>();
		names.add("_id");
		names.add("_pid");
		names.add("_pfield");
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || field.isSynthetic()
						|| (column != null && column.isTransient())) {
					continue;
				}
				field.setAccessible(true);
				if (getModelListType(field) != null) {
					mModelListFields.add(field);
					continue;
				}
				String sqlType = getSqlType(field.getType());
				String name = column != null && column.name().length() > 0 ? column.name() : field.getName();
				if (sqlType == null || !names.add(name.toLowerCase(Locale.US))) {
					continue;
				}
				mColumns.put(field, name);
				if (Model.class.isAssignableFrom(field.getType())) {
					mModelFields.add(field);
				}
				sql.append(", ").append(name).append(' ').append(sqlType);
				if (column != null && column.unique()) {
					sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
				}
			}
		}
		if (table != null && table.unique() && table.uniqueColumns().length() > 0) {
			sql.append(", UNIQUE (").append(table.uniqueColumns()).append(") ON CONFLICT ")
					.append(table.onUniqueConflict());
		}
		mCreateSql = sql.append(')').toString();
	}

	public String getTableName() {
		return mTableName;
	}

	/** Column fields, in declaration order from the class up, with their column names. */
	Map<Field, String> getColumns() {
		return mColumns;
	}

	String getCreateSql() {
		return mCreateSql;
	}

	/** Fields whose type is a model. */
	public List<Field> getModelFields() {
		return mModelFields;
	}

	/** Fields of type List of a model. */
	public List<Field> getModelListFields() {
		return mModelListFields;
	}

	/** The element type of a List-of-model field, or null for any other field. */
	@SuppressWarnings("unchecked")
	public Class<? extends Model> getModelListType(Field field) {
		if (!List.class.isAssignableFrom(field.getType()) || !(field.getGenericType() instanceof ParameterizedType)) {
			return null;
		}
		Type element = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
		return element instanceof Class && Model.class.isAssignableFrom((Class<?>) element)
				? (Class<? extends Model>) element : null;
	}

	/** The column type for a field type, or null when the type cannot be stored. */
	static String getSqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class || type == Date.class
				|| Model.class.isAssignableFrom(type)) {
			return "INTEGER";
		}
		TypeSerializer serializer = Cache.getSerializer(type);
		return serializer == null ? null : getSqlType(serializer.getSerializedType());
	}
}
