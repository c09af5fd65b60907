package snap.data;

/** A field of kind int32. */
public class DataInt32 extends Data {
}
