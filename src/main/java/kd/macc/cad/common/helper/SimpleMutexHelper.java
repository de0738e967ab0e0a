/*
 * Serializes imports, allocations and confirmations by taking locks through the platform
 * MutexHelper, keyed by the entity number and operation key that typeMap resolves from each type
 * constant. Callers pass a type plus an id. The id can be an account id, an account-and-type
 * string, or a hash of account and org ids. The check methods first ask whether the lock may be
 * re-entered, then acquire it through requireXMutex and return a localized message when either
 * step fails. A lock taken here stays held until releaseXMutex or releaseMuteFromSet is called
 * with the same type and id.
 */
package kd.macc.cad.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 *导入互斥的封装方法
 */
public class SimpleMutexHelper {
	
	/**
	 * Maps each type constant to a two-element list: index 0 is the entity number and index 1 the
	 * operation key passed to MutexHelper. It is filled once in the static block and only read
	 * afterwards. Every method indexes it with get(0) and get(1) without a null check, so a type
	 * not registered below throws NullPointerException.
	 */
	private static final Map<String,List<String>> typeMap = new HashMap<>();
	
	//分摊
	//导入数据汇总锁
	public final static String MATALLOC_IMPORTCOLLC = "importcollc";
	//成本对象导入
	public final static String COSTOBJECT_IMPORT = "costobject-import";
	//计划导入
	public final static String PLAN_IMPORT = "plan-import";
	//实际导入
	public final static String FACT_IMPORT = "fact-import";
	//导入 自定义成本动因数据
	public final static String DIY_IMPORT = "diycostdriver-import";
	//导入 工时汇总
	public final static String WORK_IMPORT = "work-import";
	//导入 物料分录
	public final static String MAT_IMPORT = "mat-import";
	//导入 费用分摊依据
	public final static String RESOURCE_IMPORT = "resource-import";
	//导入 资源计划
	public final static String PLAN_RESOURCE_IMPORT = "plan-resource-import";
	//项目核算 材料分摊导入
	public final static String PCTMATALLOC_IMPORTCOLLC = "pctimportcollc";
	//项目核算  成本中心内分摊
	public final static String PCTMFGALLOC_COINNERALLOC = "pctcoinneralloc";
	//项目核算 成本中心间分摊
	public final static String PCTMFGALLOC_COBETWEENALLOC = "pctcobetweenalloc";
	//项目核算  成本中心内分摊导入
	public final static String PCTMFGALLOC_COINNERIMPORT = "pctcoinnerimport";
	//项目核算 成本中心间分摊导入
	public final static String PCTMFGALLOC_COBETWEENIMPORT = "pctcobetweenimport";
	//生产加工费导入
	public final static String MFGFEEIMPORT = "mfgFeeImport";
	//项目核算生产加工费导入
	public final static String PCTMFGFEEIMPORT = "pctMfgFeeImport";
	//非生产
	//导入
	public final static String NONIMPORT = "nonImport";
	//分配
	public final static String NONALLOC = "nonAlloc";
	//确认
	public final static String NONCONFIRM = "nonConfirm";
	
	//辅助生产
	//导入
	public final static String AUXIMPORT = "auxImport";
	
	//分配
	public final static String AUXALLOC = "auxAlloc";
	
	//确认
	public final static String AUXCONFIRM = "auxConfirm";
	
	//基本生产
	//导入
	public final static String BASICIMPORT = "basicImport";
	
	//分配
	public final static String BASICALLOC = "basicAlloc";
	
	//确认
	public final static String BASICCONFIRM = "basicConfirm";
	
	//计划非生产导入
	public final static String PLANNONIMPORT = "plannonImport";
	
	//计划非生产分配
	public final static String PLANNONALLOC = "plannonAlloc";
	
	//计划非生产确认
	public final static String PLANNONCONFIRM = "plannonConfirm";
	
	//计划辅助生产导入
	public final static String PLANAUXIMPORT = "planauxImport";
	
	//计划辅助生产分配
	public final static String PLANAUXALLOC = "planauxAlloc";
	
	//计划辅助生产确认
	public final static String PLANAUXCONFIRM = "planauxConfirm";
	
	//计划基本生产导入
	public final static String PLANBASICIMPORT = "planbasicImport";
	
	//计划基本生产分配
	public final static String PLANBASICALLOC = "planbasicAlloc";
	
