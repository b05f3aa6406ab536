/*
 * Runs the real MIDlet in a headless MicroEmulator host and drives it on the test thread by
 * calling each screen's command listener directly, then waiting on the display's event queue
 * before it reads the next screen. current is that barrier, press and quit act through listeners,
 * and choose, tick, type and mark build key-like steps from them. Each test first empties the
 * record stores in a temporary home, so a "file" run starts blank and persists only across the
 * starts inside one test.
 */
package midp.shopper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host and drives its
 * screens as the keys do: highlight or tick rows, type into a text box, press
 * a command.
 */
public class ShopperTest { 
    static final int NEED = 0, GROUPS = 1, RESET = 2;

    static { 
	// A static initialiser runs once, before any test starts the emulator, and cannot throw a
	// checked exception, so a failed temp directory becomes a RuntimeException and the class fails
	// to load.
	try { 
	    // MicroEmulator keeps file record stores under user.home, read once.
	    System.setProperty("user.home", Files.createTempDirectory("shopper").toString());
	} catch (IOException x) { 
	    throw new RuntimeException(x);
	}
    }

    /**
     * Deletes the file record stores that an earlier test left.
     */
    @Before
    public void deleteStores() { 
	// Each suite keeps its stores in its own folder under .microemulator, and listFiles gives null
	// while a folder is missing, so the null checks just end the loops; only files go, the folders
	// stay.
	File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
	for (int i = 0; suites != null && i < suites.length; i++) { 
	    File[] stores = suites[i].listFiles();
	    for (int j = 0; stores != null && j < stores.length; j++) { 
		stores[j].delete();
	    }
	}
    }

    /**
     * Starts the MIDlet as the host does; rms "memory" gives an empty store,
     * "file" keeps it between starts.
     */
    static Shopper start(String rms) throws Exception { 
	Headless.main(new String[] { "--appclassloader", "system", "--rms", rms, "midp.shopper.Shopper" });
	return Shopper.getInstance();
    }

    /**
     * The screen shown once every event queued so far has run.
     */
    static Displayable current() throws InterruptedException { 
	// callSerially runs its Runnable after the events already queued, so the latch opening shows
	// that every screen change requested before this call has been applied.
	final CountDownLatch done = new CountDownLatch(1);
	Display display = Display.getDisplay(Shopper.getInstance());
	display.callSerially(new Runnable() { 
	    public void run() { 
		done.countDown();
	    }
	});
	assertTrue(done.await(10, TimeUnit.SECONDS));
	return display.getCurrent();
    }

    /**
     * Presses cmd on the current screen and returns the screen shown then.
     */
    static Displayable press(Command cmd) throws Exception { 
	Displayable screen = current();
	// MIDP gives no getter for a screen's listener; MicroEmulator keeps one.
	Method getListener = Displayable.class.getDeclaredMethod("getCommandListener");
	getListener.setAccessible(true);
	((CommandListener)getListener.invoke(screen)).commandAction(cmd, screen);
	return current();
    }

    /**
     * Quit on the main menu; the MIDlet is destroyed, so no screen of its follows.
     */
    static void quit() throws Exception { 
	// QUIT_CMD goes straight to Shopper.commandAction with the current screen as source; the tests
	// go back to the main menu before calling this.
	Shopper.getInstance().commandAction(Shopper.QUIT_CMD, current());
    }

    /**
     * Highlights row index of the current list, then presses cmd.
     */
    static Displayable choose(int index, Command cmd) throws Exception { 
	((List)current()).setSelectedIndex(index, true);
	// The highlight is set first because commands such as Select, Rename and Remove act on the
	// selected row.
	return press(cmd);
    }

    /**
     * Sets each listed row's flag and presses nothing; the screen acts on the flags only when a
     * later command such as Back or Remove runs.
     */
    static void tick(int[] rows, boolean on) throws InterruptedException { 
	List list = (List)current();
	for (int i = 0; i < rows.length; i++) { 
	    list.setSelectedIndex(rows[i], on);
	}
    }

    static Displayable type(String text, Command cmd) throws Exception { 
	((TextBox)current()).setString(text);
	return press(cmd);
    }

    /**
     * From the main menu, ticks rows of a group's products and goes back to it.
     */
    static void mark(int group, int[] rows) throws Exception { 
	// Starts and ends on the main menu: Groups, the group's products, tick, then Back twice
	// through the groups list. Example: mark(0, {0}) ticks Milk in Dairy.
	choose(GROUPS, Shopper.SELECT_CMD);
	choose(group, Shopper.SELECT_CMD);
	tick(rows, true);
	press(Shopper.BACK_CMD);
	press(Shopper.BACK_CMD);
    }

