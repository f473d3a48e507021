/*
 * Drives a login screen: on creation it inflates the layout, registers the clickable views and
 * fills the user and password fields from the static values held in HXUserData. Clicks are
 * dispatched by view id to a login or fast-register HTTP request, a drop-down of saved accounts,
 * the password visibility toggle, or a swap to another fragment in the same container. Replies
 * come back through httpCallback, keyed by request type 1 (login) or 2 (fast register). A
 * successful fast register fills the fields and runs onLogin at once. A successful login saves the
 * account, finishes the activity and reports to RentaDexManager, while the static s_loginFragment
 * exposes the live instance in the meantime.
 */
package com.rentadex.sdk.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rentadex.sdk.RentaDexManager;
import com.rentadex.sdk.LoginCallBackData;
import com.rentadex.sdk.R;
import com.rentadex.sdk.Util.HXUserData;
import com.rentadex.sdk.Util.HXUtil;
import com.rentadex.sdk.Util.ResId;
import com.rentadex.sdk.adapter.HXLoginUserAdapter;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewFragment extends HXBaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Set in onCreateView and cleared in onDestroy, so it is null whenever no instance is live and
     * must be null-checked before calling setUserName or similar.
     */
    public static LoginViewFragment s_loginFragment = null;

    protected EditText m_editUser           = null;
    protected EditText m_editPassword       = null;
    protected PopupWindow m_popWindow       = null;
    protected TextView m_eyeText            = null;
    /**
     * Flipped on every eye click; false means the password is currently masked and the next click
     * reveals it.
     */
    protected boolean m_isPasswordShow      = false;
    protected int m_autoRegisterTimes       = 0;
    /**
     * Written into the saved instance state under STATE_RESOLVING_ERROR and cleared when an
     * activity result for REQUEST_RESOLVE_ERROR arrives.
     */
    private boolean mResolvingError = false;
    private static int RC_SIGN_IN = 9898;
    private static final String DIALOG_ERROR = "dialog_error";
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; both must use this
     * same value for a grant to be handled.
     */
    private int READ_PHONE_STATE_CODE = 1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Published before inflation, so the static reference is live even if inflating the layout
        // throws.
        s_loginFragment = this;

        View rootView = null;
        // Any exception during inflation or view lookup is printed and swallowed, so rootView may
        // be returned as null and the edit fields may stay null.
        try {
            rootView = inflater.inflate(ResId.getResId("layout","rentadex_login_view"), container, false);

            // The same ids are matched again by name in onClick to decide what each click does.
            regClickListener(rootView, ResId.getResId("id","rentadex_login_btn_submit"));  //登录
            regClickListener(rootView, ResId.getResId("id","rentadex_register_btn_submit"));  // 注册
            regClickListener(rootView, ResId.getResId("id","rentadex_login_text_fast_register"));
            regClickListener(rootView, ResId.getResId("id","rentadex_login_text_modify_password"));
            regClickListener(rootView, ResId.getResId("id","rentadex_login_layout_arrow"));
            regClickListener(rootView, ResId.getResId("id","rentadex_login_layout_eye"));
            regClickListener(rootView, ResId.getResId("id","rentadex_login_bind_telephone"));  //绑定手机
            regClickListener(rootView, ResId.getResId("id","rentadex_login_text_forget_pw"));  //忘记密码


            m_editUser = rootView.findViewById(ResId.getResId("id","rentadex_login_edit_user"));
            m_editPassword = rootView.findViewById(ResId.getResId("id","rentadex_login_edit_password"));
            m_eyeText = rootView.findViewById(ResId.getResId("id","rentadex_login_text_eye"));

            //填入当前用户名和密码
            m_editUser.setText(HXUserData.s_curUserName);
            // Prefills from the static HXUserData values, so a recreated view shows whatever
            // setUserName and setPassword last stored.
            m_editPassword.setText(HXUserData.s_curPassword);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        s_loginFragment = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    /**
     * Writes the static current name first and then the field; m_editUser must already be set,
     * which needs a successful onCreateView.
     */
    public void setUserName(String userName){
        HXUserData.s_curUserName = userName;
        m_editUser.setText(userName);
    }
    public void setPassword(String password){
        HXUserData.s_curPassword = password;
        m_editPassword.setText(password);
    }
    public void setAccountType(String accountType){
        HXUserData.s_curAccountType = accountType;
    }

    /**
     * Ids are resolved by name through ResId on every click and compared in order down the chain;
     * an id matching none of them does nothing, and any exception is printed and swallowed.
     */
    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == ResId.getResId("id", "rentadex_login_btn_submit")) {
                //登录
                onLogin();
            } else if (id == ResId.getResId("id", "rentadex_register_btn_submit")) {
                // Each new fragment replaces this one inside the rentadex_activity container.
                replaceFragment(ResId.getResId("id", "rentadex_activity"), new RegisterViewFragment());
            } else if (id == ResId.getResId("id", "rentadex_login_text_modify_password")) {
                //修改密码
                replaceFragment(ResId.getResId("id", "rentadex_activity"), new ModifyPasswordViewFragment());
            } else if (id == ResId.getResId("id", "rentadex_login_text_fast_register")) {
                //一键注册
                onFastRegister();
            } else if (id == ResId.getResId("id", "rentadex_login_layout_arrow")) {
                onClickArrow();
            } else if (id == ResId.getResId("id", "rentadex_login_layout_eye")) {
                // HideReturnsTransformationMethod shows the password as plain text and
                // PasswordTransformationMethod masks it; the eye label names the action the next
                // click will perform.
                m_isPasswordShow = !m_isPasswordShow;
                if (m_isPasswordShow) {
                    m_eyeText.setText(R.string.rentadex_loginview_hide);
                    m_editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    m_eyeText.setText(R.string.rentadex_loginview_show);
                    m_editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Requests a redraw so the new transformation becomes visible.
                m_editPassword.postInvalidate();
            } else if (id == ResId.getResId("id", "rentadex_login_bind_telephone")) { //绑定手机
                replaceFragment(ResId.getResId("id", "rentadex_activity"), new BindTelephoneViewFragment());
            } else if (id == ResId.getResId("id", "rentadex_login_text_forget_pw")) {//忘记密码
                replaceFragment(ResId.getResId("id", "rentadex_activity"), new ResetPasswordViewFragment());
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing and shows no wait dialog unless HXUtil.checkNameAndPassword accepts the field
     * values. On success it builds the login URL for the rentadex account type and sends it as
     * request type 1, which httpCallback routes to loginCallback.
     */
    public void onLogin(){
        String userName = m_editUser.getText().toString();
        String password = m_editPassword.getText().toString();

        if(HXUtil.checkNameAndPassword(getActivity(),userName,password)) {
            if(RentaDexManager.isSdkDebug())
                Log.i("RentaDexSdk", "userName:" + userName);
            String surl = HXUtil.getLoginUrl(getActivity(), userName, password, HXUtil.s_account_type_rentadex);

            httpRequest(1, surl);
            // The wait dialog is created after the request has been issued.
            createWaitDialog(getString(R.string.rentadex_loginview_logining), null);
        }
    }
    /**
     * Sends request type 2 with no user input. regCallback handles the reply and, on success,
     * calls onLogin, which issues a second request and calls createWaitDialog again.
     */
    public void onFastRegister(){
        //注册
        String surl = HXUtil.getFastRegisterUrl(getActivity());
        if(RentaDexManager.isSdkDebug())
            Log.i("RentaDexSdk", "auto register:" + surl);
        httpRequest(2, surl);

        createWaitDialog(getString(R.string.rentadex_loginview_reging), "");
    }

    /**
     * Each saved HXUserData becomes a map holding "id" and the user name, and the adapter binds
     * the name key to the item layout's text view. With no saved accounts nothing is shown.
     */
    public void onClickArrow() {
        List<HXUserData> arrHxUseDatas = HXUtil.getInstance().getUserDataList(getActivity());
        int size = arrHxUseDatas.size();
        if (size > 0) {
            List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
            Map<String,Object> map;
            for (HXUserData item : arrHxUseDatas) {
                map = new HashMap<String,Object>();
                map.put("id", item.id);
                map.put("rentadex_login_list_user_name", item.userName);
                data.add(map);
            }
            // 创建用户列表的适配器
            HXLoginUserAdapter adapter = new HXLoginUserAdapter(getActivity()
                    , data
                    , ResId.getResId("layout","rentadex_login_user_item")
                    , new String[] {"rentadex_login_list_user_name"}
                    , new int[] {ResId.getResId("id","rentadex_login_list_user_name")}
                    ,false);
            ListView listView = new ListView(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            listView.setBackgroundColor(Color.WHITE);

            float density = getActivity().getResources().getDisplayMetrics().density;
            int ndpi = 32;
            // Row height of 32 dp converted to pixels; for example, a density of 2.0 gives 64 px
            // per row.
            int nItemHeight = (int) (ndpi * density);
            // The anchor is looked up in the activity rather than in this fragment's view, and its
            // current width sizes the popup, so it must already be laid out or the width is 0.
            View anchorView = getActivity().findViewById(ResId.getResId("id","rentadex_login_layout_user"));

            m_popWindow  = new PopupWindow(getActivity());
            m_popWindow.setContentView(listView);
            m_popWindow.setWidth(anchorView.getWidth());
            // Height is capped at five rows: 3 accounts at 64 px give 192 px, while 8 accounts
            // give 320 px and the list scrolls.
            m_popWindow.setHeight(nItemHeight * ( size > 5 ? 5 : size));     // 设置属性
            // Taps on list rows reach onItemClick through the listener set above.
            m_popWindow.setFocusable(true);
            m_popWindow.setTouchable(true);
            m_popWindow.setOutsideTouchable(true);

            m_popWindow.showAsDropDown(anchorView,0,0);
        }
    }
    /**
     * Loads the first saved account into the fields and statics. With none saved it clears the
     * name and password but leaves s_curAccountType as it was.
     */
    public void resetUser(){
        List<HXUserData> arrHxUseData = HXUtil.getInstance().getUserDataList(getActivity());
        if(arrHxUseData.size() > 0){
            HXUserData userData = arrHxUseData.get(0);
            setUserName(userData.userName);
            setPassword(userData.GetSrcPassword());
            setAccountType(userData.accountType);
        }
        else{
            setUserName("");
            setPassword("");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != m_popWindow) {
            TextView textView = view.findViewById(ResId.getResId("id","rentadex_login_list_user_name"));
            if ( null != textView ) {
                HXUserData data = HXUtil.getInstance().getUserData(getActivity(),textView.getText().toString());
                if (null != data) {
                    setUserName(data.userName);
                    setPassword(data.GetSrcPassword());
                    setAccountType(data.accountType);
                }
            }
            m_popWindow.dismiss();
            m_popWindow = null;
        }
    }

    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr) {
        // Logs only in debug modes; the request type is shown as a word for 1 and 2 and as its
        // number otherwise.
        if(RentaDexManager.isSdkDebug() || RentaDexManager.isDebug()) {
            String strLog = "" + requestType;
            if (requestType == 1)
                strLog = "login";
            else if (requestType == 2) {
                strLog = "auto register";
            }
            strLog = String.format("requestType:%s, resultCode:%d, resultStr:%s", strLog, resultCode, resultStr);
            Log.i("RentaDexSdk", strLog);
        }

        // Replies of any other request type are ignored.
        if(requestType == 1){
            loginCallback(resultCode,resultStr);
        }
        else if(requestType == 2){
            regCallback(resultCode,resultStr);
        }
    }

    /**
     *
     * @param resultCode   是一个http返回码，正常情况下resultCode==0,失败时错误提示
     * @param resultStr    是服务器返回的json，格式如下：
            ret        msg            data                          说明
            0          succeed        登录信息JsonObject          登录成功
            -1                                                      账号不存在
            -2                                                      密码错误
            其他       错误信息                                      登录失败

     */
    public void loginCallback(int resultCode, String resultStr){
        // A non-zero resultCode is a transport failure: the raw resultStr is appended to the error
        // toast and no JSON parsing happens.
        if(resultCode != 0){
            Toast.makeText(getActivity(), getString(R.string.rentadex_loginview_unkownerror) + resultStr, Toast.LENGTH_SHORT).show();
        }
        else {
            try {
                JSONObject jsonArg = new JSONObject(resultStr);
                // getInt throws JSONException if "ret" is missing; the catch at the end only
                // prints it, so the user sees no message.
                int ret = jsonArg.getInt("ret");
                if(ret == 0){
                    // getJSONObject throws instead of returning null when "data" is missing or not
                    // an object, so a malformed payload also ends in the catch.
                    if(jsonArg.has("data") && jsonArg.getJSONObject("data") != null) {
                        JSONObject jsonData = jsonArg.getJSONObject("data");

                        if(jsonData.has("user_id") && (jsonData.getString("user_id") != null)
                                && jsonData.has("session_id") && jsonData.getString("session_id") != null) {
                            // platformType is read with getString, so a reply without it throws.
                            // For the rentadex type, the user id is stored and the name and
                            // password currently in the fields are saved with the true flag. For
                            // the facebook type, only the id is stored, and for any other type
                            // s_curUserId keeps its previous value.
                            if(jsonData.getString("platformType").equals(HXUtil.s_account_type_rentadex)){
                                HXUserData.s_curUserId = jsonData.getString("user_id");

                                String userName = m_editUser.getText().toString();
                                String password = m_editPassword.getText().toString();
                                HXUtil.getInstance().saveUserData(getActivity(), userName, password, HXUtil.s_account_type_rentadex, true);
                            }

                            if(jsonData.getString("platformType").equals(HXUtil.s_account_type_facebook)){
                                HXUserData.s_curUserId = jsonData.getString("user_id");
                            }

                            // Finishes the hosting activity, then shows the success toast and
                            // passes the user id and session id to RentaDexManager.loginCallback.
                            getActivity().finish();
                            LoginCallBackData data = new LoginCallBackData();
                            data.userId = HXUserData.s_curUserId;
                            data.sessionId = jsonData.getString("session_id");
                            Toast.makeText(getActivity(), R.string.rentadex_loginview_loginsuccess, Toast.LENGTH_SHORT).show();
                            RentaDexManager.loginCallback(0, "succeed", data);
                        }
                        else{
                            Log.e("RentaDexSdk", "login callback data arg empty!");
                        }
                    }
                    else{
                        Log.e("RentaDexSdk", "login callback data empty!");
                    }
                }
                else {
                    // As documented above, -1 shows the unknown-account message and -2 the
                    // wrong-password message. Any other value appends the server's "msg", and a
                    // missing "msg" throws into the catch.
                    if(-1 == ret){
                        Toast.makeText(getActivity(), R.string.rentadex_loginview_accountnotexist, Toast.LENGTH_SHORT).show();
                    }
                    else if(-2 == ret){
                        Toast.makeText(getActivity(), R.string.rentadex_telephone_passwordwrong, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(getActivity(), getString(R.string.rentadex_telephone_othererror) + " " + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                }

            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * @param resultCode
     * @param resultStr
     * 快速注册后会自动登录
     */
    public void regCallback(int resultCode, String resultStr){
        // Transport failure: the toast carries the raw response body.
        if(resultCode != 0) {
            Toast.makeText(getActivity(), getString(R.string.rentadex_loginview_regfail) + resultStr, Toast.LENGTH_SHORT).show();
        }
        else{
            try{
                JSONObject jsonArg = new JSONObject(resultStr);
                int ret = jsonArg.getInt("ret");
                // On ret 0 the server-issued account and password are saved as a tourist account
                // and written into the fields and statics. onLogin then sends them through
                // checkNameAndPassword and the normal login path, ending in loginCallback. A ret
                // of 1 means the account is already registered.
                if(ret == 0){
                    String userName = jsonArg.getString("account");
                    String password = jsonArg.getString("password");
                    HXUtil.getInstance().saveUserData(getActivity(),userName,password,HXUtil.s_account_type_tourist);
                    setUserName(userName);
                    setPassword(password);

                    onLogin();
                }
                else {
                    if(1 == ret){
                        Toast.makeText(getActivity(),R.string.rentadex_loginview_accountAlreadyReg, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(getActivity(), getString(R.string.rentadex_telephone_othererror) + " " + jsonArg.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for REQUEST_RESOLVE_ERROR clears mResolvingError; every other request
        // code, RC_SIGN_IN included, goes to the superclass only.
        if (requestCode != RC_SIGN_IN && requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        // When READ_PHONE_STATE is granted, the device id is read and cached in deviceId; a denial
        // or an empty result array leaves deviceId unchanged.
        if (requestCode == READ_PHONE_STATE_CODE) {
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("RentaDexSdk", "READ_PHONE_STATE permission granted");
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    deviceId = tm.getDeviceId();
                }
            }
        }
    }

    /**
     * Cached device id, written by getLocalDeviceId and by the permission callback; it stays null
     * until one of them stores a value.
     */
    private String deviceId;
    /**
     * On API 23 and later it reads the id only if the permission is already held, and it requests
     * the permission on every call. The grant arrives later in onRequestPermissionsResult, so
     * without the permission this returns the cached value, or null if none was ever stored. Older
     * versions read the id directly.
     */
    public String getLocalDeviceId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            }
            requestPermissions( new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_CODE);
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        }
        return deviceId;
    }
    public void logout(){

    }
    /**
     * On API 23 and later it looks for an interface named wlan0 (case-insensitive) and formats its
     * hardware address as upper-case hex pairs joined by colons; for example, bytes 0x0A, 0x1B
     * give "0A:1B". It returns "" when no wlan0 exists, its address is null or enumeration throws.
     * Older versions take the address from the current Wi-Fi connection info.
     */
    public String getLocalMacAddress(Context context) {
        String result = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String interfaceName = "wlan0";
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;

                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) return "";

                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        buf.append(String.format("%02X:", aMac));
                    }
                    // Removes the trailing colon left by the loop, so "0A:1B:" becomes "0A:1B".
                    if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                    return buf.toString();
                }
            } catch (Exception ignored) {
            }
        } else {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            result = info.getMacAddress();
        }
        return result;
    }
    /**
     * Prefers the device id as the tourist name and falls back to the MAC address only when the id
     * is null, so the result can still be empty when neither is available.
     */
    private String getTouristUserName(){
        String userName = "";
        String localDeviceID = getLocalDeviceId(getActivity());
        Log.i("RentaDexSdk", "LocalDeviceId : " + localDeviceID);
        if (localDeviceID != null) {
            userName = localDeviceID;
        }else{
            String localMacAddress = getLocalMacAddress(getActivity());
            userName = localMacAddress;
            Log.i("RentaDexSdk", "localMacAddress : " + localMacAddress);
        }
        return userName;
    }
}
