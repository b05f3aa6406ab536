/*
 * Runs the main menu and owns the model that every screen shares: the Locale's predefined
 * categories and products merged with user records in an RMS store, plus bitsets of removed and
 * needed items. Record 1 holds the removed bitset and record 2 the needed bitset. Each later
 * record is a user category or product: four bytes of parent category recordId, zero for a
 * category, then the name. Predefined items are numbered from 1 and use the negated number as
 * recordId. A product's needed bit is nPredefined plus its recordId.
 */
package midp.shopper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This midlet implements a simple shopping list application. 
 * The main menu offers the "Need", "Groups" and "Reset" actions.
 * Products are grouped into categories; predefined categories and products
 * come from the current <code>Locale</code>, and the user can add new
 * categories and products, remove them and rename user-defined categories.
 * The set of products marked as needed is kept in an RMS record store.
 * If any problem occurs with RMS an error alert is shown.
 */
public class Shopper extends MIDlet implements CommandListener 
{ 
    /**
     * Set at the end of the constructor; every screen reaches the model through getInstance.
     */
    private static Shopper instance = null;
    private Vector categories;
    private RecordStore store;
    private static Image categoryImages[];
    private static Image productsImage;
    private static Hashtable imageHash;
    /**
     * Needed bitset stored in record SELECTED_ID. Bit nPredefined + recordId belongs to one
     * product, counting from the least significant bit of each byte.
     */
    byte[] selected;
    /**
     * Copy of selected taken right after the store opens; restoreData copies it back.
     */
    byte[] origSelected;
    /**
     * Bitset stored in record PREDEFINED_ID; bit n set means predefined item number n was removed.
     */
    byte[] predefined;
    /**
     * One past the highest predefined number. Predefined needed bits therefore stay below it, and
     * user products, whose ids are positive, land above it.
     */
    int nPredefined;

    public Vector getCategories() { 
        return categories;
    }

    private static Class getClassObject(String className) { 
	try { 
	    return Class.forName(className);
	} catch (Throwable t) { 
	    System.out.println(t.getClass().getName() + ": " + t.getMessage());
	    t.printStackTrace();
	    return null;
	}
    }

    static Shopper getInstance() { 
	return instance;
    }

    /**
     * A new store adds these two records first, and RMS numbers records from 1, so they get
     * exactly these ids.
     */
    static final int PREDEFINED_ID = 1;
    static final int SELECTED_ID = 2;

    static Command BACK_CMD;
    static Command ADD_CMD;
    static Command SELECT_CMD;
    static Command REMOVE_CMD;
    static Command RENAME_CMD;
    static Command ENTER_CMD;
    static Command QUIT_CMD;

    /**
     * Order must match Locale.current.actionNames, because commandAction instantiates the class at
     * the selected row's index. Each class needs a public no-argument constructor for newInstance.
     */
    private Class actions[] = { 
	getClassObject("midp.shopper.NeedList"), 
	getClassObject("midp.shopper.CategoryList"),
	getClassObject("midp.shopper.ResetList"),
    };

    private List actionList;
    
    /**
     * Name of RMS database to store application data
     */
    static final String STORE_NAME = "Shopper106";

