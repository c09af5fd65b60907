/*
 * Builds a Swing panel that edits one bean. A subclass lays out field groups in initForm, and each
 * field it adds pairs a bean field name with a FieldType that creates the editor and copies values
 * between the bean and that editor. Groups, tabbed groups and fields are placed with
 * GridBagLayout, and each field added through addField is kept as an EditorSet in the form's
 * editor list. setCurrentBean stores the bean, runs intoGui over that list and then calls
 * newScreenValues; guiIntoBean runs intoBean over the same list and then calls newBeanValues
 * unless asked not to. The example bean given to the constructor is what editors consult for field
 * types while the layout is built, and FormAction buttons flush the editors into the current bean
 * before they run.
 */
package snap.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.Serializable;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.MaskFormatter;
import javax.swing.text.NumberFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snap.bean.ObjectMapper;

/**
 * The type parameter is the bean class being edited. Subclasses implement initForm to build the
 * layout, and newBeanValues and newScreenValues as hooks that run after values have moved into the
 * bean or onto the screen.
 */
public abstract class Form<bean extends Serializable> extends JPanel {
	
	private static final Logger log = LoggerFactory.getLogger (Form.class) ;
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each constant supplies three steps: getEditor builds the component, intoGui copies the
	 * bean's value into it, and intoBean copies it back. getLabel(String) and needsScrollPane can
	 * be overridden to drop the caption or to wrap the editor in a scroll pane.
	 */
	public enum FieldType implements Field {
		STRING {

			// Column count defaults to 12 and is read from the text of args[0]. Any second
			// argument switches to a JPasswordField, which is still a JTextField, so intoGui and
			// intoBean cast it without trouble.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				int fieldLength = 12 ;
				if ( args != null && args.length > 0 ) {
					fieldLength = Integer.parseInt( args[0].toString() ) ;
				}
				if ( args != null && args.length > 1 ) {
					return new JPasswordField ( fieldLength ) ;
				}
				return new JTextField (fieldLength) ;
			}

