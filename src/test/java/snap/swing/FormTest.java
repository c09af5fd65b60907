/*
 * Builds a Form over a Person bean, with editors of every FieldType spread across plain groups and
 * a tabbed group. It then checks how values move both ways. setCurrentBean pushes bean properties
 * into the editors and counts newScreenValues. guiIntoBean, a button action or a lost focus pulls
 * edited text back into the bean. The tests also check null beans, enabling, hex display of
 * negative ints and characters, blank or unparseable input, and the refusal of number or drop-down
 * editors for a String property. The default locale is fixed to US so that grouped numbers and
 * dates format the same everywhere.
 */
package snap.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

import snap.swing.Form.FieldType;

public class FormTest {

	static { Locale.setDefault(Locale.US); }

	public enum Color { RED, GREEN }

	/**
	 * Title and Score have getters and no setters, so the form can only show them.
	 */
	public static class Person implements Serializable {
		private static final long serialVersionUID = 1L;
		private String name, secret, note, size;
		private Date born;
		private int flags;
		private Long count;
		private double ratio;
		private long big;
		private boolean active;
		private Color color;
		private Integer level;
		private Character initial;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getSecret() { return secret; }
		public void setSecret(String secret) { this.secret = secret; }
		public String getNote() { return note; }
		public void setNote(String note) { this.note = note; }
		public String getSize() { return size; }
		public void setSize(String size) { this.size = size; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
		public int getFlags() { return flags; }
		public void setFlags(int flags) { this.flags = flags; }
		public Long getCount() { return count; }
		public void setCount(Long count) { this.count = count; }
		public double getRatio() { return ratio; }
		public void setRatio(double ratio) { this.ratio = ratio; }
		public long getBig() { return big; }
		public void setBig(long big) { this.big = big; }
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
		public Color getColor() { return color; }
		public void setColor(Color color) { this.color = color; }
		public Integer getLevel() { return level; }
		public void setLevel(Integer level) { this.level = level; }
		public Character getInitial() { return initial; }
		public void setInitial(Character initial) { this.initial = initial; }
		public String getTitle() { return name + "!"; }
		public long getScore() { return 12345; }
	}

	/** A custom editor: an upper case text field. */
	static class UpperField extends JTextField implements CustomField {
		private static final long serialVersionUID = 1L;
		/**
		 * The field itself serves as the editor component.
		 */
		public JComponent getComponent(String field, Serializable bean) { return this; }
		public void intoGui(String field, Serializable bean, JComponent component) {
			// A null bean clears the text; otherwise the note is shown upper-cased.
			setText(bean == null ? null : ((Person) bean).getNote().toUpperCase());
		}
		public void intoBean(String field, Serializable bean, JComponent component) {
			// Writes the text back lower-cased, so "CUSTOM" becomes "custom".
			if (bean != null) ((Person) bean).setNote(getText().toLowerCase());
		}
	}

	static class PersonForm extends Form<Person> {
		private static final long serialVersionUID = 1L;
		/**
		 * Count the newBeanValues and newScreenValues callbacks.
		 */
		int beanValues, screenValues;
		Person actedOn;

		/**
		 * Starts from an empty Person until a test sets its own bean.
		 */
		PersonForm() { super(new Person()); }

