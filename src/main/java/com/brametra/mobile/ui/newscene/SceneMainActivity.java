/*
 * Scene management screen that loads scenes through SceneModuleBiz, keeps only those with
 * scene_type 1 and shows them in the grid. When none remain, it shows an empty view with an add
 * button instead. Load callbacks and change notifications update views only through runnables
 * posted to the handler, which is created with the activity. The change listener is registered in
 * onCreate and removed in onDestroy. Returning from another activity reloads the grid from
 * SceneCache.
 */
package com.brametra.mobile.ui.newscene;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.d.model.SceneInfo;
import com.brametra.mobile.ui.newmain.homeweather.SceneCache;
import com.brametra.mobile.ui.newmain.homeweather.SceneModuleBiz;
import com.brametra.sdk.callback.TypedCallback;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;

import java.util.ArrayList;
import java.util.List;

//场景管理界面
public class SceneMainActivity extends Activity {

    private SquearedGridView sceneGrid;
    private SceneListAdapter sceneAdapter;
    public RelativeLayout progressLayout;
    private View emptyView;
    /**
     * Message 0 hides both the progress view and the empty view; other message codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);
                    ViewUtil.setVisibilityIfChanged(emptyView, View.GONE);
                    break;
            }
        }
    };

    /**
     * Receives scene changes pushed by SceneModuleBiz while this screen exists and redraws the
     * grid with them.
     */
    private SceneModuleBiz.SceneListListener sceneLoadListener = new SceneModuleBiz.SceneListListener() {
        @Override
        public void onScenesChanged(List<SceneInfo> sceneInfos) {
            updateSceneList(sceneInfos);
        }
    };

    /**
     * Hides progress, filters the scenes and toggles the empty view, then replaces the adapter's
     * items and sets the adapter again so the grid rebuilds its cells.
     */
    private void updateSceneList(final List<SceneInfo> scenes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);
                List<SceneInfo> s = filterScenes(scenes);
                if (s == null || s.isEmpty()) {
                    ViewUtil.setVisibilityIfChanged(emptyView, View.VISIBLE);
                } else {
                    ViewUtil.setVisibilityIfChanged(emptyView, View.GONE);
                }
                sceneAdapter.replaceItems(s);
                sceneGrid.setAdapter(sceneAdapter);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TitleBar.addTitleBarWithLayout(this, "家庭场景", R.layout.scene_control_activity);
        // Paired with the removal in onDestroy so that a finished activity no longer receives
        // updates.
        SceneModuleBiz.addOnSceneLoadListener(sceneLoadListener);

        sceneGrid = (SquearedGridView) findViewById(R.id.list_my_scene);
        sceneAdapter = new SceneListAdapter(this);
        sceneGrid.setAdapter(sceneAdapter);

        emptyView = findViewById(R.id.ll_empty_view_layout);
        ViewUtil.disableTouch(emptyView);
        ((TextView) emptyView.findViewById(R.id.tv_not_find_new)).setText("您当前还没有添加任何场景哦");
        Button addScene = (Button) emptyView.findViewById(R.id.btn_not_find_new);
        addScene.setText("添加场景");
        addScene.setVisibility(View.VISIBLE);
        addScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SceneEditActivity.start(SceneMainActivity.this, SceneInfo.getDefaultScene(), true);
            }
        });

        // The progress layout id comes from a different library's R class than the rest of this
        // screen.
        progressLayout = (RelativeLayout) findViewById(com.baidu.duer.sdk.R.id.progress);
        ViewUtil.disableTouch(progressLayout);

        // onStart shows progress, onSuccess goes through updateSceneList, and onFailure shows the
        // empty view plus a toast with the status code.
        SceneModuleBiz.loadScenes(new TypedCallback<List<SceneInfo>>() {
            @Override
            public void onSuccess(List<SceneInfo> sceneList) {
                updateSceneList(sceneList);
            }

            @Override
            public void onStart() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.setVisibilityIfChanged(progressLayout, View.VISIBLE);
                        ViewUtil.setVisibilityIfChanged(emptyView, View.GONE);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.setVisibilityIfChanged(progressLayout, View.GONE);
                        ViewUtil.setVisibilityIfChanged(emptyView, View.VISIBLE);
                        Toast.makeText(SceneMainActivity.this, "获取场景列表失败(" + statusCode + ")",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SceneModuleBiz.removeOnSceneLoadListener(sceneLoadListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes from SceneCache after any returning activity, whatever the request or result
        // code.
        List<SceneInfo> list = filterScenes(SceneCache.getScenes());
        if (list != null && !list.isEmpty()) {
            ViewUtil.setVisibilityIfChanged(emptyView, View.GONE);
        } else {
            ViewUtil.setVisibilityIfChanged(emptyView, View.VISIBLE);
        }
        sceneAdapter.replaceItems(list);
        sceneGrid.setAdapter(sceneAdapter);
        super.onActivityResult(requestCode, resultCode, data);
    }

    //只保留 scene_type 为 1 的场景
    private List<SceneInfo> filterScenes(List<SceneInfo> scenes) {
        // Always returns a new list, empty for null input, so callers never get null back.
        List<SceneInfo> list = new ArrayList<SceneInfo>();
        if (scenes != null) {
            for (SceneInfo s : scenes) {
                if (s.scene_type == 1) {
                    list.add(s);
                }
            }
        }
        return list;
    }

}
