/*
 * Constant endpoint addresses for the mobile client, each built by appending a path to DOMAIN.
 * Most paths point at a .json resource under /mobile. LOGOUT_URL sits under /system instead, and
 * FEEDBACK_IMG_VOCIE_URL is a path prefix ending in a slash rather than a .json resource.
 */
package com.torlatec.ironking.request;

/**
 * Holds only static constants and is never instantiated by the shown code.
 */
public class HttpUrl {

    /**
     * DOMAIN has no trailing slash and every path begins with one, so each join gives a single
     * slash. These are compile-time constants, so they are inlined into the classes that read
     * them, and changing DOMAIN needs those classes rebuilt too.
     */
    public static final String DOMAIN = "https://energy-monitor.example";
    /** 登录 */
    public static final String LOGIN_URL = DOMAIN + "/mobile/login.json";
    /**
     * A third login path beside LOGIN_URL and EXP_LOGIN_URL, and the only one of them without a
     * description comment.
     */
    public static final String TOKEN_URL = DOMAIN + "/mobile/loginForToken.json";
    /** 实时并联数据列表接口 */
    public static final String MONITOR_PARALLEL_URL = DOMAIN + "/mobile/data/getMonitorParallelList.json";
    /** 监控数据分析查询预警信息接口 */
    public static final String MONITOR_WARNINGINFO_URL = DOMAIN + "/mobile/data/getMonitorWarningInfo.json";
    /** 能源预警综合数据接口(包含图形数据) */
    public static final String ANALYZE_WARNINGINFO_URL = DOMAIN + "/mobile/data/getWarningAnalyzeInfo.json";
    /** 版本更新 */
    public static final String VERSION_URL = DOMAIN + "/mobile/setting/getVersion.json";
    /** 安全预警-四类能耗实时数据信息 */
    public static final String EARLY_WARN_URL = DOMAIN + "/mobile/charts/getEarlyWarnStatistics.json";
    /** 反馈信息列表-分页 */
    public static final String FEEDBACK_GETFORPAGE_URL = DOMAIN + "/mobile/feedback/getForPage.json";
    /** 反馈图片url */
    public static final String FEEDBACK_IMG_URL = DOMAIN + "/mobile/feedback/image.json";
    /** 反馈语音url */
    public static final String FEEDBACK_VOICE_URL = DOMAIN + "/mobile/feedback/voice.json";
    /** 反馈文本url */
    public static final String FEEDBACK_TEXT_URL = DOMAIN + "/mobile/feedback/text.json";
    /** 体验登录url */
    public static final String EXP_LOGIN_URL = DOMAIN + "/mobile/loginForDemo.json";
    /** 反馈图片,语音 */
    public static final String FEEDBACK_IMG_VOCIE_URL = DOMAIN + "/im/uploads/";
    /** 退出登陆 */
    public static final String LOGOUT_URL = DOMAIN + "/system/logout.json";
    /** 阀值列表 */
    public static final String VALVE_URL = DOMAIN + "/mobile/data/getWarningThresholdValueList.json";
    /** 阀值添加 */
    public static final String VALVE_ADD_URL = DOMAIN + "/mobile/data/addWarningThresholdValue.json";
    /** 阀值详情 */
    public static final String VALVE_DETAIL_URL = DOMAIN + "/mobile/data/getWarningValue.json";
    /** 阀值删除 */
    public static final String VALVE_DELETE_URL = DOMAIN + "/mobile/data/removeWarningThresholdValue.json";
    /** 阀值更新 */
    public static final String VALVE_UPDATE_URL = DOMAIN + "/mobile/data/modifyWarningThresholdValue.json";
    /** 预警类型 */
    public static final String VALVE_TYPT_URL = DOMAIN + "/mobile/data/getWarningType.json";
    /** 预警曲线 */
    public static final String WARNING_GRAPH_URL = DOMAIN + "/mobile/data/getWarningCurve.json";
}
