/*
 * Base activity for screens that can be closed with a swipe. It inflates a SwipeBackLayout and
 * attaches it to itself in onCreate. It also adds slide animations to each startActivity and back
 * press in its subclasses.
 */
package com.norvozo.high.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.widget.swipefinish.SwipeBackLayout;

public class SwipeFinishActivity extends FragmentActivity {

    protected SwipeBackLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        // Inflated with no parent view; attachToActivity then ties the layout to this activity.
        layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(
                R.layout.finish_activity_base, null);
        layout.attachToActivity(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Applies to the start just made, so every subclass launch via startActivity(Intent)
        // slides in from the right.
        overridePendingTransition(R.anim.finish_activity_base_slide_right_in,
                R.anim.finish_activity_base_slide_remain);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // 0 means no enter animation for the screen below, while this one slides out to the right.
        overridePendingTransition(0,
                R.anim.finish_activity_base_slide_right_out);
    }
}
