/*
 * Runs a one-time introduction. On the first launch it shows a swipeable pager of images with a
 * circle indicator and a begin button; on later launches it goes straight to ScanActivity. A
 * stored "isFirstOpen" property decides which. jumpToScanPage writes "false" to it, finishes this
 * screen and starts the scan screen, so the intro keeps appearing until the begin button has been
 * pressed once.
 */
package com.minotro.magicaca;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minotro.magicaca.component.ViewPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class IndexActivity extends BaseActivity {
    private CirclePageIndicator m_indicator = null;
    private ViewPager m_list = null;
    private Button m_btnBegin = null;
    /**
     * Drawables shown as pager pages, in order; the last index decides where the begin button
     * appears.
     */
    private int[] m_images = new int[]{
            R.drawable.update_tips1,
            R.drawable.update_tips2
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch the property is absent, so its default "true" is read and the intro
        // stays; once jumpToScanPage has stored "false", every resume redirects.
        if(!isFirstOpen()){
            jumpToScanPage();
        }
    }

    @Override
    protected void setLayout() {
        super.setLayout();
        setContentView(R.layout.activity_index);
    }

    @Override
    protected void initChildren() {
        super.initChildren();
        m_indicator = (CirclePageIndicator) findViewById(R.id.index_indicator);
        m_list = (ViewPager) findViewById(R.id.index_list_view);
        m_btnBegin = (Button)findViewById(R.id.index_btn_begin);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        List<View> source = new ArrayList<View>();
        for(int i = 0; i< m_images.length; i++){
            ImageView v = new ImageView(this);
            v.setScaleType(ImageView.ScaleType.FIT_CENTER);
            v.setLayoutParams(p);
            v.setImageResource(m_images[i]);
            source.add(v);
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(source);
        m_list.setAdapter(adapter);
        m_indicator.setViewPager(m_list);

    }

    @Override
    protected void initEventListener() {
        super.initEventListener();
        m_btnBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToScanPage();
            }
        });

        // The listener goes on the indicator rather than the pager, because the indicator takes
        // the pager's page-change listener in setViewPager and forwards its events.
        m_indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With two images the button is visible only at position 1 and gone at position 0;
                // its state before the first page change comes from the layout.
                if(position == m_images.length-1){
                    m_btnBegin.setVisibility(View.VISIBLE);
                }else{
                    m_btnBegin.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void jumpToScanPage(){
        saveProperties("isFirstOpen", "false");
        finish();
        Intent i = new Intent(IndexActivity.this,ScanActivity.class);
        startActivity(i);
    }

    private boolean isFirstOpen(){
        // Any stored value other than "true", compared ignoring case, counts as not first open.
        return readProperties("isFirstOpen","true").equalsIgnoreCase("true");
    }
}
