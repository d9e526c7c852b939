package unnamed;

/**
 * Turns a resource of Z into a resource of R.
 */
public interface ResourceTransformation<Z, R> {
    Resource<R> transform(Resource<Z> resource, Options options);
}
