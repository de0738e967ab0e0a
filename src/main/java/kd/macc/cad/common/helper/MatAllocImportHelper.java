/*
 * Builds material-consumption allocation bills ("sca_matalloc") from imported usage rows, one cost
 * account at a time, and collects a keyed reason for each row that yields no bill. For each cost
 * account, splitScaAndAcaBill sends rows to one of two paths. Rows with no source entry, or whose
 * source entry has an account-type D cost record, are priced from standard material cost info. The
 * other rows are priced from actual cost records. Both paths share the costAccountMap, which gains
 * "billOrgMap", and the AllocResult, whose reasonMap and success flag collect failures that
 * toAlloc finally turns into counts and error rows.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

@Deprecated
public  class MatAllocImportHelper {

	private static final Log logger = LogFactory.getLog(MatAllocImportHelper.class);

	/**
	 * Runs the list-building overload, then saves every bill it produced in one call. Ids are read
	 * back into the result; setBillData already assigned them with DB.genLongId. "successQty" is
	 * put after the failure path may have cleared reasonMap, so it is present on both outcomes.
	 */
	public static AllocResult toAlloc(List<Map<String, Object>> costAccountList, String appNum) {

		List<DynamicObject> billList = new ArrayList<>(10);
		AllocResult allocRes = toAlloc(costAccountList, billList, appNum);

		SaveServiceHelper.save(billList.toArray(new DynamicObject[0]));
		allocRes.getReasonMap().put("successQty", String.valueOf(billList.size()));
		Set<Long> billIds = new HashSet<Long>();
		billList.forEach(e -> billIds.add(e.getLong("id")));
		allocRes.setBillIds(billIds);
		return allocRes;
	}

	/**
	 * Appends bills to the caller's billList without saving them. Counts are taken from
	 * billList.size(), so any bills already in the list on entry are counted as successes.
	 */
	public static AllocResult toAlloc(List<Map<String, Object>> costAccountList, List<DynamicObject> billList,
			String appNum) {

		// Logs the whole input as JSON before any processing.
		logger.info("材料耗用分配传入参数:{}", SerializationUtils.toJsonString(costAccountList));

		AllocResult res = new AllocResult();
		res.setReasonMap(new HashMap<String, String>());
		int totalCount = 0;
		for (Map<String, Object> costAccountMap : costAccountList) {
			// Cost accounts with no import rows add nothing to totalCount and produce no reasons.
			DynamicObjectCollection bills = MatAllocDataHelper.getImportData(costAccountMap, appNum);
			if (bills == null || bills.isEmpty()) {
				continue;
			}
			totalCount += bills.size();
			List<DynamicObject> scaProcessList = new ArrayList<>();
			List<DynamicObject> acaProcessList = new ArrayList<>();
			// Holds the first cost-record book date per "costaccount@sourceEntryId" key and is
			// rebuilt for each cost account.
			Map<String, Date> costRecDateMap = new HashMap<String, Date>(16);
			List<Long> sourceBillEntryIds = new ArrayList<Long>();

			splitScaAndAcaBill(costAccountMap, bills, scaProcessList, acaProcessList, sourceBillEntryIds,
					costRecDateMap);

			Long orgId = (Long) costAccountMap.get("org");
			Long costaccountId = (Long) costAccountMap.get("costaccountId");
			// Loaded once per cost account and shared by both paths; setBillData uses it to pick a
			// cost driver for rows without a cost object.
			Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(orgId, costaccountId, "sca");

			// splitScaAndAcaBill must run first: it stores billOrgMap in costAccountMap and fills
			// costRecDateMap, and toScaBills' key builders and setBillData read both.
			toScaBills(scaProcessList, costAccountMap, billList, costRecDateMap, res, matAllocStdMap);
			toAcaBills(acaProcessList, costAccountMap, billList, costRecDateMap, res, sourceBillEntryIds,
					matAllocStdMap);
		}
		res.setTotalCount(totalCount);
		res.setSuccessCount(billList.size());
		// Example: 10 imported rows with 7 bills produced gives success 7 and fail 3, the gap
		// being rows dropped by any of the failure checks.
		res.setFailCount(totalCount - billList.size());

		// Built once, so the success tip and the first error row show the same counts.
		String countTip = generateCountTip(res);
		List<String[]> errorList = Lists.newArrayList();
		Map<String, String> reasonMap = res.getReasonMap();
		// Any row-level failure in dealAmoutOver, toAcaBills or putNotMatMsg clears this flag, so
		// one bad row sends the whole run down the error branch.
		if (res.isSuccess()) {
			if (billList.isEmpty()) {
				res.setSuccess(false);
				// The key is the flag's text, which at this point is "false".
				reasonMap.put(String.valueOf(res.isSuccess()),
						ResManager.loadKDString("导入失败，当前期间内没有可导入的数据。", "MatAllocImportHelper_12", "macc-cad-common", new Object[0]));

			} else {
				// 导入成功，数量提示和金额为空提示
				// 金额为空情况
				String useAmountIsEmptyTip = generateUseAmountIsEmptyTip(billList);
				reasonMap.put("useAmountIsEmptyTip", useAmountIsEmptyTip);
				reasonMap.put("success", countTip);
			}
		} else {
			// The first error row carries the counts; generateFailBillTip then adds one row per
			// distinct reason.
			errorList.add(new String[] {
					ResManager.loadKDString("材料耗用分配导入数据", "MatAllocImportHelper_2", "macc-cad-common", new Object[0]),
					"Error", countTip });
			generateFailBillTip(reasonMap, errorList);
			// 清空，导入失败的数据返回不处理
			reasonMap.clear();
			res.setErrorList(errorList);
		}

		return res;
	}

	/**
	 * Queries non-'A' cost records for every nonzero source entry id. It fills costRecDateMap for
	 * all account types, but only type-D records mark an entry as standard-cost and give its
	 * storage org. Source entries with no type-D record are collected into sourceBillEntryIds, and
	 * their rows go to the actual-cost list.
	 */
	private static void splitScaAndAcaBill(Map<String, Object> costAccountMap, DynamicObjectCollection bills,
			List<DynamicObject> scaProcessList, List<DynamicObject> acaProcessList,
			List<Long> sourceBillEntryIds, Map<String, Date> costRecDateMap) {

		List<Long> matUseSrcBillEntryIds = new ArrayList<Long>();

		// 收集有源单分录的id
		bills.forEach(bill -> {
			long srcBillEntryId = bill.getLong("sourcebillentryid");
			// A zero id means the row has no source entry; such ids are never queried or
			// collected.
			if (srcBillEntryId != 0) {
				matUseSrcBillEntryIds.add(srcBillEntryId);
			}
		});

		String fields = "storageorgunit, bookdate, costaccount, entry.bizbillentryid AS bizbillentryid, entry.accounttype AS accounttype";
		List<QFilter> qfList = new ArrayList<QFilter>();
		qfList.add(new QFilter("entry.bizbillentryid", "in", matUseSrcBillEntryIds));
		qfList.add(new QFilter("datatype", "!=", 'A'));
		DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity", fields,
				qfList.toArray(new QFilter[0]));
		Map<String, Long> billOrgMap = new HashMap<String, Long>(16);
		Set<Long> existCostRecScaBizBillIds = new HashSet<Long>();
		// One builder is reused for every record, so it must be emptied first or the keys would
		// run together.
		StringBuilder dateKey = new StringBuilder();
		costRecords.forEach(e -> {
			dateKey.setLength(0);
			dateKey.append(e.getLong("costaccount")).append('@').append(e.getLong("bizbillentryid"));
			// putIfAbsent keeps the book date of the first record returned for each key, whatever
			// its account type.
			costRecDateMap.putIfAbsent(dateKey.toString(), e.getDate("bookdate"));

			if ("D".equalsIgnoreCase(e.getString("accounttype"))) {
				existCostRecScaBizBillIds.add(e.getLong("bizbillentryid"));
				billOrgMap.put(dateKey.toString(), e.getLong("storageorgunit"));
			}
		});
		// Stored in the shared map so wrapMatInfoParam and getMatUseBillMatKey can resolve the
		// inventory org by the same "costaccountId@sourceEntryId" key.
		costAccountMap.put("billOrgMap", billOrgMap);

		matUseSrcBillEntryIds.forEach(e -> {
			if (!existCostRecScaBizBillIds.contains(e)) {
				sourceBillEntryIds.add(e);
			}
		});

		// Rows with source entry 0 always land in the standard-cost list, because 0 is never added
		// to sourceBillEntryIds.
		bills.forEach(e -> {
			if (sourceBillEntryIds.contains(e.getLong("sourcebillentryid"))) {
				acaProcessList.add(e);
			} else {
				scaProcessList.add(e);
			}
		});
	}

	/**
	 * Groups standard-cost rows by the inventory-org, material, version, aux-property and date key
	 * and asks getMatCost for cost info. It turns matched groups into bills through
	 * setBillInfoForStd and drops over-limit amounts. Every group left unmatched gets a "no
	 * material cost info" reason.
	 */
	private static void toScaBills(List<DynamicObject> scaProcessList, Map<String, Object> costAccountMap,
			List<DynamicObject> billList, Map<String, Date> costRecDateMap, AllocResult res,
			Map<String, Long> matAllocStdMap) {

		Map<String, List<DynamicObject>> billMap = new HashMap<>(16);

		// 调用接口查询
		Set<Map<String, Object>> matCostInfoObjects = new HashSet<>(16);

		StringBuilder matKey = new StringBuilder();
		Map<Long, DynamicObject> matMap = new HashMap<Long, DynamicObject>(16);

		// Fills matMap, keyed by material id, which the key and parameter builders and
		// putNotMatMsg then read.
		MatAllocDataHelper.dealBatchDataToSca(scaProcessList, costAccountMap, matMap, matAllocStdMap);

		for (DynamicObject bill : scaProcessList) {

			String matUseBillMatKey = getMatUseBillMatKey(bill, matMap, costAccountMap, matKey);

			// Rows sharing a key share one list, so one cost-info match later produces a bill for
			// each row in that group.
			billMap.computeIfAbsent(matUseBillMatKey, s -> new ArrayList<>()).add(bill);

			Map<String, Object> param = wrapMatInfoParam(bill, matMap, costAccountMap);

			// Parameters are HashMaps in a Set, so rows with equal org, inventory org, material,
			// version, aux property and date are queried once.
			matCostInfoObjects.add(param);
		}

		Object[] params = new Object[] { matCostInfoObjects, false };

		Set<Long> hasCostInfoMatIdSet = new HashSet<>(16);
		Set<String> hasCostInfoMatSet = new HashSet<>(16);
		List<DynamicObject> tempList = new ArrayList<>(16);

		Long org = (Long) costAccountMap.get("org");
		Map<String, List<Map<String, Object>>> matCostInfoMap = new HashMap<>(10);
		matCostInfoMap = MatAllocDataHelper.getMatCost(params); // 匹配物料成本表等

		// When nothing comes back, no bill is built, and putNotMatMsg below reports every row
		// because hasCostInfoMatSet stays empty.
		if (matCostInfoMap != null && matCostInfoMap.size() > 0) {

			setBillInfoForStd(costAccountMap, billMap, costRecDateMap, matCostInfoMap, tempList, hasCostInfoMatSet,
					hasCostInfoMatIdSet, matAllocStdMap);

			List<DynamicObject> dealtBillList = dealAmoutOver(tempList, res);

			billList.addAll(dealtBillList);
			// Runs over the whole billList, including bills from earlier cost accounts, but a bill
			// only changes when its material has defaults in this lookup.
			fillEntrySubElement(org, billList, hasCostInfoMatIdSet);
		}
		// Called whether or not any cost info matched.
		putNotMatMsg(billMap, costAccountMap, hasCostInfoMatSet, res, matMap);
	}

	/**
	 * Drops bills whose useamount exceeds 9999999999999 and records a reason for each, keyed by
	 * billno. An amount equal to the limit is kept; 10000000000000 is dropped. billNoArr[1] is the
	 * row seq from the "billno_seq_costaccountnum" format.
	 */
	private static List<DynamicObject> dealAmoutOver(List<DynamicObject> tempList, AllocResult res) {

		if (tempList.isEmpty()) {
			return new ArrayList<>();
		}
		List<DynamicObject> dealtBillList = new ArrayList<>(10);

		tempList.forEach(e -> {
			BigDecimal useAmount = e.getBigDecimal("useamount");
			Long maxAount = 9999999999999L;
			if (useAmount.compareTo(new BigDecimal(maxAount)) > 0) {
				String billNo = e.getString("billno");
				String[] billNoArr = billNo.split("_");
				Map<String, String> reasonMap = res.getReasonMap();
				reasonMap.put(billNo, String.format(
						ResManager.loadKDString("分录第%1$s行，数量*单位成本>%2$s。", "MatAllocImportHelper_9", "macc-cad-common", new Object[0]),
						billNoArr[1], maxAount));
			} else {
				dealtBillList.add(e);
			}
		});

		// Any dropped bill clears the success flag.
		if (tempList.size() > dealtBillList.size()) {
			res.setSuccess(false);
		}
		return dealtBillList;

	}

	/**
	 * Prices each row from actual cost records, looked up by source bill id and then source entry
	 * id. A row with no record gets a reason, clears success and yields no bill. Otherwise its
	 * useamount is the first record's actualcost, and it gets a detail entry only when it has a
	 * cost object. Bills join billList only after the default-element pass.
	 */
	private static void toAcaBills(List<DynamicObject> acaProcessList, Map<String, Object> costAccountMap,
			List<DynamicObject> billList, Map<String, Date> costRecDateMap, AllocResult res, List<Long> acaBillEntryIds,
			Map<String, Long> matAllocStdMap) {

		if (acaProcessList.isEmpty()) {
			return;
		}
		Long costAccountId = (Long) costAccountMap.get("costaccountId");
		Long orgId = (Long) costAccountMap.get("org");

		// <源单id,<源单分录id, List<核算成本记录>>>
		Map<Long, Map<Long, List<DynamicObject>>> costRecords = MatAllocDataHelper.getCalCostRecord(costAccountId,
				acaBillEntryIds);
		List<DynamicObject> tempBillList = new ArrayList<>(10);
		Set<Long> materialIds = Sets.newHashSetWithExpectedSize(16);
		for (DynamicObject bill : acaProcessList) {

			String rowIndex = bill.getString("seq");
			// Same "billno_seq_costaccountnum" format as the standard path, which
			// generateFailBillTip relies on when it cuts at the first "_".
			String billno = bill.getString("billno") + "_" + rowIndex + "_" + costAccountMap.get("costaccountnum");
			Long sourcebillid = bill.getLong("sourcebillid");
			Long sourcebillentryid = bill.getLong("sourcebillentryid");
			Map<Long, List<DynamicObject>> entryIdActualCostMap = costRecords.get(sourcebillid);
			boolean hasRec = true;

			List<DynamicObject> calCostRecList = null;
			if (entryIdActualCostMap != null && !entryIdActualCostMap.isEmpty()) {
				// 根据传入单据分录id找核算成本记录
				calCostRecList = entryIdActualCostMap.get(sourcebillentryid);
				if (calCostRecList == null || calCostRecList.isEmpty()) {
					hasRec = false;
				}
			} else {
				hasRec = false;
			}

			if (!hasRec) {
				// 没有核算成本记录，记录提示并跳过
				Map<String, String> reasonMap = res.getReasonMap();
				reasonMap.put(billno, ResManager.loadKDString("存在分录未找到关联的核算成本记录。", "MatAllocImportHelper_4",
						"macc-cad-common", new Object[0]));
				res.setSuccess(false);
			} else {

				DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
				allocBill.set("entrysrc", "calrec");
				allocBill.set("billno", billno);
				// On this path matcostinfo holds the source entry id, while the standard path
				// stores the cost-info row id.
				allocBill.set("matcostinfo", sourcebillentryid);
				if (calCostRecList != null && calCostRecList.size() > 0) {
					// Only the first record's actualcost is used, even when several records exist
					// for the entry.
					allocBill.set("useamount", calCostRecList.get(0).getBigDecimal("actualcost"));
				}

				setBillData(allocBill, bill, costAccountMap, costRecDateMap, matAllocStdMap);
				allocBill.set("isreturnitem", bill.getBoolean("isrework"));

				Long costobject = bill.getLong("costobject");
				// Rows with a cost object get a detail entry and are marked directly allocated;
				// the rest keep the cost driver that setBillData picked.
				if (costobject != null && costobject != 0) {
					setAllocDetail(allocBill, bill, costAccountMap, calCostRecList);
					setDirAllocData(allocBill);
				}
				materialIds.add(allocBill.getLong("material"));
				tempBillList.add(allocBill);
			}
		}

		// Default element and sub-element for all materials of this batch, fetched in one call.
		Map<Long, Long[]> matToSubEleMap = ElementHelper.getDefSubEles(orgId, materialIds);
		for (DynamicObject bill : tempBillList) {
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
			if (rows == null || rows.isEmpty()) {
				continue;
			}
			Long[] matToSubEle = matToSubEleMap.get(bill.getLong("material"));
			if (matToSubEle == null) {
				continue;
			}
			for (DynamicObject row : rows) {
				row.set("elemententry", matToSubEle[0]);
				row.set("subelemententry", matToSubEle[1]);
				DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
				// A subentry is only added to a row that has none, which happens when
				// setAllocDetail skipped every record as zero cost. That row then gets one
				// subentry from its own price and amount under the default element.
				if (subentryentity == null || !subentryentity.isEmpty()) {
					continue;
				}
				DynamicObject subentry = subentryentity.addNew();
				subentry.set("element", row.get("elemententry"));
				subentry.set("subelement", row.get("subelemententry"));
				subentry.set("standardcost", row.get("price"));
				subentry.set("standardamt", row.get("amount"));
			}
		}

		billList.addAll(tempBillList);
	}

	/**
	 * 设置材料耗用分配数据公用字段
	 *
	 * @param allocBill
	 *            待分配单据
	 * @param bill
	 *            传入源单信息
	 * @param costaccountMap
	 *            核算成本核算账簿信息
	 */
	private static void setBillData(DynamicObject allocBill, DynamicObject bill, Map<String, Object> costaccountMap,
			Map<String, Date> costRecDateMap, Map<String, Long> matAllocStdMap) {
		// The id is set here, before save, so toAlloc can return bill ids from the unsaved list.
		allocBill.set("id", DB.genLongId("sca_matalloc"));
		allocBill.set("org", bill.getLong("org"));
		allocBill.set("manuorg", bill.getLong("manuorg"));
		allocBill.set("costcenter", bill.getLong("costcenter"));
		allocBill.set("biztype", bill.getString("biztype"));
		allocBill.set("bizdate", bill.getDate("bizdate"));

		Long costobjectId = bill.getLong("costobject");
		// Only rows without a cost object get a cost driver; for the others setDirAllocData later
		// forces it to 0.
		if(costobjectId == null || costobjectId == 0) {
			Long costdriverId = MatAllocDataHelper.getMatAllocStdCostDriver(bill.getLong("org"), bill.getLong("manuorg"), 
					bill.getLong("costcenter"), bill.getLong("material"), bill.getLong("matversion"), bill.getLong("auxpty"),
					bill.getLong("materialgroup"), matAllocStdMap);
			allocBill.set("costdriver", costdriverId);
		}

		allocBill.set("material", bill.getLong("material"));
		allocBill.set("matversion", bill.getLong("matversion"));
		allocBill.set("auxpty", bill.getLong("auxpty"));
		allocBill.set("useqty", bill.getBigDecimal("qty"));
		allocBill.set("warehouse", bill.getLong("warehouse"));
		allocBill.set("location", bill.getLong("location"));
		allocBill.set("costobject", bill.getLong("costobject"));
		allocBill.set("lotcoderule", bill.get("lotcoderule"));
		allocBill.set("unit", bill.getLong("unit"));
		allocBill.set("baseunit", bill.getLong("baseunit"));
		allocBill.set("appnum", bill.getString("appnum"));

		allocBill.set("costaccount", costaccountMap.get("costaccountId"));
		allocBill.set("period", costaccountMap.get("currentperiodId"));
		allocBill.set("currency", costaccountMap.get("currencyId"));
		// Every bill starts as status A, auto type, unallocated and public use; setDirAllocData
		// overrides these for rows with a cost object.
		allocBill.set("billstatus", "A");
		allocBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
		allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());

		allocBill.set("matcollect", bill.getLong("entryid"));
		allocBill.set("matusesrcbillentryid", bill.getLong("sourcebillentryid"));
		allocBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
		// Book date of the matching cost record, else the row's audit date.
		Date costRecDate = getCostRecDate(costRecDateMap, costaccountMap, bill);
		allocBill.set("srcsyncdate", costRecDate);
		allocBill.set("creator", RequestContext.get().getCurrUserId());
		allocBill.set("createtime", new Date());
		allocBill.set("modifier", RequestContext.get().getCurrUserId());
		allocBill.set("modifytime", new Date());
	}

	/**
	 * 设置单据明细数据
	 *
	 * @param allocBill
	 *            待分配单据
	 * @param bill
	 *            传入源单信息
	 * @param calCostRecList
	 *            核算成本记录
	 */
	private static void setAllocDetail(DynamicObject allocBill, DynamicObject bill,
			Map<String, Object> costAccountMap,
			List<DynamicObject> calCostRecList) {
		// Adds exactly one entry for the row's cost object, carrying qty, amount and unit price.
		DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entryentity.addNew();

		entry.set("costobejctentry", bill.getLong("costobject"));
		// qty must be nonzero, as BigDecimal.divide throws ArithmeticException on zero. Example:
		// useamount 100 over qty 3 gives 33.3333333333.
		BigDecimal price = allocBill.getBigDecimal("useamount").divide(bill.getBigDecimal("qty"), 10,
				RoundingMode.HALF_UP);// 单位成本
		entry.set("qty", bill.getBigDecimal("qty"));
		entry.set("amount", allocBill.get("useamount"));
		entry.set("price", price);

		DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");

		// With no records the entry has no subentries; toAcaBills then adds one from the default
		// elements.
		if (calCostRecList == null || calCostRecList.isEmpty()) {
			return;
		}

		// Records with the same element, sub-element, material, version and aux property collapse
		// to the last one seen. HashMap iteration gives subentries no fixed order.
		Map<String, DynamicObject> onlyMap = new HashMap<>(16);
		for (DynamicObject calRec : calCostRecList) {
			StringBuilder key = new StringBuilder();
			key.append(calRec.get("element")).append("@");
			key.append(calRec.get("subelement")).append("@");
			key.append(calRec.get("material")).append("@");
			key.append(calRec.get("matversion")).append("@");
			key.append(calRec.get("auxpty"));
			onlyMap.put(key.toString(), calRec);
		}

		for (DynamicObject calCostRec : onlyMap.values()) {
			BigDecimal subactualcost = (BigDecimal) calCostRec.get("subactualcost");// 材料成本
			// Zero-cost records get no subentry.
			if (BigDecimal.ZERO.compareTo(subactualcost) == 0) {
				continue; // 剔除成本为0
			}
			DynamicObject subentry = subentryentity.addNew();
			subentry.set("element", calCostRec.get("element"));
			subentry.set("subelement", calCostRec.get("subelement"));
			subentry.set("standardcost", calCostRec.get("subunitactualcost"));
			subentry.set("standardamt", subactualcost);
			subentry.set("submaterial", calCostRec.get("material"));
			subentry.set("submatverison", calCostRec.get("matversion"));
			subentry.set("subauxpty", calCostRec.get("auxpty"));
			// Every subentry takes the bill's whole use quantity.
			subentry.set("subqty", allocBill.get("useqty"));
		}
	}

	/**
	 * Must run after setBillData, since it overwrites status, allocation status, use type and cost
	 * driver for a bill that is created already audited and allocated.
	 */
	private static void setDirAllocData(DynamicObject allocBill) {
		allocBill.set("billstatus", "C");
		// 创建时审核
		allocBill.set("auditor", RequestContext.get().getCurrUserId());
		// 分配时，设置单据已分配
		allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
		allocBill.set("alloctor", RequestContext.get().getCurrUserId());
		allocBill.set("allocatedate", new Date());
		allocBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());

		allocBill.set("costdriver", 0L);
	}

	/**
	 * reasonMap is a HashMap, so error rows follow no fixed order.
	 */
	private static void generateFailBillTip(Map<String, String> reasonMap, List<String[]> errorList) {
		Set<String> tipSet = new HashSet<>(16);
		for (Map.Entry<String, String> entry : reasonMap.entrySet()) {
			String key = entry.getKey();
			// Every reason key must contain "_", or indexOf returns -1 and substring throws. On
			// the failure path the keys are the billno_seq_costaccountnum row keys, so the message
			// is "source bill number：reason". Identical messages are added to errorList once.
			String msg = key.substring(0, key.indexOf("_"))
					+ ResManager.loadKDString("：", "MatAllocImportHelper_5", "macc-cad-common", new Object[0])
					+ entry.getValue();
			if (tipSet.contains(msg)) {
				continue;
			}
			tipSet.add(msg);

			errorList.add(new String[] {
					ResManager.loadKDString("材料耗用分配导入数据", "MatAllocImportHelper_2", "macc-cad-common", new Object[0]),
					"Error", msg });
		}
	}

	/**
	 * Reads the counts from res, so it must run after toAlloc has set them.
	 */
	private static String generateCountTip(AllocResult res) {
		return String.format(
				ResManager.loadKDString("导入成功%1$s条，导入失败%2$s条。", "MatAllocImportHelper_10", "macc-cad-common", new Object[0]),
				res.getSuccessCount(), res.getFailCount());
	}

	/**
	 * Lists, one per CRLF-terminated line, only bills built from cost records whose useamount is
	 * zero; standard-cost bills with zero amount are not reported. Returns "" when none match.
	 */
	private static String generateUseAmountIsEmptyTip(List<DynamicObject> billList) {
		StringBuilder sb = new StringBuilder();
		for (DynamicObject bill : billList) {
			// 核算成本记录，实际总成本=0才提醒
			if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("useamount")) == 0
					&& "calrec".equals(bill.getString("entrysrc"))) {
				String msg = String.format(ResManager.loadKDString("%s: 金额为空，请检查相应的核算成本记录实际成本。",
						"MatAllocImportHelper_7", "macc-cad-common", new Object[0]), bill.getString("billno"));
				sb.append(msg);
				sb.append("\r\n");
			}
		}
		return !StringUtils.isEmpty(sb.toString()) ? sb.toString() : "";
	}

	/**
	 * Every row in a group whose key setBillInfoForStd never matched gets its own reason, keyed
	 * "billno_seq_costaccountnum", and clears success. The material lookup relies on matMap
	 * holding each row's material, as wrapMatInfoParam already does.
	 */
	private static void putNotMatMsg(Map<String, List<DynamicObject>> billMap, Map<String, Object> costAccountMap,
			Set<String> hasCostInfoMatSet, AllocResult res, Map<Long, DynamicObject> matMap) {
		String costAccountNum = (String) costAccountMap.get("costaccountnum");
		StringBuilder tipSb = new StringBuilder();
		String split = "_";
		for (Map.Entry<String, List<DynamicObject>> billKV : billMap.entrySet()) {
			if (hasCostInfoMatSet.contains(billKV.getKey())) {
				continue;
			}

			for (DynamicObject bill : billKV.getValue()) {

				tipSb.setLength(0);
				tipSb.append(bill.getString("billno")).append(split).append(bill.getString("seq")).append(split)
						.append(costAccountNum);

				Map<String, String> reasonMap = res.getReasonMap();
				Long matId = bill.getLong("material");
				reasonMap.put(tipSb.toString(),
						String.format(ResManager.loadKDString("物料“%s”的物料成本信息不存在。", "MatAllocImportHelper_11",
								"macc-cad-common", new Object[0]), matMap.get(matId).getString("materialname")));

				res.setSuccess(false);
			}
		}

	}

	/**
	 * Sets the default element and sub-element on every entry row of the listed bills. Bills
	 * without entries (no cost object) and materials with no defaults are skipped.
	 */
	private static void fillEntrySubElement(Long orgId, List<DynamicObject> tempList, Set<Long> hasCostInfoMatIdSet) {

		Map<Long, Long[]> matToSubEleMap = ElementHelper.getDefSubEles(orgId, hasCostInfoMatIdSet);

		for (DynamicObject bill : tempList) {
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
			if (rows == null || rows.isEmpty()) {
				continue;
			}
			Long[] matToSubEle = matToSubEleMap.get(bill.getLong("material"));
			if (matToSubEle == null) {
				continue;
			}
			for (DynamicObject row : rows) {
				row.set("elemententry", matToSubEle[0]);
				row.set("subelemententry", matToSubEle[1]);
			}
		}
	}

	/**
	 * Must pick version, aux property and inventory org by the same rules as getMatUseBillMatKey,
	 * or returned cost info would not match the row groups. The version is kept only when both the
	 * material and the cost account use versions. The aux property is kept when the material uses
	 * one. The inventory org defaults to 1 when billOrgMap has no entry.
	 */
	private static Map<String, Object> wrapMatInfoParam(DynamicObject bill, Map<Long, DynamicObject> matMap,
			Map<String, Object> costAccountMap) {

		Date bizDate = bill.getDate("srcauditdate");

		// A missing "useMatVer" entry throws NullPointerException on unboxing.
		boolean useMatVer = (boolean) costAccountMap.get("useMatVer");

		DynamicObject mat = matMap.get(bill.getLong("material"));
		Long matVerId = 0L;
		if (mat.getBoolean("isusematver") && useMatVer) {
			matVerId = bill.getLong("matversion");
		}

		Long auxptyId = 0L;
		if (mat.getBoolean("isuseauxpty")) {
			auxptyId = bill.getLong("auxpty");
		}
		Long costaccountId = (Long) costAccountMap.get("costaccountId");

		Long org = (Long) costAccountMap.get("org");
		Long invorg = 1L;
		if (costAccountMap.get("billOrgMap") != null) {
			Map<String, Long> billOrgMap = (Map<String, Long>) costAccountMap.get("billOrgMap");

			String keyValue = costaccountId + "@" + bill.getLong("sourcebillentryid");
			invorg = billOrgMap.get(keyValue) == null ? 1L : billOrgMap.get(keyValue);
		}

		Map<String, Object> param = new HashMap<>();
		param.put("org", org);
		param.put("invorg", invorg);
		param.put("costaccount", costaccountId);
		param.put("material", bill.getLong("material"));
		param.put("matversion", matVerId);
		param.put("auxpty", auxptyId);
		param.put("date", bizDate);
		return param;
	}

	/**
	 * Example: inventory org 5, material 100, no version or aux use gives "5@100@0@0@" followed by
	 * the date's toString text. A material missing from matMap is treated as using neither version
	 * nor aux property.
	 */
	private static String getMatUseBillMatKey(DynamicObject bill, Map<Long, DynamicObject> matMap,
			Map<String, Object> costAccountMap, StringBuilder matKey) {

		matKey.setLength(0);

		Long matId = bill.getLong("material");
		DynamicObject mat = matMap.get(matId);

		boolean useMatVer = (boolean) costAccountMap.get("useMatVer");

		long matVerId = 0L;
		if (mat != null && mat.getBoolean("isusematver") && useMatVer) {
			matVerId = bill.getLong("matversion");
		}

		long auxptyId = 0L;
		if (mat != null && mat.getBoolean("isuseauxpty")) {
			auxptyId = bill.getLong("auxpty");
		}

		Date bizDate = bill.getDate("srcauditdate");

		Long costaccountId = (Long) costAccountMap.get("costaccountId");
		Long invorg = 1L;
		if (costAccountMap.get("billOrgMap") != null) {
			Map<String, Long> billOrgMap = (Map<String, Long>) costAccountMap.get("billOrgMap");

			String keyValue = costaccountId + "@" + bill.getLong("sourcebillentryid");
			invorg = billOrgMap.get(keyValue) == null ? 1L : billOrgMap.get(keyValue);

		}

		// 库存组织@物料@物料版本@辅助属性@日期
		matKey.setLength(0);
		// The date is appended as Date.toString text, so cost-info keys must carry the date in the
		// same text at index 6 for getMatCostInfoKey to match.
		matKey.append(invorg).append('@').append(matId).append('@').append(matVerId).append('@').append(auxptyId)
				.append('@').append(bizDate);
		return matKey.toString();
	}

	/**
	 * 标准成本
	 *
	 * @param costAccountMap
	 * @param billMap
	 * @param matCostInfoMap
	 * @param billList
	 */
	private static void setBillInfoForStd(Map<String, Object> costAccountMap, Map<String, List<DynamicObject>> billMap,
			Map<String, Date> costRecDateMap, Map<String, List<Map<String, Object>>> matCostInfoMap,
			List<DynamicObject> billList, Set<String> hasCostInfoMatSet, Set<Long> hasCostInfoMatIdSet,
			Map<String, Long> matAllocStdMap) {

		// For each cost-info key it finds the row group with the same rebuilt key and builds one
		// bill per row. hasGenBillNo stops a row from getting a second bill when two cost-info
		// keys map to the same group. Matched keys and material ids are recorded for putNotMatMsg
		// and fillEntrySubElement.
		StringBuilder matKey = new StringBuilder();
		String costAccountNum = (String) costAccountMap.get("costaccountnum");
		Integer amtPrecision = (Integer) costAccountMap.get("amtprecision");

		Set<String> hasGenBillNo = new HashSet<>(32);

		for (Map.Entry<String, List<Map<String, Object>>> matCostInfoEntry : matCostInfoMap.entrySet()) {
			String matCostInfoKey = matCostInfoEntry.getKey();
			List<Map<String, Object>> matCostInfoList = matCostInfoEntry.getValue();
			// The first cost row supplies matcostinfo; the list is assumed non-empty.
			Map<String, Object> matCostInfo = matCostInfoList.get(0);

			String[] matCostInfoArr = matCostInfoKey.split("#");
			String matCombKey = getMatCostInfoKey(matCostInfoArr, matKey);

			List<DynamicObject> bills = billMap.get(matCombKey);

			if (bills == null || bills.isEmpty()) {
				continue;
			}

			for (DynamicObject bill : bills) {

				String rowIndex = bill.getString("seq");
				String billno = bill.getString("billno") + "_" + rowIndex + "_" + costAccountNum;

				if (hasGenBillNo.contains(billno)) {
					continue;
				}
				hasGenBillNo.add(billno);

				DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
				allocBill.set("billno", billno);

				allocBill.set("entrysrc", "calcres");
				allocBill.set("matcostinfo", matCostInfo.get("id"));

				setBillData(allocBill, bill, costAccountMap, costRecDateMap, matAllocStdMap);
				allocBill.set("isreturnitem", bill.getBoolean("isrework"));

				BigDecimal totalStandardamt = BigDecimal.ZERO;
				BigDecimal qty = bill.getBigDecimal("qty");
				for (Map<String, Object> row : matCostInfoList) {
					String datatype = (String) row.get("datatype");
					// Rows with a null datatype pass this filter and are summed like types 2 and
					// 3.
					if (datatype != null && (!"2".equals(datatype) && !"3".equals(datatype))) {
						continue; // 仅处理datatype为2、3的成本行
					}

					BigDecimal standardcost = row.get("stdprice") == null ? BigDecimal.ZERO
							: (BigDecimal) row.get("stdprice"); // 标准单价，允许空值
					// Each cost row is rounded to amtPrecision with HALF_UP before
					// summing. With qty 3 at precision 2, prices 1.235 and 0.333 give 3.71 + 1.00
					// = 4.71. setEntryDataForStd uses the same filter and rounding, so its
					// subentry amounts add up to this useamount; keep both loops in step.
					BigDecimal standardamt = standardcost.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP);
					totalStandardamt = totalStandardamt.add(standardamt);
				}
				allocBill.set("useamount", totalStandardamt);

				Long costobject = bill.getLong("costobject");
				if (costobject != null && costobject != 0) {
					setEntryDataForStd(allocBill, bill, costAccountMap, matCostInfoList);
					setDirAllocData(allocBill);
				}

				billList.add(allocBill);
				hasCostInfoMatSet.add(matCombKey);
				// Index 3 of the "#"-split key is the material id, as getMatCostInfoKey also reads
				// it.
				hasCostInfoMatIdSet.add(Long.parseLong(matCostInfoArr[3]));
			}
		}
	}

	/**
	 * 设置标准成本单据明细数据
	 *
	 * @param allocBill
	 *            待分配单据
	 * @param bill
	 *            传入源单信息
	 * @param costaccountMap
	 *            核算成本核算账簿信息
	 * @param matCostInfos
	 *            物料成本信息
	 */
	public static void setEntryDataForStd(DynamicObject allocBill, DynamicObject bill, Map<String, Object> costaccountMap,
			List<Map<String, Object>> matCostInfos) {
		// Builds one entry with one subentry per cost row of datatype null, 2 or 3, numbered from
		// 1. The entry amount is the useamount computed earlier, and the subentry amounts with seq
		// are then passed to BigDecimalUtils.dealDiff against that amount.
		DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entryentity.addNew();

		entry.set("costobejctentry", bill.getLong("costobject"));
		entry.set("qty", bill.getBigDecimal("qty"));

		DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
		BigDecimal totalStandardcost = BigDecimal.ZERO;
		BigDecimal stdQty = bill.getBigDecimal("qty");

		// Must be present in the map, since setScale unboxes it.
		Integer amtPrecision = (Integer) costaccountMap.get("amtprecision");
		
		if (!CadEmptyUtils.isEmpty(matCostInfos)) {
			int seq = 1;
			for (Map<String, Object> info : matCostInfos) {
				String datatype = (String) info.get("datatype");
				if (datatype != null && (!"2".equals(datatype) && !"3".equals(datatype))) {
					continue; // 仅处理datatype为2、3的成本行
				}
				DynamicObject sub = subentryentity.addNew();
				
				sub.set("seq", seq); 
				seq ++;
				
				sub.set("element", info.get("element"));
				sub.set("subelement", info.get("subelement"));

				if (info.get("qty") != null) {

					sub.set("calcbasis", info.get("calcbasis"));
					sub.set("resource", info.get("resource"));
					sub.set("submaterial", info.get("submaterial"));
					sub.set("submatverison", info.get("submatvers"));
					sub.set("subauxpty", info.get("subauxproperty"));

					// Example: bill qty 5 and a cost-row qty 2 gives subqty 10.
					BigDecimal subqty = stdQty.multiply((BigDecimal) info.get("qty"));
					sub.set("subqty", subqty);

				} else {

					sub.set("submaterial", allocBill.getLong("material"));
					sub.set("submatverison", allocBill.getLong("matversion"));
					sub.set("subauxpty", allocBill.getLong("auxpty"));
					// Rows without their own qty use the bill's material, version and aux
					// property; a zero bill qty is replaced by 1.
					sub.set("subqty", stdQty.compareTo(BigDecimal.ZERO) == 0 ? 1 : stdQty);
				}

				BigDecimal standardcost = info.get("stdprice") == null ? BigDecimal.ZERO
						: (BigDecimal) info.get("stdprice");
				sub.set("standardcost", standardcost);
				totalStandardcost = totalStandardcost.add(standardcost);

				BigDecimal standardamt = standardcost.multiply(stdQty).setScale(amtPrecision, RoundingMode.HALF_UP);
				sub.set("standardamt", standardamt);
			}
		}

		// The entry price is the sum of the unit prices, for example 1.235 + 0.333 = 1.568, while
		// the amount is the rounded total.
		entry.set("price", totalStandardcost);
		entry.set("amount", allocBill.getBigDecimal("useamount"));

		BigDecimalUtils.dealDiff(subentryentity, "seq", "standardamt", entry.getBigDecimal("amount"), amtPrecision);
	}

	/**
	 * A null list sets useamount to 0. Otherwise each row's standardcost times qty is rounded and
	 * summed, and the first row's id becomes matcostinfo, so a non-null list must not be empty.
	 */
	public static void countTotalStandardamtForStd(DynamicObject allocBill, DynamicObject bill,
			List<DynamicObject> effeResList, boolean isEffeRes, Integer amtPrecision) {
		if (effeResList == null) {
			allocBill.set("useamount", 0);
			return;
		}
		BigDecimal totalStandardamt = BigDecimal.ZERO;
		BigDecimal qty = bill.getBigDecimal("qty");
		for (DynamicObject entryRow : effeResList) {

			BigDecimal standardcost = entryRow.getBigDecimal("standardcost");
			BigDecimal standardamt = standardcost.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP);
			totalStandardamt = totalStandardamt.add(standardamt);
		}

		allocBill.set("useamount", totalStandardamt.setScale(amtPrecision, RoundingMode.HALF_UP));
		allocBill.set("matcostinfo", effeResList.get(0).get("id"));
	}

	/**
	 * Indexes 0 and 2 are not used. parseLong throws NumberFormatException when indexes 1, 3, 4 or
	 * 5 are not numeric.
	 */
	private static String getMatCostInfoKey(String[] matCostInfo, StringBuilder matKey) {

		matKey.setLength(0);

		// 下标：1库存组织，3物料，4物料版本，5辅助属性，6日期
		Long invorg = Long.parseLong(matCostInfo[1]);
		Long matId = Long.parseLong(matCostInfo[3]);
		Long matVerId = Long.parseLong(matCostInfo[4]);
		Long auxptyId = Long.parseLong(matCostInfo[5]);
		String bizDate = matCostInfo[6];

		matKey.append(invorg).append('@').append(matId).append('@').append(matVerId).append('@').append(auxptyId)
				.append('@').append(bizDate);
		return matKey.toString();
	}

	private static Date getCostRecDate(Map<String, Date> costRecDateMap, Map<String, Object> costAccountMap,
			DynamicObject bill) {
		// Same "costaccount@sourceEntryId" layout that splitScaAndAcaBill used to fill the map;
		// rows with source entry 0 never match and fall back to the audit date.
		String dateKey = costAccountMap.get("costaccountId") + "@" + bill.getLong("sourcebillentryid");

		Date costRecDate = costRecDateMap.get(dateKey) == null ? bill.getDate("auditdate") : costRecDateMap.get(dateKey);

		return costRecDate;
	}

}
