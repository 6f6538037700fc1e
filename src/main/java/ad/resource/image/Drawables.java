/*
 * Keeps the two drawable ids in constants shared from one place; the private constructor stops
 * anyone creating an instance.
 */
package ad.resource.image;

import com.ixtavio.mobad.template.R;

/**
 * Ids of the images that ShimmerView decodes. Both are plain placeholders in src/main/res/drawable.
 */
public final class Drawables {

    public static final int frameImage = R.drawable.shimmer_frame;
    public static final int movingImage = R.drawable.shimmer_moving;

    private Drawables() {
    }
}
