/*
 * Edits the name of one category in a text box prefilled with its current name, then writes the
 * new name back both to the stored category and to the row of the category list it came from. Back
 * leaves both untouched.
 */
package midp.shopper;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class RenameCategoryBox extends TextBox implements CommandListener { 
    CategoryList list;
    int index;

    public RenameCategoryBox(CategoryList list, int index, String name) { 
	super(Locale.current.renameCategory, name, 32, TextField.ANY);
	this.list = list;
	this.index = index;
	addCommand(Shopper.ENTER_CMD);
	addCommand(Shopper.BACK_CMD);
	setCommandListener(this);
	Display.getDisplay(Shopper.getInstance()).setCurrent(this);
    }

    public void commandAction(Command cmd, Displayable displayable) {
	Shopper shopper = Shopper.getInstance();
	if (cmd == Shopper.ENTER_CMD) { 
	    // index serves both for getCategories and for the list row, so it relies on rows and
	    // categories staying in step.
	    Category category = (Category)shopper.getCategories().elementAt(index);
	    category.name = getString();
	    shopper.storeCategory(category);
	    list.set(index, category.name, category.icon);
	}
	Display.getDisplay(shopper).setCurrent(list);
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
