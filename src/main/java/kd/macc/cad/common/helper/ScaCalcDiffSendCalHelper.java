/*
 * Turns completion-settlement difference bills into requests for the inventory accounting system,
 * and builds process offset difference bills from finished-production bills. In the send path,
 * finishDiffSendCal first checks the cost-account parameter through getCostparamReduct. It then
 * groups the bills by organization, cost account and period and hands each group to
 * sendDiffAmtToCal, which joins each bill to its inbound cost record and writes the returned
 * adjustment bill id and number back onto the bills. In the offset path, createFactOffsetDiff
 * resolves each bill's main cost object, its process route and its standard prices, and builds new
 * audited difference bills in memory. It also removes the bills it handled from the caller's list.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.enums.BillBaseEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 完工结算差异单对接存货核算调差公共方法类
 *
 */
public class ScaCalcDiffSendCalHelper {
	
	private static final Log logger = LogFactory.getLog(ScaCalcDiffSendCalHelper.class);
	
	
	/**
	 * 取成本核算参数里存货核算系统成本差异处理参数
	 * @param costaccountId 成本核算体系
	 * @return true 对接->按成本项目计算差异;false 不对接->按成本对象计算差异 
	 */
	public static boolean getCostparamReduct(Long costaccountId) {
		// Only the reductstrategy field is loaded. A missing parameter record or any value other
		// than ITEMIZED_REDUCT gives true, so sending to inventory accounting is the default.
		QFilter orgQF = new QFilter("costaccount", "=", costaccountId);
        DynamicObject sysparams = BusinessDataServiceHelper.loadSingle("cad_sysparam",
        		"reductstrategy", orgQF.toArray());
        String reductKey=sysparams!=null?sysparams.getString("reductstrategy"):"";
        if("ITEMIZED_REDUCT".equals(reductKey))
        	return false;
        
		return true;
	}

