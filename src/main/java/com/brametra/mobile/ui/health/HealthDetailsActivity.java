/*
 * Shows eight body-composition readings from a BodyFatInfo passed in the intent, as a list of
 * icon, label and value rows. onCreate runs a fixed order: readIntent fills weightData, initViews
 * finds the container, initArrays builds three parallel arrays from weightData, and populateList
 * inflates one row per index. Reordering these calls breaks the screen, because initArrays needs
 * weightData and populateList needs both the container and the arrays.
 */
package com.brametra.mobile.ui.health;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.ui.BaseActivity;
import com.brametra.sdk.device2.BodyFatInfo;
import com.brametra.sdk.helper.ImageLoader;

import java.text.DecimalFormat;

/**
 * 功能:健康数据详细，此界面不做数据的重新计算，这里只做显示.<br>
 * 意义:显示体重，体脂率，骨量，含水量，肌肉，内脏脂肪，BMR，AMR.<br>
 */
public class HealthDetailsActivity extends BaseActivity {

	/* 获取传递过来的值 */
	private BodyFatInfo weightData;
	
	//设置布局的显示 
	private LinearLayout dataContainer;
	
	//数据
	private int[] iconIds = null;
	private int[] labelIds = null;
	private float[] values = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_details);
		this.readIntent();
		this.initViews();
		this.initArrays();
		this.populateList();
	}

	/** ******获取intent的值********* */
	private void readIntent() {
		weightData = (BodyFatInfo) getIntent().getSerializableExtra("weight_data");
		if (weightData == null) {
			// A missing extra falls back to a default-constructed BodyFatInfo, so initArrays never
			// dereferences null.
			weightData = new BodyFatInfo();
		}
	}
		
	//*************初始化控件****************
	private void initViews() {
		// 标题
		TextView subTitleBarTitle = (TextView) findViewById(R.id.sub_title_bar_title);
		subTitleBarTitle.setText("详细数据");
		// 返回 按钮
		RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.sub_title_bar_logo);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//下面就是列表
		dataContainer = (LinearLayout)findViewById(R.id.llayout_datas);
	}
	
	//初始化其他内容
	public void initArrays(){
		iconIds = new int[] { R.drawable.health_icon_weight,
				R.drawable.health_icon_fat_percentage,
				R.drawable.health_icon_skeleton,
				R.drawable.health_icon_moisture,
				R.drawable.health_icon_muscle,
				R.drawable.health_icon_visceral_fat,
				R.drawable.health_icon_corporeity,
				R.drawable.health_icon_metabolism };
		
		labelIds = new int[] { R.string.health_weight,
				R.string.health_fat_percentage,
				R.string.health_skeleton,
				R.string.health_moisture,
				R.string.health_muscle,
				R.string.health_visceral_fat,
				R.string.health_corporeity,
				R.string.health_metabolism };
		
		// Entries follow the same index order as iconIds and labelIds. populateList iterates up to
		// labelIds.length, so all three arrays must keep the same length.
		values = new float[] {
				this.weightData.weight,
				this.weightData.fat,
				this.weightData.bone,
				this.weightData.water,
				this.weightData.musule,
				this.weightData.obesity,
				this.weightData.bmr,
				this.weightData.amr
		};
	}
	
	/**
	 * 填充列表
	 */
	@SuppressLint("InflateParams")
	public void populateList(){
		//1.移除所有的控件
		dataContainer.removeAllViews();
		 //2.获取设备上下文
		LayoutInflater inflater = LayoutInflater.from(context);
		//3.填充数据
		for(int i = 0, j = labelIds.length; i < j; i++){
			//3.1获取索引id
			int iconId = this.iconIds[i];
			int labelId = this.labelIds[i];
			float value = this.values[i];
			//3.2获取布局文件并填充成view对象
			View view = inflater.inflate(R.layout.item_list_health_details, null);
			//3.3控件赋值
			//图标
			ImageView img_icon = (ImageView)view.findViewById(R.id.img_icon);
			// Only the element with id rlayout_content from each inflated row is added to the
			// container.
			ImageLoader.loadImageResource(img_icon, iconId); 			
			//文本描述
			((TextView)view.findViewById(R.id.txt_label)).setText(getResources().getString(labelId));;
			//具体值
			TextView txt_value = (TextView)view.findViewById(R.id.txt_value);
			// The unit suffix is chosen by position: index 0 gets kg, 7 gets kcal, 6 gets none,
			// and every other index gets %. Float concatenation always shows a decimal, so 60
			// appears as 60.0kg.
			if(i == 0){
				txt_value.setText(roundOneDecimal(value) + "kg");
			}else if(i == 7){
				txt_value.setText(roundOneDecimal(value) + "kcal");
			}else if(i == 6){
				txt_value.setText(roundOneDecimal(value) + "");
			}else{
				txt_value.setText(roundOneDecimal(value) + "%");;
			}
			//3.4获取某一项的布局
			RelativeLayout rlayout_content = (RelativeLayout)view.findViewById(R.id.rlayout_content);
			//3.5添加到当前的布局中
			dataContainer.addView(rlayout_content);
		}
	}
	
	/**
	 * 四舍五入到小数点一位
	 */
	public static float roundOneDecimal(float var){
		float result = 0;
		// The pattern .# rounds to one decimal and omits a leading zero, so 0.36 becomes .4, which
		// parseDouble still accepts. US symbols keep the decimal separator a dot, so parsing works
		// under any device locale; for example, 72.36 becomes 72.4.
		java.text.DecimalFormat fnum = new DecimalFormat(".#", new java.text.DecimalFormatSymbols(java.util.Locale.US));
		result = (float)Double.parseDouble(fnum.format(var));
		return result;
	}
	
	
}
