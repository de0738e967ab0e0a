/*
 * Stores field lists for reading costing records, each as one comma-separated string. A dotted
 * name reaches a field through an entry, as in entryentity.element, or through a linked record, as
 * in costtype.currency. A name followed by a space and a second word exposes the column under that
 * second word. For example, "entryentity.entrymaterial material" yields a column called material.
 * Lists split over several literals are joined with +, so each piece except the last must end with
 * a comma, or two names fuse into one.
 */
package kd.macc.cad.common.constants;

/**
 * 标准成本相关字段常用字段
 */
public class CadEntityFields {

    /**
     * BOMSETTING names only top-level fields of a BOM setting record, with no entry paths. It
     * covers cost type, material keys such as bomversion, keycol and keycolid, status and audit
     * fields, and the yield and loss flags.
     */
    public static final String BOMSETTING = "costtype,number,remark,material,bomversion,auxprop,keycol,keycolid,project,tracknumber,configuredcode,lot,bomtype,bom,status,enable,creator,createtime,modifier,modifytime,audit,auditdate,bizctrl,chargedefsubelement,chargestdrate,isbomversion,isauxprop,consideryieldrate,considersubmaterialloss,considervalidperiod,lossrateformula,isdowncalc";


    /**
     * ROUTERSETTING adds fields of the materialentry entry, including seq, to the top-level
     * routing fields, so material keys come from each entry line rather than from the header.
     */
    public static final String ROUTERSETTING = "costtype,number,remark,router,version,routertype,matgroup,considerpreparetime,status,enable,creator,createtime,modifier,modifytime,audit,auditdate,materialentry.material,materialentry.auxpty,materialentry.configuredcode,materialentry.tracknumber,materialentry.project,materialentry.lot,materialentry.bizctrl,materialentry.seq,materialentry.keycol,materialentry.keycolid";


    /**
     * RESOURCERATE is built from two literals. The first ends in "creator," and that trailing
     * comma keeps creator and createtime apart. Its entry fields are the attached element,
     * subelement, quantity and amount.
     */
    public static final String RESOURCERATE = "costtype,billno,currency,remark,datasrc,workcenter,resource,pricerule,workhourunit,element,subelement,preworkhourprice,realworkhourprice,creator," +
            "createtime,modifier,modifytime,auditor,auditdate,billstatus,calcbasis,qty,amount,resourceunit,entryentity.attaelement,entryentity.attasubelement,entryentity.seq,entryentity.attaqty,entryentity.attaamt";
    /**
     * RESOURCEOUT reads two entries: entryentity for attached elements, and ressupentry for
     * supplier, quota ratio and unit price. It then lists further top-level fields, manuorg
     * through workstation, after the entry fields, so the order inside the string does not put
     * header fields first.
     */
    public static final String RESOURCEOUT = "costtype,billno,currency,datasrc,material,auxpty,resource,element,subelement,pricerule,calcbasis,resourceunit,qty,amount,creator," +
            "createtime,modifier,modifytime,auditor,auditdate,billstatus,entryentity.attaelement,entryentity.attasubelement,entryentity.attaqty,entryentity.attaamt,ressupentry.supplier,ressupentry.quotaratio,ressupentry.unitprice,manuorg,srcroute,route,pdmrouteid,processseq,operationno,operation,operationdesc,workstation";
    /**
     * OUTSOURCEPRICE reads element, subelement and price on the header. Its entry carries
     * extelement, extsubelement and amount, names that differ from the attaelement fields of the
     * resource lists.
     */
    public static final String OUTSOURCEPRICE = "costtype,billno,currency,remark,material,matversion,auxpty,keycol,keycolid,project,tracknumber,configuredcode,lot,wbs,bat,element,subelement,pricerule,price,creator,createtime,modifier," +
            "modifytime,auditor,auditdate,billstatus,entryentity.extelement,entryentity.extsubelement,entryentity.amount";
    /**
     * PURPRICES, unlike OUTSOURCEPRICE, holds element and subelement only on entry lines, each
     * with its price, rate and seq, while the header keeps amount and billstatus.
     */
    public static final String PURPRICES = "costtype,billno,currency,remark,material,matversion,auxpty,keycol,keycolid,project,tracknumber,configuredcode,lot,wbs,pricerule,amount,creator,createtime,modifier,modifytime,auditor," +
            "auditdate,entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate,entryentity.seq,billstatus";


    //成本试算相关
    public static final String CALCSIMULATIONRESULT = "calcdate,costtype,costtype.currency," +
            "level,keycol,keycolid,ismaindata,material,auxproperty,matvers,project,tracknumber,configuredcode,lot," +
            "keycolid.wbs wbs,bom,processroute,treepath,isleaf,rootnode,entryentity.calcbasis," +
            "entryentity.resource,entryentity.element," +
            "entryentity.subelement,entryentity.qty,entryentity.price,entryentity.stdprice," +
            "entryentity.subkeycol,entryentity.submaterial,entryentity.submatvers," +
            "entryentity.subauxproperty,entryentity.subproject,entryentity.subtracknumber," +
            "entryentity.subconfiguredcode,entryentity.sublot,entryentity.datatype";