			// A null bean blanks and disables the field. Otherwise the value is cast to String, so
			// this type needs a String field, and the field is enabled again.
			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JTextField) component).setText(null);
					((JTextField) component).setEnabled(false);
				} else {
					((JTextField) component).setText((String) ObjectMapper.getFieldValue( field , bean));
					((JTextField) component).setEnabled(true);
				}
				
			}

			// With no bean there is nothing to write, so edits are dropped.
			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) ObjectMapper.setFieldValue( field , bean , ((JTextField) component).getText());
			}
			
		},
		PASSWORD {

			// Same size rules as STRING, but every branch returns a JPasswordField so typed text
			// is masked.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				int fieldLength = 12 ;
				if ( args != null && args.length > 0 ) {
					fieldLength = Integer.parseInt( args[0].toString() ) ;
				}
				if ( args != null && args.length > 1 ) {
					return new JPasswordField ( fieldLength ) ;
				}
				return new JPasswordField (fieldLength) ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JPasswordField) component).setText(null);
					((JPasswordField) component).setEnabled(false);
				} else {
					((JPasswordField) component).setText((String) ObjectMapper.getFieldValue( field , bean));
					((JPasswordField) component).setEnabled(true);
				}
				
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				// getPassword returns a char array, which is turned into a String before it is
				// stored in the bean.
				if ( bean != null ) ObjectMapper.setFieldValue( field , bean , new String ( ((JPasswordField) component).getPassword() ));
			}
			
		},
		STRING_INFO {

			// The bold label from getLabel() serves as a read-only display, while getLabel(String)
			// still supplies the caption beside it.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				return getLabel() ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				
				if ( bean == null ) {
					((JLabel) component).setText(null);
				} else {
					((JLabel) component).setText( "" + ObjectMapper.getFieldValue( field , bean ));
				}
				
			}

			// Display only: nothing goes back into the bean.
			public void intoBean (String field, Serializable bean, JComponent component) {
			}
			
		},
		DISPLAY_STRING {

			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				// A plain JLabel shows the value; since getLabel(String) is overridden to return
				// null, the text stands without a caption.
				return new JLabel () ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JLabel) component).setText(null);
				} else {
					// Wrapping the text in html tags makes the JLabel render it as HTML, so markup
					// inside the value is honoured. A non-String value fails the cast, and the
					// catch logs that and shows the value's string form instead.
					try {
						((JLabel) component).setText("<html>" + (String) ObjectMapper.getFieldValue( field , bean) + "</html>");
					} catch ( Exception e ) {
						log.error( e.getMessage() , e );
						((JLabel) component).setText("<html>" + ObjectMapper.getFieldValue( field , bean) + "</html>");
					}
				}
				
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
			}

			protected JComponent getLabel (String field) {
				return null ;
			}
			
		},
		DISPLAY_DOUBLE {

			// args[0], when present, must be a java.text.Format and controls how the value is
			// shown.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				JFormattedTextField f ;
				if ( args != null && args.length > 0 ) {
					f = new JFormattedTextField( (Format) args[0] ) ;
				} else {
					f = new JFormattedTextField () ;
				}

				// The field is disabled and given a JLabel's colours, font, opacity and border so
				// it reads like a label; the disabled text colour is set too, or disabled text
				// would be drawn greyed out.
				f.setEnabled(false);
				JLabel l = new JLabel() ;
				f.setBackground( l.getBackground() );
				f.setForeground( l.getForeground() );
				f.setDisabledTextColor( l.getForeground() );
				f.setFont( l.getFont() );
				f.setOpaque(l.isOpaque());
				f.setBorder( l.getBorder() );
				
				return f ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JFormattedTextField) component).setValue(null);
				} else {
					// A Double field goes in as a value the Format can render. Any other type
					// fails the cast, is logged, and its string form is shown instead.
					try {
						((JFormattedTextField) component).setValue( (Double) ObjectMapper.getFieldValue( field , bean) );
					} catch ( Exception e ) {
						log.error( e.getMessage() , e );
						((JFormattedTextField) component).setValue(ObjectMapper.getFieldValue( field , bean) + "" );
					}
				}
				
			}

			// Read-only: the bean is never written.
			public void intoBean (String field, Serializable bean, JComponent component) {
			}
			
		},
		TEXT {

			// args[0] and args[1] override the two size values passed to the JTextArea; without
			// them the defaults are 8 and 2. Line wrapping breaks at word boundaries.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean, Object[] args) {
				int w = 8 ;
				int h = 2 ;
				if ( args != null && args.length > 0 ) {
					w = Integer.parseInt( args[0].toString() ) ;
				}
				if ( args != null && args.length > 1 ) {
					h = Integer.parseInt( args[1].toString() ) ;
				}
				JTextArea ta = new JTextArea ( w , h ) ;
				ta.setLineWrap(true);
				ta.setWrapStyleWord(true);
				ta.setAutoscrolls(true);
				return ta ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JTextArea) component).setText(null);
					((JTextArea) component).setEnabled(false);
				} else {
					((JTextArea) component).setText((String) ObjectMapper.getFieldValue( field , bean));
					((JTextArea) component).setEnabled(true);
				}
				
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) ObjectMapper.setFieldValue( field , bean , ((JTextArea) component).getText());
			}
			
			// Makes addField place this text area inside a JScrollPane so long text can scroll.
			protected boolean needsScrollPane () {
				return true;
			}
			
		},
		TEXT_NO_LABEL {

			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean, Object[] args) {
				// Fixed size and the same wrapping as TEXT; args are ignored.
				JTextArea ta = new JTextArea ( 8 , 2 ) ;
				ta.setLineWrap(true);
				ta.setWrapStyleWord(true);
				ta.setAutoscrolls(true);
				return ta ;
			}

			// No caption cell is added, so the text area starts at the given column.
			protected JComponent getLabel (String field) {
				return null;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JTextArea) component).setText(null);
					((JTextArea) component).setEnabled(false);
				} else {
					((JTextArea) component).setText((String) ObjectMapper.getFieldValue( field , bean));
					((JTextArea) component).setEnabled(true);
				}
				
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) ObjectMapper.setFieldValue( field , bean , ((JTextArea) component).getText());
			}
			
			protected boolean needsScrollPane () {
				return true;
			}
			
		},
		DATE {

			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean, Object[] args) {
				// The editor is a JDate, which is read and written through setDate and getDate
				// with a java.util.Date value.
				return new JDate() ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JDate) component).setDate(null);
					((JDate) component).setEnabled(false);
				} else {
					((JDate) component).setDate((Date) ObjectMapper.getFieldValue( field , bean));
					((JDate) component).setEnabled(true);
				}
				
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) ObjectMapper.setFieldValue( field , bean , ((JDate) component).getDate());
			}
			
		},
		NUMBER_HEX {

			// The field type is looked up on the example bean. Only long, int, short, char, byte
			// and their wrappers are accepted, and anything else throws while the form is being
			// built.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean, Object[] args) {
				Class<?> type = ObjectMapper.getFieldType( field , bean) ;
				// number of hex digits for the field's type
				int width = 0 ;
				if ( type == Long.class || type == Long.TYPE ) width = 16 ;
				else if ( type == Integer.class || type == Integer.TYPE ) width = 8 ;
				else if ( type == Short.class || type == Short.TYPE || type == Character.class || type == Character.TYPE ) width = 4 ;
				else if ( type == Byte.class || type == Byte.TYPE ) width = 2 ;
				if ( width == 0 ) throw new IllegalArgumentException ( "SNAP Exception for NUMBER_HEX type must be a number type not a " + type.getName() ) ;
				try {
					// The mask is cut from a run of sixteen H characters, each taking one hex
					// digit; an int field, for example, gets the first eight, "HHHHHHHH".
					JFormattedTextField c = new JFormattedTextField ( new MaskFormatter("HHHHHHHHHHHHHHHH".substring(0,width) ) ) ;
					// On focus loss the typed text is committed as the field's value.
					c.setFocusLostBehavior( JFormattedTextField.COMMIT );
					return c ;
				} catch (ParseException e) {
					log.error( e.getMessage() , e );
					throw new IllegalArgumentException ( e ) ;
				}
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JFormattedTextField) component).setText(null);
					((JFormattedTextField) component).setEnabled(false);
				} else {
					// A null field value clears the editor and stops the mask formatter from
					// accepting invalid characters.
					if ( ObjectMapper.getFieldValue( field , bean ) == null ) {
						((JFormattedTextField) component).setValue(null);
						((MaskFormatter) ((JFormattedTextField) component).getFormatter()).setAllowsInvalid(false);
						System.out.println("intoGui:" + null );
					}else {
						try {
							Class<?> type = ObjectMapper.getFieldType( field , bean) ;
							int width = 0 ;
							if ( type == Long.class || type == Long.TYPE ) width = 16 ;
							else if ( type == Integer.class || type == Integer.TYPE ) width = 8 ;
							else if ( type == Short.class || type == Short.TYPE || type == Character.class || type == Character.TYPE ) width = 4 ;
							else if ( type == Byte.class || type == Byte.TYPE ) width = 2 ;
							Object value = ObjectMapper.getFieldValue( field , bean ) ;
							// %X takes whole numbers only: a Character goes in by its code
							if ( value instanceof Character ) value = (int) (Character) value ;
							// Zero-padded upper-case hex at the type's width: an int of 255
							// becomes "000000FF". Negative values print in two's complement, so an
							// int of -1 becomes "FFFFFFFF" and parseUnsignedInt in intoBean reads
							// it back as -1.
							String str = String.format("%0" + width +"X" , value ) ;
							System.out.println("intoGui:" + str );
							((JFormattedTextField) component).setText( str ) ;
						} catch ( NumberFormatException nfe ) {
							log.error( nfe.getMessage() , nfe);
						}
					}
					((JFormattedTextField) component).setEnabled(true);
				}
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) {
					// Empty or blank text sets the field to null. Any parse error is logged and
					// the bean keeps its old value.
					try {
						String text = ((JFormattedTextField) component).getText();
						System.out.println("intoBean:" + text );
						if ( text == null || text.trim().isEmpty()) ObjectMapper.setFieldValue( field , bean , null) ;
						else {
							text = text.trim() ;
							Class<?> type = ObjectMapper.getFieldType( field , bean) ;
							if ( type == Long.class || type == Long.TYPE ) {
								// Parsing as unsigned lets a full sixteen digits with the top bit
								// set, such as "FFFFFFFFFFFFFFFF", come back as the negative long
								// -1.
								Long val = Long.parseUnsignedLong( text , 16 ) ;
								ObjectMapper.setFieldValue( field , bean , val) ;
							} else if ( type == Integer.class || type == Integer.TYPE ) {
								Integer val = Integer.parseUnsignedInt( text , 16 ) ;
								ObjectMapper.setFieldValue( field , bean , val) ;
							} else if ( type == Short.class || type == Short.TYPE ) {
								// Parsed as an int, then narrowed: "FFFF" is 65535, which becomes
								// the short -1.
								Short val = (short) Integer.parseInt( text , 16 ) ;
								ObjectMapper.setFieldValue( field , bean , val) ;
							} else if ( type == Character.class || type == Character.TYPE ) {
								// Masking with 0xFFFF keeps the low sixteen bits, so the char
								// takes the digits' value, for example "0041" gives 'A'.
								Character val = (char) (Integer.parseInt( "0" + text , 16 ) & 0xFFFF) ;
								ObjectMapper.setFieldValue( field , bean , val) ;
							} else if ( type == Byte.class || type == Byte.TYPE ) {
								// Masking with 0xFF and narrowing turns "FF" (255) into the byte
								// -1, which matches how intoGui prints a byte of -1.
								Byte val = (byte) (Integer.parseInt( "0" + text , 16 ) & 0xFF) ;
								ObjectMapper.setFieldValue( field , bean , val) ;
							} else {
								throw new IllegalArgumentException ( "SNAP Exception for NUMBER_HEX type must be a number type not " + type.getName() ) ;
							}
						}
					} catch ( Exception e ) {
						log.error( e.getMessage() , e);
					}
				}
			}
			
		},
		REAL_NUMBER {

			// Only int or long fields are allowed, and others throw while the form is being built.
			// The editor formats whole numbers with the locale's grouping.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean, Object[] args) {
				Class<?> type = ObjectMapper.getFieldType( field , bean) ;
				if ( type != Integer.class && type != Long.class && type != Integer.TYPE && type != Long.TYPE ) {
					throw new IllegalArgumentException ( "SNAP Exception for REAL_NUMBER type must be Integer or Long" ) ;
				}
				return new JFormattedTextField ( new NumberFormatter (NumberFormat.getIntegerInstance()) ) ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JFormattedTextField) component).setText(null);
					((JFormattedTextField) component).setEnabled(false);
				} else {
					if ( ObjectMapper.getFieldValue( field , bean ) == null ) {
						((JFormattedTextField) component).setText("");
					} else {
						try {
							((JFormattedTextField) component).setText(((JFormattedTextField) component).getFormatter().valueToString(ObjectMapper.getFieldValue( field , bean )));
						} catch (ParseException e) {
							log.error( e.getMessage() , e );
						}
					}
					((JFormattedTextField) component).setEnabled(true);
				}
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) {
					try {
						String text = ((JFormattedTextField) component).getText();
						// Blank text stores null. Otherwise the formatter parses the text, and the
						// result's string form is parsed again as the field's own type, so "1,234"
						// gives 1234. A parse error or a value too big for an int is logged, and
						// the bean is left as it was.
						if ( text == null || text.trim().isEmpty() ) ObjectMapper.setFieldValue( field , bean , null) ;
						else {
							Class<?> type = ObjectMapper.getFieldType( field , bean) ;
							if ( type == Integer.class || type == Integer.TYPE ) {
								Integer val = Integer.parseInt( "" + ((JFormattedTextField) component).getFormatter().stringToValue(text) ) ;
								ObjectMapper.setFieldValue( field , bean , val) ;
							} else if ( type == Long.class || type == Long.TYPE ) {
								Long val = Long.parseLong( "" + ((JFormattedTextField) component).getFormatter().stringToValue(text) ) ;
								ObjectMapper.setFieldValue( field , bean , val) ;
							} else throw new IllegalArgumentException ( "SNAP Exception for REAL_NUMBER type must be Integer or Long" ) ;
						}
					} catch ( Exception e ) {
						log.error( e.getMessage() , e);
					}
				}
			}
			
		},
		REAL_NUMBER_INFO {

			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean, Object[] args) {
				// A bold label shows the value, with the standard caption beside it.
				return getLabel() ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JLabel) component).setText( "" ) ;
				} else {
					// A null value shows as empty text; otherwise it is formatted with locale
					// grouping, as in REAL_NUMBER.
					Object val = ObjectMapper.getFieldValue( field , bean ) ;
					if ( val == null ) 	 ((JLabel) component).setText("" );
					else ((JLabel) component).setText( NumberFormat.getIntegerInstance().format( val ));
				}
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
			}
			
		},
		SPACER {

			// Fills a grid cell with an empty bold label next to a caption, and moves no data.
			// addField anchors it to the west and stretches it horizontally.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean, Object[] args) {
				return getLabel() ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
			}
			
		},
		FRACTION {
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean, Object[] args) {
				// Uses the locale's general number format, so decimals are accepted as well as
				// whole numbers.
				return new JFormattedTextField ( new NumberFormatter (NumberFormat.getNumberInstance()) ) ;
			}
			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JFormattedTextField) component).setText(null);
					((JFormattedTextField) component).setEnabled(false);
				} else {
					Object fieldValue = ObjectMapper.getFieldValue( field , bean );
					if ( fieldValue == null ) {
						((JFormattedTextField) component).setText("");
					} else {
						try {
							((JFormattedTextField) component).setText(((JFormattedTextField) component).getFormatter().valueToString(fieldValue));
						} catch (ParseException e) {
							log.error( e.getMessage() , e );
						}
					}
					((JFormattedTextField) component).setEnabled(true);
				}
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) {
					try {
						String textValue = ((JFormattedTextField) component).getText() ;
						// Only zero-length text counts as empty here; blank text with spaces is
						// handed to the parser.
						if ( textValue == null || textValue.length() <= 0 ) {
							ObjectMapper.setFieldValue( field , bean , null);
						} else {
							// Whatever the formatter parses from the text is stored as it is, so
							// the bean field must accept that object. A parse failure is logged
							// and the field is left unchanged.
							ObjectMapper.setFieldValue( field , bean , ((JFormattedTextField) component).getFormatter().stringToValue(textValue));
						}
					} catch (Exception e) {
						log.error( e.getMessage() , e );
					}
				}
			}
		},
		FRACTION_LONG {
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean, Object[] args) {
				// A plain text field; the value is shown through string concatenation.
				return new JTextField(12) ;
			}
			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JTextField) component).setText(null);
					((JTextField) component).setEnabled(false);
				} else {
					((JTextField) component).setText( ObjectMapper.getFieldValue( field , bean ) + "");
					((JTextField) component).setEnabled(true);
				}
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) {
					try {
						String textValue = ((JTextField) component).getText() ;
						if ( textValue == null || textValue.length() <= 0 ) {
							ObjectMapper.setFieldValue( field , bean , null);
						} else {
							// The text must be a plain decimal long such as "42". Grouping commas
							// or spaces make parseLong fail, which is logged, and the bean keeps
							// its old value.
							long val = Long.parseLong( textValue ) ;
							ObjectMapper.setFieldValue( field , bean , val);
						}
					} catch (Exception e) {
						log.error( e.getMessage() , e );
					}
				}
			}
		},
		CHECKBOX {

			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				// The display name becomes the checkbox's own text, which is why getLabel(String)
				// returns null and no separate caption is added.
				return new JCheckBox ( displayName ) ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JCheckBox) component).setSelected(false);
					((JCheckBox) component).setEnabled(false);
				} else {
					// A null Boolean shows as unchecked.
					Boolean b = (Boolean) ObjectMapper.getFieldValue( field , bean ) ;
					((JCheckBox) component).setSelected(b != null ? b : false );
					((JCheckBox) component).setEnabled(true);
				}
				
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) ObjectMapper.setFieldValue( field , bean , ((JCheckBox) component).isSelected());
			}

			protected JComponent getLabel (String field) {
				return null;
			}
			
		},
		CHECKBOX_INFO {

			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				// Shows the value the same way as CHECKBOX, but intoGui always leaves the box
				// disabled and intoBean writes nothing.
				return new JCheckBox ( displayName ) ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JCheckBox) component).setSelected(false);
					((JCheckBox) component).setEnabled(false);
				} else {
					Boolean b = (Boolean) ObjectMapper.getFieldValue( field , bean ) ;
					((JCheckBox) component).setSelected(b != null ? b : false );
					((JCheckBox) component).setEnabled(false);
				}
				
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
			}

			protected JComponent getLabel (String field) {
				return null;
			}
			
		},
		DROP_DOWN {

			// args can be one Object[], Vector or ComboBoxModel of items, or two arrays, where the
			// first holds display texts and the second the stored values. Any other args, or none,
			// fall through to the enum constants of the field's type.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				if ( args != null ) {
					if ( args.length == 1 && args[0] instanceof Object[] ) return new JComboBox ( (Object[]) args[0] ) ;
					else if ( args.length == 1 && args[0] instanceof Vector ) return new JComboBox ( (Vector) args[0] ) ;
					else if ( args.length == 1 && args[0] instanceof ComboBoxModel ) return new JComboBox ( (ComboBoxModel) args[0] ) ;
					
					else if ( args.length == 2 && args[0] instanceof Object[] && args[1] instanceof Object[] ) {
						// display texts paired with the values stored in the bean
						Vector<ListObjectFacade> listFacade = new Vector<ListObjectFacade> () ;
						// values needs at least as many entries as displays; facades are built by
						// position, and extra values are ignored.
						Object[] displays = (Object[]) args[0] ;
						Object[] values = (Object[]) args[1] ;
						int c = 0 ;
						for ( Object d : displays ) listFacade.add( new ListObjectFacade ( d , values[c++]) ) ;
						return new JComboBox ( listFacade ) ;
					}
				}
				// The field type comes from the example bean, and a non-enum field throws here.
				Class<?> c = ObjectMapper.getFieldType( field , bean) ;
				if ( ! c.isEnum() ) throw new RuntimeException ("Action not allowed") ;
				return new JComboBox ( (Enum[]) c.getEnumConstants() ) ;
			}

			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JComboBox) component).setSelectedItem(null);
					((JComboBox) component).setEnabled(false);
				} else {
					// The first item decides the mode: facades are matched by their stored value,
					// anything else is selected directly. An empty combo returns null here and
					// takes the direct path.
					Object value = ((JComboBox) component).getItemAt(0) ;
					if ( value instanceof ListObjectFacade ) {
						Object desiredValue = ObjectMapper.getFieldValue( field , bean) ;
						int count = ((JComboBox) component).getItemCount() ;
						System.out.print( "Setting " + desiredValue );
						// The first facade whose value equals the field value is selected. A null
						// field value skips the search, and a value with no match leaves nothing
						// selected, though the combo is still enabled.
						for ( int t = 0 ; desiredValue != null && t < count ; t++ ) {
							value = ((JComboBox) component).getItemAt(t) ;
							System.out.print( "Setting " + desiredValue + " : " + ((ListObjectFacade) value).value );
							if ( desiredValue.equals( ((ListObjectFacade) value).value ) ) {
								((JComboBox) component).setSelectedItem(value) ;
								((JComboBox) component).setEnabled(true);
								return ;
							}
						}
						System.out.print( "Setting Not Found" );
						((JComboBox) component).setSelectedItem(null) ;
						((JComboBox) component).setEnabled(true);
					} else {
						((JComboBox) component).setSelectedItem(ObjectMapper.getFieldValue( field , bean));
						((JComboBox) component).setEnabled(true);
					}
				}
				
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) {
					// A facade is unwrapped so that the bean receives its stored value rather than
					// its display text.
					Object value = ((JComboBox) component).getSelectedItem() ;
					if ( value instanceof ListObjectFacade ) {
						value = ((ListObjectFacade) value).value ;
						System.out.print( "Value into bean " + value );
					}
					ObjectMapper.setFieldValue( field , bean , value );
				}
			}
			
		},
		DROP_DOWN_INFO {

			// Accepts fewer argument forms than DROP_DOWN: one Object[] of items, or display and
			// value arrays, with the same enum fallback.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				if ( args != null ) {
					if ( args.length == 1 && args[0] instanceof Object[] ) return new JComboBox ( (Object[]) args[0] ) ;
					else if ( args.length == 2 && args[0] instanceof Object[] && args[1] instanceof Object[] ) {
						Vector<ListObjectFacade> listFacade = new Vector<ListObjectFacade> () ;
						Object[] displays = (Object[]) args[0] ;
						Object[] values = (Object[]) args[1] ;
						int c = 0 ;
						for ( Object d : displays ) listFacade.add( new ListObjectFacade ( d , values[c++]) ) ;
						return new JComboBox ( listFacade ) ;
					}
				}
				Class<?> c = ObjectMapper.getFieldType( field , bean) ;
				if ( ! c.isEnum() ) throw new RuntimeException ("Action not allowed") ;
				return new JComboBox ( (Enum[]) c.getEnumConstants() ) ;
			}

			// Selects the same way as DROP_DOWN but always leaves the combo disabled.
			public void intoGui (String field, Serializable bean, JComponent component) {
				if ( bean == null ) {
					((JComboBox) component).setSelectedItem(null);
					((JComboBox) component).setEnabled(false);
				} else {
					Object value = ((JComboBox) component).getItemAt(0) ;
					if ( value instanceof ListObjectFacade ) {
						Object desiredValue = ObjectMapper.getFieldValue( field , bean) ;
						int count = ((JComboBox) component).getItemCount() ;
						for ( int t = 0 ; desiredValue != null && t < count ; t++ ) {
							value = ((JComboBox) component).getItemAt(t) ;
							if ( desiredValue.equals( ((ListObjectFacade) value).value ) ) {
								((JComboBox) component).setSelectedItem(value) ;
								((JComboBox) component).setEnabled(false);
								return ;
							}
						}
						System.out.print( "Setting Not Found" );
						((JComboBox) component).setSelectedItem(null) ;
						((JComboBox) component).setEnabled(false);
					} else {
						((JComboBox) component).setSelectedItem(ObjectMapper.getFieldValue( field , bean));
						((JComboBox) component).setEnabled(false);
					}
				}
				
			}

			public void intoBean (String field, Serializable bean, JComponent component) {
				if ( bean != null ) {
					Object value = ((JComboBox) component).getSelectedItem() ;
					if ( value instanceof ListObjectFacade ) {
						value = ((ListObjectFacade) value).value ;
						System.out.print( "Value into bean " + value );
					}
					ObjectMapper.setFieldValue( field , bean , value );
				}
			}
			
		},
		ACTION {
			// args[0] must be a FormAction. Binding it to the form lets the button flush the
			// editors before the action runs.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				@SuppressWarnings("unchecked")
				FormAction<Serializable> fa = ((FormAction<Serializable>) args[0]) ;
				fa.setForm(form);
				return new JButton ( fa ) ;
			}
			protected JComponent getLabel (String field) {
				return null;
			}
			// Handing the bean to the action enables the button only while a bean is set.
			public void intoGui (String field, Serializable bean, JComponent component) {
				((FormAction) ((JButton) component).getAction()).setCurrentBean(bean);
			}
			public void intoBean (String field, Serializable bean, JComponent component) {
			}
		}, CUSTOM {
			// args[0] is a CustomField that builds the component. intoGui and intoBean cast that
			// component to CustomField, so the component must itself implement it.
			protected JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) {
				CustomField cf = ((CustomField) args[0]) ;
				return cf.getComponent(field, bean);
			}

			@Override
			public void intoGui (String field, Serializable bean, JComponent component) {
				((CustomField) component).intoGui( field , bean, component );
			}

			@Override
			public void intoBean (String field, Serializable bean, JComponent component) {
				((CustomField) component).intoBean( field , bean, component );

			}
			
		} ;
		
		
		
		/**
		 * Called once per field while the form is built, with the example bean as bean.
		 */
		protected abstract JComponent getEditor (Form<?> form, String field, String displayName, Serializable bean , Object[] args) ;
		protected boolean needsScrollPane () {
			return false;
		}
		
		/**
		 * A bold, initially empty label; STRING_INFO, REAL_NUMBER_INFO and SPACER use it as their
		 * editor.
		 */
		protected JComponent getLabel () {
			JLabel label = new JLabel ()  ;
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			return label ;
		}
		
		/**
		 * Caption built from the display name. Black text, for example, has a channel sum of 0,
		 * which is not above 384, so each channel becomes 255 - (int)(0.6 * 255) = 102, giving mid
		 * grey; white becomes 153 in each channel.
		 */
		protected JComponent getLabel (String field) {
			JLabel label = new JLabel ( displayName ( field ) )  ;
			// tone the label colour towards the middle: darken light colours, lighten dark ones
			Color c = label.getForeground() ;
			if ( c.getRed() + c.getGreen() + c.getBlue() > 384 ) {
				c = new Color (
					(int) (COLOR_LABEL_FACTOR * c.getRed() ), 
					(int) (COLOR_LABEL_FACTOR * c.getGreen() ), 
					(int) (COLOR_LABEL_FACTOR * c.getBlue() ) 
				) ;
			} else {
				int r = 255 - (int) (COLOR_LABEL_FACTOR * ( 255-c.getRed() ) ) ;
				int g = 255 - (int) (COLOR_LABEL_FACTOR * ( 255-c.getGreen() ) ) ;
				int b =  255 -(int) (COLOR_LABEL_FACTOR * ( 255-c.getBlue() ) ) ;
				c = new Color (
					r, g, b 
				) ;
			}
			label.setForeground( c );
			return label ;
		}
		
		protected String displayName ( String field ) {
			// split a camelCase field name into space separated words
			String[] parts = field.split("(?<!^)(?=[A-Z])") ;
			// A split before each upper-case letter except the first character turns "firstName"
			// into "first Name".
			StringBuffer sb = new StringBuffer() ;
			for ( String s : parts ) {
				if ( sb.length() > 0 ) sb.append( " " ) ;
				sb.append(s) ;
			}
			return sb.toString() ;
		}
		
	};

	/**
	 * A group with at least this vertical weight suppresses the filler row the constructor adds.
	 */
	private static int FIXED_BOTTOM_WEIGHT = 200 ;
	/**
	 * The scale applied in getLabel(String) to pull caption colours towards grey.
	 */
	private static float COLOR_LABEL_FACTOR = .6f ;
	/**
	 * Every EditorSet made by FieldGroup.addField, in creation order, which is the order intoGui
	 * and intoBean run.
	 */
	private List<EditorSet> editors = new ArrayList<EditorSet> () ;
	/**
	 * Grid extent the groups take up on the form. The constructor uses it to place the filler row
	 * below everything and span it across every column. Groups inside tabs update it too.
	 */
	private int mainGridHeight = 0 ;
	private int mainGridWidth = 0 ;
	/**
	 * Largest vertical weight given to any group or tab group.
	 */
	private int maxVerticalWeight = 0 ;
	/**
	 * The bean being edited; null disables most editors and makes intoBean a no-op.
	 */
	private bean currentBean ;
	/**
	 * Used only while the form is built, so editors can look up field types such as enums or hex
	 * widths.
	 */
	private bean exampleBean ;
	private Insets groupInsets = new Insets(2,2,2,2) ;
	/**
	 * -1 means no fixed width; otherwise captions in grid column 0 get this preferred width.
	 */
	private int firstColumnPreferredWidth = -1 ;
	
	protected void setGroupInsets(Insets insets) {
		this.groupInsets = insets;
	}

	protected Form(bean exampleBean) {
		this( exampleBean , -1 ) ;
	}

	/**
	 * The example bean must be stored before initForm runs, because getEditor consults it.
	 * initForm is called from this constructor, so subclass field initialisers have not yet run
	 * when it executes.
	 */
	protected Form(bean exampleBean , int firstColumnPreferredWidth) {
		super ( new GridBagLayout () );
		this.firstColumnPreferredWidth = firstColumnPreferredWidth ;
		this.exampleBean = exampleBean ;
		initForm() ;
		// filler row that takes up the remaining vertical space
		if ( maxVerticalWeight < FIXED_BOTTOM_WEIGHT ) {
			// Placed at row mainGridHeight, for example row 5 after a group at y=2 with h=3, it
			// spans all used columns so its large weight takes the spare height.
			GridBagConstraints gbc = new GridBagConstraints () ;
			gbc.gridx=0;
			gbc.gridy=mainGridHeight;
			
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight=1;
			gbc.gridwidth=mainGridWidth;
			gbc.weightx = 1;
			gbc.weighty=FIXED_BOTTOM_WEIGHT;
			gbc.insets=groupInsets;
			add( new JLabel ( "" ), gbc ) ;
		}
	}
	
	/**
	 * Adds a focus listener to each editor that copies the whole form into the bean on focus loss
	 * and fires newBeanValues. It also copies every editor into the bean right away, then fires
	 * once. Each call adds another listener per editor, so it should be called once.
	 */
	public void updateBeanOnLostFocus () {
		for ( EditorSet es : editors ) {
			JComponent component = es.getEditor();
			if ( component != null ) {
				component.addFocusListener(new FocusListener () {

					@Override
					public void focusLost (FocusEvent e) {
						guiIntoBean();
					}

					@Override
					public void focusGained (FocusEvent e) {
					}
					
				});
				es.getType().intoBean( es.getField() , currentBean , es.getEditor() ) ;
			}
		}
		newBeanValues() ;
	}
	
	/**
	 * Hook run after editor values are written into the bean.
	 */
	public abstract void newBeanValues () ;
	/**
	 * Hook run after bean values are shown in the editors.
	 */
	public abstract void newScreenValues () ;
	
	/**
	 * Each type's intoBean skips a null bean, so this does nothing to the data until a bean is
	 * set.
	 */
	public void guiIntoBean ( boolean fireNewValues ) {
		for ( EditorSet es : editors ) {
			es.getType().intoBean( es.getField() , currentBean , es.getEditor() ) ;
		}
		if ( fireNewValues ) newBeanValues() ;
	}
	public void guiIntoBean () {
		guiIntoBean (true) ;
	}
	
	/**
	 * With a null current bean most types clear and disable their editors; info types just blank
	 * their text.
	 */
	public void beanIntoGui () {
		for ( EditorSet es : editors ) {
			es.getType().intoGui( es.getField() , currentBean , es.getEditor() ) ;
		}
		newScreenValues() ;
	}

	/**
	 * Editors are flushed first, without firing newBeanValues, so the returned bean carries any
	 * unsaved edits.
	 */
	public bean getCurrentBean () {
		guiIntoBean(false);
		return currentBean;
	}

	/**
	 * Many types call setEnabled(true) in intoGui, so setting a bean after setEnabled(false)
	 * re-enables those editors.
	 */
	public void setCurrentBean ( bean currentBean) {
		this.currentBean = currentBean ;
		beanIntoGui() ;
	}

	/**
	 * Passes the state on to every field editor as well as the panel. It does not disable group
	 * panels, tab panes or combos added through addComboBox.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled) ;
		for ( EditorSet editorSet : editors ) {
			if ( editorSet.editor != null ) editorSet.editor.setEnabled(enabled) ;
		}
	}

	/**
	 * Returns the live list, so changes made through it affect which fields are copied.
	 */
	public List<EditorSet> getEditorSets () {
		return editors ;
	}
	
	/**
	 * Untitled group with horizontal and vertical weights of 1.
	 */
	protected FieldGroup addFieldGroup ( int x , int y , int w , int h) {
		return addFieldGroup( x , y , w , h , 1 , 1 ) ;
	}
	protected FieldGroup addFieldGroup ( int x , int y , int w , int h , int hw , int vw ) {
		return new FieldGroup ( null , x, y, w, h, hw, vw , this ) ;
	}
	protected FieldGroup addFieldGroup ( String name , int x , int y , int w , int h) {
		return addFieldGroup( name , x , y , w , h , 1 , 1 ) ;
	}
	/**
	 * x, y, w and h are grid cells on the form; hw and vw are the GridBag weights used to share
	 * spare width and height.
	 */
	protected FieldGroup addFieldGroup ( String name , int x , int y , int w , int h , int hw , int vw ) {
		return new FieldGroup ( name , x, y, w, h, hw, vw , this ) ;
	}
	protected FieldTabGroup addFieldTabGroup ( int x , int y , int w , int h) {
		return addFieldTabGroup( x , y , w , h , 1 , 1 ) ;
	}
	protected FieldTabGroup addFieldTabGroup ( int x , int y , int w , int h , int hw , int vw ) {
		return new FieldTabGroup ( x, y, w, h, hw, vw , this ) ;
	}
	
	/**
	 * Called from the constructor. Implementations add groups and fields here through
	 * addFieldGroup and addFieldTabGroup.
	 */
	protected abstract void initForm () ;
	
	/**
	 * A JTabbedPane placed in a parent panel, with one GridBagLayout page per tab name. Groups and
	 * nested tab groups are then laid out inside a page.
	 */
	public class FieldTabGroup {
		private JTabbedPane groupTabPanel ;
		/**
		 * Tab name to page. Pages are created on first use and added in that order, and later
		 * calls with the same name reuse the page.
		 */
		private Map<String,JPanel> tabbedPanels = new HashMap<String,JPanel> () ;
		
		/**
		 * panel is the form itself or a tab page of an enclosing tab group. The form's extent and
		 * maximum weight are updated either way.
		 */
		private FieldTabGroup ( int x , int y , int w , int h , int hw , int vw , JPanel panel ) {
			GridBagConstraints gbc = new GridBagConstraints () ;
			gbc.gridx=x;
			gbc.gridy=y;
			
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight=h;
			gbc.gridwidth=w;
			gbc.weightx = hw;
			gbc.weighty=vw;
			gbc.insets=groupInsets;
			if ( mainGridHeight < y + h ) mainGridHeight = y + h ;
			if ( mainGridWidth < x + w ) mainGridWidth = x + w ;

			groupTabPanel = new JTabbedPane() ;
			if ( maxVerticalWeight < vw ) maxVerticalWeight = vw;
			panel.add(groupTabPanel, gbc) ;
		}
		public FieldGroup addFieldGroup ( String tab , String name , int x , int y , int w , int h ) {
			return addFieldGroup( tab , name , x , y , w , h , 1 , 1 ) ;
		}
		/**
		 * Coordinates are relative to the tab page, not to the form.
		 */
		public FieldGroup addFieldGroup ( String tab , String name , int x , int y , int w , int h , int hw , int vw ) {
			JPanel panel = null ;
			if ( tabbedPanels.containsKey(tab)) {
				panel = tabbedPanels.get(tab) ;
			} else {
				panel = new JPanel ( new GridBagLayout () );
				tabbedPanels.put( tab , panel );
				groupTabPanel.addTab( tab , panel ) ;
			}
			return new FieldGroup ( name , x, y, w, h, hw, vw , panel ) ;
		}
		public FieldTabGroup addFieldTabGroup ( String tab , int x , int y , int w , int h) {
			return addFieldTabGroup( tab , x , y , w , h , 1 , 1 ) ;
		}
		/**
		 * Nests another tab pane inside the named page, creating the page if it is new.
		 */
		public FieldTabGroup addFieldTabGroup ( String tab , int x , int y , int w , int h , int hw , int vw ) {
			JPanel panel = null ;
			if ( tabbedPanels.containsKey(tab)) {
				panel = tabbedPanels.get(tab) ;
			} else {
				panel = new JPanel ( new GridBagLayout () );
				tabbedPanels.put( tab , panel );
				groupTabPanel.addTab( tab , panel ) ;
			}
			return new FieldTabGroup ( x, y, w, h, hw, vw , panel ) ;
		}
	}
	
	/**
	 * A bordered GridBagLayout panel holding caption and editor pairs. Its fields are registered
	 * in the form's editor list.
	 */
	public class FieldGroup {
		private JPanel groupPanel ;
		private Insets insets = new Insets(2,2,2,2) ;
		private TitledBorder border ;
		
		/**
		 * A null name leaves border null, so the panel has no border until setTitle is called.
		 */
		private FieldGroup ( String name , int x , int y , int w , int h , int hw , int vw , JPanel panel ) {
			GridBagConstraints gbc = new GridBagConstraints () ;
			gbc.gridx=x;
			gbc.gridy=y;
			
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight=h;
			gbc.gridwidth=w;
			gbc.weightx = hw;
			gbc.weighty=vw;
			gbc.insets=groupInsets;
			if ( mainGridHeight < y + h ) mainGridHeight = y + h ;
			if ( mainGridWidth < x + w ) mainGridWidth = x + w ;

			groupPanel = new JPanel ( new GridBagLayout () );
			if ( name != null ) {
				border = BorderFactory.createTitledBorder( name );
			}
			groupPanel.setBorder( border );
			if ( maxVerticalWeight < vw ) maxVerticalWeight = vw;
			panel.add(groupPanel, gbc) ;
		}
		/**
		 * The bean field name doubles as the caption text.
		 */
		public EditorSet addField ( String beanFieldName, FieldType type , int x , int y , int w , int h ) {
			return addField ( beanFieldName , type , x , y , w , h , null ) ;
		}
		public EditorSet addField ( String beanFieldName , String labelName, FieldType type , int x , int y , int w , int h ) {
			return addField ( beanFieldName , labelName , type , x , y , w , h , null ) ;
		}
		/**
		 * The combo is added with default constraints, and the EditorSet returned is not put in
		 * the editor list, so the form never copies values into or out of it.
		 */
		public EditorSet addComboBox ( JComboBox list ) {
			groupPanel.add( list ) ;
			return new EditorSet ( list , null , null , FieldType.DROP_DOWN , 1 , 1 ) ;
		}
		public EditorSet addField ( String beanFieldName , FieldType type , int x , int y , int w , int h , Object[] args ) {
			return addField( beanFieldName , beanFieldName , type , x , y , w , h , args) ;
		}
		
		/**
		 * A blank label with a very large vertical weight that soaks up spare height in the group,
		 * pushing later rows down.
		 */
		public void addVerticleSpacer ( int y ) {
			GridBagConstraints gbc = new GridBagConstraints () ;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight=1;
			gbc.gridwidth=1;
			gbc.gridx=0;
			gbc.gridy=y;
			gbc.weightx=0;
			gbc.weighty=1000;
			gbc.insets=insets;
			groupPanel.add( new JLabel (" "), gbc ) ;
		}
		
		/**
		 * The caption takes one cell at (x, y) and the editor starts one column to the right,
		 * spanning w by h. Returns the EditorSet, which is also added to the form's list.
		 */
		public EditorSet addField ( String beanFieldName, String labelName, FieldType type , int x , int y , int w , int h , Object[] args ) {
			// labelName goes through displayName, so "lastName" is captioned "last Name".
			JComponent label = type.getLabel( labelName ) ;
			JComponent editor = type.getEditor( Form.this , beanFieldName , labelName , exampleBean , args ) ;
			GridBagConstraints gbc = new GridBagConstraints () ;
			int uw = 0 ;
			int uh = 0;
			// uw and uh record the span; with a caption, w=2 and h=1 give uw=3 and uh=1, and
			// without one they are w and h-1.
			if ( label != null ) {
				uw ++ ;
				uh ++ ;
				// Captions sit right-aligned against their editor; a spacer's caption instead
				// stretches from the left.
				if ( type != FieldType.SPACER ) {
					gbc.anchor = GridBagConstraints.EAST;
					gbc.fill = GridBagConstraints.NONE;
				} else {
					gbc.anchor = GridBagConstraints.WEST;
					gbc.fill = GridBagConstraints.HORIZONTAL;
				}
				gbc.gridheight=1;
				gbc.gridwidth=1;
				gbc.gridx=x;
				gbc.gridy=y;
				gbc.weightx=0;
				gbc.weighty=0;
				gbc.insets=insets;
				// Giving every column-0 caption the same preferred width lets captions in
				// different groups line up.
				if ( x == 0 && firstColumnPreferredWidth != -1 ) {
					label.setPreferredSize(new Dimension( firstColumnPreferredWidth , label.getPreferredSize().height));
				}
				groupPanel.add( label, gbc ) ;
				x++ ;
			}
			if ( editor != null ) {
				uw += w ;
				uh += h-1 ;
				gbc.gridx=x;
				gbc.gridy=y;
				gbc.anchor = GridBagConstraints.NORTHWEST;
				gbc.fill = GridBagConstraints.BOTH;
				gbc.gridheight=h;
				gbc.gridwidth=w;
				gbc.weightx=1;
				gbc.weighty=1;
				gbc.insets=insets;
				// Only the editor is wrapped; the EditorSet keeps the bare editor, so copying
				// values works on the text area itself.
				if ( type.needsScrollPane() ){
					groupPanel.add( new JScrollPane( editor ), gbc );
				} else {
					groupPanel.add( editor, gbc );
				}
			}
			EditorSet es = new EditorSet ( editor , beanFieldName , label , type , uw , uh ) ;
			editors.add( es ) ;
			return es ;
		}
		
		/**
		 * Creates a titled border on the first call if the group had no name, then sets or changes
		 * its text.
		 */
		public void setTitle ( String name ) {
			if ( border == null ) {
				border = BorderFactory.createTitledBorder( name );
				groupPanel.setBorder( border );
			}
			border.setTitle(name) ;
		}
	}

	/**
	 * Immutable record of one field: its editor, caption, bean field name and type, plus the cell
	 * span addField computed.
	 */
	public static class EditorSet {
		
		private JComponent label ;
		private JComponent editor ;
		private String field ;
		private FieldType type ;
		/**
		 * Span in grid cells worked out by addField, counting the caption cell when there is one.
		 */
		private int w ;
		private int h ;
		
		private EditorSet ( JComponent editor , String field , JComponent label , FieldType type , int w , int h ) {
			this.editor = editor ;
			this.field = field ;
			this.label = label ;
			this.type = type ;
			this.w = w ;
			this.h = h ;
		}

		public JComponent getLabel () {
			return label;
		}

		public JComponent getEditor () {
			return editor;
		}

		public String getField () {
			return field;
		}

		public FieldType getType () {
			return type;
		}

		public int getW () {
			return w;
		}

		public int getH () {
			return h;
		}
		
	}
	
	/**
	 * Base for buttons added with FieldType.ACTION. The form and bean are set by the enclosing
	 * Form, and subclasses only implement formActionPerformed.
	 */
	@SuppressWarnings("rawtypes")
	protected abstract static class FormAction<bean> extends AbstractAction {
		
		private static final long serialVersionUID = 1L;
		private bean currentBean ;
		private Form<?> form ;

		private void setForm(Form<?> form) {
			this.form = form;
		}
		public final bean getCurrentBean() {
			return currentBean;
		}
		/**
		 * AbstractAction's enabled state drives the bound JButton, so the button is greyed out
		 * while no bean is shown.
		 */
		private void setCurrentBean(bean currentBean) {
			this.currentBean = currentBean;
			setEnabled(currentBean != null);
		}
		/**
		 * Editors are copied into the bean and newBeanValues fires before the subclass sees the
		 * bean, so it works on current screen values.
		 */
		public final void actionPerformed(ActionEvent event) {
			form.guiIntoBean();
			formActionPerformed( event , currentBean );
		}
		
		public abstract void formActionPerformed ( ActionEvent event , bean currentBean ) ;
	}
	
	/**
	 * A combo box item that shows display through toString while holding value for the bean;
	 * intoGui matches items by value.
	 */
	static class ListObjectFacade {
		
		Object display ;
		Object value ;
		
		public ListObjectFacade(Object display, Object value) {
			super();
			this.display = display;
			this.value = value;
		}

		/**
		 * JComboBox's default renderer shows this text for the item.
		 */
		public String toString () {
			return display.toString() ;
		}
	}

}
