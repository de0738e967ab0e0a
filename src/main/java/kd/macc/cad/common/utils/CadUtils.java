/*
 * Small helpers for forms and queries: the display name of a base-data object, integer-string
 * checks, turning a filter value into a typed list, reading multi-select filter values (optionally
 * limited to an org's cost centers), default effective and expiry dates parsed from fixed strings,
 * and building an SQL IN list from an id set. The filter readers depend on objToList, which only
 * handles an ArrayList or a single Long.
 */
package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.sdk.annotation.SdkDeprecated;

public class CadUtils {
	
	private static final Log logger = LogFactory.getLog(CadUtils.class);
	public static final String DATE_TO_STRING_DETAIAL_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 获取基础资料的名称
	 * @param item
	 * @return
	 */
	public static String getLocalName(DynamicObject item) {
		if(item == null) {
			return "";
		}		
		// Uses the localized "name" when the object has one, otherwise falls back to "number".
		ILocaleString localeString = item.getLocaleString("name");
		if (localeString != null) {
			return localeString.getLocaleValue();
		}
		return item.getString("number");
	}
	
	/**
	 * 校验字符串是否为正负整数
	 * @param str
	 * @return
	 */
	public static boolean isNumber(String str) {
        // The sign is optional and the digits are zero or more, so "", "-" and "+" also match
        // while "12.5" does not. A null str throws at matcher.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches(); 
	}

	/***
	 * 将object转换为list<T>
	 * @param <T> 转换元素类型
	 * @param obj	待转换对象
	 * @param cla	转换元素class
	 * @return
	 */
	public static <T> List<T> objToList(Object obj, Class<T> cla){
        List<T> arrL = new ArrayList<>(10);
        // Only an ArrayList or a single Long is converted; any other value yields an empty list.
        // cla.cast throws ClassCastException for an element of another type, e.g. Integer elements
        // with Long.class.
        if(obj instanceof ArrayList<?>) {
            for(Object o: (List<?>)obj) {
                arrL.add(cla.cast(o));
            }
        }else if (obj instanceof Long) {
        	arrL.add(cla.cast(obj));
		}
        return arrL;
    }
    
	/**
	 * 获取过滤界面中及当前组织本身下的所有成本中心
	 * @param args 查询参数相关的上下文
	 * @param filterName 过滤的字段名(字段有序号)
	 * @return List<Long> 成本中心id
	 */
	@SdkDeprecated
	public static List<Long> getMultiCostCentersByFilterName(FilterContainerSearchClickArgs args,String filterName,Long orgId) {
		List<Long> multiCostCenters = new ArrayList<>(10);
		
		// Loads every cost center id matching the org's cost center filter; the selected values
		// are then checked against this list.
		QFilter costCenterQFilter = CostCenterHelper.getCostCenterFilter(orgId, null, null, null);
		DynamicObjectCollection costCentersObject = QueryServiceHelper.query("bos_costcenter", "id", costCenterQFilter.toArray());
		List<Long> costCenterIds = new ArrayList<>(10);
		costCentersObject.forEach(p->costCenterIds.add(p.getLong("id")));
		
		Object filterValue = args.getFilterValue(filterName);
		List<Long> values = objToList(filterValue, Long.class);
		// Nothing selected returns an empty list, not the org's cost centers.
		if(CadEmptyUtils.isEmpty(values)) {
			return multiCostCenters;
		}
		
		// Keeps only the selected ids that belong to the org, in selection order.
		for (Long value : values) {
			if (costCenterIds.contains(value)) {
				multiCostCenters.add(value);
			}
		}
		return multiCostCenters;
	}
	
	/**
	 * 获取过滤界面中选择的字段
	 * @param args 查询参数相关的上下文
	 * @param filterName 过滤的字段名(字段有序号)
	 * @return Set<Long> 选择的id
	 */
	public static Set<Long> getMultiFieldByFilterName(FilterContainerSearchClickArgs args,String filterName) {
		// The values go into a HashSet, so duplicate selections collapse.
		Set<Long> multiCostCenters = new HashSet<>(10);		
		Object filterValue = args.getFilterValue(filterName);
		List<Long> values = objToList(filterValue, Long.class);
		if(CadEmptyUtils.isEmpty(values)) {
			return multiCostCenters;
		}		
		for (Long value : values) {
			multiCostCenters.add(value);
		}
		return multiCostCenters;
	}
	
	/**
	 * @return 默认失效日期
	 */
	public static Date getDeFaultExpDate() {
		// Relies on parseDate, so this returns null if that string ever fails to parse.
		return parseDate("2999-12-31 23:59:59");
	}

	/**
	 * @return 默认生效日期
	 */
	public static Date getDefaultEffectDate() {
		return parseDate("2000-01-01 00:00:00");
	}
	
	/**
	 * 根据日期格式化方式及日期类型,转为日期
	 * @param dateStr
	 * @return
	 */
	public static Date parseDate(String dateStr) {
        // SimpleDateFormat is not thread-safe, hence a new instance per call. Parsing uses the JVM
        // default time zone, and on failure the error is logged and null is returned.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TO_STRING_DETAIAL_PATTERN);
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            logger.error("日期转换失败："+e.getMessage());
        }
        return date;
    }
	
	/**
	 * set集合转为sql in后面的条件
	 * @param ids id集合
	 * @return
	 */
	public static String setToSql(Set<Long> ids) {
		if (CadEmptyUtils.isEmpty(ids)) {
			// An empty or null set gives "(-1)", so the text after IN is never "()", which SQL
			// rejects.
			return "(-1)";
		}
		StringBuilder sql = new StringBuilder();
		sql.append('(');
		for (Long id : ids) {
			sql.append(id).append(',');
		}
		// Drops the trailing comma; e.g. {3,7} builds "(3,7," and returns "(3,7)", in set
		// iteration order.
		sql.deleteCharAt(sql.length() - 1);
		sql.append(')');
		return sql.toString();
	}
	
}
