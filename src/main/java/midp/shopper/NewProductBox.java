package midp.shopper;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NewProductBox extends TextBox implements CommandListener { 
    ProductList list;

    public NewProductBox(ProductList list) { 
	super(Locale.current.newProduct, "", 32, TextField.ANY);
	this.list = list;
	addCommand(Shopper.ENTER_CMD);
	addCommand(Shopper.BACK_CMD);
	setCommandListener(this);
	Display.getDisplay(Shopper.getInstance()).setCurrent(this);
    }

    public void commandAction(Command cmd, Displayable displayable) {
	if (cmd == Shopper.ENTER_CMD) { 
	    // addProduct appends to category.products, so the new row keeps rows and products in step.
	    Product product = Shopper.getInstance().addProduct(getString(), list.category);
	    if (product == null) { 
		return; // the store refused it: the error alert stays up, then this box returns
	    }
	    list.append(product.name, null);
	}
	Display.getDisplay(Shopper.getInstance()).setCurrent(list);
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
