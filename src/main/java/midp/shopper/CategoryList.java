/*
 * Shows each category as a row of an implicit list and applies its commands to Shopper's shared
 * categories Vector. Rows are appended in Vector order, so remove, rename and select use the
 * selected row index directly as a Vector index, and the list and the Vector must shrink together.
 * Separate text boxes handle adding and renaming. Selecting opens the category's products, and
 * Back returns to the main menu.
 */
package midp.shopper;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class CategoryList extends List implements CommandListener { 
    public CategoryList() { 
	super(Locale.current.groups, List.IMPLICIT);
	Vector categories = Shopper.getInstance().getCategories();
        for (int i = 0, n = categories.size(); i < n; i++) { 
            Category category = (Category)categories.elementAt(i);
	    append(category.name, category.icon);
        }
        setCommandListener(this);
	addCommand(Shopper.SELECT_CMD);
	addCommand(Shopper.ADD_CMD);
	addCommand(Shopper.REMOVE_CMD);
	addCommand(Shopper.RENAME_CMD);
	addCommand(Shopper.BACK_CMD);
    }
    
    public void commandAction(Command cmd, Displayable displayable) {
	if (cmd == Shopper.BACK_CMD) { 
	    Shopper.goBack();
        } else if (cmd == Shopper.REMOVE_CMD) { 
            int index = getSelectedIndex();
            if (index >= 0) { 
                // removeCategory refuses a category that still holds products: it shows its own
                // alert and returns false. The row is therefore deleted only when the Vector entry
                // went too.
                if (Shopper.getInstance().removeCategory(index)) { 
                    delete(index);
                }                
            }
	} else if (cmd == Shopper.RENAME_CMD) { 
            int index = getSelectedIndex();
            if (index >= 0) { 
                Category category = 
                    (Category)Shopper.getInstance().getCategories().elementAt(index);
                // A predefined category takes its name from the Locale and has no store record of
                // its own to rewrite.
                if (category.isPredefined()) { 
                    Shopper.getInstance().error(Locale.current.predefinedCategory);
                } else { 
                    new RenameCategoryBox(this, index, getString(index));
                }
            }
	} else if (cmd == Shopper.ADD_CMD) { 
	    new NewCategoryBox(this);
	} else { // SELECT
            int index = getSelectedIndex();
            if (index >= 0) { 
                Category category = 
                    (Category)Shopper.getInstance().getCategories().elementAt(index);
	        // ProductList makes itself current and returns to this list when Back is pressed.
	        new ProductList(category, this);
            }
	}
    }    
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