	/**
	 * 拼存货调差参数，发送核算并返回单据编号写回表单<br>
	 * entity用来区分完工结算差异单的单据类型，sca_finishdiffbill-分录级完工结算差异单，sca_finishdiffmain-集合级完工结算差异单
	 */
	public static void sendDiffAmtToCal(ProcessInCalcParam processCalcParam, List<Long> mainJoinCostobjectIds,
			List<DynamicObject> finishDiffDyns,
			Set<Long> sourcebillentryIds, String entity) {
		// Y marks a request raised during completion calculation and Z any other call; the code
		// goes into every row as createtype.
		String createType = processCalcParam.isFinishCalc() ? "Y" : "Z";
		//过滤条件
		QFilter filter = new QFilter("entry.bizbillentryid", "in", sourcebillentryIds);
        // The filter limits the match to the cost records of the same cost account, period,
        // booking-date range and organization whose entries point at one of the given source
        // entries.
        filter.and("costaccount", "=", processCalcParam.getCostaccountId());
        filter.and("period", "=", processCalcParam.getPeriodId());
        filter.and("bookdate", ">=", processCalcParam.getStartDate());
        filter.and("bookdate", "<=", processCalcParam.getEndDate());
        filter.and("calorg", "=", processCalcParam.getOrgId());
        // Only inbound records (calbilltype IN) are read, and records whose datatype is A are left
        // out.
        filter.and("calbilltype", "=", "IN");
        filter.and("datatype", "!=", 'A');
        String selectField = "id,billnumber billno,billtype,storageorgunit,biztype,"
        		+ "entry.id as entryid,entry.seq seq,entry.bizbillentryid as srcbillentryid,entry.project project,"
        		+ "entry.owner owner,entry.ownertype ownertype,entry.invstatus invstatus,entry.invtype invtype,"
        		+ "entry.location location,entry.warehouse warehouse,entry.baseunit baseunit,"
        		+ "entry.lot lot,entry.assist auxpty,entry.mversion mversion,entry.material.masterid material,"
        		+ "entry.configuredcode configuredcode,entry.tracknumber tracknumber,"
        		+ "adminorg,entry.ecostcenter ecostcenter,entry.noupdatecalfields noupdatecalfields";
        //取出库成本记录
        DataSet costRecordDs = QueryServiceHelper.queryDataSet("pc-getCalCostRecord", "cal_costrecord_subentity", selectField,
        		filter.toArray(),null);
        // The map is keyed by source bill entry id and holds the inventory-side fields one request
        // row needs. When several cost records share a source entry, each later row overwrites the
        // earlier values, so the last row read wins.
        Map<Long,Map<String,Object>> invParamMap = new HashMap<>(10);
 
        for (Row row : costRecordDs) {
        	 Map<String, Object> paramMap = invParamMap.computeIfAbsent(row.getLong("srcbillentryid"), t -> new HashMap<>(10));
        	 //分录级
        	 paramMap.put("configuredcode", row.get("configuredcode"));
             paramMap.put("tracknumber", row.get("tracknumber"));
             //行级
             paramMap.put("billtype", row.get("billtype"));
             paramMap.put("invtype", row.get("invtype"));
             paramMap.put("invstatus", row.get("invstatus"));
             paramMap.put("ownertype", row.get("ownertype"));
             paramMap.put("invbillnum", row.getString("billno"));
             paramMap.put("inventryseq", row.getString("seq"));
             paramMap.put("invbillid", row.get("id"));
             paramMap.put("invbillentryid", row.get("entryid"));
             paramMap.put("ecostcenter", row.getLong("ecostcenter"));
             paramMap.put("storageorgunit", row.get("storageorgunit"));
             paramMap.put("noupdatecalfields", row.getString("noupdatecalfields"));
             paramMap.put("warehouse", row.get("warehouse"));
             paramMap.put("location", row.get("location"));
             paramMap.put("owner", row.get("owner"));
             paramMap.put("lot", row.get("lot"));
             paramMap.put("baseunit", row.get("baseunit"));
	     }
        // Configured code, track number and lot of each main cost object serve as fallback values
        // for rows that have no matching cost record.
        QFilter cbfilter = new QFilter("id", "in", mainJoinCostobjectIds);
        DynamicObjectCollection cbDyns =  QueryServiceHelper.query("cad_costobject", "id,configuredcode,tracknumber,lot",
        		cbfilter.toArray(),null);
        Map<Long, DynamicObject> cbDynMap = new HashMap<>(10);
        for (DynamicObject dyn : cbDyns) {
        	cbDynMap.put(dyn.getLong("id"), dyn);
        }
        
        // A HashSet compares maps by content, so two difference entries that produce identical
        // parameter maps are sent only once.
        Set<Map<String,Object>> params = new HashSet<>(16);
        for (DynamicObject dyn : finishDiffDyns) {
        	DynamicObjectCollection entryEntity = dyn.getDynamicObjectCollection("entryentity");
        	for (DynamicObject subDyn : entryEntity) {
        		params.add(createDiffRowParam(dyn, subDyn, createType, processCalcParam.getEndDate(),
        				invParamMap, cbDynMap,entity));
		    }
		}
        if(!params.isEmpty()) {
			CalBillPushHelper.updateParamsUnit(params);
        	// The service returns a map keyed by the string id of each difference bill, holding
        	// the id and billno of the adjustment bill it created.
        	Map<String,Map<String,Object>> result = (Map<String,Map<String,Object>>)DispatchServiceHelper.invokeBizService("fi", "cal", "CalStandardCostDiffBillService", "buildDiffBill",
        	        new Object[]{params});
        	
        	// A null result means nothing was created for the whole group; the exception stops the
        	// caller's flow.
        	if(result==null) {
        		logger.error("完工结算差异单生成标准成本差异单失败。{}", result);
                throw new KDBizException(ResManager.loadKDString("完工结算差异单生成标准成本差异单失败。", "ScaCalcDiffSendCalHelper_0",
                		"macc-cad-common", new Object[0]));
        	}else {
        		logger.info("对接存货系统，返回结果："+ SerializationUtils.toJsonString(result));
        		// Bills missing from the result are only counted and logged. They keep no
        		// adjustment reference and nothing is thrown for them.
        		Set<DynamicObject> failFinishDiffs= new HashSet<>();
                for (DynamicObject finishDiffBill : finishDiffDyns) {
        			String sourcebill =  finishDiffBill.getString("id") ;
        			// The lookup uses getString("id") because the service keys its result by
        			// string id; a Long key would never match.
        			Map<String, Object> adjustInfo = result.get(sourcebill);
        			if(adjustInfo==null) {
        				failFinishDiffs.add(finishDiffBill);
        			}else {
        				// Entry-level bills carry the adjustment reference on every entry row and
        				// collection-level bills carry it on the header. The bills are only
        				// changed in memory; saving is left to the caller.
        				if("sca_finishdiffbill".equals(entity)) { //分录级完工结算差异单
        					DynamicObjectCollection entryentity = finishDiffBill.getDynamicObjectCollection("entryentity");
        					for (DynamicObject entry : entryentity) {
        						entry.set("adjustbill", adjustInfo.get("id"));
        						entry.set("adjustnum", adjustInfo.get("billno"));
        					}
        				}else {// 集合级完工结算差异单
		    				finishDiffBill.set("adjustbill", adjustInfo.get("id"));
		    				finishDiffBill.set("adjustnum", adjustInfo.get("billno"));
        				}
        			}
				}
                // For example, when 5 bills are sent and 2 come back without an id, the warning
                // reports 2 bills of the given entity.
                if(!failFinishDiffs.isEmpty()) {
                	logger.warn(String.format("对接存货核算系统结束，%s张%s差异单，没有收到返回的成本调整单内码", failFinishDiffs.size(), entity));
                }
        	}   		
        }
        
	}