    /**
     * Constructor creates the <code>List</code> of supported actions with 
     * <code>SELECT_CMD</code> and <code>QUIT_CMD</code> commands.
     */
    public Shopper() 
    {
        // Runs first because every command label and image name below comes from Locale.current.
        new Locale(System.getProperty("microedition.locale"));

	BACK_CMD = new Command(Locale.current.back, Command.BACK, 1);
	ADD_CMD = new Command(Locale.current.add, Command.ITEM, 1);
	SELECT_CMD = new Command(Locale.current.select, Command.ITEM, 1);
	REMOVE_CMD = new Command(Locale.current.remove, Command.ITEM, 1);
	RENAME_CMD = new Command(Locale.current.rename, Command.ITEM, 1);
	ENTER_CMD = new Command(Locale.current.enter, Command.ITEM, 1);
	QUIT_CMD = new Command(Locale.current.quit, Command.BACK, 1);

        // categoryImages follows the order of Locale.current.categories; initializeStore and
        // loadData pick each predefined category's icon by that index.
        categoryImages = new Image[Locale.current.categoryIcons.length];
        imageHash = new Hashtable();
        // If an image fails to load, the remaining entries stay null and the matching categories
        // are built without icons.
        try {
            productsImage = Image.createImage("/midp/shopper/products.png");
            for (int i = 0; i < Locale.current.categoryIcons.length; i++) { 
                categoryImages[i] = Image.createImage("/midp/shopper/" + Locale.current.categoryIcons[i] + ".png");
                imageHash.put(Locale.current.categories[i], categoryImages[i]);
            }
        } catch (IOException x) { 
        }
	    
	actionList = new List(Locale.current.name, List.IMPLICIT, 
                              Locale.current.actionNames, null);	
	actionList.addCommand(SELECT_CMD);
	actionList.addCommand(QUIT_CMD);
	actionList.setCommandListener(this);

	instance = this;
    }

    /**
     * Opens the existing store and rebuilds the model from it, or creates and seeds a store when
     * none exists yet.
     */
    private void openStore() {
	try { 
            try { 
                store = RecordStore.openRecordStore(STORE_NAME, false);
                loadData();
            } catch (RecordStoreNotFoundException x) { 
                store = RecordStore.openRecordStore(STORE_NAME, true);
                initializeStore();
            }
             origSelected = new byte[selected.length];
             System.arraycopy(selected, 0, origSelected, 0, selected.length);
	} catch(Exception e) { 
	    criticalException(e);
	}
    }

    /**
     * Writes i big-endian into buf[0..3]: 0x01020304 becomes 1, 2, 3, 4.
     */
    private static void pack(byte[] buf, int i) { 
	buf[0] = (byte)(i>>24);
	buf[1] = (byte)(i>>16);
	buf[2] = (byte)(i>>8);
	buf[3] = (byte)i;
    }

    /**
     * Reverses pack. Only the top byte is left unmasked, so its sign carries through: -3, stored
     * as FF FF FF FD, reads back as -3.
     */
    private static int unpack(byte[] buf) { 
	return (buf[0] << 24) 
	    | ((buf[1] & 0xFF) << 16) 
	    | ((buf[2] & 0xFF) << 8)
	    | (buf[3] & 0xFF);
    }

    private static byte[] str2Bytes(String str) { 
	char[] chars = str.toCharArray();
	byte[] bytes = new byte[chars.length*2];
	for (int i = 0; i < chars.length; i++) { 
	    bytes[i*2] = (byte)(chars[i] >> 8);
	    bytes[i*2+1] = (byte)(chars[i]);
	}
	return bytes;
    }

    /**
     * Predefined items are numbered in locale order: each category takes one id, then its products
     * take the next ones, from 1; recordIds are the negated numbers. With two categories of 2 and 1
     * products the ids are 1 to 5 and nPredefined is 6.
     */
    private void initializeStore() { 
	try { 
	    categories = new Vector();
	    int id = 1;
	    for (int i = 0; i < Locale.current.categories.length; i++) { 
		Category category = new Category(-id, Locale.current.categories[i], categoryImages[i]);
		categories.addElement(category);
		id += 1;
		for (int j = 0; j < Locale.current.products[i].length; j++) { 
		    Product product = new Product(-id, category, Locale.current.products[i][j]);
		    category.products.addElement(product);
		    id += 1;
		}
	    }
	    nPredefined = id;
	    // (id + 7) >> 3 bytes hold bits 0 to id - 1, so with id 6 one byte is enough; all zero
	    // means nothing has been removed.
	    predefined = new byte[(id + 7) >> 3];
	    store.addRecord(predefined, 0, predefined.length);
	    selected = new byte[predefined.length];
	    store.addRecord(selected, 0, selected.length);
	} catch (Exception e) { 
	    criticalException(e);
	}
    }

