package snap.data;

/** A field of kind date. */
public class DataDate extends Data {
}
