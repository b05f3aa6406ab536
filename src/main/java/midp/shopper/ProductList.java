/*
 * Lists one category's products as checkboxes whose states mirror Shopper's needed marks. Row i
 * and element i of the category's products Vector are the same product. Back writes each state
 * back and saves if anything changed. Remove deletes every checked product, and Add opens a text
 * box that receives this list. The constructor makes the list current itself.
 */
package midp.shopper;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ProductList extends List implements CommandListener { 
    Displayable parent;
    Category category;

    public ProductList(Category category, Displayable parent) { 
	super(category.name, List.MULTIPLE);
	this.category = category;
	this.parent = parent;
	int nProducts = category.products.size();
	boolean[] selected = new boolean[nProducts];
	Shopper shopper = Shopper.getInstance();
	for (int i = 0; i < nProducts; i++) { 
	    Product product = (Product)category.products.elementAt(i);
	    selected[i] = shopper.isSelected(product);
	    append(product.name, null);
	}
	setSelectedFlags(selected);
	setCommandListener(this);
	addCommand(Shopper.ADD_CMD);
	addCommand(Shopper.REMOVE_CMD);
	addCommand(Shopper.BACK_CMD);
	Display.getDisplay(shopper).setCurrent(this);
    }
    
    public void commandAction(Command cmd, Displayable displayable) {
	if (cmd == Shopper.BACK_CMD) { 
	    // Flags are read for all rows; append order and paired deletes keep the rows aligned with
	    // category.products.
	    int nProducts = size();
	    boolean[] selected = new boolean[nProducts];
	    getSelectedFlags(selected);
	    boolean modified = false;
	    Shopper shopper = Shopper.getInstance();
	    for (int i = 0; i < nProducts; i++) { 
		Product product = (Product)category.products.elementAt(i);
		modified |= shopper.setSelected(product, selected[i]);
	    }
	    if (modified) { 
		shopper.saveSelected();
	    }
	    // Returns to the parent screen given at construction, not to the main menu.
	    Display.getDisplay(shopper).setCurrent(parent);
	} else if (cmd == Shopper.REMOVE_CMD) {
	    int nProducts = size();
	    boolean[] selected = new boolean[nProducts];
	    getSelectedFlags(selected);
	    Shopper shopper = Shopper.getInstance();
	    // curr is the index of row i in the shrinking list and Vector. Each removal shifts the
	    // next item down into curr, so curr advances only past kept rows. For flags true, false,
	    // true, the loop removes index 0, keeps one item, then removes index 1.
	    for (int curr = 0, i = 0; i < nProducts; i++) {
		if (selected[i]) { 
		    shopper.removeProduct(curr, (Product)category.products.elementAt(curr));
		    delete(curr);
		} else { 
		    curr += 1;
		}
	    }
	} else if (cmd == Shopper.ADD_CMD) { 
	    new NewProductBox(this);
	} 
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
