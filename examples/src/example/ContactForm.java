/*
 * A Swing form for one Contact, laid out as a single field group with name, city and date fields
 * and a Print button whose action writes the bean it is given to standard output.
 */
package example;

import java.awt.event.ActionEvent;

import snap.swing.Form;

/**
 * A form for a contact, with a button that prints the edited contact.
 */
public class ContactForm extends Form<Contact> {

	private static final long serialVersionUID = 1L;

	public ContactForm() {
		// The form starts on a fresh Contact, whose added date is the time the form was built.
		super(new Contact());
	}

	protected void initForm() {
		FieldGroup group = addFieldGroup("Contact", 0, 0, 1, 1);
		group.addField("Name", FieldType.STRING, 0, 0, 1, 1);
		group.addField("City", FieldType.STRING, 0, 1, 1, 1);
		group.addField("Added", FieldType.DATE, 0, 2, 1, 1);
		group.addField("Print", FieldType.ACTION, 0, 3, 1, 1, new Object[] { new FormAction<Contact>() {
			private static final long serialVersionUID = 1L;

			{
				putValue(NAME, "Print");
			}

			// Prints through Contact.toString, so unset fields show as null in the output.
			public void formActionPerformed(ActionEvent event, Contact currentBean) {
				System.out.println("Edited: " + currentBean);
			}
		} });
	}

	public void newBeanValues() {
	}

	public void newScreenValues() {
	}
}
