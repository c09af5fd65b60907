package snap.swing;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * Moves a bean's field value into its editor and back.
 */
public interface Field {

	/**
	 * Shows the bean's field value in the component.
	 */
	void intoGui (String field, Serializable bean, JComponent component) ;

	/**
	 * Writes the component's value back into the bean's field.
	 */
	void intoBean (String field, Serializable bean, JComponent component) ;
}