    static String[] rows(Displayable screen) { 
	List list = (List)screen;
	String[] rows = new String[list.size()];
	for (int i = 0; i < rows.length; i++) { 
	    rows[i] = list.getString(i);
	}
	return rows;
    }

    static boolean[] ticks(Displayable screen) { 
	List list = (List)screen;
	boolean[] ticks = new boolean[list.size()];
	list.getSelectedFlags(ticks);
	return ticks;
    }

    static void assertErrorAlert(String message) throws Exception { 
	Alert alert = (Alert)current();
	assertSame(AlertType.ERROR, alert.getType());
	assertEquals(message, alert.getString());
	press(Alert.DISMISS_COMMAND);
    }

    @Test
    public void mainMenuOffersTheActionsAndQuitClosesTheStore() throws Exception { 
	start("memory");
	Displayable menu = current();
	assertEquals("Shopper", menu.getTitle());
	assertArrayEquals(new String[] { "Need", "Groups", "Reset" }, rows(menu));
	// MIDP gives no getter for a screen's commands; MicroEmulator keeps them in getCommands.
	Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
	getCommands.setAccessible(true);
	Vector commands = (Vector)getCommands.invoke(menu);
	assertEquals(2, commands.size());
	assertTrue(commands.contains(Shopper.SELECT_CMD) && commands.contains(Shopper.QUIT_CMD));
	// Opening with false throws unless the store exists, so this also proves the MIDlet created
	// it; after quit this handle must report closed.
	RecordStore store = RecordStore.openRecordStore(Shopper.STORE_NAME, false);
	quit();
	try { 
	    store.getNumRecords();
	    fail("the record store is still open");
	} catch (RecordStoreNotOpenException x) { 
	}
    }

    @Test
    public void groupsListsTheCategoriesWithTheirIcons() throws Exception { 
	start("memory");
	Displayable groups = choose(GROUPS, Shopper.SELECT_CMD);
	assertEquals("Groups", groups.getTitle());
	assertArrayEquals(Locale.current.categories, rows(groups));
	for (int i = 0; i < Locale.current.categories.length; i++) { 
	    assertNotNull(((List)groups).getImage(i));
	}
    }

    @Test
    public void tickedProductsShowInNeedAndUntickingThereClearsThem() throws Exception { 
	start("memory");
	choose(GROUPS, Shopper.SELECT_CMD);
	Displayable products = choose(0, Shopper.SELECT_CMD);
	assertArrayEquals(Locale.current.products[0], rows(products));
	// Ticks Milk and Yogurt, rows 0 and 2 of Dairy; Back leaves them marked.
	tick(new int[] { 0, 2 }, true);
	Displayable groups = press(Shopper.BACK_CMD);
	assertEquals("Groups", groups.getTitle());
	press(Shopper.BACK_CMD);
	Displayable need = choose(NEED, Shopper.SELECT_CMD);
	assertArrayEquals(new String[] { "Milk", "Yogurt" }, rows(need));
	assertArrayEquals(new boolean[] { true, true }, ticks(need));
	// Unticking Milk in Need and going back drops it from Need and unmarks it in Dairy, which then
	// reads false, false, true.
	tick(new int[] { 0 }, false);
	press(Shopper.BACK_CMD);
	assertArrayEquals(new String[] { "Yogurt" }, rows(choose(NEED, Shopper.SELECT_CMD)));
	press(Shopper.BACK_CMD);
	choose(GROUPS, Shopper.SELECT_CMD);
	assertArrayEquals(new boolean[] { false, false, true }, ticks(choose(0, Shopper.SELECT_CMD)));
    }

    @Test
    public void addGroupAppendsItAndBackAddsNothing() throws Exception { 
	Shopper shopper = start("memory");
	choose(GROUPS, Shopper.SELECT_CMD);
	assertEquals("New group", press(Shopper.ADD_CMD).getTitle());
	// With four predefined groups n is 4, so Pets becomes row 4 and category 4.
	Displayable groups = type("Pets", Shopper.ENTER_CMD);
	int n = Locale.current.categories.length;
	assertEquals("Pets", rows(groups)[n]);
	assertEquals("Pets", ((Category)shopper.getCategories().elementAt(n)).name);
	press(Shopper.ADD_CMD);
	// Back from the box discards Toys, so both the screen and getCategories stay at n + 1.
	assertEquals(n + 1, rows(type("Toys", Shopper.BACK_CMD)).length);
	assertEquals(n + 1, shopper.getCategories().size());
    }