		protected void initForm() {
			// The four numbers after a field type are grid position and span; several editors may
			// share one property.
			FieldGroup main = addFieldGroup("Person", 0, 0, 1, 1);
			main.addField("Name", FieldType.STRING, 0, 0, 1, 1);
			main.addField("Secret", FieldType.PASSWORD, 0, 1, 1, 1);
			main.addField("Title", FieldType.STRING_INFO, 0, 2, 1, 1);
			main.addField("Title", FieldType.DISPLAY_STRING, 0, 3, 1, 1);
			main.addField("Ratio", FieldType.DISPLAY_DOUBLE, 0, 4, 1, 1);
			main.addField("Note", FieldType.TEXT, 0, 5, 1, 1);
			main.addField("Born", FieldType.DATE, 0, 6, 1, 1);
			FieldTabGroup tabs = addFieldTabGroup(0, 1, 1, 1);
			FieldGroup numbers = tabs.addFieldGroup("Numbers", null, 0, 0, 1, 1);
			numbers.addField("Flags", FieldType.NUMBER_HEX, 0, 0, 1, 1);
			numbers.addField("Count", FieldType.REAL_NUMBER, 0, 1, 1, 1);
			numbers.addField("Score", FieldType.REAL_NUMBER_INFO, 0, 2, 1, 1);
			numbers.addField("Ratio", FieldType.FRACTION, 0, 3, 1, 1);
			numbers.addField("Big", FieldType.FRACTION_LONG, 0, 4, 1, 1);
			numbers.addField("Spacer", FieldType.SPACER, 0, 5, 1, 1);
			numbers.addField("Initial", FieldType.NUMBER_HEX, 0, 6, 1, 1);
			FieldGroup choices = addFieldGroup(0, 2, 1, 1);
			choices.addField("Active", FieldType.CHECKBOX, 0, 0, 1, 1);
			choices.addField("Active", FieldType.CHECKBOX_INFO, 0, 1, 1, 1);
			// The info drop-down sits on row 5 though it is added before the row-2 drop-down, so
			// rows need not be added in order.
			choices.addField("Color", FieldType.DROP_DOWN_INFO, 0, 5, 1, 1);
			choices.addField("Color", FieldType.DROP_DOWN, 0, 2, 1, 1);
			choices.addField("Size", FieldType.DROP_DOWN, 0, 3, 1, 1, new Object[] { new String[] { "S", "M" } });
			// The first array holds the shown labels, the second the matching values: "Low" stands
			// for 1 and "High" for 9.
			choices.addField("Level", FieldType.DROP_DOWN_INFO, 0, 9, 1, 1, new Object[] { new String[] { "Low", "High" }, new Integer[] { 1, 9 } });
			choices.addField("Level", FieldType.DROP_DOWN, 0, 4, 1, 1, new Object[] { new String[] { "Low", "High" }, new Integer[] { 1, 9 } });
			choices.addField("Note", FieldType.TEXT_NO_LABEL, 0, 6, 1, 1);
			choices.addField("Note", FieldType.CUSTOM, 0, 7, 1, 1, new Object[] { new UpperField() });
			choices.addField("Act", FieldType.ACTION, 0, 8, 1, 1, new Object[] { new FormAction<Person>() {
				private static final long serialVersionUID = 1L;
				// Records the bean the form hands to the action, so the test can check it is the
				// current one.
				public void formActionPerformed(ActionEvent event, Person currentBean) { actedOn = currentBean; }
			} });
		}

		public void newBeanValues() { beanValues++; }
		public void newScreenValues() { screenValues++; }

		@SuppressWarnings("unchecked")
		<T extends JComponent> T editor(String field, FieldType type) {
			for (EditorSet es : getEditorSets())
				if (es.getField().equals(field) && es.getType() == type) return (T) es.getEditor();
			throw new AssertionError(field);
		}
	}

	private static Person person() throws Exception {
		Person p = new Person();
		p.setName("Ada");
		p.setSecret("pw");
		p.setNote("notes");
		p.setBorn(new SimpleDateFormat("yyyy-MM-dd").parse("1815-12-10"));
		p.setFlags(255);
		p.setCount(1234L);
		p.setRatio(2.5);
		p.setBig(7);
		p.setActive(true);
		p.setColor(Color.GREEN);
		p.setSize("M");
		p.setLevel(9);
		return p;
	}

