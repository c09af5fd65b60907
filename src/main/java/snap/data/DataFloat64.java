package snap.data;

/** A field of kind float64. */
public class DataFloat64 extends Data {
}
