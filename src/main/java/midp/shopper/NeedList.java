/*
 * Gathers every product marked as needed, across all categories, into one checkbox list with all
 * rows checked. On Back, the checkbox states are written through Shopper.setSelected, so
 * unchecking a row clears that product's mark. The record is saved only if some mark actually
 * changed, and then the main menu returns.
 */
package midp.shopper;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class NeedList extends List implements CommandListener { 
    /**
     * Parallel to needed and to the list rows: index i in all three is the same product.
     */
    private boolean[] selected;
    private Product[] needed;

    public NeedList() { 
	super(Locale.current.need, List.MULTIPLE);
	Shopper shopper = Shopper.getInstance();
	Vector needed = new Vector();
	Vector categories = shopper.getCategories();
	for (int i = 0, ncat = categories.size(); i < ncat; i++) { 
	    Vector products = ((Category)categories.elementAt(i)).products;
	    for (int j = 0, n = products.size(); j < n; j++) {
		Product product = (Product)products.elementAt(j);
		if (shopper.isSelected(product)) { 
		    needed.addElement(product);
		    append(product.name, null);
		}
	    }
	}
	int nElems = needed.size();
	this.needed = new Product[nElems];
	this.selected = new boolean[nElems];
	// Every row starts checked because only products that were already marked were collected.
	for (int i = 0; i < nElems; i++) { 
	    selected[i] = true;
	    this.needed[i] = (Product)needed.elementAt(i);
	}
	setSelectedFlags(selected);
	setCommandListener(this);
	addCommand(Shopper.BACK_CMD);
    }
    
    public void commandAction(Command cmd, Displayable displayable) {
	if (cmd == Shopper.BACK_CMD) { 
	    getSelectedFlags(selected);
	    Shopper shopper = Shopper.getInstance();
	    boolean modified = false;
	    for (int i = 0; i < needed.length; i++) { 
		// setSelected returns true only when a bit really flips, so |= leaves modified false when
		// nothing changed.
		modified |= shopper.setSelected(needed[i], selected[i]);
	    }
	    if (modified) { 
		shopper.saveSelected();
	    }
	    Shopper.goBack();
	} 
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