    /**
     * CALCSIMULATIONRESULTGROUP keeps the material key columns plus entry element and subelement,
     * without level, tree position, quantities or prices. It reads wbs directly, while
     * CALCSIMULATIONRESULT takes it from keycolid.wbs.
     */
    public static final String CALCSIMULATIONRESULTGROUP = "calcdate,costtype,costtype.currency," +
            "keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,configuredcode,lot,wbs,bom," +
            "entryentity.element,entryentity.subelement";

    //成本试算批次跟踪结果
    public static final String TRACKSTDCALCRESULT = "calcdate,costtype,costtype.currency," +
            "entryentity.entrykeycol keycol,entryentity.entrykeycolid keycolid,entryentity.entryismaindata ismaindata,"
            + "entryentity.entrymaterial material,entryentity.entryauxproperty auxproperty,entryentity.entrymatvers matvers,"
            + "entryentity.entryproject project,entryentity.entrytracknumber tracknumber,entryentity.entryconfiguredcode configuredcode,"
            + "entryentity.entrylot lot,entryentity.entrykeycolid.wbs wbs,entryentity.entrybomid bom,entryentity.entryprocessrouteid processroute,"
            + "entryentity.entrytreepath treepath,entryentity.entryisleaf isleaf,entryentity.entryrootnode rootnode,"
            + "entryentity.subentryentity.calcbasis,entryentity.subentryentity.resource,"
            + "entryentity.subentryentity.element entryentity.element,entryentity.subentryentity.subelement entryentity.subelement,entryentity.subentryentity.qty,entryentity.subentryentity.price,entryentity.subentryentity.stdprice,"
            +"entryentity.subentryentity.subkeycol,entryentity.subentryentity.submaterial,entryentity.subentryentity.submatvers,"
            +"entryentity.subentryentity.subauxproperty,entryentity.subentryentity.subproject,entryentity.subentryentity.subtracknumber,"
            +"entryentity.subentryentity.subconfiguredcode,entryentity.subentryentity.sublot,entryentity.subentryentity.datatype";

    /**
     * TRACKSTDCALCRESULTFORUPDATE renames every tracking column to the name CALCSIMULATIONRESULT
     * uses, so both lists yield columns with the same names. For example,
     * entryentity.subentryentity.qty comes back as entryentity.qty. "0 level" fills level with the
     * constant 0, since no tracking field is read for it. TRACKSTDCALCRESULTFORUPDATE2 is the same
     * list without that level column.
     */
    public static final String TRACKSTDCALCRESULTFORUPDATE = "calcdate,costtype,costtype.currency,0 level,"
            +"entryentity.entrykeycol keycol,entryentity.entrykeycolid keycolid,entryentity.entryismaindata ismaindata,"
            +"entryentity.entrymaterial material,entryentity.entryauxproperty auxproperty,entryentity.entrymatvers matvers,"
            +"entryentity.entryproject project,entryentity.entrytracknumber tracknumber,entryentity.entryconfiguredcode configuredcode,"
            +"entryentity.entrylot lot,entryentity.entrykeycolid.wbs wbs,entryentity.entrybomid bom,"
            +"entryentity.entryprocessrouteid processroute,"
            +"entryentity.entrytreepath treepath,entryentity.entryisleaf isleaf,entryentity.entryrootnode rootnode,"
            +"entryentity.subentryentity.calcbasis entryentity.calcbasis,"
            +"entryentity.subentryentity.resource entryentity.resource,"
            +"entryentity.subentryentity.element entryentity.element,entryentity.subentryentity.subelement entryentity.subelement,entryentity.subentryentity.qty entryentity.qty,"
            +"entryentity.subentryentity.price entryentity.price,entryentity.subentryentity.stdprice entryentity.stdprice,"
            +"entryentity.subentryentity.subkeycol entryentity.subkeycol,entryentity.subentryentity.submaterial entryentity.submaterial,"
            +"entryentity.subentryentity.submatvers entryentity.submatvers,"
            +"entryentity.subentryentity.subauxproperty entryentity.subauxproperty,"
            +"entryentity.subentryentity.subproject entryentity.subproject,"
            +"entryentity.subentryentity.subtracknumber entryentity.subtracknumber,"
            +"entryentity.subentryentity.subconfiguredcode entryentity.subconfiguredcode,"
            +"entryentity.subentryentity.sublot entryentity.sublot,"
            +"entryentity.subentryentity.datatype entryentity.datatype";