	@Test
	public void beanIntoEditorsEditsIntoBeanAndActionRuns() throws Exception {
		PersonForm form = new PersonForm();
		Person p = person();
		// Setting a bean fills the editors and fires newScreenValues once.
		form.setCurrentBean(p);
		assertEquals(1, form.screenValues);

		assertEquals("Ada", form.<JTextField>editor("Name", FieldType.STRING).getText());
		assertEquals("pw", new String(form.<JPasswordField>editor("Secret", FieldType.PASSWORD).getPassword()));
		assertEquals("Ada!", form.<JLabel>editor("Title", FieldType.STRING_INFO).getText());
		// DISPLAY_STRING wraps the text in html tags, unlike the plain STRING_INFO label.
		assertEquals("<html>Ada!</html>", form.<JLabel>editor("Title", FieldType.DISPLAY_STRING).getText());
		assertEquals(2.5, form.<JFormattedTextField>editor("Ratio", FieldType.DISPLAY_DOUBLE).getValue());
		assertEquals("1815-12-10", form.<JDate>editor("Born", FieldType.DATE).getText());
		// 255 is shown as eight hex digits, the width of an int.
		assertEquals("000000FF", form.<JFormattedTextField>editor("Flags", FieldType.NUMBER_HEX).getText());
		// The US locale groups thousands with a comma.
		assertEquals("1,234", form.<JFormattedTextField>editor("Count", FieldType.REAL_NUMBER).getText());
		assertEquals("12,345", form.<JLabel>editor("Score", FieldType.REAL_NUMBER_INFO).getText());
		assertEquals("7", form.<JTextField>editor("Big", FieldType.FRACTION_LONG).getText());
		assertTrue(form.<JCheckBox>editor("Active", FieldType.CHECKBOX).isSelected());
		assertFalse(form.<JCheckBox>editor("Active", FieldType.CHECKBOX_INFO).isEnabled());
		assertEquals(Color.GREEN, form.<JComboBox<?>>editor("Color", FieldType.DROP_DOWN).getSelectedItem());
		// Level 9 is found in the values array and shown as its label "High".
		assertEquals("High", form.<JComboBox<?>>editor("Level", FieldType.DROP_DOWN).getSelectedItem().toString());
		assertFalse(form.<JComboBox<?>>editor("Level", FieldType.DROP_DOWN_INFO).isEnabled());
		assertEquals("NOTES", form.<UpperField>editor("Note", FieldType.CUSTOM).getText());

		form.<JTextField>editor("Name", FieldType.STRING).setText("Grace");
		form.<JPasswordField>editor("Secret", FieldType.PASSWORD).setText("new");
		form.<JDate>editor("Born", FieldType.DATE).setText("1906-12-09");
		// Hex 1A reads back as 26.
		form.<JFormattedTextField>editor("Flags", FieldType.NUMBER_HEX).setText("0000001A");
		form.<JFormattedTextField>editor("Count", FieldType.REAL_NUMBER).setText("2,000");
		form.<JFormattedTextField>editor("Ratio", FieldType.FRACTION).setText("0.75");
		// 8000000000 is beyond the int range, so this checks that FRACTION_LONG keeps a long.
		form.<JTextField>editor("Big", FieldType.FRACTION_LONG).setText("8000000000");
		form.<JCheckBox>editor("Active", FieldType.CHECKBOX).setSelected(false);
		form.<JComboBox<?>>editor("Color", FieldType.DROP_DOWN).setSelectedItem(Color.RED);
		form.<JComboBox<?>>editor("Size", FieldType.DROP_DOWN).setSelectedItem("S");
		// Index 0 is the label "Low", which stores the value 1.
		form.<JComboBox<?>>editor("Level", FieldType.DROP_DOWN).setSelectedIndex(0);
		form.<JTextArea>editor("Note", FieldType.TEXT).setText("ignored");
		form.<UpperField>editor("Note", FieldType.CUSTOM).setText("CUSTOM");
		// The click copies every editor into the bean, so beanValues becomes 1, and then hands the
		// bean to the action.
		form.<JButton>editor("Act", FieldType.ACTION).doClick();

		assertSame(p, form.actedOn);
		assertEquals(1, form.beanValues);
		assertEquals("Grace", p.getName());
		assertEquals("new", p.getSecret());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("1906-12-09"), p.getBorn());
		assertEquals(26, p.getFlags());
		assertEquals(Long.valueOf(2000), p.getCount());
		assertEquals(0.75, p.getRatio(), 0);
		assertEquals(8000000000L, p.getBig());
		assertFalse(p.isActive());
		assertEquals(Color.RED, p.getColor());
		assertEquals("S", p.getSize());
		assertEquals(Integer.valueOf(1), p.getLevel());
		// Note has TEXT, TEXT_NO_LABEL and CUSTOM editors; the custom one comes last, so its
		// "CUSTOM" wins and the "ignored" text does not.
		assertEquals("custom", p.getNote()); // the last editor of a field wins
	}

