/*
 * Runs the two public calls by hand: it configures the portal from the first argument or a
 * built-in default, saves one LIST-mode tracking record, then queries existence and prints each
 * Result.
 */
package com.landavan.tracking.bgentlib;

public class Test {
	
	
	public static void main(String[] args){
		System.out.println("测试 Bgent");
		String url=args.length>0?args[0]:"https://192.168.0.108:36753/agent";
		Bgent.setConfig(url);
		Bgent.Result result=Bgent.saveTracking("11111", "1111.2222.A123.9999/10001", "足迹",Bgent.SaveMode.LIST,"{\"环节\":\"物流\",\"企业名称\":\"顺丰物流\",\"时间\":\"2015/11/31\",\"Lon\":120.23232,\"Lat\":39.38339}");
		System.out.println("OK Bgent:"+result.Message);
		
		System.out.println("测试 Bgent Query");
		url=args.length>0?args[0]:"https://192.168.0.108:36753/agent";
		Bgent.setConfig(url);
		// queryExists takes the full code from the last two path segments of this URL, not from a
		// separate argument.
		Bgent.Result rlt2=Bgent.queryExists("http://192.168.0.108:36751/1111.2222.A123.9999/10001", "11111");
		System.out.println("OK Bgent Query:"+rlt2.Message+rlt2.Success+","+rlt2.Data);
		
		
	}

}
