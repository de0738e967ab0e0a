/*
 * Turns a set of costing dimension values (material, auxiliary property, project, lot, extension
 * columns and so on) into a SHA-256/Base64 key string and maps that string to a row id in the
 * cad_keycol entity, inserting the row when asked. getKeycolValue reads the dimension values from
 * a DynamicObject according to its entity name or table alias, getCalcKeycol joins the non-default
 * ones in a fixed order and hashes them, and getCalcKey resolves the hash through a per-account
 * in-memory cache, then a database lookup, then an optional insert. getKeyColByDimension builds
 * the same kind of value map from a price dimension configuration and always allows insertion. The
 * static cache is shared by all threads and keyed first by account id, then by key string; nothing
 * in this class removes entries from it. handleNullCol is a separate DataSet utility that replaces
 * null numeric columns with 0.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.NumericType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 卷算的keyId表生成
 */
public class CalcKeyHelper {

    private static Log logger = LogFactory.getLog(CalcKeyHelper.class);

    // 卷算维度字段的key
    public static final String KEY_MATERIAL = "material";
    public static final String KEY_VERSION = "matvers";
    public static final String KEY_AUXPTY = "auxproperty";
    public static final String KEY_PROJECT = "project";
    public static final String KEY_TRACKNUMBER = "tracknumber";
    public static final String KEY_CONFIGUREDCODE = "configuredcode";
    public static final String KEY_LOT = "lot";
    /**
     * No branch of getKeycolValue fills productnum or profitcenter, so these two slots only
     * receive values through getKeyColByDimension, when the configured dimension names match them.
     */
    public static final String KEY_PRODUCTNUM = "productnum";
    public static final String KEY_WBS = "wbs";
    public static final String KEY_PROFITCENTER = "profitcenter";

    // 卷算维度字段
    private static final String[] ORDER_KEYARRAY = new String[] {KEY_MATERIAL, KEY_VERSION, KEY_AUXPTY, KEY_PROJECT,
        KEY_TRACKNUMBER, KEY_CONFIGUREDCODE, KEY_LOT, KEY_PRODUCTNUM, KEY_WBS, KEY_PROFITCENTER};

    // 空的Key
    public static final Keycol NULL_KEYCOL = new Keycol(" ", 0L, " ");

    /**
     * Suffix added to extension column names when reading the sub-item entry rows, so the
     * extension field "f_x" is read from "f_x_s" on those rows but stored under "f_x", which lets
     * a sub-item produce the same key as a header row with equal values.
     */
    public static final String EXT_FLAG = "_s";

    /**
     * 各账套的KEYCOL本地缓存
     */
    public static Map<String,Map<String,Keycol>> accountKeycolLocalCache = Maps.newConcurrentMap();

    /**
     * 判断值是否是数据库的默认值
     * @param value
     * @return
     */
    public static boolean isDbDefaultValue(Object value) {

        // A value counts as default when it is null, a blank string, a BigDecimal numerically
        // equal to zero, or any other object whose toString is exactly "0"; default values are
        // left out of the key string and of a newly inserted cad_keycol row.
        if (value == null) {
            return true;
        } else if (value.getClass() == String.class) {
            return StringUtils.isBlank((String)value);
        } else if (value.getClass() == BigDecimal.class) {
            // compareTo ignores scale, so 0.00 and 0 both count as default here, whereas
            // BigDecimal.equals would treat them as different.
            return ((BigDecimal)value).compareTo(BigDecimal.ZERO) == 0;
        } else {
            // A Long or Integer 0 prints "0" and counts as default, but a Double 0.0 prints "0.0"
            // and a Boolean false prints "false", so neither of those counts as default.
            return value.toString().equals("0");
        }
    }

