/*
 * Picks default thermostat settings from the country the device appears to be in. An enum holds a
 * heat-control value plus forecast and daylight-saving flags for each country, and iso maps a
 * two-letter code onto it. getDefaultSettingsForAssumedCountry finds the code by trying the mobile
 * network, then the SIM, then the configured locale.
 */
package com.obronex.eco2.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.obronex.eco2.base.Eco2Application;

import java.util.Locale;

public class CountryHelper {


    /**
     * Each constant's arguments are heat control, forecast and daylight saving, in that order.
     * Only DK has forecast enabled, and RU and IS are the only ones without daylight saving.
     * UNKNOWN is the fallback for any code that matches nothing.
     */
    public enum CountrySettingsFor {
        //    heatControl, forecast, daylightSavingsTime
        DK(1, true, true),
        DE(0, false, true),
        CH(0, false, true),
        FR(0, false, true),
        PL(0, false, true),
        UK(0, false, true),
        NL(0, false, true),
        BE(0, false, true),
        HR(0, false, true),
        HU(0, false, true),
        RO(0, false, true),
        SK(0, false, true),
        CZ(0, false, true),
        SI(0, false, true),
        NO(0, false, true),
        AT(0, false, true),
        RU(0, false, false),
        FI(1, false, true),
        LT(1, false, true),
        EE(1, false, true),
        LV(1, false, true),
        IS(1, false, false),
        SE(1, false, true),
        ES(1, false, true),
        PT(1, false, true),
        IT(1, false, true),
        UNKNOWN(0, false, true);

        public final int heatControl;
        public final boolean forecast;
        public final boolean daylightSavingsTime;

        CountrySettingsFor(int heatControl, boolean forecast, boolean daylightSavingsTime) {
            this.heatControl = heatControl;
            this.forecast = forecast;
            this.daylightSavingsTime = daylightSavingsTime;
        }

        /**
         * Matching ignores case through Locale.ROOT, so "dk" gives DK. Both "UK" and "GB" give UK,
         * and any other string, including an empty one, gives UNKNOWN. A null code throws
         * NullPointerException.
         */
        public static CountrySettingsFor iso(String isoCountryCode) {
            switch (isoCountryCode.toUpperCase(Locale.ROOT)) {
                case "DE":
                    return DE;
                case "CH":
                    return CH;
                case "FR":
                    return FR;
                case "PL":
                    return PL;
                case "UK":
                case "GB":
                    return UK;
                case "NL":
                    return NL;
                case "BE":
                    return BE;
                case "HR":
                    return HR;
                case "HU":
                    return HU;
                case "RO":
                    return RO;
                case "SK":
                    return SK;
                case "CZ":
                    return CZ;
                case "SI":
                    return SI;
                case "NO":
                    return NO;
                case "AT":
                    return AT;
                case "RU":
                    return RU;
                case "FI":
                    return FI;
                case "LT":
                    return LT;
                case "EE":
                    return EE;
                case "LV":
                    return LV;
                case "IS":
                    return IS;
                case "SE":
                    return SE;
                case "ES":
                    return ES;
                case "PT":
                    return PT;
                case "IT":
                    return IT;
                case "DK":
                    return DK;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Each source is tried only if the previous one returned null or an empty string. The locale's
     * country may itself be empty, which ends in UNKNOWN. tm is used without a null check, so the
     * telephony service must be available.
     */
    public static CountrySettingsFor getDefaultSettingsForAssumedCountry() {

        final TelephonyManager tm = (TelephonyManager) Eco2Application.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        String countryIso = tm.getNetworkCountryIso(); // country of the current network
        if (countryIso == null || countryIso.isEmpty()) {
            countryIso = tm.getSimCountryIso(); // this relies on the contents of the SIM only
            if (countryIso == null || countryIso.isEmpty()) {
                countryIso = Eco2Application.getAppContext().getResources().getConfiguration().locale.getCountry();
            }
        }

        return CountrySettingsFor.iso(countryIso);
    }
}