    @Test
    public void renameChangesAUserGroupAndRefusesAPredefinedOne() throws Exception { 
	Shopper shopper = start("memory");
	choose(GROUPS, Shopper.SELECT_CMD);
	press(Shopper.ADD_CMD);
	type("Pets", Shopper.ENTER_CMD);
	int n = Locale.current.categories.length;
	TextBox box = (TextBox)choose(n, Shopper.RENAME_CMD);
	assertEquals("Pets", box.getString());
	Displayable groups = type("Garden", Shopper.ENTER_CMD);
	assertEquals("Garden", rows(groups)[n]);
	assertEquals("Garden", ((Category)shopper.getCategories().elementAt(n)).name);
	// Row 0 is predefined, so Rename shows the predefinedCategory error instead of a box, and the
	// row keeps its name.
	choose(0, Shopper.RENAME_CMD);
	assertErrorAlert(Locale.current.predefinedCategory);
	assertEquals(Locale.current.categories[0], rows(groups)[0]);
    }

    @Test
    public void removeRefusesANonEmptyGroupAndRemovesAnEmptyOne() throws Exception { 
	Shopper shopper = start("memory");
	Displayable groups = choose(GROUPS, Shopper.SELECT_CMD);
	// Row 1, Bakery, holds Bread and Rolls, so removal is refused with the notEmpty alert.
	choose(1, Shopper.REMOVE_CMD);
	assertErrorAlert(Locale.current.notEmpty);
	assertArrayEquals(Locale.current.categories, rows(groups));
	// Emptied, the same group goes.
	Displayable products = choose(1, Shopper.SELECT_CMD);
	tick(new int[] { 0, 1 }, true);
	press(Shopper.REMOVE_CMD);
	assertEquals(0, rows(products).length);
	press(Shopper.BACK_CMD);
	choose(1, Shopper.REMOVE_CMD);
	assertEquals(Locale.current.categories.length - 1, rows(groups).length);
	// With Bakery gone, Fruit moves up from row 2 to row 1, and the screen and the categories stay
	// the same length.
	assertEquals(Locale.current.categories[2], rows(groups)[1]);
	assertEquals(rows(groups).length, shopper.getCategories().size());
    }

    @Test
    public void addProductAppendsItToTheGroup() throws Exception { 
	start("memory");
	choose(GROUPS, Shopper.SELECT_CMD);
	choose(2, Shopper.SELECT_CMD);
	assertEquals("New product", press(Shopper.ADD_CMD).getTitle());
	Displayable products = type("Pears", Shopper.ENTER_CMD);
	// Fruit starts with three products, so Pears lands at row 3; lastElement shows it was appended
	// to the category too.
	assertEquals("Pears", rows(products)[Locale.current.products[2].length]);
	press(Shopper.BACK_CMD);
	Category fruit = (Category)Shopper.getInstance().getCategories().elementAt(2);
	assertEquals("Pears", ((Product)fruit.products.lastElement()).name);
    }

    @Test
    public void removeTakesExactlyTheTickedProducts() throws Exception { 
	start("memory");
	choose(GROUPS, Shopper.SELECT_CMD);
	Displayable products = choose(0, Shopper.SELECT_CMD);
	press(Shopper.ADD_CMD);
	type("Butter", Shopper.ENTER_CMD);
	// Milk, Cheese, Yogurt, Butter: a predefined and a user product, not adjacent.
	tick(new int[] { 0, 3 }, true);
	press(Shopper.REMOVE_CMD);
	// Rows 0 and 3, Milk and Butter, are gone, the two between survive, and reopening the group
	// shows the same.
	assertArrayEquals(new String[] { "Cheese", "Yogurt" }, rows(products));
	press(Shopper.BACK_CMD);
	assertArrayEquals(new String[] { "Cheese", "Yogurt" }, rows(choose(0, Shopper.SELECT_CMD)));
    }

    @Test
    public void restoreBringsBackTheMarksOfTheStart() throws Exception { 
	// Both starts use file storage, so the marks saved at the first start are what Restore returns
	// to.
	start("file");
	// First start: Milk and Bread are marked, then Bread, row 1 of Need, is unticked, so only Milk
	// is left at quit.
	mark(0, new int[] { 0 });
	mark(1, new int[] { 0 });
	choose(NEED, Shopper.SELECT_CMD);
	tick(new int[] { 1 }, false);
	press(Shopper.BACK_CMD);
	quit();
	// Milk is marked at this start; it is unticked and Apples marked since.
	start("file");
	choose(NEED, Shopper.SELECT_CMD);
	tick(new int[] { 0 }, false);
	press(Shopper.BACK_CMD);
	mark(2, new int[] { 0 });
	assertArrayEquals(new String[] { "Apples" }, rows(choose(NEED, Shopper.SELECT_CMD)));
	press(Shopper.BACK_CMD);
	assertArrayEquals(Locale.current.resetNames, rows(choose(RESET, Shopper.SELECT_CMD)));
	// Restore is row 0; Need again reads Milk, the state at this start, not Apples.
	choose(0, Shopper.SELECT_CMD);
	assertArrayEquals(new String[] { "Milk" }, rows(choose(NEED, Shopper.SELECT_CMD)));
    }

