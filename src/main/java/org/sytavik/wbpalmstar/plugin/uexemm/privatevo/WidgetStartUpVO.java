package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * start report的结果：返回的数据和错误码(0为成功)
 */
public class WidgetStartUpVO {
    private String result = "";
    private int errorCode = -1;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
