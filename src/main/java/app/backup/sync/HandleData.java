package app.backup.sync;

import android.util.Log;

import com.lornevan.totalcontrol.root.MaApplication;

import app.comm.MobileServerConnection;
import app.config.PhoneInfoUtil;
import app.model.Packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backup/restore executor of the PC's backup commands. Every command carries a JSON payload
 * (the control socket's length-prefixed, URL-encoded text) with "type" = contacts, calllog or sms,
 * and is answered with the same command and a JSON text:
 * 1001 ids ({"type"}) -> the id array of PhoneInfoUtil.get*Ids;
 * 1002 page ({"type","start","end"}) -> the rows [start, end);
 * 1003 delete ({"type":"contacts", "ids":[...]} or no ids for all) -> {"result":bool};
 * 1007 restore ({"type", "data":[...], "rule" for contacts}) -> {"result":bool}.
 * 1003 and 1007 run from WorkerThread kind 3 once PermissionEmptyActivity has the permissions.
 */
public class HandleData {

    public static final int CMD_IDS = 1001;
    public static final int CMD_PAGE = 1002;

    public final MaApplication app;
    public boolean cleaned;
    /** Set when a restore made this app the default SMS app; the clean-up gives the role back. */
    private boolean smsRoleTaken;

    public HandleData(MaApplication app) {
        this.app = app;
    }

    /** Export commands 1001 and 1002. */
    public void exportData(Packet packet) {
        JSONObject request = MobileServerConnection.parseJson(packet);
        String type = request == null ? "" : request.optString("type");
        String reply;
        if (packet.command == CMD_IDS) {
            if ("contacts".equals(type)) {
                reply = PhoneInfoUtil.getContactIds(app);
            } else if ("calllog".equals(type)) {
                reply = PhoneInfoUtil.getCallLogIds(app);
            } else {
                reply = PhoneInfoUtil.getSmsIds(app);
            }
        } else {
            int start = request == null ? 0 : request.optInt("start");
            int end = request == null ? 0 : request.optInt("end");
            if ("contacts".equals(type)) {
                reply = PhoneInfoUtil.getContactsInfo(app, start, end);
            } else if ("calllog".equals(type)) {
                reply = PhoneInfoUtil.getCallLogList(app, start, end);
            } else {
                reply = PhoneInfoUtil.getSmsList(app, start, end);
            }
        }
        MaApplication.sendMessage(packet.command, reply);
    }

    public void deleteData(Packet packet) {
        JSONObject request = MobileServerConnection.parseJson(packet);
        boolean result = false;
        if (request != null && "contacts".equals(request.optString("type"))) {
            JSONArray ids = request.optJSONArray("ids");
            if (ids == null) {
                result = PhoneInfoUtil.deleteAllContacts(app);
            } else {
                ArrayList list = new ArrayList();
                for (int i = 0; i < ids.length(); i++) {
                    list.add(ids.optString(i));
                }
                PhoneInfoUtil.deleteContactsByIds(app, list);
                result = true;
            }
        }
        reply(packet.command, result);
    }

    public void restoreObjects(Packet packet) {
        JSONObject request = MobileServerConnection.parseJson(packet);
        boolean result = false;
        if (request != null) {
            String type = request.optString("type");
            ArrayList rows = new ArrayList();
            JSONArray data = request.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                rows.add(data.optJSONObject(i));
            }
            if ("contacts".equals(type)) {
                result = PhoneInfoUtil.addContactsByRule(app, rows, request.optInt("rule", 1));
            } else if ("calllog".equals(type)) {
                result = PhoneInfoUtil.addCallLogs(app, rows);
            } else if ("sms".equals(type)) {
                // Only the default SMS app may write the SMS provider; until the role is granted
                // the restore fails and the PC sends it again.
                if (PhoneInfoUtil.setDefaultSmsApp(app)) {
                    result = PhoneInfoUtil.addBatchSms(app, rows);
                } else {
                    smsRoleTaken = true;
                }
            }
        }
        reply(packet.command, result);
    }

    /** The PC went away: the default SMS app taken for a restore is given back. */
    public void cleanBackup() {
        if (smsRoleTaken) {
            smsRoleTaken = false;
            PhoneInfoUtil.restoreDefaultSmsApp(app);
        }
    }

    private void reply(int command, boolean result) {
        try {
            MaApplication.sendMessage(command, new JSONObject().put("result", result).toString());
        } catch (Exception e) {
            Log.e("HandleData", "reply " + command, e);
        }
    }
}
