package zalmeto.com.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zalmeto.remark.domain.Remarks;

@RunWith(RobolectricTestRunner.class)
public class DataInfoTest {

	private static String info(int id, String content, String media, String repeat, long totime, int ifDel) {
		// repeatNum is always 2 here.
		return "<info><id>" + id + "</id><content>" + content + "</content><media>" + media + "</media><repeat>" + repeat
				+ "</repeat><totime>" + totime + "</totime><repeatNum>2</repeatNum><ifDel>" + ifDel + "</ifDel></info>";
	}

	@Test
	public void syncReplacesLocalRowsWithTheFileAndSkipsRepeatedContent() throws Exception {
		DataInfo dataInfo = new DataInfo(RuntimeEnvironment.getApplication());
		Remarks old = new Remarks();
		old.setContent("旧的");
		old.setRepeat("一次");
		old.setMedia("");
		dataInfo.addRemarkToDb(old);
		File file = File.createTempFile("remarkInfo", ".xml");
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><remarks>"
				+ info(7, "开会", "", "每天", 1900000000L, 1) + info(8, "语音", "/a.3gp", "一次", 1800000000L, 0)
				+ info(9, "开会", "", "一次", 1700000000L, 0) + "</remarks>").getBytes("UTF-8"));

		// Replaces the row added above with the file's entries. Of the two entries with the same
		// content, only the first one, id 7, is kept.
		dataInfo.synHttpToLocalDb(file.getPath());

		List<Remarks> rows = dataInfo.getRemarksListToDb("");
		assertEquals(2, rows.size());
		assertEquals("语音", rows.get(0).getContent());
		assertEquals(8, rows.get(0).getHttpId());
		assertEquals("/a.3gp", rows.get(0).getMedia());
		assertEquals("开会", rows.get(1).getContent());
		assertEquals(7, rows.get(1).getHttpId());
		assertEquals("每天", rows.get(1).getRepeat());
		assertEquals(1900000000L, rows.get(1).getToTime());
		assertEquals(1, rows.get(1).getIfDel());

		// An empty file leaves the local rows as they are.
		Files.write(file.toPath(), new byte[0]);
		dataInfo.synHttpToLocalDb(file.getPath());
		assertEquals(2, dataInfo.getRemarksListToDb("").size());
		// So does XML that doesn't parse.
		Files.write(file.toPath(), "<remarks><info><id>1</id></remarks>".getBytes("UTF-8"));
		dataInfo.synHttpToLocalDb(file.getPath());
		assertEquals(2, dataInfo.getRemarksListToDb("").size());
	}
}
