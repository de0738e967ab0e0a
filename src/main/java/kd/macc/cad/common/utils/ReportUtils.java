/*
 * Blanks report columns in place on loaded rows. One method hides values repeated across
 * consecutive rows; the other blanks columns when given condition fields are all zero or empty.
 */
package kd.macc.cad.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.report.IReportView;

public class ReportUtils {

    /**
     * 若相邻行sameFileName字段的值一样，清空clearFileName字段列的值
     */
    public static void clearFileNameValue(String[] sameFileName,DynamicObjectCollection rowData, String[] clearFileName){
        clearFileNameValue(sameFileName,rowData,clearFileName,null);
    }
    /**
     * Builds a key for each row by concatenating its sameFileName values with no separator,
     * writing null as "null" and DynamicObjects by primary key. A row whose key equals the
     * previous row's has its clearFileName fields set to null. For example, keys "1001A", "1001A",
     * "1002A" clear only the second row, and three equal keys in a row clear the last two.
     */
    public static void clearFileNameValue(String[] sameFileName,DynamicObjectCollection rowData, String[] clearFileName,IReportView view){
        StringBuilder valueAppend = new StringBuilder();
        String valueString = null;
        if(view != null) {
            // With a view, the last key of the previous call is kept in the page cache under
            // "clearFileNameValue", so a batch's first row is compared with the prior batch's last
            // row.
            String pgStr = view.getPageCache().get("clearFileNameValue");
            if(pgStr != null) {
                valueString = pgStr;
            }
        }
        for(DynamicObject rowDatum : rowData){
            for(String fileName : sameFileName){
                Object fileValue = rowDatum.get(fileName);
                if(fileValue==null){
                    valueAppend.append("null");
                } else if(fileValue instanceof DynamicObject) {
                    valueAppend.append(((DynamicObject) fileValue).getPkValue());
                } else {
                    valueAppend.append(fileValue);
                }
            }

            String getValueStr = valueAppend.toString();
            if(valueString != null && valueString.equals(getValueStr)){
                for(String clearFile : clearFileName){
                    rowDatum.set(clearFile,null);
                }
            }else{
                valueString = getValueStr;
            }
            valueAppend.setLength(0);
        }
        if(view != null) {
            view.getPageCache().put("clearFileNameValue",valueString);
        }
    }


    /**
     * 若conditionFileName中的字段值都为0或为null时，清空clearFileName字段列的值
     */
    public static void clearFileValueByValueNotNull(String[] conditionFileName,DynamicObjectCollection rowData, String[] clearFileName){

        // A row is cleared only when each condition field is null or a BigDecimal that compareTo
        // finds equal to zero, so 0.00 counts as zero. Any other non-null value, such as an
        // Integer 0 or a string, keeps the row. For example, (0.00, null) is cleared, but (0.00,
        // BigDecimal 5) is kept.
        Boolean flagClear = true;
        for(DynamicObject rowDatum : rowData){
            flagClear = true;
            for(String fileName : conditionFileName){
                Object objectFieldVlue = rowDatum.get(fileName);
                if(objectFieldVlue instanceof BigDecimal){
                    if(objectFieldVlue != null && ((BigDecimal)objectFieldVlue).compareTo(BigDecimal.ZERO) != 0){
                        flagClear = false;
                        break;
                    }
                }else{
                    if(objectFieldVlue != null ){
                        flagClear = false;
                    }
                }
            }

            if(flagClear){
                for(String clearFile : clearFileName){
                    rowDatum.set(clearFile,null);
                }
            }
        }
    }

}
