/*
 * Checks whether a cost period is closed by looking for a row in sca_closeaccounttable that
 * matches the accounting org, manufacturing org, cost account and period. The overloads differ
 * only in where the ids come from: explicit arguments, a form data model or a data entity. In the
 * model and entity overloads, any missing reference makes the check return false without a query.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

public class CostCloseAccountHelper {
    /**
     * Returns true when at least one close row matches all four ids.
     */
    @SdkDeprecated
    public static boolean checkIsCloseAccount(Long orgId,Long manuOrgId,Long costAccountId,Long periodId){
        QFilter qFilter = new QFilter("calorg", "=", orgId);
        qFilter.and(new QFilter("manuorg", "=", manuOrgId));
        qFilter.and(new QFilter("costaccount", "=", costAccountId));
        qFilter.and(new QFilter("closeperiod", "=", periodId));
        DynamicObjectCollection resultCol = QueryServiceHelper.query("sca_closeaccounttable", "closeperiod", qFilter.toArray());
        if (CadEmptyUtils.isEmpty(resultCol)){
            return false;
        }
        return true;
    }
    public static boolean checkIsCloseAccount(IDataModel model){
    	// Reads the org, manuorg, costaccount and period fields of the model. Each must be a
    	// filled reference, or the result is false.
    	DynamicObject org=(DynamicObject) model.getValue("org");
    	DynamicObject manuorg=(DynamicObject) model.getValue("manuorg");
    	DynamicObject costaccount=(DynamicObject) model.getValue("costaccount");
    	DynamicObject period=(DynamicObject) model.getValue("period");

        if(org!=null
    		&& manuorg!=null
    		&& costaccount!=null
    		&& period!=null){

     QFilter qFilter = new QFilter("calorg", "=", org.getLong("id"));
     qFilter.and(new QFilter("manuorg", "=", manuorg.getLong("id")));
     qFilter.and(new QFilter("costaccount", "=", costaccount.getLong("id")));
     qFilter.and(new QFilter("closeperiod", "=", period.getLong("id")));
     DynamicObjectCollection resultCol = QueryServiceHelper.query("sca_closeaccounttable", "closeperiod", qFilter.toArray());
        if (CadEmptyUtils.isEmpty(resultCol)){
            return false;
        }
        return true;
        }
	return false;
    }
    public static boolean checkIsCloseAccount(DynamicObject dyn){
    	// Same rule as the model overload, but the references are read directly from the entity.
    	DynamicObject org=dyn.getDynamicObject("org");
    	DynamicObject manuorg=dyn.getDynamicObject("manuorg");
    	DynamicObject costaccount=dyn.getDynamicObject("costaccount");
    	DynamicObject period=dyn.getDynamicObject("period");

        if(org!=null
    		&& manuorg!=null
    		&& costaccount!=null
    		&& period!=null){

     QFilter qFilter = new QFilter("calorg", "=", org.getLong("id"));
     qFilter.and(new QFilter("manuorg", "=", manuorg.getLong("id")));
     qFilter.and(new QFilter("costaccount", "=", costaccount.getLong("id")));
     qFilter.and(new QFilter("closeperiod", "=", period.getLong("id")));
     DynamicObjectCollection resultCol = QueryServiceHelper.query("sca_closeaccounttable", "closeperiod", qFilter.toArray());
        if (CadEmptyUtils.isEmpty(resultCol)){
            return false;
        }
        return true;
        }
	return false;
    }
    public static boolean checkIsCloseAccount(DynamicObject dyn,Long manuOrg){
    	DynamicObject org=dyn.getDynamicObject("org");
    	DynamicObject costaccount=dyn.getDynamicObject("costaccount");
    	// This overload reads currentperiod instead of period and takes the manufacturing org as a
    	// separate argument.
    	DynamicObject period=dyn.getDynamicObject("currentperiod");

        if(org!=null
    		&& costaccount!=null
    		&& period!=null){

     QFilter qFilter = new QFilter("calorg", "=", org.getLong("id"));
     // A null or non-positive manuOrg drops the manufacturing-org condition, so a close row of any
     // manufacturing org counts.
     if(manuOrg!=null && manuOrg>0){
     qFilter.and(new QFilter("manuorg", "=", manuOrg));
     }
     qFilter.and(new QFilter("costaccount", "=", costaccount.getLong("id")));
     qFilter.and(new QFilter("closeperiod", "=", period.getLong("id")));
     // exists answers with a single check instead of loading the matching rows.
     return QueryServiceHelper.exists("sca_closeaccounttable", qFilter.toArray());
        }
	return false;
    }
}