	//计划基本生产确认
	public final static String PLANBASICCONFIRM = "planbasicConfirm";
	
	//资源计划费率
	public final static String PLANRATEIMPORT = "planrateimport";
	
	//成本中心
	//导入（分摊依据）
	public final static String COIMPORT = "coImport";
	
	//分配
	public final static String COALLOC = "coAlloc";
	
	//确认
	public final static String COCONFIRM = "coConfirm";
	
	//加工路线维护导入
	public final static String PROCESSINPORT = "processImport";
	
	//成本中心材料费用分摊导入
	public final static String COST_CENTER_MAT_ALLOC_IMPORT = "costCenterMatAllocImport";
	
	
	static {
		// The type constant itself serves as the operation key here, so this entry locks operation
		// "importcollc", the same key several allocation entities below use with their own entity
		// numbers.
		typeMap.put(MATALLOC_IMPORTCOLLC, Arrays.asList("sca_matalloc", MATALLOC_IMPORTCOLLC));
		typeMap.put(COSTOBJECT_IMPORT, Arrays.asList("cad_costobject", "op_newbyrulecover"));
		typeMap.put(PLAN_IMPORT, Arrays.asList("cad_plannedoutputbill", "innerimport"));
		typeMap.put(FACT_IMPORT, Arrays.asList("cad_factnedoutputbill", "addimport"));
		// Several types share an operation key, such as sysimportcover or sysimport; their
		// (entity, operation) pairs still differ because the entity number differs.
		typeMap.put(MAT_IMPORT, Arrays.asList("sca_matusecollect", "sysimportcover"));
		typeMap.put(RESOURCE_IMPORT, Arrays.asList("sca_resourceuse", "sysimportcover"));
		typeMap.put(PLAN_RESOURCE_IMPORT, Arrays.asList("cad_planresource", "sysimport"));
		typeMap.put(DIY_IMPORT, Arrays.asList("sca_diycostdriver","sysimport"));
		typeMap.put(WORK_IMPORT, Arrays.asList("sca_workqtycollec","sysimport"));
		typeMap.put(MFGFEEIMPORT, Arrays.asList("cad_mfgfeebill","sysimport"));//生产加工费导入
		typeMap.put(PCTMFGFEEIMPORT, Arrays.asList("pct_mfgfee","sysimport"));//项目核算生产加工费导入
		// The three non-production entries share one entity and differ only in operation key, so
		// import, allocation and confirm each get a distinct (entity, operation) pair; the aux,
		// basic, co and plan groups follow the same pattern.
		typeMap.put(NONIMPORT, Arrays.asList("cad_nonprodalloc","importcollc"));
		typeMap.put(NONALLOC, Arrays.asList("cad_nonprodalloc","allocation"));
		typeMap.put(NONCONFIRM, Arrays.asList("cad_nonprodalloc","op_confirm"));
		typeMap.put(AUXIMPORT, Arrays.asList("cad_auxprodalloc","importcollc"));
		typeMap.put(AUXALLOC, Arrays.asList("cad_auxprodalloc","allocation"));
		typeMap.put(AUXCONFIRM, Arrays.asList("cad_auxprodalloc","op_confirm"));
		typeMap.put(BASICIMPORT, Arrays.asList("cad_basicalloc","importcollc"));
		typeMap.put(BASICALLOC, Arrays.asList("cad_basicalloc","allocation"));
		typeMap.put(BASICCONFIRM, Arrays.asList("cad_basicalloc","op_confirm"));
		typeMap.put(COIMPORT, Arrays.asList("cad_mfgfeeallocco","importalloc"));
		typeMap.put(COALLOC, Arrays.asList("cad_mfgfeeallocco","allocation"));
		typeMap.put(COCONFIRM, Arrays.asList("cad_mfgfeeallocco","op_confirm"));
		typeMap.put(PLANNONIMPORT, Arrays.asList("cad_plannonprodalloc","importcollc"));
		typeMap.put(PLANNONALLOC, Arrays.asList("cad_plannonprodalloc","allocation"));
		typeMap.put(PLANNONCONFIRM, Arrays.asList("cad_plannonprodalloc","op_confirm"));
		typeMap.put(PLANAUXIMPORT, Arrays.asList("cad_planauxprodalloc","importcollc"));
		typeMap.put(PLANAUXALLOC, Arrays.asList("cad_planauxprodalloc","allocation"));
		typeMap.put(PLANAUXCONFIRM, Arrays.asList("cad_planauxprodalloc","op_confirm"));
		typeMap.put(PLANBASICIMPORT, Arrays.asList("cad_planbasicalloc","importcollc"));
		typeMap.put(PLANBASICALLOC, Arrays.asList("cad_planbasicalloc","allocation"));
		typeMap.put(PLANBASICCONFIRM, Arrays.asList("cad_planbasicalloc","op_confirm"));
		typeMap.put(PLANRATEIMPORT, Arrays.asList("cad_resourcplanrate","sysimport"));
		typeMap.put(PROCESSINPORT, Arrays.asList("cad_processstructure", "addimport"));
		typeMap.put(COST_CENTER_MAT_ALLOC_IMPORT, Arrays.asList("cad_costcenteralloc", "import"));
		
		typeMap.put(PCTMATALLOC_IMPORTCOLLC, Arrays.asList("pct_matalloc","importcollc"));//项目核算材料分摊导入
		// 项目核算成本中心内分摊
		typeMap.put(PCTMFGALLOC_COINNERIMPORT, Arrays.asList("pct_costcenterinalloc", "importalloc"));//导入/分摊
		typeMap.put(PCTMFGALLOC_COINNERALLOC, Arrays.asList("pct_costcenterinalloc", "allocation"));//导入/分摊
		// 项目核算成本中心间分摊
		typeMap.put(PCTMFGALLOC_COBETWEENIMPORT, Arrays.asList("pct_costcenteralloc", "importalloc"));//导入/分摊
		typeMap.put(PCTMFGALLOC_COBETWEENALLOC, Arrays.asList("pct_costcenteralloc", "allocation"));//导入/分摊
	}
	
	
	/**
	 * 返回值包含错误信息说明不能执行其他导入
	 * 
	 * 若返回空 则可以执行导入操作
	 */
	public static String checkAndRequireXMutex(String type,Object id) {
		// Checks re-entrancy for (entity, id, operation) before trying to acquire; when it is
		// refused, the method returns a message without attempting the lock.
		if(! MutexHelper.enableReentrant(typeMap.get(type).get(0), id, typeMap.get(type).get(1))) {
			//报错加参数 参数是已经在执行互斥运算的正主 比如 当前核算组织   xxxx 正在导入
			String tips = getErrTips(type);
			// getErrTips ignores type, so every type gets the same import-in-progress template
			// with the organization label substituted for %s.
			return String.format(tips, ResManager.loadKDString("当前核算组织", "SimpleMutexHelper_0", "macc-cad-common"));//当前核算组织xxxx 正在导入
		}else {
			//执行互斥锁 但是一旦返回false 是需要用户去检查一下 是否允许锁  必须按照顺序运行
			if(requireXMutex(type,id)) {
				// An empty string, not null, means the lock is now held; the caller must later
				// call releaseXMutex with the same type and id.
				return "";
			}else {
				// requireXMutex has already released under this type and id before returning
				// false, so only the message is left to build.
				String tips = getErrTips(type);
				return String.format(tips, ResManager.loadKDString("当前核算组织", "SimpleMutexHelper_0", "macc-cad-common"));//当前核算组织xxxx 正在导入
			}
		}
	}
	
