/*
 * Reads backend parameter values by key from cad_bgparam, with im_invdbparam for the scm getters,
 * through QueryServiceHelper.queryOne, which selects only the "value" field. Every call runs a new
 * query. When no row matches, the caller's default is returned, or FALSE for the boolean getter.
 * The int and double getters catch conversion failures, log the key and fall back to the default.
 * The org-aware string getter tries the given org first and then org 0.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.sdk.annotation.SdkDeprecated;

public class CadBgParamUtils {

public static final Log logger = LogFactory.getLog(CadBgParamUtils.class);
	
	/**
	 * 获取后台参数(易变，不推荐使用)
	 * @param paramEnum
	 * @return
	 */
	@SdkDeprecated
	public static Boolean getBgParamBoolean(BgParamEnum paramEnum) {
		// Filters on key alone, with no org condition.
		QFilter filter = new QFilter("key", QCP.equals, paramEnum.getKey());
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[] { filter });
		if (param == null) {
			return Boolean.FALSE;
		}
		return param.getBoolean("value");
	}
	
	/**
	 * 获取后台参数
	 * @param paramEnum
	 * @return
	 */
	public static String getCadBgParamForString(String paramEnum, String defaultVal) {
		QFilter filter = new QFilter("key", QCP.equals, paramEnum);
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[] { filter });
		if (param == null) {
			return defaultVal;
		}
		return param.getString("value");
	}
	
	/**
	 * 获取后台参数(优先取传入组织的参数值，否则取全局的)
	 * @param paramEnum
	 * @return
	 */
	public static String getCadBgParamForString(Long orgId,String paramEnum, String defaultVal) {
		// The org-specific row wins. If it is absent, the row stored under org 0 is used as the
		// global value, and if that is absent too, defaultVal is returned. E.g. orgId 100 with no
		// row of its own reads the org 0 row.
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		QFilter filter = new QFilter("key", QCP.equals, paramEnum);
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[] { orgFilter, filter });
		if (param == null) {
			orgFilter = new QFilter("org", QCP.equals, 0L);
			param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[] { orgFilter, filter });
			if (param == null) {
				return defaultVal;
			}
		}
		return param.getString("value");
	}
	
	/**
	 * 获取后台参数值，处理参数类型为int类型的
	 * @param paramKey
	 * @return
	 */
	public static int getCadParamForInt(String paramKey, int defaultVal) {
		QFilter filter = new QFilter("key", QCP.equals, paramKey);
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[] { filter });
		if (param != null) {
			try {
				// getInt can throw when the stored value is not an int; the exception is logged
				// with the key and execution falls through to defaultVal.
				return param.getInt("value");
			} catch (Exception ex) {
				logger.error("{}后台参数维护的类型不匹配：",paramKey, ex);
			}
		}
		return defaultVal;
	}

	/**
	 * 获取后台参数值，处理参数类型为 double 的
	 *
	 * @param paramKey   后台参数 Key
	 * @param defaultVal 转换失败或未配置时返回的默认值
	 * @return           参数值的 double 数值，若无有效值则返回默认值
	 */
	public static double getCadParamForDouble(String paramKey, double defaultVal) {
		// Goes through the key-only string getter with a null default, so a missing row and a
		// blank value both yield defaultVal.
		String value = getCadBgParamForString(paramKey, null);
		if (value == null || value.trim().isEmpty()) {
			return defaultVal;
		}
		try {
			// Trimmed first, so " 0.5 " gives 0.5; "abc" throws NumberFormatException, which is
			// caught and gives defaultVal.
			return Double.parseDouble(value.trim());
		} catch (Exception ex) {
			logger.error("{}后台参数维护的类型不匹配（期望 double）：", paramKey, ex);
			return defaultVal;
		}
	}

	/**
	 * 获取后台参数
	 * @param paramKey
	 * @return
	 */
	public static String getScmParamForString(String paramKey, String defaultVal) {
		QFilter filter = new QFilter("key", QCP.equals, paramKey);
		// Same lookup as the cad getters, against the im_invdbparam entity.
		DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter[] { filter });
		if (param == null) {
			return defaultVal;
		}
		return param.getString("value");
	}
	
	/**
	 * 获取后台参数
	 * @param paramKey
	 * @return
	 */
	public static int getScmParamForInt(String paramKey, int defaultVal) {
		QFilter filter = new QFilter("key", QCP.equals, paramKey);
		DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter[] { filter });
		if (param != null) {
			try {
				return param.getInt("value");
			} catch (Exception ex) {
				logger.error("{}后台参数维护的类型不匹配：{}",paramKey, ex);
			}
		}
		return defaultVal;
	}
}