    /**
     * 根据维度字段构造Key字符传
     * @param values
     * @param extColList
     * @return
     */
    public static String getCalcKeycol(Map<String, Object> values, List<String> extColList) {

        // Each non-default value adds "name:value," to the builder; for example material 1001 and
        // lot "L1" give "material:1001,lot:L1," before hashing.
        StringBuilder sb = new StringBuilder();

        // The fixed order of ORDER_KEYARRAY keeps the string independent of the map's iteration
        // order, so equal values always produce the same key.
        for (final String keyCol : ORDER_KEYARRAY) {
            Object value = values.get(keyCol);
            // 版本默认取0
            if (KEY_VERSION.equals(keyCol)) {
                // The version is overwritten with 0L, which is a default value, so whatever
                // version the caller passed never reaches the key string; two rows that differ
                // only in version share one key.
                value = 0L;
            }
            if (!isDbDefaultValue(value)) {
                sb.append(keyCol).append(':').append(value).append(',');
            }
        }

        // 自定义字段
        for (final String extKey : extColList) {
            // Extension columns come after the standard dimensions in list order, so callers must
            // pass the list in a stable order (both callers sort it) for equal values to hash
            // alike.
            final Object value = values.get(extKey);
            if (!isDbDefaultValue(value)) {
                sb.append(extKey).append(':').append(value).append(',');
            }
        }

        // When every value is default the method returns an empty string instead of hashing "",
        // which getCalcKey maps to NULL_KEYCOL.
        if (sb.length() == 0) {
            return "";
        }

        // Hashing gives a fixed-length key: a 32-byte SHA-256 digest becomes a 44-character Base64
        // string whatever the number of dimensions.
        return getKeyStr(sb.toString());
    }

    private static Map<String,Keycol> getKeycolLocalCache(){
        // The inner map is chosen by the current account id from CacheKeyUtil and is created empty
        // on first use, so ids cached under one account are not returned for another.
        String acctId = CacheKeyUtil.getAcctId();
        if (accountKeycolLocalCache.containsKey(acctId)) {
            return accountKeycolLocalCache.get(acctId);
        } else {
            Map<String, Keycol> keycolLocalCache = Maps.newConcurrentMap();
            accountKeycolLocalCache.put(acctId, keycolLocalCache);
            return keycolLocalCache;
        }
    }

