/*
 * Bottom-sheet dialog for reporting a piece of content. A radio choice picks a numeric reason and
 * an optional text box adds detail. The report button sends the reported user id, content id,
 * text, type and reason through FentenexBaseActivity.mDataManager, shows a thanks toast, logs an
 * analytics event and dismisses. newInstance keeps the ids and type both in fields and in the
 * arguments Bundle, and onCreate reloads them so a recreated sheet still reports the right
 * content. The dismiss callback lives only in a field, so only the instance built with it runs it.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fentenex.core.utility.KeyboardUtils;
import com.fentenex.csa.R;

public class ReportPostFragment extends BottomSheetDialogFragment {

    private static final String TAG = ReportPostFragment.class.getSimpleName();
    /**
     * Keys into the arguments Bundle written by newInstance and read back in onCreate.
     */
    private static final String ARG_REPORTED_UID = "reportedUid";
    private static final String ARG_CONTENT_ID = "contentId";
    private static final String ARG_TYPE = "type";

    private View rootView, thumb;
    private TextView title, text;
    private RadioGroup radioGroup;
    private EditText more;
    private Button report;
    private String reportedUid, contentId;
    private int type;
    private Runnable onDismiss;

    /**
     * Used by the framework when it recreates the sheet; onCreate restores the fields from the
     * arguments Bundle. The dismiss action is not kept across.
     */
    public ReportPostFragment() {
    }

    /**
     * Only reachable through newInstance, which also stores the ids and type in the arguments
     * Bundle.
     */
    private ReportPostFragment(String reportedUid, String contentId, int type, Runnable onDismiss) {
        this.reportedUid = reportedUid;
        this.contentId = contentId;
        this.type = type;
        this.onDismiss = onDismiss;
    }

    public static ReportPostFragment newInstance(String reportedUid, String contentId, int type, Runnable onDismiss) {
        ReportPostFragment fragment = new ReportPostFragment(reportedUid, contentId, type, onDismiss);
        Bundle args = new Bundle();
        args.putString(ARG_REPORTED_UID, reportedUid);
        args.putString(ARG_CONTENT_ID, contentId);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            reportedUid = args.getString(ARG_REPORTED_UID);
            contentId = args.getString(ARG_CONTENT_ID);
            type = args.getInt(ARG_TYPE);
        }

        // Called in onCreate, before the dialog is built, so the bottom-sheet style is in place
        // when the dialog is created.
        setStyle( BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.dialogfragment_bottom_postreport,container, false);

        initUI(rootView);
        initButtons();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the keyboard that the text field may have raised, then runs the caller's callback
        // before the base dismissal.
        KeyboardUtils.hideKeyboard(getActivity());

        if (onDismiss != null) onDismiss.run();

        super.onDismiss(dialog);
    }

    private void initUI(View root){
        thumb = root.findViewById(R.id.reportabuse_thumb);
        title = root.findViewById(R.id.reportabuse_title);
        text = root.findViewById(R.id.reportabuse_text);
        radioGroup = root.findViewById(R.id.reportabuse_radiogroup);
        more = root.findViewById(R.id.reportabuse_tellusmore);
        report = root.findViewById(R.id.reportabuse_report);

        // getDialog already returns a dialog here because a DialogFragment builds it before
        // onCreateView inflates the layout; the cast relies on the dialog being a
        // BottomSheetDialog.
        BottomSheetBehavior mBehavior = ((BottomSheetDialog) getDialog()).getBehavior();
        mBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The thumb takes one background while the sheet is being dragged and switches
                // back to this one at each state change, such as when the sheet settles.
                thumb.setBackgroundResource(R.drawable.bg_rounded_grey4);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                thumb.setBackgroundResource(R.drawable.bg_rounded_darksecondary);
            }
        });
    }

    private void initButtons(){
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any checked option enables the report button, and nothing here disables it
                // again.
                report.setEnabled(true);
            }
        });

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 999 stays as the reason when the checked id matches none of the six buttons, for
                // example -1 when nothing is checked; otherwise the first to sixth button map to 1
                // to 6.
                int reason = 999;
                switch (radioGroup.getCheckedRadioButtonId()){
                    case R.id.reportabuse_radiobutton1: reason =1; break;
                    case R.id.reportabuse_radiobutton2: reason =2; break;
                    case R.id.reportabuse_radiobutton3: reason =3; break;
                    case R.id.reportabuse_radiobutton4: reason =4; break;
                    case R.id.reportabuse_radiobutton5: reason =5; break;
                    case R.id.reportabuse_radiobutton6: reason =6; break;
                }
                // The data manager is reached as a static field, so the request needs no reference
                // to the host activity.
                FentenexBaseActivity.mDataManager.requestReportAbuse(reportedUid, contentId, more.getText().toString(),type, reason );

                Toast.makeText(getContext(), getString(R.string.thanks), Toast.LENGTH_LONG).show();
                ((FentenexBaseActivity)getActivity()).googleAnalyticsSendEvent("Feed", "ReportAbuse", "Send");

                // Hides the soft keyboard through the button's window token before dismiss;
                // onDismiss then also calls KeyboardUtils.hideKeyboard.
                if (report != null) {
                    InputMethodManager imm = (InputMethodManager) report.getContext().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(report.getWindowToken(), 0);
                }
                dismiss();
            }
        });
    }
}
