/*
 * A named record that owns one category's products Vector and its icon, which is null for
 * categories the user adds.
 */
package midp.shopper;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Category extends Record { 
    Vector products;
    Image icon;

    Category(int recordId, String name, Image icon) { 
	super(recordId, name);
	this.icon = icon;
	products = new Vector();	
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
