package wosserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Pattern;

/**
 * Stand-in for the unit server's database: units, departments, users, notifications and
 * attendance records, read from the data file (wos-data.txt). Changes stay in memory only.
 * Callers hold the lock of this object.
 */
class WosData {

	/** 与 app 的 isXY 相同：经度,纬度 */
	static final Pattern XY = Pattern.compile("^[1][0-9]{2}[.][0-9]+[,][2-5][0-9][.][0-9]+");
	// 新注册单位的默认值
	static final String DEFAULT_MENU = "101∴新闻∴0∷100∴公告∴0∷108∴考勤∴0∷131∴日程∴0∷";
	static final String DEFAULT_VER_NAME = "9.1", DEFAULT_APK = "app-cloud.apk";
	static final int DEFAULT_VER_CODE = 91;

	static class Unit {
		int mId, mRadius, mPhotoMode, mVerCode;
		String mCode, mName, mPlace, mMenu, mVerName, mApk, mLogo;
	}

	static class Dept {
		int mId, mUnitId, mParentId;
		String mName;
	}

	static class User {
		int mId, mUnitId, mDeptId, mSex, mIsFixPsw;
		String mName, mLogin, mPhone, mPassword;
		boolean mPending; // 首次登录须完善资料
	}

	static class Notice {
		int mId, mUserId;
		String mTitle, mWriter, mDate;
		boolean mRead;
	}

	static class Attend {
		int mUserId, mType; // 0 签到，2 签退
		String mDate, mTime, mPlace;
		byte[] mPhoto;
	}

	final File mDir; // 数据文件所在目录（logo、apk 文件在此）
	final List<Unit> mUnits = new ArrayList<>();
	final List<Dept> mDepts = new ArrayList<>();
	final List<User> mUsers = new ArrayList<>();
	final List<Notice> mNotices = new ArrayList<>();
	final List<Attend> mAttends = new ArrayList<>();

