package com.dortaren.anywhere.xposed.hooks;

import android.os.SystemClock;
import android.telephony.CellConfigLte;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;

import com.dortaren.anywhere.xposed.config.CellTower;
import com.dortaren.anywhere.xposed.config.ConfigStore;

import io.github.libxposed.api.XposedInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hooks TelephonyManager.getAllCellInfo. While the simulation runs, custom cell mode answers the
 * primary tower (registered) and the neighbour towers of the environment editor, hide mode an empty
 * list; passthrough, or no simulation, leaves the real answer.
 */
public final class CellInfoHooker implements XposedInterface.Hooker {
    private static final int UNKNOWN = CellInfo.UNAVAILABLE;

    public final ConfigStore config;

    public CellInfoHooker(ConfigStore config) {
        this.config = config;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) {
        if (!config.simulationActive || "passthrough".equals(config.cellMode)) return chain.proceed();
        List<CellInfo> cells = new ArrayList<>();
        if ("custom".equals(config.cellMode)) {
            long now = SystemClock.elapsedRealtimeNanos();
            CellTower primary = config.selectedCellTower();
            if (primary != null) cells.add(toCellInfo(primary, true, now));
            for (CellTower tower : config.neighborCellTowers()) cells.add(toCellInfo(tower, false, now));
        }
        return cells;
    }

    /** The tower as the modem would report it; the signal is each type's getDbm value. */
    private static CellInfo toCellInfo(CellTower tower, boolean registered, long timeStamp) {
        int status = registered ? CellInfo.CONNECTION_PRIMARY_SERVING : CellInfo.CONNECTION_NONE;
        String operator = tower.operatorName;
        List<String> plmns = Collections.emptyList();
        switch (tower.type) {
            case GSM:
                return new CellInfoGsm(status, registered, timeStamp,
                        new CellIdentityGsm(tower.areaCode, (int) tower.cellId, tower.channel, tower.physicalId,
                                tower.mcc, tower.mnc, operator, operator, plmns),
                        new CellSignalStrengthGsm(tower.signal, UNKNOWN, UNKNOWN));
            case WCDMA:
                return new CellInfoWcdma(status, registered, timeStamp,
                        new CellIdentityWcdma(tower.areaCode, (int) tower.cellId, tower.physicalId, tower.channel,
                                tower.mcc, tower.mnc, operator, operator, plmns, null),
                        new CellSignalStrengthWcdma(UNKNOWN, UNKNOWN, tower.signal, UNKNOWN));
            case TDSCDMA:
                return new CellInfoTdscdma(status, registered, timeStamp,
                        new CellIdentityTdscdma(tower.mcc, tower.mnc, tower.areaCode, (int) tower.cellId,
                                tower.physicalId, tower.channel, operator, operator, plmns, null),
                        new CellSignalStrengthTdscdma(UNKNOWN, UNKNOWN, tower.signal));
            case LTE:
                return new CellInfoLte(status, registered, timeStamp,
                        new CellIdentityLte((int) tower.cellId, tower.physicalId, tower.areaCode, tower.channel,
                                new int[0], UNKNOWN, tower.mcc, tower.mnc, operator, operator, plmns, null),
                        new CellSignalStrengthLte(UNKNOWN, tower.signal, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN), new CellConfigLte());
            default:
                return new CellInfoNr(status, registered, timeStamp,
                        new CellIdentityNr(tower.physicalId, tower.areaCode, tower.channel, new int[0],
                                tower.mcc, tower.mnc, tower.cellId, operator, operator, plmns),
                        new CellSignalStrengthNr(UNKNOWN, UNKNOWN, UNKNOWN, tower.signal, UNKNOWN, UNKNOWN));
        }
    }
}
