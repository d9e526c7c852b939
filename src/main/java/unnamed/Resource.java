package unnamed;

/**
 * A loaded resource holding a Z.
 */
public interface Resource<Z> {
}
