/*
 * Shows a dialog with a check-code field and one query button, which hands the entered text to a
 * caller-supplied listener. The back key is swallowed, so the dialog can only close through code.
 * The listener must be set before the button is pressed, because onClick calls it without a null
 * check.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class QueryUserCertDialog extends Dialog implements View.OnClickListener {

    private EditText checkCodeEt;

    public QueryUserCertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and view ids are looked up by resource name at runtime through EUExUtil.
        setContentView(EUExUtil.getResLayoutID("plugin_emm_query_user_cert_layout"));
        checkCodeEt = findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_check_code_et"));
        Button queryCertBtn = findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn"));
        queryCertBtn.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for BACK consumes it so the dialog cannot be dismissed that way; other
        // keys go to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface OnDialogButtonClickListener {
        public void onDialogButtonClick(View v, String checkCode);
    }

    private OnDialogButtonClickListener listener;

    public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Passes the field's current text as-is, untrimmed and possibly empty, to the listener.
        listener.onDialogButtonClick(v, checkCodeEt.getText().toString());
    }
}
