/*
 * A named record that knows the Category whose products Vector holds it.
 */
package midp.shopper;

public class Product extends Record { 
    Category category;

    Product(int recordId, Category category, String name) { 
	super(recordId, name);
	this.category = category;
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
