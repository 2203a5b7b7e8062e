/*
 * Stand-in for the host platform: the program's start. It plays the host's part for one command:
 *   [--db DIR] [--user ID] [--bizrole ID] [--ctor JSON-ARRAY] [--out FILE] COMMAND ...
 *                                    (options anywhere; --bizrole: the business role the user
 *                                    selected for the session, in single-business-role mode)
 *   sql FILE...                      run SQL scripts against the database
 *   call TARGET METHOD[,METHOD...] [JSON-ARG...]
 *                                    call methods of a class or registered service, print results
 *   task CLASS [JSON-MAP]            run a scheduled task as the host scheduler does (task id, job
 *                                    id = CLASS, progress printed; a line "stop" on stdin stops it),
 *                                    then wait for the work it handed to the permission pool
 * A parameter of a host form type (IFormView, IDataModel, TreeView, Tab, TreeEntryGrid, ...) gets
 * the stand-in's plain object, filled from its JSON argument; all of one call share one view, and
 * they are printed after the call so that what a void method did to them can be read. So is a
 * StringBuilder parameter, in which a method writes notes. A JSON object where a DynamicObject is
 * expected becomes a new object of the entity that its "@entity" names, holding its other values.
 */
package kd.bos.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.reader.ObjectReader;

import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public final class Runner {

    private String ctor;
    private String out;
    private FormView view;
    private final List<Object> formObjects = new ArrayList<>();

    public static void main(String[] args) {
        try {
            new Runner().run(args);
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            System.err.println("ERROR " + cause.getClass().getName() + ": " + cause.getMessage());
            if (System.getProperty("perm.debug") != null) {
                cause.printStackTrace();
            }
            System.exit(1);
        }
    }

    private void run(String[] args) throws Exception {
        String db = "data";
        String bizRole = null;
        List<String> words = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--db":
                    db = args[++i];
                    break;
                case "--user":
                    RequestContext.get().setUserId(args[++i]);
                    break;
                case "--bizrole":
                    bizRole = args[++i];
                    break;
                case "--ctor":
                    ctor = args[++i];
                    break;
                case "--out":
                    out = args[++i];
                    break;
                default:
                    words.add(args[i]);
            }
        }
        if (words.isEmpty()) {
            throw new IllegalArgumentException("no command (sql, call, task)");
        }
        Database.useDirectory(db);
        if (bizRole != null) {
            CacheMrg.putCache(CacheMrg.getType4SelBizRole(), RequestContext.get().getUserId(), bizRole);
        }
        JSON.register(DynamicObject.class, (ObjectReader<DynamicObject>) (reader, type, name, features) -> {
            Map<String, Object> values = reader.readObject();
            if (values == null) {
                return null;
            }
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject((String) values.remove("@entity"));
            values.forEach(object::set);
            return object;
        });
        String command = words.get(0);
        String[] rest = words.subList(1, words.size()).toArray(new String[0]);
        switch (command) {
            case "sql":
                sql(rest);
                break;
            case "call":
                call(rest[0], rest[1], Arrays.copyOfRange(rest, 2, rest.length));
                break;
            case "task":
                task(rest[0], rest.length > 1 ? rest[1] : "{}");
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command + " (sql, call, task)");
        }
    }

    private static void sql(String[] files) throws Exception {
        try (Connection connection = Database.open(); Statement st = connection.createStatement()) {
            for (String file : files) {
                st.execute("RUNSCRIPT FROM '" + Paths.get(file).toAbsolutePath().toString().replace("'", "''") + "'");
                System.out.println("ran " + file);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void task(String className, String json) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        Map<String, Object> params = JSON.parseObject(json, HashMap.class);
        String taskId = Long.toString(System.currentTimeMillis());
        ScheduleServiceHelper.register(new TaskInfo(taskId, className));
        task.setTaskId(taskId);
        Thread stopper = new Thread(() -> {
            java.util.Scanner in = new java.util.Scanner(System.in);
            while (in.hasNextLine()) {
                if ("stop".equals(in.nextLine().trim())) {
                    task.stop();
                }
            }
        });
        stopper.setDaemon(true);
        stopper.start();
        task.execute(RequestContext.get(), params);
        PermThreadPools.awaitIdle();
        System.out.println("task " + className + " done");
    }

    private void call(String target, String methodNames, String[] args) throws Exception {
        Class<?> cls = Services.lookup(target);
        Object instance = null;
        for (String name : methodNames.split(",")) {
            Object[] values = new Object[args.length];
            Method method = (Method) choose(cls.getMethods(), name, args, values);
            if (!Modifier.isStatic(method.getModifiers()) && instance == null) {
                instance = newInstance(cls);
            }
            Object result = method.invoke(instance, args.length == method.getParameterCount() ? values : new Object[0]);
            if (method.getReturnType() != void.class) {
                print(result);
            }
            for (Object formObject : formObjects) {
                System.out.println(formObject.getClass().getSimpleName() + ": " + JSON.toJSONString(formObject,
                        JSONWriter.Feature.PrettyFormat, JSONWriter.Feature.WriteMapNullValue));
            }
            printFormObjects(values, result);
        }
    }

    private Object newInstance(Class<?> cls) throws Exception {
        if (ctor == null) {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        String[] args = JSON.parseArray(ctor).stream().map(JSON::toJSONString).toArray(String[]::new);
        Object[] values = new Object[args.length];
        Constructor<?> constructor = (Constructor<?>) choose(cls.getConstructors(), null, args, values);
        return constructor.newInstance(values);
    }

    /**
     * Prints the arguments that are stand-in host objects (a filter grid, its parameter, ...), other
     * than the result itself, so that what the call did to them can be read.
     */
    private void printFormObjects(Object[] values, Object result) throws Exception {
        for (Object value : values) {
            if (value != null && value != result && !formObjects.contains(value) && value.getClass().getName().startsWith("kd.bos.")
                    && !value.getClass().getName().startsWith("kd.bos.permission.")) {
                System.out.println(value.getClass().getSimpleName() + ":");
                print(value);
            }
        }
    }

    /**
     * Picks the method (by name) or constructor that takes as many parameters as there are
     * arguments and to whose parameter types they convert; a method without parameters is taken
     * when none takes that many. The converted arguments go into values.
     */
    private Executable choose(Executable[] candidates, String name, String[] args, Object[] values) {
        List<Executable> fallback = new ArrayList<>();
        Exception last = null;
        // First pass: a bare (unquoted) argument goes to a String parameter only when no overload
        // takes it as its JSON value (a bare 1001 picks f(long) over f(String)).
        for (boolean strict : new boolean[]{true, false}) {
            for (Executable candidate : candidates) {
                if (name != null && !candidate.getName().equals(name)) {
                    continue;
                }
                if (strict && candidate.getParameterCount() == 0) {
                    fallback.add(candidate);
                }
                if (candidate.getParameterCount() != args.length) {
                    continue;
                }
                try {
                    formObjects.clear();
                    Type[] types = candidate.getGenericParameterTypes();
                    for (int i = 0; i < args.length; i++) {
                        if (strict && types[i] == String.class && !args[i].startsWith("\"") && !"null".equals(args[i])) {
                            throw new IllegalArgumentException("bare argument " + args[i]);
                        }
                        values[i] = convert(args[i], types[i]);
                    }
                    return candidate;
                } catch (Exception e) {
                    last = e;
                }
            }
        }
        if (!fallback.isEmpty()) {
            return fallback.get(0);
        }
        throw new IllegalArgumentException("no " + (name == null ? "constructor" : "method " + name) + " takes "
                + Arrays.toString(args) + (last == null ? "" : ": " + last.getMessage()));
    }

    private Object convert(String arg, Type type) throws Exception {
        if (type == StringBuilder.class) {
            StringBuilder text = new StringBuilder("null".equals(arg) ? "" : JSON.parseObject(arg, String.class));
            formObjects.add(text);
            return text;
        }
        if (type instanceof Class && isFormType((Class<?>) type)) {
            Object formObject = formObject(arg, (Class<?>) type);
            formObjects.add(formObject);
            return formObject;
        }
        if (type == InputStream.class) {
            return new FileInputStream(arg.startsWith("\"") ? JSON.parseObject(arg, String.class) : arg);
        }
        if (type == String.class && !arg.startsWith("\"") && !"null".equals(arg)) {
            return arg;
        }
        return JSON.parseObject(arg, type, JSONReader.Feature.SupportAutoType);
    }

    private static boolean isFormType(Class<?> type) {
        String name = type.getName();
        return name.startsWith("kd.bos.form.") || name.startsWith("kd.bos.entity.datamodel.");
    }

    /** The plain form object for a parameter of a host form type, filled from its JSON argument. */
    private Object formObject(String arg, Class<?> type) {
        boolean empty = arg == null || arg.isEmpty() || "null".equals(arg);
        if (type == IFormView.class || type == IPageCache.class) {
            if (view == null) {
                view = empty ? new FormView() : JSON.parseObject(arg, FormView.class);
            }
            return type == IFormView.class ? view : view.getPageCache();
        }
        if (type == IDataModel.class || type == AbstractFormDataModel.class) {
            return new FormDataModel();
        }
        Object object = empty ? JSON.parseObject("{}", type) : JSON.parseObject(arg, type);
        if (object instanceof TreeView) {
            if (view == null) {
                view = new FormView();
                formObjects.add(view);
            }
            ((TreeView) object).setView(view);
        }
        return object;
    }

    private void print(Object result) throws Exception {
        if (result != null && !(result instanceof InputStream) && out != null) {
            // a result that holds a stream (such as the file service's cipher result): its stream
            for (Method getter : result.getClass().getMethods()) {
                if (getter.getParameterCount() == 0 && getter.getReturnType() == InputStream.class) {
                    result = getter.invoke(result);
                    break;
                }
            }
        }
        if (result instanceof InputStream && out != null) {
            try (InputStream in = (InputStream) result; OutputStream file = Files.newOutputStream(Paths.get(out))) {
                in.transferTo(file);
            }
            System.out.println("written to " + out);
            return;
        }
        System.out.println(JSON.toJSONString(plain(result), JSONWriter.Feature.PrettyFormat, JSONWriter.Feature.WriteMapNullValue));
    }

    /** Dynamic objects printed as their values (lists and maps of them too), not as their types. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> values = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> values.put(k, plain(v)));
            return values;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (value instanceof Object[]) {
            return plain(Arrays.asList((Object[]) value));
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        return value;
    }
}
