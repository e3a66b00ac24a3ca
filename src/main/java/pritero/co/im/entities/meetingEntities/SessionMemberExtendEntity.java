/*
 * Holds a session member's single "enter" flag. It is read from, and written back to, a one-key
 * JSON object such as {"enter":true}.
 */
package pritero.co.im.entities.meetingEntities;

import com.alibaba.fastjson.JSONObject;
import com.yun2win.utils.Json;

public class SessionMemberExtendEntity {

    private boolean enter;

    public void parse(String meetingMeg) {
        setEnter(new Json(meetingMeg).getBool("enter"));
    }

    @Override
    public String toString() {
        JSONObject result = new JSONObject();
        result.put("enter", enter);
        return result.toJSONString();
    }

    public boolean isEnter() {
        return enter;
    }

    public void setEnter(boolean enter) {
        this.enter = enter;
    }
}
