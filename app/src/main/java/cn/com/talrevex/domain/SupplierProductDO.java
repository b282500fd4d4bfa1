/*
 * Holds only string constants, one per supplier and product line, each shaped as product type, a
 * dash, then supplier. Some suppliers come in pairs that differ only by a -tax suffix, one
 * tax-inclusive and one tax-free. No instance state exists, so the class just works as a shared
 * table of names.
 */
package cn.com.talrevex.domain;

public class SupplierProductDO {

    public final static String SupplierQBTencent = "qb-tencent";
    public final static String SupplierQBEnlian = "qb-enlian";
    public final static String SupplierQBKaiXin = "qb-kaixin";
    public final static String SupplierPhonebillGyjx = "phonebill-gyjx";
    public final static String SupplierPhoneflowOufei = "phoneflow-oufei";
    public final static String SupplierPhonebillSududa = "phonebill-sududa";
    public final static String SupplierPhonebillOufei = "phonebill-oufei";
    public final static String SupplierQBGouka = "qb-gouka";
    /**
     * This value is a prefix of SupplierPhonebillNewLianlian's value, so supplier names must be
     * compared with equals, not startsWith.
     */
    public final static String SupplierPhonebillLianlian = "phonebill-lianlian-new";
    public final static String SupplierPhonebillNewLianlian = "phonebill-lianlian-new-platform";
    public final static String SupplierPhonebillJuHe = "phonebill-juhe";
    /**
     * Tax-inclusive variants end in -tax. For example, phonebill-puup is a prefix of
     * phonebill-puup-tax, so prefix matching would confuse the two.
     */
    public final static String SUPPLIER_PHONE_BILL_PUUP_INCLUDE_TAX = "phonebill-puup-tax";

    public final static String SUPPLIER_PHONE_BILL_PUUP_TAX_FREE = "phonebill-puup";


    public final static String SUPPLIER_PHONE_BILL_XUANJIE_INCLUDE_TAX = "phonebill-xuanjie-tax";
    public final static String SUPPLIER_PHONE_BILL_XUANJIE_TAX_FREE = "phonebill-xuanjie";
    public final static String SUPPLIER_PHONE_BILL_XIANGSHANG_INCLUDE_TAX = "phonebill-xiangshang-tax";
    public final static String SUPPLIER_PHONE_BILL_XIANGSHANG_TAX_FREE = "phonebill-xiangshang";
}
