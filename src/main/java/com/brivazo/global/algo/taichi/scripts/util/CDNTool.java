/*
 * Rewrites image addresses onto a fixed CDN host. formatUri turns a full http(s) URL into its
 * path, dropping the host and query, or keeps a relative path, and adds a leading slash. formatCdn
 * then prefixes the chosen scheme and host.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 *
 *  ==== 这里整理了一个cdn相关工具类 ===
 */
public class CDNTool {

	/**
	 * For an empty cdnUrl, formatUri returns null and StringBuilder appends the text "null". A
	 * null useHttps throws NullPointerException when unboxed.
	 */
	public static String formatCdn(String cdnUrl, Boolean useHttps){
		StringBuilder url = new StringBuilder();
		String srcFile = formatUri(cdnUrl);
		if (useHttps){
			url.append("https://");
		}else{
			url.append("http://");
		}
		url.append("image-cdn.example");
		url.append(srcFile);
		return url.toString();
	}

	/**
	 *  提取srcFile
	 * @param uri
	 * @return
	 */
	public static String formatUri(String uri){
		if (StringUtils.isEmpty(uri)){
			return null;
		}
		String stdFormat = uri;
		if (isHttpUrl(uri)){
			stdFormat = url2Path(uri);
		}
		if (StringUtils.isNotEmpty(stdFormat) && ! stdFormat.startsWith("/")){
			stdFormat = "/" + stdFormat;
		}
		return stdFormat;
	}

	public static Boolean isHttpUrl(String uri){
		if (	uri.startsWith("http://")
				||uri.startsWith("https://")
		){
			return true;
		}else{
			return false;
		}
	}

	public static String url2Path(String url){
		try{
			return new URL(url).getPath();
		}catch (MalformedURLException e){
			return "";
		}
	}


}
