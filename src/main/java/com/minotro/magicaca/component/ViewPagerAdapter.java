/*
 * Feeds a fixed list of pre-built views to a ViewPager, where each page is the list element
 * itself. A page is added to the container when instantiated and removed when destroyed, so views
 * are reused, never recreated. The list is held by reference, so changes to it need
 * notifyDataSetChanged before the pager sees them.
 */
package com.minotro.magicaca.component;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 以 View 列表为页面的 PagerAdapter
 */
public class ViewPagerAdapter extends PagerAdapter {
    private List<View> m_views;

    public ViewPagerAdapter(List<View> views) {
        m_views = views;
    }

    @Override
    public int getCount() {
        return m_views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check matches
        // page to key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = m_views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