    /**
     * 根据实体计算Keycol，并保存
     * @param values
     * @return
     */
    public static Keycol getCalcKey(Map<String, Object> values, List<String> extColList, boolean isAddNew) {

        // Resolution order is key string, then the account cache, then a database lookup, then an
        // optional insert; each step that yields an id stores it in the cache so later calls with
        // the same values skip the query.
        final String keycol = getCalcKeycol(values, extColList);
        // All-default input never touches the cache or database and yields the shared NULL_KEYCOL.
        if ("".equals(keycol)) {
            return NULL_KEYCOL;
        }

        Map<String, Keycol> keycolLocalCache = getKeycolLocalCache();
        if(keycolLocalCache.containsKey(keycol)){
            return keycolLocalCache.get(keycol);
        }

        // Looks up cad_keycol by the hash string; the row's id becomes the result and is cached.
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle("cad_keycol", "id,keycol",
            new QFilter[] {new QFilter("keycol", "=", keycol)});

        if (dyo != null) {
            Keycol keycolObj = new Keycol(keycol, dyo.getLong("id"), " ");
            keycolLocalCache.put(keycol,keycolObj);
            return keycolObj;
        }

        // 是否要新增
        if(isAddNew) {

            // 插入一条数据
            dyo = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
            // Every non-default entry of the map is set on the new row under its own key, so the
            // map keys must be field names of cad_keycol. This includes a version value, even
            // though the key string leaves the version out.
            for (final Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (!isDbDefaultValue(value)) {
                    dyo.set(entry.getKey(), value);
                }
            }
            // The hash is stored in keycol, the column the lookups above filter on, so the next
            // lookup for the same values finds this row.
            dyo.set("keycol", keycol);
            dyo.set("createtime", new Date());

            try {
                Object[] objs = null;
                // The save runs in its own new transaction, so the new row is committed before
                // its id is cached.
                try (final TXHandle h = TX.requiresNew()) {
                    // The first saved object is taken as the new row, and its id is what gets
                    // cached and returned.
                    objs = SaveServiceHelper.save(new DynamicObject[] {dyo});
                }

                // 更新本地缓存
                if (objs != null && objs.length > 0) {
                    Keycol keycolObj = new Keycol(keycol, ((DynamicObject)objs[0]).getLong("id"), " ");
                    keycolLocalCache.put(keycol,keycolObj);
                    return keycolObj;
                }
            } catch (Exception e) {
                // 多线程插入keycol时会有重复冲突 忽略错误
                logger.info("保存keycol异常==>{}", e);
                // 走到这里可能是其他线程已经先行插入了,再搜索一下
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cad_keycol", "id,keycol",
                    new QFilter[] {new QFilter("keycol", "=", keycol)});
                // After a failed save the row is read again by key; an id found this way is
                // returned without being cached, and the next call caches it through the normal
                // lookup above.
                if (dynamicObject != null) {
                    return new Keycol(keycol, dynamicObject.getLong("id"), " ");
                }
            }
        }
        // Reached when no row exists and isAddNew is false, or when the insert failed and the row
        // could not be found afterwards.
        return NULL_KEYCOL;
    }

    /**
     * 根据实体计算Keycol，并保存
     * @param obj
     * @return
     */
    public static Keycol getCalcKey(DynamicObject obj, boolean isAddNew) {

        // 获取所有动态字段
        List<String> extColList = getExtColList();

        // Extension columns come from the cad_keycol metadata, so every entity is read for the
        // same sorted set of extension fields.
        Map<String, Object> values = getKeycolValue(obj, extColList);

        // A null map means the object or its type name was missing; an empty map means no branch
        // in getKeycolValue matched the entity. Both resolve to NULL_KEYCOL.
        if (values == null || values.size() == 0) {
            return NULL_KEYCOL;
        }

        return getCalcKey(values, extColList, isAddNew);
    }

    /**
     * 根据实体，获取字段值集合
     *
     * @param obj
     * @param extColList
     * @return
     */
    private static Map<String, Object> getKeycolValue(DynamicObject obj, List<String> extColList) {

        // Without an entity type name no branch can be chosen, so null is returned for the caller
        // to treat as "no key".
        if (obj == null || obj.getDataEntityType() == null
            || StringUtils.isEmpty(obj.getDataEntityType().getName())) {
            return null;
        }

        String entityName = obj.getDataEntityType().getName();
        // The branches below test either the entity name or the table alias of entry rows, and the
        // first one that matches decides which source fields fill which dimension slots.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);

        // 1、审核后-中间表-成本模拟结果cad_calcsimulationresult
        if (entityName.equals("cad_calcsimulationresult")) {

            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, getAttrValue(obj, KEY_VERSION));
            result.put(KEY_AUXPTY, getAttrValue(obj, KEY_AUXPTY));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));
            // For this entity the wbs value is read through the keycolid reference rather than
            // from a wbs field on the row itself.
            result.put(KEY_WBS, getAttrValue(obj, "keycolid.wbs"));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }

        }
        // 成本结果
        else if (entityName.equals("cad_calceffectiveresult")) {

            // This branch fills no wbs slot, so wbs never contributes to keys built from this
            // entity.
            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, getAttrValue(obj, KEY_VERSION));
            result.put(KEY_AUXPTY, getAttrValue(obj, KEY_AUXPTY));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }

        }
        // 13、正式数据-成本BOM表cad_costbom
        else if (entityName.equals("cad_costbom")) {

            // Cost BOM rows contribute only material, auxiliary property, configured code, wbs and
            // the extension columns; the other standard slots stay empty.
            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_AUXPTY, getAttrValue(obj, KEY_AUXPTY));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_WBS, getAttrValue(obj, KEY_WBS));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }
        }

        // BOM结构设置
        else if(entityName.equals("cad_bomsetting")){


            // BOM settings use their own field names, with bomversion for the version slot and
            // auxprop for the auxiliary property slot.
            result.put(KEY_MATERIAL,getAttrValue(obj,"material"));
            result.put(KEY_VERSION,getAttrValue(obj,"bomversion"));
            result.put(KEY_AUXPTY,getAttrValue(obj,"auxprop"));
            result.put(KEY_PROJECT,getAttrValue(obj,"project"));
            result.put(KEY_TRACKNUMBER,getAttrValue(obj,"tracknumber"));
            result.put(KEY_CONFIGUREDCODE,getAttrValue(obj,"configuredcode"));
            result.put(KEY_LOT,getAttrValue(obj,"lot"));
            result.put(KEY_WBS,getAttrValue(obj,"wbs"));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }

        }
        // 采购结果
        else if (entityName.equals("cad_purprices")) {

            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            // Price entities store the version in matversion and the auxiliary property in auxpty,
            // not under the slot names.
            result.put(KEY_VERSION, getAttrValue(obj, "matversion"));
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));
            result.put(KEY_WBS, getAttrValue(obj, KEY_WBS));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }

        }
        // 采购结果卷算后
        else if (entityName.equals("cad_calcpurprices")) {

            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, getAttrValue(obj, "matversion"));
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }

        }
        // 委外结果
        else if (entityName.equals("cad_outsourceprice")) {

            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, getAttrValue(obj, "matversion"));
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));
            result.put(KEY_WBS, getAttrValue(obj, KEY_WBS));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }

        }
        // 物料成本信息表（CostingBook）
        else if (entityName.equals("cad_matcostinfo")) {

            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, getAttrValue(obj, "matversion"));
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));
            result.put(KEY_WBS, getAttrValue(obj, KEY_WBS));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }

        }
        // 物料清单（替代件）t_bd_vicebomentry
        else if (obj.getDataEntityType().getAlias().equals("t_bd_vicebomentry")) {

            // BOM substitute entries supply only material and auxiliary property and read no
            // extension columns, so their key depends on those two values alone.
            result.put(KEY_MATERIAL, getAttrValue(obj, "copentrymaterial"));
            result.put(KEY_AUXPTY, getAttrValue(obj, "copentryauxproperty"));

        }
        // 物料清单分录t_bd_bomentry
        else if (obj.getDataEntityType().getAlias().equals("t_bd_bomentry")) {

            // BOM entries add configured code to material and auxiliary property, and also read no
            // extension columns.
            result.put(KEY_MATERIAL, getAttrValue(obj, "entrymaterial"));
            result.put(KEY_AUXPTY, getAttrValue(obj, "entryauxproperty"));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "entryconfiguredcode"));

        }

        // 养成模拟结果子项（成本维度）t_cad_calcsimularsentry
        else if (obj.getDataEntityType().getAlias().equals("t_cad_calcsimularsentry")) {

            // Simulation result sub-items read "sub" prefixed fields, and their extension columns
            // are read with EXT_FLAG appended.
            result.put(KEY_MATERIAL, getAttrValue(obj, "submaterial"));
            result.put(KEY_VERSION, getAttrValue(obj, "submatvers"));
            result.put(KEY_AUXPTY, getAttrValue(obj, "subauxproperty"));
            result.put(KEY_PROJECT, getAttrValue(obj, "subproject"));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, "subtracknumber"));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "subconfiguredcode"));
            result.put(KEY_LOT, getAttrValue(obj, "sublot"));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key + EXT_FLAG));
            }
        }
        // 养成模拟结果子项底层（成本维度）t_cad_calcsimularsentryal
        else if (obj.getDataEntityType().getAlias().equals("t_cad_calcsimularsentryal")) {

            // The lowest-level sub-item rows read the "origsub" fields instead of the "sub"
            // fields.
            result.put(KEY_MATERIAL, getAttrValue(obj, "origsubmaterial"));
            result.put(KEY_VERSION, getAttrValue(obj, "origsubmatvers"));
            result.put(KEY_AUXPTY, getAttrValue(obj, "origsubauxproperty"));
            result.put(KEY_PROJECT, getAttrValue(obj, "origsubproject"));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, "origsubtracknumber"));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "origsubconfiguredcode"));
            result.put(KEY_LOT, getAttrValue(obj, "origsublot"));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key + EXT_FLAG));
            }
        }

        // 养成入账结果表子项（成本维度）t_cad_calceffectrsentry
        else if (obj.getDataEntityType().getAlias().equals("t_cad_calceffectrsentry")) {

            // Result sub-items use the same "sub" field names and EXT_FLAG suffix as the
            // simulation sub-items, so matching values give matching keys.
            result.put(KEY_MATERIAL, getAttrValue(obj, "submaterial"));
            result.put(KEY_VERSION, getAttrValue(obj, "submatvers"));
            result.put(KEY_AUXPTY, getAttrValue(obj, "subauxproperty"));
            result.put(KEY_PROJECT, getAttrValue(obj, "subproject"));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, "subtracknumber"));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, "subconfiguredcode"));
            result.put(KEY_LOT, getAttrValue(obj, "sublot"));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key + EXT_FLAG));
            }
        }

        // 工序设置t_cad_routersetting_entry
        else if (obj.getDataEntityType().getAlias().equals("t_cad_routersetting_entry")) {

            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            // The version slot is set to the constant 0L, a default value, so it adds nothing to
            // the key or the inserted row.
            result.put(KEY_VERSION, 0L);
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));
            result.put(KEY_WBS, getAttrValue(obj, KEY_WBS));


            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }
        }
        // 工艺路线cad_router
        else if (entityName.equals("cad_router")) {

            // Routings contribute only material, auxiliary property, wbs and the extension
            // columns.
            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_AUXPTY, getAttrValue(obj, KEY_AUXPTY));
            result.put(KEY_WBS, getAttrValue(obj, KEY_WBS));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }
        }
        // 成本对象
        else if (entityName.equals("cad_costobject")) {
            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, 0L);
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            // Cost objects supply the project slot from projectnumber.
            result.put(KEY_PROJECT, getAttrValue(obj, "projectnumber"));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));


            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }
        }
        // 计划产出单
        else if (entityName.equals("cad_plannedoutputbill")) {
            // Planned output bills fill the same slots as cost objects but read the project from
            // project; wbs is not filled.
            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, 0L);
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));


            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }
        }
        // 实际产出单
        else if (entityName.equals("cad_factnedoutputbill")) {
            // Actual output bills read the same fields as planned output bills.
            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, 0L);
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));


            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }
        }
        // 资源使用登记二级资源分录t_sca_resourceuseentry
        else if (obj.getDataEntityType().getAlias().equals("t_sca_resourceuseentry")) {
            // Resource use entries read the same fields as output bills.
            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, 0L);
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));


            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }
        }
        // 物料用量采集分录（现场用量登记）t_sca_matusecollectentry
        else if (obj.getDataEntityType().getAlias().equals("t_sca_matusecollectentry")) {
            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, 0L);
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            // The lot slot is filled from lotcoderule on these entries, not from a lot field.
            result.put(KEY_LOT, getAttrValue(obj, "lotcoderule"));


            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }
        }
        // 物料分配分录（sca_matalloc）
        else if (entityName.equals("sca_matalloc") || entityName.equals("aca_matalloc")) {
            // One branch serves both material allocation entities, which share these field names,
            // including lotcoderule for the lot slot.
            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, 0L);
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, "lotcoderule"));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }
        }

        // 成本批量录入
        else if (entityName.equals("cad_batmodifyprice")) {

            // Batch price entry uses the price entities' field names, with wbs included.
            result.put(KEY_MATERIAL, getAttrValue(obj, KEY_MATERIAL));
            result.put(KEY_VERSION, getAttrValue(obj, "matversion"));
            result.put(KEY_AUXPTY, getAttrValue(obj, "auxpty"));
            result.put(KEY_PROJECT, getAttrValue(obj, KEY_PROJECT));
            result.put(KEY_TRACKNUMBER, getAttrValue(obj, KEY_TRACKNUMBER));
            result.put(KEY_CONFIGUREDCODE, getAttrValue(obj, KEY_CONFIGUREDCODE));
            result.put(KEY_LOT, getAttrValue(obj, KEY_LOT));
            result.put(KEY_WBS, getAttrValue(obj, KEY_WBS));

            for (String key : extColList) {
                result.put(key, getAttrValue(obj, key));
            }

        }

        // An entity that matched no branch yields an empty map here.
        return result;
    }

    /**
     * 获取keycol实体上的全部扩展字段（字段名含下划线），按名称排序
     * @return
     */

    public static List<String> getExtColList() {

        // 获取keycol实体
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cad_keycol");

        // 构造一个集合
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();

        // Only field names containing an underscore count as extension columns; every other field
        // of cad_keycol is skipped.
        Iterator<IDataEntityProperty> it = allFields.values().iterator();

        List<String> result = Lists.newArrayListWithCapacity(16);

        while (it.hasNext()) {
            IDataEntityProperty pro = it.next();

            if (!pro.getName().contains("_")) {
                continue;
            }

            result.add(pro.getName());
        }

        // Sorting fixes the order in which getCalcKeycol appends extension values, so the hash
        // does not depend on metadata iteration order.
        Collections.sort(result);

        return result;
    }

    /**
     * 解析详情单据属性值
     *
     * @param obj
     * @param key
     * @return
     */

    public static Object getAttrValue(DynamicObject obj, String key) {

        try {

            // Only three value kinds are returned: Long and String as they are, and a referenced
            // object as its id; other types such as BigDecimal, Integer, Date or Boolean fall
            // through to null and so never reach the key.
            if (obj.get(key) == null) {
                return null;
            }

            // 如果是长整型
            if (obj.get(key) instanceof Long) {
                return obj.getLong(key);
            }

            // 如果是字符串
            if (obj.get(key) instanceof String) {
                return obj.getString(key);
            }

            // 如果是动态属性（取引用字段的ID）
            if (obj.get(key) instanceof DynamicObject) {
                // For a reference field the id is read through the "key.id" property path rather
                // than returning the referenced object itself.
                return obj.get(key + ".id");
            }

        } catch (Exception e) {
            // Any exception from reading the field is logged and the value is treated as null, so
            // an unreadable field acts like an empty dimension instead of stopping the key build.
            logger.error("实体{}不存在属性{}", obj.getDataEntityType().getName(), key);
        }

        return null;
    }

    /**
     * 根据字符串解析Hash值
     *
     * @param message
     * @return
     */
    public static String getKeyStr(String message) {
        // Every key string in this class goes through this hash, so changing it would make all
        // stored keycol values unreachable by lookup.
        return getSHA256Base64Str(message);
    }

    private static String getSHA256Base64Str(String message) {

        try {
            // SHA-256 is a MessageDigest algorithm that every Java platform must support, so the
            // catch below is not expected to run; if it does, it raises a KDBizException carrying
            // the input message.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();

            // Standard Base64 with padding turns the 32-byte digest into a 44-character string.
            return Base64.getEncoder().encodeToString(computation);

        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(String.format("CalcKeyHelper:[%s] args:[%s]", e.getMessage(), message));
        }

    }

    /**
     * 处理空字段
     *
     * @param detail
     * @return
     */
    public static DataSet handleNullCol(DataSet detail) {

        // Builds one select expression per column, keeping each column's alias, so the returned
        // DataSet has the same column names and order as the input.
        RowMeta rowMeta = detail.getRowMeta();
        Field[] fields = rowMeta.getFields();
        int len = fields.length;
        String[] arr = new String[len];

        for (int i = 0; i < len; i++) {

            DataType type = fields[i].getDataType();

            arr[i] = fields[i].getAlias();
            // 数值型，不能是Null
            if ((Object) type instanceof NumericType) {
                // For example a numeric column qty becomes "case when qty is Null then 0 else qty
                // end qty"; non-numeric columns are selected unchanged and may stay null.
                arr[i] = "case when " + arr[i] + " is Null then 0 else " + arr[i] + " end " + arr[i];

            }

        }

        // The result is a new DataSet produced by select; callers should use it in place of the
        // input.
        return detail.select(arr);

    }

    /**
     * 根据维度字段信息，组装key sql和key集合
     *
     * @param dimensionIdMap
     * @param paramMap
     * @return
     */

    public static Keycol getKeyColByDimension(Map<Long, DynamicObject> dimensionIdMap, Map<String, Object> paramMap) {
        // The material must be a Long in paramMap, otherwise the cast throws; it serves both as a
        // key value and as the lookup into dimensionIdMap.
        Long material = (Long) paramMap.get("material");
        Map<String, Object> keyColMap = new HashMap<>(10);
        keyColMap.put("material", material);
        List<String> extColList = new ArrayList<>(10);
        // Without a configuration for this material the key is built from the material alone, plus
        // a version of 0 that getCalcKeycol leaves out anyway.
        if (dimensionIdMap != null) {
            DynamicObject dynamicObject = dimensionIdMap.get(material);
            if (dynamicObject != null) {
                String dimension = dynamicObject.getString("dimension");
                // Configured dimension names become paramMap lookups; a name with a null or empty
                // value is only logged and left out of the key.
                Set<String> dimensionsFields = getDimensions(dimension);
                logger.info("取价维度值==>{}", dimensionsFields);
                for (String field : dimensionsFields) {
                    Object value = paramMap.get(field);
                    if (value != null && !CadEmptyUtils.isEmpty(value.toString())) {
                        if ("assist".equals(field)) {
                            // The configured name "assist" is stored under auxproperty so that it
                            // fills the auxiliary property slot of the fixed key order.
                            keyColMap.put("auxproperty", value);
                        } else {
                            // Other names are stored as they are; only names that appear in
                            // ORDER_KEYARRAY are read by getCalcKeycol, though all of them are
                            // copied onto a newly inserted row.
                            keyColMap.put(field, value);
                        }
                    } else {
                        logger.info("当前物料==>{},对应的卷算维度值为空==>{}", paramMap.get("material"), field);
                    }
                }
                // Extension fields are sorted below, as getExtColList sorts them, so the entry
                // order does not change the hash.
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject obj : entryEntity) {
                    // Each entry row names one extension field, and only fields with a non-empty
                    // value in paramMap join extColList, so an empty extension changes neither the
                    // key nor the inserted row.
                    String field = obj.getString("field");
                    Object value = paramMap.get(field);
                    if (field != null && value != null && !CadEmptyUtils.isEmpty(value.toString())) {
                        extColList.add(field);
                        keyColMap.put(field, value);
                    } else {
                        logger.info("当前物料==>{},对应的卷算维度值为空==>{}", paramMap.get("material"), field);
                    }
                }
            }
        }
        // Sorting matches the order getExtColList produces, so the same set of extension values
        // hashes the same here as on the entity path.
        Collections.sort(extColList);
        // This path always allows insertion, so an unseen combination gets a new cad_keycol row.
        return getCalcKey(keyColMap, extColList, true);
    }

    /**
     * 去掉首尾字符后按逗号拆分维度字段
     *
     * @param dimension
     * @return
     */
    public static Set<String> getDimensions(String dimension) {
        // Drops the first and last characters before splitting; for example ",lot,project," yields
        // {lot, project}. A string shorter than two characters makes substring throw, and null
        // throws as well.
        dimension = dimension.substring(1, dimension.length() - 1);
        // String.split drops trailing empty pieces, but an empty inner string still gives one
        // empty element, which ends up in the set.
        String[] split = dimension.split(",");
        // The set removes duplicate names, and its unordered iteration does no harm because
        // getCalcKeycol applies its own fixed order.
        Set<String> set = new HashSet<>(split.length + 3);
        for (String item : split) {
            set.add(item);
        }
        return set;
    }

}
