/*
 * Lets the current user choose up to three badges to display from all the badges they hold, and
 * saves that choice. onCreate wires two grids to two lists: allBadgeListInfo, filled from the
 * getMyBadges response, and selectedBadgeListInfo, a fixed list of three slots in which an entry
 * with empty name and image counts as free. After the edit button sets the shared isCanEdit flag,
 * taps go through onItemClick and onMyItemClick. These move badges between the lists, and each
 * completed move ends with a sort of the slots and a refresh of both adapters. The save button
 * sends the ids of the filled slots through setShowBadges, which closes the screen once the server
 * accepts.
 */
package com.norvozo.high.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvozo.high.HighApplication;
import com.norvozo.high.R;
import com.norvozo.high.adapter.BadgeGridViewAdapter;
import com.norvozo.high.adapter.MyShowBadgeGridViewAdapter;
import com.norvozo.high.model.Badge;
import com.norvozo.high.net.ApiBadge;
import com.norvozo.high.net.packbean.HighResponse;
import com.norvozo.high.utils.CommonUtils;
import com.norvozo.high.widget.BadgeShowDialog;
import com.norvozo.high.widget.RadiusDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BadgeActivity extends Activity{

    @ViewInject(R.id.my_all_badges)
    private LinearLayout my_all_badges;
    @ViewInject(R.id.my_badge_layout)
    private LinearLayout my_badge_layout;
    @ViewInject(R.id.badge_gridview)
    private GridView all_badge_gridview;
    @ViewInject(R.id.selected_badge_gridview)
    private GridView selected_badge_gridview;
    private BadgeGridViewAdapter allBadgeAdapter;
    private MyShowBadgeGridViewAdapter selectedBadgeAdapter;
    private Context mContext;
    private List<Badge> allBadgeListInfo = null;
    private List<Badge> allBadgeListData = null;
    private List<Badge> selectedBadgeListInfo = null;
    @ViewInject(R.id.edit)
    private Button edit;
    @ViewInject(R.id.save)
    private Button save;
    /**
     * Public and static, so it can be read without a reference to this activity. onCreate resets
     * it to false, so each new screen starts in view mode.
     */
    public static boolean isCanEdit = false;
    @ViewInject(R.id.return_btn)
    private ImageButton return_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HighApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_badge);
        ViewUtils.inject(this);
        mContext = this;
        isCanEdit = false;
        selectedBadgeListInfo = new ArrayList<Badge>();
        allBadgeListInfo = new ArrayList<>();
        allBadgeListData = new ArrayList<>();

        //init allBadge
        allBadgeAdapter = new BadgeGridViewAdapter(mContext,R.id.badge_gridview,allBadgeListInfo,new BadgeGridViewAdapter.OnButtonClickListener() {
            // The show button toggles the badge in either mode. A tap on the badge itself toggles
            // it only in edit mode; otherwise it opens BadgeShowDialog with the badge's
            // description and image.
            @Override
            public void onShowBtnClick(int position) {
                onItemClick(position);
            }
            @Override
            public void onBadgeClick(int position) {
                if(isCanEdit) {
                    onItemClick(position);
                }else{
                    Intent intent = new Intent(mContext,BadgeShowDialog.class);
                    intent.putExtra("badge_description",allBadgeListInfo.get(position).getDescription());
                    intent.putExtra("badge_img",allBadgeListInfo.get(position).getImage());
                    startActivity(intent);
                }
            }
        });
        all_badge_gridview.setAdapter(allBadgeAdapter);

        //init selectedBadge
        for(int i = 0 ; i < 3 ; i++){
            // Three placeholder badges make the three display slots. Later code only replaces
            // entries by index with set, never adds or removes, so the list keeps size 3.
            selectedBadgeListInfo.add(new Badge());
        }
        selectedBadgeAdapter = new MyShowBadgeGridViewAdapter(mContext,R.id.badge_gridview,selectedBadgeListInfo,new MyShowBadgeGridViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // In view mode only a filled slot, one with both name and image non-empty, opens
                // the detail dialog; a tap on a placeholder does nothing.
                if(isCanEdit) {
                    onMyItemClick(position);
                }else{
                    Badge my_badge  = selectedBadgeListInfo.get(position);
                    if(!my_badge.getName().equals("") && !my_badge.getImage().equals("")){
                        Intent intent = new Intent(mContext,BadgeShowDialog.class);
                        intent.putExtra("badge_description",selectedBadgeListInfo.get(position).getDescription());
                        intent.putExtra("badge_img",selectedBadgeListInfo.get(position).getImage());
                        startActivity(intent);
                    }
                }
            }
        });
        selected_badge_gridview.setAdapter(selectedBadgeAdapter);

        //getMyBadges
        getMyBadges(HighApplication.getInstance().getCurrentUserId());

        //edit
        edit.setFocusable(true);
        edit.requestFocus();
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In this class only onCreate sets isCanEdit back to false, so this switch lasts
                // until the screen closes. Only the all-badges grid is refreshed here, not the
                // slot grid.
                edit.setVisibility(View.GONE);
                save.setVisibility(View.VISIBLE);
                isCanEdit = true;
                allBadgeAdapter.notifyDataSetChanged();
            }
        });

        //save
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joins the ids of the filled slots with commas: the first id is added bare and
                // each later one with a leading comma, so filled slots with ids 9 and 4 give
                // "9,4". With no filled slot, the empty string is still sent.
                String badgeid = "";
                for(Badge item:selectedBadgeListInfo){
                    if(!item.getName().equals("") && !item.getImage().equals("")){
                        if(badgeid=="") {
                            badgeid += item.getId();
                        }else{
                            badgeid += ","+item.getId();
                        }
                    }
                }
                setShowBadges(badgeid);
            }
        });

        //return
        return_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
    /**
     * Empties one display slot in edit mode, and a slot with an empty id or name is skipped.
     * Otherwise the first entry of allBadgeListInfo with the same id gets is_show cleared. The
     * match is by id because slots loaded by show_badges hold objects separate from the all-badges
     * entries. The slot is then replaced by a fresh placeholder and the slots are re-sorted by id.
     */
    private void onMyItemClick(int position){
        Badge myBadgeItem = selectedBadgeListInfo.get(position);
        if(myBadgeItem.getId().equals("") || myBadgeItem.getName().equals("")){
            return;
        }
        for(int i=0; i< allBadgeListInfo.size();i++){
            if (myBadgeItem.getId().equals(allBadgeListInfo.get(i).getId())) {
                allBadgeListInfo.get(i).setIs_show(false);
                break;
            }
        }
        selectedBadgeListInfo.set(position,new Badge());
        sortBadge(selectedBadgeListInfo);
        allBadgeAdapter.notifyDataSetChanged();
        selectedBadgeAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles whether the badge at the given position is among the shown badges.
     * @param position index into the list of all badges
     */
    private void onItemClick(int position){
        Badge allBadgeItem = allBadgeListInfo.get(position);
        if (!allBadgeItem.isIs_show()) {
            //at most 3 badges can be shown
            if(showCount(selectedBadgeListInfo)>= 3){
                Toast.makeText(mContext,"最多显示3个",Toast.LENGTH_SHORT).show();
                return;
            }
            // Fills the first free slot, one whose image and name are both empty. For example,
            // with slots holding ids 8 and 5 and then a placeholder, the badge goes to index 2.
            for(int i = 0;i<3;i++){
                Badge badge = selectedBadgeListInfo.get(i);
                if(!badge.getImage().equals("") || !badge.getName().equals("") ){
                    continue;
                }else {
                    // The slot receives the same object as the list entry, not a copy, so the
                    // setIs_show(true) below also applies to the slot entry and overrides the
                    // false set here.
                    Badge mybadge = allBadgeItem;
                    mybadge.setOut_side_border(R.drawable.avatar_outside);
                    mybadge.setIs_show(false);
                    selectedBadgeListInfo.set(i, mybadge);
                    break;
                }
            }
            allBadgeListInfo.get(position).setIs_show(true);
        } else {
            //remove
            for(int i =0 ; i< selectedBadgeListInfo.size();i++){
                // Clears every slot with this badge's id, not only the first, and leaves
                // placeholders in their places until the sort.
                Badge badge = selectedBadgeListInfo.get(i);
                if(badge.getId().equals(allBadgeItem.getId())){
                    Badge mybadge = new Badge();
                    selectedBadgeListInfo.set(i,mybadge);
                }
            }
            allBadgeListInfo.get(position).setIs_show(false);
        }
        // Both grids are refreshed because the list entry's is_show flag and the slot contents
        // change together.
        sortBadge(selectedBadgeListInfo);
        allBadgeAdapter.notifyDataSetChanged();
        selectedBadgeAdapter.notifyDataSetChanged();
    }
    /**
     * Sorts in place by id as strings, in descending order, so ids compare character by character:
     * "9" comes before "10", and a slot whose id is the empty string comes after every non-empty
     * id.
     */
    private void sortBadge(List<Badge> badges){
        Collections.sort(badges,new Comparator<Badge>(){
            @Override
            public int compare(Badge o1, Badge o2) {
                return (o2.getId()).compareTo(o1.getId());
            }
        });
    }
    /**
     * Counts entries whose image and name are both non-empty; onItemClick compares the result with
     * 3 to cap the filled slots.
     */
    private int showCount(List<Badge> list){
        int count=0;
        for(int i =0 ;i<list.size();i++){
            Badge item = list.get(i);
            if(!item.getImage().equals("") && !item.getName().equals("")){
                count++;
            }
        }
        return count;
    }

    /**
     * Sends the comma-joined id string built by the save button. Without network only a toast is
     * shown, and a call for which CommonUtils.isFastDoubleClick returns true sends nothing. A
     * loading dialog opens when the request starts. On success the activity returns RESULT_OK and
     * finishes. On a server-side error the dialog closes and dueDisableToast reports the code and
     * message. On a transport failure the screen also finishes, but without setting RESULT_OK.
     */
    private void setShowBadges(String badge_id){
        if(!HighApplication.getInstance().isNetWorkConnected()){
            Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
        }else {
            if(!CommonUtils.isFastDoubleClick()) {
                ApiBadge.setShowBadges(badge_id, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        RadiusDialog.AlertDialog(mContext, (ViewGroup)findViewById(R.id.dialog_linearlayout), "正在设置...");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        HighResponse highResponse = JSON.parseObject(responseInfo.result, HighResponse.class);
                        if (highResponse.success()) {
                            setResult(Activity.RESULT_OK, new Intent());
                            RadiusDialog.closeDialog();
                            finish();
                        } else {
                            RadiusDialog.closeDialog();
                            CommonUtils.dueDisableToast(highResponse.getHttp_code(), mContext, highResponse.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        finish();
                        RadiusDialog.closeDialog();
                    }
                });
            }
        }
    }

    /**
     * Loads both lists in one request: the response data is a JSON object whose "all_badges" and
     * "show_badges" fields each hold an array of badges. The slots are filled before the full
     * list, and the loading dialog closes on success, server error and failure alike. Without
     * network nothing is requested and the slots keep their placeholders.
     */
    private void getMyBadges(String userid){
            if(!HighApplication.getInstance().isNetWorkConnected()){
                Toast.makeText(mContext, R.string.network_isnot_available, Toast.LENGTH_SHORT).show();
            }else {
                ApiBadge.getMyBadges(userid, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        RadiusDialog.AlertDialog(mContext, (ViewGroup)findViewById(R.id.dialog_linearlayout), "勋章加载中...");
                    }
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        HighResponse highResponse = JSON.parseObject(responseInfo.result, HighResponse.class);
                        if (highResponse.success()) {
                            JSONObject dataObj = JSON.parseObject(highResponse.getData());
                            List<Badge> all_badges = JSON.parseArray(dataObj.getString("all_badges"), Badge.class);
                            List<Badge> show_badges = JSON.parseArray(dataObj.getString("show_badges"), Badge.class);
                            show_badges(show_badges);
                            show_all_badge(all_badges);
                            RadiusDialog.closeDialog();
                        } else {
                            RadiusDialog.closeDialog();
                            CommonUtils.dueDisableToast(highResponse.getHttp_code(), mContext, highResponse.getMessage());
                        }
                    }
                    @Override
                    public void onFailure(HttpException e, String s) {
                        RadiusDialog.closeDialog();
                    }
                });
            }
    }

    /**
     * Copies the i-th returned badge into slot i only when that slot is still a placeholder, so an
     * already filled slot keeps its badge. Each copied badge gets the avatar border and is_show
     * false. An empty array changes nothing and skips the sort and the refresh.
     */
    private void show_badges(List<Badge> badges){
        if(badges.size() > 0){
            for(int i = 0 ;i < badges.size();i++){
                Badge badge = selectedBadgeListInfo.get(i);
                if(badge.getImage().equals("") && badge.getName().equals("") ){
                    badges.get(i).setOut_side_border(R.drawable.avatar_outside);
                    badges.get(i).setIs_show(false);
                    selectedBadgeListInfo.set(i, badges.get(i));
                }
            }
            sortBadge(selectedBadgeListInfo);
            selectedBadgeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the whole list with the returned badges, giving each the avatar border. An empty
     * array leaves the previous list and grid untouched.
     */
    private void show_all_badge(List<Badge> badges) {
        if (badges.size() > 0) {
            allBadgeListInfo.clear();
            for (Badge badge : badges) {
                badge.setOut_side_border(R.drawable.avatar_outside);
                allBadgeListInfo.add(badge);
            }
            allBadgeAdapter.notifyDataSetChanged();
        }
    }
}
