/*
 * Edits one scene action for a two-channel panel, holding four flags (channel included, channel
 * on) and mirroring them into action.cmd_content. onCreateView parses existing cmd_content into
 * the flags, inflates the layout, wires the click targets and replays each flag through its
 * setter, which paints the icon and calls syncCommandContent. Later taps reach the same setters
 * through clickListener, so the command text is regenerated after every change.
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

/**
 * 智控面板动作配置
 */
public class WisePanelActionFragment extends BaseActionFragment {

    /**
     * 动作选中状态（唯一能控制选中状态的地方）
     */
    private boolean action1Selected = false;
    private boolean action2Selected = false;

    private ImageView action1Icon;
    private ImageView action2Icon;

    /**
     * 开关选中状态（唯一能控制开关状态的地方）
     */
    private boolean switch1On = false;
    /**
     * A switch flag survives while its channel is deselected; it is written into cmd_content only
     * when the matching action flag is true.
     */
    private boolean switch2On = false;

    private ImageView switch1Icon;
    private ImageView switch2Icon;

    /**
     * Each known row id toggles one flag through its setter; an id not listed here falls through
     * and nothing changes.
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
                case R.id.ll_switch_1:
                    setSwitch1On(!switch1On);
                    break;
                case R.id.ll_switch_2:
                    setSwitch2On(!switch2On);
                    break;
            }
        }
    };

    /**
     * Needs action1Icon assigned, so it is only valid after onCreateView. Every call rewrites
     * action.cmd_content.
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

    /**
     * Appends an entry for each selected channel in order, 1 meaning on and 0 off, then strips the
     * final comma. Example: only channel 2 selected with its switch off yields "no_2:0,", trimmed
     * to "no_2:0"; no selection yields the empty string.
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
        // Skipping the delete when the builder is empty avoids deleteCharAt on an empty builder
        // when no channel is selected.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        action.cmd_content = sb.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stored text must be parsed before any setter runs, since every setter rebuilds
        // cmd_content from the flags and would erase it while they still hold defaults.
        if (!TextUtils.isEmpty(action.cmd_content)) {
            String[] ts = action.cmd_content.split(",");
            for (String t : ts) {
                // For key no_1 or no_2, value 1 selects and turns on, 0 selects and turns off, and
                // any other value deselects while leaving the switch flag as it was. Other keys
                // are skipped, and a repeated key keeps its last value.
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
                }
            }
        }

        View contentView = inflater.inflate(R.layout.fragment_wise_panel_action, null);

        action1Icon = (ImageView) contentView.findViewById(R.id.img_1_action_select);
        action2Icon = (ImageView) contentView.findViewById(R.id.img_2_action_select);
        contentView.findViewById(R.id.rl_1_action_select).setOnClickListener(clickListener);
        contentView.findViewById(R.id.rl_2_action_select).setOnClickListener(clickListener);
        // Replaying the flags paints the icons and normalises cmd_content, so "no_2:1,no_1:0"
        // becomes "no_1:0,no_2:1" and unknown entries disappear. The action setters do not touch
        // the switch icons, so they may run before those are looked up.
        setAction1Selected(action1Selected);
        setAction2Selected(action2Selected);

        switch1Icon = (ImageView) contentView.findViewById(R.id.img_switch_reverse_1);
        switch2Icon = (ImageView) contentView.findViewById(R.id.img_switch_reverse_2);
        contentView.findViewById(R.id.ll_switch_1).setOnClickListener(clickListener);
        contentView.findViewById(R.id.ll_switch_2).setOnClickListener(clickListener);
        // Must follow the switch icon lookups above, since each of these setters dereferences its
        // icon field.
        setSwitch1On(switch1On);
        setSwitch2On(switch2On);

        ((TextView) contentView.findViewById(R.id.tv_channel_1_name)).setText(DeviceChannelRegistry.getValue(action.dev_id, 1));
        ((TextView) contentView.findViewById(R.id.tv_channel_2_name)).setText(DeviceChannelRegistry.getValue(action.dev_id, 2));

        return contentView;
    }
}
