/*
 * Reports the device's current cell location once per start and then stops. reportCellLocation
 * reads the network operator and cell location from TelephonyManager, splits the operator string
 * into mcc and mnc, and for a GSM or CDMA cell sends the values through
 * LocationBiz.reportCellLocation on its own background thread. The service stops itself right
 * after starting that thread, so the report finishes independently of the service lifecycle;
 * failures are only logged.
 */
package com.brametra.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.brametra.mobile.biz2.LocationBiz;
import com.brametra.sdk.api.ApiResult;
import com.brametra.sdk.devicetype.ErrorCodes;
import com.brametra.sdk.helper.ThreadUtil;

import org.app.base.log.LogManager;

/**
 * 上报基站数据
 * */
public class LocationService extends Service {

    @Override
    public void onCreate(){
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        LogManager.debug("LocationService", "onStart");
        reportCellLocation();
    }

    @Override
    public boolean stopService(Intent name) {
        LogManager.debug("LocationService", "stopService");
        return super.stopService(name);
    }

    /**
     * 上报基站位置
     * */
    private void reportCellLocation(){
        LogManager.debug("LocationService", "NETWORK_PROVIDER()");
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm.getNetworkOperator();

        try {
            // The string "null" is rejected as well as a real null; an operator shorter than three
            // characters or not numeric throws in substring or parseInt, which the catch below
            // logs.
            if( (operator != null) && !(operator.equals("null")) ){
                // The first three digits form mcc and the rest mnc, e.g. "31026" gives 310 and 26.
                final int mcc = Integer.parseInt(operator.substring(0, 3));
                final int mnc = Integer.parseInt(operator.substring(3));

                CellLocation cl = tm.getCellLocation();

                if( cl instanceof GsmCellLocation){
                    final GsmCellLocation gsmLocation = (GsmCellLocation)cl;
                    if (gsmLocation != null) {
                        final int lac = gsmLocation.getLac();
                        final int cellId = gsmLocation.getCid();
                        // The report runs on a new thread at background priority so onStart
                        // returns without waiting for it.
                        new Thread(){
                            public void run(){
                                ThreadUtil.setBackgroundThreadPriority();
                                ApiResult result = LocationBiz.reportCellLocation(mcc, mnc, lac, cellId);
                                if(! result.isSuccess() )
                                    LogManager.error("LocationService", "report_cell_location() error : "+ErrorCodes.describe(result));
                            }
                        }.start();
                    }

                }

                if( cl instanceof CdmaCellLocation){ // cdma
                    final CdmaCellLocation cdmaLocation = (CdmaCellLocation)cl;
                    if (cdmaLocation != null) {
                        final int partNetId = cdmaLocation.getNetworkId();
                        // The base station id is divided by 16 in integer math, e.g. 100 becomes
                        // 6, and sent with the network id in the slots the GSM branch fills with
                        // lac and cell id.
                        final int partCellId = cdmaLocation.getBaseStationId() / 16;
                        new Thread(){
                            public void run(){
                                ThreadUtil.setBackgroundThreadPriority();
                                ApiResult result = LocationBiz.reportCellLocation(mcc, mnc, partNetId, partCellId);
                                if(! result.isSuccess() )
                                    LogManager.error("LocationService", "report_cell_location() error : "+ErrorCodes.describe(result));
                            }
                        }.start();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.error("LocationService", "error=" + e.toString());
        }

        // Reached on every path, including the caught exception, so the service is not left
        // running after a start.
        stopLocationService();
    }

    private void stopLocationService(){
        LogManager.debug("LocationService", "StopService()");
        stopSelf(); // shutdown the service itself
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}
