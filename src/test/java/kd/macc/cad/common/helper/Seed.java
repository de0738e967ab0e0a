/*
 * Static helpers for tests that build, save and reload platform objects from alternating
 * field-name and value arguments, log a user into the request context and make dates. Each seeding
 * step in a test becomes a single call.
 */
package kd.macc.cad.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeding of the in-memory host shared by the tests: objects built from field, value pairs. */
public final class Seed {

    private Seed() {
    }

    /**
     * Walks kv two at a time: even positions are field names cast to String and odd positions are
     * their values. An odd-length kv throws ArrayIndexOutOfBoundsException on its last name.
     * Returns o so the other helpers can chain on it.
     */
    public static DynamicObject set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A new, unsaved object of entity. */
    public static DynamicObject obj(String entity, Object... kv) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    /** A new row of the parent's entry. */
    public static DynamicObject entry(DynamicObject parent, String entryName, Object... kv) {
        return set(parent.getDynamicObjectCollection(entryName).addNew(), kv);
    }

    /** A new, saved object of entity. */
    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = obj(entity, kv);
        // Returns the object that was built and passed to save, not what the save call hands back;
        // save(DynamicObject) below uses the returned object instead.
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** Saves o; its id. */
    public static long save(DynamicObject o) {
        // Reads the id from the first element of the save result, so the id is whatever the save
        // call assigned.
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[] {o})[0]).getLong("id");
    }

    /** The id of a new, saved object of entity. */
    public static long seed(String entity, Object... kv) {
        return save(obj(entity, kv));
    }

    public static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    public static long id(DynamicObject o) {
        return o.getLong("id");
    }

    /** Logs userId in. */
    public static RequestContext user(String userId) {
        RequestContext ctx = new RequestContext();
        ctx.setUserId(userId);
        // Installs ctx as the current request context, so platform calls made afterwards see this
        // user id.
        RequestContext.set(ctx);
        return ctx;
    }

    public static Date d(int y, int m, int day) {
        // Gives midnight of that calendar day in the JVM default zone; for example d(2025, 3, 1)
        // is 2025-03-01 00:00 local time.
        return Date.from(LocalDate.of(y, m, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A date of "yyyy-MM-dd", or of "yyyy-MM-dd HH:mm:ss". */
    public static Date d(String text) {
        try {
            // Picks the pattern by length: more than 10 characters means a time part follows. So
            // "2025-03-01" uses the date-only pattern and "2025-03-01 08:30:00" the full one. A
            // ParseException is rethrown as IllegalArgumentException.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
