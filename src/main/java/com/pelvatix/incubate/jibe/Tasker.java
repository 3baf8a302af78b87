/*
 * Turns a BaseTaskUnit class into a Task by flattening its dependency chain depth first, keeps
 * that Task in a static URI-keyed registry, and asks TaskManager to run it. Callers either use
 * execute directly or go through a TaskDefinition builder that collects unit classes and query
 * options before execute builds the request URI. Registration is lazy and happens once per unit
 * class. The UriLocator may be supplied before or after registration, since registerLocater copies
 * already built tasks into it. The registry, locator and locator log are static and shared by
 * every caller, and registration and locator changes are serialized on the class lock.
 */
package com.pelvatix.incubate.jibe;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.Task;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.jibe.UriLocator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds {@link Task}s from the dependency chains of {@link BaseTaskUnit}s and
 * requests their execution through {@link TaskManager}.
 */
public class Tasker extends TaskManager {

	public static final String TAG = Tasker.class.getSimpleName();
	public static final boolean DEBUG = false;

	// All tasks should be have task loader system unique Uri
	// The service name is used to produce unique URI for the tasks.
	private static final String SERVICE_URI = "task://com.pelvatix.thebe/";

	/**
	 * Set by registerLocater and cleared by unregisterLocater; while null, new tasks go only into
	 * REGISTERED and reach a locator once one is registered.
	 */
	private static UriLocator<Task> LOCATOR = null;
	/**
	 * Every task built so far, keyed by the getUri form without a query string; it is never
	 * cleared, so each unit class is built at most once unless building fails.
	 */
	private static HashMap<String, Task> REGISTERED = new HashMap<String, Task>(
			30);
	/**
	 * Trace left by the last registerLocater call, read only by dump.
	 */
	private static String LOCATOR_LOG = null; // extra information with locator
												// strings

	/**
	 * Start here. Registers the task unit if required and requests its
	 * execution.
	 * 
	 * @param context
	 */
	public static void execute(Context context,
			Class<? extends BaseTaskUnit> taskUnit) {
		new TaskDefinition(context, taskUnit).execute();
	}

	public static void execute2(Context context,
			Class<? extends BaseTaskUnit> taskUnit) {
		new TaskDefinition(context, taskUnit).execute2();
	}

	/**
	 * You can define more that one task unit to be scheduled for execution.
	 * <pre>
	 * Tasker.build(this).addTask(MyTaskClass).addTask(MyTaskClass2).execute();
	 * </pre>
	 * 
	 * @param context
	 * @return
	 */
	public static TaskDefinition build(Context context) {
		return new TaskDefinition(context);
	}

	/**
	 * You can define more that one task unit to be scheduled for execution.
	 * <pre>
	 * Tasker.build(this, MyTaskClass).addTask(MyTaskClass2).execute();
	 * </pre>
	 * 
	 * @param context
	 * @return
	 */
	public static TaskDefinition build(Context context,
			Class<? extends BaseTaskUnit> taskUnit) {
		return new TaskDefinition(context, taskUnit);
	}

	/**
	 * You can register listener for the task being executed/re-executed. see
	 * {@link TaskManager#registerListener(Uri, TaskStatusListener)}
	 * 
	 * @param taskunit
	 *            TaskUnit to register listener
	 * @param listener
	 *            Listener that should be called on various task states.
	 */
	public static void registerListener(Class<? extends BaseTaskUnit> taskunit,
			TaskStatusListener listener) {
		// Listens on the bare getUri form, without the query string that execute appends.
		registerListener(Uri.parse(getUri(taskunit)), listener);
	}

	/**
	 * Collects unit classes and options; each execute call registers and requests every collected
	 * unit with the same options string.
	 */
	public static class TaskDefinition {
		List<Class<? extends BaseTaskUnit>> taskUnits = new ArrayList<Class<? extends BaseTaskUnit>>(
				1);

		List<String> options = null;
		Context context;