    private void loadData() 
        throws Exception
    {
	Hashtable idTable = new Hashtable();
	try { 
	    predefined = store.getRecord(PREDEFINED_ID);
	    selected = store.getRecord(SELECTED_ID);
	  // Rebuilds the predefined part of the model from the Locale, skipping numbers whose removed
	  // bit is set; a removed category's products are skipped with it. If the Locale lists more
	  // items than the stored bitset covers, both records are replaced by zeroed, longer arrays
	  // and the pass runs again. The loop ends once the lengths fit.
	  repeat: 
		while (true) { 
		    categories = new Vector();
		    int id = 1;
		    for (int i = 0; i < Locale.current.categories.length; i++) { 
			Category category = null;
			// Numbers beyond the stored bitset count as not removed.
			if (id >> 3 >= predefined.length
			    || (predefined[id >> 3] & (1 << (id & 7))) == 0) { 
			    category = new Category(-id, Locale.current.categories[i], categoryImages[i]);
			    idTable.put(new Integer(-id), category);
			    categories.addElement(category);
			}
			id += 1;
			for (int j = 0; j < Locale.current.products[i].length; j++) { 
			    if (category != null 
				&& (id >> 3 >= predefined.length
				    || (predefined[id >> 3] & (1 << (id & 7))) == 0)) { 
				Product product = 
				    new Product(-id, category, Locale.current.products[i][j]);
				category.products.addElement(product);
			    }
			    id += 1;
			}
		    }
		    nPredefined = id;
		    // Example: 12 predefined items give id 13, which needs (13 + 7) >> 3 = 2 bytes; a
		    // stored 1-byte bitset makes missing 1.
		    int missing = ((id + 7) >> 3) - predefined.length;
		    if (missing > 0) { 
			predefined = new byte[(id + 7) >> 3];
			store.setRecord(PREDEFINED_ID, predefined, 0, predefined.length);
			// The new array is all zero, so every needed mark is cleared as well.
			selected = new byte[selected.length + missing + 1];
			store.setRecord(SELECTED_ID, selected, 0, selected.length);
		    } else { 
			break repeat;
		    }
		} 
	    int nextId = store.getNextRecordID();
	    // Walks every id from SELECTED_ID + 1 up to nextId - 1. Ids of deleted records throw
	    // InvalidRecordIDException and are skipped.
	    for (int id = SELECTED_ID; ++id < nextId; /* empty */) { 
		byte[] data = null;
		try { 
		    data = store.getRecord(id);
		} catch (InvalidRecordIDException ex) { 
		}
		if (data == null) { 
		    continue;
		}
		// The first four bytes give the parent category recordId, negative for a predefined
		// category; zero marks the record itself as a category.
		int pid = unpack(data);
		// Each remaining pair of bytes is one char, high byte first, as str2Bytes wrote it.
		char[] chars = new char[(data.length - 4) >> 1];
		for (int i = 0; i < chars.length; i++) { 
		    chars[i] = (char)(data[4 + i*2] << 8 | (data[5 + i*2] & 0xFF));
		}
		String name = new String(chars);
		if (pid == 0) { 
		    Category category = new Category(id, name, null);
		    categories.addElement(category);
		    idTable.put(new Integer(id), category);
		} else { 
                    // Ids are read in ascending order, so a user category is registered before any
                    // product added to it later. Predefined parents were registered by the loop
                    // above.
                    Category category = (Category)idTable.get(new Integer(pid));
		    if (category == null) { 
			// A product whose parent is missing gets an error alert and is left out of the model.
			criticalError("Failed to locate category");
			continue;
		    }
	
		    Product product = new Product(id, category, name);
		    category.products.addElement(product);
		}
	    }
	} catch (Exception e) { 
            // Any failure while loading closes and deletes the store, so a later start finds no
            // store and seeds a fresh one.
            try { 
                store.closeRecordStore();
                RecordStore.deleteRecordStore(STORE_NAME);
            } catch (Exception x) {}
            criticalException(e);
	}
    }
    