    /**修改字段名的方式，不考虑选字段的写法*/
    public static final String TRACKSTDCALCRESULTFORUPDATE2 = "calcdate,costtype,costtype.currency," +
            "entryentity.entrykeycol keycol,entryentity.entrykeycolid keycolid,entryentity.entryismaindata ismaindata,"
            + "entryentity.entrymaterial material,entryentity.entryauxproperty auxproperty,entryentity.entrymatvers matvers,"
            + "entryentity.entryproject project,entryentity.entrytracknumber tracknumber,entryentity.entryconfiguredcode configuredcode,"
            + "entryentity.entrylot lot,entryentity.entrykeycolid.wbs wbs,entryentity.entrybomid bom,entryentity.entryprocessrouteid processroute,"
            + "entryentity.entrytreepath treepath,entryentity.entryisleaf isleaf,entryentity.entryrootnode rootnode,"
            + "entryentity.subentryentity.calcbasis entryentity.calcbasis,"
            + "entryentity.subentryentity.resource entryentity.resource,"
            + "entryentity.subentryentity.element entryentity.element,entryentity.subentryentity.subelement entryentity.subelement,entryentity.subentryentity.qty entryentity.qty,entryentity.subentryentity.price entryentity.price,entryentity.subentryentity.stdprice entryentity.stdprice,"
            +"entryentity.subentryentity.subkeycol entryentity.subkeycol,entryentity.subentryentity.submaterial entryentity.submaterial,entryentity.subentryentity.submatvers entryentity.submatvers,"
            +"entryentity.subentryentity.subauxproperty entryentity.subauxproperty,entryentity.subentryentity.subproject entryentity.subproject,entryentity.subentryentity.subtracknumber entryentity.subtracknumber,"
            +"entryentity.subentryentity.subconfiguredcode entryentity.subconfiguredcode,entryentity.subentryentity.sublot entryentity.sublot,"
            +"entryentity.subentryentity.datatype entryentity.datatype";

    /**
     * TRACKSTDCALCRESULTGROUP is CALCSIMULATIONRESULTGROUP with processroute added after bom.
     */
    public static final String TRACKSTDCALCRESULTGROUP = "calcdate,costtype,costtype.currency," +
            "keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,configuredcode,lot,wbs,bom,processroute," +
            "entryentity.element,entryentity.subelement";


    /**
     * COSTTYPE lists cost type fields, including currency and elementtype. It is the only list
     * here that names id on its own, alongside masterid.
     */
    public static final String COSTTYPE ="id,number,name,status,enable,createtime,masterid,ctrlstrategy,type,isupdate,issystem,currency,elementtype";

    //获取bom缓存需要的字段
    public static final String CALCSIMULATION = "material,auxproperty,matvers,bom," +
            "keycolid,entryentity.datatype,entryentity.calcbasis,entryentity.resource,entryentity.element," +
            "entryentity.subelement,entryentity.submaterial," +
            "entryentity.qty,entryentity.stdprice,entryentity.subkeycolid";

    /**
     * CALCTRACK differs from CALCSIMULATION in three ways: it reads bomid rather than bom, it
     * takes entry-level keycolid and level from entryentity, and it reads the detail fields from
     * subentryentity without the entryentity prefix that the TRACKSTDCALCRESULT lists use.
     */
    public static final String CALCTRACK =  "material,auxproperty,matvers,bomid," +
            "keycolid,entryentity.entrykeycolid,entryentity.entrylevel,subentryentity.datatype,subentryentity.calcbasis,subentryentity.resource,subentryentity.element," +
            "subentryentity.subelement,subentryentity.submaterial," +
            "subentryentity.qty,subentryentity.stdprice,subentryentity.subkeycolid";

    /**
     * CALCEFFECTIVE has exactly the same content as CALCSIMULATION, but the two are separate
     * constants, so editing one leaves the other unchanged.
     */
    public static final String CALCEFFECTIVE = "material,auxproperty,matvers,bom," +
            "keycolid,entryentity.datatype,entryentity.calcbasis,entryentity.resource,entryentity.element," +
            "entryentity.subelement,entryentity.submaterial," +
            "entryentity.qty,entryentity.stdprice,entryentity.subkeycolid";





    //获取所有采购价格表缓存需要的字段
    public static final String CALCPURPRICE = "material,auxpty,matversion,keycolid,entryentity.element,entryentity.subelement,entryentity.price";

    //获取外部采购价格表缓存需要的字段
    public static final String CALCOUTPRICE = "material,auxpty,matversion,element,subelement,price,keycolid,entryentity.extsubelement,entryentity.amount";

    //物料成本信息-后实际需要的字段
    public static final String MATCOSTINFO = "currency,material,lot,wbs,configuredcode,tracknumber,project,matversion,auxpty,keycol,keycolid,"
            +"status,enable,bomtype,bom,processroute,processversion,"
            + "consideryieldrate,considersubmaterialloss,considerpreparetime,considervalidperiod,iscalccurlevel,"
            + "entryentity.element,entryentity.subelement,entryentity.standardcost,entryentity.stepamt";

}