	/**
	 * Maps the difference-type codes 1 to 5 to the name of the parameter field that carries the
	 * amount. Any other code yields an empty field name.
	 */
	private static String getDiffType(String type) {
		String diffType ="";
		switch (type) {
		case "1":
			diffType="ddiff_p";
			break;
		case "2":
			diffType="ddiff_q";
			break;
		case "3":
			diffType="ddiff_s";
			break;
		case "4":
			diffType="ddiff_r";
			break;
		case "5":
			diffType="ddiff_x";
			break;
		default:
			break;
		}
		return diffType;
	}
	
	/**
	 * Accepts either a raw Long id or a loaded DynamicObject, since a reference field can hold
	 * either. Null and any other type give 0L, which later checks treat as no value.
	 */
	private static Long getDynamicId(Object dyn) {
		if(dyn instanceof Long) {
			return (Long)dyn;
		}else if(dyn instanceof DynamicObject) {
			return ((DynamicObject)dyn).getLong("id");
		}
		return 0L;
	}
	
	/**
	 * Builds one inventory-adjustment request row for one difference entry. Fixed defaults are
	 * written first, and the values of the matched inbound cost record are written afterwards so
	 * that they override them. Cost-object values are used only when no cost record matched.
	 */
	private static Map<String, Object> createDiffRowParam(DynamicObject finishDiffBill, DynamicObject entry,
			String createType, Date enddate, Map<Long, Map<String, Object>> invParamMap,
			Map<Long, DynamicObject> cbDynMap, String entity) {
		// factentryid links the difference bill to the source entry that was used as the key of
		// invParamMap in sendDiffAmtToCal.
		Long factentryid = finishDiffBill.getLong("factentryid");
		Map<String, Object> infoMap = invParamMap.get(factentryid);
		long costObjectId = getDynamicId(finishDiffBill.get("costobject"));//主成本对象id
		DynamicObject costobject = cbDynMap.get(costObjectId);
		// Entry-level bills store the difference type on each row; collection-level bills store
		// one type on the header for all rows.
		String difftype = "";
		if("sca_finishdiffbill".equals(entity)) { // 分录级完工结算差异单
			difftype = entry.getString("difftype");
		}else {
			difftype = finishDiffBill.getString("difftype");
		}
		String difftypeField = getDiffType(difftype);
		Map<String, Object> param =  new HashMap<>(16);
		//不管什么情况都需要要传
		param.put("calorg", getDynamicId(finishDiffBill.get("org")));
		param.put("costaccount", getDynamicId(finishDiffBill.get("costaccount")));
		param.put("biztype", "A");
		param.put("cstype",  "bd_supplier"); //写死供应商
		// The same amount is sent twice: once under the difference-type field from getDiffType and
		// once as the total adjustment amount.
		param.put(difftypeField, entry.getBigDecimal("amount"));
		param.put("adjustamt", entry.getBigDecimal("amount"));
		param.put("billsrctype", "D");
		param.put("bizdate", enddate);
		param.put("bookdate", enddate);	
		param.put("currency", getDynamicId(finishDiffBill.get("currency")));
		param.put("material",getDynamicId(finishDiffBill.get("material")));
		param.put("mversion",0L);//集合级传
		// Configured code, track number and lot come from the cost object first; a matched cost
		// record replaces them below.
		if(costobject!=null) {
			param.put("configuredcode",costobject.get("configuredcode"));
			param.put("tracknumber",costobject.get("tracknumber"));
			param.put("lot",costobject.get("lot"));//集合级传
			
		}
		param.put("assist",getDynamicId(finishDiffBill.get("auxpty")));//分录级没有
		// Only entry-level bills send their own unit here; for both entity types a matched cost
		// record overrides it.
		if("sca_finishdiffbill".equals(entity)) { // 分录级完工结算差异单
			param.put("baseunit",getDynamicId(finishDiffBill.get("unit")));//集合级传
		}
		
		param.put("ownertype","bos_org");
		param.put("invtype",688884005529250816L);
		param.put("invstatus",691928582720825344L);
		param.put("owner",getDynamicId(finishDiffBill.get("org")));
		param.put("createtype",createType);
		param.put("costelement",getDynamicId(entry.get("element")));
		param.put("costsubelement",getDynamicId(entry.get("subelement")));
		param.put("srcbillnum", finishDiffBill.getString("billno"));
		param.put("srcentryseq",entry.getLong("seq"));
		param.put("srcbillid",finishDiffBill.getLong("id"));
		param.put("srcbillentryid",entry.getLong("id"));
		
		param.put("srcbizentityobject",entity);
		param.put("ecostcenter", getDynamicId(finishDiffBill.get("costcenter")));
        
        param.put("srcsys","B");
        param.put("isupdatecost",true);
        // With a matched inbound record the request points at that record's bill and entry and
        // uses its warehouse, owner, lot and inventory type and status. The fixed inventory type
        // and status set above hold only when no record matched.
        if(infoMap!=null) {
	        param.put("baseunit",infoMap.get("baseunit"));
	        param.put("billtype",infoMap.get("billtype"));//集合级传
	        param.put("invtype",infoMap.get("invtype"));
	        param.put("invstatus",infoMap.get("invstatus"));
			param.put("assist",getDynamicId(finishDiffBill.get("auxpty")));//集合级传
	        param.put("invbillnum",infoMap.get("invbillnum"));
	        param.put("inventryseq",infoMap.get("inventryseq"));
	        param.put("invbillid",infoMap.get("invbillid"));
	        param.put("invbillentryid",infoMap.get("invbillentryid"));
	        
	        param.put("ecostcenter", infoMap.get("ecostcenter"));
	        param.put("storageorgunit",infoMap.get("storageorgunit"));//集合级传
	        param.put("noupdatecalfields",infoMap.get("noupdatecalfields"));
	        param.put("invbizentityobject","cal_costrecord_subentity");
	        param.put("warehouse", infoMap.get("warehouse"));
	        param.put("location", infoMap.get("location"));
	        param.put("owner", infoMap.get("owner"));
	        param.put("lot", infoMap.get("lot"));//分录级传
	        param.put("configuredcode",infoMap.get("configuredcode"));
	        param.put("tracknumber",infoMap.get("tracknumber"));
        }else {
        	// Without a matched inbound record the row is still sent, but isupdatecost false tells
        	// the service not to update cost.
        	param.put("isupdatecost",false);
        }
		return param;
	}
	
	
	/**
	 * Returns new, unsaved offset difference bills, one for each input bill that has process
	 * costing and a standard price for the processes after its own. Each handled input bill is
	 * appended to factHasDiffDyns and removed from factnedBills, and each skip reason is added to
	 * tipMsgs.
	 */
	public static List<DynamicObject> createFactOffsetDiff(Long costAccountId, List<DynamicObject> factnedBills,
			List<DynamicObject> factHasDiffDyns, List<String> tipMsgs) {
        // An empty input returns at once and does no queries.
        if(factnedBills.isEmpty()) {
        	return new ArrayList<>(1);
        }
		//分录成本对象（主成本或联产品子成本）,待重判
		Set<Long> costobjectIds = new HashSet<>(10);
		//分录物料成本信息id,待重判
        Set<Long> costmatinfoIds = new HashSet<>(10);
        // The first pass only gathers ids so that cost objects and standard prices can be loaded
        // with one query each; bills without a cost object or a material cost info id are skipped
        // here and again in the second pass.
        for (DynamicObject factnedbill : factnedBills) {
        	Long[] infoId = getFactCostInfoIds(factnedbill, costAccountId);
        	if(CadEmptyUtils.isEmpty(infoId[0])|| CadEmptyUtils.isEmpty(infoId[1])) {
        		continue;
        	}
        	costobjectIds.add(infoId[0]);//成本对象id
        	costmatinfoIds.add(infoId[1]);//物料成本信息id
		}
        // Cost objects whose producttype is B are left out. Their bills then resolve to no main
        // cost object and receive the process-costing tip in the second pass.
        QFilter filter = new QFilter("id", "in", costobjectIds);
		filter.and("producttype", "!=", "B");//成本对象：增加 主产品过滤
        //联产品成本累计过滤
        List<Long> mainCostobjectIds = new ArrayList<>(10);
        Map<Long, Long> mainCostIdMap = new HashMap<>(10);
        DataSet costobjectDs = QueryServiceHelper.queryDataSet("fact-costobject", "cad_costobject","id,mainproobj",
        		filter.toArray(), null);
        // A cost object with no main product object is its own main cost object. Otherwise its
        // main object is used, and the child-to-main mapping is kept for the second pass.
        for (Row row : costobjectDs) {
        	Long mainproobj = row.getLong("mainproobj");
        	if(CadEmptyUtils.isEmpty(mainproobj)) {
        		mainCostobjectIds.add(row.getLong("id"));
        	}else {
        		mainCostobjectIds.add(mainproobj);
        		mainCostIdMap.put(row.getLong("id"), mainproobj);
        	}
        }
        //成本对象与工序信息
        Map<Long,List<ProcessStructInfo>> processInfoMap = ProcessCostHelper.getProcessInfoMap(mainCostobjectIds);
        
        //物料成本信息=>工序=>要素=>标准价格
        Map<Long, Map<Long, Map<Long, Object[]>>> matCostInfoMap = getMatCostInfoMap(costmatinfoIds);
        
        // Period ids and currency precisions are cached across all bills of this call so that each
        // month and each currency is looked up once.
        Map<String, Long> datePeriodMap = new HashMap<>();
        List<DynamicObject> factDiffDyns = new ArrayList<>(10);
        Map<Long,Integer> currencyPriceciseMap = new HashMap<>(10);
        
        for (DynamicObject factnedbill : factnedBills) {
        	Long[] infoId = getFactCostInfoIds(factnedbill, costAccountId); 
        	if(CadEmptyUtils.isEmpty(infoId[0])|| CadEmptyUtils.isEmpty(infoId[1])) {
        		continue;// 找不到成本对象、物料信息,不生成工序抵消差异，只处理开启工序成本的主成本
        	}
        	// An id not in mainCostobjectIds is a joint-product child and is replaced by its main
        	// object; an id with no mapping becomes null and is caught by the next check.
        	Long mainCostobjectId = infoId[0];
        	if(!mainCostobjectIds.contains(mainCostobjectId)) {
        		mainCostobjectId = mainCostIdMap.get(mainCostobjectId);
        	}
        	// Without process data for the main cost object no offset difference can be built, so
        	// the bill only gets a tip message.
        	if(CadEmptyUtils.isEmpty(mainCostobjectId) || !processInfoMap.containsKey(mainCostobjectId))	{
        		tipMsgs.add(String.format(ResManager.loadKDString("单据编号“%s”对应的成本核算对象未开启工序成本，不产生工序抵消差异。",
        				"ScaCalcDiffSendCalHelper_1", "macc-cad-common", new Object[0]), factnedbill.getString("billno")));
        		logger.info(tipMsgs.get(tipMsgs.size()-1));
        		continue;// 未开启工序成本,不生成工序抵消差异
        	}	
        	// A material cost info id with no effective standard-cost rows is reported as manually
        	// specified standard cost.
        	if(!matCostInfoMap.containsKey(infoId[1])) {
        		tipMsgs.add(String.format(ResManager.loadKDString("单据编号“%s”对应的物料为手工指定标准成本，不产生工序抵消差异。",
        				"ScaCalcDiffSendCalHelper_2", "macc-cad-common", new Object[0]), factnedbill.getString("billno")));
        		logger.info(tipMsgs.get(tipMsgs.size()-1));
        		continue;
        	}
	        Map<Long, Map<Long, Object[]>> costInfoMap = matCostInfoMap.get(infoId[1]);
	        // The process entry field can hold either the raw id or the loaded object, so both
	        // forms are read. Any other value leaves 0.
	        Object o = factnedbill.get("processentryid");
	        Long processentryId = 0L;
	        if (o instanceof Long) {
	        	processentryId = factnedbill.getLong("processentryid");
	        } else if (o instanceof DynamicObject) {
	        	processentryId = factnedbill.getLong("processentryid.id");
	        }
	        Long costcenterId = factnedbill.getLong("costcenter.id");
	        List<ProcessStructInfo> processInfoList = processInfoMap.get(mainCostobjectId);
	        // A bill whose cost center and process entry match no process of the route gets no
	        // difference and no message.
	        ProcessStructInfo processInfo = ProcessCostHelper.matchProcessInfo(costcenterId,processentryId,
	        		processInfoList,false);
	        if(processInfo==null) {
	        	continue;
	        }
	        // The loop adds up the standard prices of every process that comes after the matched
	        // one in list order. The matched process itself is excluded, because isFind is set
	        // only after the check. For example, with processes P1, P2 and P3 and a match on P2,
	        // only P3's prices are summed; a match on P3 gives an empty map and the bill is
	        // skipped.
	        boolean isFind = false;
	        Map<Long, Object[]> stdPriceInfos = new HashMap<>(10);
	        for (ProcessStructInfo baseInfo : processInfoList) {
		        if(isFind && !CadEmptyUtils.isEmpty(baseInfo.getProcessrouteid()) 
		        		&& costInfoMap.containsKey(baseInfo.getProcessrouteid())) {
		        	Map<Long, Object[]> eleCostInfoMap = costInfoMap.get(baseInfo.getProcessrouteid());
		        	for(Map.Entry<Long, Object[]> entry : eleCostInfoMap.entrySet()) {
		        		// The first value for a subelement is copied into a new array, so adding
		        		// later prices never changes the arrays held in matCostInfoMap, which all
		        		// bills share.
		        		Object[] valArr = stdPriceInfos.get(entry.getKey());
		        		if(valArr != null) {
		        			valArr[1] = ((BigDecimal)valArr[1]).add(((BigDecimal)entry.getValue()[1]));
		        		}else {
		        			stdPriceInfos.put(entry.getKey(), new Object[] {entry.getValue()[0],entry.getValue()[1]});
		        		}
		        	}
		        }
		        // The check uses reference equality, so it relies on matchProcessInfo returning an
		        // instance taken from processInfoList.
		        if(processInfo == baseInfo) {
		        	isFind =true;;
		        }
	        }
	        // An empty map also covers materials whose cost rows all lacked a process route,
	        // because getMatCostInfoMap still adds an empty entry for them.
	        if(stdPriceInfos.isEmpty()) {
	        	continue;
	        }
	        // The new bill takes the entry's own cost object and not the resolved main one, with
	        // the currency taken from the matching cost row.
	        factDiffDyns.add(genFinishDiffDyns(factnedbill,processInfo,infoId[2],infoId[0],stdPriceInfos,datePeriodMap,currencyPriceciseMap));
	        factHasDiffDyns.add(factnedbill);
		}
        
        // When nothing was built, the method returns before factnedBills is changed. Otherwise
        // every bill that received a difference is removed from the caller's list before numbering
        // starts.
        if(factDiffDyns.isEmpty()) {
        	return new ArrayList<>(1);
        }
        // 剔除不用生成差异的生产订单完工入库单
        factnedBills.removeAll(factHasDiffDyns);
        //批量生成差异单的单据编号
        String[] billNos = CodeRuleServiceHelper.getBatchNumber("sca_finishdiffbill", factDiffDyns.get(0), "", factDiffDyns.size());
        int i = 0;
        for (DynamicObject dyn : factDiffDyns) {
        	DynamicObjectCollection entryEntity = dyn.getDynamicObjectCollection("entryentity");
        	BigDecimal totalAmt = BigDecimal.ZERO;
        	String billno = null ;
        	// If the code rule returns no numbers, each bill gets a random fallback number built
        	// from a fixed prefix and characters of two random UUIDs.
        	if(billNos==null||billNos.length==0){
        		String number1 = UUID.randomUUID().toString().replace("-", "").substring(0, 3);
        		String number2 = UUID.randomUUID().toString().replace("-", "").substring(0, 2);
        		billno = "CBJSCY-0" + number1 + '-' + number2;
        	}else {
        		billno = billNos[i++];
        	}
	        dyn.set("billno", billno);
        	// The header diffamount is the sum of the non-null entry amounts, which are already
        	// rounded and negated.
        	for (DynamicObject subDyn : entryEntity) {
				BigDecimal amount = subDyn.getBigDecimal("amount");
				if(amount!=null) {
					totalAmt=totalAmt.add(amount);
				}
			}
        	dyn.set("diffamount", totalAmt);
		}
        
        return factDiffDyns;
	}

