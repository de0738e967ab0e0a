/*
 * Decimal helpers for entry collections: formatting with a DecimalFormat pattern, rounding a
 * column and pushing the rounding remainder onto its largest row, pushing the gap to a target
 * total onto the largest row, and mapping null to zero.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

public class BigDecimalUtils {
	
	/**
	 * Returns null when the value is null or the pattern is null or empty; a new DecimalFormat is
	 * built on each call.
	 */
	public static String format(BigDecimal val,String pattern){
		if(val==null|| pattern==null || pattern.length()<1)
			return null;
		
		DecimalFormat df = new DecimalFormat(pattern); 
		
		return df.format(val);
	}
	
	/**
	 * Rounds corrField in every row to rate decimals HALF_UP and then adds the summed remainders
	 * to the largest row, so the column total is kept. Example: 1.005 and 2.004 with rate 2 round
	 * to 1.01 and 2.00, the remainders sum to -0.001, and the 2.004 row ends as 1.999. A null
	 * corrField value throws at setScale.
	 */
	public static void correctAmt(DynamicObjectCollection entryEntity,String keyField,String corrField ,int rate){
		BigDecimal diffValue = BigDecimal.ZERO;
		BigDecimal maxValue = BigDecimal.ZERO;
		String maxRowIndex = "";
		
		for (DynamicObject row:entryEntity){
			BigDecimal value=row.getBigDecimal(corrField);
			// While maxValue is still zero any row replaces it, so a first row of zero does not
			// hold the maximum.
			if(BigDecimal.ZERO.compareTo(maxValue)==0 || maxValue.compareTo(value)<0){
				maxValue=value;
				maxRowIndex=row.getString(keyField);
			}
			
			BigDecimal roundValue = value.setScale(rate, RoundingMode.HALF_UP);
			
			diffValue=diffValue.add(value.subtract(roundValue));
			
			row.set(corrField, roundValue);
		}
		// With no keyField the rows stay rounded but the remainder is not spread.
		if(StringUtils.isEmpty(keyField) ){
			return;
		}
		
		// Matched by keyField text, so every row sharing that key gets its rounded value plus the
		// summed remainder.
		for (DynamicObject row:entryEntity){
			if(maxRowIndex.equals(row.getString(keyField))){
				row.set(corrField, row.getBigDecimal(corrField).add(diffValue));
			}
		}
	}
	
	/**
	 * Makes diffField add up to calcValue by giving the whole gap to the largest row; e.g. rows 30
	 * and 50 with calcValue 81 turn 50 into 51.
	 */
	public static void dealDiff(DynamicObjectCollection entryEntity,String indexField,String diffField,BigDecimal calcValue,int amtprecision){
		BigDecimal maxValue = BigDecimal.ZERO;
		BigDecimal totalAmout = BigDecimal.ZERO;
		String maxRowIndex = "";
		
		for (DynamicObject row:entryEntity){
			BigDecimal value=row.getBigDecimal(diffField);
			
			totalAmout=totalAmout.add(value);
			
			if(BigDecimal.ZERO.compareTo(maxValue)==0 || maxValue.compareTo(value)<0){
				maxValue=value;
				maxRowIndex=row.getString(indexField);
			}			
		}
		
		BigDecimal diffValue = calcValue.subtract(totalAmout);
		
		// Gap already zero: rows are left untouched.
		if(BigDecimal.ZERO.compareTo(diffValue)==0)
			return ;
		
		
		for (DynamicObject row:entryEntity){
			if(maxRowIndex.equals(row.getString(indexField))){
				BigDecimal currValue = row.getBigDecimal(diffField);
				
				row.set(diffField, currValue.add(diffValue));
			}
		}
	}
	
	public static BigDecimal getBigDecimalOrZero(BigDecimal val) {
		if(val == null) {
			return BigDecimal.ZERO;
		}		
		return val;
	}
}
