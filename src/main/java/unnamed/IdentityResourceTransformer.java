package unnamed;

/**
 * Passes every resource through unchanged.
 */
public class IdentityResourceTransformer<Z> implements ResourceTransformation<Z, Z> {
    /**
     * One stateless instance serves every Z through an unchecked cast.
     */
    private static final IdentityResourceTransformer<?> INSTANCE = new IdentityResourceTransformer<>();

    public static <Z> ResourceTransformation<Z, Z> getInstance() {
        return (ResourceTransformation<Z, Z>) INSTANCE;
    }

    @Override
    public Resource<Z> transform(Resource<Z> resource, Options options) {
        return resource;
    }
}
