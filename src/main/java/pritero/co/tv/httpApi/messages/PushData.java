package pritero.co.tv.httpApi.messages;

/**
 * Gson envelope for IM payloads. RelateTVManage fills only tv, so syncs and av stay null there.
 */
public class PushData {

    TvMessage tv;
    SyncMessage syncs;
    AvCallMessage av;

    public TvMessage getTv() {
        return tv;
    }

    public void setTv(TvMessage tv) {
        this.tv = tv;
    }

    public SyncMessage getSyncs() {
        return syncs;
    }

    public void setSyncs(SyncMessage syncs) {
        this.syncs = syncs;
    }

    public AvCallMessage getAv() {
        return av;
    }

    public void setAv(AvCallMessage av) {
        this.av = av;
    }
}
