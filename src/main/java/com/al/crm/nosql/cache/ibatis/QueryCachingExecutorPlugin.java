/*
 * Intercepts MyBatis `Executor.query` calls and, for chosen select statements, swaps the
 * `MappedStatement` for a copy that carries this plugin's shared `CacheForIBatis` and a `useCache`
 * flag, so MyBatis's own second-level caching serves the query. Each copy is built once per
 * statement id and reused from `qryStatementMap`. `setProperties` loads the configuration: master
 * switch, regex allow and deny filters, and per-namespace or per-selectId `useCache` entries. A
 * `PropertyObserver` registered in the constructor later updates the switch and the filters at
 * runtime. Filter and `useCache` decisions are memoized per statement id in concurrent maps, and
 * the filter memo maps are cleared whenever a new filter list is installed.
 */
package com.al.crm.nosql.cache.ibatis;

import com.al.crm.nosql.cache.ICache;
import com.al.crm.nosql.cache.util.Utils;
import com.al.uniconfig.util.ObservablePropertyHolder;
import com.al.uniconfig.util.PropertyObserver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.binding.MapperRegistry;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheException;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

@Intercepts({
		@Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class,RowBounds.class, ResultHandler.class }) })
public class QueryCachingExecutorPlugin implements Interceptor {
	private static Logger log = LoggerFactory
			.getLogger(QueryCachingExecutorPlugin.class);
	// Single cache instance shared by every rewritten statement; its configuration file is set in
	// setProperties.
	private CacheForIBatis cache = new CacheForIBatis("defaultCache");
	// cache相关的配置文件
	private String configLocation = ICache.DEFAULT_PROPERTIES_FILE_NAME;
	// 默认禁止缓存的filter，支持正则表达式
	private List<String> cacheDisabledFilterList = new CopyOnWriteArrayList<String>();
	// 默认允许缓存的filter，支持正则表达式
	private List<String> cacheEnabledFilterList = new CopyOnWriteArrayList<String>();
	// 标识是否有允许缓存的配置filter
	private boolean isExistsCacheEnabledFilter = false;
	// 是否使用缓存的标志位
	private boolean cacheEnabled = true;
	// 禁止缓存的sql map缓存
	private Map<String, Boolean> cacheDisabledMap = new ConcurrentHashMap<String, Boolean>();
	// 允许缓存的sql map缓存
	private Map<String, Boolean> cacheEnabledMap = new ConcurrentHashMap<String, Boolean>();
	// newStatement缓存
	private Map<String, MappedStatement> qryStatementMap = new ConcurrentHashMap<String, MappedStatement>();
	// （selectId => useCache）缓存
	private Map<String, Boolean> selectIdUseCacheMap = new ConcurrentHashMap<String, Boolean>();
	// （namespace =>useCache）缓存
	private Map<String, Boolean> nameSpaceUseCacheMap = new HashMap<String, Boolean>();

