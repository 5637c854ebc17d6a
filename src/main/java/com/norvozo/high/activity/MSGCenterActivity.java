/*
 * Message center that lists four fixed categories and opens the details screen for the one tapped.
 * Rows are built from two parallel arrays of icons and titles. A tap sends MSGDetailsActivity the
 * row's title and the index of the matching MessageType. The position cases in the click listener
 * depend on the rows being in the same order as the arrays.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.adapter.MSGCenterAdapter;
import com.norvozo.high.model.MSGCenterInfo;
import com.norvozo.high.model.MessageType;
import com.norvozo.high.utils.CommonUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class MSGCenterActivity extends Activity {

    @ViewInject(R.id.list_view)
    private ListView listview;

    private MSGCenterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        setContentView(R.layout.activity_msg_center);
        ViewUtils.inject(this);
        // Icon and title arrays are matched by index; the loop runs over imgResource.length, so
        // title needs at least as many entries.
        int[] imgResource = {R.drawable.btn_level, R.drawable.btn_huifuwode,
                R.drawable.btn_point_good, R.drawable.btn_system};
        String[] title = {"个人成长", "新回答", "赞我的", "系统消息"};
        List<MSGCenterInfo> info = new ArrayList<>();
        for (int i = 0; i < imgResource.length; i++) {
            MSGCenterInfo infoItem = new MSGCenterInfo();
            infoItem.imageResouceId = imgResource[i];
            infoItem.title = title[i];
            info.add(infoItem);
        }
        // The adapter gets the four-item list in array order, which sets each row's position.
        adapter = new MSGCenterAdapter(this, R.id.list_view, info);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps that come too quickly are dropped before any screen is opened.
                if (!CommonUtils.isFastDoubleClick()) {
                    // Positions follow the array order: 0 is personal growth, 1 is new replies, 2
                    // is likes and 3 is system messages. Any other position is ignored.
                    switch (position) {
                        case 0: {
                            //个人成长
                            Intent intent = new Intent(MSGCenterActivity.this, MSGDetailsActivity.class);
                            intent.putExtra("title", "个人成长");
                            // MSGDetailsActivity receives the MessageType as its integer index
                            // from getIndex, not as the enum.
                            intent.putExtra("msgType", MessageType.MessageTypeUser.getIndex());
                            startActivity(intent);
                            break;
                        }
                        case 1: {
                            //新回答
                            Intent intent = new Intent(MSGCenterActivity.this, MSGDetailsActivity.class);
                            intent.putExtra("title", "新回答");
                            intent.putExtra("msgType", MessageType.MessageTypeALLREPLY.getIndex());
                            startActivity(intent);
                            break;
                        }
                        case 2: {
                            //赞我的
                            Intent intent = new Intent(MSGCenterActivity.this, MSGDetailsActivity.class);
                            intent.putExtra("title", "赞我的");
                            intent.putExtra("msgType", MessageType.MessageTypePraise.getIndex());
                            startActivity(intent);
                            break;
                        }
                        case 3: {
                            //系统消息
                            Intent intent = new Intent(MSGCenterActivity.this, MSGDetailsActivity.class);
                            intent.putExtra("title", "系统消息");
                            intent.putExtra("msgType", MessageType.MessageTypeSystem.getIndex());
                            startActivity(intent);
                            break;
                        }
                    }
                }

            }
        });
    }


}
