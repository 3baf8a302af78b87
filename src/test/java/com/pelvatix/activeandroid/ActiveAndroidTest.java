/*
 * Tests of the ORM through its public API on small models: save and load (every column type,
 * including a TypeSerializer found without registration), a query, a boolean bound in a where, a
 * load of rows referencing each other, Update, Delete, deepSave of a reference and a model list,
 * and a provider cursor hearing ContentProvider.notify.
 */
package com.pelvatix.activeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;

import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.activeandroid.query.Update;
import com.pelvatix.activeandroid.serializer.TypeSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActiveAndroidTest {

	/**
	 * Has no Model behind it; it is stored only through PointSerializer, as text.
	 */
	public static class Point {
		int x;
		int y;
	}

	public static class PointSerializer extends TypeSerializer {
		public Class<?> getDeserializedType() { return Point.class; }
		public Class<?> getSerializedType() { return String.class; }
		/**
		 * A point (3, 4) is stored as "3,4"; deserialize splits on the comma and parses 3 and 4
		 * back.
		 */
		public Object serialize(Object data) { return ((Point) data).x + "," + ((Point) data).y; }
		public Object deserialize(Object data) {
			String[] parts = ((String) data).split(",");
			Point p = new Point();
			p.x = Integer.parseInt(parts[0]);
			p.y = Integer.parseInt(parts[1]);
			return p;
		}
	}

	public static class Owner extends Model {
		public String name;
	}

	public static class Part extends Model {
		public String label;
	}

	/**
	 * Refers to its own type, so two nodes can point at each other.
	 */
	public static class Node extends Model {
		public String name;
		public Node next;
	}

	public static class Item extends Model {
		public String title;
		public int rank;
		public boolean done;
		public Date due;
		public Point spot;
		public Owner owner;
		public List<Part> parts;
		/**
		 * Marked transient, so the test expects note to come back null after a save and load.
		 */
		@Column(isTransient = true, name = "")
		public String note;

		Item() {
		}

		Item(String title, int rank) {
			this.title = title;
			this.rank = rank;
		}
	}

	@Before
	public void setUp() {
		// Each test initializes the ORM, and tearDown disposes of it again.
		ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
	}

	@After
	public void tearDown() {
		ActiveAndroid.dispose();
	}

	/**
	 * Reads the one Item row with this id back through a query, not from the saved object.
	 */
	private static Item load(Long id) {
		return new Select().from(Item.class).where("_id=?", id).executeSingle();
	}

	@Test
	public void saveThenLoadRestoresColumnsButNotTransientFields() {
		Item item = new Item("a", 7);
		item.done = true;
		// 1234567 ms must come back as the same getTime, so the stored date keeps milliseconds.
		item.due = new Date(1234567L);
		item.spot = new Point();
		item.spot.x = 3;
		item.spot.y = 4;
		item.note = "not stored";
		item.save();

		Item loaded = load(item.getId());
		assertEquals("a", loaded.title);
		assertEquals(7, loaded.rank);
		assertTrue(loaded.done);
		assertEquals(1234567L, loaded.due.getTime());
		// 4 is the y half of the stored "3,4" text.
		assertEquals(4, loaded.spot.y);
		assertNull(loaded.note);
	}

	@Test
	public void queryAppliesWhereOrderByAndLimitWhateverTheCallOrder() {
		for (int rank = 1; rank <= 4; rank++) {
			new Item("i" + rank, rank).save();
		}
		// Ranks 1 to 4 are saved; rank<4 keeps 1, 2 and 3, rank desc orders them 3, 2, 1, and
		// limit 2 keeps 3 and 2, although the calls come in the reverse of SQL order.
		List<Item> items = new Select().from(Item.class).limit(2).orderBy("rank desc").where("rank<?", 4).execute();
		assertEquals(2, items.size());
		assertEquals(3, items.get(0).rank);
		assertEquals(2, items.get(1).rank);
	}

	@Test
	public void whereBindsABooleanAsItsStoredValue() {
		Item a = new Item("a", 1);
		a.done = true;
		a.save();
		new Item("b", 2).save();
		// Only a matches, because b's done keeps its default false.
		List<Item> done = new Select().from(Item.class).where("done=?", true).execute();
		assertEquals(1, done.size());
		assertEquals("a", done.get(0).title);
	}

	@Test
	public void rowsReferencingEachOtherLoad() {
		Node a = new Node();
		a.name = "a";
		a.save();
		Node b = new Node();
		b.name = "b";
		b.next = a;
		b.save();
		// b was saved pointing at a; saving a again, now pointing at b, closes the loop.
		a.next = b;
		a.save();

		Node loaded = new Select().from(Node.class).where("_id=?", a.getId()).executeSingle();
		assertEquals("b", loaded.next.name);
		// The loop closes on the very object that was loaded first, so each row is built only
		// once.
		assertSame(loaded, loaded.next.next);
	}

	@Test
	public void updateSetsTheColumnOnEveryRow() {
		new Item("a", 1).save();
		new Item("b", 2).save();
		// Without a where every row is updated; the assertion below shows that 1 is read back as
		// true.
		new Update(Item.class).set("done = ?", 1).execute();
		List<Item> items = new Select().from(Item.class).execute();
		assertEquals(2, items.size());
		for (Item item : items) {
			assertTrue(item.done);
		}
	}

	@Test
	public void deleteRemovesMatchingRowsAndSingleModels() {
		Item a = new Item("a", 1);
		a.save();
		new Item("b", 2).save();
		new Item("c", 3).save();
		// The query removes b (rank 2) and a.delete removes a, leaving only c.
		new Delete().from(Item.class).where("rank=?", 2).execute();
		a.delete();
		List<Item> left = new Select().from(Item.class).execute();
		assertEquals(1, left.size());
		assertEquals("c", left.get(0).title);
	}

	@Test
	public void deepSaveStoresReferenceAndListChildrenUnderParentId() {
		Item item = new Item("a", 1);
		item.owner = new Owner();
		item.owner.name = "ann";
		Part p1 = new Part();
		Part p2 = new Part();
		item.parts = Arrays.asList(p1, p2);
		// deepSave also saves the unsaved owner and both parts.
		item.deepSave();

		Item loaded = load(item.getId());
		assertEquals("ann", loaded.owner.name);
		// The list field is not filled on load; the children are found by their _pid column
		// instead.
		assertNull(loaded.parts);
		List<Part> children = new Select().from(Part.class).where("_pid=?", item.getId()).execute();
		assertEquals(2, children.size());
		assertEquals(item.getId(), children.get(0).getParentId());
	}

	@Test
	public void notifyReachesCursorQueriedThroughProvider() {
		new Item("a", 1).save();
		// The selection argument is passed as the text "1" and still matches rank 1.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(ContentProvider.createUri(Item.class, null), null, "rank=?", new String[] { "1" }, null);
		assertEquals(1, cursor.getCount());
		// A one-element array lets the anonymous observer set a flag the test can read.
		final boolean[] changed = new boolean[1];
		cursor.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		assertFalse(changed[0]);
		ContentProvider.notify(Item.class);
		// Runs what is queued on the main looper, so the change notification is delivered before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(changed[0]);
		cursor.close();
	}
}
