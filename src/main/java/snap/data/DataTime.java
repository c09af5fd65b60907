package snap.data;

/** A field of kind time. */
public class DataTime extends Data {
}