	// 构造函数增加属性配置
	public QueryCachingExecutorPlugin() {
		// Registering here means runtime property pushes reach this instance even before
		// setProperties has run.
		MyPropertyObserver ob = new MyPropertyObserver();
		ObservablePropertyHolder.addObserver(ob);
		log.debug("QueryCachingExecutorPlugin start!!!");
	}

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		MappedStatement ms = (MappedStatement) invocation.getArgs()[0];
		try{
			// All checks must pass; cacheEnabled comes first so a disabled switch skips every
			// lookup. Example: enabled filter "Order.*", disabled filter "Order.*Count", id
			// "com.x.OrderMapper.selectOrderCount" with useCache true: the enable check passes,
			// but the disable pattern also finds a match, so the query runs uncached.
			if(cacheEnabled && isUseCache(ms) && (!isExistsCacheEnabledFilter || isCustomEnableCached(ms.getId())) && !isCustomDisableCached(ms.getId())){
				if(qryStatementMap.get(ms.getId()) == null){
					MappedStatement newMs = createNewMappedStatement(ms);
					invocation.getArgs()[0] = newMs;
					qryStatementMap.put(ms.getId(), newMs);
				}else{
					invocation.getArgs()[0] = qryStatementMap.get(ms.getId());
				}
			}
		}catch(Throwable e){
			// Any failure while preparing the cached statement is only logged, and the query still
			// proceeds with whatever statement is in args[0].
			log.error("Error occurs before execute query!! selectId={}",ms.getId(),e);
		}
		return invocation.proceed();
	}

	@Override
	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	@Override
	public void setProperties(Properties properties) {
		Properties props = null;
		
		// A plugin property named configLocation replaces the default file name before the file is
		// read.
		if(properties.getProperty("configLocation")!=null){
			this.configLocation  =  properties.getProperty("configLocation");
		}
		
		try {
			props = Utils.getProperties(getClass(), configLocation);
		} catch (IOException e) {
			log.error("无法读取配置文件"+configLocation);
			throw new IllegalArgumentException("Invalid configLocation!!! configLocation="+configLocation);
		}
		
		// Spring copies each plugin property into the file properties with put, so plugin values
		// replace same-named file keys before Utils.overrideFromUniConfig is applied.
		CollectionUtils.mergePropertiesIntoMap(properties, props);
		
		//	通过ucm获取配置
		Utils.overrideFromUniConfig(props);
		
		try {
			cache.setConfigLocation(configLocation);
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid configLocation!!! configLocation="+configLocation);
		}
		
		// Both filter handlers throw IllegalArgumentException on a failed parse, which aborts the
		// rest of setProperties.
		String cacheDisabledFilters = props.getProperty("dbQryCache.cacheDisabledFilter");
		handlePropOfCacheDiabledFilters(cacheDisabledFilters);
		
		String cacheEnabledFilters = props.getProperty("dbQryCache.cacheEnabledFilter");
		handlePropOfCacheEnabledFilters(cacheEnabledFilters);
		
		// The switch changes only when the key is present; otherwise the current value stays.
		if(props.getProperty("dbQryCache.cacheEnabled")!=null)
			this.cacheEnabled = Boolean.parseBoolean(props.getProperty("dbQryCache.cacheEnabled"));
		
		// Example: key "dbQryCache.useCache.nameSpace.com.x.OrderMapper" with value "TRUE" stores
		// com.x.OrderMapper -> true; any value other than a case-insensitive "true" stores false.
		Set<Object> keySet = props.keySet();
		for(Object key : keySet){
			String keyString = key.toString().trim();
			if(keyString.indexOf("dbQryCache.useCache.nameSpace")!=-1){
				nameSpaceUseCacheMap.put(keyString.substring("dbQryCache.useCache.nameSpace.".length()), props.get(key).toString().equalsIgnoreCase("true"));
			}else if(keyString.indexOf("dbQryCache.useCache.selectId")!=-1){
				selectIdUseCacheMap.put(keyString.substring("dbQryCache.useCache.selectId.".length()), props.get(key).toString().equalsIgnoreCase("true"));
			}
		}
		
	}

	//用于处理运行期间更改配置
	private void handlePropOfCacheEnabledFilters(String cacheEnabledFilters) {
		// A null value leaves the current list untouched; the old entries are copied first so they
		// can be restored if parsing fails.
		if(cacheEnabledFilters != null){
			List<String> bakList = new ArrayList<String>(cacheEnabledFilterList.size());
			bakList.addAll(cacheEnabledFilterList);
			cacheEnabledFilterList.clear();
			try {
				String[] cacheEnabledFilterArr = cacheEnabledFilters.split(",");
				for (String cacheEnabledFilter : cacheEnabledFilterArr) {
					// Blank items are dropped, so "a, ,b" yields the patterns "a" and "b".
					if (!"".equals(cacheEnabledFilter.trim())) {
						cacheEnabledFilterList.add(cacheEnabledFilter.trim());
					}
				}
			} catch (Exception e) {
				log.error("cacheEnabledFilters[{}] is invalid!!!", cacheEnabledFilters, e);
				// The backup is restored only if nothing from the new value was added before the
				// failure.
				if(cacheEnabledFilterList.isEmpty()){
					cacheEnabledFilterList.addAll(bakList);
				}
				throw new IllegalArgumentException("cacheEnabledFilters is invalid!!!");
			}
			// Cleared once the new list is complete, so no query memoizes a half-built list.
			cacheEnabledMap.clear();
		}
		// Runs even for a null value, so the flag always reflects the list as it now stands.
		this.isExistsCacheEnabledFilter = cacheEnabledFilterList.size() > 0;
	}

	//用于处理运行期间更改配置
	private void handlePropOfCacheDiabledFilters(String cacheDisabledFilters) {
		// Same parse, backup and restore steps as the enabled-filter handler, but this one keeps
		// no presence flag.
		if (cacheDisabledFilters != null) {
			List<String> bakList = new ArrayList<String>(cacheDisabledFilterList.size());
			bakList.addAll(cacheDisabledFilterList);
			cacheDisabledFilterList.clear();
			try {
				String[] cacheDisabledFilterArr = cacheDisabledFilters.split(",");
				for (String cacheDisabledFilter : cacheDisabledFilterArr) {
					if (!"".equals(cacheDisabledFilter.trim())) {
						cacheDisabledFilterList.add(cacheDisabledFilter.trim());
					}
				}
			} catch (Exception e) {
				log.error("cacheDisabledFilters[{}] is invalid!!!", cacheDisabledFilters, e);
				if(cacheDisabledFilterList.isEmpty()){
					cacheDisabledFilterList.addAll(bakList);
				}
				throw new IllegalArgumentException("cacheDisabledFilters is invalid!!!");
			}
			// Cleared once the new list is complete, so no query memoizes a half-built list.
			cacheDisabledMap.clear();
		}
	}
	
	private void setCacheProperties(org.apache.ibatis.cache.Cache cache, Properties properties) {
	    if (properties != null) {
	      MetaObject metaCache = MetaObject.forObject(cache);
	      for (Map.Entry<Object, Object> entry : properties.entrySet()) {
	        String name = (String) entry.getKey();
	        String value = (String) entry.getValue();
	        if (metaCache.hasSetter(name)) {
	          Class<?> type = metaCache.getSetterType(name);
	          if (String.class == type) {
	            metaCache.setValue(name, value);
	          } else if (int.class == type
	              || Integer.class == type) {
	            metaCache.setValue(name, Integer.valueOf(value));
	          } else if (long.class == type
	              || Long.class == type) {
	            metaCache.setValue(name, Long.valueOf(value));
	          } else if (short.class == type
	              || Short.class == type) {
	            metaCache.setValue(name, Short.valueOf(value));
	          } else if (byte.class == type
	              || Byte.class == type) {
	            metaCache.setValue(name, Byte.valueOf(value));
	          } else if (float.class == type
	              || Float.class == type) {
	            metaCache.setValue(name, Float.valueOf(value));
	          } else if (double.class == type
	              || Double.class == type) {
	            metaCache.setValue(name, Double.valueOf(value));
	          } else {
	            throw new CacheException("Unsupported property type for cache: '" + name + "' of type " + type);
	          }
	        }
	      }
	    }
	  }

	// Both true and false outcomes are memoized, so each id is matched against the deny patterns
	// once per filter update. find() accepts a match anywhere in the id.
	private boolean isCustomDisableCached(String selectId) {
		Boolean isCustomDisableCached = cacheDisabledMap.get(selectId);
		if (isCustomDisableCached != null) {
			return isCustomDisableCached.booleanValue();
		} else {
			isCustomDisableCached = false;
			for (String cacheFilter : cacheDisabledFilterList) {
				Pattern pattern = Pattern.compile(cacheFilter);
				Matcher matcher = pattern.matcher(selectId);
				isCustomDisableCached = matcher.find();
				if (isCustomDisableCached) {
					break;
				}
			}
			cacheDisabledMap.put(selectId, isCustomDisableCached);
			return isCustomDisableCached;
		}
	}

	// Only a true outcome is memoized, so ids that match no allow pattern are re-matched on every
	// query.
	private boolean isCustomEnableCached(String selectId) {
		Boolean isCustomEnableCached = cacheEnabledMap.get(selectId);
		if (isCustomEnableCached != null) {
			return isCustomEnableCached.booleanValue();
		} else {
			isCustomEnableCached = false;
			for (String cacheFilter : cacheEnabledFilterList) {
				Pattern pattern = Pattern.compile(cacheFilter);
				Matcher matcher = pattern.matcher(selectId);
				isCustomEnableCached = matcher.find();
				if (isCustomEnableCached) {
					break;
				}
			}
			if(isCustomEnableCached){
				cacheEnabledMap.put(selectId, isCustomEnableCached);
			}
			return isCustomEnableCached;
		}
	}

	// Synchronized with a re-check of the map, so concurrent first queries for one id end up with
	// a single shared copy.
	private synchronized MappedStatement createNewMappedStatement(MappedStatement ms) {
		if (qryStatementMap.containsKey(ms.getId()))
			return qryStatementMap.get(ms.getId());

		// The builder copies the original statement's fields so only the cache and the useCache
		// flag differ from the original.
		MappedStatement.Builder statementBuilder = new MappedStatement.Builder(
				ms.getConfiguration(), ms.getId(), ms.getSqlSource(),
				ms.getSqlCommandType());
		statementBuilder.resource(ms.getResource());
		statementBuilder.fetchSize(ms.getFetchSize());
		statementBuilder.statementType(ms.getStatementType());
		statementBuilder.keyGenerator(ms.getKeyGenerator());
		// MappedStatement exposes keys as arrays while the builder takes a comma-delimited string,
		// so they are joined back together.
		statementBuilder.keyProperty(strArrayToDelimitedStr(ms.getKeyProperties()));
		statementBuilder.keyColumn(strArrayToDelimitedStr(ms.getKeyColumns()));
		statementBuilder.databaseId(ms.getDatabaseId());
		statementBuilder.timeout(ms.getTimeout());
		statementBuilder.parameterMap(ms.getParameterMap());
		statementBuilder.resultMaps(ms.getResultMaps());
		statementBuilder.resultSetType(ms.getResultSetType());
		// 这里设置缓存
		statementBuilder.cache(cache);
		statementBuilder.flushCacheRequired(ms.isFlushCacheRequired());
		// When called from intercept this is already true, since intercept checks isUseCache
		// before building the copy.
		statementBuilder.useCache(isUseCache(ms));
		
		MappedStatement statement = statementBuilder.build();

		qryStatementMap.put(ms.getId(), statement);
		return statement;

	}

	// An explicit selectId entry takes precedence. Otherwise the first namespace, in map iteration
	// order, whose name followed by "." occurs in the id decides. Example: namespace
	// "com.x.OrderMapper" covers "com.x.OrderMapper.selectById". The result is memoized under the
	// id, and an id with no match is stored as false.
	private boolean isUseCache(MappedStatement ms){
		if(selectIdUseCacheMap.containsKey(ms.getId()))
			return selectIdUseCacheMap.get(ms.getId()).booleanValue();
		String msId = ms.getId();
		for(String nameSpace : nameSpaceUseCacheMap.keySet()){
			if(msId.indexOf(nameSpace+".")!=-1){
				selectIdUseCacheMap.put(msId, nameSpaceUseCacheMap.get(nameSpace));
				return selectIdUseCacheMap.get(msId);
			}
		}
		selectIdUseCacheMap.put(msId, false);
		return false;
	}
	@SuppressWarnings("unchecked")
	private Class<?> getTypeBySelectStatement(MappedStatement ms) {
		MapperRegistry mr = (MapperRegistry) getFieldValue(
				ms.getConfiguration(), "mapperRegistry");
		Set<Class<?>> cs = (Set<Class<?>>) getFieldValue(mr, "knownMappers");
		for (Class<?> type : cs) {
			if (ms.getId().indexOf(type.getName()) >= 0)
				return type;
		}
		return null;
	}

	private Object getFieldValue(Object value, String fieldName) {
		Field field = ReflectionUtils.findField(value.getClass(), fieldName);
		ReflectionUtils.makeAccessible(field);
		try {
			return field.get(value);
		} catch (Exception e) {
			throw new CacheException("Can't get field value from "
					+ value.getClass().getName(), e);
		}
	}

	// Example: {"id","code"} becomes "id,code"; a null or empty array gives null.
	private String strArrayToDelimitedStr(String[] strs) {
		if(strs==null || strs.length==0)
			return null;
		else if(strs.length==1)
			return strs[0];
		else{
			StringBuilder sb = new StringBuilder();
			sb.append(strs[0]);
			for(int i=1;i<strs.length;i++){
				sb.append(",");
				sb.append(strs[i]);
			}
			return sb.toString();
		}
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	// Reads only the master switch and the two filter lists under Utils.CACHE_CLIENT_MODULE;
	// useCache entries and the cache's own configuration are not reloaded here. A missing key
	// leaves its setting as it is, and a failed filter parse throws out of handleProperty.
	protected class MyPropertyObserver implements PropertyObserver {
		public void handleProperty(Properties props) {
			
			String sCacheEnabled = (String) ObservablePropertyHolder.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE, "dbQryCache.cacheEnabled");
			if (sCacheEnabled != null) {
				QueryCachingExecutorPlugin.this.cacheEnabled = Boolean.parseBoolean(sCacheEnabled);
			}

			String cacheDisabledFilters = (String) ObservablePropertyHolder.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE, "dbQryCache.cacheDisabledFilter");
			handlePropOfCacheDiabledFilters(cacheDisabledFilters);

			String cacheEnabledFilters = (String) ObservablePropertyHolder.getPropertyFrom(props, Utils.CACHE_CLIENT_MODULE, "dbQryCache.cacheEnabledFilter");
			handlePropOfCacheEnabledFilters(cacheEnabledFilters);

		}
	}
}
