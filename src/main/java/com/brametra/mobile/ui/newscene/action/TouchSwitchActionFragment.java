/*
 * Edits one scene action for a three-channel touch switch, keeping action.cmd_content in step with
 * six flags: whether each channel takes part and whether it should turn on. onCreateView first
 * parses any existing cmd_content into those flags, then inflates the layout, binds icons and
 * click targets, and replays every flag through its setter so the icons match and cmd_content is
 * rebuilt in canonical form. After that each tap goes through clickListener, flips one flag
 * through its setter, and every setter ends in syncCommandContent, so cmd_content is rewritten
 * after each change.
 */
package com.brametra.mobile.ui.newscene.action;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.sdk.device2.DeviceChannelRegistry;
import com.brametra.sdk.helper.ViewUtil;

/**
 * 触屏开关动作配置
 */
public class TouchSwitchActionFragment extends BaseActionFragment {

    /**
     * 动作选中状态（唯一能控制选中状态的地方）
     */
    private boolean action1Selected = false;
    private boolean action2Selected = false;
    private boolean action3Selected = false;

    private ImageView action1Icon;
    private ImageView action2Icon;
    private ImageView action3Icon;

    /**
     * 开关选中状态（唯一能控制开关状态的地方）
     */
    private boolean switch1On = false;
    /**
     * A switch flag is kept even while its channel is unselected, but it only reaches cmd_content
     * when the matching action flag is true, so toggling the switch of an unselected channel
     * leaves the command text unchanged.
     */
    private boolean switch2On = false;
    private boolean switch3On = false;

    private ImageView switch1Icon;
    private ImageView switch2Icon;
    private ImageView switch3Icon;

    /**
     * Maps the tapped row's id to its setter with the negated flag, so each tap toggles exactly
     * one flag; any id not listed falls through and changes nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_1_action_select:
                    setAction1Selected(!action1Selected);
                    break;
                case R.id.rl_2_action_select:
                    setAction2Selected(!action2Selected);
                    break;
                case R.id.rl_3_action_select:
                    setAction3Selected(!action3Selected);
                    break;
                case R.id.ll_switch_1:
                    setSwitch1On(!switch1On);
                    break;
                case R.id.ll_switch_2:
                    setSwitch2On(!switch2On);
                    break;
                case R.id.ll_switch_3:
                    setSwitch3On(!switch3On);
                    break;
            }
        }
    };

    /**
     * Setters read their icon field, so they may only run after onCreateView has looked the views
     * up. Every call rewrites action.cmd_content.
     */
    private void setAction1Selected(boolean selected) {
        action1Selected = selected;
        if (selected) {
            action1Icon.setImageResource(R.drawable.img_scene_action_selected);
        } else {
            action1Icon.setImageResource(R.drawable.img_scene_action_unselected);
        }
        syncCommandContent();
    }

    private void setAction2Selected(boolean selected) {
        action2Selected = selected;
        if (selected) {
            action2Icon.setImageResource(R.drawable.img_scene_action_selected);
        } else {
            action2Icon.setImageResource(R.drawable.img_scene_action_unselected);
        }
        syncCommandContent();
    }

    private void setAction3Selected(boolean selected) {
        action3Selected = selected;
        if (selected) {
            action3Icon.setImageResource(R.drawable.img_scene_action_selected);
        } else {
            action3Icon.setImageResource(R.drawable.img_scene_action_unselected);
        }
        syncCommandContent();
    }

    private void setSwitch1On(boolean on) {
        switch1On = on;
        if (on) {
            switch1Icon.setImageResource(R.drawable.img_switch_reverse_on);
        } else {
            switch1Icon.setImageResource(R.drawable.img_switch_reverse_off);
        }
        syncCommandContent();
    }

    private void setSwitch2On(boolean on) {
        switch2On = on;
        if (on) {
            switch2Icon.setImageResource(R.drawable.img_switch_reverse_on);
        } else {
            switch2Icon.setImageResource(R.drawable.img_switch_reverse_off);
        }
        syncCommandContent();
    }

    private void setSwitch3On(boolean on) {
        switch3On = on;
        if (on) {
            switch3Icon.setImageResource(R.drawable.img_switch_reverse_on);
        } else {
            switch3Icon.setImageResource(R.drawable.img_switch_reverse_off);
        }
        syncCommandContent();
    }

