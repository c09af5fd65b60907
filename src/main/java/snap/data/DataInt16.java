package snap.data;

/** A field of kind int16. */
public class DataInt16 extends Data {
}
