package com.qihoo.sdk.report.network;

import android.content.Context;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.common.PreferenceHelper;
import com.qihoo.sdk.report.common.SurvivalStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The daily active upload: the device's common data as {"survival":[...]}, sent at most once a
 * day (a failed send is tried again at the next start). Stops the service when done.
 */
class SurvivalTask implements Runnable {
    final SurvivalService service;

    SurvivalTask(SurvivalService survivalService) {
        this.service = survivalService;
    }

    @Override
    public void run() {
        try {
            Context context = service.getApplicationContext();
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String dateKey = SurvivalStore.SurvivalKey.SurvivalSendDate.name();
            if (!today.equals(PreferenceHelper.getString(context, dateKey, null))) {
                JSONObject root = new JSONObject();
                root.put("survival", new JSONArray().put(StatAgent.buildCommonData(context, false)));
                if (ReportUploader.upload(context, root)) {
                    PreferenceHelper.putString(context, dateKey, today);
                    PreferenceHelper.putLong(context, SurvivalStore.SurvivalKey.SurvivalSendTime.name(),
                            System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        service.stopSelf();
    }
}
