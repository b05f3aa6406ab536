package midp.shopper;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NewCategoryBox extends TextBox implements CommandListener { 
    CategoryList list;

    public NewCategoryBox(CategoryList list) { 
	super(Locale.current.newCategory, "", 32, TextField.ANY);
	this.list = list;
	addCommand(Shopper.ENTER_CMD);
	addCommand(Shopper.BACK_CMD);
	setCommandListener(this);
	Display.getDisplay(Shopper.getInstance()).setCurrent(this);
    }

    public void commandAction(Command cmd, Displayable displayable) {
	if (cmd == Shopper.ENTER_CMD) { 
	    // addCategory appends to categories, so the new row keeps rows and categories in step.
	    Category category = Shopper.getInstance().addCategory(getString());
	    if (category == null) { 
		return; // the store refused it: the error alert stays up, then this box returns
	    }
	    list.append(category.name, category.icon);
	}
	Display.getDisplay(Shopper.getInstance()).setCurrent(list);
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
