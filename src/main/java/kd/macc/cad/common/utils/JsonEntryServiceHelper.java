/*
 * Runs an ORM query whose select list mixes plain fields with fields of a sub-entry stored in a
 * JSON column, and returns rows where those sub-entry fields are typed columns. The main DataSetX
 * method does three things. It rewrites the select list to query the plain fields plus the JSON
 * column. It builds the result row meta from entity metadata through getJsonEntryEntityProperty
 * and addJsonSubEntryFields. It then groups rows by id and reduces each group with
 * JsonEntryFillFunction. The DataSet methods wrap this in a JobSession: they set up the output,
 * commit, and only then read the result back by id.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据转换赋值工具类
 * 从OrmInput转换为DataSetX
 * 
 * 结果按id分组处理，子分录字段的数据类型按子分录JSON字段数据类型定义
 * 
 **/
public class JsonEntryServiceHelper {
	
	private static final Log logger = LogFactory.getLog(JsonEntryServiceHelper.class);
	
	/**
	 * Suffix added to the sub-entry key to name the queried JSON column; for example, "entry"
	 * becomes "entry_json".
	 */
	private static final String SUBENTRYJSON_FLAG = "_json";
	
	/**
	 * Same as the full overload with isEmptyReturnNull false, so it returns null in the same
	 * cases.
	 */
	public static DataSetX queryJsonSubEntryDataSetX(String algoKey, String entityName, String selectFields,
			String jsonSubEntry, QFilter[] filters,JobSession session) {
		return queryJsonSubEntryDataSetX(algoKey, entityName, selectFields, jsonSubEntry, filters, session,false);
	}
	
	/**
	 * 查询字段，返回dataset对象
	 * 
	 * @param algoKey 查询key
	 * @param entityName 实体标识
	 * @param selectFields 查询字段,需要包含jsonSubEntry.xxx字段（至少需要有一个子分录字段）
	 * @param jsonSubEntry 子分录json字段
	 * @param filters 过滤条件
	 */
	public static DataSet queryJsonSubEntryDataSet(String algoKey, String entityName, String selectFields,
			String jsonSubEntry, QFilter[] filters) {
		// The DataSetX is built inside this session and is only evaluated when the session
		// commits.
		JobSession session =  AlgoX.createSession(algoKey); 
		DataSetX input = queryJsonSubEntryDataSetX(algoKey, entityName, selectFields, jsonSubEntry, filters, session,false);
		DataSetOutput result=new DataSetOutput(input.getRowMeta());
		input.output(result);
		// The commit runs the job and waits up to one hour; the output id is read only after this
		// call.
		session.commit(1, TimeUnit.HOURS);
		return session.readDataSet(result.getId());
	}
	