    /**
     * Rewrites the record with a zero parent field and the new name; recordId must be a user
     * category's store id.
     */
    public void storeCategory(Category category) { 
	try { 
	    byte[] name = str2Bytes(category.name);
	    byte[] data = new byte[name.length + 4];
	    System.arraycopy(name, 0, data, 4, name.length);
	    store.setRecord(category.recordId, data, 0, data.length);
	} catch (Exception e) { 
	    criticalException(e);
	}
    }

    /**
     * The parent field is left zero, which marks the record as a category. Returns null after an
     * error alert if the store rejects the record.
     */
    public Category addCategory(String name) { 
	int id = 0;
	byte[] dataName = str2Bytes(name);
	byte[] data = new byte[dataName.length + 4];
	System.arraycopy(dataName, 0, data, 4, dataName.length);
	try { 
	    id = store.addRecord(data, 0, data.length);
	} catch (Exception e) { 
	    criticalException(e);
	    return null;
	}
	Category category = new Category(id, name, null);
	categories.addElement(category);
	return category;
    }

    public boolean removeCategory(int index) { 
	Category category = (Category)categories.elementAt(index);
	if (category.products.size() != 0) { 
	    error(Locale.current.notEmpty);
	    return false;
	}
	// A predefined category has no record, so its number is marked in the removed bitset instead;
	// a user category's record is deleted.
	if (category.isPredefined()) { // predefined category
	    int id = -category.recordId;
	    predefined[id >> 3] |= 1 << (id & 7);
	    try { 
		store.setRecord(PREDEFINED_ID, predefined, 0, predefined.length);
	    } catch (Exception x) { 
		criticalException(x);
	    }
	} else { // user defined category
	    try { 
		store.deleteRecord(category.recordId);
	    } catch (Exception x) { 
		criticalException(x);
	    }
	}
	categories.removeElementAt(index);
        return true;
    }

    public Product addProduct(String name, Category category) { 
	int id = 0;
	byte[] dataName = str2Bytes(name);
	byte[] data = new byte[dataName.length + 4];
	System.arraycopy(dataName, 0, data, 4, dataName.length);
	// The parent field carries the category's recordId, negative for a predefined category;
	// loadData uses it to reattach the product.
	pack(data, category.recordId);
	try { 
	    id = store.addRecord(data, 0, data.length);
	} catch (Exception e) { 
	    criticalException(e);
	    return null;
	}
	Product product = new Product(id, category, name);
	category.products.addElement(product);
	// Bit nPredefined + id lies in byte (nPredefined + id) >> 3, never above byteNo, and selected
	// doubles until it is longer than byteNo. With nPredefined 5 and id 12, byteNo is 3, so a
	// 1-byte array grows to 4.
	int byteNo = (nPredefined + id + 7) >> 3;
	while (byteNo >= selected.length) {
	    byte[] newSelected = new byte[selected.length*2];
	    System.arraycopy(selected, 0, newSelected, 0, selected.length);
	    selected = newSelected;
	    try { 
		store.setRecord(SELECTED_ID, selected, 0, selected.length);
	    } catch (Exception x) { 
		criticalException(x);
	    }
	}	    
	return product;
    }

    /**
     * index is the product's position in its category's products Vector, which the caller keeps
     * aligned with its rows.
     */
    public void removeProduct(int index, Product product) { 
	if (product.isPredefined()) { // predefined product
	    int id = -product.recordId;
	    predefined[id >> 3] |= 1 << (id & 7);
	    try { 
		store.setRecord(PREDEFINED_ID, predefined, 0, predefined.length);
	    } catch (Exception x) { 
		criticalException(x);
	    }
	} else { // user defined product
	    try { 
		store.deleteRecord(product.recordId);
	    } catch (Exception x) { 
		criticalException(x);
		return;
	    }
	}
	product.category.products.removeElementAt(index);
    }

