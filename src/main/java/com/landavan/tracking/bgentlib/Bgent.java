package com.landavan.tracking.bgentlib;

import com.landavan.tracking.bgentlib.impl.BgentService;

public class Bgent {
	
	/**
	 * One shared service for every caller, so setConfig changes the portal address used by all
	 * later calls.
	 */
	private static BgentService mBgent = new BgentService();

	//保存模式－单体、列表
	public enum SaveMode {SINGLE, LIST}

	/**
	 * Bgent服务调用结果类
	 * 
	 */
	public static class Result {
		public boolean Success;
		public String Message;

		/**
		 * Stays null after saveTracking; queryExists sets it to the Boolean the resolver returned.
		 */
		public Object Data=null;
		
		public String toString(){
			return new StringBuilder("Success:").append(Success).append(";Message:").append(Message).append(";Data:").append(Data).toString();
		}
	}

	/**
	 * 保存溯源数据
	 * 
	 * @param dataCode			数据授权码
	 * @param fullCode			全码，示例:1111.2222.A123.9999/10001
	 * @param fieldName			字段名（可空）
	 * @param saveMode 保存溯源数据的模式
	 * @param data				溯源数据，json格式,,示例:{"环节":"物流","企业名称":"顺丰物流","时间":"2015/11/31","Lon":120.23232,"Lat":39.38339}
	 * @return 是否保存成功，Data值为null
	 */
	public static Result saveTracking(String dataCode, String fullCode,
			String fieldName, SaveMode saveMode, String data) {
		
		return mBgent.saveTracking(dataCode, fullCode, fieldName, saveMode, data);
	}
	
	/**
	 * 查询溯源数据是否存在
	 * 
	 * @param url				数据地址，最后两段为全码，示例:http://host/1111.2222.A123.9999/10001
	 * @param dataCode			数据授权码
	 * @return 是否存在，Data值为boolean
	 */
	public static Result queryExists(String url, String dataCode) {
		return mBgent.queryExists(url, dataCode);
	}

	/**
	 * Must run before saveTracking, which otherwise throws IllegalStateException; the address is
	 * lowercased and normalized to end in "/agent".
	 */
	public static void setConfig(String save_url) {
		mBgent.setConfig(save_url);
	}


}
