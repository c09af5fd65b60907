package snap.data;

/** A field of kind int8. */
public class DataInt8 extends Data {
}
