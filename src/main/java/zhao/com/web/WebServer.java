/*
 * Fetches and checks HTTP resources as a BaseControl subclass that keeps the caller's Context.
 * createFile and serverRemarkDo first call control.isNetworkAvailable(context), and return false
 * without any request unless it returns true. getWebRemakInfo relies on createNoFolder to set
 * fileToPath before createFile writes remarkInfo.xml there. retNumIfUpdate turns off HTTP
 * keep-alive for the process before testing a reply for the exact text "1", and retUrlRes returns
 * a reply as UTF-8 text or an empty string. Connections and streams live in instance fields that
 * every call overwrites.
 */
package zhao.com.web;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.torvarel.zalmeto.control.BaseControl;
import com.torvarel.zalmeto.http.HttpHandler;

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

public class WebServer extends BaseControl {

	
	private Context context=null;
	
	private BaseControl control=null;
	
	/**
	 * Connection and streams used by createFile and serverRemarkDo; they keep their values between
	 * calls.
	 */
	private HttpURLConnection urlcon;
	
	private InputStream fIn;
	
	private FileOutputStream fOut;
	
	/**
	 * Set by createNoFolder and null before it runs; getWebRemakInfo calls it first for that
	 * reason.
	 */
	private String fileToPath;

	
	/**
	 * Connection and buffers used by retNumIfUpdate and retUrlRes only.
	 */
	private HttpURLConnection ucon;
	
	private InputStream is;
	
	private BufferedInputStream  bis;
	
	private ByteArrayBuffer baf;
	
	private StringBuilder sb;
	 
	private BufferedReader br;
	
	
	public WebServer(Context context) {
		
		// Passed to isNetworkAvailable by createFile and serverRemarkDo.
		this.context=context;
		
		// The network checks go through this separate BaseControl instance rather than this
		// object's inherited state.
		control= new BaseControl();
	}

	/**
	 * Anonymous HttpHandler whose succeed body is empty; failed only compares its argument with
	 * "404".
	 */
	private Handler handler = new HttpHandler(context) {

		@Override
		protected void succeed(String string) {


		}

		@Override
		protected void failed(String object) {

			if(object.equals("404")){

			}
		}

	};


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
		 // External storage root plus /3gpfile/; the trailing slash lets createFile append a bare
		 // file name.
		 fileToPath=Environment.getExternalStorageDirectory().
                 getAbsolutePath()+"/3gpfile/";
	       File folders = new File(fileToPath);
	       if (!folders.exists()) {
	           try{
	                // The boolean from mkdirs is not checked; a folder that could not be made
	                // surfaces as an exception when createFile opens the output file.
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
		
    	 // When this check fails, no connection is opened and control falls through to return
    	 // false.
    	 if(control.isNetworkAvailable(context)){
    		 
    		 int rc=0;
    			 try {
    					URL urlob= new URL(url);
    					urlcon = (HttpURLConnection)urlob.openConnection();
    					if (urlcon != null) {
    	                     // The method must be set before getResponseCode, which sends the
    	                     // request and waits for the status.
    	                     urlcon.setRequestMethod("GET");
    	                      rc = urlcon.getResponseCode();
    				        if(rc == HttpURLConnection.HTTP_OK){
    						   fIn  = urlcon.getInputStream();
    						   fOut = new FileOutputStream(filetopath+filename);
    						   if (fOut != null) {
				                 	// Copies in chunks of up to 1024 bytes; a 2500-byte reply is
				                 	// written as 1024, 1024 and 452.
				                 	byte[] b = new byte[1024];
    							   int n;
    			                
    			                   while ((n = fIn.read(b)) != -1) {
    			                     fOut.write(b, 0, n);
    						         }
    			                   // The finally block still runs after this return, closing the
    			                   // streams and disconnecting.
    			                   return true;
    						   }
    				        }
    					}
    					
    			} catch (Exception e) {
    				// A malformed URL, an I/O error or a failed file open all return false here.
    				e.printStackTrace();
    				return false;
    			}finally{
    				if (urlcon != null) {
    		             try {
    		                 // One check covers both streams, since the 200 path assigns fIn just
    		                 // before fOut.
    		                 if (fOut != null){
    		                    fOut.close();
    			                fIn.close();
    		                    }
    		                 // Disconnecting also releases a reply that was never read, as after a
    		                 // non-200 status or a failed open of the output file.
    		                 urlcon.disconnect();
    		             } catch (IOException e) {
    		                 e.printStackTrace();
    		             }
    				}
    					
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
    	 if(control.isNetworkAvailable(context)){
    	 try {
				URL urlob= new URL(url);
				urlcon = (HttpURLConnection)urlob.openConnection();
				if(urlcon!=null){
					// getResponseCode sends a GET, the default method; only status 200 counts as
					// success.
					if (urlcon.getResponseCode() == HttpURLConnection.HTTP_OK) 
						return true;
				}
  
			    } catch (Exception e) {
				 e.printStackTrace();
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
		// This sets a JVM-wide system property, so keep-alive stays off for every later
		// HttpURLConnection in the process, not just this request.
		System.setProperty("http.keepAlive", "false");         
		
		String str = "";        
		 try {           
			 URL url = new URL(uri);           
			 ucon = (HttpURLConnection)url.openConnection();          
			 
			int rc = ucon.getResponseCode();    
			//判断连接 HttpURLConnection.HTTP_OK == 200
				if(rc == HttpURLConnection.HTTP_OK){
				   is = ucon.getInputStream();                
				   bis = new BufferedInputStream(is);                
				   // 50 is only the starting capacity; the buffer grows as each byte is appended.
				   baf = new ByteArrayBuffer(50);                
				   
				   int current = 0;                
				   while ((current = bis.read()) != -1)
				   {                    
					   baf.append((byte)current);                
				   }                
				   byte[] ret = baf.toByteArray();                
				   str = EncodingUtils.getString(ret, "UTF-8");                
				   
				   // The match is exact: "1" gives true, while "1\n" or " 1" gives false, as does
				   // any non-200 status.
				   if(str.equals("1"))  return true;
				}
		} catch (Exception e) {                
			e.printStackTrace();          
		}               
		finally{               
			try {               
				
				 // HttpURLConnection caches the response code, so this repeats the check made
				 // above and closes only the streams that the 200 path opened; ucon is still
				 // null when the first call's URL could not be parsed.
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
		// Stays empty unless a 200 reply was read, so callers get "" both for errors and for other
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
				// The status is cached by the connection, so this repeats the earlier check and
				// closes only the streams that path opened.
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