	/**
	 * 查询所有字段
	 * 
	 * @param algoKey 查询key
	 * @param entityName 实体标识
	 * @param selectFields 查询字段,需要包含jsonSubEntry.xxx字段（至少需要有一个子分录字段）
	 * @param jsonSubEntry 子分录json字段
	 * @param filters 过滤条件
	 * @param session 算法会话
	 * @param isEmptyReturnNull 未使用
	 * 	 
	 */
	public static DataSetX queryJsonSubEntryDataSetX(String algoKey, String entityName, String selectFields,
			String jsonSubEntry, QFilter[] filters,JobSession session,boolean isEmptyReturnNull) {
		
		// Returns null when there is no sub-entry key or no select list, so callers must handle a
		// null DataSetX.
		if(StringUtils.isEmpty(jsonSubEntry)) {
			return null;
		}
		
		if(StringUtils.isEmpty(selectFields)) {
			return null;
		}

		// 查询字段包含json的字段内部会去处理，需要过滤出来单独处理
		List<String> subEntryFields = new ArrayList<String>(16);
		List<String> subEntryAliasFields = new ArrayList<String>(16);
		
		// Aliases are brought to " AS " so the split below finds them in all four case spellings
		// written with single spaces.
		selectFields = selectFields.replace(" as ", " AS ");
		selectFields = selectFields.replace(" As ", " AS ");
		selectFields = selectFields.replace(" aS ", " AS ");
		
		String[] ss = selectFields.split(",");
		StringBuilder newSelectSb = new StringBuilder();
		String jsonFieldName = null;
		boolean isContainIdField = false; 
		// Each item is split into a source field and an alias; without an alias, the field text
		// itself is the alias. Example: "billno, entry.qty AS qty" with key "entry" gives "billno
		// as billno" in the new select, subEntryFields ["entry.qty"] and aliases ["qty"].
		for(int i = 0; i < ss.length; i++) {
			String field = ss[i].trim();
			String asField = null;
			if(field.contains(" AS ")) {
				asField	 = field.split(" AS ")[1];
				field = field.split(" ")[0];
			}else {
				asField	 = field;
			}
			// Any item whose text contains the sub-entry key as a substring counts as a sub-entry
			// field and is left out of the ORM select.
			if(field.contains(jsonSubEntry)) {
				subEntryFields.add(field);
				subEntryAliasFields.add(asField);
			}else {
				// Only an alias of exactly "id" counts, because the grouping below uses a column
				// named id.
				if(asField.equals("id")) {
					isContainIdField = true;
				}
				
				if(newSelectSb.length() > 0) {
					newSelectSb.append(",");
				}
				newSelectSb.append(field);
				newSelectSb.append(" as ");
				newSelectSb.append(asField);
			}
		}
		
		
		// The JSON column is always queried and goes after all plain fields.
		jsonFieldName = jsonSubEntry + SUBENTRYJSON_FLAG;
		// 添加json字段到最后
		if(newSelectSb.length() > 0) {
			newSelectSb.append(",");
		}
		newSelectSb.append(jsonFieldName);
		String newSelect = newSelectSb.toString();

		// 如果不包含id字段，就需要自动添加,后续处理的时候会根据id进行区分
		if(!isContainIdField) {
			// Adds id so the grouping always has a key; for the example above, the final select is
			// "id,billno as billno,entry_json".
			newSelect = "id," + newSelect;
		}
		
		DataSetX srcDataSetX = session.fromInput(new OrmInput(algoKey, entityName, newSelect, filters));
		IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
		
		List<Field> resultFieldsList = new ArrayList<Field>(16);
		// Result columns start as every queried column except the JSON one, in query order, and
		// sub-entry columns are appended after them.
		for(Field field : srcDataSetX.getRowMeta().getFields()) {
			if(!field.getName().equals(jsonFieldName)) {
				resultFieldsList.add(field);
			}
		}
		

		// 获取json子分录类型
		IDataEntityType jsonEntryType = getJsonEntryEntityProperty(dt, jsonSubEntry);
		
		// Returns null when the sub-entry key does not resolve to a type in the entity metadata.
		if (jsonEntryType == null) {
			return null;
		}

		// 创建临时表字段以及类型
 		addJsonSubEntryFields(jsonSubEntry, subEntryFields, subEntryAliasFields, resultFieldsList, jsonEntryType);
		
		RowMeta resultRowMeta = new RowMeta(resultFieldsList.toArray(new Field[0]));
		
		// One reduce call runs per id group; the fill function receives the result row meta, both
		// sub-entry lists and the JSON column name, and builds rows for resultRowMeta.
		srcDataSetX = srcDataSetX.groupBy(new String[] { "id" })
				.reduceGroup(new JsonEntryFillFunction(jsonSubEntry, resultRowMeta, subEntryFields, subEntryAliasFields, jsonFieldName));
		return srcDataSetX;
	}
	
