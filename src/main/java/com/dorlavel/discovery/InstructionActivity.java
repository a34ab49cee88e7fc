/*
 * Shows the instruction pages in a ViewPager backed by ExplanPagerAdapter, and keeps a
 * "current/total" page counter in instruction_num in step with the selected page.
 */
package com.dorlavel.discovery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dorlavel.discovery.adapter.ExplanPagerAdapter;
import com.dorlavel.mgz.live.R;

public class InstructionActivity extends FragmentActivity {

    ViewPager viewPager;
    TextView numberText;
    private int pageCount;
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instruction_layout);

        viewPager = (ViewPager) findViewById(R.id.instruction_viewpager);
        numberText = (TextView) findViewById(R.id.instruction_num);
        ExplanPagerAdapter adapter = new ExplanPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // The total is read once, so the counter assumes the adapter's page count does not change
        // afterwards.
        pageCount = adapter.getCount();
        updateNumberText();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getCurrentItem already equals the selected position at this point.
                currentPosition = viewPager.getCurrentItem();
                updateNumberText();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void updateNumberText(){ // update the number text of current/total
        // currentPosition is zero-based, and the addition runs before the string concatenation, so
        // the third of five pages shows "3/5".
        numberText.setText(currentPosition+1+"/"+pageCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
