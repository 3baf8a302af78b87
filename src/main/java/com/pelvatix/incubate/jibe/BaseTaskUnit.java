/*
 * Base for scheduled task units: subclasses name the units that must run before or after them, and
 * getTaskList flattens that into pre units, this unit, then post units. The defaults always allow
 * work, share one synchronizer per subclass and give no last-run cache key.
 */
package com.pelvatix.incubate.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.TaskUnit;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTaskUnit implements TaskUnit {

	boolean forceLoadThisInstance = false;
	Dependency depends = new Dependency();

	Dependency getDependencies() {
		// Appends onto the same Dependency on every call, so repeated calls add the subclass's
		// units again.
		addDependencies(depends);
		return depends;
	}

	protected abstract void addDependencies(Dependency depends);

	@Override
	public boolean shouldDoWork(Context context, Uri uri, Bundle bundle,
			Long timeSinceLastRunMillis) throws Exception {
		return true;
	}

	@Override
	public Object getSynchronizer(Context context, Uri uri, Bundle bundle) {
		return getClass();
	}

	@Override
	public String getLastRunCacheKey(Context context, Uri uri, Bundle bundle) {
		return null;
	}

	protected boolean shouldForceLoad(Uri uri) {
		boolean force = true;
		if(!forceLoadThisInstance) {
			force = false;
			String forceLoadUnits = uri.getQueryParameter("forceLoadUnits");
			if(forceLoadUnits != null) {
				String units[] = forceLoadUnits.split(",");
				// Matches the canonical class name with dots replaced, case-insensitively:
				// a.b.FooUnit becomes a_b_FooUnit, so forceLoadUnits=a_b_FooUnit,x forces it,
				// while enableForceLoad forces regardless of the URI.
				String thisClassName = getClass().getCanonicalName().replace(".", "_");
				for(String u : units) {
					if(thisClassName.equalsIgnoreCase(u)) {
						force = true;
						break;
					}
				}
			}
		}
		return force;
	}

	public final class Dependency {
		List<TaskUnit> pre = new ArrayList<TaskUnit>(2);
		List<TaskUnit> post = new ArrayList<TaskUnit>(2);
		boolean followDependencies = false;
		
		private int thisTaskHashCode = BaseTaskUnit.this.getClass().getName().hashCode();

		public Dependency() {
			super();
		}

		public Dependency addPre(TaskUnit task) {
			// Units whose class name hashes like this unit's are dropped, so a unit cannot list an
			// instance of its own class.
			if (this.thisTaskHashCode != task.getClass().getName().hashCode()) {
				pre.add(task);
			}
			return this;
		}

		public Dependency addPost(TaskUnit task) {
			if (this.thisTaskHashCode != task.getClass().getName().hashCode()) {
				post.add(task);
			}
			return this;
		}
		
		public void followDependencies(boolean follow) {
			this.followDependencies = follow;
		}

		List<TaskUnit> getTaskList() {
			List<TaskUnit> taskUnits = new ArrayList<TaskUnit>(3);

			taskUnits.addAll(pre);
			taskUnits.add(BaseTaskUnit.this);
			taskUnits.addAll(post);
			return taskUnits;
		}
	}

	public BaseTaskUnit enableForceLoad() {
		forceLoadThisInstance = true;
		return this;
	}

}
