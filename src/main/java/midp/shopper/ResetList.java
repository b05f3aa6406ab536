/*
 * Offers the three reset actions as an implicit list, runs the highlighted one on the shopper's
 * data, then goes back.
 */
package midp.shopper;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ResetList extends List implements CommandListener { 
    public ResetList() { 
	// Rows follow Locale.current.resetNames: restore, clear, mark all.
	super(Locale.current.reset, List.IMPLICIT, Locale.current.resetNames, null);
	setCommandListener(this);
	addCommand(Shopper.SELECT_CMD);
	addCommand(Shopper.BACK_CMD);
    }

    public void commandAction(Command cmd, Displayable displayable) {
	// Any command other than Back, such as SELECT_CMD, runs the highlighted row; Back skips the
	// switch yet still reaches goBack below.
	if (cmd != Shopper.BACK_CMD) { // SELECT
	    Shopper shopper = Shopper.getInstance();
	    switch (getSelectedIndex()) { 
	      case 0:
		shopper.restoreData();
		break;
	      case 1:
		shopper.clearData();
		break;
	      case 2:
		shopper.setData();
		break;
	    }
	}
	Shopper.goBack();
    }
}

/*
 * Local Variables:
 * fill-column: 80
 * End:
 */
