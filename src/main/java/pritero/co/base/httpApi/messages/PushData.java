package pritero.co.base.httpApi.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson envelope for IM payloads. RelateTVManage fills only tv, so syncs and av stay null there.
 * JSON: {"tv":{...}, "av":{...}, "syncs":[{...}], "pns":[{"msg":...}]}; null parts are left out.
 */
public class PushData {

    TvMessageForIm tv;
    List<SyncMessage> syncs;
    AvMessage av;
    List<Pns> pns;

    public TvMessageForIm getTv() {
        return tv;
    }

    public void setTv(TvMessageForIm tv) {
        this.tv = tv;
    }

    public List<SyncMessage> getSyncs() {
        return syncs;
    }

    public void setSyncs(SyncMessage syncs) {
        this.syncs = new ArrayList<SyncMessage>();
        this.syncs.add(syncs);
    }

    public void setSyncs(List<SyncMessage> syncs) {
        this.syncs = syncs;
    }

    public AvMessage getAv() {
        return av;
    }

    public void setAv(AvMessage av) {
        this.av = av;
    }

    public List<Pns> getPns() {
        return pns;
    }

    /**
     * Adds a push notification (shown by the receiver's system when the app is not running) and
     * returns it to be filled.
     */
    public Pns addPns() {
        if (pns == null) {
            pns = new ArrayList<Pns>();
        }
        Pns item = new Pns();
        pns.add(item);
        return item;
    }

    /**
     * One push notification: its text.
     */
    public static class Pns {
        String msg;

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
