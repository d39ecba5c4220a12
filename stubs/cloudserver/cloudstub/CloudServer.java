/*
 * Stand-in for the cloud disk's server, which can't be had here (a small working replacement, see
 * README.md). It answers the requests of the app's protocol (POST /yw/<code>, JSON in, {"result",
 * "data"} out) from the data folder stubs/data, and changes that data as the requests do: deletes
 * drop files and folders, files stored over its FTP server and registered by 3002 are listed. It
 * serves each file's bytes at its fileurl and the update check at /android/new_version_apk.
 *
 * Run on its own: java cloudstub.CloudServer <httpPort> <ftpPort> [dataDir]
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
	static final String FTP_USER = "cloud", FTP_PASS = "cloudpass";
	final File dataDir;
	/** the FTP user's home: file/yyyyMM/... holds every file's bytes */
	public final File home;
	final int httpPort, ftpPort;
	/** users, categories, folders, files and update, as in dataDir/cloud.json */
	public JSONObject data;
	private final HttpServer http;
	private final FtpServer ftp;
	private int nextId = 1;

	public CloudServer(File dataDir, int httpPort, int ftpPort) throws Exception {
		this.dataDir = dataDir;
		this.httpPort = httpPort;
		this.ftpPort = ftpPort;
		home = Files.createTempDirectory("cloudstub").toFile();
		load();

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.start();

		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(ftpPort);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		dc.setPassiveAddress("127.0.0.1");
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		sf.addListener("default", lf.createListener());
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(FTP_USER);
		user.setPassword(FTP_PASS);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		um.save(user);
		sf.setUserManager(um);
		ftp = sf.createServer();
		ftp.start();
	}

	public String url() {
		return "http://127.0.0.1:" + httpPort;
	}

	/**
	 * (Re)loads the data folder: cloud.json, and ftp/ copied into the FTP home.
	 */
	public synchronized void load() throws IOException, JSONException {
		try (Stream<Path> old = Files.walk(home.toPath())) {
			old.sorted(Collections.reverseOrder()).filter(p -> !p.equals(home.toPath())).forEach(p -> p.toFile().delete());
		}
		Path src = new File(dataDir, "ftp").toPath();
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = home.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "cloud.json").toPath()), StandardCharsets.UTF_8));
	}

	public void stop() {
		http.stop(0);
		ftp.stop();
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		synchronized (this) {
			try {
				if (path.startsWith("/yw/")) {
					body = answer(path.substring(4), new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/android/new_version_apk")) {
					body = data.getJSONObject("update").toString().getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/file/") && !path.contains("..") && new File(home, path).isFile()) {
					body = Files.readAllBytes(new File(home, path).toPath());
				} else if (path.equals("/")) {
					body = "cloud stub".getBytes(StandardCharsets.UTF_8);
				} else {
					status = 404;
					body = "not found".getBytes(StandardCharsets.UTF_8);
				}
			} catch (Exception e) {
				status = 500;
				body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private static JSONObject reply(int result, Object data) throws JSONException {
		return new JSONObject().put("result", result).put("data", String.valueOf(data));
	}

	JSONObject answer(String code, String request) throws Exception {
		JSONObject req = new JSONObject(request);
		JSONObject user = find("users", "loginname", req.optString("loginname"));
		switch (code) {
		case "1001":
			return reply(1, "cloud stub, data " + dataDir.getName());
		case "1002":
			return reply(1, "ftp://" + FTP_USER + ":" + FTP_PASS + "@127.0.0.1:" + ftpPort);
		case "1005":
			return reply(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		case "2001":
			if (user == null || !user.getString("password").equals(req.optString("password"))) {
				return reply(0, "用户名或密码错误");
			}
			return reply(1, new JSONObject().put("android", user.optString("config")).put("userid", user.getString("userid"))
					.put("username", user.getString("username")));
		case "2002":
			return reply(1, data.getJSONArray("categories"));
		case "2004":
			return reply(1, user == null ? 0 : user.getJSONObject("rights").optInt(req.getString("diskid")));
		case "4006": {
			JSONArray out = new JSONArray();
			for (JSONObject f : list("folders")) {
				if (f.getString("diskid").equals(req.getString("diskid")) && f.getString("parentid").equals(req.getString("parentid"))) {
					out.put(f);
				}
			}
			return reply(1, out);
		}
		case "3013": {
			JSONArray out = new JSONArray();
			int page = req.getInt("page"), size = req.getInt("pagesize"), n = 0;
			for (JSONObject f : list("files")) {
				if (f.getString("diskid").equals(req.getString("diskid")) && f.getString("folderid").equals(req.getString("folderid"))
						&& (req.optString("filetype").isEmpty() || req.optString("filetype").equals(f.optString("filetype")))
						&& n++ >= page * size && out.length() < size) {
					out.put(describe(f));
				}
			}
			return reply(1, out);
		}
		case "3005":
		case "4003": {
			boolean folder = code.equals("4003");
			if (user == null || !user.getString("password").equals(req.optString("password"))) {
				return reply(0, "用户名或密码错误");
			}
			JSONObject item = folder ? find("folders", "folderid", req.optString("folderid")) : find("files", "fileid", req.optString("fileid"));
			if (item == null) {
				return reply(0, "文件不存在");
			}
			if ((user.getJSONObject("rights").optInt(item.getString("diskid")) & (folder ? 2 : 0x10)) == 0) {
				return reply(0, "没有删除权限");
			}
			if (folder) {
				deleteFolder(item.getString("folderid"));
			} else {
				remove("files", item);
			}
			return reply(1, "删除成功");
		}
		case "3002": {
			String savepath = req.getString("savepath");
			File dir = new File(home, "file/" + savepath.substring(0, savepath.indexOf('/')));
			String uuid = savepath.substring(savepath.indexOf('/') + 1);
			File[] stored = dir.listFiles((d, name) -> name.startsWith(uuid));
			if (user == null || stored == null || stored.length != 1) {
				return reply(0, "文件不存在");
			}
			String name = new String(Base64.getMimeDecoder().decode(req.getString("filename")), StandardCharsets.UTF_8);
			data.getJSONArray("files").put(new JSONObject().put("fileid", "up" + nextId++).put("filename", name)
					.put("folderid", req.getString("folderid")).put("diskid", req.getString("diskid"))
					.put("filetype", req.optString("filetype")).put("userid", user.getString("userid"))
					.put("username", user.getString("username"))
					.put("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
					.put("path", "file/" + savepath.substring(0, savepath.indexOf('/')) + "/" + stored[0].getName()));
			return reply(1, "上传成功");
		}
		default:
			return reply(0, "未知请求 " + code);
		}
	}

	/** a file as 3013 lists it; its bytes lie at path in the FTP home */
	private JSONObject describe(JSONObject f) throws Exception {
		File bytes = new File(home, f.getString("path"));
		String name = f.getString("filename");
		String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
		String url = url() + "/" + f.getString("path");
		boolean image = ext.matches("(?i)jpg|jpeg|png|gif|bmp");
		return new JSONObject().put("fileid", f.getString("fileid")).put("filename", name).put("versionuuid", UUID.nameUUIDFromBytes(f.getString("fileid").getBytes()))
				.put("icon", image ? url : "").put("filesize", bytes.length()).put("createdate", f.getString("createdate"))
				.put("filepath", f.getString("path")).put("fileurl", url).put("filetype", f.optString("filetype"))
				.put("fileext", ext).put("userid", f.getString("userid")).put("username", f.getString("username"))
				.put("folderid", f.getString("folderid")).put("diskid", f.getString("diskid")).put("md5", md5(bytes))
				.put("state", "available");
	}

	private static String md5(File f) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private void deleteFolder(String folderid) throws JSONException {
		for (JSONObject f : list("folders")) {
			if (f.getString("parentid").equals(folderid)) {
				deleteFolder(f.getString("folderid"));
			}
		}
		for (JSONObject f : list("files")) {
			if (f.getString("folderid").equals(folderid)) {
				remove("files", f);
			}
		}
		remove("folders", find("folders", "folderid", folderid));
	}

	private java.util.List<JSONObject> list(String table) throws JSONException {
		java.util.List<JSONObject> out = new java.util.ArrayList<JSONObject>();
		JSONArray a = data.getJSONArray(table);
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONObject(i));
		}
		return out;
	}

	private JSONObject find(String table, String key, String value) throws JSONException {
		for (JSONObject o : list(table)) {
			if (o.getString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	private void remove(String table, JSONObject item) throws JSONException {
		JSONArray a = data.getJSONArray(table);
		for (int i = 0; i < a.length(); i++) {
			if (a.get(i) == item) {
				a.remove(i);
				return;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		CloudServer s = new CloudServer(new File(args.length > 2 ? args[2] : "stubs/data"), Integer.parseInt(args[0]),
				Integer.parseInt(args[1]));
		System.out.println("cloud stub: " + s.url() + ", ftp port " + s.ftpPort + ", data " + s.dataDir);
	}
}
