/*
 * Holds references to the views of the app upgrade dialog. They are passed in once through the
 * constructor and read back through getters, so dialog code can change them without looking them
 * up again; with no setters, each reference stays fixed for the object's life.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AppUpgradeDialogViewVO {

    private View dialogView;
    private RelativeLayout newAppRly;
    private ImageView ivIcon;
    private TextView tvTitle;
    private View progressBar;
    private TextView tvMsg;
    private Button leftBtn;
    private Button rightBtn;
    private Button centerBtn;

    /**
     * Stores every view reference as given and checks none for null, so a getter returns null for
     * any view that was passed as null.
     */
    public AppUpgradeDialogViewVO(View dialogView, RelativeLayout newAppRly,
                                  ImageView ivIcon, TextView tvTitle, View progressBar,
                                  TextView tvMsg, Button leftBtn, Button rightBtn, Button centerBtn) {
        this.dialogView = dialogView;
        this.newAppRly = newAppRly;
        this.ivIcon = ivIcon;
        this.tvTitle = tvTitle;
        this.progressBar = progressBar;
        this.tvMsg = tvMsg;
        this.leftBtn = leftBtn;
        this.rightBtn = rightBtn;
        this.centerBtn = centerBtn;
    }

    public View getDialogView() {
        return dialogView;
    }

    public ImageView getIvIcon() {
        return ivIcon;
    }

    public Button getLeftBtn() {
        return leftBtn;
    }

    public RelativeLayout getNewAppRly() {
        return newAppRly;
    }

    public View getProgressBar() {
        return progressBar;
    }

    public Button getRightBtn() {
        return rightBtn;
    }
    public Button getCenterBtn() {
        return centerBtn;
    }
    public TextView getTvMsg() {
        return tvMsg;
    }

    public TextView getTvTitle() {
        return tvTitle;
    }
}
