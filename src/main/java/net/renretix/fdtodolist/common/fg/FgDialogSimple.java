/*
 * Confirmation dialog with a title, a message and two footer buttons. Their texts and a
 * caller-chosen dialogId travel in the fragment arguments. onCreateView inflates the layout and
 * onActivityCreated fills it once the view exists. A footer tap closes the dialog and then reports
 * the dialogId to the host activity's FgDialogSimpleListener, if the host implements it.
 */
package net.renretix.fdtodolist.common.fg;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zaltedor.ggg.R;

import net.renretix.fdtodolist.widget.CWButtonBar;

public class FgDialogSimple extends DialogFragment {

    private static final String Key_DialogId = "dialogid";
    private static final String Key_Title = "title";
    private static final String Key_Content = "content";
    private static final String Key_PositveLabel = "positivelabel";
    private static final String Key_NegtiveLabel = "negtivelabel";

    /**
     * Echoed back to the listener so one activity can tell several of these dialogs apart; it is 0
     * when the arguments are missing.
     */
    private int dialogId;
    private String title = null;
    private String content = null;
    private String positiveLabel = null;
    private String negtiveLabel = null;

    private FgDialogSimpleListener listener;

    /**
     * Any of the texts may be null; a null text leaves the matching view empty.
     */
    public static FgDialogSimple newInstance(int dialogId, String title, String content, String positiveLabel, String negtiveLabel) {
        FgDialogSimple fg = new FgDialogSimple();

        Bundle b = new Bundle();
        b.putInt(Key_DialogId, dialogId);
        b.putString(Key_Title, title);
        b.putString(Key_Content, content);
        b.putString(Key_PositveLabel, positiveLabel);
        b.putString(Key_NegtiveLabel, negtiveLabel);

        fg.setArguments(b);
        return fg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface throws ClassCastException, which is caught here, so
            // button taps then only close the dialog.
            listener = (FgDialogSimpleListener) activity;
        } catch (Exception e) {
            listener = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before the content is shown, so it is set here,
        // ahead of building the view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.ez_dfg_simple, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through getView(), which is only available once onCreateView has
        // returned.
        initView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void initView() {
        Bundle b = getArguments();
        if (b != null) {
            dialogId = b.getInt(Key_DialogId);
            title = b.getString(Key_Title);
            content = b.getString(Key_Content);
            positiveLabel = b.getString(Key_PositveLabel);
            negtiveLabel = b.getString(Key_NegtiveLabel);
        }

        TextView tvTitle = (TextView)getView().findViewById(R.id.tv_title);
        tvTitle.setText(title);

        TextView tvContent = (TextView)getView().findViewById(R.id.tv_content);
        tvContent.setText(content);

        CWButtonBar footBar = (CWButtonBar)getView().findViewById(R.id.foot);
        // The negative label is passed before the positive one.
        footBar.setTopLine().showButton(true, true).setButtonLabel(negtiveLabel, positiveLabel).setOnButtonClickListener(onFootBarClick);
    }

    private View.OnClickListener onFootBarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog closes first; the callback still has dialogId because it is held in a
            // field.
            dismiss();
            if (v.getId() == R.id.bt_positive) {
                onPositiveClick();
            } else if (v.getId() == R.id.bt_negative) {
                onNegtiveClick();
            }
        }
    };

    /**
     * Public, so calling it directly reports a positive answer without a tap.
     */
    public void onPositiveClick() {
        if (listener != null) {
            listener.onPositiveClick(dialogId);
        }
    }

    public void onNegtiveClick() {
        if (listener != null) {
            listener.onNegtiveClick(dialogId);
        }
    }

    /**
     * Implemented by the host activity to receive the answer.
     */
    public interface FgDialogSimpleListener {
        public void onPositiveClick(int dialogId);
        public void onNegtiveClick(int dialogId);
    }
}
