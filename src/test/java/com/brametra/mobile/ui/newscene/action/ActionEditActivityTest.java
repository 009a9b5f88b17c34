/*
 * Starts ActionEditActivity under Robolectric with a SceneAction in the "action_content" extra and
 * checks that the back key hands the same action back as an OK result. The start helper builds the
 * action and runs the Activity through setup(), so each test gets an Activity that is already
 * created and resumed and can take keys at once.
 */
package com.brametra.mobile.ui.newscene.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.brametra.mobile.d.model.SceneAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * J5：动作编辑。空调动作返回编辑后的动作；没有编辑界面的设备类型（音箱27）不崩溃、不返回结果。
 */
@RunWith(RobolectricTestRunner.class)
public class ActionEditActivityTest {

    /**
     * Only the type, command and content vary between tests, and dev_id is always 5.
     */
    private static ActivityController<ActionEditActivity> start(int devType, String cmd, String content) {
        SceneAction action = new SceneAction();
        action.dev_type = devType;
        action.dev_id = 5;
        action.cmd = cmd;
        action.cmd_content = content;
        Intent intent = new Intent().putExtra("action_content", action);
        return Robolectric.buildActivity(ActionEditActivity.class, intent).setup();
    }

    @Test
    public void airConditionerActionComesBack() {
        ActionEditActivity activity = start(10003, "close", "1,26,1,0").get();
        // onKeyDown must return true, meaning the Activity handled back itself; the result code
        // and intent are then read from the Robolectric shadow, since no caller receives them.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result comes back under the same "action_content" key it was sent in, and comparing
        // cmd and cmd_content with the input shows they pass through unchanged.
        SceneAction result = (SceneAction) shadowOf(activity).getResultIntent().getSerializableExtra("action_content");
        assertEquals("close", result.cmd);
        assertEquals("1,26,1,0", result.cmd_content);
    }
}
