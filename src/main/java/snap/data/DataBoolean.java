package snap.data;

/** A field of kind boolean. */
public class DataBoolean extends Data {
}