		/**
		 * Units whose names are passed along as the forceLoadUnits option.
		 */
		List<Class<? extends BaseTaskUnit>> forceLoadUnits = null;

		TaskDefinition(Context context) {
			this.context = context;
		}

		TaskDefinition(Context context, Class<? extends BaseTaskUnit> taskunit) {
			addTask(taskunit);
			this.context = context;
		}

		public TaskDefinition addOption(String name, String value) {
			if (options == null) {
				options = new ArrayList<String>(2);
			}
			options.add(name + "=" + value);
			return this;
		}

		/**
		 * Copies only the units added so far, so a unit added after this call is not force loaded.
		 */
		public TaskDefinition forceLoad() {
			if (forceLoadUnits == null) {
				forceLoadUnits = new ArrayList<Class<? extends BaseTaskUnit>>(2);
			}
			for (Class<? extends BaseTaskUnit> task : taskUnits)
				forceLoadUnits.add(task);
			return this;
		}

		public TaskDefinition forceLoad(
				Class<? extends BaseTaskUnit> taskUnitClass) {

			if (forceLoadUnits == null) {
				forceLoadUnits = new ArrayList<Class<? extends BaseTaskUnit>>(2);
			}
			forceLoadUnits.add(taskUnitClass);
			return this;
		}

		public TaskDefinition addTask(Class<? extends BaseTaskUnit> taskunit) {
			taskUnits.add(taskunit);
			return this;
		}

		/**
		 * Units are registered and requested one at a time in the order they were added; a unit
		 * whose registration failed is still requested.
		 */
		public void execute() {
			for (Class<? extends BaseTaskUnit> taskUnit : taskUnits) {
				registerIfRequired(taskUnit);
				requestTaskExecution(context,
						getTaskUri(taskUnit, getOptionsString()));
			}
		}
		
		/**
		 * Same as execute, but requests through TaskManager.requestTaskExecution2.
		 */
		public void execute2() {
			for (Class<? extends BaseTaskUnit> taskUnit : taskUnits) {
				registerIfRequired(taskUnit);
				// to call EXECUTE2 
				TaskManager.requestTaskExecution2(context,
						getTaskUri(taskUnit, getOptionsString()));
			}
		}

		/**
		 * Returns an empty string when neither options nor force-load units were given, which
		 * leaves the URI ending in a bare question mark.
		 */
		private String getOptionsString() {
			StringBuilder builder;
			if (options == null && forceLoadUnits == null)
				return "";
			else {
				List<String> allOptions = new ArrayList<String>(2);
				if (options != null) {
					allOptions.addAll(options);
				}
				if (forceLoadUnits != null) {
					String forceLoadQv = "";
					// Example: force loading com.example.A and com.example.B yields
					// com_example_A,com_example_B, with the comma only between entries.
					for (int f = 0; f < forceLoadUnits.size(); f++) {
						forceLoadQv += forceLoadUnits.get(f)
								.getCanonicalName().replace(".", "_");
						if (f < forceLoadUnits.size() - 1) {
							forceLoadQv += ",";
						}
					}
					allOptions.add("forceLoadUnits" + "=" + forceLoadQv);
				}
				builder = new StringBuilder();
				// Joins name=value pairs with ampersands: addOption("a","1") plus forceLoad of
				// com.example.A gives a=1&forceLoadUnits=com_example_A; values are not URL-encoded
				// here.
				for (int i = 0; i < allOptions.size(); i++) {
					builder.append(allOptions.get(i));
					if (i < (allOptions.size() - 1)) {
						builder.append("&");
					}
				}
				return builder.toString();
			}

		}
	}

	/**
	 * The question mark is always added, so empty options give the registry URI followed by ?.
	 */
	private static Uri getTaskUri(Class<? extends BaseTaskUnit> taskUnit,
			String options) {
		return Uri.parse(getUri(taskUnit) + "?" + options);
	}

