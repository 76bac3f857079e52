/*
 * Shows and edits a device's JT808 settings: server addresses and ports, optional extra address
 * pairs, vehicle and terminal identity fields. onCreate fills the form from a JSON "config" extra,
 * hides each optional address pair the config lacks, and keeps its password. onResume then covers
 * the form behind a password dialog when that password is non-empty. On confirm the numeric fields
 * are checked, values are gathered into Intent extras and then into one JSON object. That object
 * is sent over WebSocketUtil when the current device reports a network, else through CommandSender
 * when DeviceManager is connected. Which optional pairs are sent depends on the row visibility set
 * in onCreate.
 */
package com.car.control.remotetest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.Toast;

import cn.carassist.control.R;

import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.dvr.DeviceManager;
import com.car.control.dvr.QuickSettingFragment2;
import com.car.control.util.CommandSender;

import org.json.JSONException;
import org.json.JSONObject;

public class Jt808ConfigActivity extends BaseActivity {

    Button confirmButton;
    EditText carIdInput;
    EditText telNumInput;
    EditText tidInput;
    EditText ipInput;
    EditText portInput;
    EditText moduleInput;
    EditText manufInput;
    EditText provinceInput;
    EditText cityInput;
    EditText plateColorInput;
    EditText ip2Input;
    EditText port2Input;
    EditText ipBakInput;
    EditText portBakInput;
    EditText ipBak2Input;
    EditText portBak2Input;
    private EditText etIp3;
    private EditText etPort3;
    private EditText etIp4;
    private EditText etPort4;
    private EditText et905Ip1;
    private EditText et905Port1;
    private EditText et905Ip2;
    private EditText et905Port2;
    private Button cancelButton;
    ScrollView scrollView;
    private TableRow ip3Row;
    private TableRow port3Row;
    private TableRow ip4Row;
    private TableRow port4Row;
    private TableRow ip905Row1;
    private TableRow port905Row1;
    private TableRow ip905Row2;
    private TableRow port905Row2;
    /**
     * Taken from the config's "pwd" value; when non-empty, onResume hides the form until it is
     * typed correctly.
     */
    String password;