	/**
	 * 查询所有字段
	 * 
	 * @param algoKey 查询key
	 * @param entityName 实体标识
	 * @param selectFields 查询字段
	 * @param jsonSubEntry 子分录json字段
	 * @param filters 过滤条件
	 * @param orderBys 排序字段，同sql里面的排序字段写法一样，字段名 desc，多个字段以逗号分隔
	 */
	public static DataSet queryJsonSubEntryDataSet(String algoKey, String entityName, String selectFields,
			String jsonSubEntry, QFilter[] filters,String orderBys) {

		// Without a sub-entry key this becomes a plain query, and the query service applies the
		// ordering.
		if(StringUtils.isEmpty(jsonSubEntry)) {
			return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
		}
		
		if(StringUtils.isEmpty(selectFields)) {
			return null;
		}
		
		// The session key is algoKey followed by "jsonQuery".
		JobSession session = AlgoX.createSession(algoKey + "jsonQuery");
		DataSetX srcDataSetX = queryJsonSubEntryDataSetX(algoKey, entityName, selectFields, jsonSubEntry, filters, session);
		// Field names are captured before the commit so the DataSet read back can be projected
		// onto the same columns in the same order.
		String[] resulFields = srcDataSetX.getRowMeta().getFieldNames();
		DataSetOutput resultSetOutput = new DataSetOutput(srcDataSetX.getRowMeta());
		String resultId = resultSetOutput.getId();
		srcDataSetX.output(resultSetOutput);
		
		long start = System.currentTimeMillis();
		logger.info("JsonEntryTransfer:start:{}",start);
		// The two log lines around the commit record its start time and its elapsed milliseconds.
		session.commit(1, TimeUnit.HOURS);
		logger.info("JsonEntryTransfer:end:{}",System.currentTimeMillis()- start);
		DataSet resultDataSet = session.readDataSet(resultId).select(resulFields);
		
		if(null != orderBys && StringUtils.isNotEmpty(orderBys.trim())) {
			// Ordering is applied after the read-back and split on commas only; for example,
			// "billno desc,qty" gives two order terms.
			resultDataSet = resultDataSet.orderBy(orderBys.split(","));
		}
		
		return resultDataSet;
	}


	/**
	 * Appends one typed Field per sub-entry field, named by its alias and typed from the JSON
	 * sub-entry property. The key prefix is dropped and ".id" becomes "_id", so
	 * "entry.material.id" looks up "material_id". String, BigDecimal, int, long, double and Date
	 * map directly, while BasedataEntityType and DynamicObject map to LongType. A property type
	 * outside this list adds no column, so that alias is absent from the result row meta.
	 */
	private static void addJsonSubEntryFields(String jsonSubEntry, List<String> subEntryFields,
			List<String> subEntryAliasFields, List<Field> resultFieldsList, IDataEntityType jsonEntryType) {
		DataEntityPropertyCollection jsonEntryFields = jsonEntryType.getProperties();
		IDataEntityProperty dp;
		for(int i = 0; i < subEntryFields.size(); i++) {
			String subEntryField = subEntryFields.get(i);
			String subEntryAliasField = subEntryAliasFields.get(i);
			String field = subEntryField.replace(jsonSubEntry + ".", "");
			if(field.endsWith(".id")) {
				field = field.replace(".id", "_id");
			}
			// 获取字段类型，这里只判断经常用的类型
			dp = jsonEntryFields.get(field);
			Object type = dp.getPropertyType();

			if(type.equals(String.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.StringType));
			} else if(type.equals(BigDecimal.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.BigDecimalType));
			} else if(type.equals(Integer.class) || type.equals(int.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.IntegerType));
			} else if(type.equals(Long.class) || type.equals(long.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.LongType));
			} else if(type.equals(Double.class) || type.equals(double.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.DoubleType));
			} else if(type.equals(Date.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.DateType));
			} else if(type.equals(BasedataEntityType.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.LongType));
			} else if(type.equals(DynamicObject.class)) {
				resultFieldsList.add(new Field(subEntryAliasField, DataType.LongType));
			}
		}
	}


	/**
	 * Walks the dot-separated key one segment at a time from the entity type, stepping into the
	 * item type whenever a segment is a collection property; for example, "entry.subentry" passes
	 * through entry's item type and then subentry's. A non-collection segment leaves the current
	 * type unchanged. The method returns the type reached at the last segment, and returns null
	 * only when the split yields no segments.
	 */
	private static IDataEntityType getJsonEntryEntityProperty(IDataEntityType dt, String jsonSubEntry) {
		String[] ss = jsonSubEntry.split("\\.");
		IDataEntityType tmpDt = dt;
		IDataEntityProperty dp;
		for(int i = 0; i < ss.length; i++) {
			dp = tmpDt.getProperties().get(ss[i]);
			if(dp instanceof ICollectionProperty) {
				ICollectionProperty dcp = (ICollectionProperty)dp;
				tmpDt = dcp.getItemType();
			}
			
			if(i == ss.length - 1) {
				return tmpDt;
			}
		}
		return null;
	}
	
}