    public void restoreData() { 
        // Bytes added since start-up, which belong to products created later, are zeroed rather
        // than restored.
        System.arraycopy(origSelected, 0, selected, 0, origSelected.length);
        for (int i = origSelected.length; i < selected.length; i++) { 
            selected[i] = 0;
        }
        saveSelected();        
    }
    
    public void clearData() { 
        byte[] buf = selected;
        for (int i = 0, n = buf.length; i < n; i++) { 
            buf[i] = 0;
        }
        saveSelected();
    }

    public void setData() { 
        byte[] buf = selected;
        for (int i = 0, n = buf.length; i < n; i++) { 
            buf[i] = (byte)0xFF;
        }
        saveSelected();
    }

    /**
     * This method handles the <code>MIDlet.destroyApp</code> request. 
     * It closes the store.
     *
     * @param unconditional if true then we must cleanup and release all resources
     */
    protected void destroyApp(boolean unconditional)
    {
	if (store != null) { 
	    try { 
		store.closeRecordStore();
	    } catch (Exception x) { 
		criticalException(x);
	    }
	}
	actionList = null;
    }

    /**
     * Nothing to do when the MIDlet is paused.
     */
    protected void pauseApp() {}     

    /**
     * Opens the store if it is not open yet and displays the main action list.
     * Also invoked by <code>goBack</code>.
     */
    protected void startApp()
    {
	// store is null only until the first open, so goBack, which calls startApp again, just
	// redisplays the menu.
	if (store == null) { 
	    openStore();
	}
	Display.getDisplay(this).setCurrent(actionList);
    } 

    public static void goBack() { 
	getInstance().startApp();
    }

    /**
     * This method handles the <code>QUIT_CMD</code> command from the main menu
     * and in this case initiates midlet exit. Otherwise it creates an object of
     * the selected action class and makes it the current <code>Displayable</code>.
     * @param cmd generated command
     * @param displayable <code>Displayable</code> associated with command
     *
     * @see Display#setCurrent
     * @see MIDlet#notifyDestroyed
     */
    public void commandAction(Command cmd, Displayable displayable) 
    {
	if (cmd == QUIT_CMD) { 
	    destroyApp(true);
	    notifyDestroyed();
	} else { // SELECT
	    int action = actionList.getSelectedIndex();
	    try { 
		// A failed instantiation, including one from a null entry left by getClassObject, ends in
		// an error alert.
		Displayable screen = (Displayable)actions[action].newInstance();
		Display.getDisplay(this).setCurrent(screen);
	    } catch (Exception x) { 
		criticalException(x);
	    }
	}
    }

    void criticalException(Exception e) { 
        e.printStackTrace();
        criticalError(e.toString());
    }

    void criticalError(String msg) { 
        System.err.println(msg);
	error(msg);
    }

    boolean isSelected(Product product) { 
	// Example with nPredefined 6: predefined recordId -2 gives bit 4, mask 0x10 in byte 0; user
	// recordId 3 gives bit 9, mask 0x02 in byte 1.
	int bit = nPredefined + product.recordId;  
	return (selected[bit >> 3] & (1 << (bit & 7))) != 0;
    }

    boolean setSelected(Product product, boolean sel) { 
	int bit = nPredefined + product.recordId;
	// The current bit XOR sel is true only when the two differ; the bit is then flipped, and true
	// reports a change.
	if ((((selected[bit >> 3] & (1 << (bit & 7))) != 0) ^ sel)) { 
	    selected[bit >> 3] ^= 1 << (bit & 7);
	    return true;
	}
	return false;
    }

    void saveSelected() { 
	try { 
	    store.setRecord(SELECTED_ID, selected, 0, selected.length);
	} catch (Exception x) { 
	    criticalException(x);
	}
    }

    void error(String msg) { 
	// Shown with no timeout until dismissed. Setting an Alert alone as current returns the display
	// to the previous screen afterwards.
	Alert alert = new Alert(Locale.current.error);
	alert.setType(AlertType.ERROR);
	alert.setString(msg);
	alert.setTimeout(Alert.FOREVER);
	Display.getDisplay(this).setCurrent(alert);
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
