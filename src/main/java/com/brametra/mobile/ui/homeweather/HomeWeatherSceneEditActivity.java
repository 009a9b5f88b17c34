/*
 * Edits a climate scene passed in the launching Intent under "scene_content": a comfort
 * temperature and humidity chosen on two pickers, an open/close time pair, and a set of bound
 * super keys. onCreate snapshots the incoming scene into originalScene and refreshUi fills the
 * views from scene. Edits stay in the pickers and in the openTime, closeTime and relationDevices
 * fields until the save button sets saveOnExit and routes through onKeyDown to saveSetting.
 * saveSetting writes them into scene, compares it with originalScene and returns change flags as
 * the activity result. Back or the title logo without saving finishes with no result set.
 */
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

/**
 * onClick handles the two row layouts registered in onCreate by view id; the save button and title
 * logo have their own anonymous listeners.
 */
public class HomeWeatherSceneEditActivity extends BaseActivity
  implements View.OnClickListener
{
  private TextView titleView;
  private PickerView tempPicker;
  private PickerView humiPicker;
  private RelativeLayout progressLayout;
  private RelativeLayout tipLayout;
  private ImageView tipIcon;
  /**
   * Working copy of the scene: pickers, times and keys are written into it only in saveSetting.
   */
  public ClimateScene scene;
  /**
   * Snapshot taken in onCreate that every change check in saveSetting compares against.
   */
  public ClimateScene originalScene;
  private List<RelationDevice> relationDevices;
  private TextView autoOptimizeTimeText;
  private TextView relativeSuperKeyText;
  private ImageView superKeyInvalidIcon;
  /**
   * Both start as empty tasks, so saveSetting still has two entries to store when the scene had no
   * times and the user set none.
   */
  private CronTask openTime = new CronTask();
  private CronTask closeTime = new CronTask();
  /**
   * Set only by the save button; it makes the shared back path save instead of just closing.
   */
  private boolean saveOnExit = false;
  public AppRuntime appRuntime = AppRuntime.getInstance();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      setContentView(R.layout.ctch_setting_activity);
      TitleBar.prepareWindow(this);
      this.titleView = ((TextView)findViewById(R.id.sub_title_bar_title));
      this.titleView.setText("家庭天气配置");
      ((RelativeLayout)findViewById(R.id.sub_title_bar_logo)).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The event is passed as null; onKeyDown only reads the key code.
          HomeWeatherSceneEditActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
      });
      this.tipLayout = ((RelativeLayout)findViewById(R.id.rl_tip));
      this.tipIcon = ((ImageView)findViewById(R.id.iv_tip));
      ViewUtil.bindPressState(this.tipLayout, this.tipIcon, R.drawable.tip_normal, R.drawable.tip_pressed, new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          new TipPopup(HomeWeatherSceneEditActivity.this, HomeWeatherSceneEditActivity.this.tipIcon, HomeWeatherSceneEditActivity.this.getString(R.string.tip_home_weather)).show();
        }
      });
      this.progressLayout = ((RelativeLayout)findViewById(com.baidu.duer.sdk.R.id.progress));
      ViewUtil.disableTouch(this.progressLayout);
      this.tempPicker = ((PickerView)findViewById(R.id.best_temp));
      // The temperature list holds 15 items (16..30℃) and the humidity list 51 items (30..80%), so
      // a picker index is the value minus its first entry.
      this.tempPicker.setDatas(buildTempList());
      this.humiPicker = ((PickerView)findViewById(R.id.best_hum));
      this.humiPicker.setDatas(buildHumiList());
      RelativeLayout saveButton = (RelativeLayout)findViewById(R.id.sub_title_bar_button_layout12);
      saveButton.setVisibility(View.VISIBLE);
      saveButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          LogManager.debug("HomeWeatherScenEditActivity", "保存配置按钮");
          // The flag must be set before onKeyDown, which reads it to choose between saving and
          // closing.
          HomeWeatherSceneEditActivity.this.saveOnExit = true;
          HomeWeatherSceneEditActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
      });
      ((LinearLayout)findViewById(R.id.ll_auto_optimize_time)).setOnClickListener(this);
      this.autoOptimizeTimeText = ((TextView)findViewById(R.id.txt_auto_optimize_time));
      ((LinearLayout)findViewById(R.id.ll_superkey_relation)).setOnClickListener(this);
      this.superKeyInvalidIcon = ((ImageView)findViewById(R.id.img_superkey_invalid_icon));
      this.relativeSuperKeyText = ((TextView)findViewById(R.id.txt_releative_super_key));
      this.scene = ((ClimateScene)getIntent().getSerializableExtra("scene_content"));
      // This runs before the snapshot, so originalScene reflects the scene as it stands after this
      // call.
      this.scene.getSuperkeyTimer(RelationDevMgr.getRelations(), AppRuntime.getInstance().deviceList);
      // Untouched copy used to detect what the user changed
      this.originalScene = ((ClimateScene)this.scene.deepClone());
      refreshUi();
    }
    catch (Exception e)
    {
      // A failure anywhere in setup is only printed, and the activity stays open with whatever
      // views were bound.
      e.printStackTrace();
    }
  }

  public void refreshUi()
  {
    this.titleView.setText(this.scene.scene_name + "配置");
    setBestTempHum();
    refreshTimeText();
    // This aliases the scene's own list. The chooser replaces the reference, and the scene
    // receives it only in saveSetting.
    this.relationDevices = this.scene.scene_relationDev_list;
    refreshSuperKeyText();
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    // Unknown ids return here; the ll_superkey_relation case falls out of the switch and reaches
    // the call below.
    default:
      return;
    case R.id.main_title_bar_submit_btn:
      onKeyDown(KeyEvent.KEYCODE_BACK, null);
      return;
    case R.id.ll_auto_optimize_time:
      showTimeOptions();
      return;
    case R.id.ll_superkey_relation:
    }
    showSuperKeyChooser();
  }

  private void showSuperKeyChooser()
  {
    // With no sensor devices the chooser is not opened and only a toast is shown.
    if (DeviceManager.getSensorDevices().isEmpty())
    {
      Toast.makeText(this, "由于没有超键，设置不了！", Toast.LENGTH_SHORT).show();
      return;
    }
    // The dialog gets the original scene id and the current selection; its callback swaps only
    // relationDevices and the label, leaving scene untouched until saveSetting.
    new SuperKeyDialog(this, this.originalScene.scene_id, this.relationDevices, new SuperKeyDialog.OnKeysSelectedListener()
    {
      @Override
      public void onKeysSelected(List<RelationDevice> keys)
      {
        HomeWeatherSceneEditActivity.this.relationDevices = keys;
        HomeWeatherSceneEditActivity.this.refreshSuperKeyText();
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Key code 4 is KEYCODE_BACK. Without saveOnExit the screen closes with no result set; on the
    // save path, saveSetting calls finish itself.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      if (this.saveOnExit)
      {
        saveSetting();
        // Both paths return false, so the key is reported as unhandled after the activity
        // finishes.
        return false;
      }
      finish();
    }
    return false;
  }

  private void setBestTempHum()
  {
    // Both picker selections are skipped when no scene was loaded.
    if (this.scene == null)
      return;
    try
    {
      int tempLow = this.scene.temp_low;
      int tempHigh = this.scene.temp_high;
      int humiLow = this.scene.humi_low;
      int humiHigh = this.scene.humi_high;
      LogManager.debug("HomeWeatherScenEditActivity", "setBestTempHum() 场景设置的最低温度为=" + tempLow + ", " + "最高温度为=" + tempHigh + ", " + "最低湿度为=" + humiLow + ", " + "最高湿度为=" + humiHigh);
      // Picker index 0 is 16℃ for temperature and 30% for humidity
      // Integer midpoint of the stored range minus 16 gives the picker index, e.g. 24..26 gives
      // 25, index 9; an odd span truncates, so 23..26 also gives 24.
      this.tempPicker.setSelectItem(-16 + (tempLow + tempHigh) / 2);
      // Humidity works the same way: 50..70% gives 60, index 30.
      this.humiPicker.setSelectItem(-30 + (humiLow + humiHigh) / 2);
      return;
    }
    catch (Exception e)
    {
      // Any exception is logged and the pickers keep their previous selection.
      LogManager.errorWithException("HomeWeatherScenEditActivity", e);
    }
  }

  private void saveSetting()
  {
    // Everything the user edited must be written into scene first, because the three checks below
    // compare scene with originalScene.
    readPickers();
    this.scene.scene_relationDev_list = this.relationDevices;
    // The time list is rebuilt as exactly open then close; after a delete these are two tasks with
    // empty cron_tab and param.
    this.scene.scene_relationTime_list.clear();
    this.scene.scene_relationTime_list.add(this.openTime);
    this.scene.scene_relationTime_list.add(this.closeTime);
    boolean sceneChange = sceneChanged();
    boolean timeChange = timeChanged();
    boolean superKeyChange = devicesChanged();
    boolean changed;
    if ((sceneChange) || (timeChange) || (superKeyChange))
      changed = true;
    else
      changed = false;
    // The four flags are always sent; the combined flag is true when any one of the three is true.
    Intent data = new Intent();
    data.putExtra("b_change", changed);
    data.putExtra("b_scene_change", sceneChange);
    data.putExtra("b_time_change", timeChange);
    data.putExtra("b_superkey_change", superKeyChange);
    if (changed)
      data.putExtra("scene_content", this.scene);
    setResult(RESULT_OK, data);
    LogManager.info("HomeWeatherScenEditActivity", "saveSetting() 场景编辑完成, 退出编辑界面  ");
    finish();
  }

  /**
   * Equal sizes are compared by counting every pair that matches on dev_id and dev_channel. For
   * example [A ch1, B ch2] against [A ch1, C ch2] counts 1, not 2, so it reports a change; two
   * empty lists report none.
   */
  private boolean devicesChanged()
  {
    boolean changed = false;
    if (this.scene.scene_relationDev_list.size() != this.originalScene.scene_relationDev_list.size())
    {
      changed = true;
    }
    else if (this.scene.scene_relationDev_list.size() > 0)
    {
      int matchCount = 0;
      Iterator iterator = this.scene.scene_relationDev_list.iterator();
      while (iterator.hasNext())
      {
        RelationDevice device = (RelationDevice)iterator.next();
        Iterator originalIterator = this.originalScene.scene_relationDev_list.iterator();
        while (originalIterator.hasNext())
        {
          RelationDevice originalDevice = (RelationDevice)originalIterator.next();
          if ((device.dev_id.equals(originalDevice.dev_id)) && (device.dev_channel == originalDevice.dev_channel))
            matchCount++;
        }
      }
      if (matchCount != this.scene.scene_relationDev_list.size())
        changed = true;
    }
    return changed;
  }

  /**
   * Original tasks are picked out by their param; a later entry with the same param replaces an
   * earlier one, and a missing one stays an empty task.
   */
  private boolean timeChanged()
  {
    boolean changed = false;
    int j;
    CronTask originalOpen = new CronTask();
    CronTask originalClose = new CronTask();
    if (!this.originalScene.scene_relationTime_list.isEmpty())
      for (j = 0; j < this.originalScene.scene_relationTime_list.size(); j++)
        if ("open".equals(this.originalScene.scene_relationTime_list.get(j).param))
          originalOpen = this.originalScene.scene_relationTime_list.get(j);
        else if ("close".equals(this.originalScene.scene_relationTime_list.get(j).param))
          originalClose = this.originalScene.scene_relationTime_list.get(j);
    // Prefixing "" turns a null cron_tab into the text "null" so the comparison never throws; the
    // open pair is checked first and the close pair only when the open pair matches.
    if (!("" + this.openTime.cron_tab).equals("" + originalOpen.cron_tab))
    {
      changed = true;
    }
    else
    {
      if (!("" + this.closeTime.cron_tab).equals("" + originalClose.cron_tab))
        changed = true;
    }
    return changed;
  }

  /**
   * Checks id, name, both ranges and list size in order, returning at the first difference.
   * Actions of equal count are matched pairwise on dev_id (compared with ==), cmd and cmd_type, as
   * in devicesChanged.
   */
  private boolean sceneChanged()
  {
    if (!this.scene.scene_id.equals(this.originalScene.scene_id))
      return true;
    if (!this.scene.scene_name.equals(this.originalScene.scene_name))
      return true;
    if ((this.scene.temp_low != this.originalScene.temp_low) || (this.scene.temp_high != this.originalScene.temp_high))
      return true;
    if ((this.scene.humi_low != this.originalScene.humi_low) || (this.scene.humi_high != this.originalScene.humi_high))
      return true;
    if (this.scene.action_list.size() != this.originalScene.action_list.size())
      return true;
    if (this.scene.action_list.size() > 0)
    {
      int matchCount = 0;
      Iterator iterator = this.scene.action_list.iterator();
      while (iterator.hasNext())
      {
        SceneAction action = (SceneAction)iterator.next();
        Iterator originalIterator = this.originalScene.action_list.iterator();
        while (originalIterator.hasNext())
        {
          SceneAction originalAction = (SceneAction)originalIterator.next();
          if ((action.dev_id == originalAction.dev_id) && (action.cmd.equals(originalAction.cmd)) && (action.cmd_type.equals(originalAction.cmd_type)))
            matchCount++;
        }
      }
      if (matchCount != this.scene.action_list.size())
        return true;
    }
    return false;
  }

  private void readPickers()
  {
    // This reverses setBestTempHum: index 9 gives 25℃, stored as 24..26; humidity index 30 gives
    // 60%, stored as 50..70. Because these spans are symmetric, reopening the scene selects the
    // same items.
    int temp = 16 + this.tempPicker.getSelectIndex();
    int humi = 30 + this.humiPicker.getSelectIndex();
    this.scene.temp_low = (temp - 1);
    this.scene.temp_high = (temp + 1);
    this.scene.humi_low = (humi - 10);
    this.scene.humi_high = (humi + 10);
  }

  /**
   * An open task followed by a close task gives "<repeat label> <start> - <end>"; tasks with any
   * other param are skipped, and no match leaves "未配置".
   */
  private void refreshTimeText()
  {
    String timeText = "";
    if (!this.scene.scene_relationTime_list.isEmpty())
    {
      int i = 0;
      while (i < this.scene.scene_relationTime_list.size())
      {
        CronTask task = this.scene.scene_relationTime_list.get(i);
        Crontab crontab = new Crontab(task.cron_tab);
        if ("open".equals(task.param))
        {
          // These fields are kept so that saveSetting writes the loaded tasks back even if the
          // user never opens the time dialog.
          this.openTime = task;
          timeText = timeText + crontab.getRepeatTypeLabel() + " " + crontab.getTimeText();
        }
        else if ("close".equals(task.param))
        {
          this.closeTime = task;
          timeText = timeText + " - " + crontab.getTimeText();
        }
        i++;
      }
    }
    if (TextUtils.isEmpty(timeText))
    {
      this.autoOptimizeTimeText.setText("未配置");
      return;
    }
    this.autoOptimizeTimeText.setText(timeText);
  }

  private void refreshSuperKeyText()
  {
    // The warning icon is hidden first and shown again only if the loop below finds an unavailable
    // key device.
    this.superKeyInvalidIcon.setVisibility(View.GONE);
    if ((this.relationDevices != null) && (this.relationDevices.size() != 0))
    {
      // The label names only the first bound key, adding "..." when there are more; if that device
      // is not found, the previous text stays.
      DumbDevice device = DeviceManager.getDeviceByAddr(this.relationDevices.get(0).dev_addr);
      if (device != null)
        if (this.relationDevices.size() == 1)
          this.relativeSuperKeyText.setText(device.dev_name + " " + this.relationDevices.get(0).dev_channel + "号键");
        else
          this.relativeSuperKeyText.setText(device.dev_name + " " + this.relationDevices.get(0).dev_channel + "号键...");
      // Show the warning icon if any bound key device is unavailable
      Iterator iterator = this.relationDevices.iterator();
      while (iterator.hasNext())
      {
        RelationDevice relation = (RelationDevice)iterator.next();
        DumbDevice keyDevice = DeviceManager.getDeviceByAddr(relation.dev_addr);
        // A key whose device is not found is not flagged; the first unavailable one shows the icon
        // and ends the scan.
        if ((keyDevice != null) && (!keyDevice.b_available))
        {
          this.superKeyInvalidIcon.setVisibility(View.VISIBLE);
          return;
        }
      }
    }
    else
    {
      // A null or empty selection shows "未配置".
      this.relativeSuperKeyText.setText("未配置");
    }
  }

  private void showTimeOptions()
  {
    // With no open time set there is nothing to delete, so the editor opens directly; otherwise
    // the user picks edit or delete.
    if (TextUtils.isEmpty(this.openTime.cron_tab))
    {
      showTimeDialog();
      return;
    }
    final SweetAlertDialog dialog = new SweetAlertDialog(this.context, 0);
    dialog.setTitleText("请选择操作");
    dialog.setConfirmText("编辑");
    dialog.setCancelText("删除");
    dialog.setCancelButtonVisible(true);
    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
    {
      @Override
      public void onClick(SweetAlertDialog sDialog)
      {
        dialog.dismissWithAnimation();
        HomeWeatherSceneEditActivity.this.showTimeDialog();
      }
    });
    dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
    {
      @Override
      public void onClick(SweetAlertDialog sDialog)
      {
        // The current task objects are cleared in place rather than replaced; saveSetting then
        // stores them, and timeChanged sees the empty cron_tab against the snapshot.
        HomeWeatherSceneEditActivity.this.openTime.cron_tab = "";
        HomeWeatherSceneEditActivity.this.openTime.param = "";
        HomeWeatherSceneEditActivity.this.closeTime.cron_tab = "";
        HomeWeatherSceneEditActivity.this.closeTime.param = "";
        HomeWeatherSceneEditActivity.this.autoOptimizeTimeText.setText("未配置");
        dialog.dismissWithAnimation();
      }
    });
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  private void showTimeDialog()
  {
    // show comes before setContentView so the dialog window exists when its content is replaced
    // with the time layout.
    final AlertDialog dialog = new AlertDialog.Builder(this.context).create();
    dialog.setCancelable(true);
    dialog.show();
    Window window = dialog.getWindow();
    window.setContentView(R.layout.set_time_dialog);
    // The window is given the current open and close tasks as its starting values.
    final TimerDurationWindow timerWindow = new TimerDurationWindow(this.context, window, this.openTime, this.closeTime);
    ((Button)window.findViewById(R.id.positive_button)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String repeatLabel = timerWindow.readStartCrontab().getRepeatTypeLabel();
        String startText = timerWindow.readStartCrontab().getTimeText();
        String endText = timerWindow.readEndCrontab().getTimeText();
        // New tasks replace the fields and get the "open" and "close" params that refreshTimeText
        // and timeChanged look for.
        HomeWeatherSceneEditActivity.this.openTime = timerWindow.buildStartTask();
        HomeWeatherSceneEditActivity.this.openTime.param = "open";
        HomeWeatherSceneEditActivity.this.closeTime = timerWindow.buildEndTask();
        HomeWeatherSceneEditActivity.this.closeTime.param = "close";
        HomeWeatherSceneEditActivity.this.autoOptimizeTimeText.setText(repeatLabel + " " + startText + " - " + endText);
        dialog.dismiss();
      }
    });
    ((Button)window.findViewById(R.id.negative_button)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Cancel closes the dialog and leaves openTime and closeTime as they were.
        dialog.dismiss();
      }
    });
  }

  private List<String> buildTempList()
  {
    ArrayList list = new ArrayList();
    // Inclusive bounds give 15 entries; readPickers maps index 0 back to 16℃ and stores 15..17.
    for (int i = 16; i <= 30; i++)
      list.add(i+"℃");
    return list;
  }

  private List<String> buildHumiList()
  {
    ArrayList list = new ArrayList();
    // Inclusive bounds give 51 entries; index 0 is 30%, which readPickers stores as 20..40.
    for (int i = 30; i <= 80; i++)
      list.add(i+"%");
    return list;
  }
}
