/*
 * Public fields for one pending transaction row. TransRecordDao fills each field from one column
 * of the transRecord table.
 */
package com.lanrevan.data;

/**
 * 
 * 需要上传的交易记录
 *
 */
public class TransactionRecord {
	
	public  String transactionId;
	
	public  String desc;
	
	public  String productId;
	
	/**
	 * 渠道描述
	 */
	public  String promotionId;
	
	/**
	 * imsi
	 */
	public  String imsi;
	
	/**
	 * imei
	 */
	public  String imei;
	
	/**
	 * timestamp
	 */
	public  String timestamp;
	
	/**
	 * sdkVersion
	 */
	public  String sdkVersion;
	
	/**
	 * payType 
	 */
	public  String payType;
	
	/**
	 * uploadFlag 上传标记
	 */
	public  String uploadFlag;
	
	public int romVersion;

}
