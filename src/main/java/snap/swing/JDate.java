package snap.swing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFormattedTextField;

/**
 * A date editor: a text field that takes a date typed as yyyy-MM-dd.
 */
public class JDate extends JFormattedTextField {

	private static final long serialVersionUID = 1L;

	public JDate () {
		super ( new SimpleDateFormat ( "yyyy-MM-dd" ) ) ;
		setColumns ( 10 ) ;
	}

	public void setDate ( Date date ) {
		setValue ( date ) ;
	}

	/** Returns the date typed so far, or null when the field is empty. */
	public Date getDate () {
		if ( getText().trim().isEmpty() ) return null ;
		try {
			commitEdit() ;
		} catch ( ParseException e ) {
			// keep the last valid date
		}
		return (Date) getValue() ;
	}
}
