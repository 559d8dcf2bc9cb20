// Stand-in for the page transformer that auxiliary/Welcome hands its ViewPager: it came from an outside
// view-pager transforms library that can't be identified or had. Written from that one call: the page
// leaving to the left slides away as usual, the page leaving to the right stays in place, fading and
// shrinking, so the next page seems to come up from beneath it.
package vendor.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            // Off screen.
            page.setAlpha(0f);
        } else if (position <= 0f) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // Cancel the pager's own slide and shrink towards MIN_SCALE as the page leaves.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
