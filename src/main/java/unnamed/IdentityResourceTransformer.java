/*
 * Passes a Glide resource through unchanged, so a transcode step can be declared where no
 * conversion is wanted; one stateless instance is cast to any type.
 */
package unnamed;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class IdentityResourceTransformer<Z> implements ResourceTranscoder<Z, Z> {
    private static final IdentityResourceTransformer<?> INSTANCE = new IdentityResourceTransformer<>();

    public static <Z> ResourceTranscoder<Z, Z> getInstance() {
        return (ResourceTranscoder<Z, Z>) INSTANCE;
    }

    @Override
    public Resource<Z> transcode(Resource<Z> resource, Options options) {
        return resource;
    }
}
