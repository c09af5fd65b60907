package snap.data;

/** A field of kind string. */
public class DataString extends Data {
}
