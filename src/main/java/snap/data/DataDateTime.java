package snap.data;

/** A field of kind dateTime. */
public class DataDateTime extends Data {
}
