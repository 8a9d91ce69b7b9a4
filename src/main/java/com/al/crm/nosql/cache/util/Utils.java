package com.al.crm.nosql.cache.util;

import com.al.uniconfig.util.ObservablePropertyHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Helpers shared by the cache clients: property files, directory names and the JSON form of cached
 * objects.
 */
public class Utils {
    /**
     * This client's module in the configuration centre: its keys there are CACHE_CLIENT_MODULE + "."
     * + the key of the properties file.
     */
    public static final String CACHE_CLIENT_MODULE = "cacheClient";

    private static final Gson jsonConverter = new Gson();

    private static final Set<Class<?>> basicTypes = new HashSet<Class<?>>(Arrays.<Class<?>>asList(String.class,
            Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class,
            Double.class));

    /**
     * Loads the file from the class path through clz's class loader, else from the file system.
     */
    public static Properties getProperties(Class<?> clz, String file) throws IOException {
        InputStream in = clz.getClassLoader().getResourceAsStream(file);
        if (in == null) {
            if (!new File(file).isFile()) {
                throw new FileNotFoundException(file + " is neither on the class path nor a file");
            }
            in = new FileInputStream(file);
        }
        try {
            Properties props = new Properties();
            props.load(in);
            return props;
        } finally {
            in.close();
        }
    }

    /**
     * Puts the configuration centre's current values of CACHE_CLIENT_MODULE over props.
     */
    public static void overrideFromUniConfig(Properties props) {
        overrideFromUniConfig(ObservablePropertyHolder.getProperties(), props);
    }

    /**
     * Puts the values of CACHE_CLIENT_MODULE in pushed (keyed module + "." + key) over target.
     */
    public static void overrideFromUniConfig(Properties pushed, Properties target) {
        String prefix = CACHE_CLIENT_MODULE + ".";
        for (String name : pushed.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                target.setProperty(name.substring(prefix.length()), pushed.getProperty(name));
            }
        }
    }

    /**
     * "QRY_RES" gives "/QRY_RES/".
     */
    public static String checkAndRebuildTopDir(String dir) {
        return "/" + checkAndRebuildSubDir(dir);
    }

    /**
     * "/CNT" gives "CNT/".
     */
    public static String checkAndRebuildSubDir(String dir) {
        String subDir = dir.startsWith("/") ? dir.substring(1) : dir;
        return subDir.endsWith("/") ? subDir : subDir + "/";
    }

    /**
     * "/QRY_RES/" and "CNT/" give "/QRY_RES/CNT/".
     */
    public static String contractDir(String topDir, String subDir) {
        return checkAndRebuildTopDir(topDir) + checkAndRebuildSubDir(subDir);
    }

    /**
     * Primitives, their wrappers and String: the types stored as they are.
     */
    public static boolean isBasicType(Class<?> clz) {
        return clz.isPrimitive() || basicTypes.contains(clz);
    }

    public static Gson getJsonConverter() {
        return jsonConverter;
    }

    /**
     * True for the text of a CacheObject, the only JSON that AbstractCache.put stores, which Gson
     * begins with its first field, clz. A plain string that merely looks like JSON is false. The
     * text is not parsed here, as getObjFromJson parses it next.
     */
    public static boolean isPossibleJSON(String str) {
        return str.startsWith("{\"clz\":") && str.endsWith("}");
    }

    /**
     * Turns the text of a CacheObject back into its object: a list of clz when obj is an array,
     * otherwise obj as clz. JSON that is no CacheObject decodes to plain maps and lists.
     */
    public static Object getObjFromJson(String json) throws IOException, ClassNotFoundException {
        try {
            JsonElement root = JsonParser.parseString(json);
            JsonObject co = root.isJsonObject() ? root.getAsJsonObject() : null;
            if (co == null || !co.has("clz") || !co.has("obj")) {
                return jsonConverter.fromJson(root, Object.class);
            }
            String clz = co.get("clz").getAsString();
            JsonElement obj = co.get("obj");
            if (!obj.isJsonArray()) {
                return jsonConverter.fromJson(obj, Class.forName(clz));
            }
            List<Object> list = new ArrayList<Object>();
            if (!"null".equals(clz)) {
                Class<?> elementClass = Class.forName(clz);
                for (JsonElement element : obj.getAsJsonArray()) {
                    list.add(jsonConverter.fromJson(element, elementClass));
                }
            }
            return list;
        } catch (JsonParseException e) {
            throw new IOException("Not readable as JSON: " + json, e);
        }
    }

    /**
     * A basic type is parsed from its text; any other type is read from the text of a CacheObject.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObjFromStr(String str, Class<T> clz) throws IOException {
        if (clz == String.class) {
            return (T) str;
        }
        try {
            if (isBasicType(clz)) {
                return jsonConverter.fromJson(str, clz);
            }
            return (T) getObjFromJson(str);
        } catch (JsonParseException e) {
            throw new IOException("Can't read " + clz.getName() + " from " + str, e);
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * At most limit elements from offset on; empty past the end.
     */
    public static <T> List<T> getSubList(List<T> list, int offset, int limit) {
        if (offset >= list.size()) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(list.subList(offset, (int) Math.min(list.size(), (long) offset + limit)));
    }
}
