/*
 * The ORM's shared state: the application context, the one open database (oxygen.db), a
 * TableInfo per model class, whose table is created the first time the class is used, and the
 * TypeSerializers. Serializers need no registration: the first time a field type has no built-in
 * column type, the app's classes under com.pelvatix whose names end in "Serializer" are scanned
 * (the dex file on a device, the class directories on a JVM) and each TypeSerializer found is
 * kept under its deserialized type.
 */
package com.pelvatix.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvatix.activeandroid.serializer.TypeSerializer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dalvik.system.DexFile;

public final class Cache {

	public static final String DATABASE_NAME = "oxygen.db";
	private static final String SCAN_ROOT = "com.pelvatix";

	private static Context sContext;
	private static SQLiteDatabase sDatabase;
	private static final Map<Class<?>, TableInfo> sTableInfos = new ConcurrentHashMap<Class<?>, TableInfo>();
	private static Map<Class<?>, TypeSerializer> sSerializers;

	private Cache() {
	}

	/** Keeps the application context; ignored while an earlier context is kept. */
	static synchronized void initialize(Context context) {
		if (sContext == null) {
			Context app = context.getApplicationContext();
			sContext = app != null ? app : context;
		}
	}

	static synchronized void dispose() {
		if (sDatabase != null) {
			sDatabase.close();
		}
		sDatabase = null;
		sContext = null;
		sTableInfos.clear();
	}

	public static synchronized Context getContext() {
		if (sContext == null) {
			throw new IllegalStateException("ActiveAndroid.initialize has not been called");
		}
		return sContext;
	}

	/** The shared database; callers may keep cursors on it, so it is never closed under them. */
	public static synchronized SQLiteDatabase openDatabase() {
		if (sDatabase == null || !sDatabase.isOpen()) {
			sDatabase = getContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		}
		return sDatabase;
	}

	/**
	 * The table description of a model class, creating its table if needed. The SQL runs outside
	 * any lock of this class, and the table counts as created only when that was not inside a
	 * transaction, which could still roll it back.
	 */
	public static TableInfo getTableInfo(Class<? extends Model> type) {
		TableInfo info = sTableInfos.get(type);
		if (info == null) {
			info = new TableInfo(type);
			SQLiteDatabase db = openDatabase();
			db.execSQL(info.getCreateSql());
			if (!db.inTransaction()) {
				sTableInfos.put(type, info);
			}
		}
		return info;
	}

	static synchronized TypeSerializer getSerializer(Class<?> type) {
		if (sSerializers == null) {
			sSerializers = new HashMap<Class<?>, TypeSerializer>();
			for (String name : scanClassNames()) {
				if (!name.startsWith(SCAN_ROOT) || !name.endsWith("Serializer")) {
					continue;
				}
				try {
					Class<?> c = Class.forName(name, false, Cache.class.getClassLoader());
					if (TypeSerializer.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
						Constructor<?> constructor = c.getDeclaredConstructor();
						constructor.setAccessible(true);
						TypeSerializer serializer = (TypeSerializer) constructor.newInstance();
						sSerializers.put(serializer.getDeserializedType(), serializer);
					}
				} catch (Exception e) {
					android.util.Log.e("ActiveAndroid", "Could not load serializer " + name, e);
				}
			}
		}
		return sSerializers.get(type);
	}

	private static List<String> scanClassNames() {
		List<String> names = new ArrayList<String>();
		try {
			if ("Dalvik".equals(System.getProperty("java.vm.name"))) {
				DexFile dexFile = new DexFile(getContext().getPackageCodePath());
				try {
					Enumeration<String> entries = dexFile.entries();
					while (entries.hasMoreElements()) {
						names.add(entries.nextElement());
					}
				} finally {
					dexFile.close();
				}
			} else {
				Enumeration<URL> urls = Cache.class.getClassLoader().getResources(SCAN_ROOT.replace('.', '/'));
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					if ("file".equals(url.getProtocol())) {
						addClassNames(new File(url.toURI()), SCAN_ROOT, names);
					}
				}
			}
		} catch (Exception e) {
			android.util.Log.e("ActiveAndroid", "Could not scan for serializers", e);
		}
		return names;
	}

	private static void addClassNames(File dir, String packageName, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				addClassNames(file, packageName + "." + name, names);
			} else if (name.endsWith(".class")) {
				names.add(packageName + "." + name.substring(0, name.length() - ".class".length()));
			}
		}
	}
}
