/*
 * Builds and repairs product groups (cad_productintogroup) that tie a main-product manufacturing
 * order entry to its co- and by-product entries, and links the matching cost objects
 * (cad_costobject) to those groups. fixProductGroupByCostObject drives the flow: it widens the
 * given cost objects to their whole groups, clears references to empty groups, reads order tree
 * rows from three order entities, groups child rows under their main-product head, then finds or
 * creates a group per head through one of the two getOrCreatPg variants. Groups are shared between
 * steps through one map keyed either by a composite material key or by an order entry id string,
 * so a group reached by either key is edited in place. Weights of new entries come either from BOM
 * co-entry quantities normalised to sum to one, or from active groups of type 4. The remaining
 * public methods are standalone queries over cost objects and order data.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 成本核算对象产品组Helper
 */
public class CostObjectProductGroupHelper {
  private static final Log logger = LogFactory.getLog(CostObjectProductGroupHelper.class);

  /**
   * 获取产品组数据
   */
  public static Map<String, DynamicObject> getProductGruopMainMatMap(
      final String acctOrgId,
      final Set<Object> mainMatIds,
      final List<Long> mainProBillIds,
      final boolean groupPOGen) {
    // 1. 查询使用中的产品组
    final Date now = new Date();
    // Builds a map from each main-product composite key to its active group; every condition added
    // to this list must hold: type 1 groups of the accounting organisation that contain one of the
    // given main materials and belong to one of the given order entry ids.
    final List<QFilter> qfList = new ArrayList<>(10);
    final Map<String, DynamicObject> productGruopMap = new HashMap<>(16);
    qfList.add(new QFilter("grouptype", QCP.equals, "1")); // 分组类型为1，产品
    final QFilter orgQF = new QFilter("calorg", QCP.equals, Long.valueOf(acctOrgId));
    qfList.add(orgQF);
    qfList.add(new QFilter("entryentity.material.masterid", QCP.in, mainMatIds)); // 获取全部的主产品
    // When groups are not generated per order entry, the caller passes a single 0 here, so only
    // groups whose probill is 0 are found; otherwise only groups owned by the listed main-product
    // entries are found.
    qfList.add(new QFilter("probill", QCP.in, mainProBillIds));
    qfList.add(new QFilter("status", QCP.equals, "C")); // 使用中
    // A group whose effectdate equals now counts as active, while one whose expdate equals now
    // does not.
    qfList.add(new QFilter("effectdate", "<=", now)); // 已经达到生效时间范围
    qfList.add(new QFilter("expdate", ">", now)); // 还没到达失效时间范围

    // 2. 遍历所有已有的分组数据
    final List<Object> pgIds =
        QueryServiceHelper.queryPrimaryKeys("cad_productintogroup", qfList.toArray(new QFilter[0]), "", -1);
    // Returning the empty map here also skips a load with no ids.
    if (CadEmptyUtils.isEmpty(pgIds)) {
      return productGruopMap;
    }
    final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cad_productintogroup");
    // Full objects are loaded rather than query rows because getOrCreatPg appends or edits entry
    // rows on them, and fixProductGroupByCostObject saves them back.
    final DynamicObject[] productGruops = BusinessDataServiceHelper.load(pgIds.toArray(), dataEntityType);
    for (final DynamicObject productGruop : productGruops) {
      final DynamicObjectCollection pgEntryEntity = productGruop.getDynamicObjectCollection("entryentity");
      for (final DynamicObject entryDyn : pgEntryEntity) {
        // Only the main-product entry (type C) of each group becomes a key, so the map answers
        // which group holds a given main product; if two groups yield the same key, the one loaded
        // later is kept.
        if ("C".equals(entryDyn.getString("producttype"))) {
          final long probill = productGruop.getLong("probill");
          // probill becomes part of the key only when groupPOGen is set, which matches how
          // getProBillMatCompoKey builds keys from order rows.
          final String pgMatCompoKey = getPGMatCompoKey(entryDyn, probill, groupPOGen);
          productGruopMap.put(pgMatCompoKey, productGruop);
        }
      }
    }

    return productGruopMap;
  }

  /**
   * 获取产品组分录唯一的物料映射
   */
  private static String getPGMatCompoKey(final DynamicObject pg, final Long probill, final boolean groupPOGen) {
    // Key layout is producttype@material@matversion@auxpty, plus @probill when groupPOGen is set.
    // For example, a main entry with material 1001, no version and no aux property gives
    // C@1001@0@0, or C@1001@0@0@5005 for order entry 5005. getProBillMatCompoKey builds the same
    // layout from order rows, and set membership between the two is how entries are matched.
    final StringBuilder sb = new StringBuilder();
    long materialId = pg.getLong("material.id");
    // If reading material.id yields no id, the plain material value on the row is read instead.
    if (CadEmptyUtils.isEmpty(materialId)) {
      materialId = pg.getLong("material");
    }
    sb.append(pg.get("producttype")).append('@').append(materialId);
    sb.append('@').append(pg.getLong("matversion.id")); // 记录物料版本ID
    sb.append('@').append(pg.getLong("auxpty.id"));
    if (groupPOGen) {
      // 每个投产有独立的产品组
      sb.append('@').append(probill);
    }
    return sb.toString();
  }

  /**
   * 获取投产产品组成，BOM上的子项投料
   */
  public static Map<String, BigDecimal> getProBillBomComp(final List<DynamicObject> proBills) {
    // Only main-product rows (type C) carry the BOM whose co-entries are read; several order rows
    // sharing one BOM are collected under that BOM id, so each gets its own keys.
    final Map<Long, List<Long>> proBillToBomIdMap = new HashMap<>(16);
    for (final DynamicObject proBill : proBills) {
      final String productType = proBill.getString("producttype");
      if ("C".equals(productType)) {
        // The value stored is the row's id field, which in rows from getMftOrderData is the order
        // header id; getWeight builds its lookup key from the same field.
        proBillToBomIdMap.computeIfAbsent(proBill.getLong("bomid"), s -> new ArrayList<>())
            .add(proBill.getLong("id"));
      }
    }

    // 查询BOM上子项投料数量
    final String fields =
        "id,copentry.copentrytype AS copentrytype, copentry.copentrymaterial.masterid AS copentrymaterial, copentry.copentryqty AS copentryqty";
    // Each result row is one BOM co-entry flattened with its header id, so a BOM yields as many
    // rows as it has co-entries.
    final DynamicObjectCollection boms =
        QueryServiceHelper.query("pdm_mftbom", fields, new QFilter[]{new QFilter("id", QCP.in,
            proBillToBomIdMap.keySet())});
    // Co-entry type codes are translated into the producttype letters used on order rows, so the
    // key can be matched in getWeight; a code outside these two maps to null, and that text then
    // appears in the key.
    final Map<String, String> bomTypeToMftType = new HashMap<>(2);
    bomTypeToMftType.put("10720", "A");
    bomTypeToMftType.put("10730", "B");
    final Map<String, BigDecimal> bomMatMap = new HashMap<>(16);
    for (final DynamicObject bom : boms) {
      // proBillIds is never null here, because the query only returns BOM ids that were taken from
      // this map's keys.
      final List<Long> proBillIds = proBillToBomIdMap.get(bom.getLong("id"));
      // 键：投产单ID@产品类型@物料
      for (final Long proBillId : proBillIds) {
        // Example: header 7001, a co-entry type mapped to B, material 2002 and quantity 4 give
        // 7001@B@2002 -> 4. A repeated key keeps the last quantity read.
        final StringBuilder matKey = new StringBuilder();
        matKey.append(proBillId).append('@').append(bomTypeToMftType.get(bom.get("copentrytype"))).append('@')
            .append(bom.get("copentrymaterial"));
        bomMatMap.put(matKey.toString(), bom.getBigDecimal("copentryqty"));
      }
    }
    return bomMatMap;
  }

  /**
   * 按是否主副产品进行分组
   */
  public static Map<Long, List<DynamicObject>> getMatGroupMap(final List<DynamicObject> proBillList) {
    // Rows must carry nodeId and pnodeId; a row with an empty pnodeId is a root and starts a group
    // keyed by its nodeId.
    final Map<Long, List<DynamicObject>> matGroupMap = new HashMap<>();
    // 先按根节点分组
    for (final DynamicObject row : proBillList) {
      if (CadEmptyUtils.isEmpty(row.getLong("pnodeId"))) {
        matGroupMap.computeIfAbsent(row.getLong("nodeId"), r -> new ArrayList<>()).add(row);
      }
    }
    // 再将子节点归入父节点所在的分组
    for (final DynamicObject row : proBillList) {
      // This second pass runs after every root is registered, so a child listed before its root is
      // still attached. Only children whose parent is a root are placed; deeper rows are logged
      // and left out.
      if (!CadEmptyUtils.isEmpty(row.getLong("pnodeId"))) {
        final List<DynamicObject> groupMap = matGroupMap.get(row.getLong("pnodeId"));
        if (groupMap != null) { // 用父节点的产品去获取归集到的主产品
          groupMap.add(row);
        } else {
          logger.info("matGroupMap的value值为null所对应的key-父节点ID-pnodeId：" + row.getLong("pnodeId"));
        }
      }
    }
    return matGroupMap;
  }

