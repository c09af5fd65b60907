package snap.data;

/** A field of kind float32. */
public class DataFloat32 extends Data {
}
