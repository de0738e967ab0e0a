/*
 * Supports standard cost roll-up upkeep: it walks cost BOM formula items up and down a BOM tree
 * per cost type, deletes calculation records and their simulation results across that tree, and
 * keeps the status, retry, error text, transmit date and lock of the sales-order calculation log
 * rows current. It also fetches configured BOM results from the manufacturing
 * product-configuration service. The BOM walk has two phases that run in order. The first climbs
 * to the top-level items and the second collects every item below them, and each phase stops at a
 * fixed depth in case a BOM refers back to itself. Each configuration lookup calls the remote
 * query, reads the results from the distributed cache path the reply names, and after every
 * request asks the service to clear its expansion cache. Log updates load rows, change fields in
 * memory and save them in one batch update per call.
 */
package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Holds only static methods, and the logger is its only field, so calls share no state beyond the
 * database, the distributed cache and the remote service.
 */
public class StdCalculateHelper {

    /**
     * Gets info traces of each configuration request and result, plus the errors of failed
     * deletions and configuration calls.
     */
    protected static final Log logger = LogFactory.getLog(StdCalculateHelper.class);

    /**
     * 获取所有bom树形图的公式项目
     */
    public static Set<String> getBomTreeKeycols(Long costType, Set<String> keycols) {

        // Each phase works on a copy. getTheTopFloorKeyCol rewrites the set it is given and
        // getBomTreeAllKeyCols clears and refills its second argument, so the caller's keycols is
        // never changed.
        Set<String> topFloorKeyCols = getTheTopFloorKeyCol(costType, new HashSet<>(keycols), 0);
        Set<String> bomTreeAllKeyCols = getBomTreeAllKeyCols(costType, topFloorKeyCols, new HashSet<>(), 0);
        // Adds the starting items back, because the upward walk may have swapped them for their
        // parents and the downward walk can stop before reaching them.
        bomTreeAllKeyCols.addAll(keycols);
        return bomTreeAllKeyCols;
    }

    /**
     * 获取最顶层项目
     */
    public static Set<String> getTheTopFloorKeyCol(Long costType, Set<String> keycols, int count) {

        // Each round finds cost BOM entries that use one of the current items as a child item;
        // each returned row carries the owning BOM's id and its own item.
        QFilter entryKeycolFilter = new QFilter("entry.entrykeycol", "in", keycols);
        DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom",
            "id,keycol,material,entry.entrymaterial entrymaterial,entry.entrykeycol entrykeycol",
            new QFilter[] { entryKeycolFilter });

        Set<Long> bomIds = new HashSet<>(10);
        boms.forEach(bom -> {
            // 替换公式项目,把子公式变为主公式
            keycols.remove(bom.getString("entrykeycol"));
            keycols.add(bom.getString("keycol"));
            bomIds.add(bom.getLong("id"));
        });

        // No BOM uses any current item as a child, so every item is already at the top and the set
        // is returned as it is; this is the normal end of the climb.
        if (CadEmptyUtils.isEmpty(bomIds)) {
            return keycols;
        }