  /**
   * 找到已经存在的产品组，或新建一个产品组
   */
  public static DynamicObject getOrCreatPg(final Map<String, DynamicObject> pgMainMap,
      final Entry<Long, List<DynamicObject>> proMainMatGroup, final Map<String, BigDecimal> proBillBomComp,
      final String acctOrgId, final Map<Long, BigDecimal> weightMap, final boolean groupPOGen,
      final Map<Long, Long[]> entryIdToMatAuxptyMap) {
    // The list must start with its main-product row, and fixProductGroupByCostObject builds its
    // lists that way.
    final List<DynamicObject> proMainMatList = proMainMatGroup.getValue();
    // An empty or single-row list skips everything below, and null is returned, so a lone main
    // product gets no group.
    DynamicObject productGroup = null;
    // 子件大于1的需要组，判断是否已经存在使用中的产品组
    if (CollectionUtils.isNotEmpty(proMainMatList) && proMainMatList.size() > 1) {
      final DynamicObject mainMatRow = proMainMatList.get(0); // 主产品只能有一条
      // The head row's entryid serves two purposes: it is the key under which
      // dealExistProductGroup registers a group already referenced by its cost object, and it is
      // the probill part of the composite key.
      final Long probillId = mainMatRow.getLong("entryid");
      final String proMainMatIdKey = getProBillMatCompoKey(mainMatRow, probillId, groupPOGen, entryIdToMatAuxptyMap);
      // A group already referenced by the main product's cost object takes priority over one found
      // by material key.
      productGroup = pgMainMap.get(String.valueOf(probillId));
      if (productGroup == null) {
        productGroup = pgMainMap.get(proMainMatIdKey);
      }
      if (productGroup != null) { // 已经有该主产品的产品组
        final DynamicObjectCollection pgEntryEntity = productGroup.getDynamicObjectCollection("entryentity");
        final Set<String> pgMatSet = new HashSet<>();
        final long probill = productGroup.getLong("probill"); // 上阶投产
        // Keys of existing entries and of the order rows below both use the group's own probill,
        // so the two sides line up when groupPOGen adds probill.
        pgEntryEntity.forEach(pgRow -> pgMatSet.add(getPGMatCompoKey(pgRow, probill, groupPOGen)));
        // Because groupWeightMap starts empty, the first getWeight call computes normalised
        // weights for every row of the list at once, and later calls only read from it.
        final Map<Long, BigDecimal> groupWeightMap = new HashMap<>(proMainMatGroup.getValue().size());
        for (final DynamicObject proMat : proMainMatGroup.getValue()) {
          final String proBillMatCompoKey = getProBillMatCompoKey(proMat, probill, groupPOGen, entryIdToMatAuxptyMap);
          // 要涉及多个产品，所以在循环内维护权重
          final BigDecimal weight = getWeight(proMainMatGroup.getValue(), proMat, proBillBomComp, groupWeightMap);
          // An entry already present keeps its stored weight. Only new entries get the computed
          // weight, while weightMap still receives weights for all rows, which the caller may
          // write to cost objects.
          if (pgMatSet.contains(proBillMatCompoKey)) {
            continue;
          }
          // 精确匹配失败，按辅助属性为0的键再匹配一次
          final String proBillMatCompoKeyByZeroAuxpty =
              getProBillMatCompoKeyByZeroAuxpty(proMat, probill, groupPOGen, entryIdToMatAuxptyMap);
          // When the only difference is the aux property, the existing entry is rewritten in place
          // with this row's version and aux property instead of adding a second entry.
          if (pgMatSet.contains(proBillMatCompoKeyByZeroAuxpty)) {
            updatePGEntryEntity(pgEntryEntity, proMat, proBillMatCompoKeyByZeroAuxpty, probill, groupPOGen,
                entryIdToMatAuxptyMap);
            continue;
          }
          // 不存在则填充数据
          fillPGEntryEntity(pgEntryEntity, proMat, weight, entryIdToMatAuxptyMap);
          // Adding the key stops a later row with the same key from creating a duplicate entry.
          pgMatSet.add(proBillMatCompoKey);
        }
        // The caller's weightMap is filled here or through creatProductGroup, and stays empty when
        // no group is built.
        weightMap.putAll(groupWeightMap);
        groupWeightMap.clear();
      } else { // 没有，则新建一个
        final DynamicObject newPG =
            creatProductGroup(proMainMatGroup.getValue(), acctOrgId, new Date(), proBillBomComp, weightMap, groupPOGen,
                entryIdToMatAuxptyMap);
        productGroup = newPG;
        // The new group is cached under the main composite key, so a later list with the same main
        // key reuses it instead of creating another.
        pgMainMap.put(proMainMatIdKey, newPG);
      }
    }
    return productGroup;
  }

  /**
   * 找到已经存在的产品组，或新建一个产品组
   */
  public static DynamicObject getOrCreatPg(final Map<String, DynamicObject> pgMainMap,
      final Entry<Long, List<DynamicObject>> proMainMatGroup,
      final String acctOrgId,
      final boolean groupPOGen,
      final Map<Long, Long[]> entryIdToMatAuxptyMap) {
    // This variant runs for the path chosen by the relatmatbygroup standard cost parameter. It
    // never fills a weight map for the caller, so only main products get a weight written to their
    // cost object.
    if (CadEmptyUtils.isEmpty(proMainMatGroup.getValue()) || proMainMatGroup.getValue().size() <= 1) {
      return null;
    }
    // 子件大于1的需要组，判断是否已经存在使用中的产品组
    final List<DynamicObject> proMainMatList = proMainMatGroup.getValue();
    final DynamicObject mainMatRow = proMainMatList.get(0); // 主产品只能有一条
    final Long probillId = mainMatRow.getLong("entryid");
    final String proMainMatIdKey = getProBillMatCompoKey(mainMatRow, probillId, groupPOGen, entryIdToMatAuxptyMap);
    // Lookup order and key building are the same as in the BOM-based variant.
    DynamicObject productGroup = pgMainMap.get(String.valueOf(probillId));
    if (productGroup == null) {
      productGroup = pgMainMap.get(proMainMatIdKey);
    }
    if (productGroup != null) { // 已经有该主产品的产品组
      final DynamicObjectCollection pgEntryEntity = productGroup.getDynamicObjectCollection("entryentity");
      final Set<String> pgMatSet = new HashSet<>();
      final long probill = productGroup.getLong("probill"); // 上阶投产
      pgEntryEntity.forEach(pgRow -> pgMatSet.add(getPGMatCompoKey(pgRow, probill, groupPOGen)));
      // Existing entries are not re-weighted here, and new entries start at weight 1.
      for (final DynamicObject proMat : proMainMatGroup.getValue()) {
        final String proBillMatCompoKey = getProBillMatCompoKey(proMat, probill, groupPOGen, entryIdToMatAuxptyMap);
        if (pgMatSet.contains(proBillMatCompoKey)) {
          continue;
        }
        // 精确匹配失败，按辅助属性为0的键再匹配一次
        final String proBillMatCompoKeyByZeroAuxpty =
            getProBillMatCompoKeyByZeroAuxpty(proMat, probill, groupPOGen, entryIdToMatAuxptyMap);
        if (pgMatSet.contains(proBillMatCompoKeyByZeroAuxpty)) {
          updatePGEntryEntity(pgEntryEntity, proMat, proBillMatCompoKeyByZeroAuxpty, probill, groupPOGen,
              entryIdToMatAuxptyMap);
          continue;
        }
        // 不存在则填充数据
        final DynamicObject row =
            fillPGEntryEntity(pgEntryEntity, proMat, BigDecimal.ONE, entryIdToMatAuxptyMap);
        // Main and type A rows added to an existing group are switched from allocation type 1, set
        // by fillPGEntryEntity, to type 2.
        if ("C".equals(proMat.getString("producttype")) || "A"
            .equals(proMat.getString("producttype"))) {
          row.set("alloctype", "2");
        }
        pgMatSet.add(proBillMatCompoKey);
      }
    } else { // 没有，则新建一个
      // Weights come from active type 4 groups that share the main materials; when none match,
      // every weight stays 1.
      final Map<String, Map<String, BigDecimal>> gsProductGruopWeightMap = CostObjectProductGroupHelper.getGsProductGruopWeightMap(acctOrgId,
          proMainMatGroup.getValue());
      // As in the other variant, the new group is cached under the main composite key.
      final DynamicObject newPG =
          creatProductGroupByGS(proMainMatGroup.getValue(), acctOrgId, new Date(), gsProductGruopWeightMap, groupPOGen,
              entryIdToMatAuxptyMap);
      productGroup = newPG;
      pgMainMap.put(proMainMatIdKey, newPG);
    }

    return productGroup;
  }

