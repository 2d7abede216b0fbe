package bralavia.wos;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.alsalia.common.DeptInfo;
import com.alsalia.common.UserInfo;
import com.alsalia.db.DBHelper;
import com.alsalia.db.DbTask;
import com.alsalia.webservice.WosWebService;
import com.alsalia.webservice.WosWebServiceTool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The local store (DbTask), and the SOAP and URL-parameter calls of WosWebServiceTool. */
public class StoreTest extends AppRun {

	private static List<String> depts(DbTask store) {
		List<String> rows = new ArrayList<String>();
		for (DeptInfo d : store.getDeptInfo()) {
			rows.add(d.getmId() + "^" + d.getmPid() + "^" + d.getmDeptName());
		}
		return rows;
	}

	// As the server sends them: id^unit^dept^sex^name^web^cmp^phone
	private static List<String> users(DbTask store) {
		List<String> rows = new ArrayList<String>();
		for (UserInfo u : store.getUserInfo()) {
			rows.add(u.getmUserId() + "^" + u.getmUnitId() + "^" + u.getmDeptId() + "^" + u.getmSex() + "^" + u.getmName()
					+ "^" + u.getmUstateWeb() + "^" + u.getmUstateCmp() + "^" + u.getmUstatePhone());
		}
		return rows;
	}

	@Test
	public void loginStoresDepartmentsAndColleagues() throws Exception {
		login("shifan", "wangming", "123456");
		// the main screen sorts the colleagues into departments once the loop has stored them
		waitFor("the colleagues", () -> !WosMainActivity.mDeptInfoList.isEmpty()
				&& !WosMainActivity.mDeptInfoList.get(0).getDeptMemb().isEmpty());
		DbTask store = new DbTask(mApp, mApp.getmDBHelper());
		assertEquals(Arrays.asList("21^0^研发部", "22^0^市场部"), depts(store));
		assertEquals(Arrays.asList("201^2^21^1^王明^0^0^1", "202^2^21^0^李华^0^0^0", "203^2^22^1^赵强^0^0^0",
				"204^2^22^0^新员工^0^0^0", "205^2^22^0^陈静^0^0^0"), users(store));
	}

	@Test
	public void storeClearsOneTableAtATimeAndAMessageNeedsItsChatUser() throws Exception {
		DBHelper helper = new DBHelper(mApp);
		DbTask store = new DbTask(mApp, helper);
		DeptInfo dept = new DeptInfo();
		dept.setmId(31);
		dept.setmDeptName("前台");
		UserInfo user = new UserInfo();
		user.setmUserId(301);
		user.setmUnitId(3);
		user.setmDeptId(31);
		user.setmName("孙丽");
		user.setmUstatePhone(1);
		assertTrue(store.saveDeptInfo(dept));
		assertTrue(store.saveUserInfo(user));
		assertTrue(store.dropTableByFlag(1));
		assertEquals(Arrays.asList("31^0^前台"), depts(store));
		assertEquals(Arrays.asList(), users(store));
		assertTrue(store.saveUserInfo(user));
		assertTrue(store.dropTableByFlag(0));
		assertEquals(Arrays.asList(), depts(store));
		assertEquals(Arrays.asList("301^3^31^0^孙丽^0^0^1"), users(store));

		RecentMsgEntity msg = new RecentMsgEntity();
		msg.setmMsgFromId(301);
		msg.setmRecentMsg("明天开会");
		msg.setmUserName("孙丽");
		msg.setmChatUser(user);
		assertTrue(store.saveMsgInfo(msg));
		msg.setmChatUser(null);
		assertFalse(store.saveMsgInfo(msg));
		// a failed write does not make the next one report a failure
		assertTrue(store.dropTableByFlag(1));
		Cursor rows = helper.getReadableDatabase().rawQuery("select FromId, userID, msgtxt from msg_info", null);
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals("301^301^明天开会", rows.getInt(0) + "^" + rows.getInt(1) + "^" + rows.getString(2));
		rows.close();
		helper.close();
	}

	@Test
	public void soapCallAnswersTheUnitNames() throws Exception {
		WosWebService service = new WosWebService();
		service.setWebServiceAsmx("LoginWeb.asmx");
		service.setMethodName("GetUnitList");
		assertEquals("演示单位;示范科技;拍照考勤站;版本升级站;外勤站", new WosWebServiceTool().getWosWebServiceXml(service));
	}

	@Test
	public void urlParameterCallsSendTheirPairs() throws Exception {
		WosWebServiceTool tool = new WosWebServiceTool();
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			assertEquals("ok;新科公司;周明;xinke", tool.getWosWebServiceXml(new WosWebService(),
					new String[] { "userID", "password", "mobi", "unitName", "userName" },
					new String[] { "xinke", "654&321", "13500000001", "新科公司", "周明" }));
			assertEquals("ok;示范科技;新同事;shifan", tool.getWosWebServiceXml(
					"http://portal.company.example/Common/WosWebservices/Mobuserreg.aspx?",
					new String[] { "unitCode", "password", "mobi", "unitName", "userName" },
					new String[] { "shifan", "123456", "13900000004", "示范科技", "新同事" }));
			// What the server received: the pairs joined with &, none after the fifth, each value URL-encoded
			final String reg = "/mobreg.aspx?userID=xinke&password=654%26321&mobi=13500000001&unitName="
					+ URLEncoder.encode("新科公司", "UTF-8") + "&userName=" + URLEncoder.encode("周明", "UTF-8") + " -> 200";
			final String profile = "/Mobuserreg.aspx?unitCode=shifan&password=123456&mobi=13900000004&unitName="
					+ URLEncoder.encode("示范科技", "UTF-8") + "&userName=" + URLEncoder.encode("新同事", "UTF-8") + " -> 200";
			waitFor("the server's log", () -> log.toString("UTF-8").contains(reg) && log.toString("UTF-8").contains(profile));
		} finally {
			System.setOut(out);
		}
	}
}