    private void setClickListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending anything and without setting a result.
                onBackPressed();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each number field holds nothing or a whole number of up to nine digits, which fits an int.
                for (EditText number : new EditText[] {provinceInput, cityInput, plateColorInput, portInput, port2Input,
                        portBakInput, portBak2Input, etPort3, etPort4, et905Port1, et905Port2}) {
                    // Any one bad field stops the whole send and keeps the screen open. For
                    // example "65536" passes, while "-1" or "8080a" fails. This check runs before
                    // every Integer.valueOf and parsePort below, so those parse only digit
                    // strings.
                    if (number.getText().length() > 0 && !number.getText().toString().matches("\\d{1,9}")) {
                        Toast.makeText(Jt808ConfigActivity.this, R.string.jt808_invalid_number, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // This intent is not started here; its extras serve as a holding place that is
                // read back below to build the JSON.
                Intent intent = new Intent("jt808.config.set");
                intent.putExtra("carid", carIdInput.getText().toString());
                intent.putExtra("telnum", telNumInput.getText().toString());
                intent.putExtra("tid", tidInput.getText().toString());
                intent.putExtra("module", moduleInput.getText().toString());
                intent.putExtra("manuf", manufInput.getText().toString());
                // Empty numeric fields are stored as 0 here, while onCreate fills blank province
                // and city with 1.
                if (provinceInput.getText().length() > 0) {
                    intent.putExtra("provinceid", Integer.valueOf(provinceInput.getText().toString()));
                } else {
                    intent.putExtra("provinceid", 0);
                }
                if (cityInput.getText().length() > 0) {
                    intent.putExtra("cityid", Integer.valueOf(cityInput.getText().toString()));
                } else {
                    intent.putExtra("cityid", 0);
                }
                if (plateColorInput.getText().length() > 0) {
                    intent.putExtra("platecolor", Integer.valueOf(plateColorInput.getText().toString()));
                } else {
                    intent.putExtra("platecolor", 0);
                }
                intent.putExtra("ip", ipInput.getText().toString());
                if (portInput.getText().length() > 0) {
                    intent.putExtra("port", Integer.valueOf(portInput.getText().toString()));
                } else {
                    intent.putExtra("port", 0);
                }
                intent.putExtra("ip2", ip2Input.getText().toString());
                if (port2Input.getText().length() > 0) {
                    intent.putExtra("port2", Integer.valueOf(port2Input.getText().toString()));
                } else {
                    intent.putExtra("port2", 0);
                }

                intent.putExtra("ipbak", ipBakInput.getText().toString());
                if (portBakInput.getText().length() > 0) {
                    intent.putExtra("portbak", Integer.valueOf(portBakInput.getText().toString()));
                } else {
                    intent.putExtra("portbak", 0);
                }
                intent.putExtra("ipbak2", ipBak2Input.getText().toString());
                if (portBak2Input.getText().length() > 0) {
                    intent.putExtra("portbak2", Integer.valueOf(portBak2Input.getText().toString()));
                } else {
                    intent.putExtra("portbak2", 0);
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    String ip = intent.getStringExtra("ip");
                    int port = intent.getIntExtra("port", 0);
                    if (ip != null) {
                        jsonObject.put("ip", ip);
                        jsonObject.put("port", port);
                    }
                    String ipbak = intent.getStringExtra("ipbak");
                    int portbak = intent.getIntExtra("portbak", 0);
                    if (ipbak != null) {
                        jsonObject.put("ipbak", ipbak);
                        jsonObject.put("portbak", portbak);
                    }
                    String ip2 = intent.getStringExtra("ip2");
                    int port2 = intent.getIntExtra("port2", 0);
                    if (ip2 != null) {
                        jsonObject.put("ip2", ip2);
                        jsonObject.put("port2", port2);
                    }
                    String ipbak2 = intent.getStringExtra("ipbak2");
                    int portbak2 = intent.getIntExtra("portbak2", 0);
                    if (ipbak2 != null) {
                        jsonObject.put("ipbak2", ipbak2);
                        jsonObject.put("portbak2", portbak2);
                    }
                    // put ip3 port3
                    if (ip3Row.getVisibility() == View.VISIBLE) {
                        jsonObject.put("ip3", etIp3.getText().toString().trim());
                        // An empty port field becomes 0 rather than being left out.
                        jsonObject.put("port3", parsePort(etPort3));
                    }

                    // put ip4 port4
                    if (ip4Row.getVisibility() == View.VISIBLE) {
                        jsonObject.put("ip4", etIp4.getText().toString().trim());
                        jsonObject.put("port4", parsePort(etPort4));
                    }

                    // put 905 ip port
                    if (ip905Row1.getVisibility() == View.VISIBLE) {
                        jsonObject.put("905ip1", et905Ip1.getText().toString().trim());
                        jsonObject.put("905port1", parsePort(et905Port1));
                    }
                    if (ip905Row2.getVisibility() == View.VISIBLE) {
                        jsonObject.put("905ip2", et905Ip2.getText().toString().trim());
                        jsonObject.put("905port2", parsePort(et905Port2));
                    }

                    String telnum = intent.getStringExtra("telnum");
                    if (telnum != null) {
                        jsonObject.put("telnum", telnum);
                    }
                    String carid = intent.getStringExtra("carid");
                    if (carid != null) {
                        jsonObject.put("carid", carid);
                    }
                    String tid = intent.getStringExtra("tid");
                    if (tid != null) {
                        jsonObject.put("tid", tid);
                    }
                    String module = intent.getStringExtra("module");
                    if (module != null) {
                        jsonObject.put("module", module);
                    }
                    String manuf = intent.getStringExtra("manuf");
                    if (manuf != null) {
                        jsonObject.put("manuf", manuf);
                    }
                    // The -1 default only applies when the extra is absent; an empty field was
                    // already stored as 0 above.
                    int provinceid = intent.getIntExtra("provinceid", -1);
                    if (provinceid != -1) {
                        jsonObject.put("provinceid", provinceid);
                    }
                    int cityid = intent.getIntExtra("cityid", -1);
                    if (cityid != -1) {
                        jsonObject.put("cityid", cityid);
                    }
                    int color = intent.getIntExtra("platecolor", -1);
                    if (color != -1) {
                        jsonObject.put("platecolor", color);
                    }
                    // Network path: the JSON goes straight to the serial number from
                    // QuickSettingFragment2 under the "jt808" command. The screen closes with
                    // RESULT_OK as soon as the call returns.
                    if(isNetworkConnected()) {
                        WebSocketUtil.getInstance().sendCommand(QuickSettingFragment2.getDeviceSn(), "jt808", jsonObject, null);
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else if (DeviceManager.isConnected()) {
                        JSONObject postJson = new JSONObject();
                        postJson.put("f", "set");
                        postJson.put("jt808", jsonObject);
                        boolean isSuccess = CommandSender.getInstance().sendCommand(postJson.toString());
                        if (isSuccess) {
                            setResult(RESULT_OK);
                            onBackPressed();
                        } else {
                            Toast.makeText(Jt808ConfigActivity.this, R.string.jt808_send_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * True only when a current device exists and its getNetType() is above zero; a missing device
     * counts as no network.
     */
    private boolean isNetworkConnected() {
        if (DeviceManager.getCurrentDevice() != null && DeviceManager.getCurrentDevice().getNetType() > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jt808);
        scrollView = (ScrollView) findViewById(R.id.pad);
        cancelButton = (Button) findViewById(R.id.bt_cancel);
        confirmButton = (Button) findViewById(R.id.bt_confirm);
        carIdInput = (EditText) findViewById(R.id.carid);
        telNumInput = (EditText) findViewById(R.id.telnum);
        tidInput = (EditText) findViewById(R.id.tid);
        ipInput = (EditText) findViewById(R.id.ip);
        portInput = (EditText) findViewById(R.id.port);
        ip2Input = (EditText) findViewById(R.id.ip2);
        port2Input = (EditText) findViewById(R.id.port2);
        ipBakInput = (EditText) findViewById(R.id.ipbak);
        portBakInput = (EditText) findViewById(R.id.portbak);
        ipBak2Input = (EditText) findViewById(R.id.ipbak2);
        portBak2Input = (EditText) findViewById(R.id.portbak2);
        ip3Row = (TableRow) findViewById(R.id.trIp3);
        ip4Row = (TableRow) findViewById(R.id.trIp4);
        port3Row = (TableRow) findViewById(R.id.trPort3);
        port4Row = (TableRow) findViewById(R.id.trPort4);
        ip905Row1 = (TableRow) findViewById(R.id.tr905Ip1);
        ip905Row2 = (TableRow) findViewById(R.id.tr905Ip2);
        port905Row1 = (TableRow) findViewById(R.id.tr905Port1);
        port905Row2 = (TableRow) findViewById(R.id.tr905Port2);

        etIp3 = (EditText) findViewById(R.id.etIp3);
        etIp4 = (EditText) findViewById(R.id.etIp4);
        etPort3 = (EditText) findViewById(R.id.etPort3);
        etPort4 = (EditText) findViewById(R.id.etPort4);

        et905Ip1 = (EditText) findViewById(R.id.et905Ip1);
        et905Ip2 = (EditText) findViewById(R.id.et905Ip2);
        et905Port1 = (EditText) findViewById(R.id.et905Port1);
        et905Port2 = (EditText) findViewById(R.id.et905Port2);

        moduleInput = (EditText) findViewById(R.id.module);
        manufInput = (EditText) findViewById(R.id.manuf);
        provinceInput = (EditText) findViewById(R.id.provinceid);
        cityInput = (EditText) findViewById(R.id.cityid);
        plateColorInput = (EditText) findViewById(R.id.caridcolor);
        // Without a non-empty config the fields keep their layout contents, no row is hidden and
        // password stays null, so no dialog appears.
        String config = getIntent().getStringExtra("config");
        if (config != null && config.length() > 0) {
            JSONObject json = new JSONObject();
            try {
                // If parsing fails, json stays an empty object, so every opt call below returns
                // its default. Text fields then become empty, ports "0", province and city "1".
                json = new JSONObject(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i("CA_Jt808ConfigActivity", "onCreate: json.optString(\"ip\")=" + json.optString("ip"));
            // A config whose ip is missing or only whitespace, e.g. "  ", makes the screen at once
            // send a set with an empty ip through CommandSender, before the user edits anything.
            if (json.optString("ip") == null || json.optString("ip").trim().isEmpty()) {
                try {
                    JSONObject ipObjSet = new JSONObject();
                    ipObjSet.put("f", "set");

                    JSONObject ipEmpty = new JSONObject();
                    ipEmpty.put("ip","");

                    ipObjSet.put("jt808",ipEmpty);
                    CommandSender.getInstance().sendCommand(ipObjSet.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // optString returns an empty string when "pwd" is missing, so no password dialog
            // appears in that case.
            password = json.optString("pwd");
            ipInput.setText(json.optString("ip"));
            // optInt gives 0 for a missing port, so the field shows "0" rather than staying blank.
            portInput.setText(String.valueOf(json.optInt("port")));
            ip2Input.setText(json.optString("ip2"));
            port2Input.setText(String.valueOf(json.optInt("port2")));
            ipBakInput.setText(json.optString("ipbak"));
            portBakInput.setText(String.valueOf(json.optInt("portbak")));
            ipBak2Input.setText(json.optString("ipbak2"));
            portBak2Input.setText(String.valueOf(json.optInt("portbak2")));
            // optional rows are hidden when the config lacks their fields
            if (json.has("ip3")) {
                etIp3.setText(json.optString("ip3"));
                // Each optional pair keys its visibility on the address alone; a present "ip3"
                // with no "port3" shows the port as "0".
                etPort3.setText(String.valueOf(json.optInt("port3")));
            } else {
                ip3Row.setVisibility(View.GONE);
                port3Row.setVisibility(View.GONE);
            }

            if (json.has("ip4")) {
                etIp4.setText(json.optString("ip4"));
                etPort4.setText(String.valueOf(json.optInt("port4")));
            } else {
                ip4Row.setVisibility(View.GONE);
                port4Row.setVisibility(View.GONE);
            }

            if (json.has("905ip1")) {
                et905Ip1.setText(json.optString("905ip1"));
                et905Port1.setText(String.valueOf(json.optInt("905port1")));
            } else {
                ip905Row1.setVisibility(View.GONE);
                port905Row1.setVisibility(View.GONE);
            }

            if (json.has("905ip2")) {
                et905Ip2.setText(json.optString("905ip2"));
                et905Port2.setText(String.valueOf(json.optInt("905port2")));
            } else {
                ip905Row2.setVisibility(View.GONE);
                port905Row2.setVisibility(View.GONE);
            }

            carIdInput.setText(json.optString("carid", ""));
            telNumInput.setText(json.optString("telnum", ""));
            tidInput.setText(json.optString("tid"));
            moduleInput.setText(json.optString("module"));
            manufInput.setText(json.optString("manuf"));
            // Province and city default to 1 and plate color to 0 when the config lacks them.
            provinceInput.setText("" + json.optInt("provinceid", 1));
            cityInput.setText("" + json.optInt("cityid", 1));
            plateColorInput.setText("" + json.optInt("platecolor", 0));
            // Shows the config's "version" value prefixed with "V", or just "V" when it is
            // missing.
            Toast.makeText(this, "V" + json.optString("version"), Toast.LENGTH_LONG).show();
        }
        setClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the foreground, so the password is asked again each time.
        // INVISIBLE hides the form but keeps its layout space.
        if (password != null && password.length() > 0) {
            scrollView.setVisibility(View.INVISIBLE);
            showPasswordDialog();
        }
    }

    /**
     * The dialog cannot be cancelled and has only the confirm button, so the only ways out are a
     * matching password, which reveals the form, or a mismatch, which closes the activity. Any
     * exception while building the dialog is ignored, and the form then stays hidden.
     */
    public void showPasswordDialog() {
        try {

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("请输入密码");
            View view = getLayoutInflater().inflate(R.layout.code_input, null);

            final EditText passwordInput = (EditText) view.findViewById(R.id.pwd);
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
            dialog.setView(view);
            dialog.setCancelable(false);
            dialog.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            String input = passwordInput.getText().toString();
                            // The length check means an empty entry never counts as a match, even
                            // though onResume only calls this with a non-empty password.
                            if (input.length() > 0 && input.equals(password)) {
                                scrollView.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(Jt808ConfigActivity.this, "密码不正确！", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    });
            dialog.create();
            dialog.show();
        } catch (Exception e) {}

    }

    /**
     * Returns 0 for a null field or empty text; other text is parsed as an int. The confirm
     * listener calls this only after the digit check has passed.
     */
    private int parsePort(EditText etPort) {
        if (etPort == null || etPort.getText().length() == 0) {
            return 0;
        }
        return Integer.parseInt(etPort.getText().toString());
    }
}
