/*
 * Builds cache keys at three scopes and reads and writes string lists through one shared
 * CacheService. A user key is uid-or-did plus the key, a scene key adds the scene code, and a
 * context key adds the session id as well. Default capacity and expiry are 1000 and 1800 for
 * context and scene records, and 3000 and 3600 for user records. A separate history list is stored
 * in the context's operator parameters so that other operators can reuse it.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.cache.CacheService;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheTool {

	private static final Logger log = LoggerFactory.getLogger(CacheTool.class);

	/**
	 * Used both as the operator-parameter name for the history list and as the label prefix in
	 * debug output.
	 */
	public static final String USER_HISTORY_CACHE_KEY = "_tc-filter-key_";

	private static final CacheService cacheService = TaichiComponents.getDefaultCacheService();



	/**
	 * Levels are compared exactly. Any other value leaves innerKey as the literal "unknow", and
	 * that key is still read. A null level throws NullPointerException.
	 */
	public static List<String> getBackendFilteredRecord(TaichiContext taichiContext, String level, String key){
		List<String> cacheData = null;
		String innerKey = "unknow";

		if (level.equals("user")){
			innerKey = userLevelKey(taichiContext, key);
		}

		if (level.equals("scene")){
			innerKey = sceneLevelKey(taichiContext, key);
		}
		if (level.equals("context")){
			innerKey = contextLevelKey(taichiContext,key);
		}
		cacheData = cacheService.getSimpleRecord(innerKey);

		if (taichiContext.isDebugMode()){
			taichiContext.debugInfo(USER_HISTORY_CACHE_KEY + "(" + innerKey + ")", cacheData);
		}

		return cacheData;
	}


	/**
	 * 获取算子缓存的历史行为数据
	 */
	public static List<String> getHistoryItemId(TaichiContext context) {
		// An absent entry gives a new empty list. A list stored by putHistoryItemId is
		// unmodifiable, so callers must not change the result.
		List<String> optional = (List<String>) context.getOperatorParamOptional(USER_HISTORY_CACHE_KEY);
		if (optional == null) {
			return new ArrayList<>(0);
		}
		return optional;
	}

	/**
	 * 将缓存行为数据设置到context中 给其他算子复用
	 */
	public static void putHistoryItemId(TaichiContext context, List<String> cacheData) {
		// unmodifiableList is a view, so later changes to the caller's original list still show
		// through; a null list throws NullPointerException.
		context.putOperatorParam(USER_HISTORY_CACHE_KEY, Collections.unmodifiableList(cacheData));
	}

	public static boolean addSimpleContextLevelRecord(TaichiContext context, String key, List<String> records) {
		return addSimpleContextLevelRecord(context, key, records, 1000, 1800);
	}

	/**
	 *
	 * @param context
	 * @param key
	 * @param records
	 * @param capacity records的数量
	 * @param expires 缓存过期时间
	 * @return
	 */
	public static boolean addSimpleContextLevelRecord(TaichiContext context, String key, List<String> records, int capacity, int expires) {
		String innerKey = contextLevelKey(context, key);
		return cacheService.addSimpleRecord(innerKey, records, capacity, expires);
	}

	public static List<String> getSimpleContextLevelRecord(TaichiContext context, String key) {
		String innerKey = contextLevelKey(context, key);
		return cacheService.getSimpleRecord(innerKey);
	}

	public static boolean addSimpleSceneLevelRecord(TaichiContext context, String key, List<String> records) {
		return addSimpleSceneLevelRecord(context, key, records, 1000, 1800);
	}

	/**
	 *
	 * @param context
	 * @param key
	 * @param records
	 * @param capacity records的数量
	 * @param expires 缓存过期时间
	 * @return
	 */
	public static boolean addSimpleSceneLevelRecord(TaichiContext context, String key, List<String> records, int capacity, int expires) {
		String innerKey = sceneLevelKey(context, key);
		return cacheService.addSimpleRecord(innerKey, records, capacity, expires);
	}

	public static List<String> getSimpleSceneLevelRecord(TaichiContext context, String key) {
		String innerKey = sceneLevelKey(context, key);
		return cacheService.getSimpleRecord(innerKey);
	}



	public static boolean addSimpleUserLevelRecord(TaichiContext context, String key, List<String> records) {
		return addSimpleUserLevelRecord(context, key, records, 3000, 3600);
	}

	/**
	 *
	 * @param context
	 * @param key
	 * @param records
	 * @param capacity records的数量
	 * @param expires 缓存过期时间
	 * @return
	 */
	public static boolean addSimpleUserLevelRecord(TaichiContext context, String key, List<String> records, int capacity, int expires) {
		String innerKey = userLevelKey(context, key);
		return cacheService.addSimpleRecord(innerKey, records, capacity, expires);
	}

	public static List<String> getSimpleUserLevelRecord(TaichiContext context, String key) {
		String innerKey = userLevelKey(context, key);
		return cacheService.getSimpleRecord(innerKey);
	}


	/**
	 * The session id is not checked, so a null session ends the key with "_null". Example: "u1",
	 * "home", "seen", "s9" gives "u1_home_seen_s9".
	 */
	private static String contextLevelKey(TaichiContext context,  String key){
		String uid_did = context.getTaichiParam().uidOrDid();
		String scene = context.getTaichiParam().getCode();
		String sessionId = context.getTaichiParam().getSessionClientId();
		if (StringUtils.isEmpty(uid_did)){
			throw new RuntimeException("缺失必须的缓存参数！uid or did为空！");
		}
		if (StringUtils.isEmpty(scene)){
			throw new RuntimeException("缺失必须的缓存参数! code为空！");
		}
		if (StringUtils.isEmpty(key)){
			throw new RuntimeException("缺失必须的缓存参数! key为空！");
		}
		return uid_did + "_" + scene + "_" + key + "_" + sessionId;
	}


	private static String sceneLevelKey(TaichiContext context,  String key){
		String uid_did = context.getTaichiParam().uidOrDid();
		String scene = context.getTaichiParam().getCode();
		if (StringUtils.isEmpty(uid_did)){
			throw new RuntimeException("缺失必须的缓存参数！uid or did为空！");
		}
		if (StringUtils.isEmpty(scene)){
			throw new RuntimeException("缺失必须的缓存参数! code为空！");
		}
		if (StringUtils.isEmpty(key)){
			throw new RuntimeException("缺失必须的缓存参数! key为空！");
		}
		return uid_did + "_" + scene + "_" + key;
	}

	/**
	 * Only uid or did is checked; a null key gives "u1_null".
	 */
	private static String userLevelKey(TaichiContext context,String key){
		String uid_did = context.getTaichiParam().uidOrDid();
		if (StringUtils.isEmpty(uid_did)){
			throw new RuntimeException("缺失必须的缓存参数！uid or did为空！");
		}
		return uid_did + "_" + key;
	}



}
