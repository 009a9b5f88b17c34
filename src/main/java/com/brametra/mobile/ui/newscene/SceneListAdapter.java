/*
 * Shows saved scenes as grid cells followed by one extra add-scene cell, and lets the user open a
 * scene for editing or run it from its icon. getCount adds the extra cell only when at least one
 * scene exists, so an empty list shows no cells. Binding position 0 rebuilds the cached display
 * items for all scenes, and every later position reads from that cache, so position 0 must be
 * bound first after the items change. Tapping an icon checks the action list, starts a spinning
 * overlay and calls executeScene, which checks that the user and the central device are online
 * before SceneModuleBiz runs the scene.
 */
package com.brametra.mobile.ui.newscene;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.adapter.BaseItemAdapter;
import com.brametra.mobile.sync.UserManager;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.device.WiseDeviceManager;
import com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz;
import com.brametra.mobile.ui.newmain.model.RoomItem;
import com.brametra.mobile.common.ToastUtil2;
import com.brametra.sdk.helper.ImageLoader;
import com.brametra.sdk.helper.ViewUtil;

import org.app.base.log.LogManager;

import java.util.List;

/**
 * 使用单元格 my_scene_list_item 作为场景展示的条目
 * */
public class SceneListAdapter extends BaseItemAdapter<SceneInfo> {
	/**
	 * Display items for all scenes; rebuilt when position 0 is bound and indexed by position
	 * afterwards.
	 */
	private List<RoomItem> sceneItems;
	 
	public SceneListAdapter(Activity context) {
		super(context);
	}
	@Override
	public int getLayoutId(int position) {
		  return R.layout.my_scene_list_item;
	}

    @Override
    public int getCount() {
        // One cell per scene plus one trailing add cell, so 3 scenes give 4 cells; zero scenes
        // give 0 cells, and the activity's empty view shows instead.
        return super.getCount() == 0 ? 0:super.getCount() + 1;
    }

