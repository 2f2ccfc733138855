/*
 * Builds and reads JSON request strings made of a top-level object holding a "params" object.
 * Helpers read fields such as userid, businessparams or Requestbody from that object and write
 * businessparams into it. encode and decode pass a whole string through InnofideiTools with a
 * fixed key. Each helper catches its own exceptions and prints the stack trace: the getters then
 * return "", and encode or decode return their input unchanged.
 */
package com.fenrimex.cmf.cordova.plugins.toSXTB;

import com.innofidei.tools.InnofideiTools;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUtils {

    private static final String TAG = "signutil";
    /**
     * Result codes are strings ("1" success, "2" failure, "3" timeout), so they can be stored
     * directly as businessparams through responseSignUrl.
     */
    public static final String RESULT_CODE_FAIL = "2";
    public static final String RESULT_CODE_SUCCESS = "1";
    public static final String RESULT_CODE_TIMEOUT = "3";
    private static final String SCRECT_KEY = "YOUR_SECRET_KEY";

    public static String encode(String signUrl) {

        try{
            // On any exception the argument is returned unchanged; decode at 341 follows the same
            // rule.
            signUrl = InnofideiTools.encrypt(signUrl,SCRECT_KEY);
        }catch(Exception e){
            e.printStackTrace();
        }

        return signUrl;
    }

    public static String decode(String signUrl) {

        try{
            signUrl = InnofideiTools.decrypt(signUrl,SCRECT_KEY);
        }catch(Exception e){
            e.printStackTrace();
        }

        return signUrl;
    }


    /**
     * 将请求Url封装成response url
     * @param requestSignUrl
     * @param resultCode
     * @return
     */
    public static String responseSignUrl(String requestSignUrl, String resultCode) {
        JSONObject jsonObj = null;
        JSONObject paramJsonObj = null;
        try {
            // Replaces params.businessparams with resultCode, e.g. {"params":{"userid":"u"}} with
            // "1" gives {"params":{"userid":"u","businessparams":"1"}}. An unparseable request
            // yields "", while a parseable one without params is returned as it was.
            jsonObj = new JSONObject(requestSignUrl);
            paramJsonObj = jsonObj.getJSONObject("params");
            paramJsonObj.put("businessparams", resultCode);
            jsonObj.put("params", paramJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj == null ? "" : jsonObj.toString();
    }

    public static String addParamToSignUrl(String requestSignUrl, JSONObject paramJson) {
        JSONObject jsonObj = null;
        JSONObject paramJsonObj = null;
        try {
            jsonObj = new JSONObject(requestSignUrl);
            paramJsonObj = jsonObj.getJSONObject("params");
            // Here businessparams becomes a nested JSON object; the String overload below stores
            // it as a plain string through responseSignUrl.
            paramJsonObj.put("businessparams", paramJson);
            jsonObj.put("params", paramJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj == null ? "" : jsonObj.toString();
    }

    public static String addParamToSignUrl(String requestSignUrl, String paramJson) {
        return responseSignUrl(requestSignUrl, paramJson);
    }

    public static String getResultCode(String resultSignUrl) {
        String result = "";
        try {
            JSONObject jsonObj = new JSONObject(resultSignUrl);
            // Reads result.result rather than anything in params; a missing key or a non-object
            // "result" gives "".
            JSONObject resultJson = jsonObj.getJSONObject("result");
            result = resultJson.getString("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getBusinessparams(String signUrl) {
        String result = "";
        try {
            JSONObject jsonObj = new JSONObject(signUrl);
            JSONObject paramJson = jsonObj.getJSONObject("params");
            result = paramJson.getString("businessparams");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getUsername(String signUrl) {
        String result = "";
        try {
            JSONObject jsonObj = new JSONObject(signUrl);
            JSONObject paramJson = jsonObj.getJSONObject("params");
            // Returns the params "userid" value; there is no separate username field.
            result = paramJson.getString("userid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getParamsValue(String signUrl,String key) {
        String result = "";
        try {
            JSONObject jsonObj = new JSONObject(signUrl);
            JSONObject paramJson = jsonObj.getJSONObject("params");
            // A present key returns its value even when that value is empty. A missing key gives
            // "", except SxtbSubarea, which gives the marker "noSxtbSubarea" so callers can tell
            // absence from an empty value.
            if(paramJson.has(key)) {
                result = paramJson.getString(key);
            } else {
                if(key.equals("SxtbSubarea")) {
                    result = "no"+key;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取IP地址参数
     */
    public static String getIPAreaParam(String signUrl){
        // Builds a new request rather than editing signUrl: id 1, "!version" 1, a fixed method
        // name, and a params object copying sessionToken, userid and devicesn. Values missing from
        // signUrl become "" through getParamsValue, and each put block has its own try, so one
        // failure does not skip the rest.
        JSONObject jsonObj = new JSONObject();
        JSONObject paramsJson = new JSONObject();

        try {
            jsonObj.put("id", 1);
            jsonObj.put("!version", 1);
            jsonObj.put("method", "com.apperian.easesdk.networkchannel");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            paramsJson.put("sessionToken", getParamsValue(signUrl,"sessionToken"));
            paramsJson.put("userid", getParamsValue(signUrl,"userid"));
            paramsJson.put("devicesn", getParamsValue(signUrl,"devicesn"));
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        
        try {
            jsonObj.put("params", paramsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * 获取请求体参数
     */
    public static String getRequestParam(String signUrl) {
        String result = "";
        try {
            JSONObject jsonObj = new JSONObject(signUrl);
            JSONObject paramJson = jsonObj.getJSONObject("params");
            // The key is matched case-sensitively as "Requestbody"; absence gives "".
            result = paramJson.getString("Requestbody");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
