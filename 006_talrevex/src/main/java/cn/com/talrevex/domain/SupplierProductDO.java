/*
 * Holds supplier identifier strings as public constants and has no instance state or behaviour.
 * Callers compare against these exact values, so changing one changes which stored or incoming
 * identifier matches.
 */
package cn.com.talrevex.domain;

public class SupplierProductDO {
    public static final String SupplierQBTencent      = "qb-tencent";
    public static final String SupplierQBEnlian       = "qb-enlian";
    public static final String SupplierQBKaiXin       = "qb-kaixin";
    public static final String SupplierPhonebillGyjx  = "phonebill-gyjx";
    public static final String SupplierPhoneflowOufei = "phoneflow-oufei";
    public static final String SupplierPhonebillSududa= "phonebill-sududa";
    public static final String SupplierPhonebillOufei = "phonebill-oufei";
    public static final String SupplierQBGouka        = "qb-gouka";
    /**
     * These two values share a prefix but are different identifiers and must stay distinct.
     */
    public static final String SupplierPhonebillLianlian  = "phonebill-lianlian-new";
    public static final String SupplierPhonebillNewLianlian = "phonebill-lianlian-new-platform";
    public static final String SupplierPhonebillJuHe = "phonebill-juhe";

}
