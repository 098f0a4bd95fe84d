/*
 * A ViewPager whose own view is rotated 180° about the Y axis each time its RTL properties change.
 */
package co.telvoria.daftarche.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


public class RtlViewPager extends ViewPager {

    public RtlViewPager(@NonNull Context context) {
        super(context);
    }

    public RtlViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    // The pager and each page are mirrored so that paging runs right to left
    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        setRotationY(180);
    }

    @Override
    public void onViewAdded(View child) {
        // Each page gets its own 180° rotation before super adds it. This cancels the parent's
        // mirror, so page content is not drawn reversed.
        child.setRotationY(180);
        super.onViewAdded(child);
    }
}