  /**
   * 获取gs同步的产品组
   */
  public static Map<String, Map<String, BigDecimal>> getGsProductGruopWeightMap(final String acctOrgId,
      final List<DynamicObject> proBills) {
    // The result maps a main key material@version@auxpty to entry weights keyed
    // producttype@material@version@auxpty, for example 1001@0@0 -> {C@1001@0@0 -> 0.6, B@2002@0@0
    // -> 0.4}.
    final Map<String, Map<String, BigDecimal>> productGruopWeightMap = new HashMap<>(16);
    final Set<Long> mainMatIds = new HashSet<>(10);
    // Only main-product materials are used to find the type 4 groups.
    for (final DynamicObject proBill : proBills) {
      if (!"C".equals(proBill.getString("producttype"))) {
        continue;
      }
      mainMatIds.add(proBill.getLong("material"));
    }
    final Date now = new Date();
    final List<QFilter> qfList = new ArrayList<>(10);
    qfList.add(new QFilter("grouptype", QCP.equals, "4"));
    final QFilter orgQF = new QFilter("calorg", QCP.equals, Long.valueOf(acctOrgId));
    qfList.add(orgQF);
    qfList.add(new QFilter("entryentity.material.masterid", QCP.in, mainMatIds)); // 获取全部的主产品

    qfList.add(new QFilter("status", QCP.equals, "C")); // 使用中
    qfList.add(new QFilter("effectdate", "<=", now)); // 已经达到生效时间范围
    qfList.add(new QFilter("expdate", ">", now)); // 还没到达失效时间范围
    // Only the entry fields needed for keys and weights are loaded.
    final DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_productintogroup",
        "entryentity.material,entryentity.matversion,entryentity.auxpty,entryentity.producttype,entryentity" +
            ".alloctype,"
            + "entryentity.weight", qfList.toArray(new QFilter[0]), null);
    if (CadEmptyUtils.isEmpty(dynamicObjects)) {
      return productGruopWeightMap;
    }
    for (final DynamicObject dynamicObject : dynamicObjects) {
      final DynamicObjectCollection entryEntitys = dynamicObject.getDynamicObjectCollection("entryentity");
      String mainMat = "";
      final Map<String, BigDecimal> productInfos = new HashMap<>(16);
      for (final DynamicObject entryEntity : entryEntitys) {
        // Material, version and aux property ids form the entry key, and the main-product entry's
        // key names the whole group.
        final String mat = entryEntity.getLong("material.id") + "@" + entryEntity.getLong("matversion.id") +
            "@"
            + entryEntity.getLong(
            "auxpty"
                + ".id");
        // If a group has several type C entries, the last one read names the group.
        if ("C".equals(entryEntity.getString("producttype"))) {
          mainMat = mat;
        }
        productInfos.put(entryEntity.getString("producttype") + "@" + mat,
            entryEntity.getBigDecimal("weight"));
      }
      // Groups without a type C entry are skipped. Groups sharing a main key are merged, and a
      // later group overwrites equal entry keys.
      if (!CadEmptyUtils.isEmpty(mainMat)) {
        productGruopWeightMap.computeIfAbsent(mainMat, k -> new HashMap<>()).putAll(productInfos);
      }
    }
    return productGruopWeightMap;
  }

  /**
   * 获取投产单上唯一的物料映射
   */
  private static String getProBillMatCompoKey(final DynamicObject proBill, final Long probill,
      final boolean groupPOGen,
      final Map<Long, Long[]> entryIdToMatAuxptyMap) {
    // Unlike getPGMatCompoKey, version and aux property come from entryIdToMatAuxptyMap, whose
    // arrays hold [auxpty, bomversion]; index 1 is therefore appended before index 0 to keep the
    // material@version@auxpty order. An entry with no array gets @0@0.
    final StringBuilder sb = new StringBuilder();
    sb.append(proBill.get("producttype")).append('@')
        .append(proBill.get("material"));
    final long entryid = proBill.getLong("entryid");
    if (entryIdToMatAuxptyMap != null && entryIdToMatAuxptyMap.containsKey(entryid)) {
      final Long[] matAuxpty = entryIdToMatAuxptyMap.get(entryid);
      sb.append('@').append(matAuxpty[1]);
      sb.append('@').append(matAuxpty[0]);
    } else {
      sb.append('@').append("0").append('@').append("0");
    }
    if (groupPOGen) {
      sb.append('@').append(probill);
    }
    return sb.toString();
  }

  /**
   * 获取辅助属性为0时的产品组物料映射
   */
  private static String getProBillMatCompoKeyByZeroAuxpty(final DynamicObject proBill, final long probill,
      final boolean groupPOGen,
      final Map<Long, Long[]> entryIdToMatAuxptyMap) {
    // This uses the same layout as getProBillMatCompoKey, but the aux property part is always 0.
    // So a main row with material 1001, version 3 and aux property 9 is retried as C@1001@3@0
    // against entries stored without an aux property.
    final StringBuilder sb = new StringBuilder();
    sb.append(proBill.get("producttype")).append('@')
        .append(proBill.get("material"));
    final long entryid = proBill.getLong("entryid");
    if (entryIdToMatAuxptyMap != null && entryIdToMatAuxptyMap.containsKey(entryid)) {
      sb.append('@').append(entryIdToMatAuxptyMap.get(entryid)[1]);
    } else {
      sb.append('@').append("0");
    }
    sb.append('@').append("0");
    if (groupPOGen) {
      sb.append('@').append(probill);
    }
    return sb.toString();
  }

  /**
   * 填充产品组分录数据信息
   */
  private static DynamicObject fillPGEntryEntity(final DynamicObjectCollection productGroupEntry,
      final DynamicObject proBill, final BigDecimal weight, final Map<Long, Long[]> entryIdToMatAuxptyMap) {
    // The row is added to the passed collection before any field is set, so the caller's group
    // object already holds it when this returns.
    final DynamicObject row = productGroupEntry.addNew();
    // addNew has already grown the collection, so its size is the new row's number.
    row.set("seq", productGroupEntry.size());
    // The material is looked up in the bd_material cache by the row's material value; if nothing
    // is found, the entry's material id is 0.
    final DynamicObject material =
        BusinessDataServiceHelper.loadSingleFromCache(proBill.get("material"), "bd_material");
    // Version and aux property come from the entry's array [auxpty, bomversion]; without an array,
    // both are 0.
    final Long entryId = proBill.getLong("entryId");
    if (entryIdToMatAuxptyMap != null && entryIdToMatAuxptyMap.containsKey(entryId)) {
      final Long[] auxptyArr = entryIdToMatAuxptyMap.get(entryId);
      row.set("matversion" + "_id", auxptyArr[1]);
      row.set("auxpty" + '_' + "id", auxptyArr[0]);
    } else {
      row.set("matversion" + "_id", 0L);
      row.set("auxpty" + '_' + "id", 0L);
    }
    row.set("material" + "_" + "id", material == null ? 0L : material.getLong("id"));
    row.set("producttype", proBill.get("producttype"));
    // Main and type A rows default to allocation type 1 and all others to type 3; the GS-based
    // paths change this afterwards.
    if ("C".equals(proBill.getString("producttype")) || "A"
        .equals(proBill.getString("producttype"))) {
      row.set("alloctype", "1"); //默认正常分配
    } else {
      row.set("alloctype", "3"); //不分配
    }
    row.set("weight", weight);
    // Reference data for the ids just set is loaded into the row, so later key building can read
    // material.id, matversion.id and auxpty.id from it.
    BusinessDataServiceHelper.loadRefence(new DynamicObject[]{row}, row.getDynamicObjectType());
    return row;
  }

  /**
   * 更新产品组分录数据信息
   */
  private static void updatePGEntryEntity(final DynamicObjectCollection productGroupEntry,
      final DynamicObject proBill, final String proBillMatCompoKeyByZeroAuxpty, final Long probill,
      final boolean groupPOGen,
      final Map<Long, Long[]> entryIdToMatAuxptyMap) {
    // Every entry whose key equals the zero-aux key is rewritten, not only the first one.
    if (CadEmptyUtils.isEmpty(productGroupEntry)) {
      return;
    }
    for (final DynamicObject productGroupRow : productGroupEntry) {
      // Keys use the same probill and groupPOGen as the lookup key, so only entries with matching
      // type and material, matching version and an aux property of 0 are changed.
      final String pgMatCompoKey = getPGMatCompoKey(productGroupRow, probill, groupPOGen);
      if (!pgMatCompoKey.equals(proBillMatCompoKeyByZeroAuxpty)) {
        continue;
      }
      final Long entryId = proBill.getLong("entryId");
      if (entryIdToMatAuxptyMap != null && entryIdToMatAuxptyMap.containsKey(entryId)) {
        final Long[] auxptyArr = entryIdToMatAuxptyMap.get(entryId);
        productGroupRow.set("matversion" + "_id", auxptyArr[1]);
        productGroupRow.set("auxpty" + '_' + "id", auxptyArr[0]);
      } else {
        productGroupRow.set("matversion" + '_' + "id", 0L);
        productGroupRow.set("auxpty" + '_' + "id", 0L);
      }
      BusinessDataServiceHelper.loadRefence(new DynamicObject[]{productGroupRow}, productGroupRow.getDynamicObjectType());
    }
  }

  /**
   * 创建产品组
   */
  private static DynamicObject creatProductGroup(final List<DynamicObject> proBills,
      final String acctOrgId, final Date currdDate,
      final Map<String, BigDecimal> proBillBomComp, final Map<Long, BigDecimal> weightMap,
      final boolean groupPOGen,
      final Map<Long, Long[]> entryIdToMatAuxptyMap) {
    // The group is built in memory only. It gets a fresh id from DB.genLongId here and a number
    // later in dealProductGroup, and it is stored by the caller's save.
    final DynamicObject productGroup =
        BusinessDataServiceHelper.newDynamicObject("cad_productintogroup");
    final DynamicObjectCollection productGroupEntry = productGroup.getDynamicObjectCollection("entryentity");
    final Long id = DB.genLongId("cad_productintogroup");
    final Long orgId = Long.valueOf(acctOrgId);
    final DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    productGroup.set("id", id);
    productGroup.set("masterid", id);
    productGroup.set("grouptype", "1"); // 保存的数据一定是1
    productGroup.set("creator", Long.parseLong(RequestContext.get().getUserId()));
    productGroup.set("createtime", currdDate);
    productGroup.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
    productGroup.set("modifytime", currdDate);
    productGroup.set("status", "C");
    productGroup.set("effectdate", DateUtils.getDefaultEffectDate()); // 生效日期取默认初始日期
    productGroup.set("expdate", DateUtils.getDeFaultExpDate()); // 失效日期取默认失效日期
    productGroup.set("enable", "1");
    productGroup.set("createorg", orgDy);
    productGroup.set("calorg", orgDy);
    // The control strategy is the one configured for this entity and organisation.
    productGroup.set("ctrlstrategy", BaseDataServiceHelper.getBdCtrlStrgy("cad_productintogroup", acctOrgId));

    final Set<String> pgMatSet = new HashSet<>(10);
    // probillId stays 0 if the list has no main-product row, and the other rows then use 0 as the
    // probill part of their keys.
    Long probillId = 0L;
    for (final DynamicObject proBill : proBills) {
      if (!"C".equals(proBill.getString("producttype"))) {
        continue;
      }
      // Only the first main-product row is used, and the group is named after its material. With
      // groupPOGen it also records that row's bill number, row and entry id; otherwise probill 0
      // marks a group that any order of the main material can find.
      productGroup.set("name", proBill.getString("materialName"));
      probillId = proBill.getLong("entryid");
      if (groupPOGen) {
        productGroup.set("srcbillrow", proBill.getString("entryseq")); // 上阶投产单行
        productGroup.set("srcbillnumber", proBill.getString("billno")); // 编号
        productGroup.set("probill", probillId);
      } else {
        productGroup.set("probill", 0L);
      }
      // Calling getWeight first, for the main row, fills weightMap for the whole list.
      final BigDecimal weight = getWeight(proBills, proBill, proBillBomComp, weightMap);
      final String proBillMatCompoKey = getProBillMatCompoKey(proBill, probillId, groupPOGen, entryIdToMatAuxptyMap);
      pgMatSet.add(proBillMatCompoKey);
      fillPGEntryEntity(productGroupEntry, proBill, weight, entryIdToMatAuxptyMap);
      break; // 只会有一个主产品
    }
    // Other rows are added in list order; a row whose key repeats an earlier one, including the
    // main row's key, is skipped.
    for (final DynamicObject proBill : proBills) {
      if ("C".equals(proBill.getString("producttype"))) {
        continue;
      }
      final String proBillMatCompoKey = getProBillMatCompoKey(proBill, probillId, groupPOGen, entryIdToMatAuxptyMap);
      if (pgMatSet.add(proBillMatCompoKey)) {
        final BigDecimal weight = getWeight(proBills, proBill, proBillBomComp, weightMap);
        fillPGEntryEntity(productGroupEntry, proBill, weight, entryIdToMatAuxptyMap);
      }
    }

    return productGroup;
  }

  /**
   * 根据gs物料运算关系，创建产品组
   */
  private static DynamicObject creatProductGroupByGS(final List<DynamicObject> proBills,
      final String acctOrgId, final Date currdDate,
      final Map<String, Map<String, BigDecimal>> gsProductGruopWeightMap, final boolean groupPOGen,
      final Map<Long, Long[]> entryIdToMatAuxptyMap) {
    // The header setup matches creatProductGroup, and only the entries and weights differ.
    final DynamicObject productGroup =
        BusinessDataServiceHelper.newDynamicObject("cad_productintogroup");
    final DynamicObjectCollection productGroupEntry = productGroup.getDynamicObjectCollection("entryentity");
    final Long id = DB.genLongId("cad_productintogroup");
    final Long orgId = Long.valueOf(acctOrgId);
    final DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    productGroup.set("id", id);
    productGroup.set("masterid", id);
    productGroup.set("grouptype", "1"); // 保存的数据一定是1
    productGroup.set("creator", Long.parseLong(RequestContext.get().getUserId()));
    productGroup.set("createtime", currdDate);
    productGroup.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
    productGroup.set("modifytime", currdDate);
    productGroup.set("status", "C");
    productGroup.set("effectdate", DateUtils.getDefaultEffectDate()); // 生效日期取默认初始日期
    productGroup.set("expdate", DateUtils.getDeFaultExpDate()); // 失效日期取默认失效日期
    productGroup.set("enable", "1");
    productGroup.set("createorg", orgDy);
    productGroup.set("calorg", orgDy);
    productGroup.set("ctrlstrategy", BaseDataServiceHelper.getBdCtrlStrgy("cad_productintogroup", acctOrgId));

    final Set<String> pgMatSet = new HashSet<>(10);
    Long probillId = 0L;
    // Holds the weights of the GS group matched by the main product and is reused for the other
    // rows below; it can be null when no GS group matches.
    Map<String, BigDecimal> productGruopWeightMap = new HashMap<>(16);
    for (final DynamicObject proBill : proBills) {
      if (!"C".equals(proBill.getString("producttype"))) {
        continue;
      }
      productGroup.set("name", proBill.getString("materialName"));
      probillId = proBill.getLong("entryid");
      if (groupPOGen) {
        productGroup.set("srcbillrow", proBill.getString("entryseq")); // 上阶投产单行
        productGroup.set("srcbillnumber", proBill.getString("billno")); // 编号
        productGroup.set("probill", probillId);
      } else {
        productGroup.set("probill", 0L);
      }
      final String proBillMatCompoKey = getProBillMatCompoKey(proBill, probillId, groupPOGen, entryIdToMatAuxptyMap);
      pgMatSet.add(proBillMatCompoKey);
      final DynamicObject row =
          fillPGEntryEntity(productGroupEntry, proBill, BigDecimal.ONE, entryIdToMatAuxptyMap);
      // The lookup keys are built from the filled row, so they use the material id resolved from
      // bd_material and the version and aux property from the entry array. For material 1001,
      // version 0 and aux 0, the group key is 1001@0@0 and the entry key is C@1001@0@0.
      final String key = row.getString("material_id") + '@' + row.getString("matversion_id") + '@'
          + row.getString("auxpty_id");
      productGruopWeightMap = gsProductGruopWeightMap.get(key);
      BigDecimal weight = BigDecimal.ONE;
      final String key2 =
          row.getString("producttype") + '@' + row.getString("material_id") + '@'
              + row.getString("matversion_id") +
              '@' + row.getString("auxpty_id");
      if (!CadEmptyUtils.isEmpty(productGruopWeightMap) && productGruopWeightMap.containsKey(key2)) {
        weight = productGruopWeightMap.get(key2);
      }
      row.set("weight", weight);
      // The main entry is set to allocation type 2 regardless of the default set by
      // fillPGEntryEntity.
      row.set("alloctype", "2");
      break; // 只会有一个主产品
    }
    for (final DynamicObject proBill : proBills) {
      if ("C".equals(proBill.getString("producttype"))) {
        continue;
      }
      final String proBillMatCompoKey = getProBillMatCompoKey(proBill, probillId, groupPOGen, entryIdToMatAuxptyMap);
      if (pgMatSet.add(proBillMatCompoKey)) {
        final DynamicObject row =
            fillPGEntryEntity(productGroupEntry, proBill, BigDecimal.ONE, entryIdToMatAuxptyMap);
        // Rows not found in the GS group keep weight 1.
        BigDecimal weight = BigDecimal.ONE;
        final String key2 =
            row.getString("producttype") + '@' + row.getString("material_id") + '@'
                + row.getString("matversion_id") +
                '@' + row.getString("auxpty_id");
        if (!CadEmptyUtils.isEmpty(productGruopWeightMap) && productGruopWeightMap.containsKey(key2)) {
          weight = productGruopWeightMap.get(key2);
        }
        row.set("weight", weight);
        if ("C".equals(proBill.getString("producttype")) || "A"
            .equals(proBill.getString("producttype"))) {
          row.set("alloctype", "2");
        }
      }
    }

    return productGroup;
  }

  /**
   * 计算投产子主产品权重
   */
  private static BigDecimal getWeight(final List<DynamicObject> proBills,
      final DynamicObject proBill, final Map<String, BigDecimal> proBillBomComp,
      final Map<Long, BigDecimal> weightMap) {
    // Weights are computed only when the map is empty, so the first call for a list fills it for
    // every row and later calls just read proBill's entry; callers therefore pass a fresh map per
    // group list.
    if (CadEmptyUtils.isEmpty(weightMap)) {
      // Raw weights are 1 for main rows, 1/qty for rows found in the BOM, and 1 for the rest. For
      // example, a main row, a co-product with BOM quantity 4 and a row with no BOM line give 1,
      // 0.25 and 1, for a total of 2.25.
      BigDecimal total = BigDecimal.ZERO;
      for (final DynamicObject bill : proBills) {
        if ("C".equals(bill.getString("producttype"))) {
          // 主产品，按数量1计算权重
          weightMap.put(bill.getLong("entryId"), new BigDecimal("1"));
          total = total.add(BigDecimal.ONE);
          continue;
        }
        final StringBuilder matKey = new StringBuilder();
        // 其余产品，尝试匹配bom上的子件数量的倒数，作为权重
        matKey.append(bill.get("id")).append('@').append(bill.get("producttype"))
            .append('@').append(bill.get("material"));
        // The key header id@producttype@material matches the one getProBillBomComp builds, so only
        // rows whose BOM co-entry has the same header, type and material get a BOM-based weight.
        BigDecimal matBomQty = proBillBomComp.get(matKey.toString());
        if (matBomQty == null) {
          weightMap.put(bill.getLong("entryId"), new BigDecimal("1"));
          total = total.add(BigDecimal.ONE);
          continue;
        }
        // A zero BOM quantity is replaced by 1, which gives a raw weight of 1.
        if (BigDecimal.ZERO.compareTo(matBomQty) == 0) {
          logger.info("获取到BOM上的数量为0，上游BOM配置错误");
          matBomQty = BigDecimal.ONE; // 防止除0异常
        }
        // Division keeps ten decimal places with half-up rounding, so quantity 3 gives
        // 0.3333333333.
        final BigDecimal weight = BigDecimal.ONE.divide(matBomQty, 10, RoundingMode.HALF_UP);
        weightMap.put(bill.getLong("entryId"), weight);
        total = total.add(weight);
      }
      // A zero total would make the normalising division fail, so it is reported as a business
      // exception instead.
      if (BigDecimal.ZERO.compareTo(total) == 0) {
        logger.info("所有权重合为0，程序错误！");
        throw new KDBizException(ResManager.loadKDString("所有权重和为0，程序错误。",
            "CostObjectProductGroupHelper_0",
            "macc-cad-common", new Object[0]));
      }
      Long biggerId = 0L;
      BigDecimal biggerWeight = BigDecimal.ZERO;
      BigDecimal subTotal = BigDecimal.ZERO;
      // Each raw weight is divided by the total to ten places. Putting a new value for an existing
      // key does not change the map's structure, so updating it during iteration is allowed.
      // Continuing the example: 0.4444444444, 0.1111111111 and 0.4444444444, which sum to
      // 0.9999999999.
      for (final Entry<Long, BigDecimal> weightEntry : weightMap.entrySet()) {
        final BigDecimal qty = weightEntry.getValue();
        final BigDecimal weight = qty.divide(total, 10, RoundingMode.HALF_UP);
        // The strict comparison keeps the first of equal weights, in the map's iteration order, as
        // the largest.
        if (weight.compareTo(biggerWeight) > 0) {
          biggerWeight = weight;
          biggerId = weightEntry.getKey();
        }
        weightMap.put(weightEntry.getKey(), weight);
        subTotal = subTotal.add(weight);
      }
      // The rounding remainder, here 0.0000000001, is added to the largest weight, so that row
      // gets 0.4444444445 and the weights sum to exactly 1.
      if (subTotal.compareTo(BigDecimal.ONE) != 0) {
        // 差额计入权重最大的产品
        final BigDecimal diff = BigDecimal.ONE.subtract(subTotal);
        final BigDecimal adjustWeigth = weightMap.get(biggerId).add(diff);
        weightMap.put(biggerId, adjustWeigth);
      }
    }
    // Returns null when proBill is not one of the rows in proBills.
    return weightMap.get(proBill.getLong("entryId"));
  }

  /**
   * 处理产品组数据
   */
  public static List<DynamicObject> dealProductGroup(final Map<String, DynamicObject> pgMainMap) {
    // Groups without a number get one from the cad_productintogroup coding rule, generated against
    // a blank object of that entity. Because the check is on each object's own number, a group
    // stored under several keys is numbered only once; the returned list can still hold it more
    // than once.
    final List<DynamicObject> pgMainObjects = new ArrayList<>(100);
    if (pgMainMap.isEmpty()) {
      return pgMainObjects;
    }
    for (final DynamicObject pg : pgMainMap.values()) {
      if (StringUtils.isEmpty(pg.getString("number"))) {
        final String number = CodeRuleServiceHelper.getNumber("cad_productintogroup",
            BusinessDataServiceHelper.newDynamicObject("cad_productintogroup"), null);
        pg.set("number", number);
      }
    }
    pgMainObjects.addAll(pgMainMap.values());
    return pgMainObjects;
  }

  /**
   * 加载物料信息（利用缓存）
   */
  public static DynamicObject getMaterialById(final Long matId) {
    return BusinessDataServiceHelper.loadSingleFromCache(matId, "bd_material");
  }

  /**
   * 按过滤条件从缓存加载单据的指定属性
   */
  public static DynamicObject getPropertyBySrcbill(final String entity, final String propertyField, final QFilter qFilter) {
    return BusinessDataServiceHelper.loadSingleFromCache(entity, propertyField, new QFilter[]{qFilter});
  }

  /**
   * 根据制造类单据+分录ID，获取对应的辅助属性
   */
  public static DynamicObject getAuxptyByManuBill(final String entity, final Long entryId) {
    // 生产订单分录
    final QFilter filter = new QFilter("treeentryentity.id", "=", entryId);
    // The loaded bill carries only the aux property of its tree entries, so the matching entry is
    // found by comparing ids; null is returned when no bill or entry matches.
    final DynamicObject srcAuxpty = getPropertyBySrcbill(entity, "treeentryentity.auxproperty", filter);
    if (srcAuxpty != null) {
      final DynamicObjectCollection treeEntryEntity = srcAuxpty.getDynamicObjectCollection("treeentryentity");
      if (treeEntryEntity != null && !treeEntryEntity.isEmpty()) {
        for (final DynamicObject dynamicObject : treeEntryEntity) {
          if (entryId == dynamicObject.getLong("id")) {
            return dynamicObject.getDynamicObject("auxproperty");
          }
        }
      }
    }
    return null;
  }

  /**
   * 查询已存在的成本核算对象
   */
  public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(final Long org,
      final List<Long> costCenters, final List<Long> mftOrderEntryIds) {
    // The map key is the org id text followed directly by the cost center id text, with no
    // separator (org 10 and center 20 give 1020), and the value is the set of order entry ids that
    // already have an RO cost object there.
    final Map<String, Set<Long>> existCostObjectManuEntryIdsMap = new HashMap<>(16);
    final QFilter filters = new QFilter("org", QCP.equals, org);
    filters.and(new QFilter("costcenter", QCP.in, costCenters));
    filters.and(new QFilter("biztype", QCP.in, "RO"));
    // Without entry ids the filter is not narrowed, so all RO cost objects of the org and centers
    // are returned.
    if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
      filters.and("probill", QCP.in, mftOrderEntryIds);
    }
    final DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject",
        "org,costcenter,probill", new QFilter[]{filters});
    costObjects.forEach(costObject -> {
      existCostObjectManuEntryIdsMap.computeIfAbsent(
              costObject.getString("org").concat(costObject.getString("costcenter")),
              p -> new HashSet<>())
          .add(costObject.getLong("probill"));
    });
    return existCostObjectManuEntryIdsMap;
  }

  /**
   * 获取已存在的投产分录与主产品成本核算对象的映射
   */
  public static Map<Long, Long> getExistEntryIdMainObjMap(final Long org, final Long costAccount, final List<Long> costCenters,
      final List<Object> entryIds) {
    // Only approved main-product RO cost objects are considered, in the given cost account or in
    // account 0.
    final Map<Long, Long> existEntryIdMainObjMap = new HashMap<>(16);
    // 1. 查询已经存在的成本核算对象上级关联ID
    final QFilter filters = new QFilter("org", QCP.equals, org);
    filters.and(new QFilter("biztype", QCP.in, "RO"));
    filters.and(new QFilter("billstatus", QCP.equals, "C"));
    filters.and(new QFilter("producttype", QCP.equals, "C"));
    filters.and(InFilterHelper.getQFilterByBachSize("probill", entryIds, QCP.in, 20000));
    QFilter costAccountFilter = new QFilter("costaccount", QCP.equals, costAccount);
    costAccountFilter = costAccountFilter.or(new QFilter("costaccount", QCP.equals, 0L));
    // Sorting by costaccount descending puts an object in a positive account before one in account
    // 0, and the containsKey check keeps the first. For example, entry 5005 with objects in
    // account 7 and account 0 maps to the account 7 object's mainproobj.
    final DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "probill,mainproobj",
        new QFilter[]{filters, costAccountFilter}, "costaccount desc");
    costObjects.forEach(costObject -> {
      final long probill = costObject.getLong("probill");
      if (!existEntryIdMainObjMap.containsKey(probill)) {
        existEntryIdMainObjMap.put(probill, costObject.getLong("mainproobj"));
      }
    });
    return existEntryIdMainObjMap;
  }

  /**
   * 保存数据
   */
  public static void save(final List<DynamicObject> saveItems) {
    if (saveItems.isEmpty()) {
      return;
    }

    // Items are saved with the cad_costobject type, so the list is expected to hold cost objects
    // only.
    final DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_costobject");
    SaveServiceHelper.save(type, saveItems.toArray(new DynamicObject[0]));
  }

  /**
   * 查询对应部门下已存在的成本核算对象物料
   */
  public static Map<String, List<String>> getExistCostObjectMaterialMap(final Long acctOrgId,
      final List<Long> costCenterIds, final Boolean isUnSettle) {
    // The key is the org id text followed directly by the cost center id text. The value lists
    // material@bomversion@auxpty strings, one per cost object, duplicates included.
    final Map<String, List<String>> matMap = new HashMap<>(200);
    final List<QFilter> filters = new ArrayList<>();
    filters.add(new QFilter("org", QCP.equals, acctOrgId));
    filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
    // isUnSettle is unboxed here; when it is true, only unsettled cost objects are listed.
    if (isUnSettle) {
      filters.add(new QFilter("bizstatus", QCP.equals, CostObjectEnum.BIZSTATUS_UNSETTLE.getValue()));
    }
    final DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject",
        "org,costcenter,material,bomversion,auxpty", filters.toArray(new QFilter[0]));
    if (CadEmptyUtils.isEmpty(rows)) {
      return matMap;
    }
    for (final DynamicObject row : rows) {
      matMap
          .computeIfAbsent(row.getString("org") + row.getString("costcenter"),
              p -> new ArrayList<>(1000))
          .add(row.getString("material").concat("@")
              .concat(row.getString("bomversion"))
              .concat("@").concat(row.getString(
                  "auxpty")));
    }
    return matMap;
  }

  /**
   * 查询是否有已存在的组核算对象
   *
   * @return key: probill
   */
  public static Map<Long, DynamicObject> getExistCostObjectNoGroup(final Long orgId, final Long costAccount,
      final Set<Long> entryIds) {
    // Cost objects are returned whether or not they already have a product group, keyed by their
    // order entry id (probill).
    final HashMap<Long, DynamicObject> returnMap = new HashMap<>();
    if (CadEmptyUtils.isEmpty(entryIds)) {
      logger.info("没有需要更新的成本核算对象");
      return returnMap;
    }
    final QFilter productTypeQf = new QFilter("org", QCP.equals, orgId);
    // 成本账簿为0或指定账簿
    productTypeQf.and(new QFilter("costaccount", QCP.in, new Long[]{0L, costAccount}));
    // The batch size for the probill IN filter comes from the existCostObjectNoGroupNum parameter,
    // 1000 by default. With the default, 2,500 ids make three loads of 1000, 1000 and 500.
    final int num = CadBgParamUtils.getCadParamForInt("existCostObjectNoGroupNum", 1000);
    final List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(entryIds), num);
    for (final List<Long> list : partArrIds) {
      final QFilter proBillIdQF = new QFilter("probill", QCP.in, list);
      final DynamicObject[] costObjects = BusinessDataServiceHelper.load("cad_costobject",
          "id,billno,entity.srcbillnumber,probill,srcbillrow,productgroup,producttype,weight,"
              + "mainproobj,bomversion,auxpty",
          new QFilter[]{proBillIdQF, productTypeQf});
      if (CadEmptyUtils.isEmpty(costObjects)) {
        continue;
      }
      // When several objects share an entry id, the last one loaded wins; objects without an entry
      // id are logged and skipped.
      for (final DynamicObject costObject : costObjects) {
        final long proBill = costObject.getLong("probill");
        if (CadEmptyUtils.isEmpty(proBill)) {
          logger.info("成核算对象{}工单分录Id 或者源单编号为空", costObject.getString("billno"));
          continue;
        }
        returnMap.put(proBill, costObject);
      }
    }
    return returnMap;
  }

  /**
   * 修复产品组
   */
  public static int fixProductGroupByCostObject(final Object[] costObjectIds, final String appNum) {
    // Returns 1 when any group was saved or any cost object updated, and 0 otherwise or when there
    // is nothing to repair.
    if (CadEmptyUtils.isEmpty(costObjectIds)) {
      return 0;
    }
    // 筛选RO类型的成本核算对象
    QFilter idFilter = new QFilter("id", QCP.in, costObjectIds);
    // Only RO cost objects among the given ids seed the repair, and their main-product objects are
    // added so that whole groups are reloaded.
    idFilter.and(new QFilter("biztype", QCP.equals, "RO"));
    DynamicObjectCollection costObjects =
        QueryServiceHelper.query("cad_costobject", "id,mainproobj", new QFilter[]{idFilter});
    if (CadEmptyUtils.isEmpty(costObjects)) {
      return 0;
    }
    final Set<Long> ids = new HashSet<>(16);
    for (final DynamicObject costObject : costObjects) {
      ids.add(costObject.getLong("id"));
      if (!CadEmptyUtils.isEmpty(costObject.getLong("mainproobj"))) {
        ids.add(costObject.getLong("mainproobj"));
      }
    }
    // Both the objects themselves and every object pointing to one of them as main product are
    // read, which brings in all members of the affected groups.
    QFilter costObjectFilter = new QFilter("id", QCP.in, ids);
    costObjectFilter.or(new QFilter("mainproobj", QCP.in, ids));
    costObjects =
        QueryServiceHelper.query("cad_costobject", "id,org,probill,mainproobj,auxpty,bomversion,costaccount",
            new QFilter[]{costObjectFilter});
    final Map<Long, DynamicObject> costObjectBillsMap = new HashMap<>(16);
    final Map<Long, Long> existEntryIdMainObjMap = new HashMap<>(16);
    // Only the first org read and the first positive cost account read are used for the whole run.
    String orgId = "";
    Long costAccount = 0L;
    ids.clear();
    for (final DynamicObject costObject : costObjects) {
      // Both maps are keyed by order entry id, and a later object for the same entry replaces an
      // earlier one.
      existEntryIdMainObjMap.put(costObject.getLong("probill"), costObject.getLong("mainproobj"));
      costObjectBillsMap.put(costObject.getLong("probill"), costObject);
      if (CadEmptyUtils.isEmpty(orgId)) {
        orgId = costObject.getString("org");
      }
      if (CadEmptyUtils.isEmpty(costAccount) && !CadEmptyUtils.isEmpty(
              costObject.getLong("costaccount")) &&
          costObject.getLong("costaccount") > 0) {

        costAccount = costObject.getLong("costaccount");
      }
      ids.add(costObject.getLong("id"));
    }
    if (CadEmptyUtils.isEmpty(ids)) {
      return 0;
    }
    // Empty groups are deleted and references to them cleared before any lookup, so they are not
    // picked up again below.
    preDealProductGroupData(ids.toArray());
    final List<DynamicObject> productGroups = new ArrayList<>(10);
    final List<DynamicObject> updateCostObjects = new ArrayList<>(10);
    // 缓存已经存在的产品组
    final Map<String, DynamicObject> pgMainMap = new HashMap<>(16);
    final Map<Long, Long> entryIdMainObjMap = new HashMap<>(16);
    // Reads each cost object's order entry together with all of its direct child entries.
    QFilter entryIdFilter = new QFilter("treeentryentity.id", QCP.in, existEntryIdMainObjMap.keySet());
    entryIdFilter.or(new QFilter("treeentryentity.pid", QCP.in, existEntryIdMainObjMap.keySet()));
    // The costobjectPOGen parameter, 0 by default, decides whether each order entry gets its own
    // group (1) or groups are shared by main material.
    final boolean groupPOGen = "1".equals(
        CadBgParamUtils.getCadBgParamForString(Long.valueOf(orgId), "costobjectPOGen", "0"));
    final DynamicObjectCollection mftBills = getMftOrderData(entryIdFilter);
    if (CadEmptyUtils.isEmpty(mftBills)) {
      return 0;
    }
    final Set<Object> mainMatIds = Sets.newHashSetWithExpectedSize(64);
    final Map<Long, List<DynamicObject>> unReadyMainMatMap = Maps.newHashMapWithExpectedSize(16);
    final Map<Long, List<DynamicObject>> readyMainMatMap = Maps.newHashMapWithExpectedSize(32);
    final DynamicObjectCollection mainMatRows = new DynamicObjectCollection();
    // 先取出根节点的主产品
    for (final Iterator<DynamicObject> iterator = mftBills.iterator(); iterator.hasNext(); ) {
      // Root main-product rows become group heads keyed by their nodeId and are removed from
      // mftBills, so the next pass sees only the rest. Each list starts with its head row, which
      // getOrCreatPg relies on.
      final DynamicObject mftBill = iterator.next();
      if (CadEmptyUtils.isEmpty(mftBill.getLong("pnodeId")) && "C".equals(mftBill.getString("producttype"))) {
        readyMainMatMap.computeIfAbsent(mftBill.getLong("nodeId"), dyn -> new ArrayList<>())
            .add(mftBill);
        mainMatRows.add(mftBill);
        mainMatIds.add(mftBill.get("material"));
        iterator.remove();
      }
    }
    // 子节点归入父节点的主产品分组，找不到父节点的暂存待查
    for (final Iterator<DynamicObject> lfIterator = mftBills.iterator(); lfIterator.hasNext(); ) {
      // Rows whose parent was not among the loaded root heads wait in unReadyMainMatMap, keyed by
      // the parent entry id.
      final DynamicObject lfDynamic = lfIterator.next();
      final long entryId = lfDynamic.getLong("pnodeId");// 找到父节点，获取主产品
      if (CadEmptyUtils.isEmpty(entryId)) {
        continue;
      }
      if (!readyMainMatMap.containsKey(entryId)) {
        logger
            .info("单号:{},行号：{}，分录id：{}未找到主产品。等待查询。",
                lfDynamic.getString("billno"),
                lfDynamic.getInt("entryseq"),
                lfDynamic.getLong("entryId"));
        unReadyMainMatMap.computeIfAbsent(entryId, dyn -> new ArrayList<>())
            .add(lfDynamic);
      } else {
        readyMainMatMap.computeIfAbsent(entryId, dyn -> new ArrayList<>()).add(lfDynamic);
        lfIterator.remove();
      }
    }
    final Set<Long> costObjTrue = Sets.newHashSetWithExpectedSize(8);
    // For waiting rows, the parent entries are resolved through their own cost objects, and only a
    // parent that already has a cost object becomes a group head.
    if (!CadEmptyUtils.isEmpty(unReadyMainMatMap)) {
      // 查询待查父节点对应的成本核算对象
      Set<Long> mainMatEntryIds = unReadyMainMatMap.keySet();
      QFilter orgQf = new QFilter("org", QCP.equals, Long.valueOf(orgId));
      // As elsewhere, cost account 0 or the run's account is accepted.
      orgQf.and(new QFilter("costaccount", QCP.in, new Long[]{Long.valueOf(0), costAccount}));
      QFilter proBillQf = InFilterHelper.getQFilterByBachSize("probill",
          new ArrayList<>(mainMatEntryIds), QCP.in, 20000);
      final Set<Long> cbMainIds = new HashSet<>(10);

      DynamicObjectCollection costObjs = QueryServiceHelper.query("cad_costobject",
          "id,org,probill,mainproobj,auxpty,bomversion", new QFilter[]{orgQf, proBillQf});
      for (final DynamicObject costObj : costObjs) {
        costObjTrue.add(costObj.getLong("probill"));
        cbMainIds.add(costObj.getLong("id"));
        existEntryIdMainObjMap.put(costObj.getLong("probill"), costObj.getLong("mainproobj"));
        costObjectBillsMap.put(costObj.getLong("probill"), costObj);
      }
      // 查询父节点的工单数据，已有成本核算对象的作为主产品分组
      QFilter entryIdQf = InFilterHelper
          .getQFilterByBachSize("treeentryentity.id", new ArrayList<>(mainMatEntryIds), QCP.in,
              20000);
      DynamicObjectCollection extraMainBills = getMftOrderData(entryIdQf);
      // Each parent row is added before its waiting children, so it comes first in the list. Every
      // parent material is added to mainMatIds, including parents without a cost object.
      for (final DynamicObject mftBill : extraMainBills) {
        final long entryId = mftBill.getLong("entryId");
        mainMatIds.add(mftBill.get("material"));
        if (costObjTrue.contains(entryId)) {
          readyMainMatMap.computeIfAbsent(entryId, dyn -> new ArrayList<>())
              .add(mftBill);
          readyMainMatMap
              .computeIfAbsent(entryId, dyn -> new ArrayList<>())
              .addAll(unReadyMainMatMap.get(entryId));
          mainMatRows.add(mftBill);
        }
      }
      // 查询关联到这些主产品成本核算对象的其它成本核算对象，补充到对应分组
      proBillQf = InFilterHelper
          .getQFilterByBachSize("mainproobj", new ArrayList<>(cbMainIds), QCP.in,
              20000);
      // Cost objects whose main product is one of those parents' cost objects are loaded, and
      // their order rows are added to the parent's group unless a row with the same entry id is
      // already there.
      DynamicObjectCollection joinObjs = QueryServiceHelper.query("cad_costobject",
          "id,org,probill,mainproobj,auxpty,bomversion", new QFilter[]{orgQf, proBillQf});
      Set<Long> joinObjEntryIds = new HashSet<>(10);
      for (final DynamicObject costObj : joinObjs) {
        joinObjEntryIds.add(costObj.getLong("probill"));
        existEntryIdMainObjMap.put(costObj.getLong("probill"), costObj.getLong("mainproobj"));
        costObjectBillsMap.put(costObj.getLong("probill"), costObj);
      }
      entryIdQf = InFilterHelper
          .getQFilterByBachSize("treeentryentity.id", new ArrayList<>(joinObjEntryIds), QCP.in,
              20000);
      extraMainBills = getMftOrderData(entryIdQf);
      for (final DynamicObject mftBill : extraMainBills) {
        final long entryId = mftBill.getLong("entryId");
        final long pnodeId = mftBill.getLong("pnodeId");
        // Rows are placed by their pnodeId, and a row whose parent is not a group head is left
        // out.
        if (readyMainMatMap.containsKey(pnodeId)) {
          List<DynamicObject> dyns = readyMainMatMap.get(pnodeId);
          boolean contains = false;
          for (DynamicObject dyn : dyns) {
            if (dyn.getLong("entryId") == entryId) {
              contains = true;
            }
          }
          if (!contains) {
            dyns.add(mftBill);
          }
        }
      }
    }
    // Existing groups are fetched for the collected main materials: by the main-product entry ids
    // when groupPOGen is set, otherwise only groups with probill 0.
    if (!CadEmptyUtils.isEmpty(mainMatIds)) {
      // 遍历所有已有的分组数据
      final List<Long> mainProBillIds = new ArrayList<>();

      if (groupPOGen) {
        // 将主产品投产Id存入，查询这些主产品的已有产品组
        for (final DynamicObject proBill : mainMatRows) {
          final String productType = proBill.getString("producttype");
          if ("C".equals(productType)) {
            mainProBillIds.add(proBill.getLong("entryId"));
          }
        }
      } else {
        mainProBillIds.add(0L);
      }
      final Map<String, DynamicObject> productGroupMainMatMap =
          getProductGruopMainMatMap(orgId, mainMatIds, mainProBillIds, groupPOGen);
      pgMainMap.putAll(productGroupMainMatMap);
    }

    // Every entry id now in a group, heads and members alike, is used to load the existing cost
    // objects.
    final Set<Long> existCostObjIds = Sets.newHashSet();
    for (List<DynamicObject> values : readyMainMatMap.values()) {
      for (DynamicObject dyn : values) {
        existCostObjIds.add(dyn.getLong("entryId"));
      }
    }
    final Map<Long, DynamicObject> existCostObjectNoGroup =
        getExistCostObjectNoGroup(Long.valueOf(orgId), costAccount, existCostObjIds);

    // 更新已存在成本核算对象的组
    dealExistProductGroup(existCostObjectNoGroup, pgMainMap);

    // BOM co-entry quantities are read for head rows only, because those are the rows carrying the
    // BOM.
    final Map<String, BigDecimal> proBillBomComp = getProBillBomComp(mainMatRows);

    // Version and aux property per entry are taken from cost objects, so new group entries match
    // what the cost objects hold.
    final Map<Long, Long[]> entryIdToMatAuxptyMap = new HashMap<>(10);
    dealEntryToAutptyIdMap(readyMainMatMap, costObjectBillsMap, existCostObjectNoGroup,
        entryIdToMatAuxptyMap);
    // 查询标准成本计算参数
    Map<Long, Map<String, Boolean>> stdCalcParamMap = ProcessCostHelper.getStdCalcParamMap(Collections.singletonList(Long.parseLong(orgId)));
    // The parameters of this org decide below which getOrCreatPg variant runs.
    Map<String, Boolean> stdCalcParam = stdCalcParamMap.get(Long.parseLong(orgId));

    for (final Entry<Long, List<DynamicObject>> entryIdGroupMap : readyMainMatMap.entrySet()) {
      final Map<Long, BigDecimal> weightMap = new HashMap<>(8); // 每个产品组独立计算权重
      DynamicObject productGroup = null;
      // The GS-based variant runs only for the sca app when relatmatbygroup is true; every other
      // case uses BOM-based weights.
      if ("sca".equals(appNum)
          && stdCalcParam != null && stdCalcParam.get("relatmatbygroup") != null
          && stdCalcParam.get("relatmatbygroup")) {
        productGroup = CostObjectProductGroupHelper.getOrCreatPg(pgMainMap,
            entryIdGroupMap, orgId, groupPOGen,
            entryIdToMatAuxptyMap);
      } else {
        productGroup =
            CostObjectProductGroupHelper.getOrCreatPg(pgMainMap,
                entryIdGroupMap, proBillBomComp, orgId, weightMap, groupPOGen,
                entryIdToMatAuxptyMap);
      }
      final List<DynamicObject> groupMats = entryIdGroupMap.getValue();
      // Only entries with an existing cost object are updated. The head comes first in the list,
      // so its cost object id is recorded in entryIdMainObjMap before members look it up by the
      // group key.
      for (final DynamicObject proBill : groupMats) {
        if (!CadEmptyUtils.isEmpty(existCostObjectNoGroup) && existCostObjectNoGroup
                .containsKey(
                proBill.getLong("entryId"))) {
          final DynamicObject updateCostObject =
              existCostObjectNoGroup.get(proBill.getLong("entryId"));
          if (updateCostObject != null && productGroup != null) {
            logger.info("成本核算对象:{}设置产品组：{}", updateCostObject.getString("billno"),
                productGroup.getString("number"));
            // 只有数据不一致才会更新
            boolean needUpdate = false;
            final DynamicObject cbProductGroup = updateCostObject.getDynamicObject("productgroup");
            final BigDecimal cbWeight = updateCostObject.getBigDecimal("weight");
            final Long proObjId = updateCostObject.getLong("mainproobj");
            if (cbProductGroup == null || cbProductGroup.getLong("id") != productGroup.getLong("id")) {
              updateCostObject.set("productgroup", productGroup.get("id"));
              needUpdate = true;
            }
            // The main product gets weight 1 and members take the computed weight. Computed
            // weights exist only in the BOM-based path, so in the other path a member's weight is
            // left unchanged.
            BigDecimal weight = null;
            if ("C".equals(proBill.get("producttype"))) {
              weight = BigDecimal.ONE;
            }
            if (weightMap.containsKey(proBill.getLong("entryId"))) {
              weight = weightMap.get(proBill.getLong("entryId"));
            }
            if (weight != null && weight.compareTo(cbWeight) != 0) {
              updateCostObject.set("weight", weight);
              needUpdate = true;
            }
            // Recording the main product's own cost object id lets the member rows point their
            // mainproobj at it.
            if ("C".equals(updateCostObject.getString("producttype"))) {
              entryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
              existEntryIdMainObjMap.put(proBill.getLong("entryId"), updateCostObject.getLong("id"));
            } else if (!CadEmptyUtils.isEmpty(entryIdMainObjMap) && entryIdMainObjMap
                .containsKey(entryIdGroupMap.getKey())) {
              logger.info("成本核算对象：{}设置主产品成本核算对象id", updateCostObject.getString("billno"));
              if (CadEmptyUtils.isEmpty(proObjId) || !entryIdMainObjMap
                  .get(entryIdGroupMap.getKey())
                  .equals(proObjId)) {
                updateCostObject.set("mainproobj", entryIdMainObjMap.get(entryIdGroupMap.getKey()));
                needUpdate = true;
              }
            }
            // An object is collected once even if several fields changed, and not at all if none
            // did.
            if (needUpdate) {
              updateCostObjects.add(updateCostObject);
            }
          }
        }
      }
    }

    // Every group held in the map, including existing ones left untouched in this run, is numbered
    // if needed and saved.
    productGroups.addAll(dealProductGroup(pgMainMap));

    // 去除重复
    final Map<Long, DynamicObject> groupMap = new HashMap<>(10);
    // The same group can sit under several keys, so repeats are removed by id before saving.
    for (final DynamicObject dyn : productGroups) {
      groupMap.put(dyn.getLong("id"), dyn);
    }
    productGroups.clear();
    productGroups.addAll(groupMap.values());

    if (!CadEmptyUtils.isEmpty(productGroups)) {
      // The group ids already written onto cost objects were assigned in memory, and this save
      // stores the groups under those same ids.
      SaveServiceHelper.save(productGroups.toArray(new DynamicObject[0]));
    }
    if (!CadEmptyUtils.isEmpty(updateCostObjects)) {
      SaveServiceHelper.update(updateCostObjects.toArray(new DynamicObject[0]));
    }
    if (CadEmptyUtils.isEmpty(productGroups) && CadEmptyUtils.isEmpty(updateCostObjects)) {
      return 0;
    }
    return 1;
  }


  /**
   * 删除没有分录的产品组，并清空引用它们的成本核算对象上的产品组
   */
  private static void preDealProductGroupData(final Object[] costObjectIds) {
    // Only the product group reference of the cost objects is loaded, since it is the only field
    // changed here.
    final DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_costobject", "id,productgroup",
        new QFilter[]{new QFilter("id", QCP.in, costObjectIds)});
    if (dynamicObjects == null) {
      return;
    }
    // 产品组ID -> 引用该产品组的成本核算对象
    final Map<Long, List<DynamicObject>> costProductGroupEmptyMap = new HashMap<>(10);
    for (final DynamicObject dynamicObject : dynamicObjects) {
      // Cost objects without a group are ignored.
      final Long productGroup = dynamicObject.getLong("productgroup.id");
      if (CadEmptyUtils.isEmpty(productGroup)) {
        continue;
      }
      costProductGroupEmptyMap.computeIfAbsent(productGroup, k -> new ArrayList<>()).add(dynamicObject);
    }
    final List<DynamicObject> updateProductGroups = new ArrayList<>(10);
    final Set<Long> needDeleteProductGroupIds = new HashSet<>(10);
    final DynamicObject[] costProductGroupEmptys = BusinessDataServiceHelper.load("cad_productintogroup",
        "id,entryentity.id", new QFilter[]{new QFilter("id", QCP.in, costProductGroupEmptyMap.keySet())});
    // A group that has entries is removed from the map, so its cost objects keep it. A group id
    // that no longer loads stays in the map, so references to it are cleared too.
    for (final DynamicObject costProductGroupEmpty : costProductGroupEmptys) {
      final DynamicObjectCollection entryentity = costProductGroupEmpty.getDynamicObjectCollection("entryentity");
      if (CadEmptyUtils.isEmpty(entryentity) || entryentity.size() == 0) {
        //如果分录全部不存在，删除这个产品组
        needDeleteProductGroupIds.add(costProductGroupEmpty.getLong("id"));
      } else {
        //分录存在，无需更新成本核算对象
        costProductGroupEmptyMap.remove(costProductGroupEmpty.getLong("id"));
      }
    }
    //清空产品组
    for (final Entry<Long, List<DynamicObject>> costProductGroupEmpty : costProductGroupEmptyMap.entrySet()) {
      final List<DynamicObject> values = costProductGroupEmpty.getValue();
      for (final DynamicObject updateDy : values) {
        // Cleared references mean the later getExistCostObjectNoGroup load does not return these
        // groups, so dealExistProductGroup does not register them.
        updateDy.set("productgroup", null);
      }
      updateProductGroups.addAll(values);
    }
    //删除信息
    if (!CadEmptyUtils.isEmpty(needDeleteProductGroupIds)) {
      final IDataEntityType dt = EntityMetadataCache.getDataEntityType("cad_productintogroup");
      // Groups are deleted before the references to them are cleared by the update below.
      DeleteServiceHelper.delete(dt, needDeleteProductGroupIds.toArray(new Long[0]));
    }
    //更新信息
    if (!CadEmptyUtils.isEmpty(updateProductGroups)) {
      SaveServiceHelper.update(updateProductGroups.toArray(new DynamicObject[0]));
    }
  }

  /**
   * The same field list is queried on three order entities, and the results are appended into one
   * collection. nodeId and entryId both hold the tree entry id, and id is the order header id; the
   * filter must use paths present on all three entities.
   */
  public static DynamicObjectCollection getMftOrderData(final QFilter filter) {
    final String selectFields =
        "id,billno,billtype.billformid AS billtype,treeentryentity.id AS nodeId, treeentryentity.pid AS pnodeId,"
            + "treeentryentity.id AS entryId,treeentryentity.seq AS entryseq,treeentryentity.producttype AS producttype,"
            + "treeentryentity.material.masterid AS material,"
            + "treeentryentity.material.masterid.number AS materialNumber,"
            + "treeentryentity.material.masterid.name AS materialName,"
            + "treeentryentity.material.masterid.modelnum AS materialModelnum,"
            + "treeentryentity.material.masterid.isenablematerialversion AS isenablematerialversion,"
            + "treeentryentity.bomid.version AS bomversion,treeentryentity.bomid AS bomid,"
            + "treeentryentity.auxproperty AS auxpty";
    final DynamicObjectCollection mftBills =
        QueryServiceHelper.query("pom_mftorder", selectFields, new QFilter[]{filter}, null);
    mftBills.addAll(QueryServiceHelper.query("om_mftorder", selectFields, new QFilter[]{filter},
        null));
    mftBills.addAll(QueryServiceHelper.query("prop_mftorder", selectFields, new QFilter[]{filter},
        null));
    return mftBills;
  }

  /**
   * 将已有成本核算对象（主产品）引用的产品组按投产分录ID放入产品组映射
   */
  public static void dealExistProductGroup(final Map<Long, DynamicObject> existCostObjectNoGroup,
      final Map<String, DynamicObject> productGroupMainMatMap) {
    // Only main-product cost objects that already reference a group take part, and their group
    // becomes reachable under the text of their order entry id, the key getOrCreatPg tries first.
    final List<Long> groupIds = new ArrayList<>(10);
    final Map<Long, List<Long>> groupToProbillMap = new HashMap<>(10);
    // 只处理主产品且已有产品组的成本核算对象
    for (final DynamicObject cbDyn : existCostObjectNoGroup.values()) {
      final String producttype = cbDyn.getString("producttype");
      if (!"C".equals(producttype)) {
        continue;
      }
      final DynamicObject cbProductGroup = cbDyn.getDynamicObject("productgroup");
      if (cbProductGroup == null) {
        continue;
      }
      final Long groupId = cbProductGroup.getLong("id");
      groupIds.add(groupId);
      final Long probill = cbDyn.getLong("probill");
      if (!CadEmptyUtils.isEmpty(probill)) {
        groupToProbillMap.computeIfAbsent(groupId, t -> new ArrayList<>(10))
            .add(probill);
      }
    }
    if (groupIds.isEmpty()) {
      return;
    }
    final Map<Long, DynamicObject> groupDynMap = new HashMap<>(10);
    // A group already held in the map is reused as the same object, so edits made through either
    // of its keys reach one instance.
    for (final DynamicObject pgp : productGroupMainMatMap.values()) {
      final Long groupId = pgp.getLong("id");
      groupDynMap.put(groupId, pgp);
    }
    // 剩下的是尚未加载的产品组
    groupIds.removeAll(groupDynMap.keySet());

    final List<DynamicObject> groupDyns = new ArrayList<>(10);
    groupDyns.addAll(groupDynMap.values());
    if (!groupIds.isEmpty()) {
      final DynamicObject[] productGruops =
          BusinessDataServiceHelper.load(groupIds.toArray(),
              EntityMetadataCache.getDataEntityType("cad_productintogroup"));
      Collections.addAll(groupDyns, productGruops);
    }
    for (final DynamicObject pgp : groupDyns) {
      final Long groupId = pgp.getLong("id");
      final List<Long> probillIds = groupToProbillMap.get(groupId);
      if (probillIds == null) {
        continue;
      }
      for (final Long probill : probillIds) {
        // Example: a cost object for entry 5005 that references group 900 makes key 5005 point to
        // group 900.
        productGroupMainMatMap.put(String.valueOf(probill), pgp);
      }
    }
  }

  /**
   * Builds a map from entry id to [auxpty id, bomversion id]. Values from the wider cost object
   * query win, and objects loaded by entry only fill gaps. Query rows hold plain ids while loaded
   * objects hold references, and getDynLongId reads both alike.
   */
  private static void dealEntryToAutptyIdMap(final Map<Long, List<DynamicObject>> readyMainMatMap,
      final Map<Long, DynamicObject> costObjectBillsMap,
      final Map<Long, DynamicObject> existCostObjectNoGroup,
      final Map<Long, Long[]> entryIdToMatAuxptyMap) {
    for (final Entry<Long, List<DynamicObject>> entryIdGroupMap : readyMainMatMap.entrySet()) {
      for (final DynamicObject proBill : entryIdGroupMap.getValue()) {
        final DynamicObject costObject = costObjectBillsMap.get(proBill.getLong("entryId"));
        if (costObject != null) {
          entryIdToMatAuxptyMap.put(proBill.getLong("entryId"),
              new Long[]{getDynLongId(costObject, "auxpty"),
                  getDynLongId(costObject, "bomversion")});
        }
      }
    }
    for (final DynamicObject cbDyn : existCostObjectNoGroup.values()) {
      final Long probill = cbDyn.getLong("probill");
      entryIdToMatAuxptyMap.putIfAbsent(probill,
          new Long[]{getDynLongId(cbDyn, "auxpty"), getDynLongId(cbDyn, "bomversion")});
    }
  }

  /**
   * Reads a reference field as an id whether the value is a plain Long, as in query results, or a
   * loaded object; anything else, including null, gives 0.
   */
  public static Long getDynLongId(final DynamicObject dyn, final String key) {

    final Object o = dyn.get(key);
    if (o instanceof Long) {
      return (Long) o;
    }
    if (o instanceof DynamicObject) {
      return ((DynamicObject) o).getLong("id");
    }
    return 0L;
  }
}