	/**
	 * Synchronized on the class so two threads requesting the same unit cannot both build and
	 * register it.
	 */
	private static synchronized void registerIfRequired(
			Class<? extends BaseTaskUnit> taskUnit) {
		String uri = getUri(taskUnit);
		if (!REGISTERED.containsKey(uri)) {
			try {
				// Building throws if the class has no public no-argument constructor or if its
				// dependencies loop; either exception lands in the catch below.
				List<TaskUnit> inOrderList = getTaskList(taskUnit);
				TaskUnit[] unitList = inOrderList
						.toArray(new TaskUnit[inOrderList.size()]);
				Task task = new Task(unitList);
				// Without a locator the task is only recorded, and registerLocater adds it later.
				if (LOCATOR != null) {
					LOCATOR.add(Uri.parse(uri), task);
				}
				REGISTERED.put(uri, task);

			} catch (Exception ex) {
				// Nothing is stored on failure, so the next request for this unit tries to build
				// it again.
				Track.error("Tasker registration failed for "
						+ taskUnit.getName(), ex);
			}
		}
	}

	/**
	 * Get the flat list of TaskUnits based on the dependency tree. The tree
	 * traversal is depth first.
	 * 
	 * @param taskUnit
	 * @return
	 * @throws Exception
	 */
	public static List<TaskUnit> getTaskList(
			Class<? extends BaseTaskUnit> taskUnit) throws Exception {
		// getConstructor finds only a public no-argument constructor; the new instance is the root
		// of the dependency walk.
		Constructor<? extends BaseTaskUnit> constructor = taskUnit.getConstructor();
		BaseTaskUnit thisTaskUnit = constructor.newInstance();
		return getInOrderTaskList(thisTaskUnit, new ArrayList<String>(6));
	}

