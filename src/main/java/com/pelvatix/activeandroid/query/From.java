/*
 * The body of a Select or Delete on one model's table. Clauses may be added in any order;
 * toSql() writes them in SQL order (joins, WHERE, GROUP BY, ORDER BY, LIMIT) and leaves the '?'
 * placeholders in. Several where() calls are joined with AND and several orderBy() calls are
 * appended. execute() runs the query and loads every row of the result (all columns of the main
 * table, whatever columns the Select named) into a new model; it never returns null. On a Delete
 * it deletes the matching rows and returns an empty list. The list type is inferred from the
 * caller (List<Item>, ArrayList<Item>, List<SuperclassOfItem>, ...); the list is an ArrayList.
 * execute(true) and executeSingle(true) load deeply (Model.loadFromCursor): referenced models and
 * model lists too.
 */
package com.pelvatix.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.Model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class From {

	private final Class<? extends Model> mType;
	private final String mTable;
	private final boolean mDistinct;
	private final String mColumns;
	private String mAlias;
	private final List<Join> mJoins = new ArrayList<Join>();
	private String mWhere;
	private final List<Object> mArgs = new ArrayList<Object>();
	private String mGroupBy;
	private String mOrderBy;
	private String mLimit;

	/** columns is the Select's column list, or null for a Delete. */
	From(Class<? extends Model> type, boolean distinct, String columns) {
		mType = type;
		mTable = Cache.getTableInfo(type).getTableName();
		mDistinct = distinct;
		mColumns = columns;
	}

	public From as(String alias) {
		mAlias = alias;
		return this;
	}

	public Join join(Class<? extends Model> type) {
		return addJoin("JOIN", type);
	}

	public Join leftJoin(Class<? extends Model> type) {
		return addJoin("LEFT JOIN", type);
	}

	private Join addJoin(String kind, Class<? extends Model> type) {
		Join join = new Join(this, kind, Cache.getTableInfo(type).getTableName());
		mJoins.add(join);
		return join;
	}

	public From where(String clause, Object... args) {
		if (clause != null) {
			mWhere = mWhere == null ? clause : "(" + mWhere + ") AND (" + clause + ")";
			if (args != null) {
				for (Object arg : args) {
					mArgs.add(arg);
				}
			}
		}
		return this;
	}

	public From groupBy(String groupBy) {
		mGroupBy = groupBy;
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = mOrderBy == null ? orderBy : mOrderBy + ", " + orderBy;
		return this;
	}

	public From limit(int limit) {
		mLimit = String.valueOf(limit);
		return this;
	}

	public String toSql() {
		return toSql(mColumns);
	}

	private String toSql(String columns) {
		StringBuilder sql = new StringBuilder(columns == null ? "DELETE"
				: (mDistinct ? "SELECT DISTINCT " : "SELECT ") + columns).append(" FROM ").append(mTable);
		if (mAlias != null) {
			sql.append(" AS ").append(mAlias);
		}
		for (Join join : mJoins) {
			sql.append(join.toSql());
		}
		if (mWhere != null) {
			sql.append(" WHERE ").append(mWhere);
		}
		if (mGroupBy != null) {
			sql.append(" GROUP BY ").append(mGroupBy);
		}
		if (mOrderBy != null) {
			sql.append(" ORDER BY ").append(mOrderBy);
		}
		if (mLimit != null) {
			sql.append(" LIMIT ").append(mLimit);
		}
		return sql.toString();
	}

	public <L extends List<? extends Model>> L execute() {
		return execute(false);
	}

	@SuppressWarnings("unchecked")
	public <L extends List<? extends Model>> L execute(boolean deep) {
		final String[] args = new String[mArgs.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = toArg(mArgs.get(i));
		}
		List<Model> result = new ArrayList<Model>();
		if (mColumns == null) {
			Cache.openDatabase().execSQL(toSql(), args);
			return (L) result;
		}
		Cursor cursor = Cache.openDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				for (int i = 0; i < args.length; i++) {
					if (args[i] == null) {
						query.bindNull(i + 1);
					} else {
						query.bindString(i + 1, args[i]);
					}
				}
				return new SQLiteCursor(driver, editTable, query);
			}
		}, toSql((mAlias != null ? mAlias : mTable) + ".*"), null, null);
		try {
			while (cursor.moveToNext()) {
				Model model = newModel();
				model.loadFromCursor(cursor, deep);
				result.add(model);
			}
		} finally {
			cursor.close();
		}
		return (L) result;
	}

	/** The first row, or null; sets LIMIT 1. */
	public <T extends Model> T executeSingle() {
		return executeSingle(false);
	}

	@SuppressWarnings("unchecked")
	public <T extends Model> T executeSingle(boolean deep) {
		limit(1);
		List<? extends Model> result = execute(deep);
		return result.isEmpty() ? null : (T) result.get(0);
	}

	private static String toArg(Object arg) {
		if (arg == null) {
			return null;
		}
		if (arg instanceof Boolean) {
			return ((Boolean) arg) ? "1" : "0";
		}
		if (arg instanceof Date) {
			return String.valueOf(((Date) arg).getTime());
		}
		if (arg instanceof Model) {
			return String.valueOf(((Model) arg).getId());
		}
		return String.valueOf(arg);
	}

	private Model newModel() {
		try {
			Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create " + mType.getName(), e);
		}
	}
}
