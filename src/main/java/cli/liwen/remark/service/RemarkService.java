package cli.liwen.remark.service;

import com.torvarel.zalmeto.tool.HttpConnectionUtils;
import com.torvarel.zalmeto.tool.HttpHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import zalmeto.remark.domain.Remarks;

/**
 * @描述: 备忘的网络操作
 */
public class RemarkService {

	/**
	 * 将新备忘提交到服务器(子线程)
	 */
	public static void save(Remarks remark) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userName", remark.getUserName()));
		params.add(new BasicNameValuePair("psw", remark.getPsw()));
		params.add(new BasicNameValuePair("content", remark.getContent()));
		params.add(new BasicNameValuePair("totime", remark.getToTime() + ""));
		params.add(new BasicNameValuePair("ctime", remark.getCtime() + ""));
		params.add(new BasicNameValuePair("repeat", remark.getRepeat()));
		params.add(new BasicNameValuePair("repeatNum", remark.getRepeatNum() + ""));
		params.add(new BasicNameValuePair("media", remark.getMedia()));
		new HttpConnectionUtils(new HttpHandler(null)).post(
				"http://remark-server.example/index.php?s=/Extend/addRemark", params);
	}
}
