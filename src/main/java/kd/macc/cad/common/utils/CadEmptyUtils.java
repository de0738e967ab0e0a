/*
 * Null-or-empty checks, one overload per type. Several overloads also count zero as empty: the
 * String "0", Long 0, Integer 0 and any BigDecimal equal to zero, and a DynamicObject without a
 * primary key counts as empty. A case-insensitive string comparison treats two empty values as
 * equal.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sdk.annotation.SdkDeprecated;

@SuppressWarnings({ "rawtypes" })
@SdkDeprecated
public class CadEmptyUtils {
	@SdkDeprecated
	public static boolean isEmpty(List list) {
		return list == null || list.isEmpty();
	}
	@SdkDeprecated
	public static boolean isEmpty(String str) {
		// Whitespace-only strings and exactly "0" count as empty; "00" does not.
		return str == null || str.trim().length() == 0 || "0".equals(str);
	}
	@SdkDeprecated	
	public static boolean isEmpty(Map map) {
		return map == null || map.isEmpty();
	}
	@SdkDeprecated	
	public static boolean isEmpty(Set set) {
		return set == null || set.isEmpty();
	}
	@SdkDeprecated	
	public static boolean isEmpty(Long item) {
		return item == null || item == 0L;
	}
	@SdkDeprecated	
	public static boolean isEmpty(DynamicObjectCollection item) {
		return item == null || item.isEmpty();
	}
	@SdkDeprecated	
	public static boolean isEmpty(Object[] item){
		return item == null || item.length == 0;
	}
	@SdkDeprecated	
	public static boolean isEmpty(int[] arr){
		return arr == null || arr.length < 1;
	}
	@SdkDeprecated	
	public static boolean isEmpty(ListSelectedRowCollection rows){
		return rows == null || rows.size() == 0;
	}
	@SdkDeprecated
	public static boolean isEmpty(DynamicObject object){
		// A DynamicObject whose getPkValue is null counts as empty.
		return object == null || object.getPkValue() == null;
	}
	@SdkDeprecated
	public static boolean isEmpty(Integer object) {
		return object == null || object == 0;
	}
	@SdkDeprecated
	public static boolean isEmpty(BigDecimal object) {
		// compareTo ignores scale, so 0.00 counts as empty as well.
		return object == null || object.compareTo(BigDecimal.ZERO) == 0;
	}
	/**
	 * 匹配有值的字段，如果都有值就忽略大小写匹配
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean equals(String a, String b) {
		// Whichever side is non-empty drives the case-insensitive compare. "Ab" and "aB" give
		// true, "a" and null give false, and two empty values give true.
		if (StringUtils.isNotEmpty(a)) {
			return a.equalsIgnoreCase(b);
		} else if (StringUtils.isNotEmpty(b)) {
			return b.equalsIgnoreCase(a);
		}
		return true;
	}
}
