package snap.data;

/** A field of kind int64. */
public class DataInt64 extends Data {
}
