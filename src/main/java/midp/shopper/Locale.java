package midp.shopper;

/**
 * Strings of the user interface and the predefined categories with their
 * products. One English set serves every locale name.
 */
public class Locale { 
    /**
     * The locale in use; each new Locale makes itself current.
     */
    static Locale current;

    String name = "Shopper";
    String need = "Need";
    String groups = "Groups";
    String reset = "Reset";
    String back = "Back";
    String add = "Add";
    String select = "Select";
    String remove = "Remove";
    String rename = "Rename";
    String enter = "Enter";
    String quit = "Quit";
    String error = "Error";
    String notEmpty = "The group is not empty";
    String predefinedCategory = "A predefined group cannot be renamed";
    String newCategory = "New group";
    String renameCategory = "Rename group";
    String newProduct = "New product";

    /**
     * Main menu; the order must match Shopper.actions.
     */
    String[] actionNames = { need, groups, reset };

    /**
     * ResetList rows: restoreData, clearData, setData.
     */
    String[] resetNames = { "Restore", "Clear", "Mark all" };

    String[] categories = { "Dairy", "Bakery", "Fruit", "Household" };

    /**
     * Image names under /midp/shopper/, one a category.
     */
    String[] categoryIcons = { "dairy", "bakery", "fruit", "household" };

    /**
     * Product names, one row a category.
     */
    String[][] products = { 
	{ "Milk", "Cheese", "Yogurt" },
	{ "Bread", "Rolls" },
	{ "Apples", "Bananas", "Oranges" },
	{ "Soap", "Paper towels" },
    };

    Locale(String locale) { 
	current = this;
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