	/**
	 * Month lookups are cached under a yyyy-MM key that leaves out the cost account. A month with
	 * no period is cached as 0L, so it is not queried again.
	 */
	private static Long getPeriodId(Long costaccountId, Date bookdate,
			Map<String, Long> datePeriodMap) {
		String periodStr = DateUtils.formatDate(bookdate, "yyyy-MM");	
		Long periodId = datePeriodMap.get(periodStr);
		if(periodId==null) {
			DynamicObject periodDyn = PeriodHelper.getPeriodByDate(bookdate,
					costaccountId);
	        if(periodDyn==null){
	        	periodId=0L;
	        }else {
	        	periodId = periodDyn.getLong("id");
	        }
	        datePeriodMap.put(periodStr, periodId);
		}
		return periodId;
	}

	/**
	 * Builds one audited offset difference bill in memory. The current user serves as creator,
	 * modifier and auditor, and the current time as every timestamp. The bill links back to the
	 * source bill and its source entry, and it has one row of type 5 for each subelement in
	 * stdPriceInfos.
	 */
	private static DynamicObject genFinishDiffDyns(DynamicObject factnedbill, ProcessStructInfo processInfo,
			Long currencyId, Long costobjectId, Map<Long, Object[]> stdPriceInfos, Map<String, Long> datePeriodMap,
			Map<Long,Integer> currencyPriceciseMap) {
		Long costaccountId = getDynamicId(factnedbill.get("collcostaccount"));//核算体系
		Date bookdate = factnedbill.getDate("bookdate");
		Long periodId = getPeriodId(costaccountId, bookdate, datePeriodMap);
		// A negative completed quantity gives positive entry amounts, because each amount is
		// negated after it is multiplied.
		BigDecimal qty = factnedbill.getBigDecimal("completeqty");//考虑正负数情况
		Long userId = RequestContext.get().getCurrUserId();
		Date date = TimeServiceHelper.now();
        DynamicObject finishDiffBill = BusinessDataServiceHelper.newDynamicObject("sca_finishdiffbill");
        finishDiffBill.set("id", ID.genLongId());
        finishDiffBill.set("period", periodId);//会计期间
        finishDiffBill.set("org", getDynamicId(factnedbill.get("org")));//成本核算组织
        finishDiffBill.set("costaccount", costaccountId);//核算体系
        finishDiffBill.set("costobject", costobjectId);//成本对象，取分录成本对象
        finishDiffBill.set("currency", currencyId);//币别，物料成本信息的本位币
        // Rounding uses the currency's amount precision and falls back to 2 when the currency
        // cannot be loaded; the value is cached per currency id.
        Integer pricecision = currencyPriceciseMap.get(currencyId);
        if(pricecision==null) {
        	DynamicObject currency =  BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
        	if(currency==null) {
        		pricecision=2;
            }else {
            	pricecision = currency.getInt("amtprecision");
            }
        	currencyPriceciseMap.put(currencyId, pricecision);
        }
        finishDiffBill.set("proallocgen", "0"); //来源选择手工新增
        finishDiffBill.set("costcenter", getDynamicId(factnedbill.get("costcenter")));//成本中心
        finishDiffBill.set("manuorg", getDynamicId(factnedbill.get("manuorg")));//生产组织
        finishDiffBill.set("material", getDynamicId(factnedbill.get("material")));//物料，分录物料
        finishDiffBill.set("auxpty", getDynamicId(factnedbill.get("auxpty")));//辅助属性，分录辅助属性
        finishDiffBill.set("unit", getDynamicId(factnedbill.get("baseunit")));//单位，取分录的基本单位 

        finishDiffBill.set("billstatus", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
        finishDiffBill.set("creator", userId);//创建人
        finishDiffBill.set("createtime", date);//创建日期
        finishDiffBill.set("modifier", userId);//修改人
        finishDiffBill.set("modifytime", date);//修改日期
        finishDiffBill.set("auditor", userId);//审核人
        finishDiffBill.set("auditdate", date);//审核日期

        
        
        finishDiffBill.set("processentryid", processInfo.getProcessentryid());//工序路线编码
        // sourcebillentry is stored as factentryid, which finishDiffSendCal later passes as the
        // source-entry key that matches inbound cost records.
        finishDiffBill.set("factentryid", factnedbill.getLong("sourcebillentry"));//来源单据分录id
        finishDiffBill.set("isunallocdiff", false);
        finishDiffBill.set("offsetdiff", true);
        // The source bill number is split into the job bill number and its entry number with
        // getFactBillNos.
        String[] billNos = getFactBillNos(factnedbill.getString("billno"));
        finishDiffBill.set("factbillno", billNos[0]);//分录作业单编号
        finishDiffBill.set("factentryno", billNos[1]);//分录作业单单据分录号
        finishDiffBill.set("auditdate", date);
        finishDiffBill.set("sourcebill", factnedbill.getPkValue());//完工结算单内码
        DynamicObjectCollection entryEntity = finishDiffBill.getDynamicObjectCollection("entryentity");
        for(Map.Entry<Long, Object[]> entry : stdPriceInfos.entrySet()) {
        	DynamicObject finishEntryRow = entryEntity.addNew();
        	finishEntryRow.set("difftype", "5");//差异类型 
			finishEntryRow.set("element", entry.getValue()[0]);//要素
			finishEntryRow.set("subelement", entry.getKey());//子要素
			// Each amount is the negated product of unit standard price and quantity, rounded half
			// up. For example, a price of 0.1234, a quantity of 3 and a precision of 2 give
			// 0.3702, then 0.37, then an amount of -0.37.
			finishEntryRow.set("amount", ((BigDecimal)entry.getValue()[1]).multiply(qty).
					setScale(pricecision, RoundingMode.HALF_UP).negate());//金额
		}
        return finishDiffBill;
	}

	/**
	 * Splits on "-" and returns {bill number, entry number}: the entry number is the part before
	 * the last, the bill number all parts before it. For example, "MO-001-10-2" gives
	 * {"MO-001", "10"}. Fewer than three parts returns the whole string and "".
	 */
	public static String[] getFactBillNos(String billno) {
		String[] splitArr = billno.split("-");
		if(StringUtils.isEmpty(billno)||splitArr.length<3) {
			return new String[] {billno, ""};
		}
		StringBuilder newBillno = new StringBuilder();
		// A dash is added after each kept part except the last one, which rebuilds the original
		// separators.
		for (int i= 0;i<splitArr.length-2;i++) {
			newBillno.append(splitArr[i]);
			if(i<splitArr.length-3) {
				newBillno.append("-");
			}
		}
		String newentryNo = splitArr[splitArr.length-2];
		return new String[] {newBillno.toString(), newentryNo};
	}

	/**
	 * Returns {cost object of the first entry, material cost info id, currency id}. The second and
	 * third values come from the first cost row whose cost account equals costAccountId. No
	 * entries gives three zeros, and no matching cost row leaves both of the last two values at 0.
	 */
	private static Long[] getFactCostInfoIds(DynamicObject factnedbill, Long costAccountId) {
		DynamicObjectCollection entryentity = factnedbill.getDynamicObjectCollection("entryentity");
		if(CadEmptyUtils.isEmpty(entryentity)) {
			return new Long[] {0l,0l,0l};
		}
		Long costobjectId = getDynamicId(entryentity.get(0).get("costobject"));
        DynamicObjectCollection costentity = factnedbill.getDynamicObjectCollection("entrycost");
        Long matcostid = 0L;
        Long currencyId = 0L;
        for (DynamicObject costDyn : costentity) {
			Long entryCostaccountId = getDynamicId(costDyn.get("costaccount"));
			if(costAccountId.equals(entryCostaccountId)) {
				matcostid = costDyn.getLong("matcostid");//物料成本信息
				currencyId = getDynamicId(costDyn.get("currency"));
				break;
			}
		}
        return new Long[] {costobjectId,matcostid,currencyId};
	}

	/**
	 * Builds a map of material cost info id to process route id to subelement id to {element id,
	 * summed standard price}, from the effective calculation results that are marked as main data
	 * and have entry datatype 2 or 3.
	 */
	public static Map<Long, Map<Long, Map<Long, Object[]>>> getMatCostInfoMap(Set<Long> matCostIds) {
		QFilter filter =  new QFilter("matcostid", "in", matCostIds);
		filter.and("entryentity.datatype", "in", new String[] {"2","3"});
		filter.and("ismaindata", "=", 1);//增加 有效标志=1 的单据过滤  1=是 0=否
		
		Map<Long,  Map<Long, Map<Long, Object[]>>> matCostInfoMap = new HashMap<>();//key为物料成本信息
		DataSet effDataSet = QueryServiceHelper.queryDataSet("ProcessCalcDataInputFactory-getSubItemStdDataSet", 
				"cad_calceffectiveresult", "id eid,matcostid,entryentity.processentryid processrouteid,"
				+ "entryentity.element element,entryentity.subelement subelement,entryentity.stdprice amount", filter.toArray(), null);
		for (Row row : effDataSet) {
			Long processrouteid = row.getLong("processrouteid");
			// The entry for the material is created before the route check, so a material whose
			// rows all lack a route still appears as a key with an empty map.
			Map<Long, Map<Long, Object[]>> costinfoMap = matCostInfoMap.computeIfAbsent(row.getLong("matcostid"),t -> new HashMap<>(10));
			if(CadEmptyUtils.isEmpty(processrouteid)) {
				continue;//不测算工序成本(工序路线为空),计算工序抵消差异时,不存放该数据
			}
			
			// Rows with the same route and subelement add up their prices, and the element id of
			// the first row is kept; a null price counts as zero.
			Map<Long, Object[]> elementAmtMap = costinfoMap.computeIfAbsent(processrouteid, t -> new HashMap<>());//key为子要素
			Long subelement = getDynamicId(row.get("subelement"));
			Object[] valArr = elementAmtMap.get(subelement);
			BigDecimal amount = row.getBigDecimal("amount");
			if(amount==null) {
				amount = BigDecimal.ZERO;
			}
			if(valArr!=null) {
				valArr[1] = ((BigDecimal)valArr[1]).add(amount);
			}else {
				elementAmtMap.put(subelement, new Object[] {getDynamicId(row.get("element")),amount});
			}
		}
		return matCostInfoMap;
	}
	
	/**
	 * 将完工结算差异单发送核算返回成本调整单编号
	 * @param costaccountId
	 * @param finishDiffBills 
	 */
	public static void finishDiffSendCal(Long costaccountId,List<DynamicObject> finishDiffBills) {
        // When the parameter says not to send to inventory accounting, the bills are left
        // untouched.
        boolean isSendCal = ScaCalcDiffSendCalHelper.getCostparamReduct(costaccountId);
        if(!isSendCal) {
        	return;
        }
        // Bills are grouped by an org@costaccount@period key because one call of sendDiffAmtToCal
        // filters cost records by one organization, cost account and period. Missing references
        // become 0 in the key and parse back as 0.
        Map<String, List<DynamicObject>> costaccountMap = new HashMap<>(10);
        for (DynamicObject dyn : finishDiffBills) {
        	String key = String.format("%s@%s@%s", getDynamicId(dyn.get("org")),getDynamicId(dyn.get("costaccount")),
        			getDynamicId(dyn.get("period")));
        	costaccountMap.computeIfAbsent(key, t -> new ArrayList<>()).add(dyn);
		}
        for (Map.Entry<String, List<DynamicObject>> entry : costaccountMap.entrySet()) {
        	String[] paramArr = entry.getKey().split("@");
        	ProcessInCalcParam param = new ProcessInCalcParam();
        	param.setOrgId(Long.parseLong(paramArr[0]));
        	param.setCostaccountId(Long.parseLong(paramArr[1]));
        	param.setPeriodId(Long.parseLong(paramArr[2]));
        	// The period's start and end dates limit the booking-date range of the cost records; a
        	// period with no dates stops the whole run with an exception.
        	Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(param.getPeriodId());
        	if(periodDate == null) {
        		throw new KDBizException(ResManager.loadKDString("保存完工结算差异单失败。", "ScaCalcDiffSendCalHelper_3",
	                  "macc-cad-common", new Object[0]));
        	}else {
	        	param.setStartDate(periodDate[0]);
	        	param.setEndDate(periodDate[1]);
        	}
        	List<Long> mainJoinCostobjectIds = new ArrayList<>(10);
        	Set<Long> sourcebillentryIds = new HashSet<>(10);
        	// The cost objects feed the fallback lookup, and the factentryid values select the
        	// inbound cost records to match.
        	for (DynamicObject dyn : entry.getValue()) {
        		mainJoinCostobjectIds.add(ScaCalcDiffSendCalHelper.getDynamicId(dyn.get("costobject")));
				sourcebillentryIds.add(dyn.getLong("factentryid"));
			}
        	ScaCalcDiffSendCalHelper.sendDiffAmtToCal(param, mainJoinCostobjectIds, entry.getValue(), sourcebillentryIds,
        			"sca_finishdiffbill");
		}
	}
}
