package midp.shopper;

public class Record { 
    String name;    // name of category or product
    int recordId;

    boolean isPredefined() { 
        // User records have positive RMS ids; predefined ones use negated locale numbers, from -1.
        return recordId <= 0;
    }
    
    Record(int recordId, String name) { 
	this.recordId = recordId;
	this.name = name;
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