    /**
     * Builds one entry per selected channel, in channel order, with value 1 for on and 0 for off.
     * Example: channels 1 and 3 selected, switch 1 on and switch 3 off gives "no_1:1,no_3:0,", and
     * the trailing comma is then removed to leave "no_1:1,no_3:0". With nothing selected the
     * result is the empty string.
     */
    private void syncCommandContent() {
        StringBuilder sb = new StringBuilder();
        if (action1Selected) {
            if (switch1On) {
                sb.append("no_1:1,");
            } else {
                sb.append("no_1:0,");
            }
        }
        if (action2Selected) {
            if (switch2On) {
                sb.append("no_2:1,");
            } else {
                sb.append("no_2:0,");
            }
        }
        if (action3Selected) {
            if (switch3On) {
                sb.append("no_3:1,");
            } else {
                sb.append("no_3:0,");
            }
        }
        // The length check keeps deleteCharAt from running on an empty builder when no channel is
        // selected.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        action.cmd_content = sb.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Parsing has to finish before any setter runs, because each setter calls
        // syncCommandContent, which would overwrite cmd_content from the still-default flags.
        if (!TextUtils.isEmpty(action.cmd_content)) {
            String[] ts = action.cmd_content.split(",");
            for (String t : ts) {
                // Each entry is read as key:value. Value 1 selects the channel and turns it on, 0
                // selects it and turns it off, and any other value deselects it without touching
                // its switch flag. Unknown keys are ignored, and a key that appears twice keeps
                // its last value.
                String[] param = t.split(":");
                if (param[0].equals("no_1")) {
                    if (param[1].equals("1")) {
                        action1Selected = true;
                        switch1On = true;
                    } else if (param[1].equals("0")) {
                        action1Selected = true;
                        switch1On = false;
                    } else {
                        action1Selected = false;
                    }
                } else if (param[0].equals("no_2")) {
                    if (param[1].equals("1")) {
                        action2Selected = true;
                        switch2On = true;
                    } else if (param[1].equals("0")) {
                        action2Selected = true;
                        switch2On = false;
                    } else {
                        action2Selected = false;
                    }
                } else if (param[0].equals("no_3")) {
                    if (param[1].equals("1")) {
                        action3Selected = true;
                        switch3On = true;
                    } else if (param[1].equals("0")) {
                        action3Selected = true;
                        switch3On = false;
                    } else {
                        action3Selected = false;
                    }
                }
            }
        }

        View contentView = inflater.inflate(R.layout.fragment_touch_switch_action, null);

        action1Icon = (ImageView) contentView.findViewById(R.id.img_1_action_select);
        action2Icon = (ImageView) contentView.findViewById(R.id.img_2_action_select);
        action3Icon = (ImageView) contentView.findViewById(R.id.img_3_action_select);
        contentView.findViewById(R.id.rl_1_action_select).setOnClickListener(clickListener);
        contentView.findViewById(R.id.rl_2_action_select).setOnClickListener(clickListener);
        contentView.findViewById(R.id.rl_3_action_select).setOnClickListener(clickListener);
        // Replaying the parsed flags through the setters paints the icons and rewrites
        // cmd_content, so input such as "no_3:0,no_1:1" comes back as "no_1:1,no_3:0" and
        // unrecognised entries are dropped. These action setters do not read the switch icons, so
        // running them before those lookups is harmless.
        setAction1Selected(action1Selected);
        setAction2Selected(action2Selected);
        setAction3Selected(action3Selected);

        switch1Icon = (ImageView) contentView.findViewById(R.id.img_switch_reverse_1);
        switch2Icon = (ImageView) contentView.findViewById(R.id.img_switch_reverse_2);
        switch3Icon = (ImageView) contentView.findViewById(R.id.img_switch_reverse_3);
        contentView.findViewById(R.id.ll_switch_1).setOnClickListener(clickListener);
        contentView.findViewById(R.id.ll_switch_2).setOnClickListener(clickListener);
        contentView.findViewById(R.id.ll_switch_3).setOnClickListener(clickListener);
        // These calls must stay after the three lookups just above, since each setter reads its
        // own switch icon field.
        setSwitch1On(switch1On);
        setSwitch2On(switch2On);
        setSwitch3On(switch3On);

        ((TextView) contentView.findViewById(R.id.tv_channel_1_name)).setText(DeviceChannelRegistry.getValue(action.dev_id, 1));
        ((TextView) contentView.findViewById(R.id.tv_channel_2_name)).setText(DeviceChannelRegistry.getValue(action.dev_id, 2));
        ((TextView) contentView.findViewById(R.id.tv_channel_3_name)).setText(DeviceChannelRegistry.getValue(action.dev_id, 3));

        if (action.product_code == 1588) {
            // 机型 1588 时隐藏第三路
            ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.ll_switch_3), View.GONE);
            ViewUtil.setVisibilityIfChanged(contentView.findViewById(R.id.view_line_three), View.GONE);
        }

        return contentView;
    }
}
