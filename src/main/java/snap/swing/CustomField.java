package snap.swing;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * The argument of a CUSTOM field: supplies the field's editor, a JComponent that is itself
 * a CustomField and moves the value between the bean and the editor.
 */
public interface CustomField extends Field {

	/**
	 * Returns the editor component for the named field of the bean.
	 */
	JComponent getComponent (String field, Serializable bean) ;
}
