/*
 * Question screen shown to users who are not yet registered; it reads the LoginParams put in by
 * either login screen and passes it on. Answers a and b both open FillUserInfoActivity with the
 * parameters unchanged. Answer c first sets sex to "male" and then opens TipsDialog for a result
 * using request code SINGLE_DIALOG_TYPE.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.model.LoginParams;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.widget.TipsDialog;

public class LoginValueTestActivity extends Activity {
    public static LoginValueTestActivity instance = null;
    /**
     * Request code given to startActivityForResult when answer c opens TipsDialog.
     */
    private static final int SINGLE_DIALOG_TYPE = 0;
    private static final int MUTI_DIALOG_TYPE = 1;
    private Context mContext;
    private LoginParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        setContentView(R.layout.activity_login_value_test);
        mContext = this;
        instance = this;
        Intent intent = getIntent();
        // params stays null if the intent carries no "loginParams" extra; both login screens put
        // one.
        if (intent.hasExtra("loginParams"))
            params = (LoginParams) intent.getSerializableExtra("loginParams");
    }

    public void onClick(View view) {
        if (!CommonUtils.isFastDoubleClick()) {
            switch (view.getId()) {
                case R.id.answer_a: {
                    toFillUserActivity();
                    break;
                }
                case R.id.answer_b: {
                    toFillUserActivity();
                    break;
                }
                case R.id.answer_c: {
                    Intent cIntent = new Intent(mContext,
                            TipsDialog.class);
                    // Changes the shared params object itself, so an a or b click after coming
                    // back from TipsDialog also carries sex "male".
                    params.setSex("male");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("loginParams", params);
                    cIntent.putExtras(bundle);
                    startActivityForResult(cIntent, SINGLE_DIALOG_TYPE);
                    break;
                }
            }
        }

    }

    /**
     * Forwards the current params, possibly already changed by answer c, to FillUserInfoActivity.
     */
    private void toFillUserActivity() {
        Intent aIntent = new Intent(mContext,
                FillUserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("loginParams", params);
        aIntent.putExtras(bundle);
        startActivity(aIntent);
    }
}