	/**
	 * 生产加工费分摊，获取锁定资源的提示
	 * @param type	锁类型
	 * @param costAccountId	成本账簿id
	 * @return	加锁成功返回null，否则返回提示语
	 */
	public static String mfgCheckAndRequireXMutex(String type,Long costAccountId) {
		// The key is the account id followed by the type string; for example, 1001 and "nonAlloc"
		// give "1001nonAlloc", so each type locks each account separately. A null id gives
		// "nullnonAlloc".
		String requireXMutexKey = costAccountId +type;
		if(!MutexHelper.enableReentrant(typeMap.get(type).get(0), requireXMutexKey, typeMap.get(type).get(1))) {
			//报错加参数 参数是已经在执行互斥运算的正主 比如 当前核算组织   xxxx 正在导入
			return getMfgErrTips(typeMap.get(type).get(0),typeMap.get(type).get(1),costAccountId);
		}else {
			//执行互斥锁 但是一旦返回false 是需要用户去检查一下 是否允许锁  必须按照顺序运行
			if(requireXMutex(type, requireXMutexKey)) {
				// Null means success here, unlike the empty string of checkAndRequireXMutex;
				// release later with releaseXMutex(type, costAccountId + type).
				return null;
			}else {
				return getMfgErrTips(typeMap.get(type).get(0),typeMap.get(type).get(1),costAccountId);
			}
		}
	}
	/**
	 * 获取生产加工费操作的提示语
	 */
	private static String getMfgErrTips(String entity,String type, Long costAccountId) {
		// Loads only the name field of the cost account, from cache, for use in the message.
		DynamicObject costAccountDy = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount",
				"name");
		// A missing account record yields an empty name rather than an exception.
		String costAccountName = costAccountDy == null ? "" : costAccountDy.getString("name");
		String entityName = "";
		// Entities without a case, such as the plan or project ones, leave entityName empty, so
		// the message has no business label.
		switch (entity) {
		case "cad_nonprodalloc":
			entityName = ResManager.loadKDString("非生产", "SimpleMutexHelper_2", "macc-cad-common");
			break;
		case "cad_auxprodalloc":
			entityName = ResManager.loadKDString("辅助生产", "SimpleMutexHelper_3", "macc-cad-common");
			break;
		case "cad_basicalloc":
			entityName = ResManager.loadKDString("基本生产", "SimpleMutexHelper_4", "macc-cad-common");
			break;
		case "cad_mfgfeeallocco":
			entityName = ResManager.loadKDString("成本中心内", "SimpleMutexHelper_5", "macc-cad-common");
			break;
		case "cad_mfgfeebill":
			entityName = ResManager.loadKDString("实际费用归集", "SimpleMutexHelper_18", "macc-cad-common");
			break;
		case "pct_mfgfee":
			entityName = ResManager.loadKDString("项目费用归集", "SimpleMutexHelper_19", "macc-cad-common");
			break;
		default:
			break;
		};

