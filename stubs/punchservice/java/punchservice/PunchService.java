/*
 * Stand-in for the maker's punch web service (a server that can't be had here): a small working
 * replacement on the JDK's HTTP server, with only what the app calls. It keeps one account, the
 * groups it is started with, and the staff and punches the app sends, in memory, and answers with
 * the nfctimecardlib models encoded by JSONIC.
 *
 * By itself: PunchService PORT EMAIL ACCESSKEY [GROUPKEY=GROUPNAME ...]
 */
package punchservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalnenor.nfctimecardlib.model.GroupModel;
import jp.co.dalnenor.nfctimecardlib.model.PunchModel;
import jp.co.dalnenor.nfctimecardlib.model.RequestAuthenticateModel;
import jp.co.dalnenor.nfctimecardlib.model.RequestPunchModel;
import jp.co.dalnenor.nfctimecardlib.model.RequestStaffModel;
import jp.co.dalnenor.nfctimecardlib.model.ResponseGroupModel;
import jp.co.dalnenor.nfctimecardlib.model.ResponsePunchModel;
import jp.co.dalnenor.nfctimecardlib.model.ResponseResult;
import jp.co.dalnenor.nfctimecardlib.model.ResponseResultModel;
import jp.co.dalnenor.nfctimecardlib.model.ResponseStaffModel;
import jp.co.dalnenor.nfctimecardlib.model.StaffModel;
import jp.co.dalnenor.nfctimecardlib.util.PasswordUtil;

import net.arnx.jsonic.JSON;

import org.apache.commons.lang3.StringUtils;

public class PunchService {

	private static final List<String> ROUTES = Arrays.asList(
			"GET /webservice/authenticate.json", "GET /webservice/group.json",
			"GET /webservice/staff.json", "POST /webservice/staff.json",
			"PUT /webservice/staff.json", "DELETE /webservice/staff.json",
			"POST /webservice/punch.json");

	private final HttpServer server;
	private final String email;
	private final String cryptedAccessKey;
	private final GroupModel[] groups;

	/** 登録された社員 */
	public final List<StaffModel> staffs = new ArrayList<StaffModel>();
	/** 記録された打刻 */
	public final List<PunchModel> punches = new ArrayList<PunchModel>();

	private int lastKey = 0;

