/*
 * Shows a task's tags as one comma-separated line in a property bar and keeps them as a list of
 * maps with keys "name" and "uid". updateContent fills the list lazily. For a new task it takes
 * the "tag_name" task attribute. Otherwise it runs an MTaskTagMap select whose callback builds the
 * list and redraws. In View mode setTags writes only the difference between the old and new lists,
 * inside one database transaction, while saveTags inserts a row for every held tag. init must run
 * first because it inflates the layout and sets tvContent, which showContent writes to.
 */
package net.renretix.fdtodolist.task.propertywidget;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenvefen.xsqlite.Condition;
import cn.fenvefen.xsqlite.GroupDB;
import cn.fenvefen.xsqlite.model.MTaskTagMap;

import com.zaltedor.ggg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.renretix.fdtodolist.task.data.ParcelableTag;
import net.renretix.fdtodolist.task.data.TaskData;
import net.renretix.fdtodolist.task.data.TkEmOpenMode;
import net.renretix.fdtodolist.task.data.TkEmProperty;

public class CWTaskTagBar extends CWTaskBaseBar {

    private TextView tvContent;
    /**
     * Null means the tags have not been loaded yet: updateContent queries only while it is null,
     * and refresh resets it. Both null and an empty list make showContent hide the bar.
     */
    private ArrayList<Map<String, String>> tags = null;

    public CWTaskTagBar(Context context) {
        super(context);

    }

    public CWTaskTagBar(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CWTaskTagBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public void init(TaskData d) {
        super.init(d);

        // Inflates the shared icon-and-text layout into this view so the icon and content ids can
        // be found just below.
        LayoutInflater.from(getContext()).inflate(R.layout.ez_cw_task_icontextbar, this);

        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.icon_renwu_tag);
        tvContent = (TextView) findViewById(R.id.content);
        tvContent.setHint(R.string.hint_task_tag_bar);

        setBackgroundResource(R.drawable.sel_bg_taskproperbar);

        updateDisplay();
    }

    @Override
    public void refresh(TaskData d) {
        // Clearing the list before the base refresh makes the next updateContent reload tags for
        // the new task data instead of showing the previous task's list.
        tags = null;
        super.refresh(d);
    }

    @Override
    public void updateStatus() {
        if (data.canEdit())
            setEnabled(true);
        else
            setEnabled(false);

    }

    @Override
    public void updateContent() {
        if (tags == null) {
            // In New mode the tags come only from the "tag_name" attribute, which becomes a single
            // tag.
            if (data.getOpenMode() == TkEmOpenMode.New) {
                if (!TextUtils.isEmpty(data.getTaskAttrAsStr("tag_name"))) {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("name", data.getTaskAttrAsStr("tag_name"));
                    item.put("uid", "1");
                    if (tags == null)
                        tags = new ArrayList<Map<String, String>>();
                    tags.add(item);
                    // Clearing the attribute after copying it means a reload after refresh does
                    // not take the same tag from it again.
                    data.setTaskAttr("tag_name", "");
                }

                showContent();
            } else {

                // For other modes the tags are read from task-tag rows. The result arrives through
                // the overridden receSelectResult, which builds the list and redraws.
                MTaskTagMap mTaskTagMap = new MTaskTagMap(data.getSpaceId()) {
                    @Override
                    public void receSelectResult(ArrayList<Map<String, String>> rsList, int searchID) {
                        super.receSelectResult(rsList, searchID);

                        // 将rsList转换为tags

                        tags = new ArrayList<Map<String, String>>();

                        // A null result still leaves an empty list rather than null, so the bar
                        // hides and later calls do not query again.
                        if (rsList != null) {
                            for (int i = 0; i < rsList.size(); i++) {
                                Map<String, String> item = new HashMap<String, String>();
                                // The row's "tag_name" column is renamed to the "name" key that
                                // every other method of this class reads.
                                item.put("name", rsList.get(i).get("tag_name"));
                                item.put("uid", "1");
                                tags.add(item);
                            }
                        }

                        showContent();
                    }
                };

                Condition c = new Condition();
                // Rows are matched by the task's uid.
                c.rawAdd("task_id", data.getTaskAttrAsStr("uid"));
                mTaskTagMap.select(c, true);
            }
        } else
            showContent();
    }

    @Override
    public void setOnItemClick(OnClickListener listener) {
        super.setOnItemClick(listener);
        // Tagging the view with its property lets one shared listener tell which property bar was
        // clicked.
        setTag(TkEmProperty.TagBar);
        setOnClickListener(listener);
    }

