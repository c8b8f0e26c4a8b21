/*
 * Reads reminder records from XML into Remarks objects and stores, queries, updates and deletes
 * them in the SQLite table remark_info. XML comes either from a URI through a DOM parser or from a
 * local file through a pull parser. Each database method creates its own DbOpenHelper and writable
 * database, waits in a 10 ms sleep loop while the database reports a lock, does its work, and
 * closes helper and database before returning. synHttpToLocalDb joins the parts: it parses a local
 * file, clears the table when that file is non-empty and parsed, and inserts each record whose
 * content is not already stored. remarkRefreshAll and dateIfUpdate use the shared formatter to
 * compare calendar days, and dateIfUpdate keeps the last seen day in table today_date.
 */
package zalmeto.com.server;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import cn.alvifen.tool.db.DbConnect;
import cn.alvifen.tool.db.DbOpenHelper;

import com.torvarel.zalmeto.tool.StringManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

import zalmeto.remark.domain.Remarks;

public class DataInfo extends DbConnect {
	/**
	 * Kept as a field so the finally block of getRemarksIo can close it; it holds the last stream
	 * opened, across calls.
	 */
	private InputStream inStream;
	/**
	 * Splitting this format's output at its single space gives a date part and a time part, which
	 * the day comparisons below rely on.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public DataInfo(Context context){
		
		super(context);
	}
	
	//dom
	public List<Remarks> getRemarks(String urlStr) {
		// Stays null when parsing throws, because the exception is only printed, so callers must
		// handle null rather than an empty list.
		List<Remarks> remarksList=null;
		try {
			remarksList= parseXML(urlStr);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return remarksList;
	}
	public List<Remarks> getRemarksIo(String urlStr) {
		List<Remarks> remarksList=null;
		// Creates the 3gpfile directory under external storage if it is missing; a failure there
		// is ignored and does not stop parsing of urlStr.
		String mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(mFileName + "/3gpfile/"); // 路径目录
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (Exception e) {
			}
		}
		try {
			// file now points at the parsed file, so the finally block checks that file's
			// existence and not the directory's.
			file = new File(urlStr);
			// A missing file leaves remarksList null, which synHttpToLocalDb treats as nothing to
			// sync.
			if (file.exists()){

			inStream = new FileInputStream(file);
			remarksList= parseXML(inStream);
			}
			
			
		}

		catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(file.exists() && this.inStream != null){
					this.inStream.close();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return remarksList;
	}
	/**
	 * Uses available() on a fresh stream as the size; any failure, such as a missing file, gives
	 * 0.
	 */
	public int getFileSize(String str){
		File dF = new File(str);
		int size=0;
		try {
			FileInputStream dFF= new FileInputStream(dF);
		 size= dFF.available();
		 dFF.close();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
		
	}

	/**
	 * Each id start tag begins a new Remarks, the other known tags fill it, and the closing info
	 * tag appends it and resets it. Example: <info><id>3</id><content>a</content></info> yields
	 * one Remarks with id 3 and content "a". Numeric fields go through Integer.parseInt, so
	 * non-numeric text throws NumberFormatException up to the caller.
	 */
	private static List<Remarks> parseXML(InputStream inStream) throws Exception {
		List<Remarks> remarksList = new ArrayList<Remarks>();
		Remarks remarks = null;
		// 获得Pull解析器对象
		XmlPullParser parser = Xml.newPullParser();
		// 指定解析的文件和编码格式
		parser.setInput(inStream, "UTF-8");

		int eventType = parser.getEventType(); // 获得事件类型

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if ("id".equals(parser.getName())) {
					remarks = new Remarks();
					// nextText returns the element's text and leaves the parser on its end tag, so
					// the loop's next() moves past that element.
					String idText=parser.nextText();
					
					remarks.setId(Integer.parseInt(idText));
				} else if ("content".equals(parser.getName())) {
				
					remarks.setContent( parser.nextText());
				} else if ("media".equals(parser.getName())) {
					remarks.setMedia(parser.nextText());
				} else if ("repeat".equals(parser.getName())) {
					remarks.setRepeat( parser.nextText());
				}else if ("totime".equals(parser.getName())) {
					remarks.setToTime(Integer.parseInt(parser.nextText()));
				}else if ("repeatNum".equals(parser.getName())) {
					remarks.setRepeatNum(Integer.parseInt(parser.nextText()));
				}else if ("ifDel".equals(parser.getName())) {
					remarks.setIfDel(Integer.parseInt(parser.nextText()));
				}
				break;

			case XmlPullParser.END_TAG:
				if ("info".equals(parser.getName())) {
					// Records are added only at the info end tag, so field values read after the
					// last closing info tag are not returned.
					remarksList.add(remarks);
					remarks = null;
				}
				break;

			default:
				break;
			}
			eventType = parser.next(); // 获得下一个事件类型
		}
		return remarksList;
	}
	public Boolean addRemarkToXml(Remarks remark){
		
		return false;
	}
	
	/**
	 * Walks three levels: the document's children (the root element), their children (record
	 * elements), and each record's children (fields). A content node starts a new Remarks and
	 * media, repeat and totime fill it; id, repeatNum and ifDel are not read here, unlike the pull
	 * parser version.
	 */
	private static List<Remarks> parseXML(String remarks_url) throws Exception {
		List<Remarks> remarksList = new ArrayList<Remarks>();
		Remarks remark = null;
		try {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// 创建xml文档创建类实例
			javax.xml.parsers.DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			// 从指定的URI创建文档
			org.w3c.dom.Document document = documentBuilder.parse(remarks_url);

			// 获得根节点下的子节点
			NodeList remarkLists = document.getChildNodes();

			for (int i = 0; i < remarkLists.getLength(); i++) {
				Node RemarkInfo = remarkLists.item(i);
				NodeList Infos = RemarkInfo.getChildNodes();

				for (int j = 0; j < Infos.getLength(); j++) {
					Node info = Infos.item(j);

					// 获得info下的所有子节点
					NodeList infos = info.getChildNodes();

					for (int h = 0; h < infos.getLength(); h++) {
						Node urls = infos.item(h);
						
						// 按节点的名字解析
						if (urls.getNodeName().equals("content")) {
							remark = new Remarks();
							remark.setContent( urls.getTextContent());

						} else if (urls.getNodeName().equals("media")) {
							remark.setMedia(urls.getTextContent());
						} else if (urls.getNodeName().equals("repeat")) {
							remark.setRepeat(urls.getTextContent());
						}else if (urls.getNodeName().equals("totime")) {
							remark.setToTime(Integer.parseInt(urls.getTextContent()));
						}
					}
					// Whitespace text nodes between records have no content child, so remark stays
					// null and no entry is added for them.
					if(remark!=null){
					remarksList.add(remark);}
					remark=null;
				}
			}

		} catch (FileNotFoundException e) {
			// Each listed exception is printed and rethrown, so getRemarks catches it and returns
			// null.
			System.out.println(e.getMessage());
			throw e;
		} catch (ParserConfigurationException e) {
			System.out.println(e.getMessage());
			throw e;
		} catch (SAXException e) {
			System.out.println(e.getMessage());
			throw e;
		} catch (IOException e) {
			System.out.println(e.getMessage());
			throw e;
		}

		return remarksList;
	}

	/**
	 * Inserts one row with bound parameters; the remark's id goes into httpid, and the table's own
	 * id column is not supplied. Returns true whenever it returns, since an execSQL error throws
	 * instead.
	 */
	public Boolean addRemarkToDb(Remarks remark){
		boolean flag = true;
		DbOpenHelper dbHelper = new DbOpenHelper(this.context);
		SQLiteDatabase datebase = dbHelper.getWritableDatabase();
		
		//等待数据库资源空闲
		while (datebase.isDbLockedByOtherThreads() || datebase.isDbLockedByCurrentThread()) {
			Log.w("ZHAO", "insert === db is locked by other or current threads!");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		//插入数据库
			String sql ="INSERT INTO `remark_info` (`content` ,`toTime` ,`ctime` ,`repeat` ,`repeatNum` ,`media` ,`ifOpen` ,`ifDel` ,`httpid`) VALUES (?,?,?,?,?,?,?,?,?)";
			datebase.execSQL(sql, new Object[] { remark.getContent(), remark.getToTime(), remark.getCtime(),
			remark.getRepeat(), remark.getRepeatNum(), remark.getMedia(), remark.getIfOpen(), remark.getIfDel(),remark.getId()});
		dbHelper.close();
		datebase.close();
		
		return flag;
	}

	/**
	 * where is pasted into the SQL before the order clause, so it must be empty or a full clause
	 * starting with where, such as "where repeat='每天'" from remarkRefreshAll. Rows come back
	 * sorted by toTime ascending, and on any error the rows read so far are returned.
	 */
	public List<Remarks> getRemarksListToDb(String where){
		DbOpenHelper dbHelper = new DbOpenHelper(this.context);
		
		SQLiteDatabase datebase = dbHelper.getWritableDatabase();
		
		//等待数据库资源空闲
		while (datebase.isDbLockedByOtherThreads() || datebase.isDbLockedByCurrentThread()) {
			Log.w("ZHAO", "insert === db is locked by other or current threads!");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
			synchronized (dbHelper) {
				List<Remarks> remarksList = new ArrayList<Remarks>();
				Cursor cursor = null;
				// Reopens through the helper in case the database was closed.
				if (!datebase.isOpen()) {
					datebase = dbHelper.getWritableDatabase();
				}
				try {
					if (datebase.isOpen()) {
					String	sql ="SELECT * from remark_info "+where+" order by toTime asc";
						cursor = datebase.rawQuery(sql, null);
					
						while (cursor.moveToNext()) {
							Remarks remark = new Remarks();
							// Columns are found by name, so the table's column order does not
							// matter.
							remark.setId(cursor.getInt(cursor.getColumnIndex("id")));
							remark.setContent(cursor.getString(cursor.getColumnIndex("content")));
							remark.setToTime(cursor.getInt(cursor.getColumnIndex("toTime")));
							remark.setCtime(cursor.getLong(cursor.getColumnIndex("ctime")));
							remark.setRepeat(cursor.getString(cursor.getColumnIndex("repeat")));
							remark.setRepeatNum(cursor.getInt(cursor.getColumnIndex("repeatNum")));
							remark.setMedia(cursor.getString(cursor.getColumnIndex("media")));
							remark.setIfOpen(cursor.getInt(cursor.getColumnIndex("ifOpen")));
							remark.setIfDel(cursor.getInt(cursor.getColumnIndex("ifDel")));
							remark.setHttpId(cursor.getInt(cursor.getColumnIndex("httpid")));
							remarksList.add(remark);
						}
					
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dbHelper.close();
					datebase.close();
					if (cursor != null) {
						cursor.close();
					}
				}

				return remarksList;

			}
		}
	/**
	 * url is used as a local file path, passed to both getRemarksIo and getFileSize.
	 */
	public void synHttpToLocalDb(String url){
		DbOpenHelper dbHelper = new DbOpenHelper(this.context);
		SQLiteDatabase datebase = dbHelper.getWritableDatabase();
		//等待数据库资源空闲
		while (datebase.isDbLockedByOtherThreads() || datebase.isDbLockedByCurrentThread()) {
			Log.w("ZHAO", "insert === db is locked by other or current threads!");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (dbHelper) {
			
			if (!datebase.isOpen()) {
				datebase = dbHelper.getWritableDatabase();
			}
			try {
				List<Remarks> remarksList=getRemarksIo(url);
				// 文件能解析时才清空本地数据
				if(getFileSize(url)>0 && remarksList != null){
					datebase.execSQL("delete from remark_info");
				}
				 
				if(remarksList!=null){
				for(Remarks r:remarksList){
					// Records whose content is already stored are skipped, so after clearing, a
					// repeat within the same file is dropped: two records with content "a" insert
					// only the first.
					if(!ifExist(r.getContent())){
						// addRemarkToDb opens and closes its own helper and database for each
						// record.
						addRemarkToDb(r);
					}
				}}
				
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHelper.close();
				datebase.close();
			}

		
		}
	}
	/**
	 * Returns true when at least one row has exactly this content, since moveToLast succeeds only
	 * on a non-empty cursor; both paths close cursor, helper and database.
	 */
	public  Boolean ifExist(String con){
		DbOpenHelper dbHelper = new DbOpenHelper(this.context);
		SQLiteDatabase datebase = dbHelper.getWritableDatabase();
		//等待数据库资源空闲
		while (datebase.isDbLockedByOtherThreads() || datebase.isDbLockedByCurrentThread()) {
			Log.w("ZHAO", "insert === db is locked by other or current threads!");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
		String	sql ="SELECT * from remark_info where content=?";
		Cursor cursor=datebase.rawQuery(sql, new String[] { con });
		if(cursor.moveToLast()){
			cursor.close();
			dbHelper.close();
			datebase.close();
			return true;
		}else{
			cursor.close();
			dbHelper.close();
			datebase.close();
			return false;
		}
	}
	/**
	 * Marks the row with this table id as deleted and closed (ifDel 1, ifOpen 0) instead of
	 * removing it. Returns true even when no row matched or an error was printed.
	 */
	public Boolean updateIfOpenAndDel(int id){
		DbOpenHelper dbHelper = new DbOpenHelper(this.context);
		
		SQLiteDatabase datebase = dbHelper.getWritableDatabase();
		
		//等待数据库资源空闲
		while (datebase.isDbLockedByOtherThreads() || datebase.isDbLockedByCurrentThread()) {
			Log.w("ZHAO", "insert === db is locked by other or current threads!");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (dbHelper) {

		   
			try {
				if (datebase.isOpen() ) {
					
					String	sql ="update remark_info set ifDel =1 , ifOpen=0 where id="+id;
				datebase.execSQL(sql);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHelper.close();
				datebase.close();
			}
           
		
		}
	
		return true;
	}
	/**
	 * Removes the row with this table id; returns true whether or not a row matched.
	 */
	public Boolean trueDelRemark(int id) {
		DbOpenHelper dbHelper = new DbOpenHelper(this.context);
		SQLiteDatabase datebase = dbHelper.getWritableDatabase();
		//等待数据库资源空闲
		while (datebase.isDbLockedByOtherThreads() || datebase.isDbLockedByCurrentThread()) {
			Log.w("ZHAO", "insert === db is locked by other or current threads!");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (dbHelper) {

			if (!datebase.isOpen()) {
				datebase = dbHelper.getWritableDatabase();
			}
			try {
				datebase = dbHelper.getWritableDatabase();
				String	sql ="delete from remark_info where id="+id;
				datebase.execSQL(sql );
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHelper.close();
				datebase.close();
			}

		
		}
	
		return true;
	}
	/**
	 * For each row whose repeat is '每天', moves toTime to today at the same clock time when its
	 * stored day differs, then reopens it with ifDel 0 and ifOpen 1. Rows already dated today keep
	 * their toTime but are still reopened.
	 */
	public Boolean remarkRefreshAll() {
		DbOpenHelper dbHelper = new DbOpenHelper(this.context);
		SQLiteDatabase datebase = dbHelper.getWritableDatabase();
		//等待数据库资源空闲
		while (datebase.isDbLockedByOtherThreads() || datebase.isDbLockedByCurrentThread()) {
			Log.w("ZHAO", "insert === db is locked by other or current threads!");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (dbHelper) {
        
            if (!datebase.isOpen()) {
				datebase = dbHelper.getWritableDatabase();
			}
	        try {
				if (datebase.isOpen() ) {
					String	where ="where repeat='每天'";
					List<Remarks> remarksList=getRemarksListToDb(where);
					for(Remarks r:remarksList){
						// toTime is in seconds; multiplying by 1000L turns it into milliseconds as
						// a long, so large values do not overflow int.
						String datetimeold = sdf.format(new Date(r.getToTime() * 1000L));
						String oldDate=datetimeold.split(" ")[0];
						String oldTime=datetimeold.split(" ")[1]; 
					    String datetimecourent = sdf.format(new Date(new Date().getTime())); 
					    String courentDate =datetimecourent.split(" ")[0];
					    
					    // Example: a stored time that formats to an earlier day at 08:30:00
					    // becomes today's date plus " 08:30:00", converted back by strtimeToLong.
					    if(!oldDate.equals(courentDate)){
					    	String newDate=courentDate+ " " +oldTime;
					    	r.setToTime(new StringManager().strtimeToLong(newDate));
					    }
						String	sql ="update remark_info set ifDel =0 , ifOpen=1, toTime="+r.getToTime()+" where id="+r.getId();
						datebase.execSQL(sql);
					}
					
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHelper.close();
				datebase.close();
				
			}
        }
		return true;
	}
	/**
	 * Returns true only when today_date held a different day, which is then overwritten with
	 * today. With no row it inserts today and returns false; on the same day, a closed database or
	 * any error it also returns false.
	 */
	public Boolean dateIfUpdate() {
		Boolean flag=true;
		DbOpenHelper dbHelper = new DbOpenHelper(this.context);
		Cursor cursor=null;
		SQLiteDatabase datebase = dbHelper.getWritableDatabase();
		//等待数据库资源空闲
		while (datebase.isDbLockedByOtherThreads() || datebase.isDbLockedByCurrentThread()) {
			Log.w("ZHAO", "insert === db is locked by other or current threads!");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
	 try {
		if (datebase.isOpen() ) {
		 String	sql ="select dateStr from today_date limit 1";
		 cursor=datebase.rawQuery(sql, null);
		 String datetimecourent = sdf.format(new Date(new Date().getTime())); 
		 String courentDate =datetimecourent.split(" ")[0];
		 
		 if(cursor.moveToNext()){
			 
			 String date=cursor.getString(cursor.getColumnIndex("dateStr"));
			 if(!courentDate.equals(date)){
				 // A single update without where rewrites every row, keeping the table at the one
				 // row read above.
				 datebase.execSQL("update today_date set dateStr='"+courentDate+"'");
			 }else{
				 flag=false;
			 }
		 }else{
			 
			 String	sqlinsert="INSERT INTO `today_date` (dateStr) VALUES(?)";
			 datebase.execSQL(sqlinsert, new String[] { courentDate });
			 flag=false;
		 }
		
		}else{
			flag=false;
		}
	} catch (Exception e) {
		flag= false;
	}finally{
		if(cursor!=null){
	    cursor.close();
	    datebase.close();
		dbHelper.close();}
	}
		return flag;
	}

	/**
	 * datebase and dbHelper here are not locals, so these are inherited fields; the helper is
	 * closed only when the database field is set.
	 */
	public void closeDb(){
		if( datebase !=null){
			dbHelper.close();
		}
	}
	
	   //复制单个文件
		public void copyFile(InputStream in, String newPath) {
			try {
				int bytesum = 0;
				int byteread = 0;
				// Copies the stream to newPath in 1444-byte chunks, printing the running byte
				// total; a null stream does nothing, and both streams are closed after the last
				// chunk.
				if (in!= null) { // 输入流存在时
					
					
					FileOutputStream fs = new FileOutputStream(newPath);
					byte[] buffer = new byte[1444];
					
					// read returns -1 at end of stream, and byteread limits each write to the
					// bytes actually read.
					while ((byteread = in.read(buffer)) != -1) {
						bytesum += byteread; 
						System.out.println(bytesum);
						fs.write(buffer, 0, byteread);
					}
					fs.close();
					in.close();
				}
			} catch (Exception e) {
				System.out.println("复制单个文件操作出错");
				e.printStackTrace();
				
			}
			
		}

}
