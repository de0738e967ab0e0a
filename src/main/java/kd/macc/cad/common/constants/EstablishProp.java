/*
 * Holds string keys for fields of a cost-definition form and of a cost-update page, plus two int
 * sizes, all as public static finals with no methods or state, so every caller reads the same
 * values. A key ending in ".id" is the dotted path to the id of the object named by the key before
 * it; for example MATERIAL_ID is MATERIAL followed by ".id". A key starting with "entryentity."
 * points into the entry named by ENTRYENTITY.
 */
package kd.macc.cad.common.constants;

/* 成本定义项的字段标识符 */
public class EstablishProp {

	/**
	 * These three values use camel case, unlike the lowercase field keys below; keys are matched
	 * by exact text, so keep the case as written.
	 */
	public static final String COSTUPDATEPRIMARYKEY = "costUpdatePrimaryKey";
	public static final String QUICKUPDATEFLAG = "quickUpdateFlag";
	public static final String ISPURMAT = "isPurMat";
	public static final String UPDATEBILLNO = "updatebillno";
	public static final String UPDATEBILLID = "updatebillid";// 更新单记id
	public static final String UPDATESTATUS = "updatestatus";
	public static final String TARGETCOSTTYPE = "targetcosttype";
	/**
	 * The value is TARGETCOSTTYPE plus ".id"; the same pairing holds for srccosttype, calcrecord,
	 * material, project, wbs, tracknumber, configuredcode, keycolid, matversion, element and
	 * subelement, so rename both halves together.
	 */
	public static final String TARGETCOSTTYPE_ID = "targetcosttype.id";
	public static final String ATTACHTARGETCOSTTYPE = "attachtargetcosttype";
	public static final String SRCCOSTTYPE = "srccosttype";
	public static final String SRCCOSTTYPE_ID = "srccosttype.id";
	public static final String CALCRECORD = "calcrecord";
	public static final String CALCRECORD_ID="calcrecord.id";
	public static final String EXPDATE = "expdate";
	public static final String MATERIAL = "material";// 物料
	public static final String MATERIAL_ID = "material.id";
	public static final String MATGRP_ID = "matgrp.id";
	public static final String AUXPROP_ID = "auxprop.id";
	public static final String PROJECT="project";
	public static final String PROJECT_ID="project.id";
	public static final String WBS="wbs";
	public static final String WBS_ID="wbs.id";
	public static final String TRACKNUMBER = "tracknumber";
	public static final String TRACKNUMBER_ID = "tracknumber.id";
	public static final String CONFIGUREDCODE = "configuredcode";
	public static final String CONFIGUREDCODE_ID = "configuredcode.id";
	public static final String LOT = "lot";
	public static final String KEYCOLID = "keycolid";
	public static final String KEYCOLID_ID = "keycolid.id";
	/**
	 * Prefixed with the ENTRYENTITY key, so this pair and SUBMATERIAL_ID address fields on each
	 * detail entry row rather than on the header.
	 */
	public static final String SUBKEYCOLID = "entryentity.subkeycolid";
	public static final String SUBKEYCOLID_ID = "entryentity.subkeycolid.id";
	// 子件物料
	public static final String SUBMATERIAL_ID="entryentity.submaterial.id";
	public static final String COSTTYPE = "costtype";
	public static final String MATVERSION="matversion";
	public static final String MATVERSION_ID="matversion.id";
	public static final String AUXPROP = "auxprop";
	public static final String ELEMENT = "element";
	public static final String ELEMENT_ID="element.id";
	public static final String SUBELEMENT = "subelement";
	public static final String SUBELEMENT_ID="subelement.id";
	public static final String NEWPRICE = "newprice";
	public static final String OLDPRICE = "oldprice";
	public static final String ENTRYENTITY = "entryentity";// 明细分录
	public static final String BILLNO = "billno";
	public static final String ISCALCCURLEVEL="iscalccurlevel";
	/* 成本更新界面的字段标识符 */
	public static final String COSTUPDATEENTRY = "costupdateentry";
	public static final String COSTUPDATE_TIP = "costupdatetip";
	public static final String TIP_B = "tip_succeful";// 成功条数的对应的字段
	public static final String TIP_X = "tip_fail";// 失败条数对应的对应的字段
	public static final String TASK_ID = "taskid";// 当前任务的id
	public static final String PROGRESS_BAR = "progressbarap";// 进度条的字段标识符
	// 进度的标识的缓存的key
	public static final String CACHEKEY_PROGRESS = "progress";
	/**
	 * Each CACHE_PROGRESS_n holds n as a decimal string, from "2" up to "100"; as strings they
	 * compare by text, so "5" sorts after "100" unless parsed to a number first.
	 */
	public static final String CACHE_PROGRESS_2 = "2";
	public static final String CACHE_PROGRESS_5 = "5";
	public static final String CACHE_PROGRESS_10 = "10";
	public static final String CACHE_PROGRESS_13 = "13";
	public static final String CACHE_PROGRESS_15 = "15";
	public static final String CACHE_PROGRESS_20 = "20";
	public static final String CACHE_PROGRESS_30 = "30";
	public static final String CACHE_PROGRESS_33 = "33";
	public static final String CACHE_PROGRESS_35 = "35";
	public static final String CACHE_PROGRESS_40 = "40";
	public static final String CACHE_PROGRESS_45 = "45";
	public static final String CACHE_PROGRESS_46 = "46";
	public static final String CACHE_PROGRESS_50 = "50";
	public static final String CACHE_PROGRESS_55 = "55";
	public static final String CACHE_PROGRESS_60 = "60";
	public static final String CACHE_PROGRESS_70 = "70";
	public static final String CACHE_PROGRESS_75 = "75";
	public static final String CACHE_PROGRESS_80 = "80";
	public static final String CACHE_PROGRESS_85 = "85";
	public static final String CACHE_PROGRESS_90 = "90";
	public static final String CACHE_PROGRESS_95 = "95";
	public static final String CACHE_PROGRESS_96 = "96";
	public static final String CACHE_PROGRESS_100 = "100";
	public static final String CACHEKEY_STARTPROPGRESS = "startprogress";// 进度是否变化的标识的的缓存的key
	public static final String PROGRESSPRE = "progresspre";
	public static final String PROGRESS= "progress";// 进度条的字段标识符
	/**
	 * Written as "final static", which Java treats the same as "static final"; the value is camel
	 * case like the keys at the top.
	 */
	public final static String PARAM_UPDATEBILLIDS = "updateBillIds";



    /* 批量插入的条数为1000条 */
    public static final int batSize = 1000;

	/**
	 * Has the same value as batSize but is a separate constant, so changing one leaves the other
	 * at 1000.
	 */
	public static final int DIF_PAGE_SIZE = 1000;

    
}
