package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

public class HttpRequrstResultVO {
    private String result = "";
    private int responseCode = -1;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
