package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

import org.json.JSONObject;

public class HttpRequrstInputVO {
    private String contentType;
    private String dataStr;
    private JSONObject dataJson;

    public HttpRequrstInputVO(String contentType, String dataStr, JSONObject dataJson) {
        this.contentType = contentType;
        this.dataStr = dataStr;
        this.dataJson = dataJson;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDataStr() {
        return dataStr;
    }

    public JSONObject getDataJson() {
        return dataJson;
    }
}
