/*
 * Asks the telephony service for all visible cells and turns each into a small JSON object keyed
 * by radio type. GSM and WCDMA give cid and lac, LTE gives ci and tac, and CDMA gives bid, nid and
 * sid. The array keeps the order in which the platform listed the cells.
 */
package sdk.applog.core.util.cell;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellInfoCollector {
    /**
     * One object per gsm, wcdma, lte or cdma cell that the telephony service reports, with its
     * type and ids; null when it reports no list.
     */
    public static JSONArray collect(Context context) throws JSONException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
        // A null list gives null, while an empty list gives an empty array, so callers can tell
        // "no data" from "no cells".
        if (cellInfos == null) {
            return null;
        }
        JSONArray cells = new JSONArray();
        for (CellInfo cellInfo : cellInfos) {
            JSONObject cell = new JSONObject();
            if (cellInfo instanceof CellInfoGsm) {
                CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
                // Ids go in exactly as the platform gives them, including its marker for an
                // unavailable value.
                cell.put("type", "gsm").put("cid", identity.getCid()).put("lac", identity.getLac());
            } else if (cellInfo instanceof CellInfoWcdma) {
                CellIdentityWcdma identity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                cell.put("type", "wcdma").put("cid", identity.getCid()).put("lac", identity.getLac());
            } else if (cellInfo instanceof CellInfoLte) {
                CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
                cell.put("type", "lte").put("ci", identity.getCi()).put("tac", identity.getTac());
            } else if (cellInfo instanceof CellInfoCdma) {
                CellIdentityCdma identity = ((CellInfoCdma) cellInfo).getCellIdentity();
                cell.put("type", "cdma").put("bid", identity.getBasestationId())
                        .put("nid", identity.getNetworkId()).put("sid", identity.getSystemId());
            } else {
                // Other types, such as the NR cell in RegisterTaskTest, are skipped before the
                // add, so no empty object enters the array.
                continue;
            }
            cells.put(cell);
        }
        return cells;
    }
}
