/*
 * Event carrying a query sent to Java, holding its query ID and raw request string.
 * getRequestMethod and getRequestParams both split the request at its first comma: the method is
 * the text after the first '=' before that comma, and the params are the text after the first '='
 * after it, so params may contain further commas. The names before each '=' are never checked. A
 * null request makes both methods throw NullPointerException.
 */
package com.prirarix.jfxcef.web.event.js;

import com.prirarix.jfxcef.web.event.BaseEvent;

/**
 * @className: JavaQueryEvent
 * @description: Js Query事件.  请求字符串格式:
 * method={method},params={object},
 * method={method},params={string1,string2,string3..},
 * method={method}
 */
public class JavaQueryEvent extends BaseEvent {

    /**
     * 返回值方法
     */
    public static final String METHOD_SET_RETURN_VALUE = "setReturnValue";

    /**
     * 查询ID
     */
    private long queryId;

    /**
     * 请求数据
     */
    private String request;

    public JavaQueryEvent(Object source, long queryId, String request) {
        super(source);
        this.queryId = queryId;
        this.request = request;
    }

    /**
     * <p>获取请求方法</p>
     *
     * @return String
     */
    public String getRequestMethod() {
        // With no comma the whole request is the method part, so "method=reload" yields "reload".
        int commaIndex = request.indexOf(',');
        String methodPart = "";
        if (commaIndex == -1) {
            methodPart = request;
        } else {
            methodPart = request.substring(0, commaIndex);
        }

        int equalsIndex = methodPart.indexOf('=');
        if (equalsIndex == -1) {
            throw new IllegalArgumentException("请求字符串不合法，method部分没有找到等号分隔符");
        }

        // A trailing '=', as in "method=", is rejected instead of yielding an empty method.
        if (equalsIndex == methodPart.length() - 1) {
            throw new IllegalArgumentException("请求字符串不合法，method部分等号后面没有值");
        }

        return methodPart.substring(equalsIndex + 1);
    }

    /**
     * <p>获取请求参数</p>
     *
     * @return String
     */
    public String getRequestParams() {
        int commaIndex = request.indexOf(',');
        // No comma, or a comma as the last character as in "method=x,", means there are no params,
        // so the result is null rather than an exception.
        if (commaIndex == -1 || commaIndex == request.length() - 1) {
            return null;
        }

        String paramsPart = request.substring(commaIndex + 1);
        // Only the first '=' counts, so later '=' signs stay inside the returned value.
        int equalsIndex = paramsPart.indexOf('=');
        if (equalsIndex == -1) {
            throw new IllegalArgumentException("请求字符串不合法，params部分没有找到等号分隔符");
        }

        if (equalsIndex == paramsPart.length() - 1) {
            throw new IllegalArgumentException("请求字符串不合法，params部分等号后面没有值");
        }

        // For "method=open,params=a,b" the params part is "params=a,b" and the result is "a,b".
        return paramsPart.substring(equalsIndex + 1);
    }

    public long getQueryId() {
        return queryId;
    }

    public void setQueryId(long queryId) {
        this.queryId = queryId;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }
}
