package zalmeto.remark.domain;

/**
 * @描述: 备忘实体, toTime 和 ctime 为秒级时间戳
 */
public class Remarks {
	private int id;
	private int httpId;
	private String content;
	private long toTime;
	private long ctime;
	private String repeat;
	private int repeatNum;
	private String media;
	private int ifOpen;
	private int ifDel;
	private String userName;
	private String psw;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getHttpId() {
		return httpId;
	}

	public void setHttpId(int httpId) {
		this.httpId = httpId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getToTime() {
		return toTime;
	}

	public void setToTime(long toTime) {
		this.toTime = toTime;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public String getRepeat() {
		return repeat;
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}

	public int getRepeatNum() {
		return repeatNum;
	}

	public void setRepeatNum(int repeatNum) {
		this.repeatNum = repeatNum;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public int getIfOpen() {
		return ifOpen;
	}

	public void setIfOpen(int ifOpen) {
		this.ifOpen = ifOpen;
	}

	public int getIfDel() {
		return ifDel;
	}

	public void setIfDel(int ifDel) {
		this.ifDel = ifDel;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPsw() {
		return psw;
	}

	public void setPsw(String psw) {
		this.psw = psw;
	}
}