	WosData(File file) throws IOException {
		mDir = file.getAbsoluteFile().getParentFile();
		int n = 0;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			n++;
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			try {
				switch (f[0]) {
				case "unit":
					Unit u = new Unit();
					u.mId = num(f[1]); u.mCode = f[2]; u.mName = f[3]; u.mPlace = f[4];
					u.mRadius = num(f[5]); u.mPhotoMode = num(f[6]); u.mMenu = f[7];
					u.mVerName = f[8]; u.mVerCode = num(f[9]); u.mApk = f[10]; u.mLogo = f[11];
					if (!u.mPlace.isEmpty() && !XY.matcher(u.mPlace).matches())
						throw new IllegalArgumentException("place");
					mUnits.add(u);
					break;
				case "dept":
					Dept d = new Dept();
					d.mId = num(f[1]); d.mUnitId = unit(f[2]).mId; d.mParentId = num(f[3]); d.mName = f[4];
					mDepts.add(d);
					break;
				case "user":
					User s = new User();
					s.mId = num(f[1]); s.mUnitId = unit(f[2]).mId; s.mDeptId = num(f[3]); s.mSex = num(f[4]);
					s.mName = f[5]; s.mLogin = f[6]; s.mPhone = f[7]; s.mPassword = f[8];
					s.mIsFixPsw = num(f[9]); s.mPending = f[10].equals("1");
					mUsers.add(s);
					break;
				case "notice":
					Notice m = new Notice();
					m.mId = num(f[1]); m.mUserId = num(f[2]); m.mTitle = f[3]; m.mWriter = f[4]; m.mDate = f[5];
					mNotices.add(m);
					break;
				case "attend":
					Attend a = new Attend();
					a.mUserId = num(f[1]); a.mDate = f[2]; a.mTime = f[3]; a.mType = num(f[4]); a.mPlace = f[5];
					mAttends.add(a);
					break;
				default:
					throw new IllegalArgumentException("kind");
				}
			} catch (RuntimeException e) {
				throw new IOException(file + " line " + n + " (" + e + "): " + line);
			}
		}
	}

	private static int num(String s) {
		return Integer.parseInt(s.trim());
	}

	Unit unit(String code) {
		return mUnits.stream().filter(u -> u.mCode.equals(code)).findFirst().orElse(null);
	}

	Unit unit(int id) {
		return mUnits.stream().filter(u -> u.mId == id).findFirst().orElse(null);
	}

	User user(int id) {
		return mUsers.stream().filter(u -> u.mId == id).findFirst().orElse(null);
	}

	/** 单位内按登录名或手机号找用户 */
	User find(Unit unit, String name) {
		return mUsers.stream().filter(u -> u.mUnitId == unit.mId && (u.mLogin.equals(name) || u.mPhone.equals(name)))
				.findFirst().orElse(null);
	}

	/**
	 * 用户校验 B1517CB2C：base64(base64("id$密码") 的 "=" 换成 "%")，其 "=" 再换成 "%25"。
	 * 返回密码正确的用户，否则 null。
	 */
	User check(String raw) {
		if (raw == null)
			return null;
		try {
			Base64.Decoder dec = Base64.getMimeDecoder();
			String outer = new String(dec.decode(raw.replace("%25", "%").replace("%", "=")),
					StandardCharsets.ISO_8859_1);
			String inner = new String(dec.decode(outer.replace("%", "=")), StandardCharsets.UTF_8);
			int i = inner.indexOf('$');
			User u = user(num(inner.substring(0, i)));
			return u != null && !u.mPending && u.mPassword.equals(inner.substring(i + 1)) ? u : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	boolean hasUnread(int userId) {
		return mNotices.stream().anyMatch(m -> m.mUserId == userId && !m.mRead);
	}

	/** 之前某天有签到而没有签退：需要补签 */
	boolean needBuqian(User u) {
		String today = LocalDate.now().toString();
		return mAttends.stream().anyMatch(a -> a.mUserId == u.mId && a.mType == 0
				&& a.mDate.compareTo(today) < 0 && !has(u, a.mDate, 2));
	}

	private boolean has(User u, String date, int type) {
		return mAttends.stream().anyMatch(a -> a.mUserId == u.mId && a.mType == type && a.mDate.equals(date));
	}

	/**
	 * 签到 (type 0) / 签退 (type 2)。photo 为 null 时是 Attend.aspx：拍照单位先回 202..205
	 * 让 app 去拍照；有照片时是 photoAttend.aspx，拍照方式 1 不需要位置。
	 */
	String sign(User u, int type, String xy, byte[] photo) {
		Unit unit = unit(u.mUnitId);
		if (photo == null && unit.mPhotoMode == 1)
			return type == 2 ? "204" : "202";
		if (photo == null && unit.mPhotoMode == 2)
			return type == 2 ? "205" : "203";
		xy = xy == null ? "" : xy.replace(" ", "");
		if (photo == null || unit.mPhotoMode != 1) {
			if (!XY.matcher(xy).matches())
				return "201";
			if (!unit.mPlace.isEmpty() && distance(unit.mPlace, xy) > unit.mRadius)
				return "105";
		}
		String today = LocalDate.now().toString();
		if (has(u, today, type))
			return "102";
		Attend a = new Attend();
		a.mUserId = u.mId; a.mType = type; a.mDate = today; a.mPlace = xy; a.mPhoto = photo;
		a.mTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		mAttends.add(a);
		return "100";
	}

	/** 两个 "经度,纬度" 之间的距离（米，haversine） */
	static double distance(String p, String q) {
		String[] a = p.split(","), b = q.split(",");
		double lat1 = Math.toRadians(Double.parseDouble(a[1])), lat2 = Math.toRadians(Double.parseDouble(b[1]));
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(Double.parseDouble(b[0]) - Double.parseDouble(a[0]));
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** 注册新单位及其第一个用户（mobreg.aspx 带 userID） */
	String register(String code, String password, String mobi, String unitName, String userName) {
		if (code.isEmpty() || password.isEmpty() || mobi.isEmpty() || unitName.isEmpty() || userName.isEmpty())
			return "注册信息不完整";
		if (unit(code) != null)
			return "单位代码已存在";
		if (mUsers.stream().anyMatch(u -> u.mPhone.equals(mobi)))
			return "手机号码已注册";
		Unit unit = new Unit();
		unit.mId = mUnits.stream().mapToInt(x -> x.mId).max().orElse(0) + 1;
		unit.mCode = code; unit.mName = unitName; unit.mPlace = ""; unit.mLogo = "";
		unit.mMenu = DEFAULT_MENU; unit.mVerName = DEFAULT_VER_NAME; unit.mVerCode = DEFAULT_VER_CODE; unit.mApk = DEFAULT_APK;
		mUnits.add(unit);
		Dept dept = new Dept();
		dept.mId = mDepts.stream().mapToInt(x -> x.mId).max().orElse(0) + 1;
		dept.mUnitId = unit.mId; dept.mName = "默认部门";
		mDepts.add(dept);
		User u = new User();
		u.mId = mUsers.stream().mapToInt(x -> x.mId).max().orElse(0) + 1;
		u.mUnitId = unit.mId; u.mDeptId = dept.mId; u.mSex = 1;
		u.mName = userName; u.mLogin = code; u.mPhone = mobi; u.mPassword = password;
		mUsers.add(u);
		return "ok;" + unitName + ";" + userName + ";" + code;
	}

	/** 首次登录完善资料（Mobuserreg.aspx） */
	String completeProfile(String code, String password, String mobi, String userName) {
		Unit unit = unit(code);
		if (unit != null && !userName.isEmpty())
			for (User u : mUsers)
				if (u.mUnitId == unit.mId && u.mPending && u.mPassword.equals(password)
						&& (u.mPhone.equals(mobi) || u.mLogin.equals(mobi))) {
					u.mName = userName;
					u.mPhone = mobi;
					u.mPending = false;
					return "ok;" + unit.mName + ";" + userName + ";" + unit.mCode;
				}
		return "用户信息不正确";
	}
}
