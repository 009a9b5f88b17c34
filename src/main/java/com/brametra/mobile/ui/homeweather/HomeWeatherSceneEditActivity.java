package com.brametra.mobile.ui.homeweather;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.d.model.ClimateScene;
import com.brametra.mobile.d.model.CronTask;
import com.brametra.mobile.d.model.SceneAction;
import com.brametra.mobile.device.DeviceManager;
import com.brametra.mobile.device.RelationDevMgr;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.mobile.ui.newmain.customview.TipPopup;
import com.brametra.mobile.ui.newscene.Crontab;
import com.brametra.mobile.ui.newscene.SuperKeyDialog;
import com.brametra.mobile.ui.newscene.TimerDurationWindow;
import com.brametra.mobile.ui.toolkit.SweetAlert.SweetAlertDialog;
import com.brametra.mobile.view.PickerView;
import com.brametra.sdk.device2.DumbDevice;
import com.brametra.sdk.device2.RelationDevice;
import com.brametra.sdk.helper.TitleBar;
import com.brametra.sdk.helper.ViewUtil;

import org.app.base.log.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HomeWeatherSceneEditActivity extends BaseActivity
  implements View.OnClickListener
{
  private TextView titleView;
  private PickerView tempPicker;
  private PickerView humiPicker;
  private RelativeLayout progressLayout;
  private RelativeLayout tipLayout;
  private ImageView tipIcon;
  public ClimateScene scene;
  public ClimateScene originalScene;
  private List<RelationDevice> relationDevices;
  private TextView autoOptimizeTimeText;
  private TextView relativeSuperKeyText;
  private ImageView superKeyInvalidIcon;
  private CronTask openTime = new CronTask();
  private CronTask closeTime = new CronTask();
  private boolean saveOnExit = false;
  public AppRuntime appRuntime = AppRuntime.getInstance();

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    try
    {
      setContentView(R.layout.ctch_setting_activity);
      TitleBar.prepareWindow(this);
      this.titleView = ((TextView)findViewById(R.id.sub_title_bar_title));
      this.titleView.setText("家庭天气配置");
      ((RelativeLayout)findViewById(R.id.sub_title_bar_logo)).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View paramView)
        {
          HomeWeatherSceneEditActivity.this.onKeyDown(4, null);
        }
      });
      this.tipLayout = ((RelativeLayout)findViewById(R.id.rl_tip));
      this.tipIcon = ((ImageView)findViewById(R.id.iv_tip));
      ViewUtil.bindPressState(this.tipLayout, this.tipIcon, R.drawable.tip_normal, R.drawable.tip_pressed, new View.OnClickListener()
      {
        @Override
        public void onClick(View paramView)
        {
          new TipPopup(HomeWeatherSceneEditActivity.this, HomeWeatherSceneEditActivity.this.tipIcon, HomeWeatherSceneEditActivity.this.getString(R.string.tip_home_weather)).show();
        }
      });
      this.progressLayout = ((RelativeLayout)findViewById(com.baidu.duer.sdk.R.id.progress));
      ViewUtil.disableTouch(this.progressLayout);
      this.tempPicker = ((PickerView)findViewById(R.id.best_temp));
      this.tempPicker.setDatas(buildTempList());
      this.humiPicker = ((PickerView)findViewById(R.id.best_hum));
      this.humiPicker.setDatas(buildHumiList());
      RelativeLayout localRelativeLayout = (RelativeLayout)findViewById(R.id.sub_title_bar_button_layout12);
      localRelativeLayout.setVisibility(0);
      localRelativeLayout.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View paramView)
        {
          LogManager.debug("HomeWeatherScenEditActivity", "保存配置按钮");
          HomeWeatherSceneEditActivity.this.saveOnExit = true;
          HomeWeatherSceneEditActivity.this.onKeyDown(4, null);
        }
      });
      ((LinearLayout)findViewById(R.id.ll_auto_optimize_time)).setOnClickListener(this);
      this.autoOptimizeTimeText = ((TextView)findViewById(R.id.txt_auto_optimize_time));
      ((LinearLayout)findViewById(R.id.ll_superkey_relation)).setOnClickListener(this);
      this.superKeyInvalidIcon = ((ImageView)findViewById(R.id.img_superkey_invalid_icon));
      this.relativeSuperKeyText = ((TextView)findViewById(R.id.txt_releative_super_key));
      this.scene = ((ClimateScene)getIntent().getSerializableExtra("scene_content"));
      this.scene.getSuperkeyTimer(RelationDevMgr.getRelations(), AppRuntime.getInstance().deviceList);
      // Untouched copy used to detect what the user changed
      this.originalScene = ((ClimateScene)this.scene.deepClone());
      refreshUi();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  public void refreshUi()
  {
    this.titleView.setText(this.scene.scene_name + "配置");
    setBestTempHum2();
    refreshTimeText();
    // This aliases the scene's own list. The chooser replaces the reference, and the scene
    // receives it only in saveSetting2.
    this.relationDevices = this.scene.scene_relationDev_list;
    refreshSuperKeyText();
  }

  @Override
  public void onClick(View paramView)
  {
    switch (paramView.getId())
    {
    default:
      return;
    case R.id.main_title_bar_submit_btn:
      onKeyDown(4, null);
      return;
    case R.id.ll_auto_optimize_time:
      showTimeOptions();
      return;
    // This case falls out of the switch into showSuperKeyChooser below.
    case R.id.ll_superkey_relation:
    }
    showSuperKeyChooser();
  }

  private void showSuperKeyChooser()
  {
    // Without any sensor devices there is nothing to choose from, so only a short toast is shown.
    if (DeviceManager.getSensorDevices().isEmpty())
    {
      Toast.makeText(this, "由于没有超键，设置不了！", 0).show();
      return;
    }
    // The original scene id is passed, so the dialog identifies the scene as it was when opened.
    new SuperKeyDialog(this, this.originalScene.scene_id, this.relationDevices, new SuperKeyDialog.OnKeysSelectedListener()
    {
      @Override
      public void onKeysSelected(List<RelationDevice> paramList)
      {
        HomeWeatherSceneEditActivity.this.relationDevices = paramList;
        HomeWeatherSceneEditActivity.this.refreshSuperKeyText();
      }
    });
  }

  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    // Key code 4 is KEYCODE_BACK. Without saveOnExit the screen closes with no result set; on the
    // save path, saveSetting2 calls finish itself.
    if (paramInt == 4)
    {
      if (this.saveOnExit)
      {
        saveSetting2();
        return false;
      }
      finish();
    }
    return false;
  }

  private void setBestTempHum2()
  {
    if (this.scene == null)
      return;
    try
    {
      int i = this.scene.temp_low;
      int j = this.scene.temp_high;
      int k = this.scene.humi_low;
      int m = this.scene.humi_high;
      LogManager.debug("HomeWeatherScenEditActivity", "setBestTempHum() 场景设置的最低温度为=" + i + ", " + "最高温度为=" + j + ", " + "最低湿度为=" + k + ", " + "最高湿度为=" + m);
      // Picker index 0 is 16℃ for temperature and 30% for humidity
      int n = -16;
      // Integer midpoint of the stored range minus 16 gives the picker index, e.g. 24..26 gives
      // 25, index 9; an odd span truncates, so 23..26 also gives 24.
      int i1 = (i + j) / 2;
      this.tempPicker.setSelectItem(n + i1);
      int i2 = -30;
      // Humidity works the same way with an offset of 30, e.g. 50..70 gives 60, index 30.
      int i3 = (k + m) / 2;
      this.humiPicker.setSelectItem(i2 + i3);
      return;
    }
    catch (Exception localException)
    {
      LogManager.errorWithException("HomeWeatherScenEditActivity", localException);
    }
  }

  private void saveSetting2()
  {
    // Pickers, keys and times are copied into the scene first, so the checks below compare the
    // edited values against the untouched copy.
    readPickers();
    this.scene.scene_relationDev_list = this.relationDevices;
    // Clearing first means the list always ends up holding exactly the current open and close
    // tasks, even after they were deleted and left empty.
    this.scene.scene_relationTime_list.clear();
    this.scene.scene_relationTime_list.add(this.openTime);
    this.scene.scene_relationTime_list.add(this.closeTime);
    boolean bool1 = sceneChanged();
    boolean bool2 = timeChanged();
    boolean bool3 = devicesChanged();
    boolean i;
    if ((bool1) || (bool2) || (bool3))
      i = true;
    else
      i = false;
    Intent localIntent = new Intent();
    localIntent.putExtra("b_change", i);
    localIntent.putExtra("b_scene_change", bool1);
    localIntent.putExtra("b_time_change", bool2);
    localIntent.putExtra("b_superkey_change", bool3);
    // The scene is attached only when something differs; the result is still RESULT_OK, so the
    // caller reads the flags to decide.
    if (i)
      localIntent.putExtra("scene_content", this.scene);
    setResult(-1, localIntent);
    LogManager.info("HomeWeatherScenEditActivity", "saveSetting() 场景编辑完成, 退出编辑界面  ");
    finish();
  }

  private boolean devicesChanged()
  {
    boolean changed = false;
    if (this.scene.scene_relationDev_list.size() != this.originalScene.scene_relationDev_list.size())
    {
      changed = true;
    }
    else if (this.scene.scene_relationDev_list.size() > 0)
    {
      int j = 0;
      Iterator localIterator1 = this.scene.scene_relationDev_list.iterator();
      while (localIterator1.hasNext())
      {
        RelationDevice localRelationDevice1 = (RelationDevice)localIterator1.next();
        Iterator localIterator2 = this.originalScene.scene_relationDev_list.iterator();
        while (localIterator2.hasNext())
        {
          RelationDevice localRelationDevice2 = (RelationDevice)localIterator2.next();
          // An entry counts as matched when both dev_id and dev_channel equal an original entry.
          // The match count must reach the list size for the lists to count as unchanged.
          if ((localRelationDevice1.dev_id.equals(localRelationDevice2.dev_id)) && (localRelationDevice1.dev_channel == localRelationDevice2.dev_channel))
            j++;
        }
      }
      if (j != this.scene.scene_relationDev_list.size())
        changed = true;
    }
    return changed;
  }

  private boolean timeChanged()
  {
    boolean i = false;
    int j;
    CronTask localCronTask1 = new CronTask();
    CronTask localCronTask2 = new CronTask();
    if (!this.originalScene.scene_relationTime_list.isEmpty())
      for (j = 0; j < this.originalScene.scene_relationTime_list.size(); j++)
        if ("open".equals(((CronTask)this.originalScene.scene_relationTime_list.get(j)).param))
          localCronTask1 = (CronTask)this.originalScene.scene_relationTime_list.get(j);
        else if ("close".equals(((CronTask)this.originalScene.scene_relationTime_list.get(j)).param))
          localCronTask2 = (CronTask)this.originalScene.scene_relationTime_list.get(j);
    // Prefixing with "" turns a null cron_tab into the text "null", so equals never throws. A
    // missing open or close entry in the original falls back to a fresh CronTask.
    String str1 = "" + this.openTime.cron_tab;
    String str2 = "" + localCronTask1.cron_tab;
    if (!str1.equals(str2))
    {
      i = true;
    }
    else
    {
      String str3 = "" + this.closeTime.cron_tab;
      String str4 = "" + localCronTask2.cron_tab;
      if (!str3.equals(str4))
        i = true;
    }
    return i;
  }

  private boolean sceneChanged()
  {
    boolean i = true;
    // Returns true at the first differing field; false only when ids, names, ranges and every
    // action match.
    if (!this.scene.scene_id.equals(this.originalScene.scene_id))
      return i;
    if (!this.scene.scene_name.equals(this.originalScene.scene_name))
      return i;
    if ((this.scene.temp_low != this.originalScene.temp_low) || (this.scene.temp_high != this.originalScene.temp_high))
      return i;
    if ((this.scene.humi_low != this.originalScene.humi_low) || (this.scene.humi_high != this.originalScene.humi_high))
      return i;
    if (this.scene.action_list.size() != this.originalScene.action_list.size())
      return i;
    if (this.scene.action_list.size() > 0)
    {
      int j = 0;
      Iterator localIterator1 = this.scene.action_list.iterator();
      while (localIterator1.hasNext())
      {
        SceneAction localSceneAction1 = (SceneAction)localIterator1.next();
        Iterator localIterator2 = this.originalScene.action_list.iterator();
        while (localIterator2.hasNext())
        {
          SceneAction localSceneAction2 = (SceneAction)localIterator2.next();
          if ((localSceneAction1.dev_id == localSceneAction2.dev_id) && (localSceneAction1.cmd.equals(localSceneAction2.cmd)) && (localSceneAction1.cmd_type.equals(localSceneAction2.cmd_type)))
            j++;
        }
      }
      if (j != this.scene.action_list.size())
        return i;
    }
    return false;
  }

  private void readPickers()
  {
    // This reverses setBestTempHum2: index 9 gives 25℃, stored as 24..26; humidity index 30 gives
    // 60%, stored as 50..70. Because these spans are symmetric, reopening the scene selects the
    // same items.
    int i = 16 + this.tempPicker.getSelectIndex();
    int j = 30 + this.humiPicker.getSelectIndex();
    this.scene.temp_low = (i - 1);
    this.scene.temp_high = (i + 1);
    this.scene.humi_low = (j - 10);
    this.scene.humi_high = (j + 10);
  }

  private void refreshTimeText()
  {
    String localObject = "";
    if (!this.scene.scene_relationTime_list.isEmpty())
    {
      int i = 0;
      while (i < this.scene.scene_relationTime_list.size())
      {
        CronTask localCronTask = (CronTask)this.scene.scene_relationTime_list.get(i);
        Crontab localCrontab = new Crontab(localCronTask.cron_tab);
        if ("open".equals(localCronTask.param))
        {
          // These fields are kept so that saveSetting2 writes the loaded tasks back even if the
          // user never opens the time dialog.
          this.openTime = localCronTask;
          String str2 = localCrontab.getRepeatTypeLabel();
          String str3 = localCrontab.getTimeText();
          // The text is built in list order, so it reads "label time - time" only when the open
          // entry comes before the close entry.
          localObject = localObject + str2 + " " + str3;
        }
        else if ("close".equals(localCronTask.param))
        {
          this.closeTime = localCronTask;
          String str1 = localObject + " - " + localCrontab.getTimeText();
          localObject = str1;
        }
        i++;
      }
    }
    if (TextUtils.isEmpty(localObject))
    {
      this.autoOptimizeTimeText.setText("未配置");
      return;
    }
    this.autoOptimizeTimeText.setText(localObject);
  }

  private void refreshSuperKeyText()
  {
    // The icon is hidden first and shown again only on the first unavailable device, so a stale
    // warning never lingers.
    this.superKeyInvalidIcon.setVisibility(8);
    if ((this.relationDevices != null) && (this.relationDevices.size() != 0))
    {
      // The summary names only the first key, adding "..." when more are bound. If the first
      // device is not found, the previous text stays.
      DumbDevice localDumbDevice = DeviceManager.getDeviceByAddr2(((RelationDevice)this.relationDevices.get(0)).dev_addr);
      if (localDumbDevice != null)
        if (this.relationDevices.size() == 1)
          this.relativeSuperKeyText.setText(localDumbDevice.dev_name + " " + ((RelationDevice)this.relationDevices.get(0)).dev_channel + "号键");
        else
          this.relativeSuperKeyText.setText(localDumbDevice.dev_name + " " + ((RelationDevice)this.relationDevices.get(0)).dev_channel + "号键...");
      // Show the warning icon if any bound key device is unavailable
      Iterator localIterator = this.relationDevices.iterator();
      while (localIterator.hasNext())
      {
        RelationDevice localRelationDevice = (RelationDevice)localIterator.next();
        DumbDevice localDumbDevice2 = DeviceManager.getDeviceByAddr2(localRelationDevice.dev_addr);
        if ((localDumbDevice2 != null) && (!localDumbDevice2.b_available))
        {
          this.superKeyInvalidIcon.setVisibility(0);
          return;
        }
      }
    }
    else
    {
      this.relativeSuperKeyText.setText("未配置");
    }
  }

  private void showTimeOptions()
  {
    // With no open time there is nothing to edit or delete, so the picker dialog opens directly.
    if (TextUtils.isEmpty(this.openTime.cron_tab))
    {
      showTimeDialog();
      return;
    }
    final SweetAlertDialog localSweetAlertDialog = new SweetAlertDialog(this.context, 0);
    localSweetAlertDialog.setTitleText("请选择操作");
    localSweetAlertDialog.setConfirmText("编辑");
    localSweetAlertDialog.setCancelText("删除");
    localSweetAlertDialog.setCancelButtonVisible(true);
    localSweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
    {
      @Override
      public void onClick2(SweetAlertDialog paramSweetAlertDialog)
      {
        localSweetAlertDialog.dismissWithAnimation();
        HomeWeatherSceneEditActivity.this.showTimeDialog();
      }
    });
    localSweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
    {
      @Override
      public void onClick2(SweetAlertDialog paramSweetAlertDialog)
      {
        // Clears the tasks in place. Their empty cron_tab is what timeChanged compares against the
        // original.
        HomeWeatherSceneEditActivity.this.openTime.cron_tab = "";
        HomeWeatherSceneEditActivity.this.openTime.param = "";
        HomeWeatherSceneEditActivity.this.closeTime.cron_tab = "";
        HomeWeatherSceneEditActivity.this.closeTime.param = "";
        HomeWeatherSceneEditActivity.this.autoOptimizeTimeText.setText("未配置");
        localSweetAlertDialog.dismissWithAnimation();
      }
    });
    localSweetAlertDialog.setCanceledOnTouchOutside(true);
    localSweetAlertDialog.show();
  }

  private void showTimeDialog()
  {
    final AlertDialog localAlertDialog = new AlertDialog.Builder(this.context).create();
    localAlertDialog.setCancelable(true);
    // The custom layout goes on the window after show(); set earlier, AlertDialog would install
    // its own layout over it.
    localAlertDialog.show();
    Window localWindow = localAlertDialog.getWindow();
    localWindow.setContentView(R.layout.set_time_dialog);
    final TimerDurationWindow localTimerDurationWindow = new TimerDurationWindow(this.context, localWindow, this.openTime, this.closeTime);
    ((Button)localWindow.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramView)
      {
        String str1 = localTimerDurationWindow.readStartCrontab().getRepeatTypeLabel();
        String str2 = localTimerDurationWindow.readStartCrontab().getTimeText();
        String str3 = localTimerDurationWindow.readEndCrontab().getTimeText();
        HomeWeatherSceneEditActivity.this.openTime = localTimerDurationWindow.buildStartTask();
        // The "open"/"close" tags are how refreshTimeText and timeChanged tell the two tasks
        // apart.
        HomeWeatherSceneEditActivity.this.openTime.param = "open";
        HomeWeatherSceneEditActivity.this.closeTime = localTimerDurationWindow.buildEndTask();
        HomeWeatherSceneEditActivity.this.closeTime.param = "close";
        HomeWeatherSceneEditActivity.this.autoOptimizeTimeText.setText(str1 + " " + str2 + " - " + str3);
        localAlertDialog.dismiss();
      }
    });
    ((Button)localWindow.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramView)
      {
        localAlertDialog.dismiss();
      }
    });
  }

  private List<String> buildTempList()
  {
    ArrayList localArrayList = new ArrayList();
    // There are 15 entries, 16℃..30℃, at indices 0..14, matching the -16 offset.
    for (int i = 16; i <= 30; i++)
      localArrayList.add(i+"℃");
    return localArrayList;
  }

  private List<String> buildHumiList()
  {
    ArrayList localArrayList = new ArrayList();
    // There are 51 entries, 30%..80%, at indices 0..50, matching the -30 offset.
    for (int i = 30; i <= 80; i++)
      localArrayList.add(i+"%");
    return localArrayList;
  }
}