    @Override
	public void bindItem(int position, final SceneInfo scene, final ViewHolder holder) {
         // A null scene is drawn as the add cell: the relation and tip views are hidden and the
         // add icon is shown. A tap on it opens the editor on a default scene with the flag true,
         // and nothing below runs for this cell.
         if (position == getCount() || scene == null) {
             ViewUtil.setVisibilityIfChanged(holder.findView(R.id.ll_relation_show), View.GONE);
             ViewUtil.setVisibilityIfChanged(holder.findView(R.id.txt_scene_tips), View.INVISIBLE);
             holder.setText(R.id.txt_scene_name, "添加场景");
             ImageView imgSceneIcon = (ImageView) holder.findView(R.id.img_scene_icon);
             ImageLoader.loadImageResource(imgSceneIcon, R.drawable.img_scene_normal_add);
             holder.getItemView().setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     SceneEditActivity.start((Activity)context, SceneInfo.getDefaultScene(), true);
                 }
             });
             return;
         }
        // Position 0 refreshes the whole cache from the current items, so the cells after it read
        // state built in the same pass.
        if(position == 0) {
            sceneItems = SceneModuleBiz.buildSceneItems(context, getItems());
        }
         final RoomItem item = sceneItems.get(position);
         holder.setText(R.id.txt_scene_name, item.getTitle());
         ViewUtil.setVisibilityIfChanged(holder.findView(R.id.ll_relation_show), View.VISIBLE);
         final ImageView icon = (ImageView) holder.findView(R.id.img_scene_icon);

         // getLeft selects one of three display modes. In modes 0 and 1, getTop equal to 1 picks
         // the getHeight icon and any other value picks the getWidth icon, and an unselected item
         // is always set back to the getWidth icon. Mode 0 also sets the tip to opened, closed or
         // executable to match.
         switch (item.getLeft()) {
             case 0:
                 if (item.getTop() == 1) {
                     ImageLoader.loadImageResource(icon, item.getHeight());
                     holder.setText(R.id.txt_scene_tips, "已打开");
                 } else {
                     ImageLoader.loadImageResource(icon, item.getWidth());
                     holder.setText(R.id.txt_scene_tips, "已关闭");
                 }
                 if (!item.isSelected()) {
                     ImageLoader.loadImageResource(icon, item.getWidth());
                     holder.setText(R.id.txt_scene_tips, "可执行");
                 }
                 break;
             case 1:
                 if (item.getTop() == 1) {
                     ImageLoader.loadImageResource(icon, item.getHeight());
                 } else {
                     ImageLoader.loadImageResource(icon, item.getWidth());
                 }
                 if (!item.isSelected()) {
                     ImageLoader.loadImageResource(icon, item.getWidth());
                 }
                 break;
             case 2:
                 // Mode 2 separates scenes with no displayable action from other unavailable
                 // scenes; this includes scenes whose actions all have devices that buildActions
                 // drops.
                 if (scene.action_list.isEmpty() || SceneActionAdapter.buildActions(scene.action_list).isEmpty()) {
                     holder.setText(R.id.txt_scene_tips, "动作列表为空");
                     ImageLoader.loadImageResource(icon, item.getSpanCount());
                 } else {
                     holder.setText(R.id.txt_scene_tips, "不可用");
                     ImageLoader.loadImageResource(icon, item.getWidth());
                 }
                 break;
         }
         //场景关联了时间时显示时间标记
         if (scene.scene_relationTime_list.size() > 0) {
             ViewUtil.setVisibilityIfChanged(holder.findView(R.id.img_time_flag),View.VISIBLE);
         } else {
             ViewUtil.setVisibilityIfChanged(holder.findView(R.id.img_time_flag),View.GONE);
         }

         // Tapping the cell outside the icon opens the editor on this scene with the flag false.
         holder.getItemView().setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 SceneEditActivity.start((Activity)context, scene, false);
             }
         });
         icon.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // A running rotation on the overlay means an execution is already in progress, so
                 // another tap only shows a toast.
                 if (hasValidActions(scene)) {
                     ImageView animalIcon = (ImageView) holder.findView(R.id.img_scene_icon_animal);
                     if (animalIcon.getAnimation() != null) {
                         Toast.makeText(context, "场景正在执行，请稍后再试", Toast.LENGTH_SHORT).show();
                     } else {
                         // The icon switches to the getWidth image and the overlay starts rotating
                         // before execution, so progress shows at once.
                         ImageLoader.loadImageResource(icon, item.getWidth());
                         ViewUtil.setVisibilityIfChanged(animalIcon, View.VISIBLE);
                         ImageLoader.loadImageResource(animalIcon, item.getPosition());
                         Animation mAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_continue);
                         animalIcon.startAnimation(mAnimation);
                         executeScene(scene, animalIcon);
                     }
                 }
             }
         });
    }

    /**
     * Each offline check stops and hides the overlay that the click handler started, since it
     * would otherwise keep spinning while nothing runs.
     */
    private void executeScene(SceneInfo scene, ImageView imgSceneIconAnimal) {
        if (hasValidActions(scene)) {
            if (!UserManager.isOnline()) {
                ToastUtil2.show("用户离线，稍后再试");
                imgSceneIconAnimal.clearAnimation();
                imgSceneIconAnimal.setVisibility(View.GONE);
                return;
            }
            if (!WiseDeviceManager.isCenterOnline()) {
                WiseDeviceManager.refreshMainActivity();
                ToastUtil2.show("主机离线，稍后再试");
                imgSceneIconAnimal.clearAnimation();
                imgSceneIconAnimal.setVisibility(View.GONE);
                return;
            }
            LogManager.debug("SceneListAdapter", "sceneExecute() 执行场景：" + scene);
            SceneModuleBiz.executeScene(context, scene, imgSceneIconAnimal);
        }
    }

    /**
     * Only normal-template scenes need at least one action that buildActions can resolve; any
     * other template passes. A failed check also shows a toast.
     */
    private boolean hasValidActions(SceneInfo s) {
        if (s.template_type == SceneInfo.SCENE_TEMPLATE_TYPE_NORMAL && (s.action_list == null || s.action_list.isEmpty() || SceneActionAdapter.buildActions(s.action_list).isEmpty())) {
            Toast.makeText(context, "动作列表为空，请添加动作", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

}
