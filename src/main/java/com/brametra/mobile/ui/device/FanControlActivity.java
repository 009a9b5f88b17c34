package com.brametra.mobile.ui.device;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.cy_life.mobile.woxi.R;

/**
 * 风扇
 * 
 */
public class FanControlActivity extends AbsDumbDevActivity implements View.OnClickListener {

    /**
     * Supplies the layout. The views and listeners are wired in onContentChanged, which runs once
     * this layout is set.
     */
    @Override
    public int getLayoutResId() {
        return R.layout.activity_fan_control;
    }

    private ImageView powerButton;
    private ImageView speedButton;
    private ImageView swingButton;
    private ImageView modelButton;

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        powerButton = (ImageView) findViewById(R.id.iv_fan_power);
        speedButton = (ImageView) findViewById(R.id.iv_fan_speed);
        swingButton = (ImageView) findViewById(R.id.iv_fan_swing);
        modelButton = (ImageView) findViewById(R.id.iv_fan_model);

        powerButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        swingButton.setOnClickListener(this);
        modelButton.setOnClickListener(this);
    }

    @Override
    public void refreshDevice() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
    }

    @Override
    protected void openDetail() {
        // Passes only the id under "dev_id", not the device object.
        Intent intent = new Intent(this, InfraredDevDetailActivity.class);
        intent.putExtra("dev_id", device.dev_id);
        startActivity(intent);
    }
}
