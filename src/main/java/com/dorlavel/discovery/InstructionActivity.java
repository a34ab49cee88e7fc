package com.dorlavel.discovery;

import android.os.Bundle;
import android.support.v4.app.j;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dorlavel.discovery.adapter.ExplanPagerAdapter;
import com.dorlavel.mgz.live.R;

public class InstructionActivity extends j {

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
        ExplanPagerAdapter adapter = new ExplanPagerAdapter(f());
        viewPager.setAdapter(adapter);

        // Read once, so the counter's total stays fixed for the life of this screen.
        pageCount = adapter.b();
        updateNumberText();

        viewPager.a(new ViewPager.f() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void b(int position) {
                // The position is taken from the pager itself, not from the callback argument.
                currentPosition = viewPager.getCurrentItem();
                updateNumberText();
            }

            @Override
            public void a(int state) {

            }
        });

    }

    /**
     * currentPosition is zero-based: on the first of 5 pages this shows "1/5".
     */
    private void updateNumberText(){ // update the number text of current/total
        numberText.setText(currentPosition+1+"/"+pageCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
