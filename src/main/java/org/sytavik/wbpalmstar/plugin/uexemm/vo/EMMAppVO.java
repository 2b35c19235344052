package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class EMMAppVO {
    public String tenantAccount;
}
