/*
 * Shows the people taking part in a task and keeps the task-user mapping table in line with edits
 * to that list. The participant list is cached in members and loaded lazily by updateContent,
 * either from a single user named in the task's member_id (new tasks) or from the participant
 * mappings (existing tasks). Database callbacks store the result and then call showContent, which
 * fills the container or shows an empty or hidden state. refresh clears the cache so the next load
 * queries again. setTaskMembers replaces the list and, in View mode, writes only the differences
 * inside one transaction.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.model.MTaskUserMap;
import cn.fenvefen.xsqlite.model.MUser;
import cn.fenvefen.xsqlite.util.Access;
import cn.fenvefen.xsqlite.util.MySquence;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.Map;

import net.renretix.fdtodolist.task.data.ParcelableMember;
import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;

/**
 * 任务成员栏控件
 */
public class CWTaskMemberBar extends CWTaskBaseBar {

    private CWMemberContainer memberContainer;
    private ImageButton ibtAdd;
    /**
     * Cached participant maps keyed by column name; null means not loaded yet, or no participants.
     */
    private ArrayList<Map<String, String>> members = null;

    public CWTaskMemberBar(Context context) {
        super(context);
    }

    public CWTaskMemberBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CWTaskMemberBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(TaskData data) {
        super.init(data);
        LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_task_memberbar, this);
        setBackgroundResource(R.drawable.sel_bg_taskproperbar);
        ibtAdd = (ImageButton) findViewById(R.id.add);
        memberContainer = (CWMemberContainer) findViewById(R.id.membercontainer);
        updateDisplay();
    }

    @Override
    public void refresh(TaskData data) {
        // Clearing the cache makes the following updateContent query the database again instead of
        // reusing the old list.
        members = null;
        super.refresh(data);
    }

    /**
     * 更新状态
     */
    @Override
    public void updateStatus() {
        // Space type 1 never shows a member bar. Otherwise the add button shows only for an
        // existing task the user can edit.
        if (data.getSpaceType() == 1) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            setEnabled(true);
            if (data.getOpenMode() == TkEmOpenMode.New) {
                ibtAdd.setVisibility(GONE);
            } else {
                if (data.canEdit()) {
                    ibtAdd.setVisibility(VISIBLE);
                } else {
                    ibtAdd.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * 更新内容
     */
    @Override
    public void updateContent() {
        if (data.getSpaceType() == 1) {
            return;
        }
        // A non-null cache skips every query and is redrawn as is.
        if (members == null) {
            if (data.getOpenMode() == TkEmOpenMode.New) {
                // 如果传递过来的任务中有成员信息，则表示时指定了负责人的任务，直接加载此参与人即可不用查询参与者表
                if (!TextUtils.isEmpty(data.getTaskAttrAsStr("member_id"))) {
                    String memberId = data.getTaskAttrAsStr("member_id");
                    // 获取默认成员

                    MUser mUser = new MUser() {
                        // The found user, if any, becomes the only participant. A null result
                        // leaves members null, so showContent shows the empty state.
                        @Override
                        public void receFindResult(Map<String, String> rsMap, int searchID) {
                            if (rsMap != null) {
                                if (members == null) {
                                    members = new ArrayList<Map<String, String>>();
                                }
                                members.add(rsMap);
                            }
                            showContent();
                        }
                    };
                    Condition c = new Condition();
                    c.rawAdd("user_id", memberId);
                    mUser.find(c, true);
                    // Blanking member_id makes a later reload skip this lookup, because
                    // TextUtils.isEmpty then returns true.
                    data.setTaskAttr("member_id", "");
                } else {
                    showContent();
                }

            } else {
                MTaskUserMap mTaskUserMap = new MTaskUserMap(data.getSpaceId()) {

                    @Override
                    public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
                        super.receSelectResult(rsList, searchID);
                        // rsList replaces the cache as given, so a null result falls through to
                        // the empty branch of showContent.
                        members = rsList;
                        showContent();
                    }
                };

                mTaskUserMap.getFullUserList(data.getTaskAttrAsStr("uid"), Access.ROLE_BASE_PARTICIPANT, true);
            }

        } else {
            showContent();
        }
    }

    /**
     * 设置Item的点击事件
     */
    @Override
    public void setOnItemClick(View.OnClickListener listener) {
        super.setOnItemClick(listener);
        // Uses data and ibtAdd, so init must have run first. A new task tags only the bar, with
        // MemberBar. An existing task tags the add button MemberBar and the bar ViewMember, so the
        // one shared listener gets a different tag from each.
        if (data.getOpenMode() == TkEmOpenMode.New) {
            setTag(TkEmProperty.MemberBar);
        } else {
            ibtAdd.setTag(TkEmProperty.MemberBar);
            setTag(TkEmProperty.ViewMember);
        }
        ibtAdd.setOnClickListener(listener);
        setOnClickListener(listener);
    }

    /**
     * @方法说明 设置任务参与者信息
     */
    public void setTaskMembers(ArrayList<Map<String, String>> newMembers) {
        // Only in View mode is the change written to the database. In other modes only the
        // in-memory list is replaced. getSpaceId() must hold a number here or parseLong throws.
        if (data.getOpenMode() == TkEmOpenMode.View) {
            MTaskUserMap mTaskUserMap = new MTaskUserMap(Long.parseLong(data.getSpaceId()));
            mTaskUserMap.setSync(true);
            // Deletes and inserts share one transaction; if anything throws before
            // setTransactionSuccessful, endTransaction in the finally block rolls all of them
            // back. Matching is by "user_id", which every old and new map must carry. Example: old
            // {A, B} and new {B, C} delete A's mapping and add C as a base participant. A null
            // newMembers deletes every old mapping, and a null members adds every new one.
            try {
                // 开启事务
                GroupDB.getInstance().getRawDb().beginTransaction();
                int i;
                if (members != null) {
                    // 删除移除的用户
                    for (i = 0; i < members.size(); i++) {
                        boolean isdel = true;// 用户是否移除
                        Map<String, String> temp = members.get(i);
                        if (newMembers != null) {
                            for (int j = 0; j < newMembers.size(); j++) {
                                if (temp.get("user_id").equals(newMembers.get(j).get("user_id"))) {
                                    isdel = false;
                                    break;
                                }
                            }
                        }
                        if (isdel) {
                            Condition c = new Condition();
                            c.rawAdd("user_id", temp.get("user_id")).rawAdd("task_id", data.getTaskAttrAsStr("uid"));
                            mTaskUserMap.delete(c);
                        }

                    }
                }
                // 添加新的用户参与
                if (newMembers != null) {
                    for (i = 0; i < newMembers.size(); i++) {
                        boolean isadd = true;
                        Map<String, String> tempNew = newMembers.get(i);
                        if (members != null) {
                            for (int j = 0; j < members.size(); j++) {
                                Map<String, String> temp = members.get(j);
                                if (tempNew.get("user_id").equals(temp.get("user_id"))) {
                                    isadd = false;
                                    break;
                                }
                            }
                        }
                        if (isadd) {
                            // Each added row gets a fresh value from MySquence for its sequence
                            // column.
                            mTaskUserMap.setData("task_id", data.getTaskAttrAsStr("uid")).setData("role", Access.ROLE_BASE_PARTICIPANT)
                                    .setData("user_id", tempNew.get("user_id")).setData("sequence", MySquence.getSequence()).add();

                        }
                    }
                }
                GroupDB.getInstance().getRawDb().setTransactionSuccessful();
            } finally {
                // 关闭事务
                GroupDB.getInstance().getRawDb().endTransaction();
            }

        }
        // The cache is swapped in every open mode, after any database write has been committed.
        members = newMembers;
    }

    /**
     * Returns the cached list object itself, or null when nothing is loaded.
     */
    public ArrayList<Map<String, String>> getMemebs() {
        return members;
    }

    /**
     * Every element must be a ParcelableMember or the cast throws. A null or empty input becomes
     * null, which in View mode removes all existing participants.
     */
    public void setMembersWithParcelableData(ArrayList<Parcelable> pdata) {
        ArrayList<Map<String, String>> newMembers = null;
        if (pdata != null && pdata.size() > 0) {
            newMembers = new ArrayList<Map<String, String>>();
            for (int i = 0; i < pdata.size(); i++) {
                newMembers.add(((ParcelableMember) pdata.get(i)).getData());
            }
        }
        setTaskMembers(newMembers);
    }

    /**
     * Never returns null: with no cached members the result is an empty list. Otherwise each
     * cached map is wrapped in its own ParcelableMember.
     */
    public ArrayList<ParcelableMember> getParcelableMembers() {
        ArrayList<ParcelableMember> pMembers = new ArrayList<ParcelableMember>();
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                ParcelableMember tempMember = new ParcelableMember();
                tempMember.setData(members.get(i));
                pMembers.add(tempMember);
            }
        } else {
            return pMembers;
        }
        return pMembers;
    }

    /**
     * An empty but non-null list still goes to setData, not showEmpty. With no list, an editor
     * sees the empty placeholder. The add button becomes INVISIBLE, which keeps its space, and the
     * bar takes the MemberBar tag so a tap on the bar starts adding members. A user who cannot
     * edit sees the whole bar hidden.
     */
    private void showContent() {
        if (members != null) {
            Log.d("ICY", "the member is:" + members.toString());
            memberContainer.setData(members);
            if (data.getOpenMode() == TkEmOpenMode.New) {
                setTag(TkEmProperty.MemberBar);
            } else {
                setTag(TkEmProperty.ViewMember);
            }
        } else {
            if (data.canEdit()) {
                memberContainer.showEmpty();
                if (ibtAdd.getVisibility() == VISIBLE) {
                    ibtAdd.setVisibility(INVISIBLE);
                }
                setTag(TkEmProperty.MemberBar);
            } else {
                setVisibility(GONE);
            }
        }
    }
}