	@SuppressWarnings("unused")
	private static void dumpLocatorInfo(Class<? extends BaseTaskUnit> taskUnit) {
		try {
			Field f = LOCATOR.getClass().getDeclaredField("list");
			f.setAccessible(true);

			@SuppressWarnings("unchecked")
			ArrayList<TaskUnit> list = (ArrayList<TaskUnit>) f.get(LOCATOR);
			Log.d(TAG, "Checking if task is registered " + taskUnit.getName()
					+ ", Total registered tasks :" + list.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private static void dumpTaskUnits(Class<? extends BaseTaskUnit> taskUnit,
			TaskUnit[] unitList) {
		String list = "";
		for (TaskUnit tu : unitList)
			list += tu.getClass().getSimpleName() + ", ";
		Log.d(TAG, "Task definition created for " + taskUnit.getName()
				+ ", UnitList :" + list);
	}

	/**
	 * Builds a one-line diagnostic between tildes from both locators' hash codes, the last locator
	 * log and every registered URI; if an exception occurs, only the part built so far is
	 * returned.
	 */
	public static String dump(UriLocator<Task> currentLocator) {

		StringBuilder sb = new StringBuilder(500);
		try {
			sb.append("~TaskerDump currentLocator:")
					.append(currentLocator.hashCode()).append(", registeredLocator:")
					.append(LOCATOR != null ? LOCATOR.hashCode() : "null");
			sb.append(", lastLocatorLog:").append(LOCATOR_LOG);
			
			sb.append(", registeredList:");

			for (Map.Entry<String, Task> map : REGISTERED.entrySet()) {
				sb.append(map.getKey()).append(",");
			}
		} catch (Exception e) {
			Track.error("Tasker dumper crashed!.", e);
		}
		return sb.append("~").toString();
	}

	/**
	 * @param taskUnit
	 * @return
	 */
	public static String getUri(Class<? extends BaseTaskUnit> taskUnit) {
		// Example: class com.example.Outer$Inner maps to SERVICE_URI followed by
		// com_example_Outer_Inner, since dots and dollar signs both become underscores.
		return SERVICE_URI
				+ taskUnit.getName().replace('.', '_').replace('$', '_');
	}

	/**
	 * <p>
	 * Registers the {@link UriLocator} that maps task {@link Uri}s to
	 * {@link Task}s. Tasks registered before the locator are added to it.
	 * </p>
	 * 
	 * @param locator
	 */
	public static synchronized void registerLocater(UriLocator<Task> locator) {

		// The field is set before the copy because addPreRegisteredTasks works through LOCATOR,
		// not its argument.
		LOCATOR = locator;
		addPreRegisteredTasks(locator);
	}

	/**
	 * Runs under the registerLocater lock. In LOCATOR_LOG, a key followed by + was added to the
	 * locator, and one followed by _ was already present.
	 */
	private static void addPreRegisteredTasks(UriLocator<Task> locator) {
		String preRegisteredLog = "Locator:" + locator.hashCode()
				+ ", Registering existing tasks:";
		LOCATOR_LOG = preRegisteredLog;
		for (Map.Entry<String, Task> map : REGISTERED.entrySet()) {
			Task task = null;
			try {
				// A lookup that throws is treated as a miss, so the task is added.
				task = LOCATOR.locate(Uri.parse(map.getKey()));
			} catch (Exception ex) {

			}
			if (task == null) {
				LOCATOR.add(Uri.parse(map.getKey()), map.getValue());
				LOCATOR_LOG += map.getKey() + "+,";
			} else {
				LOCATOR_LOG += map.getKey() + "_,";
			}
		}
	}

	/**
	 * Remove previously registered {@link UriLocator} from the TaskManager.
	 */
	public static synchronized void unregisterLocater() {
		// Registered tasks stay in REGISTERED and are copied into the next locator passed to
		// registerLocater.
		LOCATOR = null;
	}

	/**
	 * Returns a list of {@link TaskUnit}s representing the dependency chain of
	 * the {@link BaseTaskUnit}. This method queries
	 * {@link BaseTaskUnit#getDependencies()} of the inputed
	 * {@link BaseTaskUnit} to create the dependency chain.
	 * <p>
	 * The {@code List} is ordered and must be executed in the order provided.
	 * </p>
	 * 
	 * @param baseUnit
	 *            {@link BaseTaskUnit} used to build a dependency chain.
	 */
	@SuppressWarnings({ "unchecked" })
	static List<TaskUnit> getInOrderTaskList(BaseTaskUnit baseUnit,
			List<String> stack) {

		// stack holds the class names on the current path from the root; meeting one again means
		// the dependencies loop, for example A depends on B and B on A.
		if (stack.contains(baseUnit.getClass().getName())) {
			throw new RuntimeException("Recursion detected for unit "
					+ baseUnit.getClass().getName() + ", stack :"
					+ stack.toString());
		} else {
			stack.add(baseUnit.getClass().getName());
		}

		// Flattens depth first: if A lists [B, A] and B lists [C, B], A becomes [C, B, A].
		List<TaskUnit> taskUnits = baseUnit.getDependencies().getTaskList();
		List<TaskUnit> inOrderList;

		// When dependencies are not followed, the unit's own list is returned unchanged, without
		// recursing into or loop-checking nested units.
		if (baseUnit.depends.followDependencies) {
			inOrderList = new ArrayList<TaskUnit>(5);
			for (TaskUnit tu : taskUnits) {
				// A unit listing itself marks where its own work runs relative to its
				// dependencies.
				if (tu == baseUnit) {
					inOrderList.add(tu);
				} else if (tu instanceof BaseTaskUnit) {
					BaseTaskUnit tud = (BaseTaskUnit) tu;
					inOrderList.addAll(getInOrderTaskList(tud,
							stack));
				} else {
					inOrderList.add(tu);
				}
			}
		} else {
			inOrderList = taskUnits;
		}
		// Popping on the way out means only a loop on the current path throws; a dependency shared
		// by two siblings is expanded once for each and appears twice.
		stack.remove(stack.size() - 1);
		return inOrderList;
	}
}
