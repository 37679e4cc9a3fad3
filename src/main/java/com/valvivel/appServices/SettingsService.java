/*
 * Reads the lists a settings screen offers, which are time zones, speed units, languages and
 * alarms, each parsed into its own model. updateSettings writes one setting at a time, and
 * SettingType holds string codes for kinds of setting. All calls go through the inherited get.
 */
package com.valvivel.appServices;

import android.app.Activity;

import com.valvivel.appDataModels.AlarmsModel;
import com.valvivel.appDataModels.GeneralModel;
import com.valvivel.appDataModels.LanguageModel;
import com.valvivel.appDataModels.SpeedMeterModel;
import com.valvivel.appDataModels.TimeZoneModel;
import com.valvivel.appUtils.AppUrls;
import com.valvivel.appUtils.Logger;

public class SettingsService extends BaseService {
    public SettingsService(Activity act) {
        super(act);
    }

    /**
     * String codes, one per kind of setting, for use as the type argument of updateSettings.
     */
    public static class SettingType{
        public static String LANGUAGE_UPDATE = "1" ;
        public static String TIMEZONE = "2" ;
        public static String SPEED_UNIT = "3" ;
        public static String ALARM = "4" ;
    }

    /*
     * Time zone list
     * */

    public void getTimeZone(final CallBack callBack, boolean showProgress) {
        // Fixed URL; the reply is parsed as TimeZoneModel.
        String url = AppUrls.getTimeZoneUrl();
        Logger.log("time zone url :: " + url);
        get(url, callBack, TimeZoneModel.getInstance(), showProgress);
    }

    /*
     * Speed meter response
     * */

    public void getSpeedMeter(final CallBack callBack, boolean showProgress) {
        // Uses its own speed-meter URL and parses the reply as SpeedMeterModel.
        String url = AppUrls.getSpeedMeterUrl();
        Logger.log("time zone url :: " + url);
        get(url, callBack, SpeedMeterModel.getInstance(), showProgress);
    }

    /*
     * Get language list
     * */

    public void getLanguageList(final CallBack callBack, boolean showProgress) {
        // Fixed URL; the reply is parsed as LanguageModel.
        String url = AppUrls.getLanguageListUrl();
        Logger.log("Language list url :: " + url);
        get(url, callBack, LanguageModel.getInstance(), showProgress);
    }

    /*
     * Alarm list
     * */

    public void getAlarmList(final CallBack callBack, boolean showProgress) {
        // Sends the same request as CoreTrackingService.getAlarmList: the fixed alarm URL, parsed
        // as AlarmsModel.
        String url = AppUrls.getAlarmUrl();
        Logger.log("Alarms Url : " + url);
        get(url, callBack, AlarmsModel.getInstance(), showProgress);
    }

    /*
     * update setting
     * */

    public void updateSettings(String type, String value, final CallBack callBack, boolean showProgress) {
        // type and value are inserted unencoded, so value must be URL-safe. For example,
        // SettingType.TIMEZONE puts 2 in the type slot.
        String url = String.format(AppUrls.getUpdateSettingUrl(), type, value);
        Logger.log("update setting url :: " + url);
        get(url, callBack, GeneralModel.getInstance(), showProgress);
    }
}
