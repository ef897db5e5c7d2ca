/*
 * Sends tracking data to a resolver server, and checks whether data exists there, after first
 * asking a portal for that resolver's address. Both public operations follow the same path. They
 * build the portal address from the configured base plus the full code and ask the portal for a
 * resolver URL with UseURL unset. If that throws, they repeat the lookup with UseURL set. They
 * then post to the resolver, and after a direct-mode failure they fetch a UseURL address and post
 * once more. setConfig must run before saveTracking, which otherwise throws; other failures are
 * reported in the returned Result.
 */
package com.landavan.tracking.bgentlib.impl;

import com.landavan.tracking.bgentlib.Bgent.Result;
import com.landavan.tracking.bgentlib.Bgent.SaveMode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class BgentService {
	
	/**
	 * Portal base URL as normalised by setConfig, always ending in /agent once set.
	 */
	private String save_url;
	/**
	 * Set only by setConfig; saveTracking refuses to run while it is false.
	 */
	private boolean isConfiged;

	// 添加溯源信息
	public Result saveTracking(String dataCode, String fullCode,
			String fieldName, SaveMode saveMode, String data) {
		// Checked before argument validation, so an unconfigured service throws even when
		// arguments are null.
		if (!isConfiged)
			throw new IllegalStateException("Please Agent.setConfig first!");
		Result result = new Result();

		// Null arguments are not thrown; each check returns a failed Result with a message, in the
		// order dataCode, fullCode, saveMode, data.
		if (dataCode == null) {
			result.Success = false;
			result.Message = "IllegalArgumentException:the dataCode cannot be null!";
			return result;
		}

		// 字段名允许为null
		if (fieldName == null)
			fieldName = "";
		else
			try {
				// A null fieldName becomes an empty string; a non-null one is URL-encoded as
				// UTF-8, a charset every Java platform supports, so the catch leaves the name
				// unencoded only in theory.
				fieldName = URLEncoder.encode(fieldName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		if (fullCode == null) {
			result.Success = false;
			result.Message = "IllegalArgumentException:the fullCode cannot be null!";
			return result;
		}
		if (saveMode == null) {
			result.Success = false;
			result.Message = "IllegalArgumentException:the saveMode cannot be null!";
			return result;
		}
		if (data == null) {
			result.Success = false;
			result.Message = "IllegalArgumentException:the data cannot be null!";
			return result;
		}

		// Runs only after all null checks pass; for example a space becomes + and each Chinese
		// character its percent-escaped UTF-8 bytes.
		try {
			// 对data进行utf-8的URL编码
			data = URLEncoder.encode(data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			// With save_url ending /agent and fullCode 1111.2222.A123.9999/10001, the portal
			// address is .../agent/1111.2222.A123.9999/10001.
			String portalAddr = this.save_url + "/" + fullCode;
			String resolverAddr = "";

			// 首先不使用代理模式获取解析服务地址
			boolean useURL = false;
			try {
				// 获取解析服务地址
				resolverAddr = this.getResolverAddr(portalAddr, dataCode,
						useURL, "update");
			} catch (Exception ex) {
				// 如果获取不到解析服务地址
				useURL = true;
				try {
					// 则尝试使用代理模式
					resolverAddr = this.getResolverAddr(portalAddr, dataCode,
							useURL, "update");
				} catch (Exception ex1) {
					// Both lookups failed, so resolverAddr stays empty, the save below is skipped,
					// and this message is what the caller receives.
					result.Success = false;
					result.Message = "从Portal获取解析服务器地址出错：\r\n1，"
							+ ex.getMessage() + "\r\n2，" + ex1.getMessage();
				}
			}

			// 如果解析服务地址有效
			if (resolverAddr != null && resolverAddr.trim().length() > 0) {
				// 如果当前没有使用url
				if (!useURL) {
					// 如果不使用url保存数据失败
					try {
						// A thrown error here triggers one retry through a UseURL address; a
						// resolver reply with success false comes back as a Result without an
						// exception, so it is returned without retry.
						result = this.saveDataToResolverURL(resolverAddr,
								dataCode, fullCode, fieldName, saveMode, data);
					} catch (Exception ex) {
						// 则重试使用代理地址
						useURL = true;
						// If this second lookup throws, control jumps to the outer catch, which
						// records the failure message.
						resolverAddr = this.getResolverAddr(portalAddr,
								dataCode, useURL, "update");
						try {
							result = this.saveDataToResolverURL(resolverAddr,
									dataCode, fullCode, fieldName, saveMode,
									data);
						} catch (Exception ex1) {
							result.Success = false;
							result.Message = "保存数据到解析服务器出错：" + ex1.getMessage();
						}
					}
				} else {
					// 如果从一开始就使用url模式
					try {
						result = this.saveDataToResolverURL(resolverAddr,
								dataCode, fullCode, fieldName, saveMode, data);
					} catch (Exception ex) {
						result.Success = false;
						result.Message = "保存数据到解析服务器出错：" + ex.getMessage();
					}
				}
			}

		} catch (Exception ex) {
			result.Success = false;
			result.Message = "保存追踪数据失败：" + ex.getMessage();
		}
		return result;
	}

	/**
	 * Posts the credentials and the operation type (update or query) to the portal and returns the
	 * resolver URL from the data field of the JSON reply; a missing or false success, a blank URL
	 * or an unparsable reply becomes an exception.
	 */
	private String getResolverAddr(String url, String dataCode,
			boolean useURL, String oper) throws Exception {
		
		String publicCode = "";
		
		// 对Portal服务器操作类型：update/query
		Map<String, String> parsPortal = new HashMap<String,String>();
		parsPortal.put("PublicCode", publicCode);
		parsPortal.put("AuthenticationCode", dataCode);
		// UseURL is sent only when true; in direct mode the key is absent rather than false.
		if (useURL)
			parsPortal.put("UseURL", "true");
		parsPortal.put("Oper", oper);

		// The helper reports a failed request as null and can return an Exception object instead
		// of throwing it; both cases are turned into thrown exceptions here.
		Object response = HttpURLConnectionUtil.doPost(url,parsPortal);
		//处理返回数据
		if(response==null)
			throw new Exception("获取解析服务器入口失败：服务器异常，返回码非200");
		else if(response instanceof Exception)
			throw(Exception)response;
		else{
			//得到返回数据
			try{
				JSONObject jsObj=JSONObject.fromObject(response);
				if(!jsObj.containsKey("success"))
					throw new Exception("获取解析服务器入口失败：返回数据无success信息："+response);
				boolean isSuccess=jsObj.getBoolean("success");
				if(!isSuccess)
					throw new Exception("获取解析服务器入口失败：Portal服务器返回错误信息："+jsObj.getString("message"));
				//获取到解析服务器Url
				String resolverUrl=jsObj.getString("data");
				if(resolverUrl==null||resolverUrl.trim().length()<1){
					throw new Exception("获取解析服务器入口失败：获取到的解析服务器URL为空");
				}else
					return resolverUrl;
			}catch(JSONException e){
				throw new Exception("获取解析服务器入口失败：返回数据json异常："+response);
			}
		}		
	}

	/**
	 * The Result carries the resolver's success flag and, on failure, its message, while Data
	 * stays null; exceptions come only from failed requests or malformed replies.
	 */
	private Result saveDataToResolverURL(String resolverUrl, String dataCode,
			String fullCode, String fieldName, SaveMode saveMode, String data)
			throws Exception {
		
		String publicCode="";
		
		Result result=new Result();
		Map<String, String> parsResolver = new HashMap<String,String>();
		parsResolver.put("PublicCode", publicCode);
		parsResolver.put("AuthenticationCode", dataCode);
		parsResolver.put("FullCode", fullCode);
		parsResolver.put("FieldName", fieldName);
		// SINGLE is sent as 1 and LIST as 2.
		parsResolver.put("SaveMode", saveMode == SaveMode.SINGLE ? "1" : "2");
		parsResolver.put("Data", data);
		
		Object response= HttpURLConnectionUtil.doPost(resolverUrl,parsResolver);
		if(response==null)
			throw new Exception(resolverUrl+"服务器异常：返回码非200");
		else if(response instanceof Exception)
			throw(Exception)response;
		else{
			try{
				JSONObject jsObj=JSONObject.fromObject(response);
				if(!jsObj.containsKey("success"))
					throw new Exception("保存追溯数据失败：返回数据异常："+response);
				result.Success=jsObj.getBoolean("success");
				if(!result.Success)
					result.Message = jsObj.getString("message");
				return result;
			}catch(JSONException e){
				throw new Exception("保存追溯数据失败：返回数据json异常："+response);
			}
		}		
	}

	// 查询追踪信息是否存在
	public Result queryExists(String url, String dataCode) {
		
		// Success stays false unless queryData returns; Data then holds the Boolean existence
		// flag.
		Result rlt = new Result();
		rlt.Success = false;

		try {
            // 从url从获取fullCode，并创建portal和返回数据解析服务地址
            String[] codes = url.split("/");
            String fullCode= codes[codes.length - 2] + "/" + codes[codes.length - 1];

			String portalAddr = this.save_url + "/" + fullCode;
			String resolverAddr = "";

			// 首先不使用代理模式获取解析服务地址
			boolean useURL = false;
			try {
				// 获取解析服务地址
				resolverAddr = this.getResolverAddr(portalAddr, dataCode,
						useURL, "query");
			} catch (Exception ex) {
				// 如果获取不到解析服务地址
				useURL = true;
				try {
					// 则尝试使用代理模式
					resolverAddr = this.getResolverAddr(portalAddr, dataCode,
							useURL, "query");
				} catch (Exception ex1) {
					// Unlike saveTracking, only the second lookup's message is kept, and the
					// method returns at once.
					rlt.Message = ex1.getMessage();
					return rlt;
				}
			}
			// 如果解析服务地址有效
			if (resolverAddr != null && resolverAddr.trim().length() > 0) {
				// 如果当前没有使用url
				if (!useURL) {
					// 如果不使用url检查数据失败
					try {
						// Any exception here, including a resolver reply with success false, leads
						// to one retry through a UseURL address.
						rlt.Data = this.queryData(resolverAddr, dataCode,
								fullCode);
						rlt.Success = true;
					} catch (Exception ex) {
						// 则重试使用代理地址
						useURL = true;
						resolverAddr = this.getResolverAddr(portalAddr,
								dataCode, useURL, "query");
						try {
							rlt.Data = this.queryData(resolverAddr, dataCode,
									fullCode);
							rlt.Success = true;
						} catch (Exception ex1) {
							rlt.Message = ex1.getMessage();
						}
					}
				} else {
					// 如果从一开始就使用url模式
					try {
						rlt.Data = this.queryData(resolverAddr, dataCode,
								fullCode);
						rlt.Success = true;
					} catch (Exception ex) {
						rlt.Message = ex.getMessage();
					}
				}
			}
		} catch (Exception ex) {
			// Catches url parsing errors and a failed retry lookup, keeping only the exception
			// message.
			rlt.Message = ex.getMessage();
		}
		return rlt;
	}

	/**
	 * Returns the resolver's data flag; a missing or false success, or a missing data key, throws
	 * instead of returning false.
	 */
	private boolean queryData(String resolverAddr, String dataCode,
			String fullCode) throws Exception {

		String publicCode = "";
		Map<String, String> parsResolver = new HashMap<String,String>();
		parsResolver.put("PublicCode", publicCode);
		parsResolver.put("AuthenticationCode", dataCode);
		parsResolver.put("FullCode", fullCode);

		Object response= HttpURLConnectionUtil.doPost(resolverAddr,parsResolver);
		if(response==null)
			throw new Exception("检查数据是否存在失败，返回异常：返回码非200");
		else if(response instanceof Exception)
			throw(Exception)response;
		else{
			try{
				JSONObject jsObj=JSONObject.fromObject(response);
				if(!jsObj.containsKey("success"))
					throw new Exception("检查数据是否存在失败：返回数据无success信息："+response);
				boolean isSuccess=jsObj.getBoolean("success");
				if(!isSuccess)
					throw new Exception("检查数据是否存在失败：Resolver服务器返回错误信息："+jsObj.getString("message"));
				if(!jsObj.containsKey("data"))
					throw new Exception("检查数据是否存在失败：得到的数据为空");
				return jsObj.getBoolean("data");
			}catch(JSONException e){
				throw new Exception("获取解析服务器入口失败：返回数据json异常："+response);
			}
		}		
	}

	// 初始化，设置Portal服务地址
	public void setConfig(String save_url) {
		// Validation happens before any field changes, so a rejected URL leaves an earlier
		// configuration in place.
		if (!ValidationUtil.isURL(save_url))
			throw new IllegalArgumentException("the save_url cannot be null!");
		save_url = save_url.toLowerCase();
		if (!save_url.endsWith("/agent")) {
			if (save_url.endsWith("/agent/"))
				save_url = save_url.substring(0, save_url.length() - 1);
			else if (save_url.endsWith("/"))
				save_url += "agent";
			else
				save_url += "/agent";
		}
		this.save_url = save_url;
		this.isConfiged = true;

	}
}
