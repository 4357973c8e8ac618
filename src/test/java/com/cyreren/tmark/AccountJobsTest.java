package com.cyreren.tmark;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyreren.tmark.view.VerticalPager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class AccountJobsTest extends AppTest {

    @Test
    public void landingShowsThePagerAndEnterOpensTheTermsOnAFirstStart() throws Exception {
        MainActivity main = open(MainActivity.class);

        TextView title = (TextView) ((AppCompatActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        assertEquals(main.getString(R.string.app_name), title.getText().toString());
        VerticalPager pager = (VerticalPager) main.findViewById(R.id.main);
        assertEquals(3, pager.getChildCount());
        assertEquals("1.0.0", ((TextView) main.findViewById(R.id.version_no)).getText().toString());
        assertTrue(main.findViewById(R.id.main).getBackground() instanceof TransitionDrawable);

        main.openLogin(null);
        Intent next = started(main);
        while (!next.getComponent().getClassName().equals(TermsAndConditionsActivity.class.getName())) {
            next = started(main);
        }
    }
}
