/*
 * Keeps pending payment transactions in a local SQLite table through TransRecordHelper. saveRecord
 * inserts a row with uploadflag "1", getPendingRecords reads every row with that flag into
 * TransactionRecord objects, and deleteRecord removes rows by transaction id. The constructor
 * opens a writable database once, and each of the three methods closes it before returning, so an
 * instance serves one call and the next operation needs a new TransRecordDao.
 */
package com.lanrevan.core.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrevan.b.c.LanreVanLog;
import com.lanrevan.b.d.DeviceUtil;
import com.lanrevan.data.TransactionRecord;
import com.lanrevan.pay.Client;

import java.util.ArrayList;
import java.util.List;

public class TransRecordDao {
	
	private SQLiteDatabase db;
	private static String tableName = "transRecord";
	private TransRecordHelper dbHelper;
	private Context context;
	
	public TransRecordDao(Context context){
		dbHelper = new TransRecordHelper(context);
		db = dbHelper.getWritableDatabase();
		this.context = context;
	}
	
	public List getPendingRecords(){
		List<TransactionRecord> records = new ArrayList<TransactionRecord>();
		// Only rows still marked "1" are returned. No filter on time or type is applied.
		Cursor cursor = db.query(tableName, null,  "uploadflag=?" ,new String[]{"1"}, null, null, null);
		while(cursor.moveToNext()){
			TransactionRecord record = new TransactionRecord();
			record.transactionId = cursor.getString(cursor.getColumnIndex("transactionId"));
			record.desc = cursor.getString(cursor.getColumnIndex("desc"));
			record.productId = cursor.getString(cursor.getColumnIndex("productId"));
			// The column name "promotinId" must match the spelling that saveRecord writes.
			record.promotionId = cursor.getString(cursor.getColumnIndex("promotinId"));
			record.imsi = cursor.getString(cursor.getColumnIndex("imsi"));
			record.imei = cursor.getString(cursor.getColumnIndex("imei"));
			record.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
			record.sdkVersion = cursor.getString(cursor.getColumnIndex("sdkVersion"));
			record.payType = cursor.getString(cursor.getColumnIndex("payType"));
			record.uploadFlag = cursor.getString(cursor.getColumnIndex("uploadflag"));
			record.romVersion = cursor.getInt(cursor.getColumnIndex("romVersion"));
			records.add(record);
			
		}
		cursor.close();
		db.close();
		
		// Returns null, not an empty list, when nothing is pending, so callers must check for
		// null.
		return records.size() > 0 ? records : null;
	}
	
	public boolean deleteRecord(String transactionId){
		int ret = db.delete(tableName, "transactionId=?",new String[]{ transactionId });
		db.close();
		// True when at least one row matched and was deleted.
		return ret != 0;
	}
	
	public boolean saveRecord(String transId,String desc ,String imsi,
					String time,int payType
					){
		ContentValues cv = new ContentValues();
		cv.put("transactionId", transId);
		cv.put("desc", desc);
		// Product and promotion ids come from Client, and imei and romVersion come from
		// DeviceUtil, all read at the moment of saving.
		cv.put("productId", Client.getProductId());
		cv.put("promotinId",Client.getPromotionId());
		cv.put("imsi", imsi);
		cv.put("imei", DeviceUtil.getImei(context));
		cv.put("timestamp", time);
		cv.put("sdkVersion", 100038000);
		cv.put("romVersion", DeviceUtil.getRomVersion());
		cv.put("payType", payType);
		cv.put("uploadflag", "1");
		
		boolean saveFlag = true;
		// SQLiteDatabase.insert returns -1 on failure, and in that case nothing is logged.
		if(db.insert(tableName, null, cv) == -1){
			 saveFlag = false;
		}else {
			LanreVanLog.log("create a trans");
		}
		db.close();
		
		return saveFlag;
	}
}
