/*
 * Stand-in for the host platform's MetadataDao: the metadata of entities the stand-in knows. A bill's
 * bill-type parameter form can't be learned and is declared with declareBillTypePara (stand-in only).
 */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

public class MetadataDao {
    private static final Map<String, String> BILL_TYPE_PARAS = new ConcurrentHashMap<>();

    static {
        Host.onReset(BILL_TYPE_PARAS::clear);
    }

    /** Stand-in only: the entity is a bill whose bill-type parameters are in form paramFormId. */
    public static void declareBillTypePara(String entity, String paramFormId) {
        BILL_TYPE_PARAS.put(entity.toLowerCase(), paramFormId);
    }

    /** The metadata id of an entity: its name, when the stand-in knows the entity; else null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && Store.entities().contains(number.toLowerCase()) ? number : null;
    }

    public static Object readMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        String para = BILL_TYPE_PARAS.get(id.toLowerCase());
        return new EntityMetadata(para != null ? new BillEntity(para) : new MainEntity());
    }
}
