/*
 * Wraps the server calls that read, create, change and delete warning threshold ("valve") entries,
 * each sent as an authenticated form POST. Every public method builds an anonymous StringRequest
 * subclass. Its getParams adds the call's arguments plus an enc value from getEnc, and its
 * getHeaders sends the cookie held by LoginManager. The method then passes the request to
 * RequestManager. A reply body that passes validateHttpString is parsed with Gson into a
 * ResponseObject or ResponseList wrapper, and its data goes to the caller's CallBack. Network
 * errors go only to the shared event bus, and a rejected body is dropped, so in both cases the
 * callback is never called.
 */
package com.torlatec.ironking.bizz;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.torlatec.framework.eventbus.BusProvider;
import com.torlatec.framework.volley.AuthFailureError;
import com.torlatec.framework.volley.CallBack;
import com.torlatec.framework.volley.ParentType;
import com.torlatec.framework.volley.Request;
import com.torlatec.framework.volley.RequestManager;
import com.torlatec.framework.volley.Response;
import com.torlatec.framework.volley.ResponseList;
import com.torlatec.framework.volley.ResponseObject;
import com.torlatec.framework.volley.VolleyError;
import com.torlatec.framework.volley.toolbox.StringRequest;
import com.torlatec.ironking.model.ValveInfoModel;
import com.torlatec.ironking.model.ValveTypeModel;
import com.torlatec.ironking.response.ValveResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValveManager extends BaseManager {
    /**
     * Created once when the class loads, so getInstance needs no locking and always returns this
     * same object.
     */
    private static ValveManager instance = new ValveManager();

    /**
     * Private, so no second manager can exist besides the one getInstance hands out.
     */
    private ValveManager(){};

    public static ValveManager getInstance() {
        return instance;
    }

    /**
     * 获取越值报警列表
     *
     */

    public void getValveList(final CallBack callBack) {

        // Requests the list of threshold alarms; the body carries only enc and the login cookie.
        // The CallBack here is raw, so the ValveResponse data reaches it without a compile-time
        // type check.
        StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/getWarningThresholdValueList.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The whole raw body is logged before validation, so replies that are later
                // rejected still show up in the log.
                LogUtils.i(response);
                // Parsing and the callback happen only when validateHttpString accepts the body;
                // otherwise the reply is dropped and the caller hears nothing.
                if (validateHttpString(response)) {
                    // Gson cannot recover generic arguments from class literals alone, so
                    // ParentType builds the parameterized type ResponseObject<ValveResponse> that
                    // fromJson needs to give the data field its proper class.
                    ParentType parentType = new ParentType(ResponseObject.class, ValveResponse.class);
                    Gson g = new Gson();
                    ResponseObject<ValveResponse> result = g.fromJson(response, parentType.getType());

                    // A null callback is allowed and turns the call into fire-and-forget.
                    if (callBack != null) {
                        callBack.callBack(result.getData());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are broadcast on the BusProvider bus rather than passed to the
                // callback, so a screen that wants to show errors must subscribe to VolleyError
                // events there.
                BusProvider.getInstance().post(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The map is built fresh whenever the request asks for its parameters; with no
                // arguments, enc is getEnc called with nothing.
                Map<String, String> params = new HashMap<String, String>();
                params.put("enc", getEnc());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The cookie is read from LoginManager each time getHeaders runs, not captured
                // when getValveList is called.
                headers.put("Cookie", LoginManager.getInstance().getCookie());
                // Only the header names are logged, so the cookie value stays out of the log.
                LogUtils.d("request header = " + headers.keySet());
                return headers;
            }
        };
        // Hands the request to RequestManager together with this manager; the method returns at
        // once and the result arrives later through the listeners above.
        RequestManager.addRequest(request, this);
    }

    /**
     * 获取"越限"详细情况
     */
    public void getValveDetail(final long id, final long mtype, final CallBack<List<ValveInfoModel>> callBack) {
        // Fetches the detailed over-limit records for one entry as a list of ValveInfoModel. Both
        // long arguments are captured as finals and turned into strings only when the parameters
        // are built.
        StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/getWarningValue.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (validateHttpString(response)) {
                    // The reply wraps a list, so it is parsed as ResponseList<ValveInfoModel>, and
                    // getData() gives the List the callback type declares.
                    ParentType parentType = new ParentType(ResponseList.class, ValveInfoModel.class);
                    Gson g = new Gson();
                    ResponseList<ValveInfoModel> result = g.fromJson(response, parentType.getType());
                    if (callBack != null) {
                        callBack.callBack(result.getData());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BusProvider.getInstance().post(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", String.valueOf(id));
                params.put("mtype", String.valueOf(mtype));
                // enc is computed from the same two strings that are sent, id first, then mtype.
                // For id 7 and mtype 2 the body carries id "7", mtype "2" and enc getEnc("7",
                // "2").
                params.put("enc", getEnc(String.valueOf(id), String.valueOf(mtype)));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", LoginManager.getInstance().getCookie());
                LogUtils.d("request header = " + headers.keySet());
                return headers;
            }
        };
        RequestManager.addRequest(request, this);
    }

	/**
	 * Fetches the warning types for one monitor point and type code. The first value is sent under
	 * the key monitorId, not the id key that getValveDetail uses.
	 */
	public void getValveType(final long monitorId, final long mtype, final CallBack<List<ValveTypeModel>> callBack) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/getWarningType.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (validateHttpString(response)) {
                    ParentType parentType = new ParentType(ResponseList.class, ValveTypeModel.class);
                    Gson g = new Gson();
                    ResponseList<ValveTypeModel> result = g.fromJson(response, parentType.getType());
                    if (callBack != null)
                        callBack.callBack(result.getData());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BusProvider.getInstance().post(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Runs when the parameters are built and logs, for example, "getValveType:15----3"
                // for monitorId 15 and mtype 3.
                LogUtils.i("getValveType:"+String.valueOf(monitorId)+"----"+String.valueOf(mtype));
                Map<String, String> params = new HashMap<String, String>();
                params.put("monitorId", String.valueOf(monitorId));
                params.put("mtype", String.valueOf(mtype));
                // enc covers monitorId then mtype, the same two values that are sent.
                params.put("enc", getEnc(String.valueOf(monitorId), String.valueOf(mtype)));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", LoginManager.getInstance().getCookie());
                LogUtils.d("request header = " + headers.keySet());
                return headers;
            }
        };
        RequestManager.addRequest(request, this);
    }

	/**
	 * Creates a threshold entry from string fields and returns the saved entry as a
	 * ValveInfoModel. The three start/end pairs (o, t and th prefixes) are passed through
	 * untouched; no range or order check happens here.
	 */
	public void addValve(final String companyId, final String monitorId, final String mType,
                        final String warningInfoId, final String ostartValue, final String oendValue,
                        final String tstartValue, final String tendValue, final String thstartValue,
                        final String thendValue, final CallBack<ValveInfoModel> callBack) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/addWarningThresholdValue.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (validateHttpString(response)) {
                    // The reply holds a single record, hence ResponseObject rather than
                    // ResponseList.
                    ParentType parentType = new ParentType(ResponseObject.class, ValveInfoModel.class);
                    Gson g = new Gson();
                    ResponseObject<ValveInfoModel> result = g.fromJson(response, parentType.getType());
                    if (callBack != null) {
                        callBack.callBack(result.getData());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BusProvider.getInstance().post(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Each argument goes into the map as given. The mType argument is sent under the
                // lowercase key mtype.
                params.put("companyId", companyId);
                params.put("monitorId", monitorId);
                params.put("mtype", mType);
                params.put("warningInfoId", warningInfoId);
                params.put("ostartValue", ostartValue);
                params.put("oendValue", oendValue);
                params.put("tstartValue", tstartValue);
                params.put("tendValue", tendValue);
                params.put("thstartValue", thstartValue);
                params.put("thendValue", thendValue);
                // enc is computed from only the four identifying fields, in the order companyId,
                // monitorId, mType, warningInfoId. The six threshold values are sent but are not
                // passed to getEnc.
                params.put("enc", getEnc(companyId, monitorId, mType, warningInfoId));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", LoginManager.getInstance().getCookie());
                LogUtils.d("request header = " + headers.keySet());
                return headers;
            }
        };
        RequestManager.addRequest(request, this);
    }

	/**
	 * Changes an existing threshold entry and returns the updated entry. It sends the same fields
	 * as addValve plus the entry's id.
	 */
	public void updateValve(final String id, final String companyId, final String monitorId,
                           final String mType, final String warningInfoId, final String ostartValue,
                           final String oendValue, final String tstartValue, final String tendValue,
                           final String thstartValue, final String thendValue, final CallBack<ValveInfoModel> callBack) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/modifyWarningThresholdValue.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (validateHttpString(response)) {
                    ParentType parentType = new ParentType(ResponseObject.class, ValveInfoModel.class);
                    Gson g = new Gson();
                    ResponseObject<ValveInfoModel> result = g.fromJson(response, parentType.getType());
                    if (callBack != null)
                        callBack.callBack(result.getData());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BusProvider.getInstance().post(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                params.put("companyId", companyId);
                params.put("monitorId", monitorId);
                params.put("mtype", mType);
                params.put("warningInfoId", warningInfoId);
                params.put("ostartValue", ostartValue);
                params.put("oendValue", oendValue);
                params.put("tstartValue", tstartValue);
                params.put("tendValue", tendValue);
                params.put("thstartValue", thstartValue);
                params.put("thendValue", thendValue);
                // Here enc comes from the id alone, whereas addValve passes four fields to getEnc.
                params.put("enc", getEnc(id));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", LoginManager.getInstance().getCookie());
                LogUtils.d("request header = " + headers.keySet());
                return headers;
            }
        };
        RequestManager.addRequest(request, this);
    }

	/**
	 * Removes one threshold entry by id. The position is never sent; it only tells the caller
	 * which item was removed.
	 */
	public void deleteValve(final long id, final int position, final CallBack<Integer> callBack) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://m.server.example/mobile/data/removeWarningThresholdValue.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw body is logged with a prefix before it is validated.
                LogUtils.i("deleteValve:" + response);
                if (validateHttpString(response)) {
                    // The callback gets the caller's own position rather than parsed data, so
                    // deleteValve(42, 3, cb) ends in cb.callBack(3) once the body passes
                    // validation.
                    if (callBack != null)
                        callBack.callBack(position);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BusProvider.getInstance().post(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", String.valueOf(id));
                // enc is computed from the same string form of the id that is sent.
                params.put("enc", getEnc(String.valueOf(id)));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", LoginManager.getInstance().getCookie());
                LogUtils.d("request header = " + headers.keySet());
                return headers;
            }
        };
        RequestManager.addRequest(request, this);
    }
}