    @Test
    public void clearEmptiesNeedAndBackKeepsIt() throws Exception { 
	start("memory");
	mark(0, new int[] { 0 });
	mark(1, new int[] { 1 });
	choose(RESET, Shopper.SELECT_CMD);
	// Back on the reset list runs nothing, so both marks, Milk and Rolls, remain.
	press(Shopper.BACK_CMD);
	assertEquals(2, rows(choose(NEED, Shopper.SELECT_CMD)).length);
	press(Shopper.BACK_CMD);
	choose(RESET, Shopper.SELECT_CMD);
	Displayable menu = choose(1, Shopper.SELECT_CMD);
	assertArrayEquals(Locale.current.actionNames, rows(menu));
	assertEquals(0, rows(choose(NEED, Shopper.SELECT_CMD)).length);
    }

    @Test
    public void markAllPutsEveryProductInNeed() throws Exception { 
	start("memory");
	choose(RESET, Shopper.SELECT_CMD);
	// Mark all is row 2; Need then lists every product, group by group in the predefined order.
	choose(2, Shopper.SELECT_CMD);
	String[] all = { "Milk", "Cheese", "Yogurt", "Bread", "Rolls", "Apples", "Bananas", "Oranges",
			 "Soap", "Paper towels" };
	assertArrayEquals(all, rows(choose(NEED, Shopper.SELECT_CMD)));
    }

    @Test
    public void everythingSurvivesARestart() throws Exception { 
	start("file");
	Displayable groups = choose(GROUPS, Shopper.SELECT_CMD);
	press(Shopper.ADD_CMD);
	type("Pet", Shopper.ENTER_CMD);
	choose(4, Shopper.RENAME_CMD);
	type("Pets", Shopper.ENTER_CMD);
	choose(4, Shopper.SELECT_CMD);
	press(Shopper.ADD_CMD);
	type("Food", Shopper.ENTER_CMD);
	press(Shopper.ADD_CMD);
	type("Toys", Shopper.ENTER_CMD);
	// Food is row 0 and Toys row 1, so Toys is removed; then Food, now the only row, is ticked.
	tick(new int[] { 1 }, true);
	press(Shopper.REMOVE_CMD);
	tick(new int[] { 0 }, true);
	press(Shopper.BACK_CMD);
	// The first predefined group: Cheese goes, Butter comes and is marked.
	choose(0, Shopper.SELECT_CMD);
	tick(new int[] { 1 }, true);
	press(Shopper.REMOVE_CMD);
	press(Shopper.ADD_CMD);
	type("Butter", Shopper.ENTER_CMD);
	// With Cheese removed Dairy holds Milk and Yogurt, so Butter is appended at row 2 and marked.
	tick(new int[] { 2 }, true);
	press(Shopper.BACK_CMD);
	// Household is emptied, then removed.
	choose(3, Shopper.SELECT_CMD);
	tick(new int[] { 0, 1 }, true);
	press(Shopper.REMOVE_CMD);
	press(Shopper.BACK_CMD);
	choose(3, Shopper.REMOVE_CMD);
	String[] names = { "Dairy", "Bakery", "Fruit", "Pets" };
	assertArrayEquals(names, rows(groups));
	press(Shopper.BACK_CMD);
	quit();

	start("file");
	assertArrayEquals(names, rows(choose(GROUPS, Shopper.SELECT_CMD)));
	assertArrayEquals(new String[] { "Milk", "Yogurt", "Butter" }, rows(choose(0, Shopper.SELECT_CMD)));
	press(Shopper.BACK_CMD);
	assertArrayEquals(new String[] { "Food" }, rows(choose(3, Shopper.SELECT_CMD)));
	press(Shopper.BACK_CMD);
	press(Shopper.BACK_CMD);
	// Need lists marked products in group order, so Dairy's Butter comes before the Food of Pets.
	assertArrayEquals(new String[] { "Butter", "Food" }, rows(choose(NEED, Shopper.SELECT_CMD)));
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
