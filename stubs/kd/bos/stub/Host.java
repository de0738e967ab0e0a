/*
 * Stand-in only, not a class of the host platform: the one place where a test or the example empties the
 * in-memory host (reset) and declares what the stand-in can't learn from the data that is saved
 * (kinds of properties, table aliases, DB routes, display names) and the handlers that answer for
 * other applications of the host and for extension plug-ins.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Host {

    /** Kinds of property that are declared rather than learned. */
    public enum Kind { REF, MULREF, COMBO, PARENT }

    /** A declared property: a reference (to refEntity), a multi-reference, a combo or a parent reference. */
    public static final class PropDecl {
        public final Kind kind;
        public final String refEntity;
        public final String delimiter;
        public final Map<String, String> comboItems;

        PropDecl(Kind kind, String refEntity, String delimiter, Map<String, String> comboItems) {
            this.kind = kind;
            this.refEntity = refEntity;
            this.delimiter = delimiter;
            this.comboItems = comboItems;
        }
    }

    /** A handler of another application's service or of a plug-in: answers a method call by its name. */
    @FunctionalInterface
    public interface Handler {
        Object invoke(String method, Object... args);
    }

    private static final Map<String, Map<String, PropDecl>> PROPS = new ConcurrentHashMap<>();
    private static final Map<String, String> TABLES = new ConcurrentHashMap<>();
    private static final Map<String, String> ROUTES = new ConcurrentHashMap<>();
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    private static final Map<String, String> BASES = new ConcurrentHashMap<>();
    private static final Map<String, Handler> SERVICES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> TYPED_SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, List<Object>> PLUGINS = new ConcurrentHashMap<>();
    private static final List<Runnable> RESETS = new CopyOnWriteArrayList<>();

    private Host() {
    }

    private static String key(String name) {
        return name == null ? null : name.toLowerCase();
    }

    /** Empties the store, the declarations, the registered handlers and every cache of the stand-in. */
    public static void reset() {
        PROPS.clear();
        TABLES.clear();
        ROUTES.clear();
        NAMES.clear();
        BASES.clear();
        SERVICES.clear();
        TYPED_SERVICES.clear();
        PLUGINS.clear();
        for (Runnable r : RESETS) {
            r.run();
        }
    }

    /** Stand-in classes with state of their own register here how to empty it on reset. */
    public static void onReset(Runnable r) {
        RESETS.add(r);
    }

    private static void declare(String entity, String prop, PropDecl decl) {
        PROPS.computeIfAbsent(key(entity), k -> new ConcurrentHashMap<>()).put(key(prop), decl);
    }

    /** entity.prop refers to an object of refEntity. entity may be "entity.entryname" for an entry's property. */
    public static void declareRef(String entity, String prop, String refEntity) {
        declare(entity, prop, new PropDecl(Kind.REF, refEntity, null, null));
    }

    /** entity.prop holds several objects of refEntity, as rows with an "fbasedataid" reference. */
    public static void declareMulRef(String entity, String prop, String refEntity) {
        declare(entity, prop, new PropDecl(Kind.MULREF, refEntity, null, null));
    }

    /** entity.prop is a combo; valueAndNames are value, name, value, name, ... */
    public static void declareCombo(String entity, String prop, String... valueAndNames) {
        Map<String, String> items = new LinkedHashMap<>();
        for (int i = 0; i + 1 < valueAndNames.length; i += 2) {
            items.put(valueAndNames[i], valueAndNames[i + 1]);
        }
        declare(entity, prop, new PropDecl(Kind.COMBO, null, null, Collections.unmodifiableMap(items)));
    }

    /** entity.prop is the parent reference of a tree of the same entity, long numbers joined by delimiter. */
    public static void declareParent(String entity, String prop, String delimiter) {
        declare(entity, prop, new PropDecl(Kind.PARENT, entity, delimiter, null));
    }

    /** The table alias of an entity (or of "entity.entryname"); undeclared, it is "t_" + entity. */
    public static void declareTable(String entity, String table) {
        TABLES.put(key(entity), table);
    }

    public static void declareDbRoute(String entity, String routeKey) {
        ROUTES.put(key(entity), routeKey);
    }

    public static void declareName(String entity, String displayName) {
        NAMES.put(key(entity), displayName);
    }

    /** The entity is built on the base entity baseEntityId (MainEntityType.isInheritFrom). */
    public static void declareBase(String entity, String baseEntityId) {
        BASES.put(key(entity), baseEntityId);
    }

    public static String base(String entity) {
        return BASES.get(key(entity));
    }

    public static PropDecl prop(String entity, String prop) {
        Map<String, PropDecl> props = PROPS.get(key(entity));
        return props == null ? null : props.get(key(prop));
    }

    /** The declared properties of an entity, by lower-case name. */
    public static Map<String, PropDecl> props(String entity) {
        Map<String, PropDecl> props = PROPS.get(key(entity));
        return props == null ? Collections.emptyMap() : props;
    }

    public static String table(String entity) {
        String table = TABLES.get(key(entity));
        return table != null ? table : "t_" + entity;
    }

    /** Entities (or "entity.entry" paths) whose table alias was declared, by lower-case name. */
    public static Map<String, String> tables() {
        return Collections.unmodifiableMap(TABLES);
    }

    public static String dbRoute(String entity) {
        return ROUTES.get(key(entity));
    }

    public static String name(String entity) {
        return NAMES.get(key(entity));
    }

    /** Another application's service, called by name (DispatchServiceHelper, DispatchService, ServiceLookup). */
    public static void registerService(String serviceName, Handler handler) {
        SERVICES.put(key(serviceName), handler);
    }

    public static Handler service(String serviceName) {
        return SERVICES.get(key(serviceName));
    }

    /** A host service looked up by its interface (ServiceFactory.getService). */
    public static <T> void registerService(Class<T> type, T impl) {
        TYPED_SERVICES.put(type, impl);
    }

    public static <T> T service(Class<T> type) {
        return type.cast(TYPED_SERVICES.get(type));
    }

    /** An extension plug-in, as a customer's would be, under the extension point's name (PluginProxy). */
    public static void registerPlugin(String extPoint, Object plugin) {
        PLUGINS.computeIfAbsent(extPoint, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static List<Object> plugins(String extPoint) {
        return new ArrayList<>(PLUGINS.getOrDefault(extPoint, Collections.emptyList()));
    }
}