    /**
     * In View mode the changes go straight to the database. Each old name missing from tagData is
     * deleted, and each new name missing from the old list is inserted. For example, old [a, b]
     * and new [b, c] delete a, add c and leave b untouched. If anything throws, the transaction
     * ends without being marked successful, so its changes are rolled back and tags keeps its old
     * value. Other modes only replace the list.
     */
    public void setTags(ArrayList<Map<String, String>> tagData) {
        if (data.getOpenMode() == TkEmOpenMode.View) {
            MTaskTagMap mTaskTagMap = new MTaskTagMap(Long.parseLong(data.getSpaceId()));
            mTaskTagMap.setSync(true);

            // 开启事务
            GroupDB.getInstance().getRawDb().beginTransaction();
            try {
                // 比较原有tags 与 传过来的tags，找出要删除的tag_name和将要增加的tag_name
                int i = 0;
                if (tags != null) {
                    for (i = 0; i < tags.size(); i++) {
                        boolean isdel = true;
                        Map<String, String> temp = tags.get(i);
                        if (tagData != null) {
                            for (int j = 0; j < tagData.size(); j++) {
                                // Tags are matched by name alone. A null tagData marks every old
                                // tag for deletion.
                                if (temp.get("name").equals(tagData.get(j).get("name"))) {
                                    isdel = false;
                                    break;
                                }
                            }
                        }

                        if (isdel) {
                            Condition c = new Condition();
                            // Deletes only the row with this tag name for this task.
                            c.rawAdd("tag_name", temp.get("name")).rawAdd("task_id", data.getTaskAttrAsStr("uid"));
                            mTaskTagMap.delete(c);
                        }
                    }
                }

                if (tagData != null) {
                    for (i = 0; i < tagData.size(); i++) {
                        boolean isadd = true;
                        Map<String, String> tempNew = tagData.get(i);
                        if (tags != null) {
                            for (int j = 0; j < tags.size(); j++) {
                                Map<String, String> temp = tags.get(j);
                                if (tempNew.get("name").equals(temp.get("name"))) {
                                    isadd = false;
                                    break;
                                }
                            }
                        }
                        if (isadd) {
                            // The same model object is reused for each insert, with the three
                            // columns set again before every add.
                            mTaskTagMap.setData("team_id", data.getSpaceId())
                                    .setData("task_id", data.getTaskAttrAsStr("uid")).setData("tag_name", tempNew.get("name"))
                                    .add();
                        }
                    }
                }

                // 设置事务标志为成功
                GroupDB.getInstance().getRawDb().setTransactionSuccessful();
            }

            finally {
                // 结束事务
                GroupDB.getInstance().getRawDb().endTransaction();
            }

        }

        // Storing null here hides the bar on the next showContent.
        tags = tagData;
    }

    public ArrayList<Map<String, String>> getTags() {
        return tags;
    }

    /**
     * Returns an empty list rather than null when no tags are loaded, wrapping each map in a
     * ParcelableTag.
     */
    public ArrayList<ParcelableTag> getParcelableTags() {
        ArrayList<ParcelableTag> ptags = new ArrayList<ParcelableTag>();

        if (tags != null) {
            for (int i = 0; i < tags.size(); i++) {
                ParcelableTag tempTag = new ParcelableTag();
                tempTag.setData(tags.get(i));

                ptags.add(tempTag);
            }
        } else
            return ptags;

        return ptags;
    }

    /**
     * A null or empty input becomes null, so in View mode setTags deletes every old tag and the
     * bar then hides.
     */
    public void setTagsWithParcelableData(ArrayList<Parcelable> dataPTag) {
        ArrayList<Map<String, String>> newTags = null;

        if (dataPTag != null && dataPTag.size() > 0) {
            newTags = new ArrayList<Map<String, String>>();

            for (int i = 0; i < dataPTag.size(); i++) {
                newTags.add(((ParcelableTag) dataPTag.get(i)).getData());
            }
        }

        setTags(newTags);
    }

    /**
     * Names are joined with ", " only between items. For example, tags "work" and "home" show as
     * "work, home".
     */
    private void showContent() {
        tvContent.setText("");

        if (tags != null) {
            if (tags.size() > 0) {
                setVisibility(VISIBLE);

                for (int i = 0; i < tags.size(); i++) {
                    Map<String, String> tempTag = tags.get(i);
                    tvContent.append(tempTag.get("name"));

                    if (i < tags.size() - 1) {
                        tvContent.append(", ");
                    }
                }
            } else {
                setVisibility(GONE);
            }
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Unlike setTags, this inserts one row per held tag without comparing against rows already
     * stored. Nothing is written while tags is null.
     */
    public void saveTags() {
        if (tags != null) {
            MTaskTagMap mTaskTagMap = new MTaskTagMap(Long.parseLong(data.getSpaceId()));
            mTaskTagMap.setSync(true);

            String spaceId = data.getSpaceId();
            String taskId = data.getTaskAttrAsStr("uid");

            for (int i = 0; i < tags.size(); i++) {
                Map<String, String> item = tags.get(i);

                mTaskTagMap.setData("team_id", spaceId).setData("task_id", taskId).setData("tag_name", item.get("name")).add();
            }
        }
    }
}