		// sysimport and importcollc share the plain import wording; any operation key not listed
		// falls to default and yields null.
		switch (type) {
		case "sysimport":
		case "importcollc":
			return String.format(ResManager.loadKDString("成本账簿“%1$s”正在进行%2$s导入，请稍后执行。",
					"SimpleMutexHelper_6", "macc-cad-common"), costAccountName, entityName);//成本账簿xxx 正在导入
		case "importalloc":
			return String.format(ResManager.loadKDString("成本账簿“%1$s”正在进行%2$s导入或分配，请稍后执行。",
					"SimpleMutexHelper_10", "macc-cad-common"), costAccountName, entityName);//成本账簿xxx 正在导入或分配
		case "allocation":
			return String.format(ResManager.loadKDString("成本账簿“%1$s”正在进行%2$s分配，请稍后执行。",
					"SimpleMutexHelper_7", "macc-cad-common"), costAccountName, entityName);//成本账簿xxx 正在分配
		case "op_confirm":
			return String.format(ResManager.loadKDString("成本账簿“%1$s”正在进行%2$s确认，请稍后执行。",
					"SimpleMutexHelper_8", "macc-cad-common"), costAccountName, entityName);//成本账簿xxx 正在确认
		default:
			return null;
		}
	}
	
	/**
	 * 计划生产加工费分摊，获取锁定资源的提示
	 * @param type	锁类型
	 * @param costAccountId	计划方案id
	 * @return	加锁成功返回null，否则返回提示语
	 */
	public static String planmfgCheckAndRequireXMutex(String type,Long costAccountId) {
		// Uses the same key scheme as mfgCheckAndRequireXMutex, but the id is a plan scheme id and
		// the message names that scheme.
		String requireXMutexKey = costAccountId +type;
		if(!MutexHelper.enableReentrant(typeMap.get(type).get(0), requireXMutexKey, typeMap.get(type).get(1))) {
			//报错加参数 参数是已经在执行互斥运算的正主 比如 当前核算组织   xxxx 正在导入
			return getplanMfgErrTips(typeMap.get(type).get(0),typeMap.get(type).get(1),costAccountId);
		}else {
			//执行互斥锁 但是一旦返回false 是需要用户去检查一下 是否允许锁  必须按照顺序运行
			if(requireXMutex(type, requireXMutexKey)) {
				return null;
			}else {
				return getplanMfgErrTips(typeMap.get(type).get(0),typeMap.get(type).get(1),costAccountId);
			}
		}
	}
	/**
	 * 获取计划生产加工费操作的提示语
	 */
	private static String getplanMfgErrTips(String entity,String type, Long schemeId) {
		// The id is looked up in cad_planscheme, so the name placed in the message is the plan
		// scheme's name.
		DynamicObject costAccountDy = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "cad_planscheme",
				"name");
		String costAccountName = costAccountDy == null ? "" : costAccountDy.getString("name");
		String entityName = "";
		switch (entity) {
		case "cad_plannonprodalloc":
			entityName = ResManager.loadKDString("计划非生产", "SimpleMutexHelper_13", "macc-cad-common");
			break;
		case "cad_planauxprodalloc":
			entityName = ResManager.loadKDString("计划辅助生产", "SimpleMutexHelper_14", "macc-cad-common");
			break;
		case "cad_planbasicalloc":
			entityName = ResManager.loadKDString("计划基本生产", "SimpleMutexHelper_15", "macc-cad-common");
			break;
		case "cad_resourcplanrate":
			entityName = ResManager.loadKDString("资源计划费率", "SimpleMutexHelper_16", "macc-cad-common");
			break;
		default:
			break;
		};
		switch (type) {
		// Here sysimport, which the resource plan rate type uses, gets a calculation wording
		// instead of the import wording that getMfgErrTips gives it.
		case "sysimport":
			return String.format(ResManager.loadKDString("成本账簿：“%1$s”正在进行%2$s计算，请稍后执行。",
					"SimpleMutexHelper_17", "macc-cad-common"), costAccountName, entityName);//成本账簿xxx 正在计算
		case "importcollc":
			return String.format(ResManager.loadKDString("成本账簿“%1$s”正在进行%2$s导入，请稍后执行。",
					"SimpleMutexHelper_6", "macc-cad-common"), costAccountName, entityName);//成本账簿xxx 正在导入
		case "importalloc":
			return String.format(ResManager.loadKDString("成本账簿“%1$s”正在进行%2$s导入或分配，请稍后执行。",
					"SimpleMutexHelper_10", "macc-cad-common"), costAccountName, entityName);//成本账簿xxx 正在导入或分配
		case "allocation":
			return String.format(ResManager.loadKDString("成本账簿“%1$s”正在进行%2$s分配，请稍后执行。",
					"SimpleMutexHelper_7", "macc-cad-common"), costAccountName, entityName);//成本账簿xxx 正在分配
		case "op_confirm":
			return String.format(ResManager.loadKDString("成本账簿“%1$s”正在进行%2$s确认，请稍后执行。",
					"SimpleMutexHelper_8", "macc-cad-common"), costAccountName, entityName);//成本账簿xxx 正在确认
		default:
			return null;
		}
	}
	
	/**
	 * 
	 * 判断当前分摊是否已经有在执行中
	 * @param type	执行锁类型（生产、非生产、辅助、基本）分摊类型
	 * @param enableMulFactory	是否多工厂
	 * @param acctId	成本账簿id
	 * @param orgSet	成本组织id集合
	 * @return				有在执行中时返回提示语，否则返回null
	 */
	public static String checkMutexAndLock(String type,boolean enableMulFactory,Long acctId,Set<Long> orgSet) {
		// releaseFlag stays true unless the account lock itself was refused, so the finally block
		// never releases an account lock this call failed to take.
		boolean releaseFlag = true;
		// cancelFlag marks an org lock failure; cancelOrgSet holds only orgs whose lock succeeded,
		// so rollback touches just those.
		boolean cancelFlag = false;
		Set<Long> cancelOrgSet = new HashSet<>(8);
		// The account lock is tried first in both modes; in multi-factory mode it only guards the
		// org loop and is released in finally.
		String lockErr = checkAndRequireXMutex(type, acctId);
		try {
			if(StringUtils.isNotEmpty(lockErr)) {
				// 账簿已被锁
				releaseFlag = false;
				return lockErr;
			}else if(enableMulFactory) {
				//多工厂模式, 逐个加锁
				Iterator<Long> ite = orgSet.iterator();
				String lockStr = "";
				while(ite.hasNext()) {
					Long orgId = ite.next();
					// The org lock id is the hash of the concatenated decimal strings; for
					// example, account 10 and org 5 give "105".hashCode(), which is 48630. The
					// finally block and releaseMuteFromSet rebuild the same value.
					lockStr = String.valueOf(acctId) + orgId;
					lockErr = checkAndRequireXMutex(type, lockStr.hashCode());
					if(StringUtils.isNotEmpty(lockErr) ) {
						//多核算组织模式,加锁时被锁住了,则自动释放
						cancelFlag = true;
						// Returning inside try still runs finally, which drops the account lock
						// and every org lock taken before this one.
						return lockErr;
					}
					// An org is recorded only after its lock succeeds, so the org that failed is
					// not released.
					cancelOrgSet.add(orgId);
				}
			}
			// On success in multi-factory mode the org locks remain held and the account lock is
			// dropped; in single-factory mode the account lock remains held. In both cases
			// releaseMuteFromSet with the same arguments releases what remains.
			return null;
		}finally {
			//多工厂模式下释放账簿锁,单工厂模式保留账簿锁
			if(enableMulFactory) {
				if(releaseFlag) releaseXMutex(type, acctId);
			}
			//多组织加锁失败时,释放已加的组织锁
			if(cancelFlag) {
				if(cancelOrgSet.size()>0) {
					Iterator<Long> iterator = cancelOrgSet.iterator();
					while(iterator.hasNext()) {
						Long orgId = iterator.next();
						// Uses the same hashed key as the acquire loop, so exactly the org locks
						// taken by this call are released.
						releaseXMutex(type, (String.valueOf(acctId)+orgId).hashCode());
					}
				}
			}
		}
	}
	
	/**
	 * 释放互斥锁
	 * @param type	锁类型
	 * @param enableMulFactory	是否多工厂
	 * @param acctId	成本账簿id
	 * @param orgSet	成本组织id集合
	 */
	public static void releaseMuteFromSet(String type,boolean enableMulFactory,Long acctId,Set<Long> orgSet) {
		// Mirrors what checkMutexAndLock leaves held: only the account lock in single-factory
		// mode, and only org locks otherwise, so no account lock is released in multi-factory
		// mode.
		if(!enableMulFactory) {
			releaseXMutex(type, acctId);
			return;
		}
		Iterator<Long> iterator = orgSet.iterator();
		while(iterator.hasNext()) {
			Long orgId = iterator.next();
			// orgSet must hold the same org ids that were used when locking, or the rebuilt hashes
			// will not match.
			releaseXMutex(type, (String.valueOf(acctId)+orgId).hashCode());
		}
	}
	
	/**
	 * 按照传入参数进行互斥校验
	 * 调用了这个后请按校验结果执行对应的处理方案 
	 * @param type  请知悉 类型，参见该类中定义的常量
	 * @param id    每种类型的确认参照组
	 */
	private static synchronized boolean requireXMutex(String type,Object id) {
		// The text MutexHelper writes into errMsg is not read; callers build their own message
		// from the type.
		StringBuilder errMsg = new StringBuilder();
		// Acquires with the same (entity, id, operation) triple the re-entrancy check used. The
		// method is static synchronized, so acquisitions through this class run one at a time in a
		// JVM.
		boolean allLock = MutexHelper.require(typeMap.get(type).get(0), id, typeMap.get(type).get(1), true, errMsg);
		if(!allLock) {
			// On refusal, releases under the same type and id before reporting failure, so the
			// caller has nothing to clean up.
			releaseXMutex(type,id);
			return false;
		}
		return true;
	}
	
	/**
	 * 按照传入参数进行释放互斥锁
	 * @param type  请知悉 类型，参见该类中定义的常量
	 * @param id    每种类型的确认参照组
	 */
	public static synchronized boolean releaseXMutex(String type,Object id) {
		// The argument order differs from require: entity, operation, then the id as a string. A
		// Long 10 becomes "10" and an int hash becomes its decimal text, so callers must pass the
		// same id value they locked with.
		return MutexHelper.release(typeMap.get(type).get(0), typeMap.get(type).get(1), id.toString());
	}
	
	/**
	 * 获取导入提示的资源锁定提示内容
	 */
	public static String getErrTips(String type) {
		// One template serves every type, and its %s is filled by the caller;
		// checkAndRequireXMutex fills it with the organization label.
		return ResManager.loadKDString("%s正在进行导入，请稍后执行。", "SimpleMutexHelper_1", "macc-cad-common");
	}
}
