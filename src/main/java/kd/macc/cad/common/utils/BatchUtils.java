/*
 * Splits the rows of a DataSet into batches of Long ids. One method cuts the entry ids into
 * fixed-size slices. Another groups entry ids under their "id" column and slices by header, so one
 * header's entries stay in one batch. The third packs header ids into sets whose row counts add up
 * to no more than batchSize. Each returns an empty list when the DataSet is null or empty or
 * batchSize is below 1; batchSize is unboxed, so it must not be null.
 */
package kd.macc.cad.common.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BatchUtils {

	private static final Log logger = LogFactory.getLog(BatchUtils.class);
	
	/**
	 * 根据分录id分批
	 * @param dataSet 查询的DataSet
	 * @param batchSize 批次大小
	 * @param entryIdField id字段
	 * @return 批次结果
	 */
	public static List<List<Long>> batchDataByEntryId(DataSet dataSet, Integer batchSize, String entryIdField) {
		List<List<Long>> result = new ArrayList<>();
		if (dataSet == null || dataSet.isEmpty()) {
			return result;
		}
		if (batchSize < 1) {
			return result;
		}
		List<Long> batchEntryIds = new ArrayList<>();
		for (Row row : dataSet) {
			batchEntryIds.add(row.getLong(entryIdField));
		}
		// Lists.partition returns consecutive views of batchEntryIds, the last one possibly
		// shorter; e.g. 5 ids with batchSize 2 give [a,b], [c,d], [e].
		return Lists.partition(batchEntryIds, batchSize);
	}
	
	/**
	 * 根据分录id分批，主键id相同的分录放在一个批次中
	 * @param dataSet 查询的DataSet
	 * @param batchSize 批次大小
	 * @param entryIdField id字段
	 * @return 批次结果
	 */
	public static List<List<Long>> batchDataEntryIds(DataSet dataSet, Integer batchSize, String entryIdField) {
		List<List<Long>> result = new ArrayList<>(10);
		if (dataSet == null || dataSet.isEmpty()) {
			return result;
		}
		if (batchSize < 1) {
			return result;
		}
		Map<Long, List<Long>> entryIdMap = Maps.newHashMapWithExpectedSize(512);
		for (Row row : dataSet) {
			// 按id分组
			entryIdMap.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(row.getLong(entryIdField));
		}
		List<Long> ids = new ArrayList<>(entryIdMap.keySet());
		// Slicing is over distinct header ids, so a batch holds up to batchSize headers but any
		// number of entries; e.g. A with 3 entries and B with 1, batchSize 1, give [3 entries], [1
		// entry]. HashMap order decides which headers share a batch.
		for (List<Long> idList : Lists.partition(ids, batchSize)) { // 分批
			List<Long> batchEntryIds = new ArrayList<>(512);
			idList.forEach(id -> {
				batchEntryIds.addAll(entryIdMap.get(id));
			});
			result.add(batchEntryIds);
		}
		return result;
	}
	
	/**
	 * 根据id分批
	 * @param dataSet 查询的DataSet
	 * @param batchSize 批次大小
	 * @return 批次结果
	 */
	public static List<Set<Long>> batchDataById(DataSet dataSet, Integer batchSize) {
		List<Set<Long>> result = new ArrayList<>();
		if (dataSet == null || dataSet.isEmpty()) {
			return result;
		}
		if (batchSize < 1) {
			return result;
		}
		// Row count per header id, used as that id's weight when packing.
		Map<Long, Integer> idCount = Maps.newHashMapWithExpectedSize(5120);
		for (Row row : dataSet) {
			Long id = row.getLong("id");
			if (idCount.containsKey(id)) {
				Integer count = idCount.get(id);
				count++;
				idCount.put(id, count);
			} else {
				idCount.put(id, 1);
			}
		}
		
		Iterator<Map.Entry<Long, Integer>> iterator = idCount.entrySet().iterator();
		Set<Long> batchIds = Sets.newHashSetWithExpectedSize(5120);
		int sum = 0;
		while (iterator.hasNext()) {
			Map.Entry<Long, Integer> entry = iterator.next();
			Long id = entry.getKey();
			Integer count = entry.getValue();
			sum += count;
			// Greedy packing. With batchSize 5 and counts A=3, B=2, C=4 the sum goes 3, 5, then 9,
			// which closes {A,B}, and C starts a new set with sum 4.
			if (sum <= batchSize) { // 小于等于批次大小，放入set中
				batchIds.add(id);
			} else {
				// An id whose own count exceeds batchSize reaches here with an empty set; this
				// check skips adding that empty set, and the id then gets a set of its own.
				if (!CadEmptyUtils.isEmpty(batchIds)) {
					result.add(batchIds);
				}
				batchIds = Sets.newHashSetWithExpectedSize(5120);
				batchIds.add(id);
				sum = count;
			}
		}
		// Flushes the last open set, which the loop never closes.
		if (!CadEmptyUtils.isEmpty(batchIds)) {
			result.add(batchIds);
		}
		return result;
	}
	
}
