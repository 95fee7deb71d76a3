/*
 * Bottom sheet dialog that offers four share targets; a tap reports the chosen target to the host
 * activity as a ShareApp_ code and closes the sheet. The host receives calls only if it implements
 * ShareChooserListener, which onAttach picks up. onCreateDialog builds the dialog from a layout as
 * a full-width, bottom-anchored window with a transparent background and a slide style.
 */
package net.renretix.fdtodolist.common.fg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaltedor.ggg.R;

public class FgDialogShareChooser extends DialogFragment {

    public static final String Key_ShareType = "sharetype";

    /**
     * newInstance stores these ShareType values in the arguments under Key_ShareType.
     */
    public static final int ShareType_Achievement = 1;
    public static final int ShareType_Recommend = 2;

    public static final int ShareApp_Weibo = 1;
    public static final int ShareApp_QZone = 2;
    public static final int ShareApp_Weixin = 3;
    public static final int ShareApp_Other = 4;

    private TextView tvTitle;

    /**
     * onAttach overwrites this field, so a value assigned before the fragment attaches is replaced
     * by the activity or by null.
     */
    public ShareChooserListener shareChooserListener = null;

    public static FgDialogShareChooser newInstance(int shareType) {
        FgDialogShareChooser fg = new FgDialogShareChooser();
        Bundle b = new Bundle();
        b.putInt(Key_ShareType, shareType);
        fg.setArguments(b);
        return fg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent; the dialog window gets its size from setLayout below.
        View view = getActivity().getLayoutInflater().
                inflate(R.layout.ez_dfg_sharechooser, null);
        init(view);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.BOTTOM|Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //必要的，不然背景会是黑色的
        dialog.getWindow().setWindowAnimations(R.style.fgd_bottom_ani);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the interface throws ClassCastException here; it
            // is caught and leaves the listener null, so a choice then only closes the sheet.
            shareChooserListener = (ShareChooserListener)activity;
        } catch (Exception e) {
            shareChooserListener = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void init(View v) {
        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        tvTitle.setText("分享到");

        ImageButton ibtShareWeibo = (ImageButton) v.findViewById(R.id.ibt_share_weibo);
        ImageButton ibtShareQzone = (ImageButton) v.findViewById(R.id.ibt_share_qzone);
        ImageButton ibtShareWeixin = (ImageButton) v.findViewById(R.id.ibt_share_weixin);
        ImageButton ibtShareOther = (ImageButton) v.findViewById(R.id.ibt_share_other);

        ibtShareWeibo.setOnClickListener(onShareBtClick);
        ibtShareQzone.setOnClickListener(onShareBtClick);
        ibtShareWeixin.setOnClickListener(onShareBtClick);
        ibtShareOther.setOnClickListener(onShareBtClick);
    }

    private View.OnClickListener onShareBtClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Stays 0 for any id not listed below, and that 0 is then passed to the listener.
            int shareApp = 0;

            switch (id) {
                case R.id.ibt_share_weibo:
                    shareApp = ShareApp_Weibo;
                    break;
                case R.id.ibt_share_qzone:
                    shareApp = ShareApp_QZone;
                    break;
                case R.id.ibt_share_weixin:
                    shareApp = ShareApp_Weixin;
                    break;
                case R.id.ibt_share_other:
                    shareApp = ShareApp_Other;
                    break;
            }
            // The listener is told before dismiss(), while the fragment is still attached.
            if (shareChooserListener != null) {
                shareChooserListener.onAppChoose(shareApp);
            }

            dismiss();
        }
    };

    /**
     * Implemented by the host activity; shareApp is one of ShareApp_Weibo to ShareApp_Other, that
     * is 1 to 4.
     */
    public interface ShareChooserListener {
        public void onAppChoose(int shareApp);
    }
}
