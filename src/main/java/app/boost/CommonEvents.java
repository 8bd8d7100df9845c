/*
 * Defines shared event-name strings that are used as statistics keys for dual-space entry, page
 * init and feedback.
 */
package app.boost;

public interface CommonEvents {

    // 进入双开空间
    String INTER_DUALSPACE = "inter_dualspace";
    
    // 页面进入
    String PAGE_INIT = "page_init";

    // 首页反馈
    String FEEDBACK_CLICK = "feedback_click";
}
