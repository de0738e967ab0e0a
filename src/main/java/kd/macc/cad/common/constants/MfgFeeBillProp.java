/*
 * Lists string keys for the header fields of a manufacturing-fee bill and for its fee entry
 * (MFGFEEBILLENTRY) and voucher entry (VOUCHERENTRY). It extends BaseProp, so any static keys
 * BaseProp declares can also be reached through this class name.
 */
package kd.macc.cad.common.constants;

public class MfgFeeBillProp extends BaseProp {


    public static final String COSTACCOUNT = "costaccount";
    public static final String PERIOD = "period";
    public static final String COSTCENTER = "costcenter";

    public static final String EXPENSEITEM = "expenseitem";
    public static final String PROJECTNUMBER = "projectnumber";


    public static final String CURRENCY = "currency";
    public static final String BIZDATE = "bizdate";
    public static final String BENEFCOSTCENTER = "benefcostcenter";


    public static final String ELEMENT = "element";
    public static final String SUBELEMENT = "subelement";
    public static final String TOTALAMOUNT = "totalamount";
    /**
     * SRCBILLNUM, IMPSCHID and SRCBILLID each have a plural counterpart below (SRCBILLNUMS,
     * IMPSCHIDS, SRCBILLIDS); the two forms are distinct keys, so keep both spellings.
     */
    public static final String SRCBILLNUM = "srcbillnum";
    public static final String SRCSYS = "srcsys";
    public static final String SOURCE = "source";
    
    public static final String IMPSCHID = "impschid";
    public static final String SRCBILLID = "srcbillid";

    public static final String RANGE = "range";

    /**
     * MANUORG, BOOKDATE and SRCBILLTYPE are additional header keys alongside the ones above.
     */
    public static final String MANUORG = "manuorg";
    public static final String BOOKDATE = "bookdate";
    public static final String SRCBILLTYPE = "srcbilltype";
    public static final String OUTSOURCETYPE="outsourcetype";
    public static final String PROCESSENTRYID="processentryid";

    /**
     * Plural keys that match the singular source keys above, plus MULSRCSYS for SRCSYS;
     * SRCBILLENTRYIDS further down pairs with SRCBILLENTRYID in the same way.
     */
    public static final String IMPSCHIDS = "impschids";
    public static final String SRCBILLIDS = "srcbillids";
    public static final String SRCBILLNUMS = "srcbillnums";
    public static final String MULSRCSYS = "mulsrcsys";

    public static final String MFGFEEBILLENTRY = "mfgfeebillentry";
    public static final String AMOUNT = "amount";


    /**
     * The voucher entry key; SRCBILLENTRYID and SRCBILLENTRYIDS follow it.
     */
    public static final String VOUCHERENTRY = "voucherentry";
    public static final String SRCBILLENTRYID = "srcbillentryid";




    public static final String ACCOUNT = "account";
    public static final String SRCBILLENTRYIDS = "srcbillentryids";

    public static final String APPNUM = "appnum";
    /**
     * These keys sit among the bill keys; MATERIAL and COSTOBJECT share their values with
     * same-named keys in other constant classes of this package.
     */
    public static final String PRODUCTGROUP = "productgroup";
    public static final String ALLOCMOLD="allocmold";
    public static final String MATERIAL="material";
    public static final String AUXPTY="auxpty";
    public static final String COSTOBJECT="costobject";
    public static final String SOURCETYPE="sourcetype";

    //账簿、组织、核算主体、财务核算成本标识
    public static final String GRPORG="grporg";
    /**
     * The value is spelled exactly as the constant name shows; string keys match by exact text.
     */
    public static final String GRPCOSTACCCOUNT="grpcostacccount";
    public static final String CROPCOSTACCOUNT="cropcostaccount";


    //利润中心
    public static final String PROFITCENTER="profitcenter";

}