	public PunchService(int port, String email, String accessKey, GroupModel... groups) throws IOException {
		this.email = email;
		this.cryptedAccessKey = PasswordUtil.crypt(accessKey);
		this.groups = groups;
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.server.createContext("/", exchange -> handle(exchange));
		this.server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static GroupModel group(String key, String name) {
		GroupModel group = new GroupModel();
		group.setKey(key);
		group.setName(name);
		return group;
	}

	public static void main(String[] args) throws IOException {
		GroupModel[] groups = new GroupModel[args.length - 3];
		for (int i = 3; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			groups[i - 3] = group(pair[0], pair[1]);
		}
		new PunchService(Integer.parseInt(args[0]), args[1], args[2], groups);
		System.out.println("punch web service stand-in at http://localhost:" + args[0]);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		if (!ROUTES.contains(route)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String query = route.startsWith("GET ") || route.startsWith("DELETE ")
				? exchange.getRequestURI().getRawQuery()
				: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, Object> params = parse(query);

		RequestAuthenticateModel account = convert(params, RequestAuthenticateModel.class);
		ResponseResultModel response;
		if (!email.equals(account.email) || !cryptedAccessKey.equals(account.accessKey)) {
			response = result(new ResponseResultModel(), ResponseResult.AUTHENTICATE_ERROR);
		} else if (route.endsWith("/staff.json")) {
			response = staff(exchange.getRequestMethod(), convert(params, RequestStaffModel.class));
		} else if (route.endsWith("/punch.json")) {
			response = punch(convert(params, RequestPunchModel.class));
		} else if (route.endsWith("/group.json")) {
			ResponseGroupModel groupResponse = result(new ResponseGroupModel(), ResponseResult.SUCCESS);
			groupResponse.setCount(groups.length);
			groupResponse.setGroups(groups);
			response = groupResponse;
		} else {
			response = result(new ResponseResultModel(), ResponseResult.SUCCESS);
		}

		byte[] body = JSON.encode(response).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private ResponseResultModel staff(String method, RequestStaffModel request) {
		StaffModel sent = request.staff;
		ResponseStaffModel response = result(new ResponseStaffModel(), ResponseResult.SUCCESS);
		if (method.equals("GET")) {
			// staff.key か staff.idm で検索し、番号順に fromIndex から toIndex まで返す
			List<StaffModel> found = new ArrayList<StaffModel>();
			for (StaffModel staff : staffs) {
				if ((StringUtils.isBlank(sent.getKey()) || sent.getKey().equals(staff.getKey()))
						&& (StringUtils.isBlank(sent.getIdm()) || sent.getIdm().equals(staff.getIdm()))) {
					found.add(staff);
				}
			}
			found.sort(Comparator.comparingInt(StaffModel::getNumber));
			int to = (request.pageStatus.toIndex > 0) ? Math.min(request.pageStatus.toIndex, found.size()) : found.size();
			int from = Math.min(request.pageStatus.fromIndex, to);
			response.setCount(found.size());
			response.setStaffs(found.subList(from, to).toArray(new StaffModel[0]));
			return response;
		}
		if (method.equals("POST")) {
			sent.setKey(String.valueOf(++lastKey));
			sent.setVersion(1);
			staffs.add(sent);
		} else {
			// 更新・削除は現在の版に対してのみ
			int index = indexOf(sent.getKey());
			if (index < 0 || staffs.get(index).getVersion() != sent.getVersion()) {
				return result(response, ResponseResult.EXCEPTION);
			}
			if (method.equals("PUT")) {
				sent.setVersion(sent.getVersion() + 1);
				staffs.set(index, sent);
			} else {
				staffs.remove(index);
			}
		}
		response.setCount(1);
		response.setStaffs(new StaffModel[] { sent });
		return response;
	}

	private ResponsePunchModel punch(RequestPunchModel request) {
		ResponsePunchModel response = new ResponsePunchModel();
		StaffModel staff = null;
		for (StaffModel candidate : staffs) {
			if (candidate.getIdm() != null && candidate.getIdm().equals(request.punch.getStaff().getIdm())) {
				staff = candidate;
			}
		}
		if (staff == null) {
			return result(response, ResponseResult.EXCEPTION);
		}
		PunchModel punch = new PunchModel();
		punch.setPunchKind(request.punch.getPunchKind());
		punch.setStaff(staff);
		punches.add(punch);
		response.setCount(1);
		response.setPunches(new PunchModel[] { punch });
		return result(response, ResponseResult.SUCCESS);
	}

	private int indexOf(String key) {
		for (int i = 0; i < staffs.size(); i++) {
			if (staffs.get(i).getKey().equals(key)) {
				return i;
			}
		}
		return -1;
	}

	private static <T extends ResponseResultModel> T result(T response, ResponseResult result) {
		response.setResult(result);
		return response;
	}

	/** "staff.key=1&email=a" を {staff={key=1}, email=a} にする */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> parse(String query) throws IOException {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		if (StringUtils.isEmpty(query)) {
			return params;
		}
		for (String pair : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			String[] names = URLDecoder.decode(nameValue[0], "UTF-8").split("\\.");
			Map<String, Object> map = params;
			for (int i = 0; i < names.length - 1; i++) {
				map = (Map<String, Object>) map.computeIfAbsent(names[i], name -> new LinkedHashMap<String, Object>());
			}
			map.put(names[names.length - 1], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		return params;
	}

	private static <T> T convert(Map<String, Object> params, Class<T> type) {
		return type.cast(new JSON().convert(params, type));
	}
}
