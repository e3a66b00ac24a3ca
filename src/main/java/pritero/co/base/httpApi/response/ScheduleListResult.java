/*
 * The outer class has no fields. ScheduleItem holds index and step as Strings, so parse them
 * before arithmetic: index "3" with step "2" spans slots 3 and 4.
 */
package pritero.co.base.httpApi.response;

/**
 * 专家的排班 (v1/consultation/entities/{id}/schedules).
 */
public class ScheduleListResult {

    /**
     * 一个时间段: index is the start slot, step its length; both go to Tool.getDay.
     */
    public static class ScheduleItem {
        private String index;
        private String step;

        public String getIndex() {
            return index;
        }

        public String getStep() {
            return step;
        }
    }
}