        // Only BOM settings of this cost type count, and their items join the set so the next
        // round can climb from them too.
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and(new QFilter("bom", "in", bomIds));
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting", "material,keycol",
            new QFilter[] { filter });
        if (CadEmptyUtils.isEmpty(bomSettings)) {
            return keycols;
        }

        bomSettings.forEach(bomSetting -> keycols.add(bomSetting.getString("keycol")));

        // 如果bom循环引用，最多递归20次
        if (count > 20) {
            return keycols;
        }
        // count starts at 0 and is checked after the queries, so at most 22 rounds (counts 0
        // through 21) run before a cyclic BOM stops the climb.
        count++;
        return getTheTopFloorKeyCol(costType, keycols, count);
    }

    /**
     * 获取bom树下所有公式项目,包括主公式和子公式
     */
    public static Set<String> getBomTreeAllKeyCols(Long costTypeId, Set<String> topFloorKeyCols, Set<String> keycols,
        int count) {
        // The downward walk ends on a level with no items; keycols gathers every item seen on all
        // levels and is the returned result.
        if (CadEmptyUtils.isEmpty(topFloorKeyCols)) {
            return keycols;
        }

        // The current level is recorded before its BOMs are looked up, so top items are in the
        // result even when they have no BOM setting.
        keycols.addAll(topFloorKeyCols);
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and(new QFilter("keycol", "in", topFloorKeyCols));
        // Finds the BOMs that the current level's items are linked to in this cost type.
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting", "bom", new QFilter[] { filter });
        if (CadEmptyUtils.isEmpty(bomSettings)) {
            return keycols;
        }

        Set<Long> bomIds = new HashSet<>(10);
        bomSettings.forEach(bomSetting -> bomIds.add(bomSetting.getLong("bom")));

        filter = new QFilter("id", "in", bomIds);
        DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom",
            "material,entry.entrymaterial entrymaterial,entry.entrykeycol entrykeycol,entry.entryisjumplevel entryisjumplevel",
            new QFilter[] { filter });

        // 下层公式项目全部收集起来
        topFloorKeyCols.clear();
        // topFloorKeyCols was cleared just above and is refilled in place, so the caller's set is
        // used up. No visited check is made, so an item that shows up again lower down is queued
        // again, and only the depth cap ends a cyclic tree.
        boms.forEach(bom -> {
            topFloorKeyCols.add(bom.getString("entrykeycol"));
            keycols.add(bom.getString("entrykeycol"));
        });

        // A level whose BOMs have no entries ends the walk.
        if (CadEmptyUtils.isEmpty(topFloorKeyCols)) {
            return keycols;
        }

        // 如果bom循环引用次数超过20则不再继续遍历
        if (count > 20) {
            return keycols;
        }
        // Same cap as the upward walk: counts 0 through 21, so at most 22 levels.
        count++;
        return getBomTreeAllKeyCols(costTypeId, topFloorKeyCols, keycols, count);

    }

    /**
     * 删除所选卷算档案，以及其bom树下同名的卷算档案和对应的结果数据
     *
     * @param primaryKeyValues 要删除的数据的主键Ids
     * @return 删除的档案条数，失败返回-1
     */
    public static int deleteResultRecordDatas(Object[] primaryKeyValues) {
        // Loads the selected records to learn their cost type, items and names. The names link a
        // record to its namesakes elsewhere in the BOM tree.
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection records = QueryServiceHelper.query("cad_stdcalcrecord", "name,costtype,keycol",
            new QFilter[] { idFilter });

        // Once a record has set a non-empty cost type, later records' cost types are ignored, so
        // every deletion below is filtered by that one cost type.
        Long costType = 0L;
        Set<String> keycols = new HashSet<>(10);
        Set<String> recordName = new HashSet<>(10);
        for (DynamicObject record : records) {
            if (CadEmptyUtils.isEmpty(costType)) {
                costType = record.getLong("costtype");
            }
            keycols.add(record.getString("keycol"));
            recordName.add(record.getString("name"));
        }

        try {
            // 获取bom树形图下所有项目
            Set<String> bomTreeKeycols = StdCalculateHelper.getBomTreeKeycols(costType, keycols);

            QFilter ctFilter, kcFilter, nameFilter, idsFilter, resultFilter;
            List<Object> recordIds;
            int deleteSize = 0;
            // 按项目分批删除
            for (List<String> matKeycols : Lists.partition(new ArrayList<>(bomTreeKeycols), 20000)) {
                ctFilter = new QFilter("costtype", "=", costType);
                kcFilter = new QFilter("keycol", "in", matKeycols);
                nameFilter = new QFilter("name", "in", recordName);
                // Matches cost type, item and name together, so records with other names on the
                // same items are kept.
                recordIds = QueryServiceHelper.queryPrimaryKeys("cad_stdcalcrecord",
                    new QFilter[] { ctFilter, kcFilter, nameFilter }, null, -1);

                resultFilter = new QFilter("calcrecord", "in", recordIds);
                // 先删除结果表
                DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] { ctFilter, resultFilter });

                // 删除标准档案
                idsFilter = new QFilter("id", "in", recordIds);
                // Only record deletions are counted; result rows removed above do not add to the
                // returned size.
                deleteSize += DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[] { idsFilter });

            }
            return deleteSize;
        } catch (Exception e) {
            // Any failure in the walk or in a batch is logged and reported as -1 instead of a
            // count; this method does not undo batches finished before the failure.
            logger.error("卷算档案删除失败。", e);
            return -1;
        }
    }

    /**
     * 更新销售订单标准卷算执行日志表
     *
     * @param salOrderLogEntryIds 销售订单日志分录id
     * @param existResultKcs 已存在结果的 物料@辅助属性@配置号@跟踪号 标识
     * @param status 执行状态
     * @param errInfo 错误信息
     * @param taskId 计算任务id
     */
    public static void updateSalOrderLogs(List<Long> salOrderLogEntryIds, List<String> existResultKcs, String status,
        Boolean isCalc, String errInfo, Long taskId) {
        // Loads, as editable objects, every log row whose salorderentryid is in the list. Each row
        // is changed in memory and all are saved in a single update at the end.
        QFilter filter = new QFilter("salorderentryid", "in", salOrderLogEntryIds);
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog",
            "material,auxpty,configuredcode,tracknumber,status,operationtype,trytimes,lastexecdate,execlog,calctaskid",
            new QFilter[] { filter });
        for (DynamicObject log : logs) {
            // An empty status means each row's outcome comes from whether a result exists for its
            // key; otherwise the given status is applied to every row.
            if (CadEmptyUtils.isEmpty(status)) {
                // 判断档案中是否存在此销售订单分录
                String material = log.getString("material.id");
                DynamicObject auxptyObj = log.getDynamicObject("auxpty");
                // Rows without an auxiliary property use "0" in the key, so existResultKcs must
                // use the same placeholder, for example "1001@0@2001@3001".
                String auxpty = "0";
                if (auxptyObj != null) {
                    auxpty = auxptyObj.getString("id");
                }
                String configuredcode = log.getString("configuredcode.id");
                String tracknumber = log.getString("tracknumber.id");

                String key = material + "@" + auxpty + "@" + configuredcode + "@" + tracknumber;

                // A null or empty existResultKcs sends every row to "03", so the caller must pass
                // the keys of all results it found.
                if (CadEmptyUtils.isEmpty(existResultKcs) || !existResultKcs.contains(key)) {
                    log.set("status", "03");
                } else {
                    log.set("status", "02");
                }
            } else {
                log.set("status", status);
            }

            // 操作类型
            log.set("operationtype", isCalc ? "1" : "2");

            // The status is read back after being set, so the rules below follow a derived status
            // as well as a passed one.
            String logStatus = log.getString("status");

            // 执行中时更新重试次数和执行时间
            if ("01".equals(logStatus)) {
                // trytimes goes up by one each time this method leaves a row in "01".
                int time = log.getInt("trytimes");
                log.set("trytimes", time + 1);
                log.set("lastexecdate", TimeServiceHelper.now());
            }

            // Only "03" and "04" keep error text, cut to its first 2000 characters: a
            // 2500-character message keeps 2000. A null message becomes a single space, as does
            // execlog for every other status.
            if ("03".equals(logStatus) || "04".equals(logStatus)) {
                log.set("execlog",
                    errInfo == null ? " " : errInfo.length() > 2000 ? errInfo.substring(0, 2000) : errInfo);
            } else {
                log.set("execlog", " ");
            }

            // 设置单据的计算任务
            log.set("calctaskid", taskId);
        }

        SaveServiceHelper.update(logs);
    }

    /**
     * 更新日志状态信息
     */
    public static void updateLogStatusInfo(List<Long> salOrderLogEntryIds, String status, String errInfo,
        Boolean isCalc) {
        // Selects rows the same way as updateSalOrderLogs but changes only status and text fields.
        // isCalc picks which pair is written and must not be null.
        QFilter filter = new QFilter("salorderentryid", "in", salOrderLogEntryIds);
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog",
            "status,execlog,updatestatu,updatelog", new QFilter[] { filter });
        for (DynamicObject log : logs) {
            if (isCalc) {
                log.set("status", status);
                log.set("execlog",
                    errInfo == null ? " " : errInfo.length() > 2000 ? errInfo.substring(0, 2000) : errInfo);
            } else {
                // The update-side pair leaves status alone; its error text follows the same
                // 2000-character cut and null-to-space rule.
                log.set("updatestatu", status);
                log.set("updatelog",
                    errInfo == null ? " " : errInfo.length() > 2000 ? errInfo.substring(0, 2000) : errInfo);
                // An "F" update status also blanks the calculation error text in execlog, while
                // other update statuses leave it as it was.
                if ("F".equals(status)) {
                    log.set("execlog", " ");
                }
            }
        }

        SaveServiceHelper.update(logs);
    }

    /**
     * 调用MMC侧的选配接口
     *
     * @param manuOrg 生产组织
     * @param configCodeIds 要进行选配的配置号
     * @param calcDate 计算时间
     * @param failMatId 获取选配结果失败的物料id
     * @return 选配结果
     */
    public static List<String> getConfigBomInfoJsStrNew(Long manuOrg, Long wbs, List<Long> configCodeIds, Date calcDate,
        boolean noConfigBomThrow, Set<Long> failMatId) {

        // Each element is the JSON text of one batch, mapping config code id to its parsed result
        // object; batches that fail add nothing.
        List<String> configBomInfoJsStrList = new ArrayList<>(10);
        logger.info("调用制造新产品选配查询接口开始。生产组织id：{}，配置号id：{}，计算日期：{}", manuOrg, configCodeIds, calcDate);
        // An empty id list returns an empty list without calling the service or throwing, unlike
        // the case below where every batch fails.
        if (CadEmptyUtils.isEmpty(configCodeIds)) {
            return configBomInfoJsStrList;
        }
        long start = System.currentTimeMillis();

        int count = 1;
        // 分批大小，默认200
        int partitionSize = CadBgParamUtils.getCadParamForInt("configBomPartitionSize", 200);
        // 如果配置号太多，分批查
        for (List<Long> configCodeIdSubList : Lists.partition(configCodeIds, partitionSize)) {
            // Created outside try so the finally block can pass the same parameters, uuid
            // included, to the cache-clearing call.
            JSONObject paramObject = new JSONObject();
            try {
                paramObject.put("searchTime", calcDate);
                paramObject.put("isNeedProRoute", true);
                paramObject.put("model", "model_cost");
                paramObject.put("org", manuOrg);
                paramObject.put("wbs", wbs);
                // The id list is sent as its toString text, for example "[11, 12]".
                paramObject.put("configCodeList", configCodeIdSubList.toString());
                paramObject.put("purchaseExpand", Boolean.FALSE);// 面向采购件的BOM路线是否需要展开
                // A fresh uuid per batch gives every request its own id, and the clear call in
                // finally sends the same one.
                paramObject.put("uuid", ID.genLongId());
                JSONObject returnJsonObject = getJsonObject(paramObject);
                String status = returnJsonObject.getString("status");
                JSONObject js = returnJsonObject.getJSONObject("data");
                logger.info("新选配接口，获取选配结果：{}", js == null ? "null" : js.toString());
                // A "failed" reply skips the batch without recording failed ids or adding a
                // result; the finally block still clears the cache.
                if ("failed".equals(status)) {
                    continue;
                }
                // 记录选配失败的配置号，并抛出异常
                Set<Long> failIdSet = Sets.newHashSet();

                // Collects only this batch's successes; each batch starts with a new object.
                JSONObject resultObject = new JSONObject();
                if (js != null) {
                    Object configIdKeyListObj = js.get("configIdKeyList");
                    // The reply names the cache region that holds the results and lists the cache
                    // keys to read from it.
                    String redisCachePath = js.getString("redisCachePath");// 缓存服务器路径
                    DistributeSessionlessCache cache =
                        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(redisCachePath);
                    if (configIdKeyListObj != null) {
                        // The key list may come as a JSONArray or as a plain list. The JSONArray
                        // branch skips keys whose cached value is empty, while the list branch
                        // parses every value.
                        if (configIdKeyListObj instanceof JSONArray) {
                            JSONArray configIdKeyList = (JSONArray)configIdKeyListObj;
                            for (int i = 0; i < configIdKeyList.size(); i++) {
                                String cacheKeyString = configIdKeyList.getString(i);
                                String value = getString(cache, cacheKeyString);
                                if (!CadEmptyUtils.isEmpty(value)) {
                                    // The config code id is the key text before its first
                                    // underscore: key "1001_5" gives "1001".
                                    String configId = cacheKeyString.substring(0, cacheKeyString.indexOf("_"));
                                    // 记录成功结果
                                    JSONObject configBomInfoJSONObject = (JSONObject)JSON.parse(value);
                                    // A parsed result counts as a success unless its own status is
                                    // "failed"; the cast expects each cached value to be a JSON
                                    // object.
                                    if (configBomInfoJSONObject != null
                                        && !"failed".equals(configBomInfoJSONObject.get("status"))) {
                                        logger.info("新选配接口，配置号：{}，获取选配结果：{}", configId, value);
                                        resultObject.put(configId, configBomInfoJSONObject);
                                    } else {
                                        logger.info("新选配接口，配置号：{}，获取选配结果失败。", configId);
                                        failIdSet.add(Long.parseLong(configId));
                                    }
                                }
                            }
                        } else {
                            List<String> configIdKeyList = (ArrayList<String>)configIdKeyListObj;
                            for (int i = 0; i < configIdKeyList.size(); i++) {
                                String cacheKeyString = configIdKeyList.get(i);
                                String value = getString(cache, cacheKeyString);
                                JSONObject configBomInfoJSONObject = (JSONObject)JSON.parse(value);
                                String configId = cacheKeyString.substring(0, cacheKeyString.indexOf("_"));
                                // 记录成功结果
                                if (configBomInfoJSONObject != null
                                    && !"failed".equals(configBomInfoJSONObject.get("status"))) {
                                    logger.info("新选配接口，配置号：{}，获取选配结果：{}", configId, value);
                                    resultObject.put(configId, configBomInfoJSONObject);
                                } else {
                                    logger.info("新选配接口，配置号id：{}，获取选配结果失败。", configId);
                                    failIdSet.add(Long.parseLong(configId));
                                }
                            }
                        }
                    }
                }
                // Failed ids are resolved to their config code numbers and materials. The
                // materials go into failMatId whether or not the method throws, so the caller sees
                // them in both modes.
                if (failIdSet.size() > 0) {
                    QFilter qf = new QFilter("id", "in", failIdSet);
                    DynamicObject[] dyos = BusinessDataServiceHelper.load("bd_configuredcode", "material,number",
                        qf.toArray());
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject dyo : dyos) {
                        sb.append(",").append(dyo.getString("number"));
                        failMatId.add(dyo.getLong("material.id"));
                    }
                    // The message lists numbers each preceded by a comma, for example
                    // ",CC01,CC02". This throw lands in the catch below, which logs it and
                    // rethrows it because noConfigBomThrow is set.
                    if (noConfigBomThrow) {
                        throw new KDBizException(
                            String.format(ResManager.loadKDString("新选配接口，配置号：%1$s，获取选配结果失败。",
                                "StdCalculateHelper_0", "macc-cad-common", new Object[0]), sb));
                    }
                }
                // With noConfigBomThrow off, a batch with failures still adds its partial result,
                // and a batch whose keys all failed adds "{}".
                String res = resultObject.toString();
                configBomInfoJsStrList.add(res);

                logger.info("分批获取产品选配结果--第{}批获取选配的结果：{}", count, res);
                count++;
            } catch (Exception e) {
                logger.error("调用制造新产品选配查询接口失败。错误信息:", e);
                if (noConfigBomThrow) {
                    throw e;
                }
            } finally {
                // Runs on success, skip and failure alike, so the service is asked to clear the
                // expansion cache for every request sent.
                clearConfigBomExpandCache(paramObject);
            }
        }
        // If no batch produced a result, the call fails even with noConfigBomThrow off, naming
        // every requested config code.
        if (configBomInfoJsStrList.isEmpty()) {
            QFilter qf = new QFilter("id", "in", configCodeIds);
            DynamicObject[] dyos = BusinessDataServiceHelper.load("bd_configuredcode", "number", qf.toArray());
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dyo : dyos) {
                sb.append(",").append(dyo.getString("number"));
            }
            throw new KDBizException(
                String.format(ResManager.loadKDString("新选配接口，配置号：%1$s，获取选配结果失败。", "StdCalculateHelper_0", "macc-cad-common", new Object[0]),
                    sb));
        }
        logger.info("调用制造新产品选配查询接口结束。共获取{}批选配结果。耗时：{}", configBomInfoJsStrList.size(), System.currentTimeMillis() - start);
        return configBomInfoJsStrList;
    }

    /*
     * 按变式物料逐个调用选配接口
     */
    public static List<String> getConfigBomInfoJsStrNew(Long manuOrg, Set<Long> materialIds, Long wbs, Date calcDate,
        boolean noConfigBomThrow, Set<Long> failMatId) {
        // Uses the same request and cache-reading steps as the batch version, but makes one call
        // per material and sends matId instead of configCodeList. Failures are tracked by material
        // id.
        List<String> configBomInfoJsStrList = new ArrayList<>(10);
        logger.info("变式物料-调用制造产品选配查询接口开始。生产组织id：{}，物料：{}，计算日期：{}", manuOrg, materialIds, calcDate);
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return configBomInfoJsStrList;
        }
        long start = System.currentTimeMillis();

        // Shared by all materials, so the failure check after the loop covers the whole set.
        Set<Long> failIdSet = Sets.newHashSet();
        // 每一个物料调用一次选配接口
        for (Long materialId : materialIds) {
            JSONObject paramObject = new JSONObject();
            try {
                paramObject.put("searchTime", calcDate);
                paramObject.put("isNeedProRoute", true);
                paramObject.put("model", "model_cost");
                paramObject.put("org", manuOrg);
                paramObject.put("wbs", wbs);
                paramObject.put("matId", materialId);
                paramObject.put("purchaseExpand", Boolean.FALSE);// 面向采购件的BOM路线是否需要展开
                paramObject.put("uuid", ID.genLongId());
                JSONObject returnJsonObject = getJsonObject(paramObject);
                String status = returnJsonObject.getString("status");
                JSONObject js = returnJsonObject.getJSONObject("data");
                logger.info("选配接口，获取选配结果：{}", js == null ? "null" : js.toString());
                // A "failed" reply ends the whole method at once with the results gathered so far,
                // skipping the remaining materials and the failure check below. The finally block
                // still clears this request's cache.
                if ("failed".equals(status)) {
                    // 返回已获取的结果
                    return configBomInfoJsStrList;
                }
                // 失败时是否抛异常在循环结束后统一判断
                JSONObject resultObject = new JSONObject();
                if (js != null) {
                    Object configIdKeyListObj = js.get("configIdKeyList");
                    String redisCachePath = js.getString("redisCachePath");// 缓存服务器路径
                    DistributeSessionlessCache cache =
                        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(redisCachePath);
                    if (configIdKeyListObj != null) {
                        if (configIdKeyListObj instanceof JSONArray) {
                            JSONArray configIdKeyList = (JSONArray)configIdKeyListObj;
                            for (int i = 0; i < configIdKeyList.size(); i++) {
                                String cacheKeyString = configIdKeyList.getString(i);
                                String value = getString(cache, cacheKeyString);
                                if (!CadEmptyUtils.isEmpty(value)) {
                                    String configId = cacheKeyString.substring(0, cacheKeyString.indexOf("_"));
                                    // 记录成功结果
                                    JSONObject configBomInfoJSONObject = (JSONObject)JSON.parse(value);
                                    if (configBomInfoJSONObject != null
                                        && !"failed".equals(configBomInfoJSONObject.get("status"))) {
                                        logger.info("选配接口，物料id：{}，获取选配结果：{}", materialId, value);
                                        resultObject.put(configId, configBomInfoJSONObject);
                                    } else {
                                        logger.info("选配接口，物料id：{}，获取选配结果失败。", materialId);
                                        // The material id is recorded, not the config id, so
                                        // several failed config codes of one material count once.
                                        failIdSet.add(materialId);
                                    }
                                }
                            }
                        } else {
                            List<String> configIdKeyList = (ArrayList<String>)configIdKeyListObj;
                            for (int i = 0; i < configIdKeyList.size(); i++) {
                                String cacheKeyString = configIdKeyList.get(i);
                                String value = getString(cache, cacheKeyString);
                                JSONObject configBomInfoJSONObject = (JSONObject)JSON.parse(value);
                                String configId = cacheKeyString.substring(0, cacheKeyString.indexOf("_"));
                                // 记录成功结果
                                if (configBomInfoJSONObject != null
                                    && !"failed".equals(configBomInfoJSONObject.get("status"))) {
                                    logger.info("选配接口，物料id：{}，获取选配结果：{}", materialId, value);
                                    resultObject.put(configId, configBomInfoJSONObject);
                                } else {
                                    logger.info("选配接口，物料id：{}，获取选配结果失败。", materialId);
                                    failIdSet.add(materialId);
                                }
                            }
                        }
                    }
                }
                String res = resultObject.toString();
                if (!CadEmptyUtils.isEmpty(res)) {
                    configBomInfoJsStrList.add(res);
                }
            } catch (Exception e) {
                logger.error("变式物料-调用制造新产品选配查询接口失败。错误信息:", e);
                // With noConfigBomThrow set, the first exception ends the method; otherwise that
                // material is skipped and the loop goes on.
                if (noConfigBomThrow) {
                    throw e;
                }
            } finally {
                clearConfigBomExpandCache(paramObject);
            }
        }

        // 抛异常
        if (noConfigBomThrow && failIdSet.size() > 0) {
            QFilter qf = new QFilter("id", "in", failIdSet);
            DynamicObject[] dyos = BusinessDataServiceHelper.load("bd_material", "number", qf.toArray());
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dyo : dyos) {
                sb.append(",").append(dyo.getString("number"));
            }
            failMatId.addAll(failIdSet);
            throw new KDBizException(
                String.format(ResManager.loadKDString("选配接口，物料编码：%1$s，获取选配结果失败。", "StdCalculateHelper_1", "macc-cad-common", new Object[0]),
                    sb));
        }

        logger.info("变式物料-调用制造产品选配查询接口结束。耗时：{}", System.currentTimeMillis() - start);
        return configBomInfoJsStrList;
    }

    /**
     * Asks the product-configuration service to drop the BOM expansion cache for the request
     * described by paramObject; its result is ignored.
     */
    private static void clearConfigBomExpandCache(JSONObject paramObject) {
        DispatchServiceHelper.invokeBizService("mmc", "pdm", "proConfigListQueryService",
            "clearConfigBomExpandCache", new Object[] {paramObject.toString()});
    }

    /**
     * Reads one cached entry by key and casts it to String; callers parse that text as JSON.
     */
    private static String getString(DistributeSessionlessCache cache, String cacheKeyString) {
        return (String)cache.get(cacheKeyString);
    }

    /**
     * Calls getBatchProdConfigListByFeature with the parameters serialized to JSON text and casts
     * the reply. Callers read status and data from it inside their try blocks, so a null reply is
     * handled there like any other failure.
     */
    private static JSONObject getJsonObject(JSONObject paramObject) {
        JSONObject returnJsonObject =
            (JSONObject)DispatchServiceHelper.invokeBizService("mmc", "pdm", "proConfigListQueryService",
                "getBatchProdConfigListByFeature", new Object[] {paramObject.toString()});
        return returnJsonObject;
    }

    /**
     * 检测状态为执行中的日志，若无执行时间或执行时间已超过一小时，则将状态更新为03；
     * 某核算维度下没有仍在一小时内执行中的日志时，释放该核算维度的计算锁
     */
    public static void updateDataStatus() {
        // One now is shared by every row, so all rows are judged against the same instant.
        Date now = TimeServiceHelper.now();
        // Only rows still in "01" are checked, across all cost types.
        QFilter filter = new QFilter("status", "=", "01");
        DynamicObject[] logs =
            BusinessDataServiceHelper.load("sca_salorderstdcalclog", "costtype,status,lastexecdate", new QFilter[] {filter});
        if (CadEmptyUtils.isEmpty(logs)) {
            return;
        }

        // 以核算维度进行分组排查是否需要更新
        Map<Long, Map<String, List<DynamicObject>>> costTypeLogObjListMap = new HashMap<>(16);
        long costType;
        Date lasteExecdDate;
        for (DynamicObject log : logs) {
            costType = log.getLong("costtype.id");
            lasteExecdDate = log.getDate("lastexecdate");
            // Each cost type gets a map with up to two lists: "noNeedUpdate" for rows still
            // running and "needUpdate" for stale rows that are now set to "03".
            Map<String, List<DynamicObject>> groupLogsMap =
                costTypeLogObjListMap.computeIfAbsent(costType, p -> new HashMap<>());

            // Seconds from the last execution to now. Up to 3600 (one hour) keeps the row running,
            // so 3599 stays "01" and 3601 becomes "03"; a row with no date is always stale.
            long second = DateUtils.getSecond(lasteExecdDate, now);

            // 不需要更新的单据
            if (lasteExecdDate != null && second <= 60 * 60) {
                groupLogsMap.computeIfAbsent("noNeedUpdate", p -> new ArrayList<>()).add(log);
            } else {
                // 需要更新的单据
                log.set("status", "03");
                groupLogsMap.computeIfAbsent("needUpdate", p -> new ArrayList<>()).add(log);
            }
        }

        for (Map.Entry<Long, Map<String, List<DynamicObject>>> entry : costTypeLogObjListMap.entrySet()) {
            Long costTypeId = entry.getKey();
            Map<String, List<DynamicObject>> logObjsMap = entry.getValue();

            // 更新
            List<DynamicObject> needUpdateLogs = logObjsMap.get("needUpdate");
            // A cost type with no stale rows is skipped entirely, and its lock is not touched.
            if (CadEmptyUtils.isEmpty(needUpdateLogs)) {
                continue;
            }

            // Stale rows are saved for each cost type before its lock can be released.
            SaveServiceHelper.update(needUpdateLogs.toArray(new DynamicObject[] {}));
            List<DynamicObject> noNeedUpdateLogs = logObjsMap.get("noNeedUpdate");
            // The calculation lock keyed by the cost type id is released only when none of that
            // cost type's running rows is within the hour. Two stale rows and no fresh one release
            // it; a single fresh row keeps it.
            if (CadEmptyUtils.isEmpty(noNeedUpdateLogs)) {
                MutexHelper.release("cad_stdcalcnew", "calculate", String.valueOf(costTypeId));
            }
        }
    }

    /**
     * 更新销售订单日志中流转日时间字段的值，取流转日最早的生产订单写入
     *
     * @param ids 要更新流转日期的信息id
     */
    public static void updateSalOrderLogTime(List<Long> ids, List<Long> orgIds) {
        // Only rows with no transmittime yet are loaded. When ids are given they take priority and
        // orgIds is ignored; with only orgIds, rows of those orgs are loaded; with neither, all
        // such rows are.
        QFilter filter = null;
        if (ids == null && orgIds == null) {
            filter = new QFilter("transmittime", "is null", null);
        } else if (ids == null) {
            filter = new QFilter("org", "in", orgIds);
            filter.and(new QFilter("transmittime", "is null", null));
        } else {
            filter = new QFilter("id", "in", ids);
            filter.and(new QFilter("transmittime", "is null", null));
        }
        DynamicObject[] logs = BusinessDataServiceHelper.load("sca_salorderstdcalclog",
            "manuorg,material,auxpty,configuredcode,tracknumber,project,wbs,transmittime", new QFilter[] {filter});
        if (CadEmptyUtils.isEmpty(logs)) {
            return;
        }

        // These lists feed IN filters on the order queries. Duplicates are kept, and rows whose
        // org or material CadEmptyUtils reports empty are left out of every list.
        List<Long> manuOrgIds = new ArrayList(10);
        List<Long> materialIds = new ArrayList(10);
        List<Long> configuredCodeIds = new ArrayList(10);
        List<Long> tracknumberIds = new ArrayList(10);
        long manuorg, material, configuredcode, tracknumber;
        for (DynamicObject log : logs) {
            manuorg = log.getLong("manuorg.id");
            material = log.getLong("material.id");
            if (CadEmptyUtils.isEmpty(manuorg) || CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            manuOrgIds.add(manuorg);
            materialIds.add(material);

            configuredcode = log.getLong("configuredcode.id");
            // Config code and track number are added only when set, so a log without them adds
            // nothing to those filters.
            if (!CadEmptyUtils.isEmpty(configuredcode)) {
                configuredCodeIds.add(configuredcode);
            }

            tracknumber = log.getLong("tracknumber.id");
            if (!CadEmptyUtils.isEmpty(tracknumber)) {
                tracknumberIds.add(tracknumber);
            }
        }

        // The date field can be changed through the background parameter mftOrderDateField; it is
        // used in the filter, the selected column and the sort.
        String mftOrderDateField = CadBgParamUtils.getCadBgParamForString("mftOrderDateField", "treeentryentity.transmittime");

        // 开始找生产订单
        filter = new QFilter("org", "in", manuOrgIds);
        filter.and(new QFilter("treeentryentity.material.masterid", "in", materialIds));
        filter.and(new QFilter("treeentryentity.configuredcode", "in", configuredCodeIds));
        filter.and(new QFilter("treeentryentity.tracknumber", "in", tracknumberIds));
        filter.and(new QFilter(mftOrderDateField, "is not null", null));

        // 查询三张单据并合并
        DataSet mftOrders =
            QueryServiceHelper.queryDataSet("updateSalOrderLogTime", "pom_mftorder",
                "org,treeentryentity.material.masterid material,"
                    + "treeentryentity.auxproperty auxproperty,treeentryentity.configuredcode configuredcode,"
                    + "treeentryentity.tracknumber tracknumber,"
                    + "treeentryentity.bdproject project,treeentryentity.wbs wbs," + mftOrderDateField + " transmittime",
                new QFilter[] {filter}, mftOrderDateField + " asc");

        DataSet omOrders =
            QueryServiceHelper.queryDataSet("updateSalOrderLogTime", "om_mftorder",
                "org,treeentryentity.material.masterid material,"
                    + "treeentryentity.auxproperty auxproperty,treeentryentity.configuredcode configuredcode,"
                    + "treeentryentity.tracknumber tracknumber,"
                    + "treeentryentity.bdproject project,treeentryentity.wbs wbs," + mftOrderDateField + " transmittime",
                new QFilter[] {filter}, mftOrderDateField + " asc");

        // All three queries select the same columns under the same aliases, so union can stack
        // their rows into one set.
        DataSet propOrders =
            QueryServiceHelper.queryDataSet("updateSalOrderLogTime", "prop_mftorder",
                "org,treeentryentity.material.masterid material,"
                    + "treeentryentity.auxproperty auxproperty,treeentryentity.configuredcode configuredcode,"
                    + "treeentryentity.tracknumber tracknumber,"
                    + "treeentryentity.bdproject project,treeentryentity.wbs wbs," + mftOrderDateField + " transmittime",
                new QFilter[] {filter}, mftOrderDateField + " asc");

        long auxpty, project, wbs;
        Map<String, Date> matTrackDateMap = new HashMap<>(16);
        // The combined set is read once, in the loop below.
        DataSet dataSet = mftOrders.union(omOrders);
        if (propOrders != null) {
            dataSet = dataSet.union(propOrders);
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();

            if (row == null) {
                continue;
            }

            manuorg = row.getLong("org");
            material = row.getLong("material");
            auxpty = row.getLong("auxproperty");
            configuredcode = row.getLong("configuredcode");
            tracknumber = row.getLong("tracknumber");
            project = row.getLong("project");
            wbs = row.getLong("wbs");

            // Must list the same seven fields, in the same order, as the log key below, for
            // example "10@20@0@30@40@0@0". Each query is sorted but their union is not, so the
            // earliest date across the three order kinds is kept.
            String key = manuorg + "@" + material + "@" + auxpty + "@" + configuredcode + "@" + tracknumber + "@"
                + project + "@" + wbs;

            // 每个key只保留最早的流转日期
            matTrackDateMap.merge(key, row.getDate("transmittime"), (kept, date) -> date.before(kept) ? date : kept);
        }

        // No matching order means nothing to write, so the loaded logs are not saved.
        if (CadEmptyUtils.isEmpty(matTrackDateMap)) {
            return;
        }

        // 根据key进行匹配赋值
        for (DynamicObject log : logs) {
            // A log gets the earliest date of the order whose seven references all match its own;
            // a log that matches no order keeps its empty transmittime.
            manuorg = log.getLong("manuorg.id");
            material = log.getLong("material.id");
            auxpty = log.getLong("auxpty.id");
            configuredcode = log.getLong("configuredcode.id");
            tracknumber = log.getLong("tracknumber.id");
            project = log.getLong("project.id");
            wbs = log.getLong("wbs.id");

            String key = manuorg + "@" + material + "@" + auxpty + "@" + configuredcode + "@" + tracknumber + "@"
                + project + "@" + wbs;
            if (matTrackDateMap.containsKey(key)) {
                log.set("transmittime", matTrackDateMap.get(key));
            }
        }

        // Every loaded log is saved, whether or not it changed.
        SaveServiceHelper.update(logs);
    }

    /**
     * 获取核算维度关联的默认规则方案的id
     *
     * @param costTypeId 核算维度id
     * @return 默认规则方案主键
     */
    public static Long getPriceSchemeId(Long costTypeId) {
        // Looks for the rule plan of this cost type that is both flagged default and enabled.
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and(new QFilter("default", "=", true));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject plan = QueryServiceHelper.queryOne("cad_calcruleplan", "id", new QFilter[] {filter});

        // Returns 0L rather than null when no plan matches.
        if (plan == null) {
            return 0L;
        } else {
            return plan.getLong("id");
        }
    }
}
