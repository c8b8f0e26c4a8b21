/*
 * Fetches and checks HTTP resources for the app. getWebRemakInfo first calls createNoFolder, which
 * sets fileToPath to a 3gpfile folder on external storage. createFile then streams a GET reply
 * into remarkInfo.xml in that folder. serverRemarkDo reports only whether a URL answers 200,
 * retNumIfUpdate tests a reply for the exact text "1", and retUrlRes returns a reply as UTF-8
 * text. Connections and streams live in instance fields that every call overwrites, so concurrent
 * calls on one instance share them.
 */
package zhao.com.web;

import android.content.Context;
import android.os.Environment;
import android.os.StrictMode;

import com.torvarel.zalmeto.control.BaseControl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class CopyOfWebServer {

	
	private Context context=null;
	
	private BaseControl control=null;
	
	/**
	 * Connection and streams used by createFile and serverRemarkDo; they keep their values after a
	 * call returns.
	 */
	private HttpURLConnection urlcon;
	
	private InputStream fIn;
	
	private FileOutputStream fOut;
	
	/**
	 * Folder path with a trailing slash, set by createNoFolder and null until it has run, which is
	 * why getWebRemakInfo calls it first.
	 */
	private String fileToPath;

	
	/**
	 * Connection and buffers used by retNumIfUpdate and retUrlRes, kept apart from urlcon and its
	 * streams.
	 */
	private HttpURLConnection ucon;
	
	private InputStream is;
	
	private BufferedInputStream  bis;
	
	private ByteArrayBuffer baf;
	
	private StringBuilder sb;
	 
	private BufferedReader br;
	
	
	public CopyOfWebServer(Context context) {
		
		
		// The thread policy only logs disk and network use on the constructing thread. The VM
		// policy applies to the whole process, and penaltyDeath ends the process on a leaked
		// SQLite object or closeable.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads()  
                .detectDiskWrites().detectNetwork() 
                .penaltyLog()  
                .build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()  
                 .detectLeakedSqlLiteObjects()  
                 .detectLeakedClosableObjects()  
                 .penaltyLog()  
                 .penaltyDeath()  
                 .build());  
		control= new BaseControl();
	}

	/**
	 * 
	 * @description 从服务器上下载备注信息文件，下载到“/3gpfile/”目录下
	 * @param url 下载地址
	 * @return 成功 true
	 */
	 public boolean getWebRemakInfo(String url){
		 
		 createNoFolder();
	        return createFile(url,fileToPath,"remarkInfo.xml");
	 }


	
	/**
	 * 
	 * @description 如果没有该目录，创建一个/3gpfile/ 
	 * 
	 */
	 public void createNoFolder(){
		 // The trailing slash lets createFile join this path directly with a bare file name such
		 // as remarkInfo.xml.
		 fileToPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/3gpfile/";
	       File folders = new File(fileToPath);
	       if (!folders.exists()) {
	           try{
	                // The boolean from mkdirs is not checked, so a folder that could not be made
	                // only shows up later as an exception from FileOutputStream in createFile.
	                folders.mkdirs();
	             }catch(Exception e){
	                 e.printStackTrace();
	             }   
	        }
	 }
	/**
	 * 
	 * @description 直接下载文件，并保存到指定的目录
	 * @param url 下载地址
	 * @param filetopath 保存的目录
	 * @param filename 保存的文件名
	 * @return 下载完成 true
	 * 
	 */
     public boolean createFile(String url,String filetopath,String filename){
		
		try {
					URL urlob= new URL(url);
					urlcon = (HttpURLConnection)urlob.openConnection();
					urlcon.setRequestMethod("GET");
					 // getResponseCode sends the request and waits for the status. Any status but
					 // 200 skips the copy and reaches the final return false.
					 int rc = urlcon.getResponseCode();  
				        if(rc == HttpURLConnection.HTTP_OK){
						   fIn  = urlcon.getInputStream();
						   fOut = new FileOutputStream(filetopath+filename);
		                     
						   // Copies in chunks of up to 1024 bytes; a 2500-byte reply is written as
						   // 1024, 1024 and 452.
						   byte[] b = new byte[1024];
						   int n;
		                
		                   while ((n = fIn.read(b)) != -1) {
		                     fOut.write(b, 0, n);
					         }
		                   // The finally block still runs after this return and closes both
		                   // streams.
		                   return true;
				        }
				
		} catch (Exception e) {
			// A malformed URL, an I/O error or a failed file open all end here with false.
			e.printStackTrace();
			return false;
		}finally{
			 try {
                 // urlcon is still null when the first call's URL could not be parsed.
                 if (urlcon != null && urlcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // fOut is still null when the output file could not be opened.
                    if (fOut != null) {
                       fOut.close();
                    }
	                fIn.close();
                    }
				 } catch (IOException e) {
						e.printStackTrace();
				 }
		}
		return false;
		
	}
     
     /**
 	 * @description 向服务器发送备注请求
 	 * @param url 备注地址
 	 * @return 成功 true
 	 */
     public boolean serverRemarkDo(String url){
    	 try {
				URL urlob= new URL(url);
				urlcon = (HttpURLConnection)urlob.openConnection();
				if(urlcon!=null){
					// With no method set, the connection uses GET; only status 200 counts as
					// success.
					if (urlcon.getResponseCode() == HttpURLConnection.HTTP_OK) 
						return true;
				}
  
			    } catch (Exception e) {
				 e.printStackTrace();
			   } finally {
				 if (urlcon != null) {
					 // Runs on every path, including after return true, and releases the
					 // connection.
					 urlcon.disconnect();
				 }
			   }
    	
    	 return false;
     }
  /**
	 * @description 这个地址是否返回1，如果返回1,表示有最新版本
	 * @param uri 地址
	 * @return 有最新版本 true
	 */
     
	public  boolean retNumIfUpdate(String uri)    
	{       
		String str = "";        
		 try {           
			 URL url = new URL(uri);           
			 ucon = (HttpURLConnection)url.openConnection();          
			 
			int rc = ucon.getResponseCode();    
			//判断连接 HttpURLConnection.HTTP_OK == 200
				if(rc == HttpURLConnection.HTTP_OK){
				   is = ucon.getInputStream();                
				   bis = new BufferedInputStream(is);                
				   // 50 is only the starting capacity; the buffer grows as bytes are appended one
				   // at a time.
				   baf = new ByteArrayBuffer(50);                
				   
				   int current = 0;                
				   while ((current = bis.read()) != -1)
				   {                    
					   baf.append((byte)current);                
				   }                
				   byte[] ret = baf.toByteArray();                
				   str = EncodingUtils.getString(ret, "UTF-8");                
				   
				   // The match is exact: a body of "1" gives true, while "1\n" or " 1" gives
				   // false.
				   if(str.equals("1"))  return true;
				}
		} catch (Exception e) {                
			e.printStackTrace();          
		}               
		finally{               
			try {               
				
				 if (ucon != null && ucon.getResponseCode() == HttpURLConnection.HTTP_OK){
				
			    bis.close();          
			    is.close();        
			    baf.clear(); 
				 }
				
				
			} catch (IOException e) {                
				 e.printStackTrace();          
			}   
		}

		return false;
		
	}
	/**
	 * @description 从服务器返回信息
	 * @param uri 地址
	 * @return str 服务器返回的内容
	 */	
	public  String retUrlRes(String uri)    
	{          
		// Stays empty unless a 200 reply was read, so callers get "" for both errors and other
		// statuses.
		String str = "";        
		try {           
			URL url = new URL(uri);           
			ucon = (HttpURLConnection)url.openConnection();          
			int rc = ucon.getResponseCode();   
			if(rc == HttpURLConnection.HTTP_OK){
				is = ucon.getInputStream();                
				bis = new BufferedInputStream(is);                
				baf = new ByteArrayBuffer(50);                
				int current = 0;                
				while ((current = bis.read()) != -1)
				{                    
					baf.append((byte)current);
				}                
				byte[] ret = baf.toByteArray();                
				str = EncodingUtils.getString(ret, "UTF-8");                
			}

		} catch (Exception e) {  
			e.printStackTrace();          
		}               
		finally{               
			try {            
				// getResponseCode returns the cached status here, so only the streams opened on
				// the 200 path are closed.
				if (ucon != null && ucon.getResponseCode() == HttpURLConnection.HTTP_OK){
					bis.close();          
					is.close();         
					baf.clear();  
				}
			} catch (IOException e) {                
				e.printStackTrace();          
			}   
		}

		return str;
	}


}