	@Test
	public void nullBeanClearsAndDisablesAndSetEnabledReachesEveryEditor() throws Exception {
		PersonForm form = new PersonForm();
		form.setCurrentBean(person());
		// A null bean empties and disables the editors, including the action button.
		form.setCurrentBean(null);
		JTextField name = form.editor("Name", FieldType.STRING);
		assertEquals("", name.getText());
		assertFalse(name.isEnabled());
		assertNull(form.<JDate>editor("Born", FieldType.DATE).getDate());
		assertFalse(form.<JButton>editor("Act", FieldType.ACTION).isEnabled());
		assertNull(form.getCurrentBean());

		form.setCurrentBean(person());
		// Every editor the form holds must be disabled; sets without an editor are skipped.
		form.setEnabled(false);
		for (Form.EditorSet es : form.getEditorSets())
			if (es.getEditor() != null) assertFalse(es.getField(), es.getEditor().isEnabled());
	}

	@Test
	public void leavingAnEditorUpdatesTheBean() throws Exception {
		PersonForm form = new PersonForm();
		// Turns on updating the bean when an editor loses focus. The test calls each focus
		// listener directly, so no real focus change is needed.
		form.updateBeanOnLostFocus();
		Person p = person();
		form.setCurrentBean(p);
		JTextField name = form.editor("Name", FieldType.STRING);
		name.setText("Edited");
		for (FocusListener l : name.getFocusListeners())
			l.focusLost(new FocusEvent(name, FocusEvent.FOCUS_LOST));
		assertEquals("Edited", p.getName());
	}

	@Test
	public void hexShowsACharacterAndReadsBackANegativeNumber() throws Exception {
		PersonForm form = new PersonForm();
		Person p = person();
		// −2 shows as FFFFFFFE, its 32-bit two's complement. The Character 'A' shows as four
		// digits, 0041, the width of a char.
		p.setFlags(-2);
		p.setInitial('A');
		form.setCurrentBean(p);
		assertEquals("FFFFFFFE", form.<JFormattedTextField>editor("Flags", FieldType.NUMBER_HEX).getText());
		assertEquals("0041", form.<JFormattedTextField>editor("Initial", FieldType.NUMBER_HEX).getText());
		// The bean is cleared first, so the asserts prove that guiIntoBean parsed the hex text
		// back into −2 and 'A'.
		p.setFlags(0);
		p.setInitial(null);
		form.guiIntoBean();
		assertEquals(-2, p.getFlags());
		assertEquals(Character.valueOf('A'), p.getInitial());
	}

	@Test
	public void aGroupTakesAComboBox() {
		JComboBox<String> box = new JComboBox<>(new String[] { "A" });
		// addComboBox returns an editor set holding the given box, and the box is placed into a
		// container.
		assertSame(box, new PersonForm().addFieldGroup(0, 3, 1, 1).addComboBox(box).getEditor());
		assertTrue(box.getParent() != null);
	}

	@Test
	public void emptyAndWrongEditorsAndTypes() throws Exception {
		PersonForm form = new PersonForm();
		Person p = person();
		form.setCurrentBean(p);
		// Blank number text and an empty date both store null. The unparseable long leaves the
		// bean's 7 unchanged.
		form.<JFormattedTextField>editor("Count", FieldType.REAL_NUMBER).setText(" ");
		form.<JDate>editor("Born", FieldType.DATE).setText("");
		form.<JTextField>editor("Big", FieldType.FRACTION_LONG).setText("not a number");
		form.guiIntoBean();
		assertNull(p.getCount());
		assertNull(p.getBorn());
		assertEquals(7, p.getBig());

		// 5 is not among the values 1 and 9, so the drop-down shows no selection.
		p.setLevel(5);
		form.setCurrentBean(p);
		assertNull(form.<JComboBox<?>>editor("Level", FieldType.DROP_DOWN).getSelectedItem());

		// Asking these types for an editor on the String property Name must throw a
		// RuntimeException.
		for (FieldType type : new FieldType[] { FieldType.REAL_NUMBER, FieldType.NUMBER_HEX, FieldType.DROP_DOWN }) {
			try {
				type.getEditor(form, "Name", "Name", p, null);
				fail(type + " needs a number or enum property");
			} catch (RuntimeException e) {
				// expected
			}
		}
	}
}
